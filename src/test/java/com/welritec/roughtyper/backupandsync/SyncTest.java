/*
 * WebDAV backup and restore tests driven from the settings screen. They run against a server that
 * a shell script starts once per class and whose storage directory the tests read and change
 * directly. Each test stores the server URL and credentials as preferences, then starts
 * MainActivity and edits a note. sync() opens SettingsActivity through the menu, scrolls to the
 * sync row and taps upload or download, confirming a download. It waits for the progress bar to
 * hide, returns the Snackbar text and brings MainActivity back. Before each test the backup folder
 * is emptied so results do not mix.
 */
package com.welritec.roughtyper.backupandsync;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.welritec.roughtyper.MainActivity;
import com.welritec.roughtyper.R;
import com.welritec.roughtyper.Snackbars;
import com.welritec.roughtyper.db.DbController;
import com.welritec.roughtyper.settings.SettingsActivity;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.stream.Stream;

/** WebDAV sync from the settings screen against the local server of .ci/webdav.sh. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {

    /**
     * The server's storage root comes from WEBDAV_DIR, with a /tmp default when it is unset.
     */
    private static final File DAV_DIR = new File(System.getenv().getOrDefault("WEBDAV_DIR", "/tmp/roughtyper-webdav"));
    /**
     * Uploaded backups appear here in the server's storage, one subfolder per backup.
     */
    private static final File BACKUP = new File(DAV_DIR, "root/dav/竹简笔记/backup");
    /**
     * Set once by startServer and shared by every test in the class.
     */
    private static String url;

    private Application app;
    private ActivityController<MainActivity> mainCtl;
    private MainActivity main;

    @BeforeClass
    public static void startServer() throws Exception {
        Process p = new ProcessBuilder("bash", ".ci/webdav.sh", "start")
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        // The script prints the server URL on standard output. Reading to end of stream waits for
        // it to close, and the exit code is checked afterwards.
        url = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
        assertEquals("webdav.sh start failed", 0, p.waitFor());
    }

    @AfterClass
    public static void stopServer() throws Exception {
        new ProcessBuilder("bash", ".ci/webdav.sh", "stop").inheritIO().start().waitFor();
    }

    @Before
    public void emptyBackups() throws Exception {
        if (BACKUP.isDirectory()) {
            try (Stream<Path> all = Files.walk(BACKUP.toPath())) {
                // Reverse path order removes files before their folders. The filter keeps BACKUP
                // itself.
                all.sorted(Comparator.reverseOrder()).filter(p -> !p.equals(BACKUP.toPath())).forEach(p -> p.toFile().delete());
            }
        }
    }

    @Test
    public void uploadThenDownloadRestoresAChangedNote() throws Exception {
        launch("roughtyper", "secret");
        EditText content = main.findViewById(R.id.editor_content);
        content.setText("上传时的正文");
        long id = main.getCurrentNote().id;

        assertEquals("上传成功", sync(R.id.record_upload_button));
        String[] backups = BACKUP.list();
        assertEquals(1, backups.length);
        // The folder name is 14 digits of time followed by the note count.
        assertTrue(backups[0], backups[0].matches("\\d{14} - 共有文章1篇"));
        String[] files = new File(BACKUP, backups[0]).list();
        Arrays.sort(files);
        // The backup holds the database file together with its -shm and -wal companions.
        assertArrayEquals(new String[]{"notebooks", "notebooks-shm", "notebooks-wal"}, files);

        content.setText("改过的正文");
        // The edit is saved at once, so the download below must overwrite a changed row.
        assertEquals("改过的正文", DbController.getInstance().getNoteById(id).Content);

        assertEquals("下载成功", sync(R.id.record_download_button));
        assertEquals("上传时的正文", content.getText().toString());
        assertEquals("上传时的正文", DbController.getInstance().getNoteById(id).Content);
        Intent restart = shadowOf(app).getNextStartedActivity();
        // After a download, MainActivity is expected to be started again.
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
    }

    @Test
    public void downloadTakesTheNewestOfTwoBackupsWhateverTheServerOrder() throws Exception {
        launch("roughtyper", "secret");
        ((EditText) main.findViewById(R.id.editor_content)).setText("第一篇");
        assertEquals("上传成功", sync(R.id.record_upload_button));
        Thread.sleep(1000);     // the next backup folder is named a second later
        // The fab opens a second note, so the second backup holds two notes.
        main.findViewById(R.id.fab).performClick();
        ((EditText) main.findViewById(R.id.editor_content)).setText("第二篇");
        long second = main.getCurrentNote().id;
        assertEquals("上传成功", sync(R.id.record_upload_button));
        // The server's listing now shows the older backup last, so a download that took the last
        // listed entry would restore the wrong one.
        listOlderBackupLast();

        ((EditText) main.findViewById(R.id.editor_content)).setText("改过的第二篇");
        assertEquals("下载成功", sync(R.id.record_download_button));
        assertEquals(2, DbController.getInstance().getNoteCount());
        // The second note comes back with its uploaded text, which only the newer backup holds.
        assertEquals("第二篇", DbController.getInstance().getNoteById(second).Content);
    }

    @Test
    public void downloadOfABackupLackingOneDatabaseFileFails() throws Exception {
        launch("roughtyper", "secret");
        ((EditText) main.findViewById(R.id.editor_content)).setText("上传时的正文");
        assertEquals("上传成功", sync(R.id.record_upload_button));
        File backup = BACKUP.listFiles()[0];
        // Renaming -shm to -journal leaves the backup without one of the three expected files,
        // while the folder keeps the same number of entries.
        Files.move(new File(backup, "notebooks-shm").toPath(), new File(backup, "notebooks-journal").toPath());

        ((EditText) main.findViewById(R.id.editor_content)).setText("改过的正文");
        assertEquals("下载失败", sync(R.id.record_download_button));
        // The failed download leaves the local edit as it was.
        assertEquals("改过的正文", DbController.getInstance().getNoteById(main.getCurrentNote().id).Content);
    }

    @Test
    public void emptyAccountShowsAToastAndSendsNothing() throws Exception {
        launch("", "secret");
        File log = new File(DAV_DIR, "logs/access.log");
        // The access log length before the tap. It is unchanged afterwards only if no request
        // reached the server.
        long logged = log.length();

        View row = syncRow(openSettings());
        row.findViewById(R.id.record_upload_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("请设置账号", ShadowToast.getTextOfLatestToast());
        // The progress bar stays hidden when the account check stops the upload.
        assertEquals(View.GONE, row.findViewById(R.id.progressBar).getVisibility());
        assertEquals(logged, log.length());
    }

    @Test
    public void wrongPasswordShowsTheFailureSnackbar() throws Exception {
        launch("roughtyper", "wrong");
        String[] before = BACKUP.list();
        assertEquals("上传失败", sync(R.id.record_upload_button));
        // A rejected login adds no backup folder.
        assertArrayEquals(before, BACKUP.list());
    }

    private void launch(String user, String password) {
        Snackbars.forgetEarlierTests();
        app = RuntimeEnvironment.getApplication();
        // The keys that the sync code reads for the server URL, user name and password.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("user-server-dav", url)
                .putString("user-name-dav", user).putString("password-dav", password).commit();
        Intent i = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        mainCtl = Robolectric.buildActivity(MainActivity.class, i).setup();
        main = mainCtl.get();
    }

    private SettingsActivity openSettings() {
        shadowOf(main).clickMenuItem(R.id.action_settings);
        Intent started = shadowOf(main).getNextStartedActivity();
        // The editor is paused and stopped, as it would be when SettingsActivity starts in front
        // of it.
        mainCtl.pause().stop();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, started).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return settings;
    }

    /** Opens the settings, taps upload or download (and confirms it), returns its Snackbar and goes back. */
    private String sync(int button) throws InterruptedException {
        SettingsActivity settings = openSettings();
        View row = syncRow(settings);
        row.findViewById(button).performClick();
        if (button == R.id.record_download_button) {
            // A download asks for confirmation first, and the positive button starts it.
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();    // the dialog posts its button click
        }
        waitUntilGone(row.findViewById(R.id.progressBar));
        String shown = snackbar(settings);
        settings.finish();
        // Restarting and resuming the editor runs its return-to-foreground path, as pressing back
        // would.
        mainCtl.restart().resume();     // back to the editor
        return shown;
    }

    /**
     * Apache lists a folder in the order its file system reads it. Renames the newer backup to other later
     * times, re-adding the older one each time, until the listing shows the older backup last.
     */
    private static void listOlderBackupLast() throws Exception {
        String[] names = BACKUP.list();
        Arrays.sort(names);
        // The "away" path is outside BACKUP and serves as a parking place for the older folder
        // during renames.
        File older = new File(BACKUP, names[0]), newer = new File(BACKUP, names[1]), away = new File(DAV_DIR, "away");
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
        // The parse reads only the leading 14 digits and ignores the rest of the name.
        long time = format.parse(names[1]).getTime();
        for (int k = 1; k <= 40 && !lastListed().equals(older.getName()); k++) {
            // Each new name keeps the suffix after the 14 digits and moves k seconds past the
            // newer backup's time, so the newer one stays newest by name.
            File renamed = new File(BACKUP, format.format(time + k * 1000L) + names[1].substring(14));
            Files.move(older.toPath(), away.toPath());
            // The older folder goes back either before or after the rename, alternating with k.
            // This changes the order in which the two entries are written to the directory.
            if (k % 2 == 0) Files.move(away.toPath(), older.toPath());
            Files.move(newer.toPath(), renamed.toPath());
            if (k % 2 == 1) Files.move(away.toPath(), older.toPath());
            newer = renamed;
        }
        // Fails if 40 rounds never put the older backup last.
        assertEquals(older.getName(), lastListed());
    }

    private static String lastListed() {
        String[] listed = BACKUP.list();
        return listed[listed.length - 1];
    }

    /** Scrolls the settings list down to the sync row, as a user does, and returns the bound row. */
    private static View syncRow(SettingsActivity settings) {
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat)
                settings.getSupportFragmentManager().findFragmentById(R.id.settings);
        // Scrolling makes the RecyclerView bind the sync row, and idling lets the bind finish.
        fragment.scrollToPreference("my-button-preference");
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = fragment.getListView();
        // The buttons' parent is the row that also holds the progress bar.
        return (View) list.findViewById(R.id.record_upload_button).getParent();
    }

    /** SyncManager reports from its thread through a Handler on the main looper. */
    private static void waitUntilGone(View progressBar) throws InterruptedException {
        // Polls for up to 200 × 50 ms = 10 s. Each round idles the looper so messages posted from
        // the worker thread are handled.
        for (int i = 0; i < 200 && progressBar.getVisibility() != View.GONE; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // One last idle runs any message posted after the bar was hidden, such as the Snackbar.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, progressBar.getVisibility());
    }

    private static String snackbar(SettingsActivity settings) {
        TextView text = settings.getWindow().getDecorView()
                .findViewById(com.google.android.material.R.id.snackbar_text);
        // Returns null when no Snackbar was shown.
        return text == null ? null : text.getText().toString();
    }
}
