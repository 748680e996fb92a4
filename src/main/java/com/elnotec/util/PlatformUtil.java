/*
 * Two static device checks: whether a package is installed, and whether Google Play services
 * report a usable state.
 */
package com.elnotec.util;

import android.content.Context;
import android.content.pm.PackageManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

public class PlatformUtil {

    /**
     * Flags 0 asks for no extra details; the lookup serves only as a presence check, and
     * NameNotFoundException means the package is absent.
     */
    public static boolean isPackageInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Any result other than SUCCESS counts as unavailable, including a result that asks for an
     * update.
     */
    public static boolean isGooglePlayAvailable(Context context) {
        return GooglePlayServicesUtil.isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
    }
}
