/*
 * Maps JoinNoteWithTags objects to rows of a three-column link table that holds a note id and a
 * tag id under an autoincrement key. Writes go through bindValues, which fills statement slots 1
 * to 3 in column order. Reads go through readKey and the two readEntity methods, which take
 * columns from a cursor in the same order, starting at a given offset. After an insert, the base
 * DAO passes the new row id to updateKeyAfterInsert, which stores it on the entity so that getKey
 * and hasKey then report it.
 */
package com.welritec.greendao.gen;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.welritec.roughtyper.Models.JoinNoteWithTags;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "JOIN_NOTE_WITH_TAGS".
*/
public class JoinNoteWithTagsDao extends org.greenrobot.greendao.AbstractDao<JoinNoteWithTags, Long> {

    public static final String TABLENAME = "JOIN_NOTE_WITH_TAGS";

    /**
     * Properties of entity JoinNoteWithTags.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Arguments are ordinal, Java type, field name, primary-key flag and column name. Each
         * ordinal equals the cursor offset used below and is one less than the binding slot.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property NoteId = new Property(1, long.class, "noteId", false, "NOTE_ID");
        public final static Property TagId = new Property(2, long.class, "tagId", false, "TAG_ID");
    }


    public JoinNoteWithTagsDao(DaoConfig config) {
        super(config);
    }
    
    public JoinNoteWithTagsDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // No foreign-key or uniqueness constraint is declared, so the same note and tag pair can
        // be stored more than once, and ids are not checked against the NOTE or TAG tables.
        db.execSQL("CREATE TABLE " + constraint + "\"JOIN_NOTE_WITH_TAGS\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"NOTE_ID\" INTEGER NOT NULL ," + // 1: noteId
                "\"TAG_ID\" INTEGER NOT NULL );"); // 2: tagId
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"JOIN_NOTE_WITH_TAGS\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, JoinNoteWithTags entity) {
        // The statement is reused across entities, so clearing comes first. A null id then leaves
        // slot 1 as NULL instead of keeping the previous entity's id, and AUTOINCREMENT assigns a
        // new key.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        stmt.bindLong(2, entity.getNoteId());
        stmt.bindLong(3, entity.getTagId());
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, JoinNoteWithTags entity) {
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        stmt.bindLong(2, entity.getNoteId());
        stmt.bindLong(3, entity.getTagId());
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The offset lets this row sit inside a wider joined cursor. Column offset+0 is _id, and a
        // NULL there maps to a null key.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public JoinNoteWithTags readEntity(Cursor cursor, int offset) {
        // Constructor arguments follow the column order 0 to 2. The two link columns are read
        // directly because the schema declares them NOT NULL.
        JoinNoteWithTags entity = new JoinNoteWithTags( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.getLong(offset + 1), // noteId
            cursor.getLong(offset + 2) // tagId
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, JoinNoteWithTags entity, int offset) {
        // Overwrites the fields of an object already held, for example when the base DAO refreshes
        // a cached instance.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setNoteId(cursor.getLong(offset + 1));
        entity.setTagId(cursor.getLong(offset + 2));
     }
    
    @Override
    protected final Long updateKeyAfterInsert(JoinNoteWithTags entity, long rowId) {
        // For an INTEGER PRIMARY KEY column, SQLite's rowid equals _id, so the value returned is
        // the entity's new key.
        entity.setId(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(JoinNoteWithTags entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(JoinNoteWithTags entity) {
        // The entity must be non-null here; getKey above accepts null, but this method does not.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // True allows update and refresh calls for this entity type.
        return true;
    }

}
