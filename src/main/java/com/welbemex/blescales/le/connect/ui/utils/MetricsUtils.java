/*
 * Converts between pixels and dp using the display density; for example, at density 2.0, 48 px
 * becomes 24 dp and back.
 */
package com.welbemex.blescales.le.connect.ui.utils;

import android.content.Context;

public class MetricsUtils {
    public static float convertPixelsToDp(Context context, float px) {
        return px / context.getResources().getDisplayMetrics().density;
    }

    public static float convertDpToPixel(Context context, float dp) {
        return dp * context.getResources().getDisplayMetrics().density;
    }
}
