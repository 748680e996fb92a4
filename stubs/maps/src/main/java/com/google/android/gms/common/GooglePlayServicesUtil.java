// Stand-in for the Google Play services GooglePlayServicesUtil: services are always reported available.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

public final class GooglePlayServicesUtil {

    private GooglePlayServicesUtil() {
    }

    /** Always {@link ConnectionResult#SUCCESS}: the stand-in services are present on every device. */
    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    /**
     * Any code but SUCCESS counts as recoverable here, while Google Play services answers true
     * only for a few codes.
     */
    public static boolean isUserRecoverableError(int errorCode) {
        return errorCode != ConnectionResult.SUCCESS;
    }

    /** A plain dialog naming the error; the request code is not used (no store page is opened). */
    public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode,
                                        DialogInterface.OnCancelListener cancelListener) {
        Dialog dialog = new AlertDialog.Builder(activity)
                .setMessage("Google Play services are unavailable (error " + errorCode + ").")
                .create();
        dialog.setOnCancelListener(cancelListener);
        return dialog;
    }
}
