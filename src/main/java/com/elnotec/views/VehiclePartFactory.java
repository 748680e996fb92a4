/*
 * Builds the bitmap for a vehicle part, tinting it with a vehicle color when the part needs
 * painting. getBitmapForPart first looks for a PNG saved earlier in the app's private files under
 * the part's save name. If that file is missing or cannot be decoded, paintVehiclePart decodes the
 * part and paint-mask resources, tints and lights the mask, and draws it onto the part.
 * BitmapSaveAsyncTask then writes the result in the background, so later calls load the file
 * instead of painting again. The caller's BitmapFactory.Options object is changed by painting, and
 * those changes stay in it for the caller's later decodes.
 */
package com.elnotec.views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.AsyncTask;
import android.util.Log;

import com.elnotec.data.DataEnums;
import com.elnotec.data.VehicleColorData;
import com.elnotec.data.VehiclePart;
import com.elnotec.util.TMAssert;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class VehiclePartFactory {

    private static final String TAG = "VehiclePartFactory";

    /***
     * Gets a bitmap representing the part at the given VehiclePart
     *
     * Does image tinting for the given color
     */
    public static Bitmap getBitmapForPart(VehiclePart partData, VehicleColorData colorData, BitmapFactory.Options bitmapOptions, Context context) {
        // Delegates with saving on, so a freshly painted part is written out for later calls.
        return getBitmapForPart(partData, colorData, bitmapOptions, context, true);
    }

    /***
     * Gets a bitmap representing the part at the given VehiclePart
     *
     * Does image tinting for the given color
     * @param saveIfPaint tells if the factory should save the generated bitmap for fast repopulation in the future
     */
    public static Bitmap getBitmapForPart(VehiclePart partData, VehicleColorData colorData, BitmapFactory.Options bitmapOptions, Context context, boolean saveIfPaint) {

        Bitmap bitmap;
        // Only painted parts are cached; parts that need no painting are decoded straight from
        // resources on every call.
        if(partData.needsPainting()) {
            bitmap = null;
            InputStream is = VehiclePartFactory.inputForPartData(partData, context);
            // A null stream means no saved file could be opened, so the code goes straight to
            // painting.
            if (is != null) {
                // Try the previously saved painted bitmap first
                bitmap = BitmapFactory.decodeStream(is, null, bitmapOptions);
                try {
                    // The bitmap is already decoded at this point, so a failed close is only
                    // logged.
                    is.close();
                } catch(IOException e) {
                    Log.e(TAG, "IOException while closing is in getBitmapForPart()", e);
                }
            }

            // Also reached when a saved file exists but decodes to null, for example an empty
            // file, so such a part is painted again.
            if (bitmap == null) {
                // Couldn't get bitmap from file, we have to paint the part
                bitmap = paintVehiclePart(partData, colorData, bitmapOptions, context, saveIfPaint);
            }
        } else {
            // No painting required by this part
            bitmap = BitmapFactory.decodeResource(context.getResources(), partData.getPartResourceId(), bitmapOptions);
        }
        return bitmap;
    }

    public static void cachePartColor(VehiclePart partData, DataEnums.VehicleColor color, Context c) {
        BitmapFactory.Options bmpOptions = TeslaImageView.getStandardBitmapOptions(c);
        // The returned bitmap is discarded; what the call leaves behind is the background save
        // under the part's save name, which later getBitmapForPart calls read.
        paintVehiclePart(partData, DataEnums.VehicleColor.colorDataForColor(color), c.getResources(), bmpOptions, c);
    }

    /***
     * Gets a InputStream for the part's save name from the app's private files
     */
    public static InputStream inputForPartData(VehiclePart partData, Context context) {
        // The same save name is the key that paintVehiclePart passes to saveBitmap, so reads and
        // writes find the same file.
        String path = partData.getSaveName();
        FileInputStream is = null;
        try {
            is = context.openFileInput(path);
        } catch (FileNotFoundException e) {
            // A missing file is the expected first-use case, so it is logged at info level and
            // null is returned.
            Log.i(TAG, "could not find part bitmap at " + path + " doing render of vehicle part");
        } catch (IOException e) {
            Log.e(TAG, "IOException in checkForPartFile()", e);
        }

        // Returns null on any failure; a non-null stream must be closed by the caller.
        return is;
    }

    /***
     * Gets a InputStream for the given name from the app's private files
     */
    public static InputStream inputForPartName(String partName, Context context) {
        // Same lookup as inputForPartData, but keyed by a raw file name.
        FileInputStream is = null;
        try {
            is = context.openFileInput(partName);
        } catch (FileNotFoundException e) {
            Log.i(TAG, "could not find part bitmap at " + partName + " doing render of vehicle part");
        } catch (IOException e) {
            Log.e(TAG, "IOException in checkForPartFile()", e);
        }

        return is;
    }


    /***
     * Paints the vehicle part at the given partData with the given colorData, using the given bitmapOptions,
     * and saves the result for fast loading later
     */
    private static Bitmap paintVehiclePart(VehiclePart partData, VehicleColorData colorData, Resources resources, BitmapFactory.Options bitmapOptions, Context context) {
        // Always saves; the resources are fetched again from the context inside the five-argument
        // overload.
        return paintVehiclePart(partData, colorData, bitmapOptions, context, true);
    }

    private static Bitmap paintVehiclePart(VehiclePart partData, VehicleColorData colorData, BitmapFactory.Options bitmapOptions, Context context, boolean andSave) {
        // Precondition: the part must need painting, because its paint-mask resource is decoded
        // below.
        TMAssert.assertIfDebug(partData.needsPainting(),TAG, new IllegalArgumentException("passed a partData to painVehiclePart() that doesn't need painting"));

        // Canvas needs mutable bitmaps; ARGB_8888 without scaling keeps the part and the mask at
        // their pixel sizes, so both drawn at 0,0 line up.
        bitmapOptions.inMutable = true;
        bitmapOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
        bitmapOptions.inScaled = false;


        Resources resources = context.getResources();

        Bitmap part = BitmapFactory.decodeResource(resources, partData.getPartResourceId(), bitmapOptions);
        Bitmap paint = BitmapFactory.decodeResource(resources, partData.getPaintResourceId(), bitmapOptions);
        // Gives an alpha-only copy of the mask; drawing it with a Paint colour fills only the
        // mask's shape, which confines tint and lighting to the painted area.
        Bitmap paintShape = paint.extractAlpha();

        Canvas partCanvas = new Canvas(part);
        Canvas paintCanvas = new Canvas(paint);
        Paint paintPaint = new Paint();
        paintPaint.setAntiAlias(true);

        // Lighting before the tint brightens the mask, and the colour overlay then blends over the
        // brightened pixels.
        if (colorData.needsPreLighting()) {
            drawLighting(paintCanvas, paintShape, colorData.lightingAlpha(), paintPaint);
        }

        // OVERLAY mixes the colour with the mask's own light and dark tones instead of
        // flat-filling them.
        paintPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.OVERLAY));
        paintPaint.setColor(colorData.hexColor());
        paintCanvas.drawBitmap(paintShape, 0, 0, paintPaint);


        // Lighting after the tint brightens the already coloured result, using the same alpha.
        if (colorData.needsPostLighting()) {
            drawLighting(paintCanvas, paintShape, colorData.lightingAlpha(), paintPaint);
        }

        // The composite uses a fresh default Paint, so the tinted mask is drawn over the part with
        // normal blending.
        paintPaint.setXfermode(null);
        partCanvas.drawBitmap(paint, 0, 0, new Paint());

        // The save runs later on another thread using this same bitmap object, not a copy.
        if (andSave) {
            saveBitmap(part, partData.getSaveName(), context);
        }

        // Only the intermediates are recycled; the returned part belongs to the caller, and if it
        // is recycled before the save runs, nothing is written.
        paint.recycle();
        paintShape.recycle();

        return part;
    }

    private static void drawLighting(Canvas paintResultCanvas, Bitmap paintShape, int alpha, Paint paint) {
        // White at the given alpha: the higher the alpha, the stronger the brightening.
        int colorToDraw = Color.argb(alpha, 255, 255, 255);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.LIGHTEN));
        paint.setColor(colorToDraw);
        // Leaves the LIGHTEN mode on the shared Paint, so the caller sets the next mode before it
        // uses the Paint again.
        paintResultCanvas.drawBitmap(paintShape, 0, 0, paint);
    }



    /***
     * Saves the given bitmap so we can load it up faster later
     */
    public static void saveBitmap(Bitmap bitmap, String saveName, Context context) {
        // A new task is created for each save, and the writing happens off the calling thread.
        BitmapSaveAsyncTask bitmapSaveAsyncTask = new BitmapSaveAsyncTask(bitmap, saveName, context);
        bitmapSaveAsyncTask.execute();
    }


    /***
     * Logic for saving a png of the passed bitmap for caching
     */
    private static class BitmapSaveAsyncTask extends AsyncTask<Void, Void, Void> {

        private Bitmap bitmapToSave;
        private String savePath;
        private Context context;

        public BitmapSaveAsyncTask(Bitmap bitmapToSave, String savePath, Context context) {
            this.bitmapToSave = bitmapToSave;
            this.savePath = savePath;
            this.context = context;
        }

        @Override
        protected Void doInBackground(Void... params) {
            FileOutputStream outputStream = null;
            try {
                // MODE_PRIVATE replaces any earlier file with the same name.
                outputStream = context.openFileOutput(savePath, Context.MODE_PRIVATE);

                // If the bitmap was recycled first, the opened file stays empty, and later reads
                // then decode it to null and repaint the part.
                if (!bitmapToSave.isRecycled()) {
                    // PNG keeps the alpha channel that the tinted part depends on.
                    bitmapToSave.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
                }
            } catch (FileNotFoundException e) {
                Log.e(TAG, "FileNotFoundException BitmapSaveAsyncTask", e);
            } catch (Exception e) {
                // Any other failure while writing is logged, not thrown, so a failed save never
                // reaches the UI.
                Log.e(TAG, "Exception while opening or writing to outputStream BitmapSaveAsyncTask", e);
            } finally {
                // Closes in finally so the file handle is released even after a failed write.
                if (outputStream != null) {
                    try {
                        outputStream.close();
                    } catch (IOException e) {
                        Log.e(TAG, "IOException while closing outputStream BitmapSaveAsyncTask", e);
                    }
                }
            }
            return null;
        }
    }
}
