/*
 * Draws a loading indicator: a ring bitmap whose visible part is cut out by a rotating mask, with
 * an optional centered logo, an optional full-view fill color and up to two centered text lines
 * below. init reads attributes, picks bitmaps and builds paints. onMeasure sizes the view through
 * the percent layout helpers, then creates the offscreen bitmap and computes every rectangle and
 * text position that onDraw uses. start launches a Timer whose ticks advance angle on a background
 * thread and call postInvalidate. onDraw then composites ring, rotated mask and icon offscreen and
 * copies the result to the screen, so onMeasure must have created the offscreen canvas before the
 * first draw.
 */
package com.elnotec.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import com.elnotec.tesla.R;
import com.elnotec.util.BitmapLoaderUtil;
import com.elnotec.util.PercentLayoutCalculatedParams;
import com.elnotec.util.PercentLayoutParams;
import com.elnotec.util.PercentLayoutUtil;
import com.elnotec.util.TypefaceUtil;

import java.util.Timer;
import java.util.TimerTask;

public class SpinnerView extends View {
    // milliseconds per frame at TARGET_FRAMERATE
    private static final float ANIM_PERIOD = 16.666666f;

    /**
     * With DEGREES_PER_SECOND this gives the tick constants: 1000 / 60 ≈ 16.67 ms per frame and
     * 360 / 60 = 6 degrees per frame.
     */
    private static final float TARGET_FRAMERATE = 60.0f;

    private static final float DEGREES_PER_SECOND = 360.0f;

    // DEGREES_PER_SECOND spread over the frames of one second
    private static final float DEGREES_PER_TICK = 5.9999995f;

    private static final int TEXT_COLOR = Color.WHITE;


    /**
     * Percent-based size, margin and padding attributes read in init and turned into pixels on
     * each onMeasure.
     */
    private PercentLayoutParams layoutParams = null;

    /**
     * Mask rotation in degrees, kept at most 360 by animTick; it is written on the Timer thread
     * and read in onDraw on the UI thread.
     */
    private float angle;
    /**
     * True from start until stop or pause; onAttachedToWindow checks it with paused to restart a
     * timer that was dropped on detach.
     */
    private boolean animating;
    private boolean paused;
    /**
     * Selects the large ring, mask and logo bitmaps, scales the ring to spinnerWidthPercent of the
     * view width and fills the view with blackoutColor; otherwise the small ring spans the full
     * view width and no icon is drawn.
     */
    private boolean blackout;
    private int blackoutColor;

    /**
     * Non-null only while ticks are scheduled; start creates one only when this is null, and stop
     * and onDetachedFromWindow null it, so this view runs at most one Timer at a time.
     */
    private Timer timer;

    private Bitmap iconBitmap;
    private Bitmap ringBitmap;
    private Bitmap ringMaskBitmap;
    /**
     * Ring size from the resource bounds; onMeasure divides by it to get the scale.
     */
    private int ringBitmapWidth, ringBitmapHeight;

    // off-screen drawing canvas and bitmap
    private Canvas offscreenCanvas;
    /**
     * Sized to the scaled ring; the DST_IN mask is applied here rather than on the view canvas, so
     * it only cuts the ring pixels and not whatever was already drawn on the view.
     */
    private Bitmap offscreenBitmap;

    // destination rectangles
    private Rect ringDstRect, ringMaskDstRect, iconDstRect, offscreenDstRect;

    // objects used for drawing
    private Paint bmpPaint, maskPaint, textPaint;
    private Matrix rotationMatrix;
    private Rect textBounds;

    private String textLine1, textLine2;
    private int textLine1X, textLine1Y, textLine2X, textLine2Y;
    /**
     * Pixel values converted from height percentages in init.
     */
    private int spinnerBottomMargin, textTopPadding, textLinePadding;
    /**
     * spinnerWidthPercent acts as a fraction of the view width (0.5 gives half the width);
     * textHeightPercent is converted to the text size in pixels.
     */
    private float spinnerWidthPercent, textHeightPercent;

    // last measure specs, reused for re-measuring the spinner when the text changes.
    private int cachedWidthMeasureSpec, cachedHeightMeasureSpec;

    public SpinnerView(Context context) {
        super(context);
        init(context, null);
    }

    public SpinnerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public SpinnerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    /**
     * Reads the percent layout params and the TeslaSpinner attributes, loads the bitmaps chosen by
     * blackout and builds the paints; geometry that depends on the measured size is left for
     * onMeasure.
     */
    private void init(Context context, AttributeSet attrs) {
        Resources resources = getResources();

        layoutParams = PercentLayoutUtil.readParameters(context, attrs);

        // Attributes are read by position, so indexes 0 to 6 below must match the declared order
        // of this styleable.
        TypedArray styledAttrs = context.obtainStyledAttributes(attrs, R.styleable.TeslaSpinner);

        blackout = styledAttrs.getBoolean(0, false);
        blackoutColor = styledAttrs.getColor(1, Color.BLACK);
        spinnerWidthPercent = styledAttrs.getFloat(2, 0.0f);
        textHeightPercent = styledAttrs.getFloat(3, 0.0f);

        textTopPadding = PercentLayoutUtil.getPixelHeight(context, styledAttrs.getFloat(4, 0.0f));
        textLinePadding = PercentLayoutUtil.getPixelHeight(context, styledAttrs.getFloat(5, 0.0f));
        spinnerBottomMargin = PercentLayoutUtil.getPixelHeight(context, styledAttrs.getFloat(6, 0.0f));

        // load bitmaps
        int loaderRingId = (blackout ? R.drawable.loader_ring : R.drawable.loader_ring_small);
        // Reads only the image dimensions of the ring resource.
        BitmapFactory.Options loaderRingOpts = BitmapLoaderUtil.decodeResourceBounds(getResources(), loaderRingId);
        ringBitmapWidth = loaderRingOpts.outWidth;
        ringBitmapHeight = loaderRingOpts.outHeight;

        ringBitmap = BitmapLoaderUtil.loadBitmap(resources, loaderRingId);
        ringMaskBitmap = BitmapLoaderUtil.loadBitmap(resources, blackout ? R.drawable.loader_ring_mask : R.drawable.loader_ring_small_mask);
        iconBitmap = blackout ? BitmapLoaderUtil.loadBitmap(resources, R.drawable.tesla_logo) : null;

        // create drawing helper objects
        ringDstRect = new Rect();
        ringMaskDstRect = new Rect();
        iconDstRect = new Rect();
        offscreenDstRect = new Rect();
        textBounds = new Rect();

        // Bitmap filtering smooths the scaled ring and icon.
        bmpPaint = new Paint(Paint.FILTER_BITMAP_FLAG);

        maskPaint = new Paint();
        // DST_IN keeps the ring pixels already in the offscreen bitmap only where the mask has
        // alpha, scaled by that alpha.
        maskPaint.setFilterBitmap(false);
        maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));

        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(TEXT_COLOR);

        // Skipped in the layout editor preview, where the text keeps the Paint's default typeface
        // and size.
        if (!this.isInEditMode()) {
            Typeface font = TypefaceUtil.getTypeface(context, "fonts/Gotham-Book.otf");
            textPaint.setTypeface(font);
            textPaint.setTextSize(PercentLayoutUtil.getPixelHeight(context, textHeightPercent));
        }

        rotationMatrix = new Matrix();

        // init states
        paused = false;
        animating = false;
        angle = 0;
        timer = null;
        textLine1 = null;
        textLine2 = null;
        textLine1X = 0;
        textLine2Y = 0;
        // -1 marks that no measure pass has happened yet; setText passes these values directly to
        // onMeasure.
        cachedWidthMeasureSpec = -1;
        cachedHeightMeasureSpec = -1;
    }

    /**
     * Clears pause and schedules animTick every Math.round(16.67) = 17 ms, about 59 ticks per
     * second; calling it while already running only resets the flags.
     */
    public void start() {
        paused = false;
        animating = true;

        if (timer == null) {
            timer = new Timer();

            timer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    animTick();
                }
            }, 0, Math.round(ANIM_PERIOD));
        }
    }

    /**
     * Cancels and drops the timer so a later start creates a new one; angle is kept, so the ring
     * resumes from its last position.
     */
    public void stop() {
        if (timer != null) {
            timer.cancel();
            timer.purge();
            timer = null;
        }
        animating = false;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Restarts only a spin that was running at detach, because detaching drops the timer but
        // leaves animating set.
        if (animating && !paused && timer == null) {
            start();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // animating is left unchanged here so onAttachedToWindow can resume the spin.
        if (timer != null) {
            timer.cancel();
            timer.purge();
            timer = null;
        }
    }

    /**
     * Keeps the timer running; animTick skips its work while paused, and start clears the flag
     * again.
     */
    public void pause() {
        paused = true;
        animating = false;
    }

    public boolean isPaused() { return paused; }
    public boolean isSpinning() { return animating; }

    /**
     * Runs on the Timer thread, which is why it requests a redraw with postInvalidate rather than
     * invalidate.
     */
    private void animTick() {
        if (!paused) {
            // advance the rotation
            angle += DEGREES_PER_TICK;
            // Wraps only past a full turn: 360 stays as it is, and the next tick gives 366 - 360 =
            // 6.
            if (angle > 360.0) {
                angle -= 360.0;
            }

            postInvalidate();
        }
    }

    /**
     * Passing -1 for either id leaves that line null, so it is not drawn.
     */
    public void setText(Resources res, int resid1, int resid2) {
        String text1 = (resid1 != -1 ? res.getString(resid1) : null);
        String text2 = (resid2 != -1 ? res.getString(resid2) : null);
        setText(text1, text2);
    }

    /**
     * Re-runs onMeasure with the last specs so the text positions and the spinner's vertical
     * offset are recomputed for the new text, then redraws.
     */
    public void setText(String text1, String text2) {
        textLine1 = text1;
        textLine2 = text2;
        onMeasure(cachedWidthMeasureSpec, cachedHeightMeasureSpec);
        invalidate();
    }

    @Override
    @SuppressLint("DrawAllocation")
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Percent attributes turned into pixel sizes, margins and padding for this view.
        PercentLayoutCalculatedParams calculatedParams = PercentLayoutUtil.calcParameters(this, layoutParams);

        // Stored before any early return so setText can repeat this pass.
        cachedWidthMeasureSpec = widthMeasureSpec;
        cachedHeightMeasureSpec = heightMeasureSpec;

        int newWidthMeasureSpec = widthMeasureSpec;
        int newHeightMeasureSpec = heightMeasureSpec;

        // A percent width or height replaces the parent's spec with an exact size.
        if (calculatedParams.hasViewWidth()) {
            newWidthMeasureSpec = MeasureSpec.makeMeasureSpec(calculatedParams.viewWidth, MeasureSpec.EXACTLY);
        }

        if (calculatedParams.hasViewHeight()) {
            newHeightMeasureSpec = MeasureSpec.makeMeasureSpec(calculatedParams.viewHeight, MeasureSpec.EXACTLY);
        }

        super.onMeasure(newWidthMeasureSpec, newHeightMeasureSpec);

        // Percent sizes win; otherwise the size chosen by super.onMeasure is kept.
        setMeasuredDimension(
                (calculatedParams.hasViewWidth() ? calculatedParams.viewWidth : getMeasuredWidth()),
                (calculatedParams.hasViewHeight() ? calculatedParams.viewHeight : getMeasuredHeight()));
        PercentLayoutUtil.setMargins(getLayoutParams(), calculatedParams);
        PercentLayoutUtil.setPadding(this, calculatedParams);

        int viewWidth  = getMeasuredWidth();
        int viewHeight = getMeasuredHeight();

        // With a zero size or a missing bitmap, nothing is laid out and the previous geometry
        // stays in place.
        if (viewWidth == 0 || viewHeight == 0 || ringBitmap == null || ringMaskBitmap == null) {
            return;
        }

        int textLine1Height = 0, textLine2Height = 0;

        // calculate dimensions and locations of text elements
        if (textLine1 != null) {
            textPaint.getTextBounds(textLine1, 0, textLine1.length(), textBounds);

            // Each line's height includes the padding above it, so summing these heights later
            // gives the baseline offsets.
            textLine1Height = textTopPadding + textBounds.height();
            // Centers the line horizontally, e.g. a 200 px line in a 1000 px view starts at x =
            // 400.
            textLine1X = (viewWidth - textBounds.width()) / 2;

            if (textLine2 != null) {
                textPaint.getTextBounds(textLine2, 0, textLine2.length(), textBounds);

                textLine2Height = textLinePadding + textBounds.height();
                textLine2X = (viewWidth - textBounds.width()) / 2;
            }
        }

        // calculate the scale of the spinner based on the max allowed width
        float scale = 0;
        // Example: a 1000 px view with spinnerWidthPercent 0.3 and a 600 px ring gives scale 0.5
        // and a 300 px spinner.
        if (blackout) {
            scale = (float)viewWidth * spinnerWidthPercent / ringBitmapWidth;
        } else {
            scale = (float)viewWidth / ringBitmapWidth;
        }

        // round the computed spinner size
        int ringBmpWidth = Math.round(ringBitmapWidth  * scale);
        int ringBmpHeight = Math.round(ringBitmapHeight * scale);

        // create an offscreen canvas
        offscreenBitmap = Bitmap.createBitmap(ringBmpWidth, ringBmpHeight, Bitmap.Config.ARGB_8888);
        offscreenCanvas = new Canvas(offscreenBitmap);

        float offscreenDstX = (viewWidth - ringBmpWidth) / 2.0f;
        // Centers the ring and the text block together: a view of 800 with a ring of 300 and lines
        // of 40 and 30 gives (800-300-40-30)/2 = 215, and spinnerBottomMargin then lifts the ring
        // further.
        float offscreenDstY = (viewHeight - ringBmpHeight - textLine1Height - textLine2Height) / 2.0f;

        int offscreenDstLeft = Math.round(offscreenDstX);
        int offscreenDstTop  = Math.round(offscreenDstY) - spinnerBottomMargin;
        offscreenDstRect.set(offscreenDstLeft, offscreenDstTop, offscreenDstLeft + ringBmpWidth, offscreenDstTop + ringBmpHeight);

        // set the inner ring bitmap
        ringDstRect.set(0, 0, ringBmpWidth, ringBmpHeight);

        // scale the ring mask and center it on the ring
        int ringMaskBmpWidth = Math.round(ringMaskBitmap.getWidth() * scale);
        int ringMaskBmpHeight = Math.round(ringMaskBitmap.getHeight() * scale);

        // Mask coordinates are relative to the offscreen bitmap, not the view.
        int ringMaskDstLeft = Math.round((ringBmpWidth - ringMaskBmpWidth) / 2.0f);
        int ringMaskDstTop = Math.round((ringBmpHeight - ringMaskBmpHeight) / 2.0f);
        ringMaskDstRect.set(ringMaskDstLeft, ringMaskDstTop, ringMaskDstLeft + ringMaskBmpWidth, ringMaskDstTop + ringMaskBmpHeight);

        textLine1Y = offscreenDstTop + ringBmpHeight + textLine1Height;
        textLine2Y = offscreenDstTop + ringBmpHeight + textLine1Height + textLine2Height;

        // The icon uses the same scale as the ring and is centered in the offscreen bitmap.
        if (iconBitmap != null) {
            int iconBmpWidth = Math.round(iconBitmap.getWidth() * scale);
            int iconBmpHeight = Math.round(iconBitmap.getHeight() * scale);

            int iconDstLeft = Math.round((ringBmpWidth - iconBmpWidth) / 2.0f);
            int iconDstTop = Math.round((ringBmpHeight - iconBmpHeight) / 2.0f);
            iconDstRect.set(iconDstLeft, iconDstTop, iconDstLeft + iconBmpWidth, iconDstTop + iconBmpHeight);
        }
    }

    /**
     * The icon is drawn after the mask so DST_IN does not cut it, and the finished offscreen image
     * is placed on the view canvas only after blackout and before the text.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        // clear the offscreen canvas
        offscreenCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

        // draw the inner ring to the offscreen canvas
        if (ringBitmap != null) {
            offscreenCanvas.drawBitmap(ringBitmap, null, ringDstRect, bmpPaint);
        }
        // draw the rotated mask image. the only thing we care about drawing from this bitmap
        // is the alpha, but we use the DST_IN mode to mask the ring. so the final image will
        // be rotated.
        if (ringMaskBitmap != null) {

            // rotate about the center of the image
            float scaleX = (float)(ringMaskDstRect.width() + 0.0) / (float)ringMaskBitmap.getWidth();
            float scaleY = (float)(ringMaskDstRect.height() + 0.0) / (float)ringMaskBitmap.getHeight();
            // Scales the mask to its destination size, rotates it by angle around the scaled
            // center, then moves it to ringMaskDstRect; the pivot is correct only because the
            // rotation happens before the translation.
            rotationMatrix.setScale(scaleX, scaleY);
            rotationMatrix.postRotate(angle, ringMaskDstRect.width() / 2, ringMaskDstRect.height() / 2);
            rotationMatrix.postTranslate(ringMaskDstRect.left, ringMaskDstRect.top);

            offscreenCanvas.drawBitmap(ringMaskBitmap, rotationMatrix, maskPaint);

        }

        // draw the center icon
        if (iconBitmap != null) {
            offscreenCanvas.drawBitmap(iconBitmap, null, iconDstRect, bmpPaint);
        }

        // if we should blackout the screen, do it now
        if (blackout) {
            // Fills the whole view before the spinner, covering everything behind it.
            canvas.drawColor(blackoutColor);
        }

        // copy from the offscreen bitmap to the visible surface
        canvas.drawBitmap(offscreenBitmap, null, offscreenDstRect, null);

        // draw the text
        if (textLine1 != null) {
            canvas.drawText(textLine1, textLine1X, textLine1Y, textPaint);
        }
        if (textLine2 != null) {
            canvas.drawText(textLine2, textLine2X, textLine2Y, textPaint);
        }
    }
}
