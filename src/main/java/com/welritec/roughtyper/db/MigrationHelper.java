package com.welritec.roughtyper.db;

import android.database.Cursor;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.internal.DaoConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 数据库升级时迁移表数据
 * Rebuilds the given tables in the current schema and keeps their rows: columns the old and new
 * tables share are copied, a NOT NULL column the old table lacked gets 0 (INTEGER) or '' (TEXT).
 */
public class MigrationHelper {

    private static MigrationHelper instance;

    /**
     * Creates the single instance on the first call and returns it on every later one.
     */
    public static MigrationHelper getInstance() {
        if (instance == null) {
            instance = new MigrationHelper();
        }
        return instance;
    }

    @SafeVarargs
    public final void migrate(Database db, Class<? extends AbstractDao<?, ?>>... daoClasses) {
        for (Class<? extends AbstractDao<?, ?>> daoClass : daoClasses) {
            // DaoConfig reads the table name from the DAO class, so callers pass only DAO classes.
            String tablename = new DaoConfig(db, daoClass).tablename;
            // Names are wrapped in double quotes so they parse as SQL identifiers even if a table
            // name is a keyword.
            String table = "\"" + tablename + "\"";
            String tempTable = "\"" + tablename + "_TEMP\"";
            List<String> oldColumns = new ArrayList<>();
            try (Cursor cursor = db.rawQuery("PRAGMA table_info(" + table + ")", null)) {
                while (cursor.moveToNext()) {
                    // Column 1 of table_info is the column name. It is upper-cased with
                    // Locale.ROOT so the later contains check ignores case the same way under any
                    // default locale.
                    oldColumns.add(cursor.getString(1).toUpperCase(Locale.ROOT));
                }
            }

            // 复制旧表数据到临时表；删除旧表（连同其索引）后按新结构重建
            db.execSQL("DROP TABLE IF EXISTS " + tempTable);
            // CREATE TABLE … AS SELECT copies rows and column names but no constraints or indexes.
            // It only needs to hold the data until the copy back.
            db.execSQL("CREATE TEMPORARY TABLE " + tempTable + " AS SELECT * FROM " + table);
            db.execSQL("DROP TABLE " + table);
            try {
                // Calls the DAO's static createTable(Database, boolean ifNotExists) with false,
                // since the table was just dropped. A missing or failing method is rethrown
                // unchecked and stops the migration.
                daoClass.getMethod("createTable", Database.class, boolean.class).invoke(null, db, false);
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException("Cannot create table " + table, e);
            }

            StringBuilder columns = new StringBuilder();
            StringBuilder values = new StringBuilder();
            List<Object> defaults = new ArrayList<>();
            // The table is read again, now in its new shape: column 2 is the declared type and
            // column 3 is the NOT NULL flag.
            try (Cursor cursor = db.rawQuery("PRAGMA table_info(" + table + ")", null)) {
                while (cursor.moveToNext()) {
                    String column = "\"" + cursor.getString(1) + "\"";
                    boolean shared = oldColumns.contains(cursor.getString(1).toUpperCase(Locale.ROOT));
                    // A notnull value of 0 means the column is nullable. A new nullable column
                    // needs no value, so it is left out of both lists.
                    if (!shared && cursor.getInt(3) == 0) {
                        continue;   // 新增的可空列保持 NULL
                    }
                    columns.append(columns.length() > 0 ? ", " : "").append(column);
                    // Shared columns select the same-named column from the temp table, and new
                    // ones take a "?" placeholder. Example: old (_id, TITLE), new adds TYPE
                    // INTEGER NOT NULL. This gives columns "_id", "TITLE", "TYPE", values "_id",
                    // "TITLE", ?, and defaults [0].
                    values.append(values.length() > 0 ? ", " : "").append(shared ? column : "?");
                    if (!shared) {
                        // Only a declared type of TEXT gets an empty string. Every other type gets
                        // 0L.
                        defaults.add("TEXT".equalsIgnoreCase(cursor.getString(2)) ? (Object) "" : (Object) 0L);
                    }
                }
            }
            // The placeholders and defaults are appended in the same loop, so the bind arguments
            // line up with each "?" in order.
            db.execSQL("INSERT INTO " + table + " (" + columns + ") SELECT " + values + " FROM " + tempTable,
                    defaults.toArray());
            db.execSQL("DROP TABLE " + tempTable);
        }
    }
}
