/*
 * Runs the main screen, holding the note open in the editor and its notebook as shared state that
 * the drawer, the menu and the notebook popup all act on. onCreate registers the activity with the
 * application and loads the last-read note, or a fallback, before inflating any views. openNote is
 * how drawer clicks, the new-note button, notebook switches and deletion show a note: it adds
 * unsaved notes to the list, switches the editor and moves the highlight. changeNotebook reloads
 * the drawer list for a notebook and then opens that notebook's first listed note or a blank one.
 */
package com.welritec.roughtyper;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.welritec.roughtyper.Models.Note;
import com.welritec.roughtyper.Models.Notebook;
import com.welritec.roughtyper.db.DbController;
import com.welritec.roughtyper.settings.SettingsActivity;
import com.welritec.roughtyper.sharenote.ShareNoteActivity;
import com.welritec.roughtyper.ui.books.BookChip;
import com.welritec.roughtyper.ui.books.BooksPopup;
import com.welritec.roughtyper.ui.books.InputNotebookInfoDialog;
import com.welritec.roughtyper.ui.editor.BaseEditorFragment;

import java.util.List;

/**
 * 主界面：工具栏、编辑区（PlainEditorFragment）、新建按钮，以及抽屉中的笔记本与笔记列表
 */
public class MainActivity extends AppCompatActivity {
    DbController dbController;
    DrawerLayout drawer;
    private RecyclerView drawerList;
    private DrawerAdapter drawerAdapter;
    private ExtendedFloatingActionButton fab;
    private BaseEditorFragment editorFragment;
    private Menu menu;

    /**
     * An unsaved note has a null id; every method here uses that to tell a new note from a stored
     * one.
     */
    private Note currentNote;
    /**
     * Not null after readLastDataOnCreate, which creates a notebook when it finds none.
     */
    private Notebook notebookCurrent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // DrawerAdapter 与编辑区在创建时就向 MyApplication 取主界面，所以先登记并读出数据
        MyApplication.getApplication().setMainActivity(this);
        readLastDataOnCreate();

        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();
        // 抽屉一动就按编辑区改过的笔记重绘条目
        drawer.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerStateChanged(int newState) {
                if (newState != DrawerLayout.STATE_IDLE) drawerAdapter.notifyDataSetChanged();
            }
        });

        drawerAdapter = new DrawerAdapter();
        drawerAdapter.addNoteItemFromDb(notebookCurrent);
        // A current note with a null id has no database row, so it is added to the list separately
        // to give the highlight an item to mark.
        if (currentNote.id == null) drawerAdapter.AddNote(currentNote);
        drawerAdapter.setHighlightNote(currentNote);
        drawerAdapter.setOnBookClickListener(new MyOnBookClickListener());
        drawerAdapter.setOnNoteClickListener((item, viewHolder, dataList) -> {
            openNote(item.note);
            drawer.closeDrawer(GravityCompat.START);
        });
        drawerList = findViewById(R.id.drawer_list);
        drawerList.setAdapter(drawerAdapter);

        fab = findViewById(R.id.fab);
        // Each tap creates a new blank note in the notebook shown at that moment, so repeated taps
        // add several unsaved items to the list.
        fab.setOnClickListener(view -> openNote(new Note("", "", notebookCurrent.id)));
    }

    /**
     * 读取最后阅读的笔记及其笔记本；没有则取最新的笔记本及其最新笔记，初次安装时先建一个笔记本
     */
    public void readLastDataOnCreate() {
        dbController = DbController.getInstance();
        // The default is -1 when no id was stored. A null result from getNoteById sends control to
        // the newest-notebook fallback below.
        long lastReadNoteId = getSharedPreferences("LastReadInfo", MODE_PRIVATE).getLong("LastReadNoteId", -1);
        currentNote = dbController.getNoteById(lastReadNoteId);
        if (currentNote != null) {
            // The note's own notebook takes priority over the newest one, so the app reopens where
            // reading stopped.
            notebookCurrent = currentNote.getNotebook();
            return;
        }
        notebookCurrent = dbController.getNewestNotebook();
        if (notebookCurrent == null) {
            notebookCurrent = new Notebook("我的笔记本", "");
            // Saved at once so that it has an id before newestNoteOrEmpty builds a blank note that
            // refers to notebook.id.
            dbController.saveNewEntityByController(notebookCurrent);
        }
        currentNote = newestNoteOrEmpty(notebookCurrent);
    }

    private Note newestNoteOrEmpty(Notebook notebook) {
        List<Note> notes = dbController.getAllNotesInThisBook(notebook);
        // The first element of the list is taken as the newest note. An empty notebook yields an
        // unsaved blank note instead.
        return notes.isEmpty() ? new Note("", "", notebook.id) : notes.get(0);
    }

    /**
     * 在编辑区打开笔记并高亮；未保存的新笔记先放到列表最上方
     */
    private void openNote(Note note) {
        if (note.id == null) drawerAdapter.AddNote(note);
        currentNote = note;
        editorFragment.switchToNote(note);
        drawerAdapter.setHighlightNote(note);
    }

    private void changeNotebook(Notebook notebook) {
        notebookCurrent = notebook;
        // Order matters here: header, then list, then note. The list must be rebuilt before
        // openNote so that the highlight lands on an item of the new notebook.
        drawerAdapter.setDrawerHeader(notebook);
        drawerAdapter.clearNoteItems();
        drawerAdapter.addNoteItemFromDb(notebook);
        openNote(newestNoteOrEmpty(notebook));
    }

    public void setEditorFragment(BaseEditorFragment editorFragment) {
        this.editorFragment = editorFragment;
    }

    public void showFab() {
        fab.show();
    }

    public void hideFab() {
        fab.hide();
    }

    public Note getCurrentNote() {
        return currentNote;
    }

    /**
     * Returns the same field as getCurrentNote; both names give the note currently in the editor.
     */
    public Note getLastReadNote() {
        return currentNote;
    }

    public Notebook getNotebookCurrent() {
        return notebookCurrent;
    }

    public Notebook getLastReadBook() {
        return notebookCurrent;
    }

    public void resetTypeConvertMenu(Note note) {
        // menu is null until onCreateOptionsMenu runs, and that method calls this again once the
        // menu exists, so an early call loses nothing.
        if (menu == null) return;
        // A type of 2 is shown as Markdown and any other value as plain, matching the share intent
        // and the toggle below.
        menu.findItem(R.id.action_convert_type).setTitle(note.type == 2 ? "转为普通笔记" : "转为Markdown笔记");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        this.menu = menu;
        resetTypeConvertMenu(currentNote);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_share) {
            // Sends title, content and a format word as a three-element array under the NoteArray
            // key; the receiving activity must read them in the same order.
            startActivity(new Intent(this, ShareNoteActivity.class).putExtra("NoteArray",
                    new String[]{currentNote.Title, currentNote.Content, currentNote.type == 2 ? "markdown" : "plain"}));
        } else if (id == R.id.action_settings) {
            startActivity(new Intent(this, SettingsActivity.class));
        } else if (id == R.id.action_convert_type) {
            // Toggles 2 to 1 and 1 to 2; any other value also becomes 2, so 0 becomes 2. An
            // unsaved note changes only in memory.
            currentNote.type = currentNote.type == 2 ? 1 : 2;
            if (currentNote.id != null) dbController.updateEntityByController(currentNote, false);
            // Reopening the same note makes the editor redraw it in the new format, and the
            // adapter refresh updates its drawer row.
            editorFragment.switchToNote(currentNote);
            drawerAdapter.notifyDataSetChanged();
        } else if (id == R.id.action_delete_note) {
            // A stored note is deleted from the database and its list item is removed by id. An
            // unsaved note exists only in the adapter's list, so it is removed by position.
            if (currentNote.id != null) {
                dbController.deleteNote(currentNote);
                drawerAdapter.removeNoteItemById(currentNote.id);
            } else {
                drawerAdapter.getDataList().remove(drawerAdapter.getPositionByNote(currentNote));
            }
            // The editor then opens the notebook's first listed note, or a new blank one when the
            // deleted note was the last.
            openNote(newestNoteOrEmpty(notebookCurrent));
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * 笔记本名已存在时提示并返回 true（NAME 列唯一）
     */
    private boolean isNameTaken(String name, Notebook self) {
        Notebook sameName = dbController.getNotebookByName(name);
        // The == test treats the match as this notebook only when the lookup returns that very
        // object, as an identity-scoped session does for a row it has already loaded. A null match
        // means the name is free.
        if (sameName == null || sameName == self) return false;
        Toast.makeText(this, "已有同名笔记本：" + name, Toast.LENGTH_SHORT).show();
        return true;
    }

    public void onDeleteNotebook(BookChip bookChip, View view) {
        dbController.deleteNotebook(bookChip.notebook);
        ((ViewGroup) bookChip.getParent()).removeView(bookChip);
        // When the deleted notebook is the open one, readLastDataOnCreate runs its fallback again
        // (last-read note, else newest notebook, else a new one), and changeNotebook reloads the
        // drawer for the result.
        if (bookChip.bookId == notebookCurrent.id) {
            readLastDataOnCreate();
            changeNotebook(notebookCurrent);
        }
    }

    public void onUpdateNotebook(BookChip bookChip, View view) {
        InputNotebookInfoDialog dialog = new InputNotebookInfoDialog(this);
        dialog.setInitShowNotebookInfo(bookChip.notebook);
        dialog.setOnCancelClickListener(InputNotebookInfoDialog::dismiss);
        dialog.setOnConfirmClickListener(d -> {
            String name = d.bookNameET.getText().toString();
            // A taken name leaves the dialog open and writes nothing, so the user can pick another
            // name.
            if (isNameTaken(name, bookChip.notebook)) return;
            bookChip.notebook.setName(name);
            bookChip.notebook.setDescription(d.bookDescriptionET.getText().toString());
            dbController.updateEntityByController(bookChip.notebook, true);
            // The chip field and label change only after the database write; the adapter refresh
            // then redraws the drawer with the new name.
            bookChip.bookName = name;
            bookChip.setText(name);
            drawerAdapter.notifyDataSetChanged();
            d.dismiss();
        });
        dialog.show();
    }

    /**
     * 抽屉顶部笔记本按钮：打开笔记本列表
     */
    class MyOnBookClickListener implements DrawerAdapter.OnBookClickListener {
        MainActivity activity = MainActivity.this;
        BooksPopup booksPopup;

        @Override
        public void BookClick() {
            // A new popup is built on every click so its chips list the current notebooks;
            // addNotebook is its create callback.
            booksPopup = new BooksPopup(activity, this::addNotebook);
            // 最后一个子 View 是新建按钮，其余都是 BookChip
            for (int i = 0; i < booksPopup.chipGroup.getChildCount() - 1; i++) {
                BookChip bookChip = (BookChip) booksPopup.chipGroup.getChildAt(i);
                bookChip.setOnLongClickListener(new BookChipLongClickListener(this, bookChip));
            }
            // Choosing a chip goes through changeNotebook, which reloads both the drawer list and
            // the editor.
            booksPopup.setOnMainActivityUpdateCurrentNotebookListener(activity::changeNotebook);
            booksPopup.showPopupWindow(drawerList.findViewById(R.id.bookActionChip));
        }

        private void addNotebook() {
            InputNotebookInfoDialog dialog = new InputNotebookInfoDialog(activity);
            dialog.setOnCancelClickListener(InputNotebookInfoDialog::dismiss);
            dialog.setOnConfirmClickListener(d -> {
                String name = d.bookNameET.getText().toString();
                // A null self means that any existing notebook with this name blocks creation.
                if (isNameTaken(name, null)) return;
                dbController.saveNewEntityByController(new Notebook(name, d.bookDescriptionET.getText().toString()));
                d.dismiss();
                // 重新打开列表，新笔记本排在最前
                booksPopup.dismiss();
                BookClick();
            });
            dialog.show();
        }
    }
}
