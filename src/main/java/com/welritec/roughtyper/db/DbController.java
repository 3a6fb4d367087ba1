package com.welritec.roughtyper.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.welritec.greendao.gen.DaoMaster;
import com.welritec.greendao.gen.DaoSession;
import com.welritec.greendao.gen.NoteDao;
import com.welritec.greendao.gen.NotebookDao;
import com.welritec.roughtyper.Models.IUpdateTime;
import com.welritec.roughtyper.Models.Note;
import com.welritec.roughtyper.Models.Notebook;

import java.util.Calendar;
import java.util.List;

/**
 * 根据数据库建立数据库操作类
 * Manage the DB with DAOs.
 */

public class DbController {

    /**
     * Set by the constructor, so getInstance returns null until a DbController has been built, and
     * each new construction replaces the previous one.
     */
    private static DbController instance;
    private String DB_NAME = "notebooks";

    private DaoMaster mDaoMaster;
    private DaoSession mDaoSession;
    private MyOpenHelper mHelper;

    private SQLiteDatabase db;

    public DbController(Context context) {
        instance = this;
        //Master持有数据库或者是内部与数据库交流的Helper
        mHelper = new MyOpenHelper(context, DB_NAME, null);
        mHelper.setWriteAheadLoggingEnabled(true);
        // Opening the writable database runs MyOpenHelper's create or upgrade step before any DAO
        // is built on this connection.
        db = mHelper.getWritableDatabase();
        //Master is a class that holds the reference of a connection with the DB (or a helper determining the connection).
        mDaoMaster = new DaoMaster(db);
        //It's the hub of DAO session.
        mDaoSession = mDaoMaster.newSession();
    }

    public static DbController getInstance() {
        return instance;
    }

    public DaoMaster getmDaoMaster() {
        return mDaoMaster;
    }

    public String getDB_NAME() {
        return DB_NAME;
    }

    public DaoSession getmDaoSession() {
        return mDaoSession;
    }

    /* outdated
     * add one notebook
     * 1 means added
     * 0 means already has the book
     * -1 means error occurred
     * */
    @Deprecated
    public int addNotebook(Notebook notebook) {
        // Returns 0 when any notebook already has this name. Nothing else here keeps names
        // distinct.
        List<Notebook> list = mDaoSession.getNotebookDao().queryRaw("WHERE name = ?", String.valueOf(notebook.Name));
        if (list.size() > 0)
            return 0;

        if (mDaoSession.getNotebookDao().insert(notebook) > 0)
            return 1;
        else
            return -1;
    }

    /* 获得该笔记本中笔记数目 */
    public int getNoteCount(Long notebookId) {
        // The count is the size of the loaded list, so every matching note is read just to be
        // counted.
        List<Note> list = mDaoSession.getNoteDao().queryRaw("WHERE notebook_Id = '" + notebookId + "'");
        return list.size();
    }

    /* 获得笔记总数 */
    public int getNoteCount() {
        return mDaoSession.getNoteDao().loadAll().size();
    }

    /* 获得笔记本总数 */
    public int getNotebookCount() {
        return mDaoSession.getNotebookDao().loadAll().size();
    }

    /* 获得最新编辑过的笔记本 如果数据库里是空的就返回null */
    public Notebook getNewestNotebook() {
        // When several notebooks share the latest timestamp, this query does not fix which of them
        // is returned.
        List<Notebook> notebookList = mDaoSession.getNotebookDao().queryBuilder().
                orderDesc(NotebookDao.Properties.UpdateTimestamp).list();
        if (notebookList.size() > 0) {
            return notebookList.get(0);
        } else                  // There is no notebook in DB.
            return null;
    }

    /* 获取所有笔记本 最近更新的排在前面 */
    public List<Notebook> getNotebookNewFirst() {
        return mDaoSession.getNotebookDao().queryBuilder().
                orderDesc(NotebookDao.Properties.UpdateTimestamp).list();
    }

    public void deleteNotebook(Notebook notebook) {
        mDaoSession.getNotebookDao().delete(notebook);
    }

    public void deleteNote(Note note) {
        mDaoSession.getNoteDao().delete(note);
    }

    /* retrieve one notebook from db. returns null if there is none */
    public Notebook getNotebookByName(String notebookName) {
        List<Notebook> list = mDaoSession.getNotebookDao()
                .queryRaw("WHERE name = ?", String.valueOf(notebookName));
        if (list.size() > 0)
            return list.get(0);
        else
            return null;
    }

    /* retrieve one notebook from db. returns null if there is none */
    public Notebook getNotebookById(Long notebookId) {
        List<Notebook> list = mDaoSession.getNotebookDao()
                .queryRaw("WHERE _id = '" + notebookId + "'");
        if (list.size() > 0)
            return list.get(0);
        else
            return null;
    }

    /* return all notes under certain notebook with new ones first */
    public List<Note> getAllNotesInThisBook(Notebook notebook) {
        return mDaoSession.getNoteDao().queryBuilder()
                .where(NoteDao.Properties.NotebookId.eq(notebook.id))
                .orderDesc(NoteDao.Properties.UpdateTimestamp).list();
    }

    /*
    add new note or update
    1 means added
    2 means updated
    0 means not added (note's empty)
    -1 means error occurred
    * */
    @Deprecated
    public int addOrUpdateNote(Note note) {
        // Content made only of ASCII spaces or full-width spaces counts as empty. Other whitespace
        // such as newlines is kept, so such a note is still saved.
        if (note.Content.equals("") || note.Content.replace(" ", "")
                .replace("　","").equals(""))
            return 0;

        // if note.id == null, it is a new note
        if (note.id == null) {
            // Create and update times come from two separate clock reads and can differ by a
            // millisecond.
            note.setCreateTimestamp(Calendar.getInstance().getTimeInMillis());
            note.setUpdateTimestamp(Calendar.getInstance().getTimeInMillis());
            if (mDaoSession.getNoteDao().insert(note) > 0)
                return 1;
            else
                return -1;
        } else  // the note is in database, need to update
        {
            note.setUpdateTimestamp(Calendar.getInstance().getTimeInMillis());
            mDaoSession.getNoteDao().update(note);
            return 2;
        }
    }

    /* returns null if no note has this id */
    public Note getNoteById(long id) {
        return mDaoSession.getNoteDao().load(id);
    }

    /* update entity; for a note its notebook is updated as well */
    public void updateEntityByController(IUpdateTime entity,
                                         boolean needRefreshEntity) {
        // Only an object whose class is exactly Note also writes its notebook. That row is written
        // even when needRefreshEntity is false.
        if (entity.getClass() == Note.class) {
            Long notebookId = ((Note) entity).getNotebookId();
            Notebook notebook = mDaoSession.getNotebookDao().load(notebookId);
            if (needRefreshEntity)
                notebook.updateTimestampToNow();
            // The notebook is written before the entity, so its refreshed time is slightly earlier
            // than the note's.
            mDaoSession.update(notebook);
        }

        if (needRefreshEntity)
            entity.updateTimestampToNow();
        mDaoSession.update(entity);

    }

    /* insert a new note or notebook; a note that already has an id is ignored */
    public void saveNewEntityByController(IUpdateTime entity) {
        if (entity.getClass() == Note.class) {
            Note newNote = (Note) entity;
            // A note that already has an id is treated as stored, and the method returns without
            // any write.
            if (newNote.id != null){
                return;
            }

            Long notebookId = newNote.getNotebookId();
            Notebook notebook = mDaoSession.getNotebookDao().load(notebookId);

            // update timestamp
            notebook.updateTimestampToNow();
            mDaoSession.update(notebook);

            // save new note
            newNote.setCreateTimestamp(Calendar.getInstance().getTimeInMillis());
            entity.updateTimestampToNow();
            mDaoSession.getNoteDao().insert(newNote);

        } else if (entity.getClass() == Notebook.class) {
            Notebook notebook = (Notebook) entity;
            notebook.setCreateTimestamp(Calendar.getInstance().getTimeInMillis());
            entity.updateTimestampToNow();
            mDaoSession.getNotebookDao().insert(notebook);
        }
    }
}
