/*
 * Robolectric tests that drive MainActivity and SettingsActivity the way a user would. launch
 * builds MainActivity from the launcher intent before each test. openSettings clicks the menu
 * item, builds the SettingsActivity that main asked for, and stops main; backToMain reverses this.
 * The helpers row, answerPermission, confirm and snackbar each settle the main looper before or
 * after acting, so the preference rows, permission requests, dialogs and snackbars are read only
 * after their posted work has run. The tests cover preference defaults, backup and restore of the
 * database folder on external storage, the feedback mail intent, and the skip-line setting's
 * effect in the editor.
 */
package com.welritec.roughtyper.settings;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.welritec.roughtyper.MainActivity;
import com.welritec.roughtyper.R;
import com.welritec.roughtyper.Snackbars;
import com.welritec.roughtyper.db.DbController;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private Application app;
    private ActivityController<MainActivity> mainCtl;
    private MainActivity main;
    private SettingsActivity settings;
    private EditText content;

    @Before
    public void launch() {
        Snackbars.forgetEarlierTests();
        app = RuntimeEnvironment.getApplication();
        // The package's launch intent starts MainActivity as the launcher would.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        mainCtl = Robolectric.buildActivity(MainActivity.class, launch).setup();
        main = mainCtl.get();
        content = main.findViewById(R.id.editor_content);
    }

    /** The settings screen covers the main screen, which stops as on a device. */
    private void openSettings() {
        shadowOf(main).clickMenuItem(R.id.action_settings);
        // Robolectric only records the intent that main started, so the settings activity is built
        // from it here.
        settings = Robolectric.buildActivity(SettingsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // Main is stopped while settings covers it, so on return it goes through restart and
        // resume.
        mainCtl.pause().stop();
        idle();
    }

    private void backToMain() {
        settings.finish();
        mainCtl.restart().resume();
        idle();
    }

    @Test
    public void backupCopiesTheDatabasesFolderAfterPermissionAndConfirmation() {
        // Each key the code reads is a preference; the defaults are stored with the code's type
        String[] keys = {"is_default_md_note", "is_auto_indent", "is_skip_line", "indent_type", "share_font_size",
                "tail", "outbox", "latex-switch", "user-server-dav", "user-name-dav", "password-dav",
                "my-button-preference", "my-local-backup-preference", "feedback"};
        // Only the first eight keys have a stored default; for the rest the loop checks only that
        // the preference exists.
        Object[] defaults = {false, true, true, "　　", "15", "来自竹简笔记", true, false};
        openSettings();
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(app);
        for (int i = 0; i < keys.length; i++) {
            assertNotNull(keys[i], fragment().findPreference(keys[i]));
            // getAll keeps each value's stored type, so a default saved as the String "false"
            // would not equal Boolean false.
            if (i < defaults.length) assertEquals(keys[i], defaults[i], sp.getAll().get(keys[i]));
        }

        row("my-local-backup-preference").findViewById(R.id.record_backup_to_SD_button).performClick();
        // No permission has been granted yet, so the click must request it first; the grant then
        // leads to the confirmation dialog.
        answerPermission(PackageManager.PERMISSION_GRANTED);
        confirm();

        assertEquals("备份成功", snackbar());
        File backup = new File(Environment.getExternalStorageDirectory(), "backup/com.welritec.roughtyper");
        String[] names = backup.list();
        Arrays.sort(names);
        // The whole databases folder is copied: the "notebooks" file together with its -shm and
        // -wal companions.
        assertArrayEquals(new String[]{"notebooks", "notebooks-shm", "notebooks-wal"}, names);
        assertEquals(app.getDatabasePath("notebooks").length(), new File(backup, "notebooks").length());
    }

    @Test
    public void readBackupBringsBackTheBackedUpNoteAndRestarts() {
        // Granting up front means no request is made, and the click goes straight to the dialog.
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        content.getText().insert(0, "备份前的正文");
        openSettings();
        row("my-local-backup-preference").findViewById(R.id.record_backup_to_SD_button).performClick();
        confirm();
        assertEquals("备份成功", snackbar());
        // Id of the note typed above, kept for reading the database after the restore.
        long id = main.getCurrentNote().id;
        backToMain();
        content.setText("备份后的正文");
        // The edit reaches the table at once, so the restore below must really replace the file.
        assertEquals("备份后的正文", DbController.getInstance().getNoteById(id).Content);

        openSettings();
        row("my-local-backup-preference").findViewById(R.id.record_read_from_SD_button).performClick();
        confirm();

        assertEquals("从备份恢复成功", snackbar());
        assertEquals("备份前的正文", content.getText().toString());
        // Clears the session cache so the note is read from the restored file, not from memory.
        DbController.getInstance().getmDaoSession().clear();
        assertEquals("备份前的正文", DbController.getInstance().getNoteById(id).Content);
        // After restoring, the app starts MainActivity again.
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void readBackupWithoutPermissionOrWithoutABackupFails() {
        content.getText().insert(0, "没有备份的笔记");
        openSettings();
        View readBtn = row("my-local-backup-preference").findViewById(R.id.record_read_from_SD_button);
        readBtn.performClick();
        answerPermission(PackageManager.PERMISSION_DENIED);
        assertEquals("没有储存权限，请授权后重试。", snackbar());
        // A refused permission stops before any confirmation dialog is built.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        readBtn.performClick();
        confirm();

        // Each test starts with empty external storage, so no backup exists and the restore fails,
        // leaving the note as it was.
        assertEquals("从备份恢复失败，请重试。", snackbar());
        assertEquals("没有备份的笔记", content.getText().toString());
        assertEquals("没有备份的笔记", DbController.getInstance().getNoteById(main.getCurrentNote().id).Content);
    }

    @Test
    public void feedbackStartsAMailChooser() {
        openSettings();
        row("feedback").performClick();

        Intent chooser = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("请选择邮件应用以发送反馈邮件", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:feedback@mail.example", mail.getDataString());
        assertEquals("对竹简笔记的反馈与建议", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("我遇到的问题：\n\n\n\n能否复现(复现此问题的详细步骤)：\n\n\n\n我的改进建议、吐槽：\n\n\n\n",
                mail.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void tappingSkipLineChangesEnterInThePlainNote() {
        content.getText().insert(0, "一");
        content.getText().insert(content.length(), "\n");
        assertEquals("一\n\n　　", content.getText().toString());

        openSettings();
        // Clicking the switch row flips the stored value from its default true to false and shows
        // a toast.
        row("is_skip_line").performClick();
        idle();
        assertEquals(false, PreferenceManager.getDefaultSharedPreferences(app).getBoolean("is_skip_line", true));
        assertEquals("点击了\"换行时空一行\"按钮", ShadowToast.getTextOfLatestToast());

        // Main takes the new value only once it runs again.
        backToMain();
        content.getText().insert(content.length(), "二");
        content.getText().insert(content.length(), "\n");
        assertEquals("一\n\n　　二\n　　", content.getText().toString());
    }

    private SettingsActivity.SettingsFragment fragment() {
        return (SettingsActivity.SettingsFragment) settings.getSupportFragmentManager().findFragmentById(R.id.settings);
    }

    /** Scrolls the preference list to the row of this key and returns the bound row. */
    private View row(String key) {
        RecyclerView list = fragment().getListView();
        // The preference adapter maps a key to its row position.
        int position = ((PreferenceGroup.PreferencePositionCallback) list.getAdapter()).getPreferenceAdapterPosition(key);
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // Without the idle above, the scrolled row may not be laid out yet, and the view holder
        // could be null.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private void answerPermission(int grant) {
        idle();
        PermissionsRequest request = shadowOf(settings).getLastRequestedPermission();
        // Exactly one permission is expected in the request.
        assertArrayEquals(new String[]{WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
        // Robolectric shows no system dialog, so the answer is handed to the activity directly.
        settings.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{grant});
        idle();
    }

    private void confirm() {
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The latest dialog is the confirmation, and its positive button runs the backup or
        // restore.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Text of the Snackbar shown now; lets it time out so the next one is read alone. */
    private String snackbar() {
        idle();
        TextView text = settings.getWindow().getDecorView().findViewById(com.google.android.material.R.id.snackbar_text);
        // Gives null when no snackbar is on the settings window.
        String shown = text == null ? null : text.getText().toString();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        return shown;
    }

    private static void idle() {
        // Runs every task queued on the main looper up to the current time.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
