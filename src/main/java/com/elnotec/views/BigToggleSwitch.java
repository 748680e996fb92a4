/*
 * A hand-drawn two-position switch whose slider covers one half of the view at a time. onMeasure
 * sizes the view through the percent layout helpers, then derives the slider width, gradients,
 * nine-patch bounds and label positions. setSliderLocation moves the slider and its bevel and
 * requests a redraw, onTouchEvent drags the slider and snaps it to a side on release through
 * setToggled, and onDraw paints every layer. While a finger is down, setToggled calls are only
 * stored in externalValue. Slider placement depends on sliderWidth, which stays zero until
 * onMeasure runs.
 */
package com.elnotec.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.elnotec.tesla.R;
import com.elnotec.util.PercentLayoutCalculatedParams;
import com.elnotec.util.PercentLayoutParams;
import com.elnotec.util.PercentLayoutUtil;
import com.elnotec.util.TypefaceUtil;

public class BigToggleSwitch extends View {
    private static final String TAG = "BigToggleSwitch";

    /**
     * Corner radius, in canvas pixels, shared by the background and slider gradient rounded rects
     * in onDraw.
     */
    private static float CORNER_RADIUS = 15.0f;
    /**
     * Insets of the slider gradient inside the slider bevel, e.g. sliderWidth 100 and height 60
     * with the slider at 0 give a gradient rect of (2, 6, 98, 54); the vertical inset, widened by
     * one pixel, also frames the background gradient.
     */
    private static final int SLIDER_GRAD_INSET_HORIZONTAL = 2;
    private static final int SLIDER_GRAD_INSET_VERTICAL = 6;
    private static final int SLIDER_GRAD_START = Color.rgb(0x1E, 0x6E, 0xAF);
    private static final int SLIDER_GRAD_END = Color.rgb(0x00, 0x18, 0x49);
    private static final int BACK_GRAD_START = Color.rgb(0x00, 0x00, 0x00);
    private static final int BACK_GRAD_END = Color.rgb(0x19, 0x19, 0x19);
    private static final int TEXT_GRAY_COLOR = Color.rgb(0x64, 0x64, 0x64);

    private PercentLayoutParams layoutParams = null;

    private String offText;
    private String onText;

    private Paint backgroundPaint;
    private Paint sliderPaint;
    private Paint grayPaint;
    private Paint whitePaint;

    private TeslaNinePatch background;
    private TeslaNinePatch bevel;

    private RectF sliderGradBounds;
    private RectF backGradBounds;
    private Rect backgroundBounds;
    private Rect sliderBevelBounds;
    private Rect textBounds;

    /**
     * Label and slider positions are derived in onMeasure; sliderX stays within 0..sliderWidth.
     */
    private int offTextX;
    private int onTextX;
    private int textY;
    private int sliderX;
    private int sliderWidth;

    /**
     * True from ACTION_DOWN until ACTION_UP or ACTION_CANCEL; while set, setToggled only records
     * the requested value.
     */
    private boolean userTouching;
    private boolean isToggled;

    // save off the last externally set value when this view is being uses.
    // null if no external set has occured since last touch event.
    private Boolean externalValue;

    /**
     * Set on ACTION_DOWN so the slider keeps the same grip point under the finger instead of
     * jumping its left edge to the touch.
     */
    private int touchXOffset;
      // amount X location of the touch event is offset from sliderX

    private BigSwitchToggledListener listener;

    // constructor
    public BigToggleSwitch(Context context) {
        super(context);
        init(context, null, 0);
    }

    // constructor
    public BigToggleSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    // constructor
    public BigToggleSwitch(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    private void init(Context context, AttributeSet attrs, int defStyle) {
        // Load attributes
        layoutParams = PercentLayoutUtil.readParameters(getContext(), attrs);

        // Both nine-patches use the same parameters; the well gets its bounds in onMeasure and the
        // bevel gets its bounds whenever the slider moves.
        background = new TeslaNinePatch(getResources(), R.drawable.btn_well, 19, 20, 24, 25);
        bevel = new TeslaNinePatch(getResources(), R.drawable.btn_bevel, 19, 20, 24, 25);

        backgroundBounds = new Rect();
        sliderBevelBounds = new Rect();
        sliderGradBounds = new RectF();
        backGradBounds = new RectF();
        textBounds = new Rect();

        backgroundPaint = new Paint();
        backgroundPaint.setAntiAlias(true);

        sliderPaint = new Paint();
        sliderPaint.setAntiAlias(true);

        grayPaint = new Paint();
        grayPaint.setAntiAlias(true);
        grayPaint.setColor(TEXT_GRAY_COLOR);

        whitePaint = new Paint();
        whitePaint.setAntiAlias(true);
        whitePaint.setColor(Color.WHITE);

        // The font asset is loaded only outside the layout editor preview; in the editor the
        // labels use the default typeface.
        if (!isInEditMode()) {
            final Typeface tf = TypefaceUtil.getTypeface(context, "fonts/Gotham-Medium.otf");
            grayPaint.setTypeface(tf);
            whitePaint.setTypeface(tf);
        }

        sliderX = 0;
        sliderWidth = 0;
        touchXOffset = 0;
        textY = 0;
        offTextX = 0;
        onTextX = 0;
        userTouching = false;
        externalValue = null;
        isToggled = false;
        listener = null;

        // Load attributes
        final TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs, R.styleable.BigToggleSwitch, defStyle, 0);

        // Attribute indices 0 and 1 are read as the off and on labels; a missing label becomes an
        // empty string because onMeasure measures both with getTextBounds. Read errors are only
        // logged, and the finally block always returns the TypedArray.
        try {
            offText = a.getString(0);
            onText = a.getString(1);

            if (offText == null) {
                offText = "";
            }
            if (onText == null) {
                onText = "";
            }
        } catch (Exception e) {
            Log.e(TAG, "init", e);
        } finally {
            a.recycle();
        }
    }

    @Override
    @SuppressLint("DrawAllocation")
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        final PercentLayoutCalculatedParams params =
            PercentLayoutUtil.calcParameters(this, layoutParams);

        // our percent layout has determined the width and height of our view
        // use those numbers with the MeasureSpec.makeMeasureSpec to determine
        // the EXACTLY width/height measure specifications
        int usedWidthMeasureSpec = widthMeasureSpec;
        // The incoming spec is replaced by an EXACTLY spec only when the percent layout computed
        // that dimension.
        if (params.hasViewWidth()) {
            usedWidthMeasureSpec =
                    MeasureSpec.makeMeasureSpec(params.viewWidth, MeasureSpec.EXACTLY);
        }

        int usedHeightMeasureSpec = heightMeasureSpec;
        if (params.hasViewHeight()) {
            usedHeightMeasureSpec =
                    MeasureSpec.makeMeasureSpec(params.viewHeight, MeasureSpec.EXACTLY);
        }

        super.onMeasure(usedWidthMeasureSpec, usedHeightMeasureSpec);

        // assume the calculated view size is correct (forget checking with default super behavior)
        final int calcWidth = params.hasViewWidth() ? params.viewWidth : getMeasuredWidth();
        final int calcHeight = params.hasViewHeight() ? params.viewHeight : getMeasuredHeight();
        setMeasuredDimension(calcWidth, calcHeight);

        // set the margins based on the calculated values
        PercentLayoutUtil.setMargins(getLayoutParams(), params);

        // set the padding based on the calculated values
        PercentLayoutUtil.setPadding(this, params);

        // code that actually sets up the view
        final int width = getMeasuredWidth();
        final int height = getMeasuredHeight();

        // The slider is half the view wide, so sliding it from 0 to sliderWidth moves it from the
        // off half to the on half.
        sliderWidth = width / 2;

        // Both gradients span the view height, so they are rebuilt on every measure.
        sliderPaint.setShader(
            new LinearGradient(0, 0, 0, height, SLIDER_GRAD_START, SLIDER_GRAD_END, Shader.TileMode.MIRROR));

        backgroundPaint.setShader(
            new LinearGradient(
                0, 0, 0, height - 1, BACK_GRAD_START, BACK_GRAD_END, Shader.TileMode.MIRROR));

        // The well is inset 2 px on each side and ends one pixel above the bottom.
        backgroundBounds.set(2, 0, width - 2, height - 1);
        backGradBounds.set(
            SLIDER_GRAD_INSET_HORIZONTAL,
            SLIDER_GRAD_INSET_VERTICAL - 1,
            width - SLIDER_GRAD_INSET_HORIZONTAL,
            height - SLIDER_GRAD_INSET_VERTICAL + 1);

        // At this point the bevel still holds its previous slider bounds; the setToggled call at
        // the end of this method recomputes them for the new size.
        bevel.setBounds(sliderBevelBounds);
        background.setBounds(backgroundBounds);

        final Resources r = getResources();
        final TypedValue textPercentValue = new TypedValue();
        // The label size is a fraction of the view height read from a float resource, e.g. height
        // 60 with 0.3 gives 18 px.
        r.getValue(R.dimen.charge_switch_textsize_percent, textPercentValue, true);
        final float textPercent = textPercentValue.getFloat();

        final int textSize = Math.round(height * textPercent);

        grayPaint.setTextSize(textSize);
        whitePaint.setTextSize(textSize);

        final Paint.FontMetrics fontMetrics = whitePaint.getFontMetrics();

        whitePaint.getTextBounds(offText, 0, offText.length(), textBounds);
        // Centers each label in its half, e.g. sliderWidth 100 and a 40 px wide label give
        // offTextX 30 and onTextX 150 - 20 = 130.
        offTextX = (int) (((float) sliderWidth / 2f) - ((float) textBounds.width() / 2f));

        whitePaint.getTextBounds(onText, 0, onText.length(), textBounds);
        onTextX = (int) (((float) sliderWidth + ((float) sliderWidth / 2f))
                            - ((float) textBounds.width() / 2f));

        // Ascent is negative, so subtracting half of it puts the baseline below center, e.g.
        // height 60 and ascent -16 give textY 38.
        textY = Math.round(((float) height / 2f) - (fontMetrics.ascent / 2f));

        // Re-places the slider at the current side now that sliderWidth is known; if a touch is in
        // progress the value is only stored.
        setToggled(isToggled);
    }

    /**
     * Sets the listener that will be notified when the switch is toggled by the user.
     *
     * @param listener
     */
    public void setToggledListener(final BigSwitchToggledListener listener) {
        this.listener = listener;
    }

    /** Sets the toggled state of the switch without calling the listener. */
    public void setToggledSilent(final boolean toggled) {
        setToggled(toggled, true);
    }

    /** Sets the toggled state of the switch and calls the listener. */
    public void setToggled(final boolean toggled) {
        setToggled(toggled, false);
    }

    /**
     * Sets the toggled state of the switch.
     *
     * @param toggled the desired state of the switch.
     * @param silentMode controls if the listener is called when this method changes the state.
     */
    private void setToggled(final boolean toggled, final boolean silentMode) {
        // While the user is touching the switch, ignore requests to change the state from external
        // sources. Save the desired value. When the user stops touching the switch the saved value
        // will be applied.
        if (userTouching) {
            externalValue = toggled;
        } else {
            // The second clause covers a release that lands on the current side after setToggled
            // asked for the other side during the touch: the listener still fires, e.g. isToggled
            // false, externalValue true, release on the left gives setToggled(false), which
            // notifies false.
            if (isToggled != toggled || (externalValue != null && toggled != externalValue)) {
                isToggled = toggled;

                if (listener != null && !silentMode) {
                    listener.onBigSwitchToggled(toggled);
                }

                // Records the applied value, so a later call with the same value is not treated as
                // a change.
                externalValue = toggled;
            }

            // The slider is snapped to a side on every call, even without a state change, which
            // also ends any drag position.
            setSliderLocation(toggled ? sliderWidth : 0);
        }
    }

    // Process an XY location on the view to determine the X location of the slider
    private void setSliderLocation(final int xLocation) {
        // Subtracts the grip offset and clamps to 0..sliderWidth, e.g. sliderWidth 100, down at x
        // 130 (offset 30), then a move to x 90 gives sliderX 60.
        int newX = xLocation - touchXOffset;

        if (newX >= sliderWidth) {
            newX = sliderWidth;
        } else if (newX < 0) {
            newX = 0;
        }

        sliderX = newX;
        sliderGradBounds.set(
            sliderX + SLIDER_GRAD_INSET_HORIZONTAL,
            SLIDER_GRAD_INSET_VERTICAL ,
            sliderX - SLIDER_GRAD_INSET_HORIZONTAL + sliderWidth,
            getMeasuredHeight() - SLIDER_GRAD_INSET_VERTICAL);
        // The bevel covers the full slider from y 1 to the bottom, while the gradient sits inside
        // it by the inset constants.
        sliderBevelBounds.set(
            sliderX,
            1,
            sliderX + sliderWidth,
            getMeasuredHeight());

        bevel.setBounds(sliderBevelBounds);

        invalidate();
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        final int x = (int) event.getX();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                userTouching = true;
                // Clears the stored value so only setToggled calls made during this touch are
                // deferred.
                externalValue = null;
                // On touch down the slider jumps to the touched half whatever its current state,
                // and the offset is measured from that side's left edge.
                if (x > sliderWidth) {
                    setSliderLocation(sliderWidth);
                    touchXOffset = x - sliderWidth;
                } else {
                    setSliderLocation(0);
                    touchXOffset = x;
                }
                break;

            case MotionEvent.ACTION_MOVE:
                setSliderLocation(x);
                break;

            case MotionEvent.ACTION_CANCEL:
                userTouching = false;
                touchXOffset = 0;
                // Cancel restores the value stored during the touch, or the current state,
                // silently, without calling the listener.
                setToggled(externalValue != null ? externalValue : isToggled, true);
                break;

            case MotionEvent.ACTION_UP:
                userTouching = false;
                touchXOffset = 0;
                // sliderX ranges over 0..width/2, so width/4 is the midpoint of its travel, e.g.
                // width 200 gives sliderX 49 as off and 50 as on; this path notifies the listener
                // if the state changes.
                if (sliderX < ((float) getWidth()) / 4f) {
                    setToggled(false);
                } else {
                    setToggled(true);
                }
                break;
        }

        // Every touch event is consumed, including actions not handled above.
        return true;
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        final Resources resources = getResources();
        // Density 0 tells the canvas to skip density scaling of bitmaps drawn on it.
        canvas.setDensity(0);
        // Layers are painted back to front: background gradient, well, slider gradient, then the
        // bevel. The label on the toggled side is drawn white and the other gray.
        canvas.drawRoundRect(backGradBounds, CORNER_RADIUS, CORNER_RADIUS, backgroundPaint);
        background.draw(canvas);
        canvas.drawRoundRect(sliderGradBounds, CORNER_RADIUS, CORNER_RADIUS, sliderPaint);
        bevel.draw(canvas);
        canvas.drawText(offText, offTextX, textY, isToggled ? grayPaint : whitePaint);
        canvas.drawText(onText, onTextX, textY, isToggled ? whitePaint : grayPaint);
    }
}
