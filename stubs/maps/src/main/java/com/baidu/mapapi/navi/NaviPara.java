// Stand-in for the Baidu map SDK NaviPara: start and end points (BD-09) and their names for a navigation request.
package com.baidu.mapapi.navi;

import com.baidu.mapapi.model.LatLng;

public class NaviPara {

    public LatLng startPoint;
    public String startName;
    public LatLng endPoint;
    public String endName;
}
