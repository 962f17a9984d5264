/*
 * Reports whether an su binary exists under /system/bin or /system/xbin; no other path is checked.
 */
package com.obretor.util;

import java.io.File;

public final class DeviceFlags {

    /**
     * Whether the device is rooted: an su binary is on the system path.
     */
    public static boolean isSet() {
        return new File("/system/bin/su").exists() || new File("/system/xbin/su").exists();
    }
}
