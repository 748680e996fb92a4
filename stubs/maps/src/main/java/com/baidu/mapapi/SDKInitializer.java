// Stand-in for the Baidu map SDK SDKInitializer: there is nothing to initialize.
package com.baidu.mapapi;

import android.content.Context;

public final class SDKInitializer {

    private SDKInitializer() {
    }

    /** Does nothing: the stand-in map needs no native library, key check or network. */
    public static void initialize(Context context) {
    }
}
