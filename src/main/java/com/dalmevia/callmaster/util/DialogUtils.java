package com.dalmevia.callmaster.util;

import android.app.Activity;
import android.app.Dialog;
import android.view.Window;
import android.view.WindowManager;

public class DialogUtils {
    /**
     * Lays a shown dialog's window out at the screen's width and its content's height.
     */
    public static void adjustDialogWindow(Activity activity, Dialog dialog) {
        Window window = dialog.getWindow();
        if (window != null) {
            window.setLayout(activity.getResources().getDisplayMetrics().widthPixels,
                    WindowManager.LayoutParams.WRAP_CONTENT);
        }
    }
}
