/*
 * Draws and drives a climate temperature rocker: an up button above a down button, with a central
 * well that shows the desired temperature. setData reads the unit, fan state and driver
 * temperature from the climate and settings data. When the unit changes it re-measures the view,
 * reloads the bitmaps and recomputes the rects. onLayout calls calculateRects, which places the
 * bitmaps and then calls updateText, so the text is sized from the well rect and positioned after
 * it. A touch on the up or down hit area steps the inner TemperatureValue and reports its Celsius
 * value to TempsChangedListener. onDraw only paints the bitmaps and text at the positions already
 * computed.
 */
package com.elnotec.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.elnotec.data.ClimateData;
import com.elnotec.data.DataEnums;
import com.elnotec.data.DataUtil;
import com.elnotec.data.GUISettingsData;
import com.elnotec.tesla.R;
import com.elnotec.util.BitmapLoaderUtil;
import com.elnotec.util.ConversionUtil;
import com.elnotec.util.PercentLayoutCalculatedParams;
import com.elnotec.util.PercentLayoutParams;
import com.elnotec.util.PercentLayoutUtil;
import com.elnotec.util.TypefaceUtil;

import java.util.Locale;

public class ClimateTempRockerView extends View {

    /**
     * Text color while the fan is off: white at alpha 64 of 255, about a quarter opacity. setData
     * switches to ENABLED_TEXT_COLOR once fan status is above zero.
     */
    private static final int DISABLED_TEXT_COLOR = Color.argb(64, 255, 255, 255);
    private static final int ENABLED_TEXT_COLOR = Color.WHITE;

    // Fahrenheit layout is wider than Celsius
    private static final float FARENHEIT_ASPECT = 1.353f;
    /**
     * setData writes one of these into layoutParams.viewDimension.aspectRatio when the unit
     * changes, and the percent layout derives the view size from it.
     */
    private static final float CELSIUS_ASPECT = 1.059f;

    /**
     * A 60 px temperature text gives a 30 px degree symbol.
     */
    private static final float DEGREE_SYMBOL_SIZE_PERCENT = 0.5f; // 50% of main font size
    /**
     * updateText turns this into pixels through PercentLayoutUtil. The result both widens the
     * centred text block and shifts the symbol right of the digits.
     */
    private static final float DEGREE_SYMBOL_LEFT_PAD = 0.01f; // pad by 1% of width
    /**
     * Added to the symbol baseline, which sits at the top of the digits, so the symbol is lowered
     * by this amount.
     */
    private static final float DEGREE_SYMBOL_TOP_PAD = 0.022f; // pad by 2.2% of height

    /**
     * Read from the XML attributes in init and turned into concrete sizes, margins and padding in
     * onMeasure; setData also changes its aspect ratio.
     */
    private PercentLayoutParams layoutParams = null;

    /**
     * Normal and pressed ("Hit") images for each part. loadBitmaps chooses the narrow or "_c" set,
     * and onDraw picks normal or pressed from the pressed flags.
     */
    private Bitmap tempControlUpBmp;
    private Bitmap tempControlUpHitBmp;
    private Bitmap tempControlDownBmp;
    private Bitmap tempControlDownHitBmp;
    private Bitmap tempControlWellBmp;
    /**
     * Where each bitmap is drawn, scaled from the bitmap sizes in calculateRects.
     */
    private Rect tempControlUpDstRect;
    private Rect tempControlDownDstRect;
    private Rect tempControlWellDstRect;
    /**
     * Touch areas, wider vertically than the drawn buttons: together they cover the full view
     * height.
     */
    private Rect tempControlUpHitRect;
    private Rect tempControlDownHitRect;
    /**
     * Reused by every updateText call to hold measured ink bounds.
     */
    private Rect textBounds, degreeBounds;
    private TextPaint textPaint;
    private Paint smoothPaint;
    /**
     * Set on ACTION_DOWN inside a hit rect and cleared on ACTION_UP, so the pressed image shows
     * only while the finger is down.
     */
    private boolean tempControlUpPressed = false;
    private boolean tempControlDownPressed = false;

    /**
     * Baseline start of the temperature string, computed in updateText.
     */
    private int desiredTemperatureX = 0;
    private int desiredTemperatureY = 0;

    /**
     * Baseline start of the degree symbol, computed in updateText.
     */
    private int degreeX   = 0;
    private int degreeY   = 0;

    /**
     * Both stay 0 until the first layout. textPaint is shared between string and symbol, so onDraw
     * resets its size before each drawText.
     */
    private float tempTextSize;
    private float degreeTextSize;

    /**
     * Holds the value in Celsius plus its display string. It starts invalid, so an empty string is
     * drawn until setData supplies a temperature.
     */
    private TemperatureValue desiredTemperature;

    /**
     * The last specs passed to onMeasure, replayed by setData after a unit change; -1 until the
     * first measure.
     */
    private int cachedWidthSpec = -1;
    private int cachedHeightSpec = -1;

    /**
     * celsius starts false, so the first setData with Celsius settings counts as a change and
     * triggers the reload. climateOn starts false to match the disabled text color set in init.
     */
    private boolean celsius = false;
    private boolean climateOn = false;

    /**
     * Stays null until setTempsChangedListener is called; tempChanged checks for null before
     * calling it.
     */
    private TempsChangedListener listener;

    public ClimateTempRockerView(Context context) {
        super(context);
        init(context, null);
    }

    public ClimateTempRockerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public ClimateTempRockerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    /**
     * Shared by all three constructors. The bitmaps are loaded while celsius is still false, so
     * the first set depends only on the locale.
     */
    private void init(Context context, AttributeSet attrs) {
        layoutParams = PercentLayoutUtil.readParameters(getContext(), attrs);
        loadBitmaps(getResources());

        // Rects for positioning
        tempControlUpDstRect = new Rect();
        tempControlDownDstRect = new Rect();
        tempControlWellDstRect = new Rect();
        tempControlUpHitRect = new Rect();
        tempControlDownHitRect = new Rect();

        textBounds = new Rect();
        degreeBounds = new Rect();

        // Text used to draw the current temperature
        textPaint = new TextPaint();
        textPaint.setColor(DISABLED_TEXT_COLOR);
        textPaint.setAntiAlias(true);

        // In the layout editor preview the default typeface is kept.
        if (!isInEditMode()) {
            Typeface gotham = TypefaceUtil.getTypeface(getContext(), "fonts/Gotham-Medium.otf");
            textPaint.setTypeface(gotham);
        }

        smoothPaint = new Paint();
        smoothPaint.setAntiAlias(true);
        smoothPaint.setFilterBitmap(true);

        // Zero until layout runs calculateRects and, through it, updateText.
        tempTextSize = 0.0f;
        degreeTextSize = 0.0f;

        // Until setData calls setTempType, this value is Celsius while the celsius flag is false.
        desiredTemperature = new TemperatureValue(TemperatureValue.TEMP_CELSIUS); // default to Celsius

        listener = null;
    }

    /**
     * When the percent parameters give a width or height, the spec is replaced with an EXACTLY
     * spec of that size before super measures. setMeasuredDimension then enforces the same size,
     * and the computed margins and padding are written back to the view.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        PercentLayoutCalculatedParams calcParams =
                PercentLayoutUtil.calcParameters(this, layoutParams);

        // Cached before being rewritten, so the replay in setData starts from the parent's
        // original constraints.
        cachedWidthSpec = widthMeasureSpec;
        cachedHeightSpec = heightMeasureSpec;

        if (calcParams.hasViewWidth()) {
            widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(calcParams.viewWidth,
                    View.MeasureSpec.EXACTLY);
        }
        if (calcParams.hasViewHeight()) {
            heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(calcParams.viewHeight,
                    View.MeasureSpec.EXACTLY);
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        setMeasuredDimension(calcParams.hasViewWidth() ? calcParams.viewWidth
                        : getMeasuredWidth(),
                calcParams.hasViewHeight() ? calcParams.viewHeight
                        : getMeasuredHeight());

        PercentLayoutUtil.setMargins(this.getLayoutParams(), calcParams);
        PercentLayoutUtil.setPadding(this, calcParams);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Rects are recomputed on every layout pass from the final size; the arguments are not
        // used.
        int w = getWidth();
        int h = getHeight();
        calculateRects(w,h);
    }

    /**
     * Recycles the previous bitmaps before loading new ones. It picks the "_c" set when the unit
     * is Celsius or the locale equals exactly France or Germany (language and country), so for
     * example fr_CA gets the narrow set.
     */
    private void loadBitmaps(Resources res) {
        if (tempControlUpBmp != null) {
            tempControlUpBmp.recycle();
            tempControlUpBmp = null;
        }
        if (tempControlUpHitBmp != null) {
            tempControlUpHitBmp.recycle();
            tempControlUpHitBmp = null;
        }
        if (tempControlDownBmp != null) {
            tempControlDownBmp.recycle();
            tempControlDownBmp = null;
        }
        if (tempControlDownHitBmp != null) {
            tempControlDownHitBmp.recycle();
            tempControlDownHitBmp = null;
        }
        if (tempControlWellBmp != null) {
            tempControlWellBmp.recycle();
            tempControlWellBmp = null;
        }
        // Asks the runtime to collect the recycled bitmaps before the new set is allocated.
        System.gc();

        // the wider "_c" images are used for Celsius and for French and German locales
        boolean canUseCelsius = false;
        Locale locale = getResources().getConfiguration().locale;
        if(locale.equals(Locale.FRANCE) || locale.equals(Locale.GERMANY))
            canUseCelsius = true;
        if (celsius) 
            canUseCelsius = true;
        tempControlUpBmp = BitmapLoaderUtil.loadBitmap(res, canUseCelsius ? R.drawable.climate_temp_control_up_c : R.drawable.climate_temp_control_up);
        tempControlUpHitBmp = BitmapLoaderUtil.loadBitmap(res, canUseCelsius ? R.drawable.climate_temp_control_up_hit_c : R.drawable.climate_temp_control_up_hit);
        tempControlDownBmp = BitmapLoaderUtil.loadBitmap(res, canUseCelsius ? R.drawable.climate_temp_control_down_c : R.drawable.climate_temp_control_down);
        tempControlDownHitBmp = BitmapLoaderUtil.loadBitmap(res, canUseCelsius ? R.drawable.climate_temp_control_down_hit_c : R.drawable.climate_temp_control_down_hit);
        tempControlWellBmp = BitmapLoaderUtil.loadBitmap(res, canUseCelsius ? R.drawable.climate_temp_control_well_c : R.drawable.climate_temp_control_well);
    }

    private void calculateRects(int width, int height) {
        // Scales so the down bitmap fills half the view height. Example: height 200 and a 50 px
        // down bitmap give scale 2.0. An 80 px scaled up bitmap then spans y 20 to 100, sitting on
        // the midpoint, and the down rect spans 100 to 200.
        final float drawScale = ((float) height / 2.0f) / tempControlDownBmp.getHeight();

        int upBmpWidth = (int)(tempControlUpBmp.getWidth() * drawScale);
        int wellBmpWidth = (int)(tempControlWellBmp.getWidth() * drawScale);
        int upBmpHeight = (int)(tempControlUpBmp.getHeight() * drawScale);
        int downBmpHeight = (int)(tempControlDownBmp.getHeight() * drawScale);
        int wellBmpHeight = (int)(tempControlWellBmp.getHeight() * drawScale);

        // Both buttons are centred horizontally using the up bitmap's width, so the down button is
        // drawn at that width too.
        int dstRectX = width / 2 - upBmpWidth / 2;
        int dstRectY = downBmpHeight - upBmpHeight;
        int dstRectW = upBmpWidth;
        int dstRectH = upBmpHeight;

        tempControlUpDstRect.set(dstRectX, dstRectY, dstRectX + dstRectW, dstRectY + dstRectH);

        dstRectX = width / 2 - upBmpWidth / 2;
        dstRectY = downBmpHeight;
        dstRectW = upBmpWidth;
        // The down rect stretches to the view bottom, which absorbs any rounding from the int
        // casts.
        dstRectH = height - downBmpHeight;

        tempControlDownDstRect.set(dstRectX, dstRectY, dstRectX + dstRectW, dstRectY + dstRectH);

        dstRectW = wellBmpWidth;
        dstRectH = wellBmpHeight;
        dstRectX = width / 2 - dstRectW / 2;
        dstRectY = height / 2 - dstRectH / 2;

        tempControlWellDstRect.set(dstRectX, dstRectY, dstRectX + dstRectW, dstRectY + dstRectH);

        // Must run after the well rect is set, because the text size and position are derived from
        // the well.
        updateText();

        // hit areas split the view at the top of the down button
        tempControlUpHitRect.set(tempControlUpDstRect.left, 0, tempControlUpDstRect.right, downBmpHeight);
        // The up area reaches y=0 and the down area reaches the bottom, so touches above or below
        // the drawn buttons still count; horizontally both are limited to the button width.
        tempControlDownHitRect.set(tempControlDownDstRect.left, downBmpHeight, tempControlDownDstRect.right, height);
    }

    /**
     * Compares the new unit, fan state and temperature with the old ones, and recomputes text and
     * repaints only when something changed. The lint suppression covers the direct onMeasure call
     * below.
     */
    @SuppressLint("WrongCall")
    public void setData(ClimateData data, GUISettingsData guiSettings, long vehicleId) {
        boolean oldCelsius = celsius;
        boolean oldClimateOn = climateOn;
        float oldDesiredTemp = desiredTemperature.getTemperature();
        boolean needsRender = false;

        // Null settings mean Fahrenheit.
        celsius = (guiSettings != null) && (guiSettings.temperatureUnits == DataEnums.TemperatureUnits.CELSIUS);
        desiredTemperature.setTempType(celsius ? TemperatureValue.TEMP_CELSIUS : TemperatureValue.TEMP_FAHRENHEIT);

        // A unit change alters the aspect ratio and the bitmap set. The view is re-measured with
        // the specs cached in onMeasure and asks its parent for a new layout, which applies the
        // new size. The bitmaps are reloaded before the rects, because the rects come from the
        // bitmap sizes.
        if (oldCelsius != celsius) {
            layoutParams.viewDimension.aspectRatio = celsius ? CELSIUS_ASPECT : FARENHEIT_ASPECT;
            onMeasure(cachedWidthSpec, cachedHeightSpec);
            requestLayout();

            // TODO refactor this, bad practice to call onMeasure() explicitly

            loadBitmaps(getResources());
            // getWidth and getHeight still return the old size until the requested layout runs.
            // onLayout then recomputes the rects with the new size and the bitmaps loaded here.
            int w = getWidth();
            int h = getHeight();
            calculateRects(w, h);

            needsRender = true;
        }

        if (data != null) {
            // A null fan status counts as 0, meaning off; any positive status means on.
            climateOn = (DataUtil.defaultInt(data.fanStatus, 0) > 0);
            if (climateOn != oldClimateOn) {
                textPaint.setColor(climateOn ? ENABLED_TEXT_COLOR : DISABLED_TEXT_COLOR);
                needsRender = true;
            }

            if (data.tempDriver != null) {
                // The check compares against the rounded stored value, so an incoming 21.3 differs
                // from the stored 21.5 and is set again on each call, with the same result.
                if ((data.tempDriver.floatValue() != oldDesiredTemp) || !desiredTemperature.isValid()) {
                    desiredTemperature.setTemperature((float) data.tempDriver);
                    needsRender = true;
                }
            }
        }
        else if (desiredTemperature.isValid()) {
            desiredTemperature.setInvalid();
            needsRender = true;
        }

        if (needsRender) {
            // updateText must run before drawing, because the string width and degree symbol may
            // have changed.
            updateText();
            invalidate();
        }
    }

    public void setTempsChangedListener(TempsChangedListener l) {
        listener = l;
    }

    /**
     * Notifies only when the value actually changed, meaning it was valid and below the maximum.
     */
    private void tempUpPressed() {
        if (desiredTemperature.increment())
            tempChanged();
    }

    private void tempDownPressed() {
        if (desiredTemperature.decrement())
            tempChanged();
    }

    /**
     * Passes the Celsius value as both arguments. The repaint comes from onTouchEvent, which calls
     * invalidate after this.
     */
    private void tempChanged() {
        if (listener != null)
            listener.tempsChanged(desiredTemperature.getCarValue(), desiredTemperature.getCarValue());

        updateText();
    }

    private void updateText() {
        // This is simply the well height. Example: a 100 px well in Fahrenheit gives 75 px text
        // and a 37.5 px degree symbol.
        final float minTextPaddingY = tempControlWellDstRect.height();

        float percentSize = (desiredTemperature.isFahrenheit()) ? 0.75f : 0.65f;

        tempTextSize = Math.round(minTextPaddingY * percentSize);
        degreeTextSize = tempTextSize * DEGREE_SYMBOL_SIZE_PERCENT;

        String text = desiredTemperature.getString();

        textPaint.setTextSize(tempTextSize);
        textPaint.getTextBounds(text, 0, text.length(), textBounds);

        Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
        // The advance width, used for centring; textBounds holds the tighter ink width used for
        // placing the symbol.
        int textWidth = Math.round(textPaint.measureText(text, 0, text.length()));

        textPaint.setTextSize(degreeTextSize);
        textPaint.getTextBounds("°", 0, 1, degreeBounds);

        int degreeSymbolLeftPad = PercentLayoutUtil.getPixelWidth(getContext(), DEGREE_SYMBOL_LEFT_PAD);
        int degreeSymbolTopPad = PercentLayoutUtil.getPixelHeight(getContext(), DEGREE_SYMBOL_TOP_PAD);

        // The symbol and its pad are added only when the symbol is drawn, so the min and max texts
        // are centred alone.
        if (desiredTemperature.needsDegreeSymbol())
            textWidth += degreeBounds.width() + degreeSymbolLeftPad;
        desiredTemperatureX = tempControlWellDstRect.left + tempControlWellDstRect.width() / 2 - textWidth / 2;
        // The ascent is negative. Example: a well from 50 to 150 with ascent -54 gives a baseline
        // of 150 - (50 - 27) = 127, so the glyphs span 73 to 127, centred on 100.
        desiredTemperatureY = Math.round(tempControlWellDstRect.bottom - (tempControlWellDstRect.height() / 2.0f + fontMetrics.ascent / 2.0f));

        // Uses the ink width rather than the advance, so the symbol sits right after the visible
        // digits.
        degreeX = desiredTemperatureX + textBounds.width() + degreeSymbolLeftPad;
        // Adding the negative ascent raises the symbol baseline to about the top of the digits.
        degreeY = Math.round(desiredTemperatureY + fontMetrics.ascent + degreeSymbolTopPad);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Any ACTION_DOWN in the view is consumed, even outside both hit areas, so the rest of the
        // gesture, including ACTION_UP, reaches this view. Each press steps the value once, with
        // no repeat while held.
        boolean consumed = false;

        final int x = (int) event.getX();
        final int y = (int) event.getY();

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            consumed = true;
            if (tempControlUpHitRect.contains(x, y)) {
                tempControlUpPressed = true;
                tempUpPressed();
            } else if (tempControlDownHitRect.contains(x, y)) {
                tempControlDownPressed = true;
                tempDownPressed();
            }
            invalidate();
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            tempControlUpPressed = false;
            tempControlDownPressed = false;
            invalidate();
        }

        return consumed;
    }

    /**
     * The well is drawn after both buttons so it covers them where they meet, and the text is
     * drawn on top.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        // Draw the temp up control
        if (tempControlUpPressed)
            canvas.drawBitmap(tempControlUpHitBmp, null, tempControlUpDstRect, smoothPaint);
        else
            canvas.drawBitmap(tempControlUpBmp, null, tempControlUpDstRect, smoothPaint);

        // Draw the temp down control
        if (tempControlDownPressed)
            canvas.drawBitmap(tempControlDownHitBmp, null, tempControlDownDstRect, smoothPaint);
        else
            canvas.drawBitmap(tempControlDownBmp, null, tempControlDownDstRect, smoothPaint);

        // Draw the middle well
        canvas.drawBitmap(tempControlWellBmp, null, tempControlWellDstRect, smoothPaint);

        // Draw the desiredTemperature
        textPaint.setTextSize(tempTextSize);
        // Draws nothing visible while the value is invalid, because getString returns an empty
        // string.
        canvas.drawText(desiredTemperature.getString(), desiredTemperatureX, desiredTemperatureY, textPaint);

        if (desiredTemperature.needsDegreeSymbol()) {
            textPaint.setTextSize(degreeTextSize);
            canvas.drawText("°", degreeX, degreeY, textPaint);
        }
    }

    /**
     * Not static, so it can call getResources for the localized min and max texts. It stores
     * Celsius; in Fahrenheit mode one step is 5/9 °C, which is one Fahrenheit degree.
     */
    private class TemperatureValue {
        public static final int TEMP_CELSIUS = 0;
        public static final int TEMP_FAHRENHEIT = 1;

        /**
         * Tolerance for float error that builds up over repeated 0.5555556 steps, so reaching a
         * limit still shows the max or min text.
         */
        private static final float ROUNDING_ERROR_COMPENSATION = 0.01f;
        private static final float CELSIUS_INCREMENT = 0.5f;
        private static final float CELSIUS_MAX = 32.0f;
        private static final float CELSIUS_MIN = 17.0f;
        private static final float FAHRENHEIT_INCREMENT = 0.5555556f;
        /**
         * Fahrenheit limits are kept in Celsius: 17.222221 °C is 63 °F and 32 °C is 89.6 °F.
         */
        private static final float FAHRENHEIT_MAX = 32.0f;
        private static final float FAHRENHEIT_MIN = 17.222221f;

        private float internalTemp = -2.1474836E09F; // Value in celsius; placeholder until a temperature is set
        private int tempType; // Celsius/Fahrenheit ie TEMP_ vars
        private String displayString;
        private boolean valid;
        /**
         * The constructor calls updateDisplayString, which clears this flag, because the
         * placeholder temperature is below the minimum and shows the min text.
         */
        private boolean needsDegreeSymbol;

        public TemperatureValue(int type) {
            tempType = type;
            valid = false;
            needsDegreeSymbol = true;
            updateDisplayString();
        }

        public void setTempType(int type) {
            tempType = type;
            updateDisplayString();
        }

        /**
         * Fahrenheit mode snaps to a whole Fahrenheit degree expressed in Celsius: 21.3 °C is
         * 70.34 °F, rounds to 70 and becomes about 21.11 °C. Celsius mode snaps to a half degree:
         * 21.2 gives 21.0, 21.3 gives 21.5 and 21.8 gives 22.0.
         */
        private float findNearestTemp(float desiredTemp) {
            float tempVal = desiredTemp;

            if (tempType == TEMP_FAHRENHEIT) {
                // Convert Desired Temperature to Display Temperature (assuming we are displaying Fahrenheit next)
                int desiredTempFahrenheit = Math.round(ConversionUtil.celsiusToFahrenheit(desiredTemp));

                // now convert back to Celsius
                tempVal = ConversionUtil.fahrenheitToCelsius(desiredTempFahrenheit);
            } else {
                // The cast truncates toward zero, so a negative value has a negative fraction and
                // falls to the last branch; -1.7 gives -1.0.
                int trunc = (int) tempVal;
                float frac = tempVal - trunc;

                if (frac >= 0.75) {
                    tempVal = 1.0f;
                } else if (frac >= 0.25) {
                    tempVal = 0.5f;
                } else {
                    tempVal = 0.0f;
                }

                tempVal += trunc;
            }

            return tempVal;
        }

        /**
         * Setting a value also marks it valid, so stepping and display work from this point on.
         */
        public void setTemperature(float temperature) {
            temperature = findNearestTemp(temperature);

            internalTemp = temperature;
            valid = true;

            updateDisplayString();
        }

        public float getTemperature() {
            return internalTemp;
        }

        public void setInvalid() {
            valid = false;
        }

        /**
         * Only a valid value is stepped. The limit is checked before adding, so Celsius goes from
         * 31.5 to exactly 32.0 and then stops; returns false when nothing changed.
         */
        public boolean increment() {
            boolean ret = false;

            if (valid) {
                if ((tempType == TEMP_FAHRENHEIT) && (internalTemp < FAHRENHEIT_MAX)) {
                    internalTemp += FAHRENHEIT_INCREMENT;
                    ret = true;
                }
                else if ((tempType == TEMP_CELSIUS) && (internalTemp < CELSIUS_MAX)) {
                    internalTemp += CELSIUS_INCREMENT;
                    ret = true;
                }
                if (ret)
                    updateDisplayString();
            }

            return ret;
        }

        /**
         * Mirrors increment: at or below the minimum, or while invalid, nothing changes and it
         * returns false.
         */
        public boolean decrement() {
            boolean ret = false;

            if (valid) {
                if ((tempType == TEMP_FAHRENHEIT) && (internalTemp > FAHRENHEIT_MIN)) {
                    internalTemp -= FAHRENHEIT_INCREMENT;
                    ret = true;
                }
                else if ((tempType == TEMP_CELSIUS) && (internalTemp > CELSIUS_MIN)) {
                    internalTemp -= CELSIUS_INCREMENT;
                    ret = true;
                }
                if (ret)
                    updateDisplayString();
            }

            return ret;
        }

        /**
         * The value in the display unit, used only for formatting; getCarValue returns the raw
         * Celsius value.
         */
        public float getValue() {
            float val = internalTemp;

            if (tempType == TEMP_FAHRENHEIT)
                val = ConversionUtil.celsiusToFahrenheit(internalTemp);

            return val;
        }

        public float getCarValue() {
            return internalTemp;
        }

        /**
         * Within 0.01 of a limit the localized max or min text is used without a degree symbol;
         * otherwise the number is formatted with a symbol.
         */
        private void updateDisplayString() {
            needsDegreeSymbol = false;
            if (tempType == TEMP_FAHRENHEIT) {
                if (internalTemp >= FAHRENHEIT_MAX - ROUNDING_ERROR_COMPENSATION) {
                    // Use localized max text
                    displayString = getResources().getString(R.string.climate_rocker_max_text);
                }
                else if (internalTemp <= FAHRENHEIT_MIN + ROUNDING_ERROR_COMPENSATION) {
                    // Use localized min text
                    displayString = getResources().getString(R.string.climate_rocker_min_text);
                }
                else {
                    needsDegreeSymbol = true;
                    displayString = ConversionUtil.formatFahrenheit(getValue());
                }
            } else {
                if (internalTemp >= CELSIUS_MAX - ROUNDING_ERROR_COMPENSATION) {
                    // Use localized max text
                    displayString = getResources().getString(R.string.climate_rocker_max_text);
                }
                else if (internalTemp <= CELSIUS_MIN + ROUNDING_ERROR_COMPENSATION) {
                    // Use localized min text
                    displayString = getResources().getString(R.string.climate_rocker_min_text);
                }
                else {
                    needsDegreeSymbol = true;
                    displayString = ConversionUtil.formatCelsius(getValue());
                }
            }
        }

        public String getString() {
            // The display string is kept while invalid, so a new valid value is needed before it
            // shows again.
            return valid ? displayString : "";
        }

        public boolean isFahrenheit() {
            return tempType == TEMP_FAHRENHEIT;
        }

        public boolean isValid() {
            return valid;
        }

        public boolean needsDegreeSymbol() {
            return needsDegreeSymbol;
        }
    }
}
