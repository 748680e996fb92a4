/*
 * Shows a vehicle's side image in the accounts list, built from a body bitmap with the rim drawn
 * over it. A view passes its data to setVehicleData, which either posts a bitmap supplied by the
 * caller or queues a render on a single-thread executor shared by every instance. The runnable
 * decodes the saved side-view file when it can, composes and saves the image when it cannot, and
 * posts the result unless a newer request has cancelled it. checkSideBodyColorsRendered walks a
 * list of vehicles in the background and saves side views for any that have no file yet.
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
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class VehicleAccountsImageView extends TeslaImageView {

    public static final String TAG = "AccountsImageView";       
    
    /**
     * Handle to the latest queued render; a newer setVehicleData call or startVehicleRender flags
     * it cancelled through this field.
     */
    private AccountsImageRendererRunnable rendererRunnable = null;
    private VehicleData vehicleData = null;    
    private RenderedImageHandler renderedImageHandler = new RenderedImageHandler(this);        
    
    /**
     * Static, so every accounts image in a list shares this one worker thread and their renders
     * run strictly one at a time.
     */
    private static ExecutorService sharedExecutor = null;

    static {
        if (sharedExecutor == null) {
            sharedExecutor = Executors.newSingleThreadExecutor();
        }
    }
    
    public VehicleAccountsImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    

    public void setVehicleData(VehicleData vehicleData, Bitmap preRenderedBitmap) {
        String oldConfig = this.vehicleData != null ? this.vehicleData.getConfigString() : "";
        // A null vehicle becomes an empty string, so the null check below is reached only when
        // getConfigString returns null; a matching string keeps the current image without any
        // work.
        String newConfig = vehicleData != null ? vehicleData.getConfigString() : "";
        this.vehicleData = vehicleData;

        if (newConfig != null) {
            if (!newConfig.equals(oldConfig)) {
                this.setImageBitmap(null);

                if (preRenderedBitmap != null) {
                    // The supplied bitmap wins: any pending render is cancelled and its
                    // undelivered what-0 result is removed, so it cannot replace this image
                    // afterwards.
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
     * Fills the saved side-view files for a whole list in one background task, so scrolling cells
     * can decode them rather than compose them.
     */
    public static void checkSideBodyColorsRendered(List<VehicleData> vehicleDataList, Context context) {
        new CheckColorsRenderedAsyncTask(vehicleDataList, context).execute();
    }

    public void startVehicleRender() {
        cancelVehicleRender();

        rendererRunnable = new AccountsImageRendererRunnable(vehicleData);
        sharedExecutor.execute(rendererRunnable);
    }

    /**
     * Does nothing before the first render. Otherwise it marks the runnable cancelled and removes
     * pending what-0 messages, which also removes a supplied bitmap still waiting to be handled.
     */
    private void cancelVehicleRender() {
        if (rendererRunnable != null) {
            rendererRunnable.cancel();
            renderedImageHandler.removeMessages(0);
        }
    }
    
    /**
     * Unlike the top-down view, the rim is always drawn, placed at the part's own offsets on the
     * body bitmap; the composite is saved under the side-view full-state name before it is
     * returned.
     */
    public static Bitmap renderSideView(VehicleData vehicle, BitmapFactory.Options bmpOptions, Context context) {
        VehicleColorData exteriorColorData = DataEnums.VehicleColor.colorDataForColor(vehicle.getExteriorColor());
        Paint bitmapPaint = new Paint();

        VehiclePart bodyPart = new VehiclePart(DataEnums.VehiclePartType.SIDE_BODY, vehicle, null, null);
        Bitmap sideView = VehiclePartFactory.getBitmapForPart(bodyPart, exteriorColorData, bmpOptions, context, false);

        Canvas canvas = new Canvas(sideView);

        VehiclePart rimPart = new VehiclePart(DataEnums.VehiclePartType.SIDE_RIM, vehicle, null, null);
        Bitmap sideRim = VehiclePartFactory.getBitmapForPart(rimPart, exteriorColorData, bmpOptions, context, false);	        
        canvas.drawBitmap(sideRim, rimPart.getXOffset(), rimPart.getYOffset(), bitmapPaint);
        
        VehiclePartFactory.saveBitmap(sideView, VehiclePart.getSideViewFullStateSaveName(vehicle), context);
        
        canvas.setDensity(0);

        return sideView;
    }
    
    private class AccountsImageRendererRunnable implements Runnable {

        private VehicleData vd;
        private boolean cancelled;
        
        public AccountsImageRendererRunnable(VehicleData vd) {
            this.vd = vd;
            this.cancelled = false;
        }
        
        @Override
        public void run() {
            BitmapFactory.Options bmpOptions = VehicleAccountsImageView.getStandardBitmapOptions(getContext());
            
            Bitmap vehicleImg = null;
            InputStream is = null;
            
            // A missing file is not an error here; it leaves vehicleImg null and sends control to
            // the composing branch.
            try {
                is = getContext().openFileInput(VehiclePart.getSideViewFullStateSaveName(vd));
                vehicleImg = BitmapFactory.decodeStream(is, null, bmpOptions);
            } catch (FileNotFoundException e) {
                Log.e(VehicleAccountsImageView.TAG, "FileNotFoundException trying to open bitmap");
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        Log.e(VehicleAccountsImageView.TAG, "IOException trying to close input stream");
                    }
                }
            }
            
            if (vehicleImg == null) {
                vehicleImg = VehicleAccountsImageView.renderSideView(vd, bmpOptions, getContext());
                // The cancelled check follows the slow composition step, so a superseded render
                // frees its bitmap at once instead of posting it.
                if (cancelled) {
                    vehicleImg.recycle();
                    return;
                }
            }
            
            // Only a request that is still current posts its image to the handler as a what-0
            // message.
            if (!cancelled) {
            	Message m = renderedImageHandler.obtainMessage(0, vehicleImg);
            	renderedImageHandler.sendMessage(m);
            }
            
            // Cleanup
            System.gc();
        }
        
        /**
         * Flag only; run reads it after decoding or composing, so cancelling never aborts the work
         * in progress.
         */
        public void cancel() {
            cancelled = true;
        }
    }
    
    private static class CheckColorsRenderedAsyncTask extends AsyncTask<Void, Void, Void> {
        
        private List<VehicleData> vehicles;
        private Context context;
        
        public CheckColorsRenderedAsyncTask(List<VehicleData> vehicles, Context context) {
            this.vehicles = vehicles; 
            this.context = context;
        }
        
        @Override
        protected Void doInBackground(Void... args) {
            // Options are created once, only when the first missing file is found, and are reused
            // for every later vehicle in the loop.
            BitmapFactory.Options bmpOptions = null;
            
            for (VehicleData vehicleData : vehicles) {

                File sideViewFullStateSaveFile = context.getFileStreamPath(VehiclePart.getSideViewFullStateSaveName(vehicleData));
                
                // Vehicles that already have a saved side view are skipped, so an empty list or a
                // fully rendered list draws nothing.
                if (sideViewFullStateSaveFile == null || !sideViewFullStateSaveFile.exists()) {
                    if (bmpOptions == null) {
                        bmpOptions = new BitmapFactory.Options();
                        bmpOptions.inScaled = false; 
                        bmpOptions.inMutable = true;
                    }
                    Bitmap vehicleImg = renderSideView(vehicleData, bmpOptions, context);
                    VehiclePartFactory.saveBitmap(vehicleImg, VehiclePart.getSideViewFullStateSaveName(vehicleData), context);
                }
            }

            return null;
        }
        
    }
}
