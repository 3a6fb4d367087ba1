/*
 * Robolectric tests of MainActivity's drawer and notebooks. Each test seeds notebooks and notes
 * straight through the greenDAO session with chosen timestamps, then starts the activity with the
 * launcher intent. The tests read back the drawer RecyclerView, the editor fields and the
 * BooksPopup chips. Adapter position 0 is the notebook header and notes start at position 1. The
 * item helper idles the main looper before taking a view holder, so posted binds have run. The
 * popup is reached through the adapter's book click listener. Dialogs and popup menus are found as
 * the latest dialog or the newest window holding a list.
 */
package com.welritec.roughtyper;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.chip.ChipGroup;
import com.welritec.roughtyper.Models.Note;
import com.welritec.roughtyper.Models.Notebook;
import com.welritec.roughtyper.db.DbController;
import com.welritec.roughtyper.ui.books.BooksPopup;
import com.welritec.roughtyper.ui.books.InputNotebookInfoDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.List;

/** Drawer list, new note, delete note and notebooks, run from MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class DrawerNotebookTest {
    private DbController db;
    /**
     * Set by launch; every helper that reads views needs launch to have run first.
     */
    private MainActivity a;
    /**
     * The drawer list, whose adapter also holds the notebook click listener used by popup().
     */
    private RecyclerView list;

    @Before
    public void setUp() {
        db = DbController.getInstance();    // built by MyApplication.onCreate
        // Starts each test without a Snackbar left queued by an earlier one, since one test reads
        // Snackbar text.
        Snackbars.forgetEarlierTests();
    }

    // ---------- notes ----------

    @Test
    public void drawerListsNotesNewestFirstAndTappedNoteOpensHighlighted() {
        Notebook book = book("日记", 100);
        // Type 1 is a plain note and type 2 a markdown note, which is why only "新" shows the
        // markdown icon.
        note(book, "旧", "第一行\n第二行", 1, 1_600_000_000_000L);
        note(book, "新", "# 标题", 2, 1_700_000_000_000L);
        launch();
        // "新" has the later timestamp, so newest-first puts it at position 1, above "旧" at
        // position 2.
        assertEquals("新", text(item(1), R.id.title_tv));
        // The expected date is formatted with the JVM default locale and time zone, the same
        // defaults the drawer is expected to use.
        assertEquals(new SimpleDateFormat("yyyy年MM月dd日 HH:mm:ss").format(1_700_000_000_000L), text(item(1), R.id.note_date_tv));
        assertEquals(View.VISIBLE, item(1).findViewById(R.id.drawer_md_icon).getVisibility());
        assertEquals("旧", text(item(2), R.id.title_tv));
        // The preview joins the note's lines with a space: "第一行\n第二行" becomes "第一行 第二行".
        assertEquals("第一行 第二行", text(item(2), R.id.preview_drawer_list));
        assertEquals(View.GONE, item(2).findViewById(R.id.drawer_md_icon).getVisibility());

        // Opening a note moves the accent background from the previously open row to the tapped
        // one.
        item(2).performClick();
        assertEquals("旧", shown(R.id.editor_title_editText));
        assertEquals(a.getColor(R.color.colorDrawerAccent), background(item(2)));
        assertEquals(a.getColor(R.color.colorDrawerListBg), background(item(1)));
    }

    @Test
    public void fabOpensEmptyMarkdownNoteOnTopAndSavesItOnFirstInput() {
        // commit() writes synchronously, so the activity sees the markdown default when it starts.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("is_default_md_note", true).commit();
        Notebook book = book("日记", 100);
        note(book, "旧", "内容", 1, 100);
        launch();
        a.findViewById(R.id.fab).performClick();
        assertEquals("", shown(R.id.editor_content));
        // The unsaved new note sits above the seeded one at position 1, with the placeholder
        // title.
        assertEquals("(未命名)", text(item(1), R.id.title_tv));
        assertEquals(View.VISIBLE, item(1).findViewById(R.id.drawer_md_icon).getVisibility());
        assertEquals(a.getColor(R.color.colorDrawerAccent), background(item(1)));
        // Only the seeded note is in the database until the new one gets its first input.
        assertEquals(1, db.getNoteCount());

        ((EditText) a.findViewById(R.id.editor_content)).getText().insert(0, "新内容");
        // The first insertion saves the note. get(0) expects it first in the book's list.
        assertEquals("新内容", db.getAllNotesInThisBook(book).get(0).Content);
    }

    @Test
    public void openingTheDrawerShowsWhatWasJustTyped() {
        launch();
        assertEquals("(未命名)", text(item(1), R.id.title_tv));
        ((EditText) a.findViewById(R.id.editor_title_editText)).setText("购物清单");
        ((EditText) a.findViewById(R.id.editor_content)).setText("牛奶");
        Toolbar toolbar = a.findViewById(R.id.toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            View child = toolbar.getChildAt(i);
            // The navigation button is found by matching the toolbar's navigation content
            // description, then clicked to open the drawer as a user would.
            if (toolbar.getNavigationContentDescription().equals(child.getContentDescription())) child.performClick();
        }
        // Opening the drawer refreshes the row from the unsaved editor text.
        assertEquals("购物清单", text(item(1), R.id.title_tv));
        assertEquals("牛奶", text(item(1), R.id.preview_drawer_list));
    }

    @Test
    public void deleteNoteRemovesItFromDatabaseAndDrawerBelowAnUnsavedNewNote() {
        Notebook book = book("日记", 100);
        note(book, "旧", "内容", 1, 100);
        Note newer = note(book, "新", "内容", 1, 200);
        launch();
        a.findViewById(R.id.fab).performClick();
        item(2).performClick();     // the saved "新", below the unsaved new note
        shadowOf(a).clickMenuItem(R.id.action_delete_note);
        assertNull(db.getNoteById(newer.id));
        // The header, the unsaved new note and "旧" remain, which makes 3 items.
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("(未命名)", text(item(1), R.id.title_tv));
        assertEquals("旧", text(item(2), R.id.title_tv));
        // After the delete, the editor moves to the remaining saved note.
        assertEquals("旧", shown(R.id.editor_title_editText));
    }

    // ---------- notebooks ----------

    @Test
    public void tappingNotebookChipSwitchesDrawerAndEditor() {
        // "日记" has the later time, so it is the current notebook at launch and its chip comes
        // first.
        note(book("工作", 100), "周报", "内容", 1, 150);
        note(book("日记", 200), "今天", "内容", 1, 250);
        launch();
        ChipGroup chips = openBooks().chipGroup;
        assertEquals(3, chips.getChildCount());
        assertEquals("日记", text(chips.getChildAt(0)));
        assertEquals("工作", text(chips.getChildAt(1)));
        // The add chip always follows the notebook chips.
        assertEquals(R.id.add_book_chip, chips.getChildAt(2).getId());

        chips.getChildAt(1).performClick();
        // Switching notebooks rebinds the drawer through posted work, so the looper is idled
        // before reading the header.
        idle();
        assertEquals("工作", text(item(0), R.id.bookActionChip));
        assertEquals("周报", text(item(1), R.id.title_tv));
        assertEquals("周报", shown(R.id.editor_title_editText));
    }

    @Test
    public void addNotebookSavesAndListsItAndRefusesAnExistingName() {
        book("日记", 100);
        launch();
        openBooks().chipGroup.findViewById(R.id.add_book_chip).performClick();
        fillDialogAndConfirm("旅行", "路上的事");
        assertEquals("路上的事", db.getNotebookByName("旅行").Description);
        // After a successful add the popup stays open and lists the new notebook first.
        assertTrue(popup().isShowing());
        assertEquals("旅行", text(popup().chipGroup.getChildAt(0)));

        popup().chipGroup.findViewById(R.id.add_book_chip).performClick();
        // A duplicate name keeps the dialog open, shows a toast and saves nothing, so the count
        // stays 2.
        assertTrue(fillDialogAndConfirm("日记", "重名").isShowing());
        assertEquals("已有同名笔记本：日记", ShadowToast.getTextOfLatestToast());
        assertEquals(2, db.getNotebookCount());
    }

    @Test
    public void updateFromChipMenuOpensFilledDialogAndSavesChanges() {
        Notebook diary = book("日记", 100);
        diary.setDescription("每天");
        db.updateEntityByController(diary, false);
        launch();
        View chip = openBooks().chipGroup.getChildAt(0);
        // A long press on a chip opens its PopupMenu, which clickPopupMenuItem then drives.
        chip.performLongClick();
        clickPopupMenuItem(R.id.update_this_book);
        InputNotebookInfoDialog dialog = (InputNotebookInfoDialog) ShadowDialog.getLatestDialog();
        assertEquals("日记", dialog.bookNameET.getText().toString());
        assertEquals("每天", dialog.bookDescriptionET.getText().toString());
        assertFalse(fillDialogAndConfirm("随笔", "想到就写").isShowing());
        // The chip's text is updated in place without reopening the popup.
        assertEquals("随笔", text(chip));
        // Clearing the session cache makes the next read come from the stored rows, not the
        // objects held in memory.
        db.getmDaoSession().clear();
        Notebook read = db.getNotebookById(diary.id);
        assertEquals("随笔", read.Name);
        assertEquals("想到就写", read.Description);
    }

    @Test
    public void deleteFromChipMenuRefusesNotebookWithNotesAndDeletesEmptyCurrentOne() {
        Notebook full = book("日记", 100);
        note(full, "一", "内容", 1, 110);
        note(full, "二", "内容", 1, 120);
        Notebook empty = book("空本", 200);
        launch();
        ChipGroup chips = openBooks().chipGroup;
        View emptyChip = chips.getChildAt(0);
        // Chip 1 is "日记", which has two notes. Deleting it is refused, and the Snackbar text
        // carries the note count 2.
        chips.getChildAt(1).performLongClick();
        clickPopupMenuItem(R.id.delete_this_book);
        assertTrue(text(a.getWindow().getDecorView(), com.google.android.material.R.id.snackbar_text)
                .contains("2"));
        assertNotNull(db.getNotebookById(full.id));

        emptyChip.performLongClick();
        clickPopupMenuItem(R.id.delete_this_book);
        // The empty current notebook is deleted: its chip goes, leaving "日记" and the add chip.
        assertNull(db.getNotebookById(empty.id));
        assertEquals(2, chips.getChildCount());
        assertEquals("日记", text(item(0), R.id.bookActionChip));
        // The drawer and editor fall back to "日记" and its newest note, "二" (time 120).
        assertEquals("二", shown(R.id.editor_title_editText));
    }

    private void launch() {
        Context app = RuntimeEnvironment.getApplication();
        // The launcher intent starts the activity as a device would. setup() takes it through
        // create, start, resume and visible.
        a = Robolectric.buildActivity(MainActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
        list = a.findViewById(R.id.drawer_list);
    }

    private Notebook book(String name, long time) {
        // A null id lets greenDAO assign one on insert. note() relies on b.id being set. Both
        // timestamps are set to the same value.
        Notebook b = new Notebook(null, name, null, time, time);
        db.getmDaoSession().getNotebookDao().insert(b);
        return b;
    }

    private Note note(Notebook b, String title, String content, int type, long time) {
        // The note is tied to the notebook by its id, so the notebook must already be inserted.
        Note n = new Note(null, title, null, content, b.id, time, time, type);
        db.getmDaoSession().getNoteDao().insert(n);
        return n;
    }

    private static void idle() {
        // Runs every task already posted to the paused main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View item(int position) {
        idle();
        // findViewHolderForAdapterPosition returns a holder only for a laid-out position.
        // Otherwise the test fails with a NullPointerException.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View parent, int id) {
        return text(parent.findViewById(id));
    }

    private String shown(int id) {
        return text(a.findViewById(id));
    }

    private static String text(View v) {
        return ((TextView) v).getText().toString();
    }

    private static int background(View v) {
        // The cast assumes the row background is a plain ColorDrawable, which the drawer rows are
        // expected to set.
        return ((ColorDrawable) v.getBackground()).getColor();
    }

    private BooksPopup openBooks() {
        item(0).findViewById(R.id.bookActionChip).performClick();
        idle();
        return popup();
    }

    private BooksPopup popup() {
        // Reads the listener's booksPopup field, which is expected to be set only after the header
        // chip has been tapped.
        return ((MainActivity.MyOnBookClickListener) ((DrawerAdapter) list.getAdapter()).bookClickListener).booksPopup;
    }

    private InputNotebookInfoDialog fillDialogAndConfirm(String name, String description) {
        idle();
        // The dialog opened most recently is taken, so it must be opened just before this call.
        InputNotebookInfoDialog d = (InputNotebookInfoDialog) ShadowDialog.getLatestDialog();
        d.bookNameET.setText(name);
        d.bookDescriptionET.setText(description);
        d.findViewById(R.id.confirm).performClick();
        idle();
        return d;
    }

    /** Taps an item in the list of the shown androidx PopupMenu, so its own listener runs. */
    private static void clickPopupMenuItem(int itemId) {
        idle();
        // Robolectric exposes every attached window view here. The PopupMenu list lives in its own
        // window.
        List<View> windows = WindowManagerGlobal.getInstance().getWindowViews();
        // Windows are scanned from the last one, so the most recently shown popup is found first.
        for (int w = windows.size() - 1; w >= 0; w--) {
            ListView menu = windows.get(w).findViewByPredicate(v -> v instanceof ListView);
            for (int p = 0; menu != null && p < menu.getCount(); p++) {
                if (((MenuItem) menu.getItemAtPosition(p)).getItemId() == itemId) {
                    // performItemClick goes through the list's item click listener, so the menu's
                    // own item handler runs.
                    menu.performItemClick(null, p, menu.getItemIdAtPosition(p));
                    idle();
                    return;
                }
            }
        }
        fail("no popup menu shown");
    }
}
