// Stand-in for the Baidu map SDK BaiduMapNavigation: hands a navigation request to the Baidu map app (when installed) or to a web page.
package com.baidu.mapapi.navi;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.baidu.mapapi.model.LatLng;

import java.util.Locale;

/**
 * Both calls start an ACTION_VIEW activity for a driving route from {@link NaviPara#startPoint}
 * to {@link NaviPara#endPoint} (BD-09). Nothing is fetched by this class itself.
 */
public final class BaiduMapNavigation {

    private BaiduMapNavigation() {
    }

    /** @throws BaiduMapAppNotSupportNaviException when no Baidu map app can show the route */
    public static void openBaiduMapNavi(NaviPara para, Context context)
            throws BaiduMapAppNotSupportNaviException {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(route("baidumap://map/direction", para)))
                .setPackage("com.baidu.BaiduMap");
        if (context.getPackageManager().resolveActivity(intent, 0) == null) {
            throw new BaiduMapAppNotSupportNaviException();
        }
        context.startActivity(intent);
    }

    /** Opens the route as a web page in whatever handles http links. */
    public static void openWebBaiduMapNavi(NaviPara para, Context context) {
        context.startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse(route("http://api.map.baidu.com/direction", para) + "&output=html")));
    }

    private static String route(String base, NaviPara para) {
        return base + "?origin=" + place(para.startPoint, para.startName)
                + "&destination=" + place(para.endPoint, para.endName)
                + "&coord_type=bd09ll&mode=driving";
    }

    /** "latlng:lat,lng|name:NAME", URL-encoded. */
    private static String place(LatLng point, String name) {
        String value = String.format(Locale.ENGLISH, "latlng:%.6f,%.6f", point.latitude, point.longitude);
        return Uri.encode(name == null || name.isEmpty() ? value : value + "|name:" + name);
    }
}
