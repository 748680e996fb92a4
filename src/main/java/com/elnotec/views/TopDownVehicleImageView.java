/*
 * Shows a vehicle's top-down image, taking it from a saved file when one exists and otherwise
 * composing it from part bitmaps. setVehicleData compares configuration strings and either posts a
 * supplied bitmap straight to the handler or queues a render on a single worker thread. The render
 * runnable tries the saved file first, falls back to renderTopDownView, and posts its result only
 * if it was not cancelled. renderTopDownView draws the roof over the body and saves the result,
 * and checkTopDownColorsRendered runs that same composition in the background so the file exists
 * before a view needs it.
 */
package com.elnotec.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;

import com.elnotec.data.DataEnums;
import com.elnotec.data.VehicleColorData;
import com.elnotec.data.VehicleData;
import com.elnotec.data.VehiclePart;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TopDownVehicleImageView extends TeslaImageView {

    public static final String TAG = "TopDownVehicleImageView";       
    
    /**
     * Most recently queued render, kept so that a newer request or a supplied bitmap can flag it
     * as cancelled.
     */
    private TopDownVehicleImageRendererRunnable rendererRunnable = null;
    private VehicleData vehicleData = null;    
    private RenderedImageHandler renderedImageHandler = new RenderedImageHandler(this);        
    
    /**
     * One single-thread executor serves every instance of this class, so renders from all such
     * views queue up and run one after another instead of in parallel.
     */
    private static ExecutorService sharedExecutor = null;

    static {
        if (sharedExecutor == null) {
            sharedExecutor = Executors.newSingleThreadExecutor();
        }
    }
    
    public TopDownVehicleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    

    public void setVehicleData(VehicleData vehicleData, Bitmap preRenderedBitmap) {
        // A null vehicle maps to an empty string here, so the outer null branch below is taken
        // only when getConfigString itself returns null; equal strings mean the shown image
        // already matches and nothing is redrawn.
        String oldConfig = this.vehicleData != null ? this.vehicleData.getConfigString() : "";
        String newConfig = vehicleData != null ? vehicleData.getConfigString() : "";
        this.vehicleData = vehicleData;

        if (newConfig != null) {
            if (!newConfig.equals(oldConfig)) {
                // Clears the previous car so it is not left on screen while the new image is on
                // its way.
                this.setImageBitmap(null);

                if (preRenderedBitmap != null) {
                    // Cancel first so a queued or running render for the earlier vehicle cannot
                    // arrive after this bitmap; the bitmap travels with the same what code 0 that
                    // the renderer uses.
                    cancelVehicleRender();
                    Message m = renderedImageHandler.obtainMessage(0, preRenderedBitmap);
                    renderedImageHandler.sendMessage(m);
                } else {
                    startVehicleRender();
                }
            }
        } else {
            this.setImageBitmap(null);
        }
    }
    
    /**
     * Background pre-render that makes sure the composed top-down image is on disk, so views can
     * later decode it instead of composing it.
     */
    public static void checkTopDownColorsRendered(VehicleData vehicleData, Context context) {
        new CheckColorsRenderedAsyncTask(vehicleData, context).execute();
    }

    public void startVehicleRender() {
        cancelVehicleRender();

        rendererRunnable = new TopDownVehicleImageRendererRunnable(vehicleData);
        sharedExecutor.execute(rendererRunnable);
    }

    /**
     * Sets the runnable's flag and also removes any what-0 result already queued on the handler
     * but not yet handled, so only the newest request reaches the view.
     */
    private void cancelVehicleRender() {
        if (rendererRunnable != null) {
            rendererRunnable.cancel();
            renderedImageHandler.removeMessages(0);
        }
    }
    
    /**
     * Draws onto the body bitmap in place, saves it under the full-state name the runnable reads
     * first, and returns that same bitmap. Example: no sunroof, roof type BLACK and not a Model X
     * draws the roof in black; a glass roof, a sunroof or a Model X leaves the body image alone.
     */
    public static Bitmap renderTopDownView(VehicleData vehicle, BitmapFactory.Options bmpOptions, Context context) {
        VehicleColorData exteriorColorData = DataEnums.VehicleColor.colorDataForColor(vehicle.getExteriorColor());
        Paint bitmapPaint = new Paint();

        VehiclePart bodyPart = new VehiclePart(DataEnums.VehiclePartType.TOP_DOWN_BODY, vehicle, null, null);
        Bitmap topDownView = VehiclePartFactory.getBitmapForPart(bodyPart, exteriorColorData, bmpOptions, context, false);

        Canvas canvas = new Canvas(topDownView);

        if (!vehicle.hasSunroof() && vehicle.getRoofType() != DataEnums.RoofType.GLASS && !vehicle.isModelX()) {
	        VehicleColorData roofColorData = 
	                vehicle.getRoofType() == DataEnums.RoofType.BLACK ? 
	                DataEnums.VehicleColor.colorDataForColor(DataEnums.VehicleColor.BLACK) :
	                exteriorColorData;
	        
	        VehiclePart roofPart = new VehiclePart(DataEnums.VehiclePartType.TOP_DOWN_ROOF, vehicle, null, null);
	        Bitmap roofImg = VehiclePartFactory.getBitmapForPart(roofPart, roofColorData, bmpOptions, context, false);	        
	        canvas.drawBitmap(roofImg, roofPart.getXOffset(), roofPart.getYOffset(), bitmapPaint);
        }
        
        VehiclePartFactory.saveBitmap(topDownView, VehiclePart.getTopDownViewFullStateSaveName(vehicle), context);
        
        canvas.setDensity(0);

        return topDownView;
    }
    
    private class TopDownVehicleImageRendererRunnable implements Runnable {

        private VehicleData vd;
        private boolean cancelled;
        
        public TopDownVehicleImageRendererRunnable(VehicleData vd) {
            this.vd = vd;
            this.cancelled = false;
        }
        
        @Override
        public void run() {
            BitmapFactory.Options bmpOptions = TopDownVehicleImageView.getStandardBitmapOptions(getContext());
            
            Bitmap vehicleImg = null;
            InputStream is = null;
            
            // Saved image first: a missing file throws FileNotFoundException, which is logged and
            // leaves vehicleImg null, so the image is composed from parts below.
            try {
                is = getContext().openFileInput(VehiclePart.getTopDownViewFullStateSaveName(vd));
                vehicleImg = BitmapFactory.decodeStream(is, null, bmpOptions);
            } catch (FileNotFoundException e) {
                Log.e(TopDownVehicleImageView.TAG, "FileNotFoundException trying to open bitmap");
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        Log.e(TopDownVehicleImageView.TAG, "IOException trying to close input stream");
                    }
                }
            }
            
            if (vehicleImg == null) {
                vehicleImg = TopDownVehicleImageView.renderTopDownView(vd, bmpOptions, getContext());
                // A render cancelled while it was composing is recycled and never posted, although
                // the file that renderTopDownView saved remains for later requests.
                if (cancelled) {
                    vehicleImg.recycle();
                    return;
                }
            }
            
            // A decoded saved image whose request was cancelled in the meantime is simply not
            // posted.
            if (!cancelled) {
            	Message m = renderedImageHandler.obtainMessage(0, vehicleImg);
            	renderedImageHandler.sendMessage(m);
            }
            
            // Cleanup
            System.gc();
        }
        
        /**
         * Only sets the flag that run checks after loading or composing; it does not stop work
         * that is already in progress.
         */
        public void cancel() {
            cancelled = true;
        }
    }
    
    private static class CheckColorsRenderedAsyncTask extends AsyncTask<Void, Void, Void> {
        
        private VehicleData vehicleData;
        private Context context;
        
        public CheckColorsRenderedAsyncTask(VehicleData vehicleData, Context context) {
            this.vehicleData = vehicleData; 
            this.context = context;
        }
        
        @Override
        protected Void doInBackground(Void... args) {

            BitmapFactory.Options bmpOptions = null;
            File topDownViewFullStateSaveFile = context.getFileStreamPath(VehiclePart.getTopDownViewFullStateSaveName(vehicleData));
            
            // Composes and saves only when no file exists under this vehicle's full-state name, so
            // calls after the first success do no drawing.
            if (topDownViewFullStateSaveFile == null || !topDownViewFullStateSaveFile.exists()) {
                if (bmpOptions == null) {
                    bmpOptions = new BitmapFactory.Options();
                    bmpOptions.inScaled = false; 
                    bmpOptions.inMutable = true;
                }
                Bitmap vehicleImg = renderTopDownView(vehicleData, bmpOptions, context);
                VehiclePartFactory.saveBitmap(vehicleImg, VehiclePart.getTopDownViewFullStateSaveName(vehicleData), context);
            }

            return null;
        }
        
    }
}
