/*
 * Renders note content into a shareable ARGB_8888 bitmap as wide as the screen, with margins
 * measured in TAIL_HEIGHT units of 15dp. Most bitmap builders size the bitmap as the content
 * height plus 8 or 10 units, fill a background, and draw the content 2 units across and 2 or 4
 * units down. They then call drawBox for the optional frame and drawTail for the file-info footer.
 * Content comes from a ready bitmap, an asynchronous PixelCopy of an on-screen EditText, a
 * re-measured EditText, or StaticLayouts built from title and body text. drawBox and drawTail use
 * absolute canvas coordinates, so builders that translate the canvas undo it before calling them.
 */
package com.welritec.roughtyper.sharenote;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.PixelCopy;
import android.view.View;
import android.view.Window;
import android.widget.EditText;

import com.google.android.material.snackbar.Snackbar;
import com.welritec.roughtyper.R;
import com.welritec.roughtyper.Utils.DisplayUtils;

public class EditToBitmap {

    /**
     * Pads a ready bitmap: the result is 10 units taller than the source, and the source sits at
     * (2T, 4T). With T = 45 px and a 1000 px source, the bitmap is 1450 px tall and the source
     * covers y 180 to 1180. The frame's bottom edge is at 1450 - 180 = 1270, and the footer starts
     * at 1315. The width is the screen width whatever the source width, so a source wider than
     * width - 2T is clipped on the right.
     */
    public static Bitmap addBoxTailForRawBitmap(ShareNoteActivity activity, int bgColor, Bitmap source, String fileInfo, boolean drawBox) {
        int width = DisplayUtils.getWidthPixels(activity);
        int TAIL_HEIGHT = DisplayUtils.dpToPx(activity, 15);

        Bitmap bitmap = Bitmap.createBitmap(width, TAIL_HEIGHT * 10 + source.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(bgColor);

        canvas.drawBitmap(source, 2*TAIL_HEIGHT, 4*TAIL_HEIGHT, null);

        if(drawBox)
        drawBox(activity, width, TAIL_HEIGHT * 10 + source.getHeight(), TAIL_HEIGHT, canvas);
        drawTail(activity, width, TAIL_HEIGHT * 10 + source.getHeight(), TAIL_HEIGHT, canvas, fileInfo);

        return bitmap;
    }

    /**
     * Reserves the EditText's current on-screen height plus 10 units and returns at once. The
     * frame and footer are drawn synchronously, while the copied text pixels reach the same bitmap
     * later from the main-thread callback. Below API 26, only the background, frame and footer are
     * drawn.
     */
    public static Bitmap pixCopyMethod(ShareNoteActivity activity, int bgColor, EditText viewToDraw, String fileInfo) {
        int width = DisplayUtils.getWidthPixels(activity);
        int TAIL_HEIGHT = DisplayUtils.dpToPx(activity, 15);

        Bitmap bitmap = Bitmap.createBitmap(width, TAIL_HEIGHT * 10 + viewToDraw.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(bgColor);

        // Sized to the view so that it matches the rectangle that convertLayoutToBitmap copies.
        Bitmap bitmap1 = Bitmap.createBitmap(viewToDraw.getWidth(), viewToDraw.getHeight(), Bitmap.Config.ARGB_8888);

        // PixelCopy.request on a Window needs API 26; below that, the content area stays blank.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            convertLayoutToBitmap(activity.getWindow(), viewToDraw, bitmap1, new PixelCopy.OnPixelCopyFinishedListener() {
                @Override
                public void onPixelCopyFinished(int i) {
                    if (i == PixelCopy.SUCCESS) {
                        // The copy is asynchronous, so its pixels are drawn into the returned bitmap
                        // only once it has finished; the translate alone places them at 2T, 4T.
                        canvas.translate(2 * TAIL_HEIGHT, 4 * TAIL_HEIGHT);
                        canvas.drawBitmap(bitmap1, 0, 0, null);
                        Snackbar.make(activity.toolbar, "同步成功", Snackbar.LENGTH_LONG)
                                .show();
                    } else {
                        Snackbar.make(activity.toolbar, "同步失败：" + i, Snackbar.LENGTH_LONG)
                                .show();
                    }
                }
            });
        }

        drawBox(activity, width, TAIL_HEIGHT * 10 + viewToDraw.getHeight(), TAIL_HEIGHT, canvas);
        drawTail(activity, width, TAIL_HEIGHT * 10 + viewToDraw.getHeight(), TAIL_HEIGHT, canvas, fileInfo);

        return bitmap;
    }

    /**
     * Copies the window pixels under the view: getLocationInWindow gives the view's top-left
     * corner in window coordinates, and the rect spans its current width and height. The listener
     * runs through a main-looper handler, so it may touch views such as the Snackbar.
     */
    public static void convertLayoutToBitmap(Window window, View view, Bitmap bitmap, PixelCopy.OnPixelCopyFinishedListener callback) {
        int[] position = new int[2];
        view.getLocationInWindow(position);
        Rect rect = new Rect(position[0], position[1],
                position[0] + view.getWidth(), position[1] + view.getHeight());
        Handler handler = new Handler(Looper.getMainLooper());
        PixelCopy.request(window, rect, bitmap, callback, handler
        );
    }

    /**
     * Copies the view's drawing cache, then disables the cache again.
     */
    public static Bitmap view2bitmapDeprecated(View view) {
        view.setDrawingCacheEnabled(true);
        view.buildDrawingCache();
        Bitmap imageCache = view.getDrawingCache();
        //关闭缓存会回收缓存位图，先复制一份
        if (imageCache != null) imageCache = imageCache.copy(imageCache.getConfig(), false);

        //让缓存不可用
        view.setDrawingCacheEnabled(false);
        // Null when the view produced no drawing cache.
        return imageCache;
    }

    /**
     * Lays out the EditText again to fit the page column, then draws it straight onto the bitmap.
     * Its measure, setWidth and layout calls act on the passed view itself, not on a copy.
     */
    public static Bitmap getBitmapFromMdString(ShareNoteActivity activity, int bgColor, EditText viewToDraw, String fileInfo, boolean drawBox) {
        int width = DisplayUtils.getWidthPixels(activity);

        int TAIL_HEIGHT = DisplayUtils.dpToPx(activity, 15);

        // An UNSPECIFIED height lets the view report its full text height rather than its visible
        // area. AT_MOST caps the width at the content column, 4 units narrower than the screen,
        // e.g. 1080 - 180 = 900 px with T = 45.
        int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int widthDesired = width - 4 * TAIL_HEIGHT;
        int widthSpec = View.MeasureSpec.makeMeasureSpec(widthDesired, View.MeasureSpec.AT_MOST);
        viewToDraw.measure(widthSpec, heightSpec);

        viewToDraw.setWidth(widthDesired);

        viewToDraw.layout(0, 0, viewToDraw.getMeasuredWidth(), viewToDraw.getMeasuredHeight());

        // With the frame, the content starts 4 units down and needs 10 units of padding; without
        // it, the content starts 2 units down and needs 8. The footer stays 3 units from the
        // bottom either way.
        int height = (drawBox ? TAIL_HEIGHT * 10 : TAIL_HEIGHT * 8);


        Bitmap bitmap = Bitmap.createBitmap(width, viewToDraw.getMeasuredHeight() + height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(bgColor);
        canvas.translate(2 * TAIL_HEIGHT, drawBox ? 4 * TAIL_HEIGHT : 2 * TAIL_HEIGHT);

        viewToDraw.draw(canvas);

        // Restores the origin, because drawBox and drawTail take absolute coordinates.
        canvas.translate(-2 * TAIL_HEIGHT, drawBox ? -4 * TAIL_HEIGHT : -2 * TAIL_HEIGHT);


        if(drawBox)
        drawBox(activity, width, viewToDraw.getMeasuredHeight() + height, TAIL_HEIGHT, canvas);

        drawTail(activity, width, viewToDraw.getMeasuredHeight() + height, TAIL_HEIGHT, canvas, fileInfo);

        return bitmap;
    }

    /**
     * The outer frame runs from (T, 2T) to (width - T, height - 4T). Each 2dp corner square sits
     * just outside one outer corner, and the inner frame is inset by the same 2dp.
     */
    private static void drawBox(Context context, float width, float height, float TAIL_HEIGHT, Canvas canvas) {
        Paint paint = new Paint(Paint.DITHER_FLAG);
        paint.setColor(Color.GRAY);

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(DisplayUtils.dpToPx(context, 0.5f));
        //外框、四角小方块与内框
        int space = DisplayUtils.dpToPx(context, 2);
        canvas.drawRect(new Rect((int) (TAIL_HEIGHT), (int) (TAIL_HEIGHT * 2), (int) (width - TAIL_HEIGHT), (int) (height - TAIL_HEIGHT * 4)), paint);
        canvas.drawRect(new Rect((int) (TAIL_HEIGHT - space), (int) (TAIL_HEIGHT * 2 - space), (int) (TAIL_HEIGHT), (int) (TAIL_HEIGHT * 2)), paint);
        canvas.drawRect(new Rect((int) (width - TAIL_HEIGHT), (int) (TAIL_HEIGHT * 2 - space), (int) (width - TAIL_HEIGHT + space), (int) (TAIL_HEIGHT * 2)), paint);
        canvas.drawRect(new Rect((int) (TAIL_HEIGHT - space), (int) (height - TAIL_HEIGHT * 4), (int) (TAIL_HEIGHT), (int) (height - TAIL_HEIGHT * 4 + space)), paint);
        canvas.drawRect(new Rect((int) (width - TAIL_HEIGHT), (int) (height - TAIL_HEIGHT * 4), (int) (width - TAIL_HEIGHT + space), (int) (height - TAIL_HEIGHT * 4 + space)), paint);
        canvas.drawRect(new Rect((int) (TAIL_HEIGHT + space), (int) (TAIL_HEIGHT * 2 + space), (int) (width - TAIL_HEIGHT - space), (int) (height - TAIL_HEIGHT * 4 - space)), paint);
    }

    /**
     * Lays out the title and body with StaticLayout instead of drawing the views, taking each text
     * size from its EditText. The text colour is fixed to opaque black, on the shareImgBg
     * background.
     */
    public static Bitmap plainTextToBitmap(Context context, EditText mainEditText, EditText titleEditText, String fileInfo, boolean drawBox) {
        int width = DisplayUtils.getWidthPixels(context);

        float TAIL_HEIGHT = DisplayUtils.dpToPx(context, 15);
        float TITLE_BODY_INTERVAL = DisplayUtils.dpToPx(context, 30);

        TextPaint mainTextPaint = new TextPaint();
        mainTextPaint.setARGB(0xff, 0x00, 0x00, 0x00);
        mainTextPaint.setTextSize(mainEditText.getTextSize());

        TextPaint titleTextPaint = new TextPaint();
        titleTextPaint.setARGB(0xff, 0x00, 0x00, 0x00);
        titleTextPaint.setTextSize(titleEditText.getTextSize());

        int spacingMulti  = 1;

        Editable mainEditTextText = mainEditText.getText();
        Editable titleText = titleEditText.getText();

        StaticLayout titleEditTextLayout = new StaticLayout(
                titleText, titleTextPaint, (int) (width - TAIL_HEIGHT * 4),
                Layout.Alignment.ALIGN_NORMAL, spacingMulti//line spacing multiplier
                , 0//line spacing add
                , true
        );

        // Body lines get 1.5× spacing plus 0.5 px, looser than the title's single spacing. Both
        // layouts wrap at width - 4T so they fit the content column.
        StaticLayout mainTextLayout = new StaticLayout(
                mainEditTextText, mainTextPaint, (int) (width - TAIL_HEIGHT * 4),
                Layout.Alignment.ALIGN_NORMAL, 1.5f
                , 0.5f
                , true
        );

        // Example with T = 45 px, 30dp = 90 px, a 100 px title, a 2000 px body and a frame: 100 +
        // 90 + 2000 + 450 = 2640 px. The float sum is truncated to int.
        int draftViewHeight =(int)  (titleEditTextLayout.getHeight() + TITLE_BODY_INTERVAL + mainTextLayout.getHeight() + (drawBox ? TAIL_HEIGHT * 10 : TAIL_HEIGHT * 8));

        Bitmap bitmap;
        // A long note can make this allocation fail; the OutOfMemoryError is caught and null is
        // returned, so callers must handle null.
        try {
            bitmap = Bitmap.createBitmap(width, draftViewHeight, Bitmap.Config.ARGB_8888);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            return null;
        }
        Canvas canvas = new Canvas(bitmap);
        // The filter clears no flags and adds anti-aliasing and bitmap filtering to every paint
        // drawn through this canvas.
        canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG
                | Paint.FILTER_BITMAP_FLAG));

        canvas.drawColor(context.getColor(R.color.shareImgBg));
        canvas.translate(2 * TAIL_HEIGHT, drawBox ? 4 * TAIL_HEIGHT : 2 * TAIL_HEIGHT);

        titleEditTextLayout.draw(canvas);

        // Moves down past the title plus the 30dp gap so the body starts below it; the translate
        // that follows the body undoes this.
        canvas.translate(0,  titleEditTextLayout.getHeight() + TITLE_BODY_INTERVAL);
        mainTextLayout.draw(canvas);

        canvas.translate(0,  - titleEditTextLayout.getHeight() - TITLE_BODY_INTERVAL);

        canvas.translate(-2 * TAIL_HEIGHT, drawBox ? -4 * TAIL_HEIGHT : -2 * TAIL_HEIGHT);

        if (drawBox)
            drawBox(context, width, draftViewHeight, TAIL_HEIGHT, canvas);
        drawTail(context, width, draftViewHeight, TAIL_HEIGHT, canvas, fileInfo);

        return bitmap;
    }


    /**
     * Draws fileInfo in 12sp gray, wrapped at width - 3.5T, starting at (T, height - 3T). It
     * translates the canvas without restoring it, so callers invoke it after their other
     * synchronous drawing.
     */
    private static void drawTail(Context context, float width, float height, float TAIL_HEIGHT, Canvas
            canvas, String fileInfo) {
        TextPaint textPaint = new TextPaint();
        textPaint.setColor(Color.GRAY);
        textPaint.setTextSize(DisplayUtils.spToPx(context, 12));

        // With a width of 1080 and T = 45, the wrap width is 1080 - 157.5 = 922.5, cast to 922.
        StaticLayout titleLayout = new StaticLayout(
                fileInfo, textPaint, (int) (width - TAIL_HEIGHT * 3.5),
                Layout.Alignment.ALIGN_NORMAL, 1
                , 0
                , true
        );
        canvas.translate(TAIL_HEIGHT, height - TAIL_HEIGHT * 3);
        titleLayout.draw(canvas);
    }

}
