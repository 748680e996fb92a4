// Stand-in for the Baidu map SDK BaiduMapNavigation: hands a navigation request to the Baidu map app (when installed) or to a web page.
package com.baidu.mapapi.navi;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

import com.baidu.mapapi.model.LatLng;

import java.util.Locale;

/**
 * Both calls start an ACTION_VIEW activity for a driving route from {@link NaviPara#startPoint}
 * to {@link NaviPara#endPoint} (BD-09). Nothing is fetched by this class itself.
 */
public final class BaiduMapNavigation {

    private static final String TAG = "BaiduMapNavigation";

    /** Package of the Baidu map app. */
    static final String MAP_APP_PACKAGE = "com.baidu.BaiduMap";

    private BaiduMapNavigation() {
    }

    /**
     * Opens the route in the Baidu map app.
     * @throws BaiduMapAppNotSupportNaviException when the app is not installed (or cannot be started)
     * @throws IllegalArgumentException when a point is missing
     */
    public static void openBaiduMapNavi(NaviPara para, Context context)
            throws BaiduMapAppNotSupportNaviException {
        checkPara(para, context);
        if (!isMapAppInstalled(context)) {
            throw new BaiduMapAppNotSupportNaviException("the Baidu map app is not installed");
        }
        Uri uri = Uri.parse("baidumap://map/direction"
                + "?origin=" + place(para.startPoint, para.startName)
                + "&destination=" + place(para.endPoint, para.endName)
                + "&coord_type=bd09ll&mode=driving");
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.setPackage(MAP_APP_PACKAGE);
        try {
            start(context, intent);
        } catch (ActivityNotFoundException e) {
            throw new BaiduMapAppNotSupportNaviException("the Baidu map app cannot navigate: " + e.getMessage());
        }
    }

    /** Opens the route as a web page in whatever handles http links. */
    public static void openWebBaiduMapNavi(NaviPara para, Context context) {
        checkPara(para, context);
        Uri uri = Uri.parse("http://api.map.baidu.com/direction"
                + "?origin=" + place(para.startPoint, para.startName)
                + "&destination=" + place(para.endPoint, para.endName)
                + "&coord_type=bd09ll&mode=driving&output=html");
        try {
            start(context, new Intent(Intent.ACTION_VIEW, uri));
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "no activity can show the web navigation page", e);
        }
    }

    private static void checkPara(NaviPara para, Context context) {
        if (para == null || context == null) {
            throw new IllegalArgumentException("para and context must not be null");
        }
        if (para.startPoint == null || para.endPoint == null) {
            throw new IllegalArgumentException("start point and end point must not be null");
        }
    }

    private static boolean isMapAppInstalled(Context context) {
        try {
            context.getPackageManager().getPackageInfo(MAP_APP_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private static void start(Context context, Intent intent) {
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /** "latlng:lat,lng|name:NAME", URL-encoded. */
    private static String place(LatLng point, String name) {
        String value = String.format(Locale.ENGLISH, "latlng:%.6f,%.6f", point.latitude, point.longitude);
        if (name != null && name.length() > 0) {
            value += "|name:" + name;
        }
        return Uri.encode(value);
    }
}
