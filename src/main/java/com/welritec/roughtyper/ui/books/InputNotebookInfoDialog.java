/*
 * A dialog with no title bar and with name and description fields for creating or editing a
 * notebook; its buttons hand the dialog itself to listeners the caller supplies. Callers set the
 * listeners, and optionally an initial notebook, before the dialog is first shown, because
 * onCreate copies initBookName and initBookDescription into the fields only when the view is
 * built. The confirm listener reads the public EditText fields to get the entered values. Each
 * button does nothing when its listener is unset, and neither button closes the dialog by itself.
 */
package com.welritec.roughtyper.ui.books;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.welritec.roughtyper.Models.Notebook;
import com.welritec.roughtyper.R;

public class InputNotebookInfoDialog extends Dialog {

  private Context mContext;
  public EditText bookNameET;
  public EditText bookDescriptionET;
  private TextView title;
  private TextView content;
  private Button confirm;
  private Button cancel;
  private String titleStr;
  private String contentStr;
  private String confirmStr;
  private String cancelStr;
  private String initBookName;
  private String initBookDescription;
  private InputNotebookInfoDialog.OnConfirmClickListener onConfirmClickListener;
  private InputNotebookInfoDialog.OnCancelClickListener onCancelClickListener;
  private InputNotebookInfoDialog.OnUpdateNewNotebookListener onUpdateNewNotebookListener;

  public InputNotebookInfoDialog(Context context) {
    super(context);
    mContext = context;
  }


  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // requestFeature has to come before setContentView, or the window throws once content has been
    // added.
    getWindow().requestFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.add_book_dialog);
    confirm = findViewById(R.id.confirm);
    cancel = findViewById(R.id.cancel);
    bookNameET = findViewById(R.id.add_book_name);
    bookDescriptionET = findViewById(R.id.add_book_description);
    // Only the values supplied through setInitShowNotebookInfo are filled in; null leaves the
    // layout's own text.
    if (initBookName != null) bookNameET.setText(initBookName);
    if (initBookDescription != null) bookDescriptionET.setText(initBookDescription);
    //设置是否点击外面取消
    setCancelable(true);
    confirm.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (onConfirmClickListener == null)
          return;
        else {
          onConfirmClickListener.confirm(InputNotebookInfoDialog.this);
        }
      }
    });
    cancel.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (onCancelClickListener == null)
          return;
        else
          onCancelClickListener.doIfCanceled(InputNotebookInfoDialog.this);
      }
    });
  }

  public void setInitShowNotebookInfo(Notebook notebook) {
    // Only the two strings are kept. If the dialog has already been created, its fields are not
    // refreshed by this call.
    initBookName = notebook.Name;
    initBookDescription = notebook.Description;
  }

  public void setOnCancelClickListener(InputNotebookInfoDialog.OnCancelClickListener onCancelClickListener) {
    this.onCancelClickListener = onCancelClickListener;
  }

  public void setOnConfirmClickListener(InputNotebookInfoDialog.OnConfirmClickListener onConfirmClickListener) {
    this.onConfirmClickListener = onConfirmClickListener;
  }

  public void setOnUpdateNewNotebookListener(OnUpdateNewNotebookListener onUpdateNewNotebookListener) {
    this.onUpdateNewNotebookListener = onUpdateNewNotebookListener;
  }

  public interface OnConfirmClickListener {
    void confirm(InputNotebookInfoDialog dialog);
  }

  public interface OnCancelClickListener {
    void doIfCanceled(InputNotebookInfoDialog dialog);
  }

  public interface OnUpdateNewNotebookListener {
    void update(Notebook newNotebook);
  }
}
