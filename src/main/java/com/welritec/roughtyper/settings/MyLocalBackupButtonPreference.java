/*
 * Provides a settings row with two buttons: one writes a local backup to storage and one restores
 * from it. When the row is bound, onBindViewHolder looks up both buttons and a shared progress bar
 * in the widget layout and attaches a listener to each. Each listener first asks PermissionUtil
 * for storage permission through the settings activity held by MyApplication. If permission is
 * granted it shows a confirmation dialog; if not, it shows a Snackbar. Confirming calls
 * LocalBackupManager and reports its boolean result, and the restore path then reloads the
 * database-backed state and restarts the app.
 */
package com.welritec.roughtyper.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.widget.AppCompatButton;
import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import com.google.android.material.snackbar.Snackbar;
import com.welritec.roughtyper.MyApplication;
import com.welritec.roughtyper.R;
import com.welritec.roughtyper.Utils.PermissionUtil;
import com.welritec.roughtyper.backupandsync.LocalBackupManager;

public class MyLocalBackupButtonPreference extends Preference {
    /**
     * Set on each bind and null before the first one, so this getter and the one below return null
     * until the row has been displayed.
     */
    private AppCompatButton BackupBtn;
    private ProgressBar progressBar;

    public AppCompatButton getBackupBtn() {
        return BackupBtn;
    }

    private AppCompatButton readBackupBtn;

    public AppCompatButton getReadBackupBtn() {
        return readBackupBtn;
    }

    public MyLocalBackupButtonPreference(Context context, AttributeSet attributeSet, int i) {
        super(context, attributeSet, i);
    }

    /**
     * Inflation from preference XML uses this two-argument form, and it sets the widget layout
     * that supplies the two buttons and the progress bar looked up in onBindViewHolder.
     */
    public MyLocalBackupButtonPreference(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        setWidgetLayoutResource(R.layout.my_backup_button_in_settings);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {

        super.onBindViewHolder(holder);
        // The row itself is made non-clickable so that taps act through the two buttons instead of
        // firing the preference's own click handling.
        holder.itemView.setClickable(false);
        holder.setDividerAllowedAbove(false);
        holder.setDividerAllowedBelow(true);
        // The lookups repeat on every bind, so the fields and listeners always belong to the most
        // recently bound holder.
        BackupBtn = (AppCompatButton) holder.findViewById(R.id.record_backup_to_SD_button);
        readBackupBtn = (AppCompatButton) holder.findViewById(R.id.record_read_from_SD_button);
        progressBar = (ProgressBar) holder.findViewById(R.id.backup_progressBar);


        BackupBtn.setClickable(true);
        readBackupBtn.setClickable(true);


        // Both listeners get the same progress bar instance, so backup and restore show progress
        // in one place.
        BackupBtn.setOnClickListener(new MyOnClickBackupBtn(progressBar));
        readBackupBtn.setOnClickListener(new MyOnClickReadBackupBtn(progressBar));
    }

    class MyOnClickBackupBtn implements View.OnClickListener {
        ProgressBar progressBar;

        public MyOnClickBackupBtn(ProgressBar progressBar) {
            this.progressBar = progressBar;
        }

        @Override
        public void onClick(View view) {
            // The helper is built on the activity registered in MyApplication, not on the view's
            // context; the first lambda runs when permission is granted and the second when it is
            // denied.
            PermissionUtil permissionUtil = new PermissionUtil(MyApplication.getApplication().getSettingsActivity());
            permissionUtil.requestStoragePermission(
                    () -> {
                        AlertDialog myAlertDialog = new AlertDialog.Builder(view.getContext())
                                .setTitle("确定")
                                .setMessage("确定要备份到储存空间吗?这将覆盖之前的备份。")
                                .setPositiveButton("确定",
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                progressBar.setVisibility(View.VISIBLE);
                                                // backup() returns a boolean that selects the
                                                // success or failure Snackbar, and the progress bar
                                                // is hidden again on both branches.
                                                LocalBackupManager localBackupManager = new LocalBackupManager(getContext());
                                                if (localBackupManager.backup()) {
                                                    Snackbar.make(view.getRootView(), "备份成功", Snackbar.LENGTH_LONG).show();
                                                } else {
                                                    Snackbar.make(view.getRootView(), "备份失败，请重试。", Snackbar.LENGTH_LONG).show();
                                                }
                                                progressBar.setVisibility(View.GONE);
                                            }
                                        })
                                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        dialogInterface.dismiss();
                                    }
                                })
                                .create();
                        // The dialog is shown before its buttons are styled, because
                        // AlertDialog.getButton returns null until the dialog has been shown.
                        myAlertDialog.show();
                        final Context context = MyApplication.getContext();
                        myAlertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setBackgroundColor(context.getColor(R.color.transparent));
                        myAlertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setBackgroundColor(context.getColor(R.color.transparent));
                        myAlertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(context.getColor(R.color.colorAccent));
                        myAlertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(context.getColor(R.color.colorAccent));
                        myAlertDialog.setIcon(null);
                    },
                    () -> {
                        Snackbar.make(view.getRootView(), "没有储存权限，请授权后重试。", Snackbar.LENGTH_LONG).show();
                    }
            );

        }
    }

    class MyOnClickReadBackupBtn implements View.OnClickListener {
        ProgressBar progressBar;

        public MyOnClickReadBackupBtn(ProgressBar progressBar) {
            this.progressBar = progressBar;
        }

        @Override
        public void onClick(View view) {
            // This follows the same permission, dialog and styling steps as the backup listener;
            // only the message and the action on confirmation differ.
            PermissionUtil permissionUtil = new PermissionUtil(MyApplication.getApplication().getSettingsActivity());
            permissionUtil.requestStoragePermission(
                    () -> {
                        AlertDialog myAlertDialog = new AlertDialog.Builder(view.getContext())
                                .setTitle("确定")
                                .setMessage("确定要读取备份吗?如果有未备份的新内容，这些内容将被丢弃。")
                                .setPositiveButton("确定",
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                progressBar.setVisibility(View.VISIBLE);
                                                LocalBackupManager localBackupManager = new LocalBackupManager(getContext());
                                                // readBackup() returns a boolean that selects the
                                                // Snackbar message, but the reload steps that follow
                                                // run whichever result it returns.
                                                if (localBackupManager.readBackup()) {
                                                    Snackbar.make(view.getRootView(), "从备份恢复成功", Snackbar.LENGTH_LONG).show();
                                                } else {
                                                    Snackbar.make(view.getRootView(), "从备份恢复失败，请重试。", Snackbar.LENGTH_LONG).show();
                                                }
                                                progressBar.setVisibility(View.GONE);
                                                // 重启以重新读取数据
                                                MyApplication.getApplication().initDbController();
                                                MyApplication.getApplication().getMainActivity().readLastDataOnCreate();
                                                MyApplication.getApplication().getEditorFragmentNew().initEditorFromDb();
                                                MyApplication.getApplication().restartApp();

                                            }
                                        })
                                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        dialogInterface.dismiss();
                                    }
                                })
                                .create();
                        // As with backup, the buttons exist only after show(), so styling has to
                        // come after it.
                        myAlertDialog.show();
                        final Context context = MyApplication.getContext();
                        myAlertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setBackgroundColor(context.getColor(R.color.transparent));
                        myAlertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setBackgroundColor(context.getColor(R.color.transparent));
                        myAlertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(context.getColor(R.color.colorAccent));
                        myAlertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(context.getColor(R.color.colorAccent));
                        myAlertDialog.setIcon(null);
                    },
                    () -> {
                        Snackbar.make(view.getRootView(), "没有储存权限，请授权后重试。", Snackbar.LENGTH_LONG).show();
                    }
            );

        }
    }
}
