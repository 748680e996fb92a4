/*
 * Builds the main vehicle image by drawing a shadow and each visible part over a background
 * bitmap, with positions that depend on the current doors and charge state. setVehicleData joins
 * the configuration strings of the vehicle, door and charge data and starts a render only when
 * that combined string changes. Each render runs on this view's own single thread using a snapshot
 * of the data and posts the finished bitmap to the handler. All resources are decoded with one
 * downsampling factor, so every drawing offset is divided by it.
 */
package com.elnotec.views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.os.Message;
import android.util.AttributeSet;
import android.view.Display;
import android.view.WindowManager;

import com.elnotec.data.ChargeData;
import com.elnotec.data.DataEnums;
import com.elnotec.data.DoorData;
import com.elnotec.data.Vehicle;
import com.elnotec.data.VehicleColorData;
import com.elnotec.data.VehicleData;
import com.elnotec.data.VehiclePart;
import com.elnotec.tesla.R;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class VehicleImageView extends TeslaImageView {
    
    private static final String TAG = "VehicleImageView";
    private VehicleData vehicleData = null;
    private DoorData doorData = null;
    private ChargeData chargeData;
    /**
     * Per-instance single thread: renders run one at a time in the order startVehicleRender was
     * called, so the latest render delivers its image last.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private RenderedImageHandler renderedImageHandler = new RenderedImageHandler(this);
    /**
     * Downsampling factor applied to every decode, which the part offsets are divided by when
     * drawing.
     */
    private int sampleSize;
    private final BitmapFactory.Options defaultOptions;

    public VehicleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The layout editor gets factor 1, so getSampleSize is called only on a real device
        // context.
        if (!isInEditMode()) {
            sampleSize = getSampleSize(context);
        } else {
            sampleSize = 1;
        }
        defaultOptions = new BitmapFactory.Options();
        // Mutable so the decoded background can back the Canvas in startVehicleRender; with
        // inScaled false the only shrinking is inSampleSize, which keeps the offset arithmetic
        // exact apart from integer division.
        defaultOptions.inMutable = true;
        defaultOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
        defaultOptions.inScaled = false;
        defaultOptions.inSampleSize = sampleSize;
    }

    public void setVehicleData(VehicleData vehicleData, DoorData doorData, ChargeData chargeData) {
        // Missing pieces become empty fields, giving strings such as "cfg||" or
        // "cfg|doors|charge". Opening a door changes only the middle field, and that alone is
        // enough to trigger a new render.
        String oldConfig = String.format("%s|%s|%s", this.vehicleData != null ? this.vehicleData.getConfigString() : "",
                this.doorData != null ? this.doorData.getConfigString() : "",
                        this.chargeData != null ? this.chargeData.getVehicleImageConfigString() : "");

        String newConfig = String.format("%s|%s|%s", vehicleData != null ? vehicleData.getConfigString() : "",
                doorData != null ? doorData.getConfigString() : "",
                        chargeData != null ? chargeData.getVehicleImageConfigString() : "");

        this.vehicleData = vehicleData;
        this.doorData = doorData;
        this.chargeData = chargeData;

        if (vehicleData != null) {
            if (!newConfig.equals(oldConfig)) {
                startVehicleRender();
            }
        } else {
            // No vehicle means no image; any render already queued still runs with the data it
            // captured earlier.
            setImageBitmap(null);
        }
    }

    public void cleanup() {
        // The bitmap is detached from the view before it is recycled, so the view is never left
        // drawing a recycled bitmap.
        BitmapDrawable d = (BitmapDrawable) this.getDrawable();
        if (d != null) {
            this.setImageBitmap(null);
            d.getBitmap().recycle();
            System.gc();
        }
    }

    public void startVehicleRender() {
        // Copies the fields into locals so that later setVehicleData calls cannot change a render
        // that is already queued or running.
        final VehicleData vehicle = vehicleData;
        final DoorData doorData = this.doorData;
        final ChargeData chargeData = this.chargeData;
        this.executor.execute(new Runnable() {
            @Override
            public void run() {
                final Resources res = getResources();
                final Bitmap result = BitmapFactory.decodeResource(res, R.drawable.hero_light_box, defaultOptions);
                final Canvas canvas = new Canvas(result);
                canvas.setDensity(0);
                final Paint bitmapPaint = new Paint();
                bitmapPaint.setAntiAlias(true);

                Vehicle vehicleType = vehicle.getVehicle();
                
                int bodyOffsetX = vehicleType.getHeroBodyOffsetX();
                int bodyOffsetY = vehicleType.getHeroBodyOffsetY();

                final DataEnums.VehiclePartType[] parts = vehicleType.getheroVehicleParts();

                Bitmap partImg = BitmapFactory.decodeResource(res, vehicleType.getHeroShadowResourceId(), defaultOptions);
                // Offsets are in full-size pixels and are shifted by the body offset before
                // scaling. Example: shadow offset 200 plus body offset 40 with sampleSize 2 draws
                // at 120.
                canvas.drawBitmap(partImg, (vehicleType.getHeroShadowOffsetX() + bodyOffsetX) / sampleSize, (vehicleType.getHeroShadowOffsetY() + bodyOffsetY) / sampleSize, bitmapPaint);

                VehicleColorData exteriorColorData = DataEnums.VehicleColor.colorDataForColor(vehicle.getExteriorColor());
                // Black color data is looked up once here, and only ROOF parts receive it; every
                // other part uses the exterior color.
                boolean colorRoofBlack = vehicle.getRoofType() == DataEnums.RoofType.BLACK;
                VehicleColorData preBuiltRoofColorData = colorRoofBlack ? DataEnums.VehicleColor.colorDataForColor(DataEnums.VehicleColor.BLACK) : null;

                for (DataEnums.VehiclePartType partType : parts) {
                    VehiclePart part = new VehiclePart(partType, vehicle, doorData, chargeData);
                    // Parts whose shouldDraw is false, for example depending on the door or charge
                    // data, are left out of the image.
                    if (!part.shouldDraw()) {
                        continue;
                    }
                    partImg = VehiclePartFactory.getBitmapForPart(part, part.type() == DataEnums.VehiclePartType.ROOF && colorRoofBlack ? preBuiltRoofColorData : exteriorColorData, defaultOptions, getContext());
                    canvas.drawBitmap(partImg, (part.getXOffset() + bodyOffsetX) / sampleSize, (part.getYOffset() + bodyOffsetY) / sampleSize, bitmapPaint);
                }

                // Cleanup
                System.gc();

                // The finished bitmap goes to the handler as the message object, with what left at
                // its default of 0.
                Message m = new Message();
                m.obj = result;
                renderedImageHandler.sendMessage(m);
            }

        });
    }

    /**
     * Doubles a power-of-two factor until half the width divided by it is no more than
     * targetWidth, so the decoded width stays at least targetWidth. Example: width 1000 and target
     * 200 give halfWidth 500, then 500, 250 and 125 for factors 1, 2 and 4, so the result is 4 and
     * the decoded width is 250; a width no larger than the target gives 1.
     */
    public static int calculateSampleSize(final BitmapFactory.Options bmpOptions, final int targetWidth) {
        int sampleSize = 1;
        final int width = bmpOptions.outWidth;

        if (width > targetWidth) {
            final int halfWidth = width / 2;
            while (halfWidth / sampleSize > targetWidth) {
                sampleSize *= 2;
            }
        }
        return sampleSize;
    }

    /**
     * Width in pixels of the default display, as reported by Display.getSize.
     */
    public static int getScreenWidth(final Context context) {
        final WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        final Display display = windowManager.getDefaultDisplay();
        final Point size = new Point();
        display.getSize(size);
        return size.x;
    }
}
