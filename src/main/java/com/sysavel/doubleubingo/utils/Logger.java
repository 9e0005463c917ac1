/*
 * Routes debug, info and error messages to android.util.Log behind the IS_DEBUG flag from
 * Constants, so no message is written when that flag is false.
 */
package com.sysavel.doubleubingo.utils;

import android.util.Log;

import com.sysavel.doubleubingo.Constants;

/**
 * Writes to android.util.Log only when IS_DEBUG is set.
 */
public class Logger implements Constants {

    public static void d(String tag, String message) {
        if (IS_DEBUG) {
            Log.d(tag, message);
        }
    }

    public static void i(String tag, String message) {
        if (IS_DEBUG) {
            Log.i(tag, message);
        }
    }

    public static void e(String tag, String message) {
        if (IS_DEBUG) {
            Log.e(tag, message);
        }
    }
}
