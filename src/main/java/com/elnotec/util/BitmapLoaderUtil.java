/*
 * Decodes drawable resources with shared options: no density scaling, ARGB_8888 pixels and
 * dithering. Variants that change options work on a copy, so the shared static options stay as
 * set. The plain load passes the shared instance itself.
 */
package com.elnotec.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.NinePatch;

public class BitmapLoaderUtil {

    private static BitmapFactory.Options bitmapLoadOptions = new BitmapFactory.Options();
    static {
        bitmapLoadOptions.inScaled = false;
        bitmapLoadOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
        bitmapLoadOptions.inDither = true;
    }

    private static BitmapFactory.Options copyOptions() {
        BitmapFactory.Options bmpOptions = new BitmapFactory.Options();

        bmpOptions.inScaled  = bitmapLoadOptions.inScaled;
        bmpOptions.inPreferredConfig = bitmapLoadOptions.inPreferredConfig;
        bmpOptions.inDither = bitmapLoadOptions.inDither;

        return bmpOptions;
    }

    public static Bitmap loadBitmap(Resources r, int id, int sampleSize) {
        BitmapFactory.Options bmpOptions = copyOptions();


        // Decodes every Nth pixel, so 4 turns a 400x400 image into 100x100.
        bmpOptions.inSampleSize = sampleSize;

        return BitmapFactory.decodeResource(r, id, bmpOptions);
    }

    public static Bitmap loadBitmap(Resources r, int id) {
        return BitmapFactory.decodeResource(r, id, bitmapLoadOptions);
    }

    /**
     * With inJustDecodeBounds no bitmap is allocated. The returned options carry outWidth,
     * outHeight and outMimeType for the resource.
     */
    public static BitmapFactory.Options decodeResourceBounds(Resources r, int id) {
        BitmapFactory.Options bmpOptions = copyOptions();
        bmpOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(r, id, bmpOptions);
        return bmpOptions;
    }

    /**
     * Builds the NinePatch from the chunk the decoder keeps with the bitmap, using the unscaled
     * shared-option load.
     */
    public static NinePatch loadNinePatch(Resources r, int id) {
        Bitmap bitmap = BitmapLoaderUtil.loadBitmap(r, id);
        byte[] chunk = bitmap.getNinePatchChunk();
        NinePatch p = new NinePatch(bitmap, chunk, null);

        return p;
    }

}
