/*
 * Converts display units to pixels and reads screen metrics through a Context's resources. The dp
 * and sp conversions scale by the current display metrics and round to the nearest whole pixel;
 * for example, 10 dp at density 2.75 gives 27.5, which rounds to 28.
 */
package com.welritec.roughtyper.Utils;

import android.content.Context;
import android.util.TypedValue;

public class DisplayUtils {

    /** 屏幕宽度（像素） */
    public static int getWidthPixels(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /** 屏幕高度（像素） */
    public static int getHeightPixels(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    /** dp 转为整像素 */
    public static int dpToPx(Context context, float dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics()));
    }

    /** sp 转为整像素 */
    public static int spToPx(Context context, float sp) {
        // Unlike dp, sp also applies the user's font scale, so the same value can give more
        // pixels.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp,
                context.getResources().getDisplayMetrics()));
    }

    /** 状态栏高度（像素），取不到时为 0 */
    public static int getStatusBarHeight(Context context) {
        // Looks up the platform dimen by name. A result of 0 means no such resource, and the
        // method then returns 0 instead of calling getDimensionPixelSize with an invalid id, which
        // would throw.
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return resourceId > 0 ? context.getResources().getDimensionPixelSize(resourceId) : 0;
    }
}
