package com.welritec.roughtyper.Models;

import org.greenrobot.greendao.annotation.Entity;
import org.greenrobot.greendao.annotation.Generated;
import org.greenrobot.greendao.annotation.Id;
import org.greenrobot.greendao.annotation.NotNull;
import org.greenrobot.greendao.annotation.Property;
import org.greenrobot.greendao.annotation.Unique;

//标签实体，名称不可重复
@Entity
public class Tag {

    @Id
    public long id;
    @Property
    @NotNull
    @Unique
    public String Name;

    @Generated
    public Tag(long id, @NotNull String Name) {
        this.id = id;
        this.Name = Name;
    }

    public long getId() {
        return this.id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return this.Name;
    }

    public void setName(String Name) {
        this.Name = Name;
    }
}
