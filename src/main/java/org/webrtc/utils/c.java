package org.webrtc.utils;

import android.content.Context;
import android.content.pm.PackageManager;

/** Permission check used by the call-state listener. */
public class c {
    /** Answers whether the permission is granted to this app. */
    public static boolean a(Context context, String permission) {
        return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }
}
