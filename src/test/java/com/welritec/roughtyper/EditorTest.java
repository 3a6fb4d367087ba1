/*
 * Robolectric tests of MainActivity's editor, each started from the launcher intent and with the
 * main looper idled. They cover the first start, reopening the last-read note and its notebook,
 * saving on input, what Enter inserts for plain and markdown notes, the markdown tool buttons, and
 * switching a note's type. Preferences are written before launch with synchronous commits. Content
 * is edited through the EditText's Editable so the editor reacts as it would to typing. Tool
 * buttons are found by their resource name.
 */
package com.welritec.roughtyper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceManager;

import com.welritec.roughtyper.Models.Note;
import com.welritec.roughtyper.Models.Notebook;
import com.welritec.roughtyper.db.DbController;
import com.welritec.roughtyper.ui.editor.PlainEditorFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The editor of MainActivity, started as the launcher starts it. */
@RunWith(RobolectricTestRunner.class)
public class EditorTest {

    private MainActivity launch() {
        Application app = RuntimeEnvironment.getApplication();
        Intent i = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        MainActivity a = Robolectric.buildActivity(MainActivity.class, i).setup().get();
        // Lets work posted during startup finish before the caller reads any view.
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    private static void pref(String key, Object v) {
        SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
        (v instanceof Boolean ? e.putBoolean(key, (Boolean) v) : e.putString(key, (String) v)).commit();
    }

    private static String text(MainActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Cursor at the end of the content, Enter: gives "text|cursor". */
    private static String enter(MainActivity a, String text) {
        EditText c = a.findViewById(R.id.editor_content);
        c.setText(text);
        c.setSelection(text.length());
        c.getText().insert(c.getSelectionStart(), "\n");
        return c.getText() + "|" + c.getSelectionStart();
    }

    /** Selects start..end in the content and taps the button editor_fast_bar_NAME. */
    private static String tool(MainActivity a, String text, int start, int end, String name) {
        EditText c = a.findViewById(R.id.editor_content);
        c.setText(text);
        c.setSelection(start, end);
        // The id is looked up by name. An unknown name gives 0, findViewById returns null, and the
        // click throws.
        a.findViewById(a.getResources().getIdentifier("editor_fast_bar_" + name, "id", a.getPackageName())).performClick();
        return c.getText().toString();
    }

    private static String drawerText(MainActivity a, int child, int id) {
        ViewGroup list = a.findViewById(R.id.drawer_list);
        // Uses the child index among laid-out rows, not the adapter position. Child 0 is the
        // notebook header.
        return ((TextView) list.getChildAt(child).findViewById(id)).getText().toString();
    }

    @Test
    public void freshInstallOpensAnEmptyNoteInAFirstNotebook() {
        MainActivity a = launch();
        assertTrue(a.findViewById(R.id.toolbar) instanceof Toolbar);
        assertTrue(a.getSupportFragmentManager().findFragmentById(R.id.editor_fragment) instanceof PlainEditorFragment);
        assertEquals("", text(a, R.id.editor_title_editText) + text(a, R.id.editor_content));
        DbController db = DbController.getInstance();
        assertEquals("我的笔记本", db.getNewestNotebook().Name);
        assertEquals("1 0", db.getNotebookCount() + " " + db.getNoteCount());   // the note is saved on first input
        assertEquals("我的笔记本", drawerText(a, 0, R.id.bookActionChip));
        assertEquals(2, ((ViewGroup) a.findViewById(R.id.drawer_list)).getChildCount());  // header, empty note
    }

    @Test
    public void openShowsTheLastReadNoteAndItsNotebookInTheDrawer() throws Exception {
        DbController db = DbController.getInstance();
        Notebook old = new Notebook("旧本", "旧的描述");
        db.saveNewEntityByController(old);
        Note read = new Note("读过", "正文", old.id, 1);
        db.saveNewEntityByController(read);
        // The 3 ms pauses make each saved entity's millisecond timestamp differ, so newest-first
        // ordering is fixed.
        Thread.sleep(3);
        db.saveNewEntityByController(new Note("更新的", "b", old.id, 1));
        Thread.sleep(3);
        db.saveNewEntityByController(new Notebook("新本", ""));     // the newest notebook is not the last read one
        // The activity is expected to open the note stored under LastReadNoteId, together with its
        // notebook, rather than the newest notebook.
        RuntimeEnvironment.getApplication().getSharedPreferences("LastReadInfo", Context.MODE_PRIVATE)
                .edit().putLong("LastReadNoteId", read.id).commit();

        MainActivity a = launch();
        assertEquals("读过正文", text(a, R.id.editor_title_editText) + text(a, R.id.editor_content));
        assertEquals("旧本", drawerText(a, 0, R.id.bookActionChip));
        assertEquals("旧的描述", drawerText(a, 0, R.id.notebook_description_tv));
        assertEquals(3, ((ViewGroup) a.findViewById(R.id.drawer_list)).getChildCount());
        // Newest first: "更新的" was saved after "读过".
        assertEquals("更新的读过", drawerText(a, 1, R.id.title_tv) + drawerText(a, 2, R.id.title_tv));
    }

    @Test
    public void typingInsertsThenUpdatesTheNoteAndARelaunchShowsIt() throws Exception {
        MainActivity a = launch();
        DbController db = DbController.getInstance();
        Notebook book = a.getNotebookCurrent();
        long time = book.updateTimestamp;
        // The pause ensures the notebook's updateTimestamp after the edit is strictly greater than
        // the value read before it.
        Thread.sleep(3);
        ((EditText) a.findViewById(R.id.editor_title_editText)).getText().insert(0, "题");
        // The first input inserts the note, so it has an id only from this point.
        Long id = a.getCurrentNote().id;
        assertNotNull(id);
        assertTrue(db.getNotebookById(book.id).updateTimestamp > time);
        assertEquals((long) id, a.getSharedPreferences("LastReadInfo", Context.MODE_PRIVATE).getLong("LastReadNoteId", -1));
        assertEquals((long) id, PreferenceManager.getDefaultSharedPreferences(a).getLong("lastUpdateNote", -1));

        ((EditText) a.findViewById(R.id.editor_content)).getText().insert(0, "内容");
        // The second input updates the same row rather than inserting another.
        assertEquals(1, db.getNoteCount());
        db.getmDaoSession().clear();        // read the rows, not the session's cache
        assertEquals("内容", db.getNoteById(id).Content);

        // A second launch in the same test reads the stored last-read id and reopens this note.
        MainActivity again = launch();
        assertEquals("题内容", text(again, R.id.editor_title_editText) + text(again, R.id.editor_content));
        assertEquals(id, again.getCurrentNote().id);
    }

    @Test
    public void enterInAPlainNoteAddsTheBlankLineAndIndentTheSettingsSay() {
        assertEquals("ab\n\n　　|6", enter(launch(), "ab"));     // defaults: skip line on, indent "　　"
        pref("is_skip_line", false);
        pref("indent_type", "\t");
        MainActivity a = launch();
        assertEquals("ab\n\t|4", enter(a, "ab"));     // the cursor stands after the indent, whatever its length
        pref("indent_type", "    ");
        // "ab\n" plus four spaces puts the cursor at 3 + 4 = 7.
        assertEquals("ab\n    |7", enter(a, "ab"));
    }

    @Test
    public void enterInAMarkdownNoteContinuesTheList() {
        pref("is_default_md_note", true);
        MainActivity a = launch();
        assertEquals(2, a.getCurrentNote().type);
        // "- a" continues as "- ". The cursor is at 2 + 3 + 1 + 2 = 8, right after the new marker.
        assertEquals("x\n- a\n- |8", enter(a, "x\n- a"));
        // Numbering continues from the line's own number, 3 to 4, not from 1.
        assertEquals("x\n3. a\n4. |10", enter(a, "x\n3. a"));
        // A checked item continues as an unchecked one.
        assertEquals("x\n- [x] a\n- [ ] |16", enter(a, "x\n- [x] a"));
        // A line with no list marker gets only the newline.
        assertEquals("x\nab\n|5", enter(a, "x\nab"));
    }

    @Test
    public void markdownToolsChangeTheTextAndShowOnlyForMarkdownNotes() {
        pref("is_default_md_note", true);
        MainActivity a = launch();
        assertEquals("x\n# ab", tool(a, "x\nab", 4, 4, "heading"));
        // Pressing heading on a line that already starts with "# " adds one more level.
        assertEquals("x\n## ab", tool(a, "x\n# ab", 6, 6, "heading"));
        assertEquals("x\n> ab", tool(a, "x\nab", 4, 4, "quote"));
        assertEquals("x\n**ab**", tool(a, "x\nab", 2, 4, "bold"));
        // After bolding, the cursor is at 6, just after "ab" and before the closing "**".
        assertEquals(6, ((EditText) a.findViewById(R.id.editor_content)).getSelectionStart());
        assertEquals("x\n*ab*", tool(a, "x\nab", 2, 4, "italic"));
        assertEquals("x\n~~ab~~", tool(a, "x\nab", 2, 4, "st"));
        assertEquals("x\n<u>ab</u>", tool(a, "x\nab", 2, 4, "underline"));
        assertEquals("x\n- ab", tool(a, "x\nab", 4, 4, "ul"));
        // The cursor on "b" under "1. a" gives "2. b", following the item above.
        assertEquals("x\n1. a\n2. b", tool(a, "x\n1. a\nb", 8, 8, "ol"));
        assertEquals("x\n- [x] a", tool(a, "x\n- [ ] a", 9, 9, "checked_box"));
        assertEquals("x\n- [ ] a", tool(a, "x\n- [x] a", 9, 9, "unchecked_box"));
        // Indent inserts the indent string at the cursor, here between "a" and "b".
        assertEquals("x\na　　b", tool(a, "x\nab", 3, 3, "indent"));
        // on an empty line below a list item the tools act on the empty line, not on the item above
        assertEquals("x\n- a\n1. ", tool(a, "x\n- a\n", 6, 6, "ol"));
        // On the empty line below an item, checked_box writes "- [x]" there without a trailing
        // space.
        assertEquals("x\n- [ ] a\n- [x]", tool(a, "x\n- [ ] a\n", 10, 10, "checked_box"));
    }

    @Test
    public void convertSwitchesTheTypeSavesItAndTheToolsFollow() {
        DbController db = DbController.getInstance();
        Notebook book = new Notebook("本", "");
        db.saveNewEntityByController(book);
        Note note = new Note("t", "c", book.id, 1);
        db.saveNewEntityByController(note);
        MainActivity a = launch();
        Toolbar bar = a.findViewById(R.id.toolbar);
        // The first pass turns the plain note into markdown (type 2) and the second turns it back
        // (type 1). The menu title names the target type before each click.
        for (int type : new int[]{2, 1}) {
            assertEquals(type == 2 ? "转为Markdown笔记" : "转为普通笔记",
                    bar.getMenu().findItem(R.id.action_convert_type).getTitle().toString());
            shadowOf(a).clickMenuItem(R.id.action_convert_type);
            // Clears the session cache so the type is read from the stored row.
            db.getmDaoSession().clear();
            assertEquals(type, db.getNoteById(note.id).type);
            int shown = type == 2 ? View.VISIBLE : View.GONE;
            assertEquals(shown, a.findViewById(R.id.editor_md_icon).getVisibility());
            ViewGroup tools = a.findViewById(R.id.editor_fast_toolbar);     // all but the indent button follow
            for (int i = 0; i < tools.getChildCount(); i++) {
                View b = tools.getChildAt(i);
                assertEquals(b.getId() == R.id.editor_fast_bar_indent ? View.VISIBLE : shown, b.getVisibility());
            }
            // Converting changes only the type. The content is kept as it was.
            assertEquals("c", text(a, R.id.editor_content));
        }
        assertEquals("转为Markdown笔记", bar.getMenu().findItem(R.id.action_convert_type).getTitle().toString());
    }
}
