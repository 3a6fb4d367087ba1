/*
 * Robolectric tests of ShareNoteActivity, which draws a note as an image and saves or shares it.
 * share() stores the markdown preference, opens MainActivity, types the title and content, clicks
 * share, and builds ShareNoteActivity from the intent it sent, keeping that intent in shareIntent.
 * The image tests count pixels that differ from the background with ink(), in strips laid out in
 * multiples of t. The save and share tests answer the storage permission request through answer()
 * before checking the files or intents.
 */
package com.welritec.roughtyper.sharenote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.text.Editable;
import android.widget.EditText;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.welritec.roughtyper.MainActivity;
import com.welritec.roughtyper.R;
import com.welritec.roughtyper.Snackbars;

import io.noties.markwon.core.spans.HeadingSpan;
import io.noties.markwon.core.spans.StrongEmphasisSpan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShareNoteTest {

    private final Application app = RuntimeEnvironment.getApplication();
    // 15dp: the unit EditToBitmap lays the box and the tail out in
    private final int t = Math.round(15 * app.getResources().getDisplayMetrics().density);
    // a device has a DCIM folder; Robolectric's external storage does not until it is made
    private final File dcim = new File(Environment.getExternalStorageDirectory(), "DCIM");
    /**
     * Set by each share() call; the plain-note test builds a second activity from the same intent.
     */
    private Intent shareIntent;

    // types the note in MainActivity's editor and opens its share item
    private ShareNoteActivity share(boolean markdown, String title, String content) {
        Snackbars.forgetEarlierTests();
        // Committed synchronously, so MainActivity reads it when it is built.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("is_default_md_note", markdown).commit();
        Intent i = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, i).setup().get();
        ((EditText) main.findViewById(R.id.editor_title_editText)).setText(title);
        ((EditText) main.findViewById(R.id.editor_content)).setText(content);
        shadowOf(main).clickMenuItem(R.id.action_share);
        shareIntent = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(ShareNoteActivity.class, shareIntent).setup().get();
    }

    // the user's answer to the system's permission dialog
    private void answer(ShareNoteActivity a, int result) {
        PermissionsRequest r = shadowOf(a).getLastRequestedPermission();
        a.onRequestPermissionsResult(r.requestCode, r.requestedPermissions, new int[]{result});
        // Runs what the result posted, such as the toast, snackbar or chooser.
        shadowOf(Looper.getMainLooper()).idle();
    }

    // pixels of the rectangle unlike the background (top left corner)
    private static int ink(Bitmap b, int x0, int y0, int x1, int y1) {
        // Counts the pixels in the half-open box x0..x1 by y0..y1 that differ from pixel (0,0),
        // which is taken as the background; for example, (t-1, h/2, t+2, h/2+1) checks a strip 3
        // px wide and 1 px high around x = t.
        int w = x1 - x0, h = y1 - y0, n = 0;
        int[] px = new int[w * h];
        b.getPixels(px, 0, w, x0, y0, w, h);
        for (int p : px) if (p != b.getPixel(0, 0)) n++;
        return n;
    }

    @Test
    public void markdownNoteIsRenderedByMarkwonInsideTheBox() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("share_font_size", "24").commit();
        ShareNoteActivity a = share(true, "标题", "# 大标题\n\n**粗体**和普通文字");

        EditText preview = a.findViewById(R.id.img_markdown_preview);
        Editable text = preview.getText();
        // Markwon rendering removes the markers and leaves spans in their place.
        assertFalse(text.toString().contains("**") || text.toString().contains("#"));
        assertEquals(1, text.getSpans(0, text.length(), StrongEmphasisSpan.class).length);
        assertEquals(1, text.getSpans(0, text.length(), HeadingSpan.class).length);
        assertEquals(24 * app.getResources().getDisplayMetrics().scaledDensity, preview.getTextSize(), 0.01);

        Bitmap b = a.getBitmap();
        // box on by default: the preview's height plus 10T
        assertEquals(preview.getMeasuredHeight() + 10 * t, b.getHeight());
        // The inner area, inset 2t at the sides, 4t at the top and 5t at the bottom, must hold the
        // drawn text.
        assertTrue(ink(b, 2 * t, 4 * t, b.getWidth() - 2 * t, b.getHeight() - 5 * t) > 100);
        // A strip around x = t at mid height meets the box's left side.
        assertTrue(ink(b, t - 1, b.getHeight() / 2, t + 2, b.getHeight() / 2 + 1) > 0);
    }

    @Test
    public void plainNoteImageFollowsTheBoxAndTailSettings() {
        ShareNoteActivity boxed = share(false, "标题", "第一行\n第二行");
        // Index 2 of "NoteArray" marks the note kind, "plain" when markdown is off.
        assertEquals("plain", shareIntent.getStringArrayExtra("NoteArray")[2]);
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("outbox", false).putString("tail", "").commit();
        // Built after the settings change, so this image has no box and no tail, while boxed keeps
        // the settings it read when it was created.
        Bitmap bare = Robolectric.buildActivity(ShareNoteActivity.class, shareIntent).setup().get().getBitmap();
        Bitmap b = boxed.getBitmap();

        assertTrue(ink(b, 2 * t, 4 * t, b.getWidth() - 2 * t, b.getHeight() - 5 * t) > 100);
        // Turning the box off saves 2t of height.
        assertEquals(bare.getHeight() + 2 * t, b.getHeight());
        // the box's left side and the tail text are drawn only when the settings ask
        assertTrue(ink(b, t - 1, b.getHeight() / 2, t + 2, b.getHeight() / 2 + 1) > 0);
        assertEquals(0, ink(bare, t - 1, bare.getHeight() / 2, t + 2, bare.getHeight() / 2 + 1));
        // The bottom 3t band holds the tail text only in the boxed image.
        assertTrue(ink(b, t, b.getHeight() - 3 * t, b.getWidth() - t, b.getHeight()) > 0);
        assertEquals(0, ink(bare, t, bare.getHeight() - 3 * t, bare.getWidth() - t, bare.getHeight()));
    }

    @Test
    public void saveWritesADecodablePngIntoDcimRoughTyper() throws Exception {
        // mkdir succeeding shows DCIM did not exist before this test.
        assertTrue(dcim.mkdir());
        ShareNoteActivity a = share(false, "标题", "正文");
        shadowOf(a).clickMenuItem(R.id.save_menu_share_page);
        answer(a, PackageManager.PERMISSION_GRANTED);

        File[] files = new File(dcim, "RoughTyper").listFiles();
        assertEquals(1, files.length);
        // The name is fourteen digits plus ".png".
        assertTrue(files[0].getName().matches("\\d{14}\\.png"));
        assertEquals("保存成功" + files[0].getPath(), ShadowToast.getTextOfLatestToast());
        try (FileInputStream in = new FileInputStream(files[0])) {
            // PNG is lossless, so the decoded file must match the on-screen bitmap pixel for
            // pixel.
            assertTrue(BitmapFactory.decodeStream(in).sameAs(a.getBitmap()));
        }
    }

    @Test
    public void shareStartsAChooserWithTheImagesFileProviderUri() throws Exception {
        assertTrue(dcim.mkdir());
        ComponentName gallery = new ComponentName("com.example.gallery", "com.example.gallery.ShareActivity");
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("image/*");
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        pm.addActivityIfNotPresent(gallery);
        pm.addIntentFilterForActivity(gallery, filter);

        ShareNoteActivity a = share(true, "标题", "**分享**");
        shadowOf(a).clickMenuItem(R.id.share_menu_share_page);
        answer(a, PackageManager.PERMISSION_GRANTED);

        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent target = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The wrapped intent is addressed to the registered activity.
        assertEquals(gallery, target.getComponent());
        Uri uri = target.getParcelableExtra(Intent.EXTRA_STREAM);
        // The image is written to DCIM/RoughTyper/.share_temp.png and exposed through the app's
        // FileProvider authority.
        assertEquals("content://com.welritec.roughtyper.fileProvider/external/DCIM/RoughTyper/.share_temp.png",
                uri.toString());
        // Reading through the content resolver gives back the same pixels.
        Bitmap shared = BitmapFactory.decodeStream(app.getContentResolver().openInputStream(uri));
        assertTrue(shared.sameAs(a.getBitmap()));
    }

    @Test
    public void refusedPermissionSavesNothingAndSaysWhy() {
        assertTrue(dcim.mkdir());
        ShareNoteActivity a = share(false, "标题", "正文");
        shadowOf(a).clickMenuItem(R.id.save_menu_share_page);
        answer(a, PackageManager.PERMISSION_DENIED);

        TextView bar = a.getWindow().getDecorView().findViewById(com.google.android.material.R.id.snackbar_text);
        assertEquals("无储存写入权限，无法保存图片。", bar.getText().toString());
        // A refusal never creates the RoughTyper folder.
        assertFalse(new File(dcim, "RoughTyper").exists());
    }
}
