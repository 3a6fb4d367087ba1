/*
 * Feeds the navigation drawer's RecyclerView from one list, dataList, in which position 0 holds a
 * header for the current notebook and later positions hold one DrawerNoteItem per note. Callers
 * change the list with the add, remove, clear and header methods, each of which ends with
 * notifyDataSetChanged so the whole list is rebound. getItemViewType picks a layout by item class,
 * onCreateViewHolder inflates it, and onBindViewHolder fills it, records each note row's view for
 * highlighting and forwards clicks to the listeners set through the two setters.
 * highlightNoteIndex is shared between binding and the setHighlightNote methods and marks the
 * single highlighted row.
 */
package com.welritec.roughtyper;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.chip.Chip;
import com.welritec.greendao.gen.NoteDao;
import com.welritec.roughtyper.Models.Note;
import com.welritec.roughtyper.Models.Notebook;
import com.welritec.roughtyper.Utils.DateUtils;
import com.welritec.roughtyper.db.DbController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class DrawerAdapter extends RecyclerView.Adapter<DrawerAdapter.DrawerViewHolder> {

    private int viewType;//条目的类型
    private ViewGroup parent;
    private static final int TYPE_NORMAL = 1;
    private static final int TYPE_HEADER = 2;
    private static final  int TYPE_DIVIDER = 0;

    /**
     * Starts at 1, the first row after the header.
     */
    private int highlightNoteIndex = 1;
    private String TAG = DrawerAdapter.class.getSimpleName();

    private List<DrawerItem> dataList;
    private DrawerItemHeader drawerItemHeader;

    /**
     * Read when the adapter is constructed; the constructor calls getLastReadBook on it, so the
     * main activity must already be registered with the application.
     */
    private MainActivity mainActivity = MyApplication.getApplication().getMainActivity();
    public DrawerAdapter() {

        Notebook lastReadBook = mainActivity.getLastReadBook();
        drawerItemHeader = new DrawerItemHeader(lastReadBook);
        //初始化数据
        dataList = new ArrayList<>(Arrays.asList
                (
                        drawerItemHeader));
    }

    public void addNoteItemFromDb(Notebook notebook){
        // Appends this notebook's notes after whatever the list already holds, most recently
        // updated first; call clearNoteItems first to replace the notes rather than extend them.
        List<Note> notes = DbController.getInstance().getmDaoSession().getNoteDao().queryBuilder()
                .where(NoteDao.Properties.NotebookId.eq(notebook.id)).orderDesc(NoteDao.Properties.UpdateTimestamp).list();
        addNoteItemByNotes(notes);
    }

    public void addNoteItemByNotes(List<Note> notes){
        for(Note note:notes){
            dataList.add(new DrawerNoteItem(note));
        }
        notifyDataSetChanged();
    }

    public void clearNoteItems(){
        // The header is put back, so position 0 stays a header even after clearing.
        dataList.clear();
        dataList.add(drawerItemHeader);
        notifyDataSetChanged();
    }

    public void AddNote(Note note,int position){
        dataList.add(position,new DrawerNoteItem(note));
        notifyDataSetChanged();
    }

    public void AddNote(Note note){
        // Position 1 places the note directly under the header, at the top of the notes.
        AddNote(note, 1);
    }

    public void removeNoteItemById(Long id) {
        int index = -1;

        // Skips the header and casts every later item to DrawerNoteItem, so only note items may
        // follow position 0. Matching uses the given id's equals, so unsaved notes (null id) in
        // the list are passed over.
        for (DrawerItem item:dataList.subList(1,dataList.size())){
            if (id.equals(((DrawerNoteItem) item).note.id)){
                index  = dataList.indexOf(item);
                break;
            }
        }

        // If no note matches, index stays -1 and remove throws IndexOutOfBoundsException, and a
        // null id throws NullPointerException at the first note, so callers must pass an id
        // present in the list.
        dataList.remove(index);
        notifyDataSetChanged();
    }

    //设置笔记条目高亮
    public void setHighlightNote(DrawerNoteItem drawerNoteItem){
        // Recolors the old and new rows' views directly instead of rebinding, so
        // highlightNoteIndex must point at a note item whose view onBindViewHolder has already
        // recorded; the header at 0 would fail the cast.
        DrawerItem oldDrawerItem = dataList.get(highlightNoteIndex);
        ((DrawerNoteItem) oldDrawerItem).getView().setBackgroundColor(
                MyApplication.getApplication().getColor(R.color.colorDrawerListBg));

        //设置新Item 的 index
        highlightNoteIndex = dataList.indexOf(drawerNoteItem);
        // If the item is not in the list, indexOf has just set the index to -1.
        drawerNoteItem.getView().setBackgroundColor(
                MyApplication.getApplication().getColor(R.color.colorDrawerAccent));
    }

    public void setHighlightNote(Note note){
        for( DrawerItem item:dataList.subList(1,dataList.size())){
            // Matches by reference, not equals, so only the exact Note object an item holds is
            // found, and with no match nothing changes. Unlike the item overload, a match rebinds
            // through notifyDataSetChanged.
            if (((DrawerNoteItem)item).note ==note){
                setHighlightNoteIndex(dataList.indexOf(item));
            }
        }
    }

    public void setHighlightNoteIndex(int highlightNoteIndex) {
        this.highlightNoteIndex = highlightNoteIndex;
        notifyDataSetChanged();
    }

    public int getHighlightNoteIndex() {
        return highlightNoteIndex;
    }

    public void setDrawerHeader(Notebook notebook){
        // The field is replaced as well, so clearNoteItems restores this new header rather than
        // the old one.
        drawerItemHeader = new DrawerItemHeader(notebook);
        dataList.set(0, drawerItemHeader);
        notifyDataSetChanged();
    }

    public int getPositionByNote(Note note){
        for(DrawerItem i:dataList){
            if (i instanceof DrawerNoteItem){
                // Unlike setHighlightNote(Note), this uses equals; when nothing matches, the
                // method returns 1, the first note position, rather than a not-found value.
                if ( note.equals(((DrawerNoteItem) i).note)){
                    return dataList.indexOf(i);
                }
            }
        }
        return 1;
    }

    public List<DrawerItem> getDataList() {
        return dataList;
    }

    @Override
    public int getItemViewType(int position) {
        DrawerItem item = dataList.get(position);
        if (item instanceof DrawerItemDivider){
            return TYPE_DIVIDER;
        }else if (item instanceof DrawerNoteItem){
            return TYPE_NORMAL;
        }else if (item instanceof DrawerItemHeader){
            return TYPE_HEADER;
        }else {
            // RecyclerView's default view type is 0, the same value as TYPE_DIVIDER, so any other
            // item class is drawn as a divider.
            return super.getItemViewType(position);
        }
    }

    @Override
    public int getItemCount() {
        // A null list and an empty list both report zero rows.
        return dataList!=null&&dataList.size()!=0?dataList.size():0;
    }

    @Override
    public DrawerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        DrawerViewHolder holder = null;
        this.parent = parent;
        this.viewType = viewType;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // Only the three known types get a holder; any other value leaves it null.
        switch (viewType){
            case TYPE_DIVIDER:
                holder = new DividerViewHolder(inflater.inflate(R.layout.item_drawer_divider, parent, false));
                break;
            case TYPE_NORMAL:
                holder = new NoteViewHolder(inflater.inflate(R.layout.item_drawer_normal, parent, false));
                break;
            case TYPE_HEADER:
                holder = new HeaderViewHolder(inflater.inflate(R.layout.item_drawer_header, parent, false));
                break;
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(DrawerViewHolder holder, int position) {
        DrawerItem item = dataList.get(position);
        if (holder instanceof NoteViewHolder) {
            NoteViewHolder noteViewHolder = (NoteViewHolder) holder;
            DrawerNoteItem noteItem = (DrawerNoteItem) item;

            //设置标题
            noteViewHolder.titleTV.setText(noteItem.note.Title);

            //生成内容预览，并设置
            int length = noteItem.note.Content.length();
            // The net effect caps the preview at 200 characters: content of 350 characters gives
            // the first 200, while content of 2 or 150 characters is kept whole.
            if (length>=3) {
                if (length<=200) {
                    length = noteItem.note.Content.length();
                } else {
                    length = 200;
                }
            }
            // Newlines become spaces and full-width spaces are removed, so the preview reads as
            // one line.
            String contentPreview = noteItem.note.Content.substring(0, length
            ).replace("\n", " ").replace("　","");
            noteViewHolder.contentPreviewTV.setText(contentPreview);
            // Placeholders replace both texts only when title and content are both empty after
            // stripping spaces, newlines and full-width spaces; a blank title with real content
            // keeps the empty title.
            if (noteItem.note.Title.replace(" ", "").replace("\n", "").replace("　","").equals("")
                    && noteItem.note.Content.replace(" ", "").replace("\n", "").replace("　","").equals("")) {
                noteViewHolder.titleTV.setText("(未命名)");
                noteViewHolder.contentPreviewTV.setText("(未输入内容)");
            }
            //更新日期
            String date = DateUtils.milSecondToDateString(noteItem.note.updateTimestamp,"yyyy年MM月dd日 HH:mm:ss");
            noteViewHolder.dateTv.setText(date);


            // Only type 2 shows the icon; the else branch must hide it because a recycled holder
            // may still show it from an earlier note.
            if (noteItem.note.type==2){
                noteViewHolder.mdIcon.setVisibility(View.VISIBLE);
            }else {
                noteViewHolder.mdIcon.setVisibility(View.GONE);
            }

            //设置内部 view，用来改变背景高亮
            noteItem.setView(noteViewHolder.view);

            //设置高亮
            if (position == highlightNoteIndex){
                noteViewHolder.view.setBackgroundColor(MyApplication.getApplication().getColor(R.color.colorDrawerAccent));
            }else {
                noteViewHolder.view.setBackgroundColor(MyApplication.getApplication().getColor(R.color.colorDrawerListBg));
            }

            //设置笔记点击事件，传递出去处理
            noteViewHolder.view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener is read at click time, so one set after binding still receives
                    // clicks; the live dataList is passed, not a copy.
                    if ( noteClickListener != null ){
                        noteClickListener.noteClick(noteItem,noteViewHolder,dataList);
                    }

                }
            });
        }else if (holder instanceof HeaderViewHolder) {
            HeaderViewHolder headerViewHolder = (HeaderViewHolder) holder;
            DrawerItemHeader headerItem = (DrawerItemHeader) item;

            // The chip shows the notebook's name and the text view below it the description;
            // tapping the chip goes to bookClickListener if one is set.
            headerViewHolder.bookChipAction.setText(headerItem.notebook.Name);
            headerViewHolder.descriptionTv.setText(headerItem.notebook.Description);

            headerViewHolder.bookChipAction.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (bookClickListener != null){
                        bookClickListener.BookClick();
                    }
                }
            });


        }
    }




    public class DrawerViewHolder extends RecyclerView.ViewHolder {

        public DrawerViewHolder(View itemView) {
            super(itemView);
        }
    }

    //---------  笔记条目 ------------------
    public class NoteViewHolder extends DrawerViewHolder {

        public View view;  //条目全部填充

        public TextView titleTV;  //标题 TextView
        public TextView contentPreviewTV; //预览内容 TextView
        private TextView dateTv;
        private TextView mdIcon;

        public NoteViewHolder(View view) {
            super(view);
            this.view = view;
            titleTV = view.findViewById(R.id.title_tv);
            contentPreviewTV = view.findViewById(R.id.preview_drawer_list);
            dateTv = view.findViewById(R.id.note_date_tv);
            mdIcon = view.findViewById(R.id.drawer_md_icon);
        }
    }

    //---------- Header Item  -------------
    public class HeaderViewHolder extends DrawerViewHolder {

        public Chip bookChipAction;
        public TextView descriptionTv;
        public HeaderViewHolder(View view) {
            super(view);
            bookChipAction = view.findViewById(R.id.bookActionChip);
            descriptionTv = view.findViewById(R.id.notebook_description_tv);
        }
    }

    //--------- 分割线 ----------
    public class DividerViewHolder extends DrawerViewHolder {

        public DividerViewHolder(View view) {
            super(view);
        }
    }

    //----------------- 存放 Drawer Item 的接口 ---------------
    public interface DrawerItem{}

    public class DrawerItemDivider implements DrawerItem {}

    public class DrawerItemHeader implements DrawerItem {
        private Notebook notebook;
        public DrawerItemHeader(Notebook notebook) {
            this.notebook = notebook;

        }
    }

    public class DrawerNoteItem implements DrawerItem {

        private View view;
        public Note note;
        public String noteTitle;
        public String noteContent;
        public long notebookId;
        public Long noteId;
        private boolean isEditing;

        public DrawerNoteItem(Note note) {
            this.note = note;
            // Copied once when the item is made, so later changes to the note's notebookId are not
            // reflected here.
            notebookId = note.notebookId;
        }

        public View getView() {
            return view;
        }

        public void setView(View view) {
            this.view = view;
        }
    }
    //-------------  接口 -----------------

    public interface OnNoteClickListener{
        void noteClick(DrawerNoteItem item, NoteViewHolder viewHolder,List<DrawerItem> dataList);
    }
    

        //Book点击
    public interface OnBookClickListener{
        void BookClick();
    }

    /**
     * Both stay null until the setters run; binding checks for null, so clicks before then are
     * ignored.
     */
    public OnBookClickListener bookClickListener;
    public OnNoteClickListener noteClickListener;


    public void setOnNoteClickListener(OnNoteClickListener listener) {
        this.noteClickListener = listener;
    }

    public void setOnBookClickListener(OnBookClickListener listener){
        this.bookClickListener = listener;
    }

}
