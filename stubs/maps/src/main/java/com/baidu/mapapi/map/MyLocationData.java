// Stand-in for the Baidu map SDK MyLocationData: the device position for the my-location layer, which the stand-in does not draw, so nothing is kept.
package com.baidu.mapapi.map;

public final class MyLocationData {

    MyLocationData() {
    }

    public static class Builder {

        public Builder latitude(double latitude) {
            return this;
        }

        public Builder longitude(double longitude) {
            return this;
        }

        public Builder accuracy(float accuracy) {
            return this;
        }

        public MyLocationData build() {
            return new MyLocationData();
        }
    }
}
