/*
 * Maps Note objects to the eight-column NOTE table: a key, three optional text fields, a notebook
 * id, two timestamps and a type number. bindValues writes fields into statement slots 1 to 8 in
 * column order and leaves null text unbound. readKey and readEntity read the same columns back
 * from a cursor at a given offset and turn NULL text into null. Whenever the base DAO attaches a
 * Note, attachEntity gives it the session passed to the two-argument constructor, so the Note can
 * resolve relations. createTable also builds indexes on CONTENT and NOTEBOOK_ID, which queries
 * filtering on those columns can use.
 */
package com.welritec.greendao.gen;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.welritec.roughtyper.Models.Note;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "NOTE".
*/
public class NoteDao extends org.greenrobot.greendao.AbstractDao<Note, Long> {

    public static final String TABLENAME = "NOTE";

    /**
     * Properties of entity Note.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Ordinals equal the cursor offsets in readEntity and are one less than the slots in
         * bindValues. Id is the only primary-key property.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Title = new Property(1, String.class, "Title", false, "TITLE");
        public final static Property Description = new Property(2, String.class, "Description", false, "DESCRIPTION");
        public final static Property Content = new Property(3, String.class, "Content", false, "CONTENT");
        public final static Property NotebookId = new Property(4, long.class, "notebookId", false, "NOTEBOOK_ID");
        public final static Property CreateTimestamp = new Property(5, long.class, "createTimestamp", false, "CREATE_TIMESTAMP");
        public final static Property UpdateTimestamp = new Property(6, long.class, "updateTimestamp", false, "UPDATE_TIMESTAMP");
        public final static Property Type = new Property(7, int.class, "type", false, "TYPE");
    }

    /**
     * Null when the single-argument constructor is used; attachEntity then hands null to each
     * Note.
     */
    private DaoSession daoSession;

    public NoteDao(DaoConfig config) {
        super(config);
    }
    
    public NoteDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        // Kept so that attachEntity can give this session to every Note it attaches.
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // The text columns accept NULL; the other four are NOT NULL and are filled from primitive
        // fields.
        db.execSQL("CREATE TABLE " + constraint + "\"NOTE\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"TITLE\" TEXT," + // 1: Title
                "\"DESCRIPTION\" TEXT," + // 2: Description
                "\"CONTENT\" TEXT," + // 3: Content
                "\"NOTEBOOK_ID\" INTEGER NOT NULL ," + // 4: notebookId
                "\"CREATE_TIMESTAMP\" INTEGER NOT NULL ," + // 5: createTimestamp
                "\"UPDATE_TIMESTAMP\" INTEGER NOT NULL ," + // 6: updateTimestamp
                "\"TYPE\" INTEGER NOT NULL );"); // 7: type
        // Add Indexes
        db.execSQL("CREATE INDEX " + constraint + "IDX_NOTE_CONTENT ON \"NOTE\"" +
                " (\"CONTENT\" ASC);");
        // Reuses constraint, so with ifNotExists both indexes are skipped when they already exist.
        db.execSQL("CREATE INDEX " + constraint + "IDX_NOTE_NOTEBOOK_ID ON \"NOTE\"" +
                " (\"NOTEBOOK_ID\" ASC);");
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // Dropping the table also removes both of its indexes in SQLite.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"NOTE\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, Note entity) {
        // A null Title, Description or Content leaves its slot unbound after clearBindings, and
        // SQLite stores NULL. An empty string is bound and stored as empty text, so null and ""
        // stay distinct when read back.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String Title = entity.getTitle();
        if (Title != null) {
            stmt.bindString(2, Title);
        }
 
        String Description = entity.getDescription();
        if (Description != null) {
            stmt.bindString(3, Description);
        }
 
        String Content = entity.getContent();
        if (Content != null) {
            stmt.bindString(4, Content);
        }
        // Primitive fields are always bound, so these four columns never receive NULL. For
        // example, an unset notebook id is written as 0.
        stmt.bindLong(5, entity.getNotebookId());
        stmt.bindLong(6, entity.getCreateTimestamp());
        stmt.bindLong(7, entity.getUpdateTimestamp());
        stmt.bindLong(8, entity.getType());
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, Note entity) {
        // Mirror of the overload above for raw Android statements; the two must bind identical
        // slots, or inserts through the two paths would differ.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String Title = entity.getTitle();
        if (Title != null) {
            stmt.bindString(2, Title);
        }
 
        String Description = entity.getDescription();
        if (Description != null) {
            stmt.bindString(3, Description);
        }
 
        String Content = entity.getContent();
        if (Content != null) {
            stmt.bindString(4, Content);
        }
        stmt.bindLong(5, entity.getNotebookId());
        stmt.bindLong(6, entity.getCreateTimestamp());
        stmt.bindLong(7, entity.getUpdateTimestamp());
        stmt.bindLong(8, entity.getType());
    }

    @Override
    protected final void attachEntity(Note entity) {
        // Runs each time the base DAO attaches a Note. A Note built with new carries no session
        // until this DAO attaches it.
        super.attachEntity(entity);
        entity.__setDaoSession(daoSession);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Column offset+0 is _id; the offset is nonzero when the Note columns follow other columns
        // in a joined query.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public Note readEntity(Cursor cursor, int offset) {
        // Arguments follow column order 0 to 7. Text columns are checked with isNull so that NULL
        // reads as null, while the integer columns are read directly because the schema forbids
        // NULL there.
        Note entity = new Note( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // Title
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // Description
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // Content
            cursor.getLong(offset + 4), // notebookId
            cursor.getLong(offset + 5), // createTimestamp
            cursor.getLong(offset + 6), // updateTimestamp
            cursor.getInt(offset + 7) // type
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, Note entity, int offset) {
        // Overwrites every field in place, so a Note already held elsewhere shows the row's
        // current values after a refresh.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setTitle(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setDescription(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setContent(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setNotebookId(cursor.getLong(offset + 4));
        entity.setCreateTimestamp(cursor.getLong(offset + 5));
        entity.setUpdateTimestamp(cursor.getLong(offset + 6));
        entity.setType(cursor.getInt(offset + 7));
     }
    
    @Override
    protected final Long updateKeyAfterInsert(Note entity, long rowId) {
        // MainActivity treats a null id as an unsaved note, so writing the rowid back here is what
        // marks a new Note as stored and lets later updates and deletes target its row.
        entity.setId(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(Note entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(Note entity) {
        // A Note with a null id counts as not yet stored; the entity itself must be non-null.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }

}
