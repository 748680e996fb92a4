// Stand-in helper shared by the Google Play services maps and Baidu map SDK stand-ins: tells whether a tap lands on a marker's icon.
package com.elnotec.stubs.maps;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Hit test for a marker drawn as an icon anchored at its screen position. The icon size comes from
 * its bitmap, or from the bounds of its drawable resource; an icon of unknown size counts as a
 * 48 dp square.
 */
public final class MarkerHit {

    private static final float DEFAULT_ICON_DP = 48f;

    /** Extra margin around the icon that still counts as a hit, in dp. */
    private static final float SLACK_DP = 4f;

    private MarkerHit() {
    }

    /** Icon size {width, height} in pixels, or null when it cannot be found. */
    public static int[] iconSize(Resources res, Bitmap bitmap, int resourceId) {
        if (bitmap != null) {
            return new int[] { bitmap.getWidth(), bitmap.getHeight() };
        }
        if (res != null && resourceId != 0) {
            try {
                BitmapFactory.Options opts = new BitmapFactory.Options();
                opts.inJustDecodeBounds = true;
                BitmapFactory.decodeResource(res, resourceId, opts);
                if (opts.outWidth > 0 && opts.outHeight > 0) {
                    return new int[] { opts.outWidth, opts.outHeight };
                }
            } catch (RuntimeException e) {
                // unknown resource: fall back to the default size
            }
        }
        return null;
    }

    public static boolean hits(float tapX, float tapY, double screenX, double screenY,
                               int[] iconSize, float anchorU, float anchorV, float density) {
        float w;
        float h;
        if (iconSize != null) {
            w = iconSize[0];
            h = iconSize[1];
        } else {
            w = h = DEFAULT_ICON_DP * density;
        }
        float slack = SLACK_DP * density;
        double left = screenX - anchorU * w - slack;
        double top = screenY - anchorV * h - slack;
        double right = left + w + 2 * slack;
        double bottom = top + h + 2 * slack;
        return tapX >= left && tapX <= right && tapY >= top && tapY <= bottom;
    }
}
