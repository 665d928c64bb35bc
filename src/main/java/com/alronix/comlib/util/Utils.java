/*
 * Each check compares Build.VERSION.SDK_INT with a release constant, and it is true on that
 * release and every later one.
 */
package com.alronix.comlib.util;

import android.os.Build;

/**
 * Tells whether the running Android version has the calls added in a given release.
 */
public class Utils {

    public static boolean hasFroyo() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO;
    }

    public static boolean hasGingerbread() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD;
    }
}
