/*
 * A SurfaceView that registers itself as its own SurfaceHolder callback and asks for focus. Its
 * create, change and destroy callbacks have empty bodies, so nothing is drawn on the surface in
 * this class.
 */
package com.welritec.roughtyper.sharenote;

import android.content.Context;
import android.graphics.Canvas;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class MySurfaceView extends SurfaceView implements SurfaceHolder.Callback {
    private SurfaceHolder mHolder;

    private Canvas mCanvas;

    public MySurfaceView(Context context) {
        super(context);
        mHolder = getHolder();
        mHolder.addCallback(this);
        // 获取焦点
        setFocusable(true);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {

    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {

    }
}
