package org.webrtc.utils.d;

/** Receives call states: a() ringing, b() off-hook, c() idle. */
public interface b {
    void a();

    void b();

    void c();
}
