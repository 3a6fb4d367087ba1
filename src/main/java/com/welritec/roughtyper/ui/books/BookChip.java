/*
 * A Material chip that shows one notebook's name in the books popup's ChipGroup and passes a tap
 * on to the OnSelectNotebookListener it was given. The three-argument constructor copies the
 * notebook's name and id into public fields, styles the chip with wrap-content ChipGroup layout
 * params and wires both click handlers. setOnSelectNotebookListener must be called before the
 * first tap, because the click handler calls the listener with no null check. Long presses are
 * consumed and only logged.
 */
package com.welritec.roughtyper.ui.books;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.welritec.roughtyper.Models.Notebook;
import com.welritec.roughtyper.MyApplication;
import com.welritec.roughtyper.R;

public class BookChip extends Chip {
  private String TAG = "BookChip";
  private OnSelectNotebookListener onSelectNotebookListener;
  public String bookName;
  public long bookId;
  public Notebook notebook;

  private MyApplication app;
  private BooksPopup mBooksPopup;

  public BookChip(final Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public BookChip(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  public BookChip(Context context, Notebook notebook, BooksPopup booksPopup) {
    super(context);
    this.notebook = notebook;
    bookName = notebook.Name;
    bookId = notebook.id;
    mBooksPopup = booksPopup;
    this.setTextAppearance(R.style.bookChipTextStyle);
    ChipGroup.LayoutParams LP = new ChipGroup.LayoutParams(ChipGroup.LayoutParams.WRAP_CONTENT, ChipGroup.LayoutParams.WRAP_CONTENT);
    this.setLayoutParams(LP);
    setText(bookName);
    // The chip is focusable neither by keyboard nor in touch mode, so the first tap is delivered
    // as a click instead of only moving focus.
    setFocusable(false);
    setFocusableInTouchMode(false);
    setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        Log.d(TAG, "onClick: Book Chip " + bookName + " clicked!");
        onSelectNotebookListener.changeNotebook(notebook);
      }
    });
    setOnLongClickListener(new OnLongClickListener() {
      @Override
      public boolean onLongClick(View view) {
        Log.d(TAG, "onLongClick: BookChip 捕获的长按事件");
        // Returning true marks the long press as handled, so no click is delivered after it.
        return true;
      }
    });

  }

  public void setOnSelectNotebookListener(OnSelectNotebookListener onSelectNotebookListener) {
    this.onSelectNotebookListener = onSelectNotebookListener;
  }

  public interface OnSelectNotebookListener {
    void changeNotebook(Notebook notebook);
  }
}
