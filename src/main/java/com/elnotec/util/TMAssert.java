/*
 * Assertion helpers that log the message as an error under the given tag and then throw
 * AssertionError whenever the condition is false; nothing here checks for a debug build.
 */
package com.elnotec.util;

import android.util.Log;

public class TMAssert {
    public static void assertIfDebug(boolean expr, String TAG, String what) {
        if (!expr) {
            Log.e(TAG, what);
            throw new AssertionError(what);
        }
    }

    public static void assertIfDebug(boolean expr, String TAG, Exception what) {
        assertIfDebug(expr, TAG, what.toString());
    }

    public static void killIfDebug(String TAG, String what) {
        assertIfDebug(false, TAG, what);
    }
}
