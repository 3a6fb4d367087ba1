/*
 * Handles a long press on a notebook chip by showing a popup menu anchored to that chip, then
 * routes the chosen entry back to the main activity reached through the stored listener. Deleting
 * goes ahead only when the database reports no notes in the notebook; updating is passed on
 * directly.
 */
package com.welritec.roughtyper;

import android.util.Log;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.PopupMenu;

import com.google.android.material.snackbar.Snackbar;
import com.welritec.roughtyper.ui.books.BookChip;

class BookChipLongClickListener implements View.OnLongClickListener {
        /**
         * Its activity field supplies the popup's context, the database controller, the drawer for
         * the snackbar, and the delete and update handlers.
         */
        MainActivity.MyOnBookClickListener listener;
        /**
         * The pressed chip anchors the popup, and its bookId and bookName identify the notebook
         * the menu acts on.
         */
        BookChip bookChip;

        BookChipLongClickListener(MainActivity.MyOnBookClickListener listener, BookChip bookChip) {
            this.listener = listener;
            this.bookChip = bookChip;
        }

        @Override
        public boolean onLongClick(View v) {

            Log.d("MainActivity", "onLongClick: BookChip 捕获的长按事件：");


            PopupMenu popupMenu = new PopupMenu(listener.activity, bookChip);
            popupMenu.inflate(R.menu.book_chip_longclick_menu);
            popupMenu.show();
            //事件响应监听器
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    if (item.getItemId() == R.id.delete_this_book) {
                        //如果笔记本内不为空，则给出提示
                        // A notebook is deleted only when it holds no notes. Otherwise a snackbar
                        // shows the note count and the notebook name.
                        if (listener.activity.dbController.getNoteCount(bookChip.bookId) > 0) {
                            Snackbar.make(listener.activity.drawer, "笔记本不为空，不可删除" + listener.activity.dbController.getNoteCount(bookChip.bookId)+bookChip.bookName, Snackbar.LENGTH_LONG).show();
                        }
                        else {
                            // The pressed view v is passed on along with the chip.
                            listener.activity.onDeleteNotebook(bookChip,v);
                        }
                    }
                    else  if(item.getItemId() == R.id.update_this_book){
                        listener.activity.onUpdateNotebook(bookChip,v);

                    }

                    return false;
                }
            });
            // Returning true consumes the long press, so no ordinary click fires after it.
            return true;
        }
    }
