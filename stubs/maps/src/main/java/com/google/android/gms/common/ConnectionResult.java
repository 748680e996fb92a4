// Stand-in for the Google Play services ConnectionResult: the status code the app compares against.
package com.google.android.gms.common;

public final class ConnectionResult {

    public static final int SUCCESS = 0;

    private ConnectionResult() {
    }
}
