/*
 * A note editor with a title EditText and a content EditText. It fills them from the database,
 * expands typed newlines with skip-line and auto-indent text, and saves the note after every
 * change. onCreateView binds the views and, on a fresh start, loads the most recently updated note
 * of the main activity's current notebook. onStart attaches an auto-save watcher to both fields
 * and an edit-function watcher to the content, and onStop removes them, so the watchers are live
 * only between those two calls. Code that sets the text detaches watchers first, so the change is
 * not saved or expanded as if it were typed.
 */
package com.welritec.roughtyper.ui.editor;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;
import androidx.preference.PreferenceManager;

import com.welritec.greendao.gen.NoteDao;
import com.welritec.roughtyper.Models.Note;
import com.welritec.roughtyper.Models.Notebook;
import com.welritec.roughtyper.MyApplication;
import com.welritec.roughtyper.R;
import com.welritec.roughtyper.db.DbController;

import java.util.List;

public class EditorFragment extends Fragment {

    private EditorViewModel editorViewModel;
    private EditText noteContentEt;
    private EditText noteTitleEt;
    private String TAG = "EditorFragment";
    private ScrollView scrollView;
    private SharedPreferences sharedPreferences;
    /**
     * Both watcher fields get new instances in each onStart. removeAllTextWatcher and
     * addAllTextWatcher act on whichever instances are current, so onStart must have run before
     * switchToNote or indentAfterSelection.
     */
    private MyEditFuncWatcher myEditFuncWatcher;
    private MyAutoSaveWatcher myAutoSaveWatcher;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate: 此时运行Fragment的onCreate");
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView: Start");
        super.onCreateView(inflater, container, savedInstanceState);
        editorViewModel =
                ViewModelProviders.of(this).get(EditorViewModel.class);
        View root = inflater.inflate(R.layout.fragment_editor, container, false);
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(root.getContext());

        // 绑定视图
        noteTitleEt = root.findViewById(R.id.editor_title_editText);
        noteContentEt = root.findViewById(R.id.editor_content);
        scrollView = root.findViewById(R.id.sv_title_content);

        // Only a fresh creation loads from the database; on a restore, the EditTexts keep the text
        // saved in their view state.
        if (savedInstanceState == null) initEditorFromDb();
        TextView btn_indent = root.findViewById(R.id.editor_fast_bar_indent);
        btn_indent.setOnClickListener(btnView -> indentAfterSelection());
        Log.d(TAG, "onCreate: savedInstanceState 为空？" + (savedInstanceState == null));
        Log.d(TAG, "onCreateView: End");
        return root;
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        Log.d(TAG, "onViewStateRestored: 此时运行Fragment的恢复函数");
        super.onViewStateRestored(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Log.d(TAG, "onSaveInstanceState: 保存Fragment状态。");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Log.d(TAG, "onActivityCreated: Start");
        super.onActivityCreated(savedInstanceState);
        Log.d(TAG, "onActivityCreated: End");
    }

    @Override
    public void onStart() {
        Log.d(TAG, "onStart: Run");
        // AutoSave Run
        myAutoSaveWatcher = new MyAutoSaveWatcher();
        noteContentEt.addTextChangedListener(myAutoSaveWatcher);
        noteTitleEt.addTextChangedListener(myAutoSaveWatcher);

        // Edit function Run
        myEditFuncWatcher = new MyEditFuncWatcher();
        noteContentEt.addTextChangedListener(myEditFuncWatcher);

        // fab management Run
        scrollView.setOnScrollChangeListener(new HideFabOnScroll());
        super.onStart();
    }

    @Override
    public void onResume() {
        Log.d(TAG, "onResume: Run");
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
        // This pairs with the attaching in onStart; without it, each restart would stack another
        // set of watchers on the same fields.
        removeAllTextWatcher();
    }

    //滚动时切换fab的显示
    public class HideFabOnScroll implements View.OnScrollChangeListener {
        @Override
        public void onScrollChange(View view, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
            // The fab shows only within 30 of the top.
            if (scrollY < 30) {
                MyApplication.getApplication().getMainActivity().showFab();
            } else {
                MyApplication.getApplication().getMainActivity().hideFab();
            }
        }
    }

    //watch 自动缩进跳行功能
    class MyEditFuncWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            // Do Nothing
        }

        public void onTextChanged(CharSequence charSequence, int textChangeStartPosition, int textBeforeChange, int newTextNumber) {
            // 实时响应 设置
            boolean isAutoIndent = sharedPreferences.getBoolean("is_auto_indent", true);
            boolean isSkipLine = sharedPreferences.getBoolean("is_skip_line", true);
            // 检查是否换行输入
            String endString = charSequence.toString().substring(textChangeStartPosition, textChangeStartPosition + newTextNumber);
            if (endString.endsWith("\n")) {
                // 执行自动换行和缩进
                // 确定缩进字符串
                StringBuffer newString = new StringBuffer(charSequence);  // 相当于源字符串
                StringBuffer addSequence;  // 添加字符串
                String indentCharStr = PreferenceManager.getDefaultSharedPreferences(MyApplication.getContext()).
                        getString("indent_type", "　　");  // 获取最新的indent设置
                // With both settings on and the default indent of two full-width spaces,
                // addSequence is a newline plus the indent, three characters. With both settings
                // off it is empty, and setText still runs.
                addSequence = new StringBuffer()
                        .append(isSkipLine ? "\n" : "").append(isAutoIndent ? indentCharStr : "");  // 二者都判断加入的字符串
                int moveToPosition = addSequence.length();  // 最终光标后移的位置
                // The extra text goes straight after the typed newline. For example, "abc\n"
                // becomes "abc\n\n" followed by the indent: a blank line, then an indented line.
                newString.insert(textChangeStartPosition + newTextNumber, addSequence);

                // This watcher must be off during setText, or the newline it inserts would trigger
                // another insertion without end. Auto-save on the content is detached for the same
                // setText call.
                noteContentEt.removeTextChangedListener(myAutoSaveWatcher);
                noteContentEt.removeTextChangedListener(this);  // 暂停当前监听,防止死循环
                noteContentEt.setText(newString.toString());
                noteContentEt.addTextChangedListener(this);  // 恢复当前监听
                noteContentEt.addTextChangedListener(myAutoSaveWatcher);
                // Setting the whole text resets the caret, so it is moved back to just after the
                // inserted text; in the example above that is 3 + 1 + 3 = 7.
                noteContentEt.setSelection(textChangeStartPosition + newTextNumber + moveToPosition);  // 后移光标
            }
            Log.d(TAG, "onTextChanged: " + charSequence.toString() + "\n总字数：" + charSequence.length());
        }

        public void afterTextChanged(Editable editable) {

        }
    }

    //watch 自动保存功能
    class MyAutoSaveWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            Log.d(TAG, "beforeTextChanged: 修改之前的文字: " + charSequence);
        }

        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            Log.d(TAG, "onTextChanged: 改变后的字符串: " + charSequence);
        }

        public void afterTextChanged(Editable s) {
            // Whichever field changed, both fields are copied into the main activity's current
            // note object.
            Note currentNote = MyApplication.getApplication().getMainActivity().getCurrentNote();
            currentNote.Content = noteContentEt.getText().toString();
            currentNote.Title = noteTitleEt.getText().toString();
            DbController dbController = DbController.getInstance();
            // A note with no id is inserted and one with an id is updated. The comparison below
            // unboxes currentNote.id, so the id must be set once this branch is done.
            if (currentNote.id != null) {
                dbController.updateEntityByController(currentNote, true);
            } else {
                dbController.saveNewEntityByController(currentNote);
            }
            // 保存最后更新的笔记id
            if (sharedPreferences.getLong("lastUpdateNote", 0) != currentNote.id) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putLong("lastUpdateNote", currentNote.id);
                editor.apply();
            }
            // 保存最后编辑位置
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putInt("lastEditContentPosition", noteContentEt.getSelectionStart());
            editor.apply();
        }
    }

    public void initEditorFromDb() {
        DbController dbController = DbController.getInstance();
        Notebook notebookCurrent = MyApplication.getApplication().getMainActivity().getNotebookCurrent();
        Note noteToDisplay;
        // An unsaved empty note in the current notebook is shown when the query below returns
        // nothing.
        noteToDisplay = new Note("", "", notebookCurrent.id);
        // These are the current notebook's notes with the newest update first, so index 0 is the
        // most recently edited one.
        List<Note> noteLstInNotebook = dbController.getmDaoSession().getNoteDao().queryBuilder()
                .where(NoteDao.Properties.NotebookId.eq(notebookCurrent.id))
                .orderDesc(NoteDao.Properties.UpdateTimestamp).list();

        if (noteLstInNotebook.size() > 0) noteToDisplay = noteLstInNotebook.get(0);
        //设置标题
        Log.d(TAG, "initEditorFromDb: noteTitleEt.setText(noteToDisplay.Title): " + noteTitleEt.getText().toString() + " -> " + noteToDisplay.Title);
        noteTitleEt.setText(noteToDisplay.Title);
        //设置主体
        Log.d(TAG, "initEditorFromDb: noteContentEt.setText(noteToDisplay.Content)" + noteContentEt.getText().toString() + " -> " + noteToDisplay.Content);
        noteContentEt.setText(noteToDisplay.Content);
    }

    public void switchToNote(Note targetNote) {
        // Watchers are off while the fields are replaced, so loading the target note is not saved
        // into the current note and its newlines are not expanded.
        removeAllTextWatcher();
        noteTitleEt.setText(targetNote.Title);
        noteContentEt.setText(targetNote.Content);  //会重置selection
        addAllTextWatcher();
        // 记录更换位置
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // This key, LastReadNoteId, is separate from lastUpdateNote, which auto-save writes;
        // targetNote.id is unboxed to a long here.
        editor.putLong("LastReadNoteId", targetNote.id);
        Log.d(TAG, "EditorFragment: switchToNote: LastReadNoteId:" + targetNote.id);
        editor.apply();
    }

    /**
     * Removing a watcher that is not attached has no effect, so calling this when the watchers are
     * already detached changes nothing.
     */
    private void removeAllTextWatcher() {
        noteTitleEt.removeTextChangedListener(myAutoSaveWatcher);
        noteContentEt.removeTextChangedListener(myAutoSaveWatcher);
        noteContentEt.removeTextChangedListener(myEditFuncWatcher);
    }

    private void addAllTextWatcher() {
        noteTitleEt.addTextChangedListener(myAutoSaveWatcher);
        noteContentEt.addTextChangedListener(myAutoSaveWatcher);
        noteContentEt.addTextChangedListener(myEditFuncWatcher);
    }

    public void enableEdits() {
        noteContentEt.setEnabled(true);
        noteTitleEt.setEnabled(true);
    }

    public void disableEdits() {
        noteContentEt.setEnabled(false);
        noteTitleEt.setEnabled(false);
    }

    public void selectRecordedPos() {
        Log.d(TAG, "noteStartEdit: " + sharedPreferences.getInt("lastEditContentPosition", 0));
        noteContentEt.requestFocus();
        // The offset is the one auto-save stored at the last edit, or 0 if none was stored.
        // setSelection throws if the offset is beyond the current text length.
        noteContentEt.setSelection(sharedPreferences.getInt("lastEditContentPosition", 0));

    }

    public void unFocusEdit() {
        noteContentEt.clearFocus();
        noteTitleEt.clearFocus();
    }

    public void freshPreferences() {
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(MyApplication.getContext());
    }

    /**
     * Replaces the selection with the indent string, or inserts it at the caret when nothing is
     * selected. Only the newline watcher is off, so this edit is saved but not handled as typing.
     */
    public void indentAfterSelection() {
        noteContentEt.removeTextChangedListener(myEditFuncWatcher);
        int startOffset = noteContentEt.getSelectionStart();
        int endOffset = noteContentEt.getSelectionEnd();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(MyApplication.getContext());
        String indentCharStr = preferences.
                getString("indent_type", "　　");
        // With no selection, start equals end and replace simply inserts the indent at the caret.
        // For a selection from 2 to 6, those four characters become the indent.
        noteContentEt.getText().replace(startOffset, endOffset, indentCharStr);
        noteContentEt.addTextChangedListener(myEditFuncWatcher);
    }


}
