/*
 * A text field that draws its own clear button at the right edge. The button is shown only while
 * the field has focus and holds text, and a touch lifted over it empties the field. onLayout
 * scales the button to half the view height and reserves twice its width as right padding.
 * onTouchEvent, onFocusChanged and the TextWatcher callbacks update two shared flags, visible and
 * pressed, that onDraw reads. An ALT key press makes onDraw record the current clip's right edge
 * and skip the button whenever a later clip has that same right edge.
 */
package com.elnotec.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.EditText;

import com.elnotec.tesla.R;
import com.elnotec.util.BitmapLoaderUtil;
import com.elnotec.util.PercentLayoutCalculatedParams;
import com.elnotec.util.PercentLayoutParams;
import com.elnotec.util.PercentLayoutUtil;
import com.elnotec.util.TypefaceUtil;

/**
 * An EditText with "x" button.
 */
public class TeslaEditText extends EditText implements TextWatcher {

    private Bitmap clearButtonNormalBitmap;
    private Bitmap clearButtonPressedBitmap;
    private Rect buttonDstRect;
    private int buttonWidth;
    private int buttonHeight;

    private Rect clipBounds;
    private Paint bmpPaint;

    /**
     * Touches with x greater than this count as hits on the clear button; it starts at 100000 so
     * that no ordinary touch lands there before the first layout sets width - 2 * buttonWidth.
     */
    private int hitX;

    /**
     * Set by focus and text changes, read by both touch handling and drawing; a hidden button
     * neither draws nor takes touches.
     */
    private boolean clearButtonVisible;
    private boolean clearButtonPressed;

    /**
     * Clip right edge, captured after an ALT press, at which onDraw leaves the button out; -1
     * matches no clip until then.
     */
    private int badBound;
    private boolean altJustPressed;

    private PercentLayoutParams layoutParams = null;

    public TeslaEditText(Context context) {
        super(context);
        init(context, null);
    }

    public TeslaEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public TeslaEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }


    /*
     * Init resources
     */
    private void init(Context context, AttributeSet attrs) {
        // get view dimensions in percents
        this.layoutParams = PercentLayoutUtil.readParameters(getContext(), attrs);
        clearButtonNormalBitmap = BitmapLoaderUtil.loadBitmap(getResources(),
                R.drawable.clear_button_normal_state);
        clearButtonPressedBitmap = BitmapLoaderUtil.loadBitmap(getResources(), R.drawable.clear_button_press_state);
        buttonDstRect = new Rect();

        clipBounds = new Rect();
        bmpPaint = new Paint(Paint.FILTER_BITMAP_FLAG);

        clearButtonVisible = false;
        clearButtonPressed = false;
        altJustPressed = false;

        hitX = 100000;

        badBound = -1;

        if (!isInEditMode()) {
            // apply custom font
            Typeface tf = TypefaceUtil.getTypefaceFromAttr(context, attrs);
            if (tf != null) {
                setTypeface(tf);
            }
        }
        // The view listens to its own text so button visibility follows every edit.
        addTextChangedListener(this);
    }

    /**
     * XML layout --> onMeasure --> onLayout --> onDraw
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        PercentLayoutCalculatedParams params = PercentLayoutUtil.calcParameters(this, layoutParams);
        if (params.hasViewWidth()) widthMeasureSpec = MeasureSpec.makeMeasureSpec(params.viewWidth, MeasureSpec.EXACTLY);
        if (params.hasViewHeight()) heightMeasureSpec = MeasureSpec.makeMeasureSpec(params.viewHeight, MeasureSpec.EXACTLY);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(
                (params.hasViewWidth() ? params.viewWidth : getMeasuredWidth()),
                (params.hasViewHeight() ? params.viewHeight : getMeasuredHeight()));
        PercentLayoutUtil.setMargins(getLayoutParams(), params);
        PercentLayoutUtil.setPadding(this, params);
    }

    /**
     * Measure dimensions and positions
     */
    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (changed) {
            // The button is scaled to half the view height. Example: height 80 with a 40x40 bitmap
            // gives scale 1.0, buttonWidth 40, hitX = width - 80 and a right padding of 80, so
            // text stops before the button area. The height uses the pressed bitmap with the
            // normal bitmap's scale, so the two bitmaps should match in size. The platform reads
            // the text size given to setTextSize in scaled pixels.
            float scale = getHeight() / 2.0f / clearButtonNormalBitmap.getHeight();
            buttonWidth = Math.round(clearButtonNormalBitmap.getWidth() * scale);
            buttonHeight = Math.round(clearButtonPressedBitmap.getHeight() * scale);
            // compute touch area
            hitX = getWidth() - 2 * buttonWidth;
            // move text to leftwards
            setPadding(getPaddingLeft(), getPaddingTop(), buttonWidth * 2, getPaddingBottom());
            // scale text depending on the view size
            setTextSize(getHeight() * 0.21f);
        }
    }

    /*
     * Handle touch events
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        // Only ACTION_DOWN and ACTION_UP past hitX change anything here; the event is still passed
        // on to the superclass for cursor and keyboard handling.
        if (clearButtonVisible && x > hitX) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                clearButtonPressed = true;
            }
            else if (event.getAction() == MotionEvent.ACTION_UP) {
                clearButtonPressed = false;
                // Clearing the text fires onTextChanged with an empty field, which hides the
                // button again.
                setText("");
            }
        }
        return super.onTouchEvent(event);
    }

    /*
     * Detect focus state
     */
    @Override
    public void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        // Gaining focus shows the button only if text is already present; losing focus always
        // hides it.
        if (focused && getText().length() > 0) {
            clearButtonVisible = true;
        }
        else if (!focused) {
            clearButtonVisible = false;
        }
    }

    /*
     * Delegate the press to the super
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_ALT_LEFT ||
                keyCode == KeyEvent.KEYCODE_ALT_RIGHT) {
            // The flag is consumed by the next onDraw that runs while the button is visible.
            altJustPressed = true;
        }
        return super.onKeyDown(keyCode, event);
    }


    /**
     * Draw button depending on pressed state
     * WARNING: don't allocate memory here! onDraw() is aggressively called
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (clearButtonVisible) {
            // fetch the current clip bounds
            canvas.getClipBounds(clipBounds);

            // The first draw after ALT records the clip's right edge; the test below then leaves
            // out the button in this draw and in any later one with that same edge.
            if (altJustPressed) {
                badBound = clipBounds.right;
                altJustPressed = false;
            }

            if (clipBounds.right != badBound) {
                altJustPressed = false;

                // The reserved padding is 2 * buttonWidth, so a button placed 1.5 widths from the
                // clip's right edge leaves half a width on each side. y = height / 4 with a height
                // of about height / 2 centres it vertically.
                int x = clipBounds.right - Math.round(1.5f * buttonWidth);
                int y = Math.round(getHeight() / 4.0f);

                buttonDstRect.set(x, y, x + buttonWidth, y + buttonHeight);

                canvas.drawBitmap(clearButtonPressed ? clearButtonPressedBitmap : clearButtonNormalBitmap,
                        null, buttonDstRect, bmpPaint);
            }
        }
    }


    /*
     * TextWatcher - set button visibility
     */
    @Override
    public void afterTextChanged(Editable text) {

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Visibility is recomputed from the current text and focus rather than from the change
        // arguments.
        if (getText().toString().length() == 0 || !hasFocus()) {
            clearButtonVisible = false;
        }
        else {
            if (!clearButtonVisible) {
                clearButtonVisible = true;
            }
        }
    }

}
