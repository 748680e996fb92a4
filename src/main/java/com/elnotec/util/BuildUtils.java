/*
 * Build checks for the app: fixed override flags for customer functionality and a debug-key test
 * that compares each signing certificate's hash with a stored hash. It also has a logger of those
 * hashes and a version name cut before its first space. Package lookups that fail are logged and
 * give false or an empty string.
 */
package com.elnotec.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Log;

public class BuildUtils {

    private static final boolean OVERRIDE_FOR_CUSTOMER_FUNCTIONALITY = false;
    private static final boolean OVERRIDE_FOR_PROD_TEST = false;
    public static final boolean FORCE_DEBUG_LOGS = false;

    public static final String TAG = "BuildUtils";

    private static final int DEBUG_SIGNATURE_HASH = 538298971;

    /**
     * Returns true only when one of the two compile-time override flags is set. With both false it
     * returns false.
     */
    public static boolean shouldUseCustomerFunctionality() {
        if (OVERRIDE_FOR_CUSTOMER_FUNCTIONALITY) {
            return true;
        }

        if (OVERRIDE_FOR_PROD_TEST) {
            return true;
        }

        return false;
    }

    // given a context, determine if this build was signed internally(debug key) or externally(release key)
    public static boolean isDebug (Context context) {
        try {
            // get the signature
            PackageManager pm = context.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);

            // see if the app was signed with the debug key
            for (Signature sig : pi.signatures) {
                // Matches when any signature's hash equals the stored constant. printKeySigHashes
                // logs these same hashCode values so a key's number can be read off.
                if (sig.hashCode() == DEBUG_SIGNATURE_HASH) {
                    return true;
                }
            }
        } catch (Exception e) {
            // Any failure during the lookup makes the method fall through to false, the same as a
            // release build.
            Log.w(TAG, "Unable to determine if app is a debug/release build", e);
        }

        return false;
    }

    // for debugging, use this to print key signature hashes
    public static void printKeySigHashes(Context context) {
        try {
            PackageManager pm = context.getPackageManager();

            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            for (Signature sig : pi.signatures) {
                Log.i("TAG", "sig hash code: " + sig.hashCode());
            }
        } catch (Exception e) {
            Log.w(TAG, "Unable to read signatures", e);
        }
    }

    // get the app version # without the build #
    public static String getAppVersionNumber(Context context) {
        String versionNo = "";
        try {
            versionNo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            // Example: "2.1.0 (345)" becomes "2.1.0". A name without a space is kept whole.
            int spaceIndex = versionNo.indexOf(" ");
            if (spaceIndex >= 0) {
                versionNo = versionNo.substring(0, spaceIndex);
            }
        }
        catch (PackageManager.NameNotFoundException e) {
            // On lookup failure the empty string set at the start is returned.
            Log.e(TAG, "getAppVersion", e);
        }
        return versionNo;
    }

}
