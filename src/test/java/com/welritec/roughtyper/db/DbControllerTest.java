/*
 * Robolectric tests of DbController against the app's "notebooks" database. setUp takes the shared
 * controller and saves the notebook "日记" before each test, and most tests hang their notes on it.
 * Reads that must reach the table clear the DAO session's cache first. The last test builds a
 * version 3 file by hand and opens it through MyOpenHelper to check the upgrade.
 */
package com.welritec.roughtyper.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;

import com.welritec.greendao.gen.DaoMaster;
import com.welritec.roughtyper.Models.Note;
import com.welritec.roughtyper.Models.Notebook;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DbControllerTest {

    private DbController db;
    /**
     * Saved in setUp; the tests use book.id right after the save, so saving must fill in the id.
     */
    private Notebook book;

    @Before
    public void setUp() {
        // MyApplication.onCreate has built the controller on a fresh "notebooks" database
        db = DbController.getInstance();
        book = new Notebook("日记", "每天的记录");
        db.saveNewEntityByController(book);
    }

    @Test
    public void savedNoteIsReadBackWithItsNotebookAndCountedInIt() {
        Notebook other = new Notebook("工作", null);
        db.saveNewEntityByController(other);
        // The last argument comes back as read.type, so this note has type 2 in notebook "日记".
        Note note = new Note("标题", "正文", book.id, 2);
        db.saveNewEntityByController(note);
        db.saveNewEntityByController(new Note("别的", "内容", other.id, 1));
        // a note that already has an id counts as stored and is not inserted
        db.saveNewEntityByController(new Note(99L, "t", null, "c", book.id, 0, 0, 1));

        db.getmDaoSession().clear();    // read from the table, not the session's cache
        Note read = db.getNoteById(note.id);
        assertEquals("正文", read.Content);
        assertEquals(2, read.type);
        // The constructor is given no timestamp, so the save itself must set createTimestamp.
        assertTrue(read.createTimestamp > 0);
        assertEquals("日记", read.getNotebook().Name);
        // Id 99 was skipped above, so loading it finds no row and gives null.
        assertNull(db.getNoteById(99L));
        // Only the note with id 2's content counts for "日记", since the id-99 note never reached
        // the table: 1 + 1 = 2 in all.
        assertEquals(1, db.getNoteCount(book.id));
        assertEquals(1, db.getNoteCount(other.id));
        assertEquals(2, db.getNoteCount());
    }

    @Test
    public void updatingANoteMakesItsNotebookTheNewest() {
        Note note = new Note("标题", "正文", book.id, 1);
        db.saveNewEntityByController(note);
        Notebook other = new Notebook("工作", null);
        db.saveNewEntityByController(other);
        book.setUpdateTimestamp(1000);
        // With false, the timestamp set just above is kept, so "工作" at 2000 is newer than "日记" at
        // 1000.
        db.updateEntityByController(book, false);
        other.setUpdateTimestamp(2000);
        db.updateEntityByController(other, false);
        assertEquals("工作", db.getNewestNotebook().Name);

        note.Content = "改过的正文";
        // With true, updating the note also touches its notebook, whose timestamp then passes 2000
        // and makes "日记" the newest.
        db.updateEntityByController(note, true);

        db.getmDaoSession().clear();
        Notebook newest = db.getNewestNotebook();
        assertEquals("日记", newest.Name);
        assertTrue(newest.updateTimestamp > 2000);
        assertEquals("改过的正文", db.getNoteById(note.id).Content);
    }

    @Test
    public void secondNotebookWithTheSameNameIsRefused() {
        try {
            db.saveNewEntityByController(new Notebook("日记", "另一个"));
            fail("the NAME column is UNIQUE");
        } catch (SQLiteConstraintException expected) {
            // refused by the table
        }
        // The refused insert leaves only the notebook from setUp.
        assertEquals(1, db.getNotebookCount());
    }

    @Test
    public void version3DatabaseKeepsItsNotesWhenOpened() {
        Context context = RuntimeEnvironment.getApplication();
        // version 3: the NOTE table has no TYPE column yet
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("v3"), null);
        // These columns and the index are the version 3 layout that the helper has to upgrade.
        old.execSQL("CREATE TABLE \"NOTEBOOK\" (\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ,"
                + "\"NAME\" TEXT NOT NULL UNIQUE ,\"DESCRIPTION\" TEXT,"
                + "\"CREATE_TIMESTAMP\" INTEGER NOT NULL ,\"UPDATE_TIMESTAMP\" INTEGER NOT NULL )");
        old.execSQL("CREATE TABLE \"NOTE\" (\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ,\"TITLE\" TEXT,"
                + "\"DESCRIPTION\" TEXT,\"CONTENT\" TEXT,\"NOTEBOOK_ID\" INTEGER NOT NULL ,"
                + "\"CREATE_TIMESTAMP\" INTEGER NOT NULL ,\"UPDATE_TIMESTAMP\" INTEGER NOT NULL )");
        old.execSQL("CREATE INDEX IDX_NOTE_CONTENT ON \"NOTE\" (\"CONTENT\" ASC)");
        old.execSQL("INSERT INTO NOTEBOOK VALUES (1, '旧本子', NULL, 10, 20)");
        // Values follow the column order: id 7, notebook 1, created 30, updated 40.
        old.execSQL("INSERT INTO NOTE VALUES (7, '旧标题', NULL, '旧正文', 1, 30, 40)");
        // The stored version 3 is below DaoMaster.SCHEMA_VERSION, so opening through the helper
        // runs its upgrade path.
        old.setVersion(3);
        old.close();

        SQLiteDatabase opened = new MyOpenHelper(context, "v3", null).getWritableDatabase();
        assertEquals(DaoMaster.SCHEMA_VERSION, opened.getVersion());
        Note note = new DaoMaster(opened).newSession().getNoteDao().load(7L);
        assertNotNull(note);
        assertEquals("旧正文", note.Content);
        // Rows from before the TYPE column read back as type 0.
        assertEquals(0, note.type);
        assertEquals(40, note.updateTimestamp);
        assertEquals("旧本子", note.getNotebook().Name);
        opened.close();
    }
}
