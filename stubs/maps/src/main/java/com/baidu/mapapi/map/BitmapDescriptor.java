// Stand-in for the Baidu map SDK BitmapDescriptor: keeps the bitmap or drawable resource id of a marker icon.
package com.baidu.mapapi.map;

import android.graphics.Bitmap;

public final class BitmapDescriptor {

    private final int resourceId;
    private final Bitmap bitmap;

    BitmapDescriptor(int resourceId, Bitmap bitmap) {
        this.resourceId = resourceId;
        this.bitmap = bitmap;
    }

    /** The bitmap, or null for a descriptor made from a resource. */
    public Bitmap getBitmap() {
        return bitmap;
    }

    /** Stand-in accessor: the drawable resource id, or 0 for a bitmap icon. */
    public int getResourceId() {
        return resourceId;
    }
}
