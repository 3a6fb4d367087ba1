/*
 * Turns a note passed in through the launching Intent into one bitmap that is previewed on screen
 * and can be saved to, or shared from, external storage. onCreate renders the note either as
 * Markdown through Markwon or as plain title and body EditTexts, hands the view to EditToBitmap,
 * and stores the result in the bitmap field. The options menu asks PermissionUtil for storage
 * access and then calls save, which writes that shared bitmap as a PNG under DCIM/RoughTyper.
 * syncLatex builds a tall screenshot of the Markdown preview in screen-sized strips with
 * PixelCopy, scrolling the ScrollView between strips, and replaces bitmap with the stitched
 * result.
 */
package com.welritec.roughtyper.sharenote;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.PixelCopy;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceManager;

import com.apkfuns.logutils.LogUtils;
import com.google.android.material.snackbar.Snackbar;
import com.welritec.roughtyper.R;
import com.welritec.roughtyper.Utils.DisplayUtils;
import com.welritec.roughtyper.Utils.PermissionUtil;
import com.welritec.roughtyper.Utils.ShareImageUtil;

import io.noties.markwon.AbstractMarkwonPlugin;
import io.noties.markwon.Markwon;
import io.noties.markwon.core.MarkwonTheme;
import io.noties.markwon.ext.strikethrough.StrikethroughPlugin;
import io.noties.markwon.ext.tasklist.TaskListPlugin;
import io.noties.markwon.html.HtmlPlugin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ShareNoteActivity extends AppCompatActivity {
    String TAG = "ShareNoteActivity";
    Toolbar toolbar;
    Markwon markwon;
    String[] mNoteArray;
    String type;
    EditText mdPreview;
    private boolean isLatexImageOn;

    /**
     * The image that save writes. It is set in onCreate, replaced by syncLatex's tail task, and
     * read through getBitmap.
     */
    Bitmap bitmap;

    ImageView imageView;
    ScrollView scrollView;

    final int GO = 1;

    // 是否已获得存储权限
    boolean havePermission = false;
    final boolean[] isGo = {false};


    public Bitmap getBitmap() {
        return bitmap;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_note);
        toolbar = findViewById(R.id.toolbar_share_page);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("保存为图片");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        // Index 0 holds the title and index 1 the body text. Index 2 holds the format type:
        // "markdown" selects the Markdown path and any other value selects the plain-text path.
        mNoteArray = getIntent().getStringArrayExtra("NoteArray");

        imageView = findViewById(R.id.img_saved_test);
        mdPreview = findViewById(R.id.img_markdown_preview);
        scrollView = findViewById(R.id.share_scroll_view);

        // The preference is stored as a string, so a value that is not a whole number makes
        // parseInt throw here.
        mdPreview.setTextSize(TypedValue.COMPLEX_UNIT_SP, Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getString("share_font_size", "15")));

        type = mNoteArray[2];

        // This is only true on API 26 and newer, the level that the PixelCopy-on-Window call in
        // syncLatex requires.
        isLatexImageOn = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getBoolean("latex-switch", false);

        markwon = Markwon
                .builder(getBaseContext())
                // 开启 Html 标签支持
                .usePlugin(HtmlPlugin.create())
                // 开启删除线支持
                .usePlugin(StrikethroughPlugin.create())
                // 自己调整主题颜色
                .usePlugin(new AbstractMarkwonPlugin() {
                    @Override
                    public void configureTheme(@NonNull MarkwonTheme.Builder builder) {
                        // Code spans get black text on the app's codeBG colour so they stay
                        // readable on the share image background.
                        builder.bulletWidth(18)
                                .headingBreakHeight(0)
                                .thematicBreakHeight(3)
                                .codeTextColor(Color.BLACK)
                                .codeBackgroundColor(getColor(R.color.codeBG));
                    }
                })
                // 支持多层 Task List
                .usePlugin(TaskListPlugin.create(getBaseContext()))
                .build();
        if (type.equals("markdown")) {
            // The preview cannot take focus and gets the share background, so the bitmap drawn
            // from it matches the image colour.
            mdPreview.setFocusable(false);
            mdPreview.setBackgroundColor(getColor(R.color.shareImgBg));
            markwon.setMarkdown(mdPreview, mNoteArray[1]);
            LogUtils.d("savedInstanceState 是否为 null? " + (savedInstanceState == null));
            // setMarkdown has already filled the view, so EditToBitmap draws the rendered spans.
            // The tail text defaults to 来自竹简笔记 and outbox defaults to true.
            bitmap = EditToBitmap.getBitmapFromMdString(this, getColor(R.color.shareImgBg), mdPreview,
                    PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getString("tail", "来自竹简笔记"),
                    PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getBoolean("outbox", true));
            imageView.setImageBitmap(bitmap);
            // Once the bitmap is captured, the live preview is hidden so only the ImageView shows
            // the result.
            mdPreview.setVisibility(View.GONE);
        } else {
            // 制作无Markdown格式文本的图片
            EditText titleView = createTitleEdit(mNoteArray[0]);
            EditText contentView = createContentEdit(mNoteArray[1]);

            bitmap = EditToBitmap.plainTextToBitmap(getBaseContext(), contentView, titleView,
                    PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getString("tail", "来自竹简笔记"),
                    PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getBoolean("outbox", true));
            imageView.setImageBitmap(bitmap);
        }

    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

private void syncLatex() {
    // api 26 以下不能截长图

    LogUtils.d("textEdit x, y, w, h: " + DisplayUtils.dpToPx(getBaseContext(), 30) + ", " + imageView.getHeight() + ", " + mdPreview.getWidth() + ", " + mdPreview.getHeight());
    // Receives the window coordinates of mdPreview, which are used only for logging here.
    int[] position = new int[2];

    int screenHeight = DisplayUtils.getHeightPixels(this);
    int indeedContentHeight = mdPreview.getHeight();
    // backHeight is the space above the content: toolbar, status bar and a 50 px margin.
    // contentStartHeight is the screen height left over for each captured strip.
    int backHeight = toolbar.getHeight() + DisplayUtils.getStatusBarHeight(this) + 50;
    int unDrawHeight = indeedContentHeight;
    // Strips start 30 dp from the left edge and span the screen width minus 30 dp on each side.
    int startX = DisplayUtils.dpToPx(getBaseContext(), 30);
    int contentWidth = DisplayUtils.getWidthPixels(this) - 2 * startX;
    int contentStartHeight = screenHeight - backHeight;
    mdPreview.getLocationInWindow(position);
    LogUtils.d("textEdit 在屏幕上的位置" + position[0] + ", " + position[1]
            + "\nToolbar高度+状态栏高度" + backHeight);
    LogUtils.d("总高度: " + indeedContentHeight);
    // longShot is the full-height canvas that the strips are stitched into, sized to the whole
    // preview.
    Bitmap longShot = Bitmap.createBitmap(mdPreview.getWidth(), mdPreview.getHeight(), Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(longShot);
    // A single-thread executor runs queued tasks one after another in submission order, so the
    // sleeps, scrolls and copies below happen in the order they are added. The Thread objects
    // serve only as Runnables here.
    ExecutorService executorService = Executors.newSingleThreadExecutor();
    ArrayList<Thread> threadList = new ArrayList<>();
    // The first task waits 500 ms, then scrolls until only the bottom 50 px of the ImageView
    // remain visible, which brings the preview near the top of the screen.
    threadList.add(new Thread() {
        @Override
        public void run() {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            scrollView.scrollTo(0, imageView.getHeight() - 50);
            LogUtils.d("滑动之后scroll的位置: " + scrollView.getScrollY() + "imageview高度: " + imageView.getHeight());
        }
    });
    // Splits the preview height into strips of at most contentStartHeight each. For example, a
    // 3000 px preview with contentStartHeight 1750 queues two copy tasks of 1750 and 1250 px, and
    // unDrawHeight reaches 0, ending the loop.
    while (true) {
        LogUtils.d("tempBitmap 高度: " + Math.min(unDrawHeight, contentStartHeight));
        Bitmap tempBitmap = Bitmap.createBitmap(contentWidth, Math.min(unDrawHeight, contentStartHeight), Bitmap.Config.ARGB_8888);
        // This is captured per strip because unDrawHeight keeps changing. It gives the strip's
        // vertical offset in longShot as preview height minus remaining height, which is 0 and
        // then 1750 in the example above.
        int finalHeightCopy = unDrawHeight;
        threadList.add(new Thread() {
            @Override
            public void run() {
                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // The latch keeps the worker thread from moving on to the next queued task
                    // until the main-thread PixelCopy callback has counted down.
                    final CountDownLatch countDownLatch = new CountDownLatch(1);
                    Rect r;
                    PixelCopy.OnPixelCopyFinishedListener listener;
                    // If the image and the preview together fit in the usable height, the copy
                    // rect is the preview's on-screen box. Otherwise it is a strip of tempBitmap's
                    // height at the bottom of the screen.
                    if (imageView.getHeight() + mdPreview.getHeight() < contentStartHeight) {
                        int[] position = new int[2];
                        mdPreview.getLocationOnScreen(position);
                        r = new Rect(startX, position[1], startX + tempBitmap.getWidth(), position[1] + mdPreview.getHeight());
                        LogUtils.d(r.left + ", " + r.top + ", " + r.right + ", " + r.bottom
                                + "\n" + (backHeight - 50 + imageView.getHeight()));
                    } else {
                        r = new Rect(startX, screenHeight - tempBitmap.getHeight(), startX + tempBitmap.getWidth(), screenHeight);
                    }
                    listener = new PixelCopy.OnPixelCopyFinishedListener() {
                        @Override
                        public void onPixelCopyFinished(int i) {
                            if (i == PixelCopy.SUCCESS) {
                                // After a successful copy, the view scrolls down by the strip
                                // height so the next task sees the next portion. The strip is then
                                // drawn into longShot at its offset.
                                scrollView.scrollBy(0, tempBitmap.getHeight());
                                countDownLatch.countDown();
                                LogUtils.d("copy 成功，剩余高度: " + (finalHeightCopy - tempBitmap.getHeight()) + "\nScrollView 当前位置" + scrollView.getScrollY());
                                LogUtils.d("从(0, " + (mdPreview.getHeight() - finalHeightCopy) + "处绘制tempbitmap于canvas)");
                                canvas.drawBitmap(tempBitmap, 0, mdPreview.getHeight() - finalHeightCopy, new Paint());
                            } else {
                                LogUtils.d("copy 失败，剩余高度: " + (finalHeightCopy - tempBitmap.getHeight()));
                            }
                        }
                    };

                    // The callback is posted to a main-looper handler, so the scrolling and
                    // drawing inside it run on the UI thread while this worker waits on the latch.
                    PixelCopy.request(getWindow(), r, tempBitmap, listener,
                            new Handler(Looper.getMainLooper()));
                    try {
                        countDownLatch.await();
                        LogUtils.d("子线程中调用主线程的回调函数完毕，当前线程：" + Thread.currentThread().getName());
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        unDrawHeight -= tempBitmap.getHeight();
        if (unDrawHeight <= 0) break;
    }
    Thread drawTailThread = new Thread() {
        @Override
        public void run() {
            try {
                // This task is queued after all the strip tasks and waits 600 ms before adding the
                // tail.
                Thread.sleep(600);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            LogUtils.d("bitmap 宽度 " + longShot.getWidth() + "\neditText 宽度 " + mdPreview.getWidth());

            // Wraps the stitched longShot with the same tail and outbox preferences used in
            // onCreate. Because bitmap is replaced, later saves write the long image, while the
            // on-screen preview shows a JPEG-compressed copy.
            bitmap = EditToBitmap.addBoxTailForRawBitmap(ShareNoteActivity.this, getColor(R.color.shareImgBg), longShot,
                    PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getString("tail", "来自竹简笔记"),
                    PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getBoolean("outbox", true));
            imageView.setImageBitmap(compressImage(bitmap));
        }
    };
    threadList.add(drawTailThread);
    threadList.add(new Thread() {
        @Override
        public void run() {
            // The final task scrolls back to the top and requests a new layout.
            scrollView.scrollTo(0, 0);
            scrollView.invalidate();
            scrollView.requestLayout();
        }
    });
    // 执行所有线程
    threadList.forEach((thread) -> executorService.submit(thread));
    try {
        drawTailThread.join();
    } catch (InterruptedException e) {
        e.printStackTrace();
    }
}

    // 压缩图片，直到不超过 500kb
    public static Bitmap compressImage(Bitmap bitmap) {
        // Re-encodes the image as JPEG until its size in whole KB is 500 or less. The first pass
        // and the first loop pass both use quality 100, and quality then drops by 10 on each loop.
        // For example, an image of 800 KB at quality 100 is tried at 100, 90, 80 and so on,
        // stopping at the first size of 500 KB or less. The returned bitmap is decoded from the
        // final JPEG bytes.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int options = 100;
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        // Integer division means up to 500*1024+1023 bytes still counts as 500 KB and ends the
        // loop.
        while ( baos.toByteArray().length / 1024 > 500) {    // 循环判断如果压缩后图片是否大于500kb,大于继续压缩
            baos.reset();//重置baos即清空baos
            bitmap.compress(Bitmap.CompressFormat.JPEG, options, baos);//这里压缩options%，把压缩后的数据存放到baos中
            options -= 10;
        }
        ByteArrayInputStream isBm = new ByteArrayInputStream(baos.toByteArray());//把压缩后的数据baos存放到ByteArrayInputStream中
        Bitmap newBitmap = BitmapFactory.decodeStream(isBm, null, null);//吧ByteArrayInputStream数据生成图片
        return newBitmap;

    }

    private Menu menu;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.share, menu);
        // The menu is stored in a field; nothing in this class reads it back.
        this.menu = menu;
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // A new PermissionUtil is created for each selection. The first lambda runs when storage
        // access is granted and the second when it is denied.
        PermissionUtil permissionUtil = new PermissionUtil(this);
        switch (item.getItemId()) {
            case R.id.save_menu_share_page:
                permissionUtil.requestStoragePermission(() -> {
                    // 成功读取存储权限, 保存图片到手机
                    havePermission = true;
                    Date date = new Date();
                    //以自定义的格式命名
                    SimpleDateFormat format = new SimpleDateFormat("yyyMMddHHmmss", Locale.CHINA);
                    // Passing true shows the saved path in a toast on success.
                    save(format.format(date) + ".png", true);
                },
                () -> {
                    // 未允许 "写内存" 权限，提示并赶回原处
                    havePermission = false;
                    Snackbar.make(toolbar, "无储存写入权限，无法保存图片。", Snackbar.LENGTH_LONG).show();
                });
                break;
            case R.id.share_menu_share_page:
                // 先保存到外部储存中，覆写同一张 png 用于分享
                permissionUtil.requestStoragePermission(() -> {
                    // 成功读取存储权限, 保存图片到手机
                    File temp = save(".share_temp.png", false);
                    if (temp.exists()) {
                        new ShareImageUtil().startShareImage(this, temp);
                    }
                },
                () -> {
                    Snackbar.make(toolbar, "无储存写入权限，无法分享图片。也许你可以试试截长图~", Snackbar.LENGTH_LONG).show();
                });
                break;
            default:
                break;
        }
        // Calls the superclass so the home/up button is still handled.
        return super.onOptionsItemSelected(item);
    }
    private EditText createTitleEdit(String title) {
        EditText editText = new EditText(getBaseContext());
        editText.setText(title);
        // The title is 5 sp larger than the body text and gets a fixed height of 100 px.
        editText.setTextSize(TypedValue.COMPLEX_UNIT_SP, Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getString("share_font_size", "15")) + 5);
        editText.setHeight(100); // 临时设置高度
        return editText;
    }
    private EditText createContentEdit(String content) {
        EditText editText = new EditText(getBaseContext());
        editText.setText(content);
        editText.setTextSize(TypedValue.COMPLEX_UNIT_SP, Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getString("share_font_size", "15")));
        return editText;
    }

    /**
     * Writes getBitmap() as a PNG to DCIM/RoughTyper/fileName on a worker thread and joins that
     * thread, so the method returns only after the write ends. The file's existence afterwards is
     * the success test.
     */
    private File save(String fileName, boolean toast) {
        final File path =
                new File(Environment.getExternalStorageDirectory().getPath() +
                        "/DCIM/", "RoughTyper");
        File file = new File(path, fileName);
        Thread saveThread = new Thread() {
            @Override
            public void run() {
                LogUtils.d("检查是否存在文件夹" + path.getPath());
                if (!path.exists()) {
                    LogUtils.d("文件夹 " + path.getPath() + " 不存在，尝试创建");
                    // mkdir creates only the last directory level, so it fails if DCIM itself does
                    // not exist.
                    boolean success = path.mkdir();
                    if (!success) {
                        Snackbar.make(toolbar, "文件夹创建失败: " + path.getPath(), Snackbar.LENGTH_LONG).show();
                        LogUtils.d("文件夹创建失败: " + path.getPath());
                    } else {
                        Snackbar.make(toolbar, "文件夹创建成功: " + path.getPath(), Snackbar.LENGTH_LONG).show();
                        LogUtils.d("文件夹创建成功: " + path.getPath());
                    }

                } else {
                    LogUtils.d("文件夹 " + path.getPath() + " 存在，继续写入图片");
                }
                try (FileOutputStream out = new FileOutputStream(file)) {
                    // 写入失败时删掉残缺的文件，下面便提示保存失败
                    if (!getBitmap().compress(Bitmap.CompressFormat.PNG, 100, out)) file.delete();
                    out.flush();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                    file.delete();
                }
            }
        };
        try {
            saveThread.start();
            saveThread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        if (file.exists()) {
            // Asks the media scanner to index the new file so gallery apps can list it.
            sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
            if (toast) {
                Toast.makeText(getBaseContext(), "保存成功" + file.getPath(), Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(getBaseContext(), "保存失败", Toast.LENGTH_LONG).show();
        }
        return file;
    }




}
