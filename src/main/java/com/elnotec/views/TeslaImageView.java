/*
 * Shows an image in a view whose size, margins and padding come from percent-layout parameters
 * read from its XML attributes. On each measure pass, PercentLayoutUtil.calcParameters turns those
 * parameters into pixels. Any computed width or height is forced as an exact spec before the
 * superclass measures and again after it. Margins and padding are then written back.
 * setPureDrawable decodes a resource through BitmapLoaderUtil and skips the decode when the id
 * matches the last one loaded that way, while static helpers build decode options whose sample
 * size follows the device memory class.
 */
package com.elnotec.views;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

import com.elnotec.util.BitmapLoaderUtil;
import com.elnotec.util.PercentLayoutCalculatedParams;
import com.elnotec.util.PercentLayoutParams;
import com.elnotec.util.PercentLayoutUtil;

import java.lang.ref.WeakReference;

public class TeslaImageView extends ImageView {
    private static final String TAG = "TeslaImageView";

    // ----------------------------------------- //
    // --------------- MEMBERS ----------------- //
    // ----------------------------------------- //

    private PercentLayoutParams layoutParams = null;

    // /////////////////////////////////
    //  -- Optimization
    // /////////////////////////////////
    private int bmpRid;

    // ----------------------------------------- //
    // -------------- CONSTRUCTORS ------------- //
    // ----------------------------------------- //

    public TeslaImageView(Context context) {
        super(context);
        init(context, null);
    }

    public TeslaImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public TeslaImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    /**
     * Called by all three constructors; the one-argument constructor passes null attributes, so
     * readParameters then has no XML to read.
     */
    private void init(Context context, AttributeSet attrs) {
        layoutParams = PercentLayoutUtil.readParameters(getContext(), attrs);
        // Integer.MIN_VALUE marks that nothing has been loaded yet, so the first setPureDrawable
        // call with a real resource id differs from it and decodes.
        bmpRid = Integer.MIN_VALUE;
    }

    /**
     * Decodes only when the id changes: calls with ids 7, 7, 9 decode on the first and third call
     * and return at once on the second.
     */
    public void setPureDrawable(int rid) {
        // /////////////////////////////////
        //  -- Optimization, don't reload bitmaps if they're the same
        // /////////////////////////////////
        if (bmpRid != rid) {
            setImageBitmap(BitmapLoaderUtil.loadBitmap(getResources(), rid));
            // Stored after setImageBitmap, so if loadBitmap throws the old id stays and the next
            // call with this id tries the decode again.
            bmpRid = rid;
        }
    }

    public void setAspectRatio(float aspect) {
        // The new ratio is only read by calcParameters during the next measure pass, which the
        // layout request brings.
        layoutParams.viewDimension.aspectRatio = aspect;
        requestLayout();
        invalidate();
    }

    // ----------------------------------------- //
    // -------------- OVERRIDES ---------------- //
    // ----------------------------------------- //
    // OnMeasure does percent sizes
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Recomputed on every pass, so a changed aspect ratio or percent value takes effect on the
        // next measure.
        PercentLayoutCalculatedParams calculatedParams = PercentLayoutUtil.calcParameters(this, layoutParams);

        // Set final width/height to change (non-final to get reasonable initial defaults)
        int finalWidthMeasureSpec = widthMeasureSpec;
        int finalHeightMeasureSpec = heightMeasureSpec;

        if (calculatedParams.hasViewWidth()) {
            // A computed width of 300 px becomes EXACTLY 300, so the superclass measures as if the
            // parent had demanded exactly that width.
            finalWidthMeasureSpec = MeasureSpec.makeMeasureSpec(calculatedParams.viewWidth, MeasureSpec.EXACTLY);
        }

        if (calculatedParams.hasViewHeight()) {
            finalHeightMeasureSpec = MeasureSpec.makeMeasureSpec(calculatedParams.viewHeight, MeasureSpec.EXACTLY);
        }

        // Call super with new width/height
        super.onMeasure(finalWidthMeasureSpec, finalHeightMeasureSpec);

        // Set layout params based on calculatedParams
        setMeasuredDimension(
                calculatedParams.hasViewWidth() ? calculatedParams.viewWidth : getMeasuredWidth(),
                calculatedParams.hasViewHeight() ? calculatedParams.viewHeight : getMeasuredHeight()
        );

        // Set margins and padding
        PercentLayoutUtil.setMargins(getLayoutParams(), calculatedParams);
        // Runs after the size is settled; the margins go into the layout params the parent
        // assigned, which the parent reads when positioning this view.
        PercentLayoutUtil.setPadding(this, calculatedParams);
    }

    // ----------------------------------------- //
    // -------------- FUNCTIONS ---------------- //
    // ----------------------------------------- //

    public static BitmapFactory.Options getStandardBitmapOptions(Context ctx) {
        int sampleSize = getSampleSize(ctx);
        return getStandardBitmapOptions(sampleSize);
    }

    public static BitmapFactory.Options getStandardBitmapOptions(int sampleSize) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inMutable = true;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        options.inScaled = false;
        // -1 leaves inSampleSize at its default; getSampleSize returns only 1 or 2, so the context
        // overload always sets it.
        if (sampleSize != -1) {
            options.inSampleSize = sampleSize;
        }
        return options;
    }

    /**
     * A memory class above 32 MB decodes at full size; 32 MB or less gives 2, which halves each
     * side, e.g. a 1000x800 image decodes to 500x400.
     */
    public static int getSampleSize(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        int memoryClass = am.getMemoryClass();
        int sampleSize;
        if (memoryClass > 32) {
            sampleSize = 1; // 1/1 FULL SIZE
        } else {
            sampleSize = 2; // 1/2 DIVIDER
        }
        return sampleSize;
    }

    // ----------------------------------------------------------------------------------------------

    // Sets the rendered bitmap carried by a message on the referenced image view.
    public static class RenderedImageHandler extends Handler {
        /**
         * Held weakly so a queued message does not keep the view from being collected.
         */
        WeakReference<ImageView> imageViewRef;
        public RenderedImageHandler(ImageView imageView) {
            imageViewRef = new WeakReference<ImageView>(imageView);
        }

        @Override
        public void handleMessage(Message message) {
            // Null once the view has been collected; the bitmap is then dropped and only an error
            // is logged.
            ImageView imageView = imageViewRef.get();
            if (imageView != null) {
                // message.obj must carry a Bitmap or null; any other object throws
                // ClassCastException here.
                Bitmap bmp = (Bitmap)message.obj;
                imageView.setImageBitmap(bmp);
            } else {
                Log.e(TAG, "RenderedImageHandler handleMessage: imageView was null");
            }
        }
    }
}
