// Stand-in for the Google Play services maps BitmapDescriptor: keeps the bitmap or drawable resource id of a marker icon.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {

    private final int resourceId;
    private final Bitmap bitmap;

    BitmapDescriptor(int resourceId, Bitmap bitmap) {
        this.resourceId = resourceId;
        this.bitmap = bitmap;
    }

    /** Stand-in accessor: the drawable resource id, or 0 for a bitmap icon. */
    public int getResourceId() {
        return resourceId;
    }

    /** Stand-in accessor: the bitmap, or null for a resource icon. */
    public Bitmap getBitmap() {
        return bitmap;
    }
}
