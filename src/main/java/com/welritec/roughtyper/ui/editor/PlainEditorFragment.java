/*
 * Drives the note editor screen: a title field and a content field, plus a toolbar of markdown
 * buttons that is shown for type 2 notes and hidden otherwise. Notes enter the fields through
 * initEditorFromDb when the view is first created and through switchToNote afterwards, with the
 * text watchers detached so that loading does not count as an edit. While the fragment is started,
 * one watcher saves each change to the current note through DbController. A second watcher
 * continues list items, or adds line breaks and indentation, when Enter is typed. Toolbar actions
 * find the cursor's line from the text before the selection, insert or replace markdown markers
 * there, and then move the cursor past what they added.
 */
package com.welritec.roughtyper.ui.editor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.preference.PreferenceManager;

import com.apkfuns.logutils.LogUtils;
import com.welritec.roughtyper.Models.Note;
import com.welritec.roughtyper.MyApplication;
import com.welritec.roughtyper.R;
import com.welritec.roughtyper.Utils.DisplayUtils;
import com.welritec.roughtyper.db.DbController;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Every toolbar helper below reads and writes only noteContentEt, never the title field.
 */
public class PlainEditorFragment extends BaseEditorFragment {

    private final String TAG = "PlainEditorFragment";
    /*
     为编辑区域功能性服务的watchers(安放在程序内相关引用之中)
     */
    // 自动保存的监听器
    private MyAutoSaveWatcher myAutoSaveWatcher;
    // 编辑区域功能性:快速补齐所需的监听器
    private MyEditFuncWatcher myEditFuncWatcher;

    private EditText noteTitleEt;
    private EditText noteContentEt;
    private HorizontalScrollView toolsScroll;
    private ScrollView scrollView;

    // 记录最后阅读信息的SharedPreferences编辑器
    private SharedPreferences.Editor editor_LastReadInfo;
    /**
     * Stays visible in both toolbar modes, because toMdTools and toPlainTools never touch it; its
     * listener is set once in onCreateView, while the other buttons get theirs in every onStart.
     */
    private AppCompatImageButton indentButton;
    /**
     * This button and the nine declared after it form the markdown-only set that toMdTools and
     * toPlainTools show or hide together.
     */
    private AppCompatImageButton headingBtn;
    private AppCompatImageButton quoteBtn;
    private AppCompatImageButton boldBtn;
    private AppCompatImageButton italicBtn;
    private AppCompatImageButton olBtn;
    private AppCompatImageButton ulBtn;
    private AppCompatImageButton stBtn;
    private AppCompatImageButton underlineBtn;
    private AppCompatImageButton checkedBoxBtn;
    private AppCompatImageButton uncheckedBoxBtn;

    /**
     * Marker shown only while a type 2 note is displayed; it is looked up in onCreateView rather
     * than in findViews.
     */
    private TextView mdIcon;
    /**
     * Set in each onStart: true only on API 26 (Android 8.0) or later and when the latex-switch
     * preference is on, which defaults to false.
     */
    private boolean isLatexImageOn;

    public boolean isLatexImageOn() {
        return isLatexImageOn;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // indentButton is used directly after this call, so findViews has to have run inside
        // super.onCreateView.
        root = super.onCreateView(inflater, container, savedInstanceState);
        indentButton.setOnClickListener(view -> indentAfterSelection());
        mdIcon = root.findViewById(R.id.editor_md_icon);
        // On a recreated fragment the note is not reloaded from the database here.
        if (savedInstanceState == null) {
            // 编辑器可以从数据库初始化的都在这里
            // 尝试从数据库获取数据并显示
            initEditorFromDb();
        }
        return root;
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d(TAG, "onStart: Run");

        // The LastReadInfo editor is only created here, so switchToNote and the auto-save watcher,
        // which both write LastReadNoteId through it, need onStart to have run first.
        SharedPreferences lastReadInfo = MyApplication.getContext().getSharedPreferences("LastReadInfo", Context.MODE_PRIVATE);
        editor_LastReadInfo = lastReadInfo.edit();


        // EditText 实时监听组件启动
        myAutoSaveWatcher = new MyAutoSaveWatcher();
        // One watcher instance serves both fields, so a change to either the title or the content
        // saves the whole note.
        noteContentEt.addTextChangedListener(myAutoSaveWatcher);
        noteTitleEt.addTextChangedListener(myAutoSaveWatcher);

        // 编辑区域功能性:快速补齐监听器
        myEditFuncWatcher = new MyEditFuncWatcher();
        // List completion listens on the content only, so the title never gets continued lines.
        noteContentEt.addTextChangedListener(myEditFuncWatcher);

        // 为内容区域的 ScrollView 添加滑动时隐藏FAB的Listener
        scrollView.setOnScrollChangeListener(new HideFabOnScroll());

        // These listeners are assigned again on every start; setOnClickListener replaces the
        // previous listener, so repeated starts do not stack them.
        headingBtn.setOnClickListener(view -> heading());
        quoteBtn.setOnClickListener(view -> quote());
        boldBtn.setOnClickListener(view -> bold());
        italicBtn.setOnClickListener(view -> italic());
        ulBtn.setOnClickListener(view -> ul());
        olBtn.setOnClickListener(view -> ol());
        stBtn.setOnClickListener(view -> st());
        underlineBtn.setOnClickListener(view -> underline());
        checkedBoxBtn.setOnClickListener(view -> checkedBox());
        uncheckedBoxBtn.setOnClickListener(view -> uncheckedBox());


        // The SDK check short-circuits, so on older devices the preference is never read.
        isLatexImageOn = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean("latex-switch", false);

        // Only logs horizontal scrolling of the toolbar.
        toolsScroll.setOnScrollChangeListener(new View.OnScrollChangeListener() {
            @Override
            public void onScrollChange(View view, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                LogUtils.d("tools被滑动了");
            }
        });
    }

    /**
     * Scrolls the toolbar 1000 px to the right, then logs the sizes of the content layout, the
     * toolbar and the screen.
     */
    private void scrollTest(){
        toolsScroll.smoothScrollBy(1000, 0);
        LinearLayout tools = root.findViewById(R.id.editor_fast_toolbar);
        LinearLayout linearLayout = root.findViewById(R.id.ll_title_content);
        LogUtils.d("内容scroll view的尺寸: " + linearLayout.getWidth() + ", " + linearLayout.getHeight()
            +"\ntool scroll view的尺寸: " + tools.getWidth() + ", " + tools.getHeight()
        +"\n屏幕尺寸: " + DisplayUtils.getWidthPixels(getContext()) + ", " + DisplayUtils.getHeightPixels(getContext()));
    }

    @Override
    public void onStop() {
        super.onStop();
        // Pairs with the attach in onStart, so text changes made while the fragment is stopped are
        // neither saved nor completed.
        removeAllTextWatcher();
    }


    private boolean isMarkdownNow() {
        // Reads the activity's current note rather than the text on screen, so the answer follows
        // the note that was last switched to.
        return MyApplication.getApplication().getMainActivity().getCurrentNote().type == 2;
    }

    @Override
    public void switchToNote(Note noteToSwitch) {

        // 去除监听器
        removeAllTextWatcher();

        // Setting text while the watchers are detached keeps the load from being saved back or
        // from triggering list completion.
        noteTitleEt.setText(noteToSwitch.Title);
        noteContentEt.setText(noteToSwitch.Content);

        // 加入全部监听器
        addAllTextWatcher();

        // Type 2 gets the markdown toolbar and type 1 the plain one; any other type leaves the
        // icon and toolbar as they were.
        if (noteToSwitch.type == 2) {
            mdIcon.setVisibility(View.VISIBLE);
            toMdTools();
        } else if (noteToSwitch.type == 1) {
            mdIcon.setVisibility(View.GONE);
            toPlainTools();
        }

        // A note that was never saved has a null id and is not remembered here; the auto-save
        // watcher records the id after its first insert.
        if (noteToSwitch.id != null) {
            editor_LastReadInfo.putLong("LastReadNoteId", noteToSwitch.id);
            Log.d(TAG, "switchToNote: LastReadNoteId: " + noteToSwitch.id);
            editor_LastReadInfo.apply();
        }

        // Lets the activity rebuild its type conversion menu for the note now shown.
        MyApplication.getApplication().getMainActivity().resetTypeConvertMenu(noteToSwitch);
    }

    @Override
    void registerInApp() {
        // 该Fragment对应的"子编辑区"被创建之后，就把自己的引用传递给Application
        MyApplication.getApplication().setEditorFragment_New(this);
    }

    @Override
    View inflateRootLayout(LayoutInflater inflater, ViewGroup container) {
        // Also stores the view in root, which findViews and every later findViewById call read.
        root = inflater.inflate(R.layout.fragment_editor, container, false);
        return root;
    }

    /**
     * 从数据库初始化编辑区域
     */
    @Override
    public void initEditorFromDb() {

        // 从数据库获取数据，并显示。
        DbController.getInstance();

        // The activity decides which note is displayed first.
        Note noteToDisplay = MyApplication.getApplication().getMainActivity().getLastReadNote();

        // Unlike switchToNote, every type other than 2 falls through to the plain toolbar here.
        if (noteToDisplay.type == 2) {
            mdIcon.setVisibility(View.VISIBLE);
            toMdTools();
        } else {
            mdIcon.setVisibility(View.GONE);
            toPlainTools();
        }

        Log.d(TAG, "PlainEditorFragment: initEditorFromDb: " + "noteTitleEt.setText(noteToDisplay" +
                ".Title): " + noteTitleEt.getText().toString() + " -> " + noteToDisplay.Title);
        // Runs from onCreateView, before onStart attaches the watchers, so filling the fields
        // neither saves nor completes lists.
        noteTitleEt.setText(noteToDisplay.Title);

        Log.d(TAG, "PlainEditorFragment: initEditorFromDb: " + "noteContentEt.setText" +
                "(noteToDisplay.Content)" + noteContentEt.getText().toString() + " -> " +
                noteToDisplay.Content);
        noteContentEt.setText(noteToDisplay.Content);
    }

    @Override
    void findViews() {
        noteTitleEt = root.findViewById(R.id.editor_title_editText);
        noteContentEt = root.findViewById(R.id.editor_content);
        toolsScroll = root.findViewById(R.id.editor_fast_toolbar_scroll);
        scrollView = root.findViewById(R.id.sv_title_content);

        indentButton = root.findViewById(R.id.editor_fast_bar_indent);

        headingBtn = root.findViewById(R.id.editor_fast_bar_heading);
        quoteBtn = root.findViewById(R.id.editor_fast_bar_quote);
        boldBtn = root.findViewById(R.id.editor_fast_bar_bold);
        italicBtn = root.findViewById(R.id.editor_fast_bar_italic);
        olBtn = root.findViewById(R.id.editor_fast_bar_ol);
        ulBtn = root.findViewById(R.id.editor_fast_bar_ul);
        stBtn = root.findViewById(R.id.editor_fast_bar_st);
        underlineBtn = root.findViewById(R.id.editor_fast_bar_underline);
        checkedBoxBtn = root.findViewById(R.id.editor_fast_bar_checked_box);
        uncheckedBoxBtn = root.findViewById(R.id.editor_fast_bar_unchecked_box);
    }

    @Override
    public void enableEdits() {
        noteContentEt.setEnabled(true);
        noteTitleEt.setEnabled(true);
    }

    @Override
    public void disableEdits() {
        noteContentEt.setEnabled(false);
        noteTitleEt.setEnabled(false);
    }

    @Override
    public void unFocusEdit() {
        noteContentEt.clearFocus();
        noteTitleEt.clearFocus();
    }

    @Override
    void removeAllTextWatcher() {
        // Pairs with addAllTextWatcher; each attach has to be matched by a detach, because adding
        // the same watcher twice makes it fire twice per change.
        noteTitleEt.removeTextChangedListener(myAutoSaveWatcher);
        noteContentEt.removeTextChangedListener(myAutoSaveWatcher);
        noteContentEt.removeTextChangedListener(myEditFuncWatcher);
    }

    @Override
    void addAllTextWatcher() {
        noteTitleEt.addTextChangedListener(myAutoSaveWatcher);
        noteContentEt.addTextChangedListener(myAutoSaveWatcher);
        noteContentEt.addTextChangedListener(myEditFuncWatcher);
    }

    @Override
    public void toMdTools() {
        // Only the ten markdown buttons change; indentButton stays as it is.
        headingBtn.setVisibility(View.VISIBLE);
        quoteBtn.setVisibility(View.VISIBLE);
        boldBtn.setVisibility(View.VISIBLE);
        italicBtn.setVisibility(View.VISIBLE);
        olBtn.setVisibility(View.VISIBLE);
        ulBtn.setVisibility(View.VISIBLE);
        stBtn.setVisibility(View.VISIBLE);
        underlineBtn.setVisibility(View.VISIBLE);
        checkedBoxBtn.setVisibility(View.VISIBLE);
        uncheckedBoxBtn.setVisibility(View.VISIBLE);
    }

    @Override
    public void toPlainTools() {
        headingBtn.setVisibility(View.GONE);
        quoteBtn.setVisibility(View.GONE);
        boldBtn.setVisibility(View.GONE);
        italicBtn.setVisibility(View.GONE);
        olBtn.setVisibility(View.GONE);
        ulBtn.setVisibility(View.GONE);
        stBtn.setVisibility(View.GONE);
        underlineBtn.setVisibility(View.GONE);
        checkedBoxBtn.setVisibility(View.GONE);
        uncheckedBoxBtn.setVisibility(View.GONE);
    }

    @Override
    void copyEditTextToCurrentNote(Note currentNote) {
        // Overwrites both fields of the note with the current text, so the note object mirrors the
        // screen before it is saved.
        currentNote.Content = noteContentEt.getText().toString();
        currentNote.Title = noteTitleEt.getText().toString();
    }

    @Override
    void execAutoIndentSkipLine(StringBuffer sb, int select) {
        // The new text is set with the watchers detached, so the inserted newline and indent do
        // not re-enter auto-indent or trigger another save.
        removeAllTextWatcher();
        noteContentEt.setText(sb.toString());
        addAllTextWatcher();

        // 将光标设置到新行末尾
        noteContentEt.setSelection(select);
    }

    /**
     * 藏起MD图标
     */
    @Override
    public void tryHideMdIcon() {
        // Hides unconditionally, whatever the note type.
        mdIcon.setVisibility(View.GONE);
    }

    /**
     * 尝试设置显示MD图标
     */
    @Override
    public void tryShowMdIcon(){
        // Only a type 2 current note may show the icon; for any other type this does nothing.
        if (!isMarkdownNow()) return;

        mdIcon.setVisibility(View.VISIBLE);
    }

    private void indentAfterSelection() {
        noteContentEt.removeTextChangedListener(myEditFuncWatcher);
        // With no selection, start equals end, so the indent is simply inserted at the cursor.
        int start = noteContentEt.getSelectionStart();
        int end = noteContentEt.getSelectionEnd();
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(MyApplication.getContext());
        // When indent_type is unset, the default is two full-width spaces.
        String indentType = sp.getString("indent_type", "　　");
        // This replaces any selected text with the indent. Only the list watcher is off, so this
        // edit is saved but not continued as a list here.
        noteContentEt.getText().replace(start, end, indentType);
        noteContentEt.addTextChangedListener(myEditFuncWatcher);
    }

    /**
     * Adds a line-start marker. For quote(), if the cursor is at 8 in "hello\nab|c", the line
     * prefix is "ab" with headIndex 6, so "> " goes in at 6 and the cursor moves to 10. A line
     * that already starts with pStart gets only pStart added, deepening it by one level.
     */
    private void addInPaBeginning(String before, String pStart, String pEnd) {

        // 获取全文&光标所在位置
        String paper = noteContentEt.getText().toString();
        int select = noteContentEt.getSelectionStart();

        // 获取光标所在段落文字以及段落头索引值
        String thisPBeforeSelection = paper.substring(0, select);
        // headIndex is 0 on the first line, because lastIndexOf returns -1 when there is no
        // newline.
        int headIndex = thisPBeforeSelection.lastIndexOf("\n") + 1;
        if (thisPBeforeSelection.contains("\n")) {
            thisPBeforeSelection = thisPBeforeSelection.substring(thisPBeforeSelection.lastIndexOf("\n") + 1);
        }


        // 如果段首已经是 pEnd（例如">>>>>>"），就不再添加
        if (thisPBeforeSelection.length() >= pEnd.length()) {
            // Only the text from the line start to the cursor is checked, so once the line begins
            // with pEnd (six markers for quote and heading) no further marker is added.
            if (thisPBeforeSelection.substring(0, pEnd.length()).equals(pEnd)) return;
        }

        LogUtils.d("\"" + thisPBeforeSelection + "\"");

        // 加入字串
        StringBuilder sb = new StringBuilder(paper);
        // An empty prefix means the cursor is at the line start, so the full marker is inserted
        // and the cursor moves past it.
        if (thisPBeforeSelection.equals("")) {
            sb.insert(headIndex, before);
            noteContentEt.setText(sb.toString());
            noteContentEt.setSelection(select + before.length());
        } else {
            // An empty pStart turns off deepening. Example for heading: on "## Title" the prefix
            // starts with "#", so a single "#" is added to give "### Title" and the cursor moves
            // by 1.
            sb.insert(headIndex, thisPBeforeSelection.startsWith(pStart) && !pStart.equals("") ? pStart : before);
            noteContentEt.setText(sb.toString());
            noteContentEt.setSelection(select + (thisPBeforeSelection.startsWith(pStart) && !pStart.equals("") ? pStart.length() : before.length()));
        }
    }

    /**
     * Wraps the selection in before and after; with no selection the cursor ends up between the
     * two markers.
     */
    private void addInTwoEnd(String before, String after) {
        // 获取前后端字符串
        int start = noteContentEt.getSelectionStart();
        int end = noteContentEt.getSelectionEnd();

        StringBuilder builder = new StringBuilder(noteContentEt.getText().toString());
        // after is inserted first, at end, so the start index is still valid when before is
        // inserted.
        builder.insert(end, after);
        builder.insert(start, before);
        noteContentEt.setText(builder.toString());
        // Lands just before the closing marker. Example for bold with 3..7 selected: "**" goes in
        // at 7 and at 3, and the cursor goes to 7 + 2 = 9.
        noteContentEt.setSelection(end + before.length());
    }

    private void italic() {
        addInTwoEnd("*", "*");
    }

    private void bold() {
        addInTwoEnd("**", "**");
    }

    /**
     * Each tap adds one more '>' until the line begins with six of them.
     */
    private void quote() {
        addInPaBeginning("> ", ">", ">>>>>>");
    }

    /**
     * Each tap adds one more '#' until the line begins with six of them.
     */
    private void heading() {
        addInPaBeginning("# ", "#", "######");
    }

    /**
     * Turns the cursor's line into an unordered item. A line that is already "- " is left alone, a
     * numbered line has its number replaced, and any other line gets "- " at its start.
     */
    private void ul() {

        // Detached so that the edits below are not read as typing by list completion; every return
        // path attaches it again.
        noteContentEt.removeTextChangedListener(myEditFuncWatcher);

        /*
        先排除已经是ul的情况
         */
        Map<String, Object> isBeginWith = isCurrentLineBeginWith("- ");
        if ((boolean) isBeginWith.get("isBeginWith")) {
            noteContentEt.addTextChangedListener(myEditFuncWatcher);
            return;
        }
        String thisPBeforeSelection = (String) isBeginWith.get("thisPBeforeSelection");
        int select = (int) isBeginWith.get("select");

        // Unlike the pattern in ol, this one also accepts full-width spaces (U+3000) around the
        // number.
        Pattern curPattern = Pattern.compile("^[ \u3000]*([0-9]{1,3}\\.)[ \u3000]+");
        Matcher curMatcher = curPattern.matcher(thisPBeforeSelection);
        if (curMatcher.find()) {
            // The group offset is mapped from the line prefix to the full text. Example: select 20
            // with the prefix "  12. item" (length 10) gives start 12 and end 15.
            int curStart_InFullText = select - thisPBeforeSelection.length() + curMatcher.start(1);
            int curEnd_InFullText = select - thisPBeforeSelection.length() + curMatcher.end(1);
            LogUtils.d("matcher: \"" + curMatcher.group(1) + "\". 匹配长度: " + curMatcher.group(1).length() + "," +
                    " 开始位置: " + curStart_InFullText + ", 结束位置: " + curEnd_InFullText + ", " +
                    "thisPBeforeSelection: "
                    + thisPBeforeSelection);
            // Replaces the three characters "12." with the two characters "- ", so the cursor
            // moves back by one: 20 - 3 + 2 = 19.
            noteContentEt.getText().replace(curStart_InFullText, curEnd_InFullText, "- ");

            // 调整指针位置
            noteContentEt.setSelection(select - curMatcher.group(1).length() + 2);
            noteContentEt.addTextChangedListener(myEditFuncWatcher);
            return;
        }

        // With pStart empty there is no deepening, and pEnd "- " blocks a second marker when the
        // line has no leading spaces.
        addInPaBeginning("- ", "", "- ");
        noteContentEt.addTextChangedListener(myEditFuncWatcher);
    }

    private void ol() {

        noteContentEt.removeTextChangedListener(myEditFuncWatcher);

        // Called with "- " so the result also tells whether the line is an unordered item to
        // convert.
        Map<String, Object> lineInfo = isCurrentLineBeginWith("- ");
        String thisPBeforeSelection = (String) lineInfo.get("thisPBeforeSelection");

        // 防止已经是有序列表（空格 + 序号. + 空格）的段落被重复添加
        Pattern curPattern = Pattern.compile("^[ ]*([0-9]{1,3}\\.)[ ]+.*");
        // matches() needs the whole prefix to fit, so a line such as "3. text" returns here
        // unchanged.
        boolean curMatches = curPattern.matcher(thisPBeforeSelection).matches();
        if (curMatches) {
            noteContentEt.addTextChangedListener(myEditFuncWatcher);
            return;
        }

        int headIndexInFullText = (int) lineInfo.get("headIndexInFullText");
        int select = (int) lineInfo.get("select");
        boolean isBeginWith = (boolean) lineInfo.get("isBeginWith");
        String blank = (String) lineInfo.get("blank");

        // The number is one more than the number of the item on the line above, or 1 if there is
        // none.
        int olNum = getOlNum();

        // 如果这一段本来是无序列表，把"- "替换为序号
        if (isBeginWith) {
            // Converts "- " into a number after the leading spaces. Example: with olNum 3, "  - a"
            // becomes "  3. a" and the cursor moves by -2 + 3 = +1.
            noteContentEt.getText().replace(headIndexInFullText + blank.length(),
                    headIndexInFullText + blank.length() + 2, olNum + ". ");

            // 调整指针位置
            noteContentEt.setSelection(select - 2 + (olNum + ". ").length());
            noteContentEt.addTextChangedListener(myEditFuncWatcher);
        } else {
            // 有序列表添加
            noteContentEt.getText().insert(headIndexInFullText + blank.length(), olNum + ". ");
            // A plain line gets "N. " after its leading spaces, and the cursor moves by the length
            // of that prefix.
            noteContentEt.setSelection(select + (olNum + ". ").length());

            noteContentEt.addTextChangedListener(myEditFuncWatcher);
        }
    }

    private void st() {
        addInTwoEnd("~~", "~~");
    }

    private void insertImg() {
        // Request code 1 is the one that onActivityResult handles.
        startActivityForResult(selectPicture(), 1);
    }

    private void insertCloudImg() {
        addInTwoEnd("![](", ")");
    }

    private void codeInline() {
        addInTwoEnd("`", "`");
    }

    private void codeBlock() {
        addInTwoEnd("```", "```");
    }

    private void latex() {
        addInTwoEnd("$$", "$$");
    }

    private void underline() {
        addInTwoEnd("<u>","</u>");
    }

    /**
     * Ticks the box at the line start. An unticked box becomes "- [x]", a ticked box is left
     * alone, and a line with no box gets "- [x]" inserted after its leading spaces.
     */
    private void checkedBox(){
        // 先排除已经是checked box的情况
        final String box = "-[ ]+\\[[ xX]]";
        final String x = "- [x]";

        // The box pattern matches '-', one or more spaces, then [ ], [x] or [X]; a ']' outside a
        // character class is a literal.
        Map<String, Object> lineInfo = isCurrentLineBeginWith(box);
        int headIndexInFullText = (int) lineInfo.get("headIndexInFullText");
        int select = (int) lineInfo.get("select");
        boolean isBeginWith = (boolean) lineInfo.get("isBeginWith");
        String blank = (String) lineInfo.get("blank");

        if (isBeginWith){
            // 当前行已经有复选框
            String foundString = (String) lineInfo.get("foundString");

            // 没有选中
            String unchecked = "-[ ]+\\[[ ]]";
            // Example: "-   [ ]" (length 7) is replaced by "- [x]" (length 5), so the cursor moves
            // back by 2; for "- [ ]" it stays put.
            boolean unchecked_match = Pattern.matches(unchecked, foundString);
            if (unchecked_match) {
                noteContentEt.getText().replace(headIndexInFullText + blank.length(),
                        headIndexInFullText + blank.length() + foundString.length(), x);
                // 调整指针位置
                noteContentEt.setSelection(select - foundString.length() + x.length());
            } else {
                // 已经选中，不做处理
            }
        } else {
            // 行首没有复选框，直接插入
            noteContentEt.getText().insert(headIndexInFullText + blank.length(), x);
            // The marker is inserted with no trailing space, and the cursor moves forward by 5.
            noteContentEt.setSelection(select + x.length());
        }
    }

    /**
     * Mirror of checkedBox: a ticked box becomes "- [ ]", an unticked box is left alone, and a
     * line with no box gets "- [ ]".
     */
    private void uncheckedBox(){
        // 先排除已经是unchecked box的情况
        final String box = "-[ ]+\\[[ xX]]";
        final String NO = "- [ ]";

        Map<String, Object> lineInfo = isCurrentLineBeginWith(box);
        int headIndexInFullText = (int) lineInfo.get("headIndexInFullText");
        int select = (int) lineInfo.get("select");
        boolean isBeginWith = (boolean) lineInfo.get("isBeginWith");
        String blank = (String) lineInfo.get("blank");

        if (isBeginWith){
            // 当前行已经有复选框
            String foundString = (String) lineInfo.get("foundString");

            // 选中了
            String unchecked = "-[ ]+\\[[ ]]";
            boolean unchecked_match = Pattern.matches(unchecked, foundString);
            String checked = "-[ ]+\\[[xX]]";
            // Only an [x] or [X] box is rewritten; the unchecked test excludes "- [ ]" first.
            if (!unchecked_match && Pattern.matches(checked, foundString)) {
                noteContentEt.getText().replace(headIndexInFullText + blank.length(),
                        headIndexInFullText + blank.length() + foundString.length(), NO);
                // 调整指针位置
                noteContentEt.setSelection(select - foundString.length() + NO.length());
            }
        } else {
            // 行首没有复选框，直接插入
            noteContentEt.getText().insert(headIndexInFullText + blank.length(), NO);
            noteContentEt.setSelection(select + NO.length());
        }
    }

    /**
     * Example: before the cursor "1. a\n2. b\nc", the match starts at "\n2. b" followed by "\nc"
     * at the end, so the result is 3. Blank lines between the two lines are allowed by \n+.
     */
    private int getOlNum() {
        String textBefore = noteContentEt.getText().toString().substring(0,
                noteContentEt.getSelectionStart());

        /*
        这个正则的解释：
        文本开头或"\n" + 任意空格 + 1~3位数字(捕获组) + "." + 至少一个空格 + 任意字符 + 至少一个换行符 + 任意个字符 + 文本的末端
        也即是在找"这个光标所在处之前一段的序号数字" + 空格 + 随便字符 + 换行 + 跟随字符 + 文本末端
         */
        Pattern pattern = Pattern.compile("(?:^|\n)[ ]*([0-9]{1,3})\\.[ ]+.*\n+.*$");
        Matcher matcher = pattern.matcher(textBefore);
        if (matcher.find()) {
            // At most three digits are captured, so the largest result is 999 + 1 = 1000 and
            // parsing cannot overflow.
            return Integer.parseInt(Objects.requireNonNull(matcher.group(1))) + 1;
        }

        // With no numbered line directly above, numbering starts at 1.
        return 1;
    }

    /**
     * 判断当前光标所在行是否以给定的正则表达式为开头
     *
     * @param beginWithThis 正则表达式
     * @return 附带了所在位置的全文光标位置和所在行起始位置等一系列信息的HashMap
     */
    private Map<String, Object> isCurrentLineBeginWith(String beginWithThis) {
        // Returns select, headIndexInFullText, the current line's prefix up to the cursor, its
        // leading spaces as blank, isBeginWith, and foundString when there is a match.
        Map<String, Object> resultMap = new HashMap<>();

        // 获取全文&光标所在位置
        int select = noteContentEt.getSelectionStart();
        String paper = noteContentEt.getText().toString();
        String thisPBeforeSelection = paper.substring(0, select);

        boolean isBeginWith = false;

        // 匹配光标之前的内容，判断行头状态
        Pattern curPattern = Pattern.compile("(?:^|\n)([ ]*)(" + beginWithThis + ").*\\z");
        // Without MULTILINE, ^ is the start of the text and \z its end, and .* stops at newlines,
        // so only the cursor's own line can match.
        Matcher curMatcher = curPattern.matcher(thisPBeforeSelection);
        if (curMatcher.find()) {
            resultMap.put("foundString", curMatcher.group(2));
            isBeginWith = true;
        }

        // Computed from the full prefix before it is cut down to the current line.
        int headIndex = thisPBeforeSelection.lastIndexOf("\n") + 1;
        if (thisPBeforeSelection.contains("\n")) {
            thisPBeforeSelection = thisPBeforeSelection.substring(thisPBeforeSelection.lastIndexOf("\n") + 1);
        }

        // 匹配一个空格串
        Pattern blank = Pattern.compile("([ ]*).*$");
        // [ ]* can match empty at position 0, so find always succeeds and blank is always present,
        // possibly as an empty string.
        Matcher matcher = blank.matcher(thisPBeforeSelection);
        if (matcher.find()) {
            resultMap.put("blank", matcher.group(1));
        }

        resultMap.put("isBeginWith", isBeginWith);
        resultMap.put("thisPBeforeSelection", thisPBeforeSelection);
        resultMap.put("select", select);
        resultMap.put("headIndexInFullText", headIndex);
        return resultMap;
    }

    /**
     * 创建一个打开媒体选择任务的Intent，并返回
     *
     * @return Intent For startAcitivityForResult(Intent, int) action pick gallery on external
     */
    public Intent selectPicture() {
        // Opens a picker over images in external media storage.
        return new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {

        // 从相册中选取图片之后所进行的操作
        if (requestCode == 1 && resultCode == Activity.RESULT_OK && data != null) {
            // The picked content URI is resolved to a file path through the MediaStore DATA
            // column.
            Uri selectedImage = data.getData();
            String[] filePathColumn = {MediaStore.Images.Media.DATA};

            Objects.requireNonNull(getActivity());
            Cursor cursor = getActivity().getContentResolver().query(
                    selectedImage, filePathColumn, null, null, null);
            // Reads only the first row of the query result.
            Objects.requireNonNull(cursor).moveToFirst();

            int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
            String imagePath = cursor.getString(columnIndex);
            cursor.close();

            LogUtils.d(imagePath);

            // The path is inserted as a markdown image at the cursor.
            insertImgStrInEditor(imagePath);
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private void insertImgStrInEditor(String imagePath) {

        int select = noteContentEt.getSelectionStart();


        StringBuilder sb = new StringBuilder(noteContentEt.getText());
        sb.insert(select, "![](" + "file://" + imagePath + ")\n");
        noteContentEt.setText(sb);

        // The cursor lands after that newline; the save is then run directly with a new watcher
        // instance, which needs editor_LastReadInfo from onStart.
        noteContentEt.setSelection(select + ("![](" + "file://" + imagePath + ")\n").length());

        // 手动执行保存
        new MyAutoSaveWatcher().afterTextChanged(noteContentEt.getText());

    }

    /**
     * Reacts only to Enter in the content field. Markdown notes continue list and checkbox items;
     * other notes get an optional extra blank line and indent.
     */
    class MyEditFuncWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            return;
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // addition is the text just inserted, from start to start + count.
            String allNote = s.toString();
            String addition = allNote.substring(start, start + count);
            // Only a single typed newline counts; pasting text that ends in a newline has a count
            // above 1 and is ignored.
            if (addition.endsWith("\n") && count == 1) {

                String indentType = "　　";

                // Checks the current note's type, so the note has to be switched in before its
                // text is edited.
                if (MyApplication.getApplication().getMainActivity().getCurrentNote().type == 2) {
                    String thisPBeforeSelection = noteContentEt.getText().toString().substring(0, noteContentEt.getSelectionStart());
                    // The optional trailing \n lets the item line match whether or not the new
                    // newline falls before the selection.
                    Pattern curPattern = Pattern.compile("(?:^|\n)([ ]*)(-|[0-9]{1,3}\\.)[ ]+.*\n?$");
                    Matcher curMatcher = curPattern.matcher(thisPBeforeSelection);
                    // Checked before the list pattern, because a checkbox line would also match
                    // the "-" case.
                    Pattern checkedBoxPattern = Pattern.compile("(?:^|\n)([ ]*)-[ ]+(\\[[ xX]])[ ]*.*\n?$");
                    Matcher checkedBoxMatcher = checkedBoxPattern.matcher(thisPBeforeSelection);

                    // md自动ul,ol补全
                    if (checkedBoxMatcher.find()){
                        // Always continues with an unticked box and the same leading spaces, even
                        // after a ticked item.
                        noteContentEt.getText().insert(start + count, checkedBoxMatcher.group(1) + "- [ ] ");
                        noteContentEt.setSelection(start + count + (checkedBoxMatcher.group(1) + "- [ ] ").length());
                    }
                    else if (curMatcher.find()) {
                        LogUtils.d(curMatcher.group(1));
                        LogUtils.d(curMatcher.group(2));

                        // Detached so that the inserted prefix does not re-enter this watcher or
                        // trigger a save of its own.
                        removeAllTextWatcher();
                        if (curMatcher.group(2).equals("-")) {
                            noteContentEt.getText().insert(start + count,
                                    curMatcher.group(1) + "- ");
                            noteContentEt.setSelection(start + count +
                                    (curMatcher.group(1) + "- ").length());
                        } else {

                            // Example: Enter after "  3. foo" inserts "  4. " on the new line and
                            // puts the cursor after it.
                            noteContentEt.getText().insert(start + count, curMatcher.group(1) +
                                    (Integer.parseInt(curMatcher.group(2).replace(".", "")) + 1) + ". ");
                            noteContentEt.setSelection(start + count +
                                    new StringBuffer(curMatcher.group(1) +
                                            (Integer.parseInt(curMatcher.group(2).replace(".", "")) + 1) + ". ").length());
                            LogUtils.d(new StringBuffer(curMatcher.group(1) +
                                    (Integer.parseInt(curMatcher.group(2).replace(".", "")) + 1) + ". ").length());
                        }

                        addAllTextWatcher();
                    }
                    // Markdown notes never get plain auto-indent, even when no list pattern
                    // matched.
                    return;
                } else {
                    // Works on a copy of the text, which execAutoIndentSkipLine then sets back
                    // into the field.
                    StringBuffer sb = new StringBuffer(s);
                    StringBuffer insertTemp = new StringBuffer();

                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(MyApplication.getContext());

                    indentType = sp.getString("indent_type", "　　");

                    // Example: with both flags on and the default indent, Enter at 10 inserts "\n"
                    // followed by two full-width spaces at 11, so the cursor goes to 11 + 3 = 14.
                    insertTemp.append((!isSkipLine) ? "" : "\n");
                    insertTemp.append((!isAutoIndent) ? "" : indentType);

                    // 实行自动缩进和换行的操作, 确定新的光标位置
                    sb.insert(start + count, insertTemp);
                    // The cursor lands right after what was added, whatever the indent's length.
                    int insertSize = insertTemp.length();
                    execAutoIndentSkipLine(sb, start + count + insertSize);
                }
            }

            // Logs the whole text and its length after each change.
            Log.d(TAG, "onTextChanged: " + s.toString() + "\n总字数：" + s.length());
        }

        @Override
        public void afterTextChanged(Editable s) {
            return;
        }
    }

    /**
     * 内部类，监听事件类设置
     */
    class MyAutoSaveWatcher implements TextWatcher {

        /**
         * 文本框中原来的文字，将在变更后被替换新的内容。
         *
         * @param s     发生变化前的文字
         * @param start 开始位置:int
         * @param count 将被替换的字符数:int
         * @param after 接下去要插入上去的内容的count总数:int
         */
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // Only logs; saving happens in afterTextChanged.
            Log.d(TAG, "beforeTextChanged: 修改之前的文字: " + s);
            return;
        }

        // 以start位置开始的before个字符被count个新字符所取代
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            Log.d(TAG, "onTextChanged: 改变后的字符串: " + s);
            return;
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Saves into whichever note the activity holds as current.
            Note currentNote = MyApplication.getApplication().getMainActivity().getCurrentNote();

            // 自动保存中的具体内容，将EditText中的内容与数据库中的该note的内容相同步
            copyEditTextToCurrentNote(currentNote);

            // 获取数据库管家实例
            DbController dbController = DbController.getInstance();
            // A null id means the note has never been stored, so it is inserted instead of
            // updated.
            if (currentNote.id != null) {
                dbController.updateEntityByController(currentNote, true);
            } else {
                dbController.saveNewEntityByController(currentNote);

                // 将新的id放进去
                editor_LastReadInfo.putLong("LastReadNoteId", currentNote.id);
                // The id recorded here is the one the note carries after
                // saveNewEntityByController.
                Log.d(TAG, "switchToNote: LastReadNoteId:" + currentNote.id);
                editor_LastReadInfo.apply();
            }

            // 记录最后更新的note id 为当前note id
            if (sharedPreferences.getLong("lastUpdateNote", 0) != currentNote.id) {
                // Written only when the stored value differs from the current id, so steady typing
                // in one note does not rewrite this preference.
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putLong("lastUpdateNote", currentNote.id);
                editor.apply();
            }
        }
    }
}
