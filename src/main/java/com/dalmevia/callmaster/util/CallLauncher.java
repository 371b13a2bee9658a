package com.dalmevia.callmaster.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class CallLauncher {
    /**
     * Places a call to the number. NEW_TASK lets a service place it too.
     */
    public static void startCall(Context context, String number) {
        Intent intent = new Intent(Intent.ACTION_CALL, Uri.fromParts("tel", number, null));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
