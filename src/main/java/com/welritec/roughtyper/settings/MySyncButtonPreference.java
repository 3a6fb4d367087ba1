/*
 * Provides a settings row with upload and download buttons for cloud sync. On bind it finds both
 * buttons and a progress bar, then attaches listeners. Upload starts at once, while download first
 * asks for confirmation in a dialog. Both hand SyncManager the progress bar and a MyHandler.
 * MyHandler runs a success runnable for message code 1 and a failure runnable for -1. The
 * runnables hide the progress bar and show a Snackbar, and a successful download also reloads data
 * and restarts the app.
 */
package com.welritec.roughtyper.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatButton;
import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import com.google.android.material.snackbar.Snackbar;
import com.welritec.roughtyper.MyApplication;
import com.welritec.roughtyper.R;
import com.welritec.roughtyper.backupandsync.SyncManager;

import java.lang.ref.WeakReference;

public class MySyncButtonPreference extends Preference {
    private AppCompatButton uploadBtn;

    public AppCompatButton getUploadBtn() {
        return uploadBtn;
    }

    private AppCompatButton downloadBtn;

    public AppCompatButton getDownloadBtn() {
        return downloadBtn;
    }

    private ProgressBar progressBar;

    /**
     * Delegates with a default style attribute of 0, so both constructors set the widget layout.
     */
    public MySyncButtonPreference(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }


    public MySyncButtonPreference(Context context, AttributeSet attributeSet, int defaultAttrRes) {
        super(context, attributeSet, defaultAttrRes);
        setWidgetLayoutResource(R.layout.my_sycn_button_in_settings);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        holder.itemView.setClickable(false);
        holder.setDividerAllowedAbove(false);
        // Unlike the local backup row, this row allows no divider on either side.
        holder.setDividerAllowedBelow(false);
        uploadBtn = (AppCompatButton) holder.findViewById(R.id.record_upload_button);
        downloadBtn = (AppCompatButton) holder.findViewById(R.id.record_download_button);
        progressBar = (ProgressBar) holder.findViewById(R.id.progressBar);


        uploadBtn.setClickable(true);
        downloadBtn.setClickable(true);


        // The upload listener captures the settings activity at bind time, while the download
        // listener fetches it from MyApplication when clicked.
        uploadBtn.setOnClickListener(new MyOnClickUploadBtn(MyApplication.getApplication().getSettingsActivity(), progressBar));
        downloadBtn.setOnClickListener(new MyOnClickDownloadBtn(progressBar));

    }

    /**
     * Static nested class, so the listener holds no reference to the enclosing preference, only to
     * what is passed in.
     */
    static class MyOnClickUploadBtn implements View.OnClickListener {
        Activity activity;
        ProgressBar progressBar;

        public MyOnClickUploadBtn(Activity activity, ProgressBar progressBar) {
            this.activity = activity;
            this.progressBar = progressBar;
        }

        @Override
        public void onClick(View view) {

            progressBar.setVisibility(View.VISIBLE);
            SyncManager sync = new SyncManager(activity.getBaseContext());
            // The handler is created inside onClick on the UI thread, so it uses that thread's
            // looper, and its runnables can touch the progress bar and Snackbar.
            MyHandler myHandler = new MyHandler(activity, () -> {
                // success run
                progressBar.setVisibility(View.GONE);
                Snackbar.make(view.getRootView(), "上传成功", Snackbar.LENGTH_LONG).show();
            }, () -> {
                // fail run
                progressBar.setVisibility(View.GONE);

                Snackbar.make(view.getRootView(), "上传失败", Snackbar.LENGTH_LONG).show();
            });
            // The progress bar is made visible above and is passed to SyncManager as well; it is
            // hidden again only by one of the two runnables.
            sync.upload(progressBar, myHandler);
        }
    }

    static class MyOnClickDownloadBtn implements View.OnClickListener {
        ProgressBar progressBar;

        public MyOnClickDownloadBtn(ProgressBar progressBar) {
            this.progressBar = progressBar;
        }

        @Override
        public void onClick(View view) {
            AlertDialog myAlertDialog = new AlertDialog.Builder(view.getContext())
                    .setIcon(R.mipmap.ic_launcher)
                    .setTitle("确定")
                    .setMessage("确定要读取云端记录吗?这将覆盖未备份的内容。并且完成后将重启App。")
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            progressBar.setVisibility(View.VISIBLE);
                            // Both SyncManager and the handler use the settings activity
                            // registered in MyApplication rather than the view's context.
                            SyncManager sync = new SyncManager(MyApplication.getApplication().getSettingsActivity());

                            MyHandler myHandler = new MyHandler(MyApplication.getApplication().getSettingsActivity(), () -> {
                                // onSuccess run
                                progressBar.setVisibility(View.GONE);
                                Snackbar.make(view.getRootView(), "下载成功", Snackbar.LENGTH_LONG).show();

                                // 重启以重新读取数据
                                MyApplication.getApplication().initDbController();
                                MyApplication.getApplication().getMainActivity().readLastDataOnCreate();
                                MyApplication.getApplication().getEditorFragmentNew().initEditorFromDb();
                                MyApplication.getApplication().restartApp();
                            }, () -> {
                                // onFail run
                                progressBar.setVisibility(View.GONE);
                                Snackbar.make(view.getRootView(), "下载失败", Snackbar.LENGTH_LONG).show();

                            });
                            sync.getCloudFiles(progressBar, myHandler);
                        }
                    }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    }).create();
            // show() must come first, because getButton returns null until the dialog has been
            // shown.
            myAlertDialog.show();
            final Context context = MyApplication.getContext();
            myAlertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setBackgroundColor(context.getColor(R.color.transparent));
            myAlertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setBackgroundColor(context.getColor(R.color.transparent));
            myAlertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(context.getColor(R.color.colorAccent));
            myAlertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(context.getColor(R.color.colorAccent));
            myAlertDialog.setIcon(null);
        }
    }

    /**
     * The activity is held through a WeakReference, so a pending message does not keep it strongly
     * reachable.
     */
    static class MyHandler extends Handler {
        WeakReference<Activity> mActivity;
        Runnable successRun;
        Runnable failRun;

        MyHandler(Activity activity, Runnable successRun, Runnable failRun) {
            this.mActivity = new WeakReference<>(activity);
            this.successRun = successRun;
            this.failRun = failRun;
        }

        @Override
        public void handleMessage(@NonNull Message msg) {
            // Codes other than 1 and -1 fall through with no action.
            switch (msg.what) {
                case -1:
                    failRun.run();
                    break;
                case 1:
                    successRun.run();
                    break;
            }
        }
    }
}
