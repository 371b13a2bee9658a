package com.afollestad.materialdialogs;

import android.app.Dialog;
import android.content.Context;

/**
 * Replacement for the dialog library's dialog: a plain Dialog, and the callback its buttons
 * run.
 */
public class MaterialDialog extends Dialog {
    public interface SingleButtonCallback {
        void onClick(MaterialDialog dialog, DialogAction action);
    }

    public MaterialDialog(Context context) {
        super(context);
    }
}
