/*
 * Binds one database to one DAO per entity for a single unit of work. The constructor clones each
 * shared DaoConfig from the master's map and gives the copy its own identity scope of the
 * requested type. It then builds the DAO on that copy and registers the DAO under its entity class
 * so that generic base-session calls can find it. clear empties only these per-session scopes and
 * leaves the master's configs alone. The getters return the four DAOs, which are created once in
 * the constructor.
 */
package com.welritec.greendao.gen;

import java.util.Map;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

import com.welritec.roughtyper.Models.JoinNoteWithTags;
import com.welritec.roughtyper.Models.Note;
import com.welritec.roughtyper.Models.Notebook;
import com.welritec.roughtyper.Models.Tag;

import com.welritec.greendao.gen.JoinNoteWithTagsDao;
import com.welritec.greendao.gen.NoteDao;
import com.welritec.greendao.gen.NotebookDao;
import com.welritec.greendao.gen.TagDao;

/**
 * {@inheritDoc}
 * 
 * @see org.greenrobot.greendao.AbstractDaoSession
 */
public class DaoSession extends AbstractDaoSession {

    /**
     * Session-owned copies; their identity scopes are the caches that clear() empties.
     */
    private final DaoConfig joinNoteWithTagsDaoConfig;
    private final DaoConfig noteDaoConfig;
    private final DaoConfig notebookDaoConfig;
    private final DaoConfig tagDaoConfig;

    private final JoinNoteWithTagsDao joinNoteWithTagsDao;
    private final NoteDao noteDao;
    private final NotebookDao notebookDao;
    private final TagDao tagDao;

    public DaoSession(Database db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // Cloning keeps this session's identity scope apart from other sessions built from the
        // same master map. The key must have been registered by DaoMaster, or get returns null.
        joinNoteWithTagsDaoConfig = daoConfigMap.get(JoinNoteWithTagsDao.class).clone();
        joinNoteWithTagsDaoConfig.initIdentityScope(type);

        noteDaoConfig = daoConfigMap.get(NoteDao.class).clone();
        noteDaoConfig.initIdentityScope(type);

        notebookDaoConfig = daoConfigMap.get(NotebookDao.class).clone();
        notebookDaoConfig.initIdentityScope(type);

        tagDaoConfig = daoConfigMap.get(TagDao.class).clone();
        tagDaoConfig.initIdentityScope(type);

        joinNoteWithTagsDao = new JoinNoteWithTagsDao(joinNoteWithTagsDaoConfig, this);
        noteDao = new NoteDao(noteDaoConfig, this);
        notebookDao = new NotebookDao(notebookDaoConfig, this);
        tagDao = new TagDao(tagDaoConfig, this);

        // Keys are entity classes, which lets base-session calls such as insert(entity) pick the
        // DAO from the object's class.
        registerDao(JoinNoteWithTags.class, joinNoteWithTagsDao);
        registerDao(Note.class, noteDao);
        registerDao(Notebook.class, notebookDao);
        registerDao(Tag.class, tagDao);
    }
    
    /**
     * Drops cached objects only; database rows are unchanged, and objects already handed out stop
     * being returned by later loads.
     */
    public void clear() {
        joinNoteWithTagsDaoConfig.clearIdentityScope();
        noteDaoConfig.clearIdentityScope();
        notebookDaoConfig.clearIdentityScope();
        tagDaoConfig.clearIdentityScope();
    }

    public JoinNoteWithTagsDao getJoinNoteWithTagsDao() {
        return joinNoteWithTagsDao;
    }

    public NoteDao getNoteDao() {
        return noteDao;
    }

    public NotebookDao getNotebookDao() {
        return notebookDao;
    }

    public TagDao getTagDao() {
        return tagDao;
    }

}
