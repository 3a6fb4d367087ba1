/*
 * A popup window, placed at the end and bottom of its anchor, that lists the notebooks from
 * DbController's getNotebookNewFirst as BookChips and ends the list with an add button. The
 * constructor builds the content through onCreateContentView, which stores self, inflates the
 * layout and fills the chip group through initAllBookChips. A tap on a chip goes through the inner
 * onSelectNotebook listener, which passes the notebook to the listener set by
 * setOnMainActivityUpdateCurrentNotebookListener, if one is set, and then dismisses the popup. A
 * tap on the add button runs the Runnable given to the constructor.
 */
package com.welritec.roughtyper.ui.books;

import android.content.Context;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;

import com.google.android.material.chip.ChipGroup;
import com.welritec.roughtyper.Models.Notebook;
import com.welritec.roughtyper.R;
import com.welritec.roughtyper.db.DbController;

import java.util.List;

import razerdp.basepopup.BasePopupWindow;

/**
 * 存放书列表及新建按钮ui
 */
public class BooksPopup extends BasePopupWindow {
  private String TAG = "BooksPopup";
  public ChipGroup chipGroup;
  private Runnable doThisWhenAddNotebookButtonClicked;
  private Context context;
  private onMainActivityUpdateCurrentNotebookListener onMainActivityUpdateCurrentNotebookListener;
  /**
   * Assigned at the start of onCreateContentView; initAllBookChips takes its context from this
   * field, so it may only run after that assignment.
   */
  private BooksPopup self;

  /**
   * 书列表的Popup
   * 自行在Popup中处理更换书的监听和新建书的添加监听
   *
   * @param context 上下文,一般传this
   * @param doThisWhenAddNotebookButtonClicked 添加按钮的点击事件
   */
  public BooksPopup(Context context, Runnable doThisWhenAddNotebookButtonClicked) {
    super(context);
    this.context = context;
    this.doThisWhenAddNotebookButtonClicked = doThisWhenAddNotebookButtonClicked;
    setPopupGravity(GravityMode.RELATIVE_TO_ANCHOR, Gravity.END|Gravity.BOTTOM);
    // The context and runnable fields are assigned before this call, so the add button built while
    // creating the content reads them at click time.
    setContentView(onCreateContentView());
  }

  /**
   * 初始化列表
   */
  public void initAllBookChips() {
    List<Notebook> allNotebooks = DbController.getInstance().getNotebookNewFirst();
    Log.d(TAG, "onCreateContentView: allNotebooks: " + allNotebooks.size());
    for (Notebook notebook : allNotebooks) {
      BookChip newBookChip = new BookChip(self.getContext(), notebook,this);
      newBookChip.setOnSelectNotebookListener(new onSelectNotebook());
      chipGroup.addView(newBookChip);
    }
    // The add button is appended after the loop, so it always sits after every chip. It is
    // inflated with no parent and then added to the group.
    View addBookChipView = LayoutInflater.from(self.getContext()).inflate(R.layout.add_book_chip, null);
    View addButton = addBookChipView.findViewById(R.id.add_book_chip);
    addButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        doThisWhenAddNotebookButtonClicked.run();
      }
    });
    chipGroup.addView(addBookChipView);
  }

  public View onCreateContentView() {
    self = this;
    View v = createPopupById(R.layout.book_list);
    chipGroup = v.findViewById(R.id.book_chip_group);
    initAllBookChips();
    chipGroup.setOnCheckedChangeListener(new ChipGroup.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(ChipGroup chipGroup, int i) {
        // The checked id is turned back into a view only for logging; if it is not a BookChip, an
        // empty name is logged.
        View checked = chipGroup.findViewById(i);
        Log.d(TAG, "onCheckedChanged: 点击了" + i + " " + (checked instanceof BookChip ? ((BookChip) checked).bookName : ""));
      }
    });
    return v;
  }

  class onSelectNotebook implements BookChip.OnSelectNotebookListener {

    @Override
    public void changeNotebook(Notebook notebook) {
      if (onMainActivityUpdateCurrentNotebookListener != null) {
        onMainActivityUpdateCurrentNotebookListener.update(notebook);
      }
      // The popup is dismissed even when no main-activity listener is set.
      dismiss();
    }
  }

  class onUpdateNewNotebook implements InputNotebookInfoDialog.OnUpdateNewNotebookListener{

    @Override
    public void update(Notebook notebook) {
    }
  }

  public void setOnMainActivityUpdateCurrentNotebookListener(BooksPopup.onMainActivityUpdateCurrentNotebookListener onMainActivityUpdateCurrentNotebookListener) {
    this.onMainActivityUpdateCurrentNotebookListener = onMainActivityUpdateCurrentNotebookListener;
  }

  public interface onMainActivityUpdateCurrentNotebookListener {
    void update(Notebook updatedNotebook);
  }
}
