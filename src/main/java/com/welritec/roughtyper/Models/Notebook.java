package com.welritec.roughtyper.Models;

import com.welritec.greendao.gen.DaoSession;

import java.util.Calendar;

import org.greenrobot.greendao.annotation.Entity;
import org.greenrobot.greendao.annotation.Generated;
import org.greenrobot.greendao.annotation.Id;
import org.greenrobot.greendao.annotation.NotNull;
import org.greenrobot.greendao.annotation.Property;
import org.greenrobot.greendao.annotation.Unique;

//笔记本实体，名称不可重复
@Entity(active = true)
public class Notebook implements IUpdateTime {

    @Id(autoincrement = true) //设置ID主键自动增长
    public Long id;
    @Property
    @NotNull
    @Unique
    public String Name;
    @Property
    public String Description;

    @Property
    public long createTimestamp;
    @Property
    public long updateTimestamp;

/** Used to resolve relations */
@Generated
private transient DaoSession daoSession;

    public Notebook(String name, String description) {
        this.Name = name;
        this.Description = description;
        updateTimestampToNow();
    }

    @Generated
    public Notebook(Long id, @NotNull String Name, String Description,
            long createTimestamp, long updateTimestamp) {
        this.id = id;
        this.Name = Name;
        this.Description = Description;
        this.createTimestamp = createTimestamp;
        this.updateTimestamp = updateTimestamp;
    }

    public void updateTimestampToNow() {
        this.setUpdateTimestamp(Calendar.getInstance().getTimeInMillis());
    }

    public Long getId() {
        return this.id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return this.Name;
    }

    public void setName(String Name) {
        this.Name = Name;
    }

    public String getDescription() {
        return this.Description;
    }

    public void setDescription(String Description) {
        this.Description = Description;
    }

    public long getCreateTimestamp() {
        return this.createTimestamp;
    }

    public void setCreateTimestamp(long createTimestamp) {
        this.createTimestamp = createTimestamp;
    }

    public long getUpdateTimestamp() {
        return this.updateTimestamp;
    }

    public void setUpdateTimestamp(long updateTimestamp) {
        this.updateTimestamp = updateTimestamp;
    }

    /** called by internal mechanisms, do not call yourself. */
    @Generated
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
    }
}
