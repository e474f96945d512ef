package com.welbemex.blescales.le.connect.ui.utils;

import android.app.Dialog;
import android.view.WindowManager;

public class DialogUtils {
    /**
     * Gives the shown dialog a window sized like its content, so that it keeps its place and
     * size when the screen turns.
     */
    public static void keepDialogOnOrientationChanges(Dialog dialog) {
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialog.getWindow().setAttributes(lp);
    }
}
