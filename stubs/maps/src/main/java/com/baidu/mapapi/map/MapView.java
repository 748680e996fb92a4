// Stand-in for the Baidu map SDK MapView: a plain FrameLayout holding one BaiduMap; renders nothing.
package com.baidu.mapapi.map;

import android.content.Context;
import android.widget.FrameLayout;

/** The host forwards onResume, onPause and onDestroy; only onDestroy does anything (drops pending notices). */
public class MapView extends FrameLayout {

    private final BaiduMap map;

    public MapView(Context context, BaiduMapOptions options) {
        super(context);
        // The options are ignored, unlike the Baidu map SDK, which applies them to the new map.
        map = new BaiduMap(this);
    }

    public final BaiduMap getMap() {
        return map;
    }

    public final void onResume() {
    }

    public final void onPause() {
    }

    public final void onDestroy() {
        map.shutdown();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w > 0 && h > 0) {
            map.onViewSizeChanged();
        }
    }
}
