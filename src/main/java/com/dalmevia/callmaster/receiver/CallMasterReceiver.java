/*
 * Turns raw call-state changes into call-lifecycle callbacks for subclasses. The first PHONE_STATE
 * broadcast an instance receives registers a PhoneStateListener, and from then on each reported
 * state goes through onCallStateChanged, which compares it with the previous state, reloads
 * settings and picks one of six abstract hooks. The previous state, the time of the last ring or
 * off-hook and whether the call is incoming are static, so they carry over between receiver
 * instances in the same process; stopListening removes the listener.
 */
package com.dalmevia.callmaster.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.util.Date;

public abstract class CallMasterReceiver extends BroadcastReceiver {

    /**
     * Static, so a new instance starts from whatever state the last one saw.
     */
    private static int lastState = TelephonyManager.CALL_STATE_IDLE;
    private static Date lastStateChange;
    private static boolean incomingCall;
    /** Registered on the first PHONE_STATE broadcast; it hears every later change. */
    private PhoneStateListener phoneStateListener;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if (action == null || TextUtils.isEmpty(action)) {
            return;
        }
        // One listener per instance: once phoneStateListener is set, later broadcasts do nothing
        // here, and NEW_OUTGOING_CALL is never acted on.
        if (action.equals("android.intent.action.PHONE_STATE") && phoneStateListener == null) {
            try {
                TelephonyManager telephony = (TelephonyManager) context
                        .getSystemService(Context.TELEPHONY_SERVICE);
                // Registering reports the current state at once; the lastState check below drops
                // it when it is no change.
                PhoneStateListener listener = new PhoneStateListener() {
                    @Override
                    public void onCallStateChanged(int state, String number) {
                        CallMasterReceiver.this.onCallStateChanged(context, state, number);
                    }

                };
                telephony.listen(listener, PhoneStateListener.LISTEN_CALL_STATE);
                phoneStateListener = listener;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /** Removes the listener; called when the receiver is unregistered. */
    public void stopListening(Context context) {
        if (phoneStateListener != null) {
            ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE))
                    .listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
            phoneStateListener = null;
        }
    }

    public void onCallStateChanged(Context context, int state, String number) {
        // Repeated reports of one state are ignored, so each transition fires at most one hook.
        if (lastState == state) {
            return;
        }
        loadSettings(context);
        switch (state) {
            case TelephonyManager.CALL_STATE_RINGING:
                incomingCall = true;
                lastStateChange = new Date();
                onIncomingCallStarted(context, lastStateChange);
                break;
            case TelephonyManager.CALL_STATE_OFFHOOK:
                // Off hook straight from ringing is an answered incoming call; from idle it is
                // taken as outgoing. IDLE→RINGING→OFFHOOK fires onIncomingCallStarted then
                // onIncomingCallAnswered.
                if (lastState != TelephonyManager.CALL_STATE_RINGING) {
                    incomingCall = false;
                    lastStateChange = new Date();
                    onOutgoingCallStarted(context, lastStateChange);
                } else {
                    incomingCall = true;
                    lastStateChange = new Date();
                    onIncomingCallAnswered(context, lastStateChange);
                }
                break;
            case TelephonyManager.CALL_STATE_IDLE:
                // Ringing straight to idle is a missed call, started at the ring time; otherwise
                // incomingCall picks the ended hook, and the start passed is the off-hook time.
                if (lastState == TelephonyManager.CALL_STATE_RINGING) {
                    onIncomingCallMissed(context, lastStateChange);
                } else if (incomingCall) {
                    onIncomingCallEnded(context, lastStateChange, new Date());
                } else {
                    onOutgoingCallEnded(context, lastStateChange, new Date());
                }
                break;
            default:
                break;
        }
        // Set after the hook runs, so hooks still see the previous state.
        lastState = state;
    }

    protected abstract void onIncomingCallStarted(Context ctx, Date start);
    protected abstract void onOutgoingCallEnded(Context ctx, Date startTime, Date endTime);
    protected abstract void onIncomingCallEnded(Context ctx, Date startTime, Date endTime);
    protected abstract void onOutgoingCallStarted(Context ctx, Date start);
    protected abstract void onIncomingCallAnswered(Context ctx, Date start);
    protected abstract void onIncomingCallMissed(Context ctx, Date start);
    protected abstract void loadSettings(Context ctx);
}
