/*
 * Holds the app's custom permission names as string constants.
 */
package com.elnotec.tesla;

public final class Manifest {
    public static final class permission {
        public static final String BAIDU_LOCATION_SERVICE = "com.elnotec.tesla.BAIDU_LOCATION_SERVICE";
        public static final String C2D_MESSAGE = "com.elnotec.tesla.permission.C2D_MESSAGE";
    }
}
