/*
 * Forwards phone call-state changes from the platform TelephonyCallback to a stored listener. The
 * two-argument a stores the context and listener and then registers this object with
 * TelephonyManager; the no-argument a unregisters first and then drops both references.
 * Registration is skipped without notice when no context is stored, and skipped with an error log
 * when c.a returns false for READ_PHONE_STATE. Idle maps to listener c, ringing to a, off-hook to
 * b; other states are ignored.
 */
package org.webrtc.utils.d.d;

import android.Manifest;
import android.content.Context;
import android.telephony.TelephonyCallback;
import android.telephony.TelephonyManager;
import android.util.Log;

import org.webrtc.utils.c;

public class TelephonyCallbackImpl extends TelephonyCallback implements org.webrtc.utils.d.a, TelephonyCallback.CallStateListener {
    private Context context = null;
    private org.webrtc.utils.d.b listener = null;

    @Override
    public void a() {
        // Must run before context is cleared, because updateRegistration returns early on a null
        // context.
        updateRegistration(false);
        context = null;
        listener = null;
    }

    @Override
    public void a(Context ctx, org.webrtc.utils.d.b callStateListener) {
        context = ctx;
        listener = callStateListener;
        updateRegistration(true);
    }

    @Override
    public void onCallStateChanged(int state) {
        dispatchCallState(state);
    }

    private void dispatchCallState(int state) {
        // The field is read once into a local, so the null check and the call use the same
        // reference.
        org.webrtc.utils.d.b currentListener = listener;
        if (currentListener == null) {
            return;
        }
        switch (state){
            case TelephonyManager.CALL_STATE_IDLE:// 挂断空闲状态
                // 无通话中
                currentListener.c();
                break;

            case TelephonyManager.CALL_STATE_RINGING:// 响铃状态
                // 来电中
                currentListener.a();
                break;

            case TelephonyManager.CALL_STATE_OFFHOOK:// 接听状态
                // 通话中
                currentListener.b();
                break;
        }

    }

    private void updateRegistration(boolean register) {
        Context ctx = context;
        if (ctx == null) {
            return;
        }

        if (!c.a(ctx, Manifest.permission.READ_PHONE_STATE)) {
            Log.e("TelephonyCallbackImpl", "lack of READ_PHONE_STATE permission");
            return;
        }

        TelephonyManager tel = (TelephonyManager)ctx.getSystemService(Context.TELEPHONY_SERVICE);
        if (tel != null) {
            // Callbacks are delivered on the main thread
            if (register) {
                tel.registerTelephonyCallback(ctx.getMainExecutor(), this);
            } else {
                tel.unregisterTelephonyCallback(this);
            }
        }
    }
}
