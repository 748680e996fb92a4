// Stand-in for the Baidu map SDK MyLocationData: the device position (BD-09) and accuracy shown by the my-location layer.
package com.baidu.mapapi.map;

public final class MyLocationData {

    public final double latitude;
    public final double longitude;
    /** Accuracy radius in metres. */
    public final float accuracy;

    MyLocationData(double latitude, double longitude, float accuracy) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.accuracy = accuracy;
    }

    @Override
    public String toString() {
        return "MyLocationData{" + latitude + "," + longitude + " +-" + accuracy + "m}";
    }

    public static class Builder {
        private double latitude;
        private double longitude;
        private float accuracy;

        public Builder() {
        }

        public Builder latitude(double latitude) {
            this.latitude = latitude;
            return this;
        }

        public Builder longitude(double longitude) {
            this.longitude = longitude;
            return this;
        }

        public Builder accuracy(float accuracy) {
            this.accuracy = accuracy;
            return this;
        }

        public MyLocationData build() {
            return new MyLocationData(latitude, longitude, accuracy);
        }
    }
}
