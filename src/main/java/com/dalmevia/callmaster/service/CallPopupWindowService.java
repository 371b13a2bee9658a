/*
 * Shows a draggable overlay strip at the top of the screen during a call, with the number, a
 * hangup countdown and a redial countdown. Each start command carries the settings as extras,
 * replaces any popup and timers already present, and starts the hangup countdown only when hangup
 * is on. When that reaches zero the call is ended through CallHangup and, if redial is on, the
 * redial countdown starts, then places a new call through CallLauncher and stops the service.
 * Closing the popup stops this service and CallMasterService; onDestroy removes the view and
 * cancels both timers.
 */
package com.dalmevia.callmaster.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalmevia.callmaster.R;
import com.dalmevia.callmaster.receiver.CallReceiver;
import com.dalmevia.callmaster.util.CallHangup;
import com.dalmevia.callmaster.util.CallLauncher;

import org.tinylog.Logger;

public class CallPopupWindowService extends Service {

    // Views
    private View popupView;
    private TextView numberView;
    private TextView hangupView;
    private TextView redialView;
    private LinearLayout popupLayout;

    // Number used for redialing
    private String callingNumber;

    // Popup window control
    private WindowManager windowManager;
    private WindowManager.LayoutParams layoutParams;
    /**
     * Window y when a drag begins, paired with touchStartY, the finger's raw screen y at that
     * moment.
     */
    private int initialY;
    private float touchStartY;

    // Timers
    private HangupTimer hangupTimer;
    private RedialTimer redialTimer;

    // Redial
    private boolean redialEnabled;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private int getWindowType() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            return WindowManager.LayoutParams.TYPE_PHONE;
        }
    }

    private void showPopup() {
        // The first call adds the view; once it has a parent, later calls only reapply
        // layoutParams.
        if (popupView.getParent() == null) {
            windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
            layoutParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    getWindowType(),
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                            | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                    PixelFormat.TRANSPARENT);
            layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
            layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
            layoutParams.format = PixelFormat.TRANSLUCENT;
            layoutParams.gravity = Gravity.TOP;
            layoutParams.x = 0;
            layoutParams.y = 0;
            windowManager.addView(popupView, layoutParams);
        } else {
            windowManager.updateViewLayout(popupView, layoutParams);
        }
    }

    private boolean onPopupTouch(View view, MotionEvent event) {
        return handleTouch(event);
    }

    private void onCloseClicked(View view) {
        stopSelf();
        // stopCallMaster opens the ad screen and stops CallMasterService, whose teardown
        // unregisters the call receiver.
        CallMasterService.stopCallMaster(this);
    }

    public static void startPopup(Context context,
                                  String callingNumber,
                                  boolean hangupSwitch,
                                  boolean redialSwitch,
                                  int hangupMinute,
                                  int hangupSecond,
                                  int redialMinute,
                                  int redialSecond) {
        Intent intent = new Intent (context, CallPopupWindowService.class);
        intent.putExtra("calling_number", callingNumber);
        intent.putExtra("hangup_switch", hangupSwitch);
        intent.putExtra("redial_switch", redialSwitch);
        intent.putExtra("hangup_minute", hangupMinute);
        intent.putExtra("hangup_second", hangupSecond);
        intent.putExtra("redial_minute", redialMinute);
        intent.putExtra("redial_second", redialSecond);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startService(intent);
    }

    public static void stopPopup(Context context) {
        context.stopService(new Intent(context, CallPopupWindowService.class));
    }

    public boolean handleTouch(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // ACTION_DOWN records the start points and falls through to the break, returning
                // true so that the following MOVE events arrive.
                initialY = layoutParams.y;
                touchStartY = event.getRawY();
            case MotionEvent.ACTION_UP:
                // Could decide what to do on release here
                break;
            case MotionEvent.ACTION_MOVE:
                // E.g. y 0, finger down at raw y 300 and moved to 420 gives y 120, moving the
                // strip 120 px down from the top.
                int deltaY = (int)(event.getRawY() - touchStartY);
                layoutParams.y = initialY + deltaY;

                if(windowManager != null && popupView != null && popupView.isAttachedToWindow()){
                    windowManager.updateViewLayout(popupView, layoutParams);
                }
                break;
            default:
                return false;
        }

        return true;
    }

    private void removeViewSafely(View view) {
        // Removes only a shown view, since removeView throws for a view the window manager does
        // not hold.
        if (windowManager != null && view != null && view.isShown()) {
            windowManager.removeView(view);
        }
    }

    @Override
    public void onDestroy() {
        Logger.info("Stop CallPopupWindowService");
        removeViewSafely(popupView);
        if (hangupTimer != null) {
            hangupTimer.cancel();
        }
        if (redialTimer != null) {
            redialTimer.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.info("Start CallPopupWindowService");
        if (intent == null) {
            return Service.START_NOT_STICKY;
        }
        callingNumber = intent.getStringExtra("calling_number");
        boolean hangupSwitch = intent.getBooleanExtra("hangup_switch", false);
        redialEnabled = intent.getBooleanExtra("redial_switch", false);
        int hangupMinute = intent.getIntExtra("hangup_minute", 0);
        int hangupSecond = intent.getIntExtra("hangup_second", 0);
        int redialMinute = intent.getIntExtra("redial_minute", 0);
        int redialSecond = intent.getIntExtra("redial_second", 0);
        // A new start replaces a popup that is still shown, and its timers.
        removeViewSafely(popupView);
        if (hangupTimer != null) {
            hangupTimer.cancel();
        }
        if (redialTimer != null) {
            redialTimer.cancel();
        }
        // Inflated anew on each start, so the new popup carries no text or listeners from the last
        // one.
        popupView = View.inflate(getBaseContext(), R.layout.call_popup_window, null);
        popupView.setOnTouchListener(this::onPopupTouch);
        popupLayout = popupView.findViewById(R.id.popup_window);

        numberView = popupView.findViewById(R.id.row_tel);
        hangupView = popupView.findViewById(R.id.row_hangup);
        redialView = popupView.findViewById(R.id.row_redial);
        View closeButton = popupView.findViewById(R.id.iv_close_btn);
        closeButton.setOnClickListener(this::onCloseClicked);

        numberView.setText(callingNumber);
        // Shows the set times before any tick, e.g. 1 and 5 give "01:05".
        hangupView.setText(String.format("%02d:%02d", hangupMinute, hangupSecond));
        redialView.setText(String.format("%02d:%02d", redialMinute, redialSecond));

        hangupTimer = new HangupTimer(this, hangupMinute * 60 + hangupSecond);
        // Both timers are built here, but the redial one is started only from
        // HangupTimer.onFinish.
        redialTimer = new RedialTimer(this, redialMinute * 60 + redialSecond);

        if (hangupSwitch) {
            hangupView.setTextColor(Color.RED);
            hangupTimer.start();
        }

        // Re-apply the window layout once the popup has been laid out
        showPopup();
        // The listener removes itself at once, so the layout is reapplied only after the first
        // pass.
        popupLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                popupLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                showPopup();
            }
        });
        return Service.START_NOT_STICKY;
    }

    class HangupTimer extends CountDownTimer {

        private final Context context;

        HangupTimer(Context context, long duration) {
            // One extra second, so 65 s gives 66000 ms; since l / 1000 truncates, a tick at 65999
            // ms still reads 01:05 and the display starts from the full time.
            super((duration + 1) * 1000, 1000);
            this.context = context;
        }

        @Override
        public void onTick(long l) {
            // Whole minutes and leftover seconds, e.g. 125400 ms shows 02:05.
            hangupView.setText(String.format("%02d:%02d", l /1000 / 60, l / 1000 % 60));
        }

        @Override
        public void onFinish() {
            hangupView.setTextColor(getResources().getColor(R.color.gray_dark));
            hangupView.setText(String.format("%02d:%02d", 0, 0));

            CallHangup.endCall(context);
            if (redialEnabled) {
                redialView.setTextColor(Color.RED);
                // Clearing this flag keeps CallReceiver from closing the popup when the ended call
                // goes idle, and lets it start the popup again when the redial goes off hook.
                CallReceiver.popupShowing = false;
                // The redial countdown runs only after a hangup, and only when redial was on in
                // the last start command.
                redialTimer.start();
            }
        }
    }

    class RedialTimer extends CountDownTimer {

        private final Context context;

        RedialTimer(Context context, long duration) {
            super((duration + 1) * 1000, 1000);
            this.context = context;
        }

        @Override
        public void onTick(long l) {
            redialView.setText(String.format("%02d:%02d", l /1000 / 60, l / 1000 % 60));
        }

        @Override
        public void onFinish() {
            redialView.setTextColor(getResources().getColor(R.color.gray_dark));
            redialView.setText(String.format("%02d:%02d", 0, 0));

            // Dials the number from the last start command, then stops only this service;
            // CallMasterService keeps running.
            CallLauncher.startCall(context, callingNumber);
            stopSelf();
        }
    }
}
