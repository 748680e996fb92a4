/*
 * A checkbox that paints its own look instead of the platform's check mark: a rounded gradient
 * fill framed by shadow and bevel nine-patches, with the checked or unchecked icon centred on top.
 * Its size can come from percent attributes read at construction and applied in onMeasure.
 * onLayout turns the final width and height into icon rectangles, the inset fill rectangle, three
 * gradients and the nine-patch bounds, and onDraw only combines these. The bevel, shadow and
 * pressed-bevel bitmaps sit in static fields and are loaded once for all instances.
 * setStateBitmapDrawables must run before the first layout, because onLayout reads both icons'
 * sizes.
 */
package com.elnotec.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.CheckBox;

import com.elnotec.tesla.R;
import com.elnotec.util.BitmapLoaderUtil;
import com.elnotec.util.PercentLayoutCalculatedParams;
import com.elnotec.util.PercentLayoutParams;
import com.elnotec.util.PercentLayoutUtil;

/**
 * Checkbox drawn with a beveled, gradient-filled background and a state icon.
 */
public class TeslaCheckBox extends CheckBox {

    /**
     * Corner radius of the gradient fill, in pixels, used for both axes of drawRoundRect.
     */
    private static final int CORNER_RADIUS = 14;
    /**
     * Fraction of full opacity used while disabled; setEnabled turns it into a 0 to 255 alpha.
     */
    private static final float DISABLED_OPACITY = 0.3f;

    /**
     * The fill is inset by these pixel amounts from the view edges, so the shadow and bevel
     * nine-patches, which cover the whole view, frame it.
     */
    private static final int OFFSET_TOP = 5;
    private static final int OFFSET_BOTTOM = 5;
    private static final int OFFSET_LEFT = 2;
    private static final int OFFSET_RIGHT = 2;

    /**
     * The pressed pair swaps the normal colours, so a pressed button shows the same grey ramp
     * upside down; the active pair is used while checked and not pressed.
     */
    private static final int GRAD_NORMAL_START = Color.rgb(70, 70, 70);
    private static final int GRAD_NORMAL_END = Color.rgb(30, 30, 30);
    private static final int GRAD_PRESSED_START = Color.rgb(30, 30, 30);
    private static final int GRAD_PRESSED_END = Color.rgb(70, 70, 70);
    private static final int GRAD_ACTIVE_START = Color.rgb(30, 110, 175);
    private static final int GRAD_ACTIVE_END = Color.rgb(0, 24, 73);

    // assetsize is dynamic
    private static Bitmap bevelBmp = null;
    /**
     * Only bevelBmp is tested for null, so all three static bitmaps are loaded together by
     * whichever instance initializes first and are then shared by all later instances.
     */
    private static Bitmap shadowBmp = null;

    private static Bitmap pressedBevelBmp = null;

    /**
     * Opacity from 0 to 255, written only by setEnabled and pushed into every paint and patch at
     * the start of each onDraw.
     */
    private int alpha;

    // active bitmap
    private Bitmap checkedBitmap;
    private Bitmap uncheckedBitmap;
    // active bitmap dest rect
    private Rect checkedDstRect;
    private Rect uncheckedDstRect;

    // complete background rect
    private Rect foregroundRect;
    private RectF backgroundRect;

    // paints
    private Paint backNormalPaint;
    private Paint backPressedPaint;
    private Paint backActivePaint;
    private Paint smoothPaint;

    // bevel background
    private TeslaNinePatch bevelPatch = null;
    // shadow rect around the bevel background
    private TeslaNinePatch shadowPatch = null;
    // inset when button is pressed
    private TeslaNinePatch pressedBevelPatch = null;

    // percent layout params provided as XML attributes
    private PercentLayoutParams layoutParams = null;

    public TeslaCheckBox(Context context) {
        super(context);
        init(context, null);
    }

    public TeslaCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public TeslaCheckBox(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    /*
     * Initialize resources
     */
    private void init(Context context, AttributeSet attrs) {
        // get view dimensions in percents
        this.layoutParams = PercentLayoutUtil.readParameters(getContext(), attrs);

        // bitmaps
        checkedBitmap = null;
        uncheckedBitmap = null;

        // bitmap destination rects
        checkedDstRect = new Rect();
        uncheckedDstRect = new Rect();

        // background rect
        foregroundRect = new Rect();
        backgroundRect = new RectF();

        smoothPaint = new Paint();
        smoothPaint.setAntiAlias(true);
        smoothPaint.setFilterBitmap(true);
        smoothPaint.setDither(true);

        // paint
        backNormalPaint = new Paint();
        backPressedPaint = new Paint();
        backActivePaint = new Paint();
        backNormalPaint.setAntiAlias(true);
        backPressedPaint.setAntiAlias(true);
        backActivePaint.setAntiAlias(true);

        // The parent constructor may already have called setEnabled for android:enabled, before
        // this runs, so the alpha follows the current enabled state.
        setEnabled(isEnabled());

        // bevel background assets are dynamic, a nine-patch is good idea
        if (bevelBmp == null) {
            bevelBmp = BitmapLoaderUtil.loadBitmap(getResources(), R.drawable.btn_bevel);
            shadowBmp = BitmapLoaderUtil.loadBitmap(getResources(), R.drawable.btn_shadow);
            pressedBevelBmp = BitmapLoaderUtil.loadBitmap(getResources(), R.drawable.btn_bevel_press);
        }

        // The three patches use the same four slicing values; each instance wraps the shared
        // bitmaps in its own patches, so bounds and alpha stay per view.
        bevelPatch = new TeslaNinePatch(bevelBmp, 19, 20, 24, 25);
        shadowPatch = new TeslaNinePatch(shadowBmp, 19, 20, 24, 25);
        pressedBevelPatch = new TeslaNinePatch(pressedBevelBmp, 19, 20, 24, 25);
    }


    /**
     * Both drawables are cast to BitmapDrawable, so each id must name a bitmap resource or a
     * ClassCastException follows. Nothing is invalidated here, so the icons first appear after the
     * next layout and draw.
     */
    public void setStateBitmapDrawables(int checkedDrawableId, int uncheckedDrawableId) {
        Drawable checkedDraw = getResources().getDrawable(checkedDrawableId);
        Drawable uncheckedDraw = getResources().getDrawable(uncheckedDrawableId);
        checkedBitmap = ((BitmapDrawable) checkedDraw).getBitmap();
        uncheckedBitmap = ((BitmapDrawable) uncheckedDraw).getBitmap();
    }


    /**
     * XML layout --> onMeasure --> onLayout --> onDraw
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The percent values are turned into pixels for this view. A known dimension replaces the
        // incoming spec with an EXACTLY spec, and setMeasuredDimension restates it after the
        // superclass has measured.
        PercentLayoutCalculatedParams params = PercentLayoutUtil.calcParameters(this, layoutParams);
        if (params.hasViewWidth()) widthMeasureSpec = MeasureSpec.makeMeasureSpec(params.viewWidth, MeasureSpec.EXACTLY);
        if (params.hasViewHeight()) heightMeasureSpec = MeasureSpec.makeMeasureSpec(params.viewHeight, MeasureSpec.EXACTLY);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(
                (params.hasViewWidth() ? params.viewWidth : getMeasuredWidth()),
                (params.hasViewHeight() ? params.viewHeight : getMeasuredHeight()));
        // Margins and padding computed from the same percent values are written onto the layout
        // params and the view after measuring.
        PercentLayoutUtil.setMargins(getLayoutParams(), params);
        PercentLayoutUtil.setPadding(this, params);
    }

    /**
     * Calculate dimensions and positions for every possible state
     */
    @SuppressLint("DrawAllocation")
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int w = getWidth();
        int h = getHeight();

        int checkBitmapH;
        int uncheckBitmapH;

        // The icon width is a fixed fraction of the view width, and each icon's height keeps that
        // icon's aspect ratio. Example: w = 140 gives bmpW = round(89.99) = 90; a 100x50 icon then
        // gets height round(50 * 0.9) = 45.
        int bmpW = Math.round(w * 0.6428f);

        // keep bitmaps aspect ratio
        checkBitmapH = Math.round(checkedBitmap.getHeight() * ((bmpW + 0.0f) / checkedBitmap.getWidth())) ;
        uncheckBitmapH = Math.round(uncheckedBitmap.getHeight() * ((bmpW + 0.0f) / uncheckedBitmap.getWidth()));

        // Both halves use integer division. With w = 140, h = 60 and the icon above: offsetX = 70
        // - 45 = 25 and offsetY = 30 - 22 = 8, so the icon spans 25..115 by 8..53.
        int offsetX = (w / 2 - bmpW / 2);
        int offsetY = (h / 2 - checkBitmapH / 2);

        checkedDstRect.set(
                offsetX,
                offsetY,
                offsetX + bmpW,
                offsetY + checkBitmapH);

        offsetX = (w / 2 - bmpW / 2);
        offsetY = (h / 2 - uncheckBitmapH / 2);

        uncheckedDstRect.set(
                offsetX,
                offsetY,
                offsetX + bmpW,
                offsetY + uncheckBitmapH);

        // With w = 140 and h = 60, the fill rectangle is 2,5 to 138,55.
        backgroundRect.set(
                OFFSET_LEFT,
                OFFSET_TOP,
                w - OFFSET_RIGHT,
                h - OFFSET_BOTTOM);

        // calculate gradients
        backNormalPaint.setShader(new LinearGradient(
                0.0f, OFFSET_TOP,
                0.0f, h - OFFSET_TOP,
                GRAD_NORMAL_START, GRAD_NORMAL_END,
                Shader.TileMode.MIRROR));

        // The gradients run vertically from y = 5 to h - 5 and are rebuilt on every layout, since
        // they depend on the height. MIRROR tiling reflects the colours beyond both ends instead
        // of clamping them.
        backPressedPaint.setShader(new LinearGradient(
                0.0f, OFFSET_TOP,
                0.0f, h - OFFSET_TOP,
                GRAD_PRESSED_START, GRAD_PRESSED_END,
                Shader.TileMode.MIRROR));

        backActivePaint.setShader(new LinearGradient(
                0.0f, OFFSET_TOP,
                0.0f, h - OFFSET_TOP,
                GRAD_ACTIVE_START, GRAD_ACTIVE_END,
                Shader.TileMode.MIRROR));

        // calculate background rects
        foregroundRect.set(0, 0, w, h);
        // All three patches cover the full view; only the gradient fill is inset.
        shadowPatch.setBounds(foregroundRect);
        bevelPatch.setBounds(foregroundRect);
        pressedBevelPatch.setBounds(foregroundRect);
    }


    @Override
    public void setChecked(boolean value) {
        super.setChecked(value);
        // The icon and fill colour depend on isChecked, so the view must redraw after every
        // change.
        invalidate(); // onDraw()
    }

    @Override
    public void setEnabled(boolean enabled) {
        if (enabled) {
            alpha = 255;
        }
        else {
            // 255 * 0.3 = 76.5, which Math.round makes 77. Alpha is only stored here and takes
            // effect in the next onDraw.
            alpha = Math.round(255.0f * DISABLED_OPACITY);
        }
        super.setEnabled(enabled);
    }

    /**
     * Draw everything
     */
    @Override
    protected void onDraw(Canvas canvas) {
        // Alpha is reapplied on every frame because setEnabled stores it without touching the
        // paints.
        shadowPatch.setAlpha(alpha);
        pressedBevelPatch.setAlpha(alpha);
        bevelPatch.setAlpha(alpha);
        smoothPaint.setAlpha(alpha);
        backPressedPaint.setAlpha(alpha);
        backActivePaint.setAlpha(alpha);
        backNormalPaint.setAlpha(alpha);

        // draw shadow only if in "normal" state
        if (!isPressed()) {
            shadowPatch.draw(canvas);
        }

        // Pressed takes priority over checked when choosing the fill, so a checked button being
        // pressed shows the pressed gradient; the shadow above is skipped while pressed.
        canvas.drawRoundRect(
                backgroundRect,
                CORNER_RADIUS, CORNER_RADIUS,
                isPressed() ? backPressedPaint : (isChecked() ? backActivePaint : backNormalPaint));

        // The bevel is drawn after the fill so its edges lie over the rounded rectangle; the icon
        // is drawn last of all.
        if (isPressed()) {
            pressedBevelPatch.draw(canvas);
        }
        else {
            bevelPatch.draw(canvas);
        }

        // draw icon
        canvas.drawBitmap(
                isChecked() ? checkedBitmap : uncheckedBitmap,
                null,
                isChecked() ? checkedDstRect : uncheckedDstRect,
                smoothPaint);
    }

}
