package lib.dialog.core;

import android.app.Dialog;
import android.content.Context;

/**
 * Replacement for the dialog library's base dialog: a plain Dialog, and the callback its buttons
 * run.
 */
public class BaseDialog extends Dialog {
    public interface ButtonCallback {
        void onClick(BaseDialog dialog, DialogAction action);
    }

    public BaseDialog(Context context) {
        super(context);
    }
}
