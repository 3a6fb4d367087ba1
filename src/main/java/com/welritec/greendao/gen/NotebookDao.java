/*
 * Maps Notebook objects to rows of the NOTEBOOK table for greenDAO's AbstractDao, which drives the
 * calls. createTable and dropTable issue the DDL. The two bindValues overloads write an entity
 * into an insert or update statement, and readKey and the readEntity methods turn a cursor row
 * back into an entity. All of them share one column layout: the Properties ordinals 0 to 4 are the
 * cursor offsets, and each ordinal plus one is the statement binding index. After an insert,
 * updateKeyAfterInsert writes the new row id into the entity, and attachEntity hands the DAO
 * session to each entity the DAO tracks.
 */
package com.welritec.greendao.gen;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.welritec.roughtyper.Models.Notebook;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "NOTEBOOK".
*/
public class NotebookDao extends org.greenrobot.greendao.AbstractDao<Notebook, Long> {

    public static final String TABLENAME = "NOTEBOOK";

    /**
     * Properties of entity Notebook.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The id is a nullable Long, so an entity with no id counts as unsaved; the fourth
         * argument marks it as the primary key, stored in column _id.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Name = new Property(1, String.class, "Name", false, "NAME");
        public final static Property Description = new Property(2, String.class, "Description", false, "DESCRIPTION");
        public final static Property CreateTimestamp = new Property(3, long.class, "createTimestamp", false, "CREATE_TIMESTAMP");
        public final static Property UpdateTimestamp = new Property(4, long.class, "updateTimestamp", false, "UPDATE_TIMESTAMP");
    }

    /**
     * Set only by the two-argument constructor; attachEntity passes it to each entity, so with the
     * one-argument constructor entities receive null.
     */
    private DaoSession daoSession;

    public NotebookDao(DaoConfig config) {
        super(config);
    }
    
    public NotebookDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // NAME is NOT NULL UNIQUE, so inserting a second notebook with an existing name fails in
        // SQLite; AUTOINCREMENT on _id keeps SQLite from reusing the id of a deleted row.
        db.execSQL("CREATE TABLE " + constraint + "\"NOTEBOOK\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"NAME\" TEXT NOT NULL UNIQUE ," + // 1: Name
                "\"DESCRIPTION\" TEXT," + // 2: Description
                "\"CREATE_TIMESTAMP\" INTEGER NOT NULL ," + // 3: createTimestamp
                "\"UPDATE_TIMESTAMP\" INTEGER NOT NULL );"); // 4: updateTimestamp
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"NOTEBOOK\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, Notebook entity) {
        // Statements are reused between entities, so old bindings are cleared first; a slot then
        // left unbound goes in as NULL.
        stmt.clearBindings();
 
        Long id = entity.getId();
        // A null id leaves index 1 NULL, so SQLite assigns the next _id on insert.
        if (id != null) {
            stmt.bindLong(1, id);
        }
        // Bind indexes are column ordinals plus one: id 1, Name 2, Description 3, and the two
        // timestamps 4 and 5.
        stmt.bindString(2, entity.getName());
 
        String Description = entity.getDescription();
        if (Description != null) {
            stmt.bindString(3, Description);
        }
        stmt.bindLong(4, entity.getCreateTimestamp());
        stmt.bindLong(5, entity.getUpdateTimestamp());
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, Notebook entity) {
        // Same bindings as the DatabaseStatement overload; the two must stay in step, since
        // AbstractDao may call either one.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        stmt.bindString(2, entity.getName());
 
        String Description = entity.getDescription();
        if (Description != null) {
            stmt.bindString(3, Description);
        }
        stmt.bindLong(4, entity.getCreateTimestamp());
        stmt.bindLong(5, entity.getUpdateTimestamp());
    }

    @Override
    protected final void attachEntity(Notebook entity) {
        super.attachEntity(entity);
        entity.__setDaoSession(daoSession);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Offset is where this entity's columns start in the row, so the key sits at offset plus
        // 0; a NULL _id yields a null key.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public Notebook readEntity(Cursor cursor, int offset) {
        // Example with offset 5, as when five other columns come first: id from column 5, Name
        // from 6, Description from 7, and the timestamps from 8 and 9.
        Notebook entity = new Notebook( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.getString(offset + 1), // Name
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // Description
            cursor.getLong(offset + 3), // createTimestamp
            cursor.getLong(offset + 4) // updateTimestamp
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, Notebook entity, int offset) {
        // Refills an existing instance in place, using the same column layout as the constructing
        // overload.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setName(cursor.getString(offset + 1));
        entity.setDescription(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setCreateTimestamp(cursor.getLong(offset + 3));
        entity.setUpdateTimestamp(cursor.getLong(offset + 4));
     }
    
    @Override
    protected final Long updateKeyAfterInsert(Notebook entity, long rowId) {
        // The row id SQLite returned for the insert becomes the entity's id, so a later update or
        // delete targets that row.
        entity.setId(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(Notebook entity) {
        // A null entity yields a null key rather than an error.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(Notebook entity) {
        // False for an entity whose id is still null, such as one never inserted.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }

}
