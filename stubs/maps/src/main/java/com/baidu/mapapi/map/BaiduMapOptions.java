// Stand-in for the Baidu map SDK BaiduMapOptions: the control and gesture switches a MapView is built with, which change nothing since nothing is drawn or touched.
package com.baidu.mapapi.map;

public final class BaiduMapOptions {

    public BaiduMapOptions compassEnabled(boolean enabled) {
        return this;
    }

    public BaiduMapOptions zoomControlsEnabled(boolean enabled) {
        return this;
    }

    public BaiduMapOptions overlookingGesturesEnabled(boolean enabled) {
        return this;
    }

    public BaiduMapOptions rotateGesturesEnabled(boolean enabled) {
        return this;
    }
}
