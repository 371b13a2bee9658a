package com.dalmevia.callmaster.util;

import android.content.Context;
import android.os.Build;
import android.telecom.TelecomManager;

public class CallHangup {
    /**
     * Ends the current call through TelecomManager, which needs ANSWER_PHONE_CALLS (Android P on).
     */
    public static void endCall(Context context) {
        TelecomManager telecomManager = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && telecomManager != null) {
            telecomManager.endCall();
        }
    }
}
