package com.elnotec.views;

import android.app.ActivityManager;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Message;
import android.util.AttributeSet;

import com.elnotec.data.ClimateData;
import com.elnotec.data.VehicleData;
import com.elnotec.tesla.R;
import com.elnotec.util.BitmapLoaderUtil;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

//-----------------------------------------------------------------------------
/** View that renders the car for the climate control screen. */
//-----------------------------------------------------------------------------
public class ClimateControlCarView extends TeslaImageView {

    //-------------------------------------------------------------------------
    // Constants
    //-------------------------------------------------------------------------

    // Amount of vertical pixels added to the bitmap being rendered
    // to avoid cutting off any vehicle parts.
    private static final int HEIGHT_PADDING = 231;

    /**
     * Offsets are in full-size image pixels and are divided by sampleSize when drawing. At sample
     * size 2, CAR_Y 146 becomes 73 and REAR_WINDOW_X 510 becomes 255.
     */
    private static final int CAR_X = 0;
    private static final int CAR_Y = 146;

    private static final int Y_OFFSET = 146;
    private static final int CABIN_X = 133;
    private static final int CABIN_Y = Y_OFFSET;
    private static final int FRONT_WINDOW_X = 199;
    private static final int FRONT_WINDOW_Y = Y_OFFSET + 8;
    private static final int REAR_WINDOW_X = 510;
    private static final int REAR_WINDOW_Y = Y_OFFSET + 13;

    //-------------------------------------------------------------------------
    // Members
    //-------------------------------------------------------------------------

    private RenderedImageHandler renderedImageHandler;

    private ClimateData climateData;

    private VehicleData vehicleData;

    // the climate state string of the last rendered bitmap. used to prevent
    // duplicate rendering of the same data.
    private String lastRenderedState;

    private int memoryClass;

    // the images are rendered on a background thread
    // so the UI thread can continue to run smoothly.
    private ExecutorService executor;

    //-------------------------------------------------------------------------
    /** constructor */
    //-------------------------------------------------------------------------
    public ClimateControlCarView(final Context context) {
        super(context);
        init(context, null);
    }

    //-------------------------------------------------------------------------
    /** constructor */
    //-------------------------------------------------------------------------
    public ClimateControlCarView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    //-------------------------------------------------------------------------
    /** constructor */
    //-------------------------------------------------------------------------
    public ClimateControlCarView(
            final Context context, final AttributeSet attrs, final int defStyleInt) {
        super(context, attrs, defStyleInt);
        init(context, attrs);
    }

    //-------------------------------------------------------------------------
    /** internal initialization method */
    //-------------------------------------------------------------------------
    private void init(final Context context, final AttributeSet attrs) {
        climateData = null;
        lastRenderedState = "";
        // Renders run one at a time on a single thread and post their bitmaps in request
        // order.
        executor = Executors.newSingleThreadExecutor();

        // the memory class of the app in megabytes, used to choose the bitmap sample size
        final ActivityManager actMan =
            (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        memoryClass = actMan.getMemoryClass();
        renderedImageHandler = new RenderedImageHandler(this);
    }

    //-------------------------------------------------------------------------
    /**
     * Set the values to be rendered in the bitmap. If the climate control
     * string is different than the last one rendered, start the rendering
     * process.
     * @param cd - object reference to the current ClimateData
     * @param vd - object reference to the current VehicleData
     */
    //-------------------------------------------------------------------------
    public synchronized void setData(final ClimateData cd, final VehicleData vd) {
        // Null data maps to "". That matches the initial lastRenderedState, so null data before
        // any render starts no render.
        final String stateString = (cd != null) ? cd.getStateString() : "";
        climateData = cd;
        vehicleData = vd;

        // only render a new image if some climate data has changed.
        if (!lastRenderedState.equals(stateString)) {
            lastRenderedState = stateString;
            startVehicleRender();
        }
    }

    //-------------------------------------------------------------------------
    /** cleanup any bitmaps associates with this view. */
    //-------------------------------------------------------------------------
    public void cleanup() {
        // Assumes the drawable is a BitmapDrawable or null.
        final BitmapDrawable d = (BitmapDrawable) getDrawable();

        if (d != null) {
            // The bitmap is detached before it is recycled, so the view never draws a recycled
            // bitmap.
            setImageBitmap(null);
            d.getBitmap().recycle();
            System.gc();
        }
    }

    //-------------------------------------------------------------------------
    /** start rendering the vehicle bitmap on a background thread */
    //-------------------------------------------------------------------------
    private void startVehicleRender() {
        // Loads the car body image (with a sample size chosen by the memory class),
        // draws it into an offscreen bitmap together with the climate overlays,
        // and hands the resulting bitmap to the handler to be displayed on this view.

        final ClimateData cd = climateData;

        // cd is captured when the task is queued. vehicleData is read from the field when the task
        // runs.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                final Resources r = getContext().getResources();

                // if the memory class is 32 MB or less, load all bitmap
                // objects with a sample size of 2
                final int sampleSize = (memoryClass > 32) ? 1 : 2;

                final int resourceID;

                // load a different car image depending on if the vehicle is X or S
                // (and whether the X has 3rd row seats)
                if (!vehicleData.isModelX()) {
                    if (vehicleData.isModelS2016()) {
                        resourceID = R.drawable.model_s2_climate_view_body;
                    } else {
                        resourceID = R.drawable.model_s_climate_view_body;
                    }
                } else {
                    if (vehicleData.hasThirdRowSeats()) {
                        resourceID = R.drawable.model_x_climate_body_with_third_row;
                    } else {
                        resourceID = R.drawable.model_x_climate_body_without_third_row;
                    }
                }

                // load the car body image as a bitmap
                final Bitmap carBitmap =
                    BitmapLoaderUtil.loadBitmap(getResources(), resourceID, sampleSize);

                // make the new bitmap taller than the car bitmap, since the car is drawn
                // with a vertical offset scaled by the sampleSize.
                final Bitmap offscreenBuffer =
                    Bitmap.createBitmap(carBitmap.getWidth(),
                        carBitmap.getHeight() + (int) Math.ceil((float) HEIGHT_PADDING / sampleSize),
                        Bitmap.Config.ARGB_8888);

                final Canvas offscreenCanvas = new Canvas(offscreenBuffer);

                final int carX = Math.round((float) CAR_X / sampleSize);
                final int carY = Math.round((float) CAR_Y / sampleSize);
                final Rect carBitmapDstRect =
                    new Rect(carX, carY, carX + carBitmap.getWidth(), carY + carBitmap.getHeight());
                offscreenCanvas.drawBitmap(carBitmap, null, carBitmapDstRect, null);
                // The car bitmap has no use after being drawn into the buffer, so it is recycled
                // at once.
                carBitmap.recycle();

                // if no climate data exists, no climate overlays are rendered
                if (cd != null && cd.fanStatus != null && cd.tempInside != null
                        && cd.tempDriver != null) {
                    // -1 means no overlay image for that part, and its load and draw are skipped.
                    int frontWindowRid = -1;
                    int rearWindowRid = -1;
                    int cabinRid;

                    // The cabin overlay is shown only for a fan status above 0.
                    if (cd.fanStatus > 0) {
                        cabinRid = R.drawable.climate_car_on;
                    } else {
                        cabinRid = -1;
                    }

                    Bitmap frontWindowBitmap = null;
                    Bitmap rearWindowBitmap = null;
                    Bitmap cabinBitmap = null;

                    if (frontWindowRid != -1) {
                        frontWindowBitmap = BitmapLoaderUtil.loadBitmap(r, frontWindowRid, sampleSize);
                    }
                    if (rearWindowRid != -1) {
                        rearWindowBitmap = BitmapLoaderUtil.loadBitmap(r, rearWindowRid, sampleSize);
                    }
                    if (cabinRid != -1) {
                        cabinBitmap = BitmapLoaderUtil.loadBitmap(r, cabinRid, sampleSize);
                    }

                    final Rect frontWindowDstRect = new Rect();
                    final Rect rearWindowDstRect = new Rect();
                    final Rect cabinDstRect = new Rect();

                    if (frontWindowBitmap != null) {
                        final int fwX = Math.round((float) FRONT_WINDOW_X / sampleSize);
                        final int fwY = Math.round((float) FRONT_WINDOW_Y / sampleSize);
                        frontWindowDstRect.set(fwX, fwY, fwX + frontWindowBitmap.getWidth(),
                            fwY + frontWindowBitmap.getHeight());
                    }

                    if (rearWindowBitmap != null) {
                        final int rwX = Math.round((float) REAR_WINDOW_X / sampleSize);
                        final int rwY = Math.round((float) REAR_WINDOW_Y / sampleSize);

                        rearWindowDstRect.set(rwX, rwY, rwX + rearWindowBitmap.getWidth(),
                            rwY + rearWindowBitmap.getHeight());
                    }

                    if (cabinBitmap != null) {
                        final int cX = Math.round((float) CABIN_X / sampleSize);
                        final int cY = Math.round((float) CABIN_Y / sampleSize);
                        cabinDstRect.set(cX, cY, cX + cabinBitmap.getWidth(),
                            cY + cabinBitmap.getHeight());
                    }

                    // The cabin is drawn first, so the window overlays appear on top of it. Each
                    // source bitmap is recycled right after drawing.
                    if (cabinBitmap != null) {
                        offscreenCanvas.drawBitmap(cabinBitmap, null, cabinDstRect, null);
                        cabinBitmap.recycle();
                    }
                    if (frontWindowBitmap != null) {
                        offscreenCanvas.drawBitmap(frontWindowBitmap, null, frontWindowDstRect, null);
                        frontWindowBitmap.recycle();
                    }
                    if (rearWindowBitmap != null) {
                        offscreenCanvas.drawBitmap(rearWindowBitmap, null, rearWindowDstRect, null);
                        rearWindowBitmap.recycle();
                    }
                }

                // request a garbage collection after recycling the source bitmaps
                System.gc();

                // The finished buffer travels as the message object with what = 0, and is handed
                // to the handler to be shown on this view.
                final Message msg = renderedImageHandler.obtainMessage(0, offscreenBuffer);
                renderedImageHandler.sendMessage(msg);
            }
        });
    }
}
