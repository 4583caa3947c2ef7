/*
 * Returns fixed version and compile-time strings; nothing is computed at runtime.
 */
package com.velriria.multimodal_dialog.util;

public class VersionUtil {
    public static String getVersion(){
        return "1.0.7";
    }
    public static String getCompileTime(){
        return "2026-01-19 19:46:25";
    }
}
