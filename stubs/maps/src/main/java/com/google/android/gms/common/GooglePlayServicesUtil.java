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

    /** Missing, outdated and disabled services are errors the user can fix by installing or enabling them. */
    public static boolean isUserRecoverableError(int errorCode) {
        switch (errorCode) {
            case ConnectionResult.SERVICE_MISSING:
            case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
            case ConnectionResult.SERVICE_DISABLED:
                return true;
            default:
                return false;
        }
    }

    /**
     * A plain dialog describing the error, or null for {@link ConnectionResult#SUCCESS} (nothing
     * to report). The request code is not used: the stand-in opens no store page.
     */
    public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode,
                                        DialogInterface.OnCancelListener cancelListener) {
        if (errorCode == ConnectionResult.SUCCESS) {
            return null;
        }
        String message;
        switch (errorCode) {
            case ConnectionResult.SERVICE_MISSING:
                message = "Google Play services are missing on this device.";
                break;
            case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
                message = "Google Play services need an update.";
                break;
            case ConnectionResult.SERVICE_DISABLED:
                message = "Google Play services are disabled.";
                break;
            default:
                message = "Google Play services are unavailable (error " + errorCode + ").";
                break;
        }
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .create();
        if (cancelListener != null) {
            dialog.setOnCancelListener(cancelListener);
        }
        return dialog;
    }
}
