package org.webrtc.utils.d;

import android.content.Context;

/** A call-state source: a(Context, listener) starts delivering to the listener, a() stops. */
public interface a {
    void a();

    void a(Context context, b listener);
}
