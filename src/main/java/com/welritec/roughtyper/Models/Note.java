package com.welritec.roughtyper.Models;

import androidx.preference.PreferenceManager;

import com.welritec.greendao.gen.DaoSession;
import com.welritec.greendao.gen.NoteDao;
import com.welritec.greendao.gen.NotebookDao;
import com.welritec.greendao.gen.TagDao;
import com.welritec.roughtyper.MyApplication;

import java.util.Calendar;
import java.util.List;

import org.greenrobot.greendao.DaoException;
import org.greenrobot.greendao.annotation.Entity;
import org.greenrobot.greendao.annotation.Generated;
import org.greenrobot.greendao.annotation.Id;
import org.greenrobot.greendao.annotation.Index;
import org.greenrobot.greendao.annotation.JoinEntity;
import org.greenrobot.greendao.annotation.NotNull;
import org.greenrobot.greendao.annotation.Property;
import org.greenrobot.greendao.annotation.ToMany;
import org.greenrobot.greendao.annotation.ToOne;

//Entity:为一个标记，表示当前类是一个实体
@Entity
public class Note  implements ITagable, IUpdateTime {

    @Id(autoincrement = true) //设置ID主键自动增长
    public Long id;
    @Property
    public String Title;
    @Property
    public String Description;
    @Property
    @Index
    public String Content;

    @Index
    public long notebookId;
    @ToOne(joinProperty = "notebookId")
    public Notebook notebook;
    @ToMany
    @JoinEntity(
            entity = JoinNoteWithTags.class,
            sourceProperty = "noteId",
            targetProperty = "tagId"
    )
    public List<Tag> Tags;


    @Property
    public long createTimestamp;
    @Property
    public long updateTimestamp;
    @Property
    public int type;


/** Used to resolve relations */
@Generated(hash = 2040040024)
private transient DaoSession daoSession;

/** Used for active entity operations. */
@Generated(hash = 2018789939)
private transient NoteDao myDao;

@Generated(hash = 1933098794)
private transient Long notebook__resolvedKey;

    public Note(String title,String content,long notebookId){
        // 根据设置决定默认笔记类型：2为Markdown笔记，否则为1
        this(title,content,notebookId,
                PreferenceManager.getDefaultSharedPreferences(MyApplication.getContext()).getBoolean("is_default_md_note",false)?2:1);
    }

    public Note(String title,String content,long notebookId,int type){
        this.Title=title;
        this.Content=content;
        this.notebookId=notebookId;
        updateTimestampToNow();
        this.type=type;
    }

    public static boolean isEmptyNote(Note note){
        String noNLTitle = note.Title.replace(" ","").replace("\n","").replace("\u3000","");
        String noNLContent = note.Content.replace(" ","").replace("\n","").replace("\u3000","");
        return noNLTitle.equals("") && noNLContent.equals("");
    }
    public boolean isEmpty(){
        return isEmptyNote(this);
    }

    @Generated(hash = 699578111)
    public Note(Long id, String title, String description,
            String content, long notebookId, long createTimestamp, long updateTimestamp,
            int type) {
        this.id = id;
        this.Title = title;
        this.Description = description;
        this.Content = content;
        this.notebookId = notebookId;
        this.createTimestamp = createTimestamp;
        this.updateTimestamp = updateTimestamp;
        this.type = type;
    }

    @Generated(hash = 1272611929)
    public Note() {
    }

    public List<Tag> getAllTags(){
        return getTags();
    }

    public Long getId() {
        return id;
    }

    public void updateTimestampToNow(){
        this.setUpdateTimestamp(Calendar.getInstance().getTimeInMillis());
    }

    public void setId(long id)
    {
        this.id=id;
    }
    public String getTitle()
    {
        return this.Title;
    }
    public void setTitle(String title)
    {
       this.Title=title;
    }
    public String getDescription()
    {
        return  this.Description;
    }
    public void setDescription(String description)
    {
      this.Description=description;
    }
    public String getContent()
    {
      return this.Content;
    }
    public void setContent(String content)
    {
     this.Content=content;
    }
    public long getNotebookId()
    {
        return this.notebookId;
    }
    public void setNotebookId(long id)
    {
        this.notebookId=id;
    }
    public long getCreateTimestamp()
    {
        return this.createTimestamp;
    }
    public void setCreateTimestamp(long timeStamp)
    {
        this.createTimestamp=timeStamp;
    }
    public long getUpdateTimestamp() { return updateTimestamp; }
    public void setUpdateTimestamp(long timestamp) { this.updateTimestamp=timestamp; }
    /** To-one relationship, resolved on first access. */
    @Generated(hash = 807936434)
    public Notebook getNotebook() {
        long __key = this.notebookId;
        if (notebook__resolvedKey == null
                || !notebook__resolvedKey.equals(__key)) {
            final DaoSession daoSession = this.daoSession;
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            NotebookDao targetDao = daoSession.getNotebookDao();
            Notebook notebookNew = targetDao.load(__key);
            synchronized (this) {
                notebook = notebookNew;
                notebook__resolvedKey = __key;
            }
        }
        return notebook;
    }

    /** called by internal mechanisms, do not call yourself. */
    @Generated(hash = 1370575889)
    public void setNotebook(@NotNull Notebook notebook) {
        if (notebook == null) {
            throw new DaoException(
                    "To-one property 'notebookId' has not-null constraint; cannot set to-one to null");
        }
        synchronized (this) {
            this.notebook = notebook;
            notebookId = notebook.getId();
            notebook__resolvedKey = notebookId;
        }
    }

    /**
     * To-many relationship, resolved on first access (and after reset).
     * Changes to to-many relations are not persisted, make changes to the target entity.
     */
    @Generated(hash = 981666042)
    public List<Tag> getTags() {
        if (Tags == null) {
            final DaoSession daoSession = this.daoSession;
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            TagDao targetDao = daoSession.getTagDao();
            List<Tag> TagsNew = targetDao._queryNote_Tags(id);
            synchronized (this) {
                if (Tags == null) {
                    Tags = TagsNew;
                }
            }
        }
        return Tags;
    }

    /** Resets a to-many relationship, making the next get call to query for a fresh result. */
    @Generated(hash = 1062176915)
    public synchronized void resetTags() {
        Tags = null;
    }

    /**
     * Convenient call for {@link AbstractDao#delete(Object)}.
     * Entity must attached to an entity context.
     */
    @Generated(hash = 128553479)
    public void delete() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.delete(this);
    }

    /**
     * Convenient call for {@link AbstractDao#refresh(Object)}.
     * Entity must attached to an entity context.
     */
    @Generated(hash = 1942392019)
    public void refresh() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.refresh(this);
    }

    /**
     * Convenient call for {@link AbstractDao#update(Object)}.
     * Entity must attached to an entity context.
     */
    @Generated(hash = 713229351)
    public void update() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.update(this);
    }

    public void setId(Long id) {
        this.id = id;
    }

    /** called by internal mechanisms, do not call yourself. */
    @Generated(hash = 125032229)
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        myDao = daoSession != null ? daoSession.getNoteDao() : null;
    }

    public int getType() {
        return this.type;
    }

    public void setType(int type) {
        this.type = type;
    }

    @Override
    public int addTag() {
        return 0;
    }
}
