package com.welritec.roughtyper.Models;

import org.greenrobot.greendao.annotation.Entity;
import org.greenrobot.greendao.annotation.Generated;
import org.greenrobot.greendao.annotation.Id;

//笔记与标签的多对多关联表
@Entity
public class JoinNoteWithTags {

    @Id(autoincrement = true)
    public Long id;
    public long noteId;
    public long tagId;

    @Generated
    public JoinNoteWithTags(Long id, long noteId, long tagId) {
        this.id = id;
        this.noteId = noteId;
        this.tagId = tagId;
    }

    public Long getId() {
        return this.id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public long getNoteId() {
        return this.noteId;
    }

    public void setNoteId(long noteId) {
        this.noteId = noteId;
    }

    public long getTagId() {
        return this.tagId;
    }

    public void setTagId(long tagId) {
        this.tagId = tagId;
    }
}
