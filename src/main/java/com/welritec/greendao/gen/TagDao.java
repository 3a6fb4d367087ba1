/*
 * Maps Tag objects to rows of the TAG table through greenDAO's AbstractDao, with the same split
 * into table DDL, statement binding and cursor reading. Column 0 is _id and column 1 is NAME, each
 * bound at its ordinal plus one. The id is a primitive long, so it is always bound and always
 * read, never left null. _queryNote_Tags finds the tags linked to a note through the
 * JoinNoteWithTags table, building one query and reusing it for all calls.
 */
package com.welritec.greendao.gen;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.welritec.roughtyper.Models.JoinNoteWithTags;
import com.welritec.roughtyper.Models.Tag;

import java.util.List;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;
import org.greenrobot.greendao.query.Query;
import org.greenrobot.greendao.query.QueryBuilder;

/**
 * DAO for table "TAG".
*/
public class TagDao extends org.greenrobot.greendao.AbstractDao<Tag, Long> {

    public static final String TABLENAME = "TAG";

    /**
     * Properties of entity Tag.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Primitive long key: every tag carries an id value, so no null marks an unsaved tag.
         */
        public final static Property Id = new Property(0, long.class, "id", true, "_id");
        public final static Property Name = new Property(1, String.class, "Name", false, "NAME");
    }

    /**
     * Built on the first _queryNote_Tags call and reused afterwards; creation is guarded by
     * synchronizing on this DAO.
     */
    private Query<Tag> note_TagsQuery;

    public TagDao(DaoConfig config) {
        super(config);
    }
    
    public TagDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // _id has no AUTOINCREMENT and is bound from the entity on every insert, so the stored id
        // is the one the tag holds; NAME is NOT NULL UNIQUE, so a duplicate tag name fails to
        // insert.
        db.execSQL("CREATE TABLE " + constraint + "\"TAG\" (" + //
                "\"_id\" INTEGER PRIMARY KEY NOT NULL ," + // 0: id
                "\"NAME\" TEXT NOT NULL UNIQUE );"); // 1: Name
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"TAG\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, Tag entity) {
        stmt.clearBindings();
        // The id is always bound, never left NULL for SQLite to choose.
        stmt.bindLong(1, entity.getId());
        stmt.bindString(2, entity.getName());
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, Tag entity) {
        stmt.clearBindings();
        // Mirrors the DatabaseStatement overload and must stay in step with it.
        stmt.bindLong(1, entity.getId());
        stmt.bindString(2, entity.getName());
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Reads _id at the entity's column offset, with no NULL check because the column is NOT
        // NULL.
        return cursor.getLong(offset + 0);
    }    

    @Override
    public Tag readEntity(Cursor cursor, int offset) {
        // Columns are read at offset and offset plus 1, so the tag's fields can sit anywhere in a
        // wider joined row.
        Tag entity = new Tag( //
            cursor.getLong(offset + 0), // id
            cursor.getString(offset + 1) // Name
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, Tag entity, int offset) {
        entity.setId(cursor.getLong(offset + 0));
        entity.setName(cursor.getString(offset + 1));
     }
    
    @Override
    protected final Long updateKeyAfterInsert(Tag entity, long rowId) {
        // Writes SQLite's row id back; because the id was bound explicitly as the INTEGER PRIMARY
        // KEY, it equals the id the tag already had.
        entity.setId(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(Tag entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(Tag entity) {
        // Throws for every tag, so callers cannot ask this DAO whether a tag has a key.
        throw new UnsupportedOperationException("Unsupported for entities with a non-null key");
    }    

    /** Internal query to resolve the "note_Tags" to-many relationship of Note. */
    public List<Tag> _queryNote_Tags(long noteId) {
        // The lock lets only one thread build the query, which is then shared by all callers.
        synchronized (this) {
            if (note_TagsQuery == null) {
                QueryBuilder<Tag> queryBuilder = queryBuilder();
                // Joins the link table's TagId to the tag's primary key and filters on NoteId; the
                // first caller's noteId is built in as parameter 0.
                queryBuilder.join(JoinNoteWithTags.class, JoinNoteWithTagsDao.Properties.TagId)
                    .where(JoinNoteWithTagsDao.Properties.NoteId.eq(noteId));
                note_TagsQuery = queryBuilder.build();
            }
        }
        // forCurrentThread gives this thread its own copy, so setting the parameter does not
        // disturb other threads using the shared query.
        Query<Tag> query = note_TagsQuery.forCurrentThread();
        // Replaces the noteId built in by the first call; without it, every call would return the
        // first note's tags.
        query.setParameter(0, noteId);
        return query.list();
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }

}
