/*
 * Routes schema upgrades through greenDAO's generated open helper and migrates only the note table
 * when moving from version 3 to 4.
 */
package com.welritec.roughtyper.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.welritec.greendao.gen.DaoMaster;
import com.welritec.greendao.gen.NoteDao;

import org.greenrobot.greendao.database.Database;

// this is a helper class for upgrading data base
public class MyOpenHelper extends DaoMaster.OpenHelper {
    public MyOpenHelper(Context context, String name) {
        super(context, name);
    }

    /**
     * DbController builds the helper through this constructor, passing a null cursor factory.
     */
    public MyOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
        super(context, name, factory);
    }

    @Override
    public void onUpgrade(Database db, int oldVersion, int newVersion) {
        Log.i("greenDAO", "Upgrading schema from version " + oldVersion + " to " + newVersion + " by migrating all tables data");
        // Any other version pair is only logged, so its tables keep their existing layout.
        if (oldVersion == 3 && newVersion == 4) {
            MigrationHelper.getInstance().migrate(db, NoteDao.class);
        }
    }
}
