/*
 * Draws a round gauge with vehicle speed as a rotating half-disc needle, drive power as two
 * rotating quarter-disc arcs (one for consumption, one for regeneration), and the speed number
 * with its units. setData turns speed and power into text, text positions and rotation angles,
 * which it stores in fields. onDraw then builds background, needle, arcs, centre cap and text in
 * an offscreen bitmap the size of the background image and scales that bitmap onto the view.
 * Nothing is drawn until onMeasure has run, because calcDrawRects, which it calls, is what sets
 * readyToDraw.
 */
package com.elnotec.views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.elnotec.data.DataEnums;
import com.elnotec.data.DataUtil;
import com.elnotec.data.DriveData;
import com.elnotec.data.GUISettingsData;
import com.elnotec.tesla.R;
import com.elnotec.util.BitmapLoaderUtil;
import com.elnotec.util.ConversionUtil;
import com.elnotec.util.PercentLayoutCalculatedParams;
import com.elnotec.util.PercentLayoutParams;
import com.elnotec.util.PercentLayoutUtil;
import com.elnotec.util.TypefaceUtil;

public class LocationSpeedometerView extends View {

	/**
	 * Speed scale in degrees: the angle rises linearly from SPEED_START_ANGLE at speed 0 to
	 * SPEED_LINEAR_ANGLE at SPEED_LINEAR_RANGE, then curves up to 180 at SPEED_MAX; it is computed
	 * from the unconverted speed, so the kilometre setting does not move the needle.
	 */
	private static final float SPEED_MAX = 130;
	private static final float SPEED_LINEAR_RANGE = 60;
	private static final float SPEED_LINEAR_ANGLE = 120;
	private static final float SPEED_START_ANGLE = 30;

	private static final int SHADOW_COLOR = Color.BLACK;
	private static final int SPEED_COLOR = Color.WHITE;
	private static final int UNITS_COLOR = Color.rgb(100, 100, 100);

	private boolean readyToDraw = false;
	/**
	 * When true, only the speed text and the units string change; the needle angle stays the same.
	 */
	private boolean kilometers = false;

	/**
	 * Text baseline positions in offscreen-buffer pixels, measured against the background bitmap's
	 * own size rather than the view's size.
	 */
	private float speedX, speedY, unitsX, unitsY;
	/**
	 * Rotations in degrees, passed to Matrix.setRotate in onDraw.
	 */
	private float speedAngle, consumptionAngle, regenAngle;

	private PercentLayoutParams layoutParams = null;

	private Bitmap background;
	private Bitmap foreground;
	private Bitmap speedIndicator;
	private Bitmap energyConsumption;
	private Bitmap energyRegen;

	private Canvas offscreenCanvas;
	private Bitmap offscreenBuffer;

	private Matrix rotationMatrix;
	private Matrix translationMatrix;
	private Paint smoothPaint;

	private String speedText;
	private TextPaint speedPaint;
	private Rect speedTextBounds;

	private String unitsText;
	private TextPaint unitsPaint;
	private Rect unitsTextBounds;

	private Rect backgroundDstRect;
	private Rect foregroundDstRect;
	private Rect speedDstRect;
	private Rect energyConsumptionDstRect;
	private Rect energyRegenDstRect;
	private Rect offscreenDstRect;

	public LocationSpeedometerView(Context context) {
		super(context);
		init(context, null);
	}

	public LocationSpeedometerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public LocationSpeedometerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}

	private void init(Context context, AttributeSet attrs)
	{
		layoutParams = PercentLayoutUtil.readParameters(getContext(), attrs);

		final Resources res = getContext().getResources();

		background = BitmapLoaderUtil.loadBitmap(res, R.drawable.location_gauge_bg);
		foreground = BitmapLoaderUtil.loadBitmap(res, R.drawable.location_gauge_center);
		speedIndicator = BitmapLoaderUtil.loadBitmap(res, R.drawable.location_gauge_rpm_half);
		energyConsumption = BitmapLoaderUtil.loadBitmap(res, R.drawable.location_gauge_power_positive_quarter);
		energyRegen = BitmapLoaderUtil.loadBitmap(res, R.drawable.location_gauge_power_negative_quarter);


		// The buffer takes the background's pixel size, so every hard-coded offset here and in
		// onDraw is in that image's pixel space; the buffer has to be created after the bitmaps
		// are loaded.
		offscreenBuffer = Bitmap.createBitmap(
				background.getWidth(), background.getHeight(), Bitmap.Config.ARGB_8888);
		offscreenCanvas = new Canvas(offscreenBuffer);

		backgroundDstRect = new Rect();
		foregroundDstRect = new Rect();
		speedDstRect = new Rect();
		energyConsumptionDstRect = new Rect();
		energyRegenDstRect = new Rect();

		offscreenDstRect = new Rect();

		speedTextBounds = new Rect();
		unitsTextBounds = new Rect();

		speedPaint = new TextPaint();
		speedPaint.setColor(SPEED_COLOR);
		speedPaint.setAntiAlias(true);
		speedPaint.setTextSize(65);

		unitsPaint = new TextPaint();
		unitsPaint.setColor(UNITS_COLOR);
		unitsPaint.setAntiAlias(true);
		unitsPaint.setTextSize(28);

		// Layout editors render in edit mode; there the font assets are not loaded and the default
		// typeface is kept.
		if (!this.isInEditMode())
		{
			Typeface speedTypeface = TypefaceUtil.getTypeface(getContext(), "fonts/Gotham TF Medium.otf");
			Typeface unitsTypeface = TypefaceUtil.getTypeface(getContext(), "fonts/Gotham-Book.otf");
			speedPaint.setTypeface(speedTypeface);
			unitsPaint.setTypeface(unitsTypeface);
		}

		smoothPaint = new Paint();
		smoothPaint.setAntiAlias(true);
		smoothPaint.setFilterBitmap(true);
		smoothPaint.setDither(true);

		rotationMatrix = new Matrix();
		translationMatrix = new Matrix();

		speedX = speedY = unitsX = unitsY = 0f;
		// These placeholders are overwritten at once by setSpeed(0) and setPower(0) below, which
		// give 210 for the needle and 90 and -90 for the arcs.
		speedAngle = -180;
		consumptionAngle = 90;
		regenAngle = -90;

		// These calls measure text against the background size, so the bitmaps and both paints
		// must already be set up.
		setUnitsText();
		setSpeed(0);
		setPower(0);
	}

	private void calcDrawRects() {

		int offscreenWidth	= offscreenBuffer.getWidth();
		int offscreenHeight	= offscreenBuffer.getHeight();

		int foregroundX = (offscreenWidth / 2) - (foreground.getWidth()/2);
		int foregroundY = (offscreenHeight / 2) - (foreground.getHeight()/2);

		backgroundDstRect.set(0, 0, offscreenWidth, offscreenHeight);
		foregroundDstRect.set(
				foregroundX, foregroundY,
				foregroundX + foreground.getWidth(),
				foregroundY + foreground.getHeight());
		// The offsets 25,20, 138,20 and 138,133 must match the translations used for the same
		// bitmaps in onDraw; each rect is the clip window that keeps a rotated bitmap inside its
		// own region.
		speedDstRect.set(25, 20, 25 + speedIndicator.getWidth(), 20 + speedIndicator.getHeight());
		energyConsumptionDstRect.set(
				138, 20,
				138 + energyConsumption.getWidth(),
				20 + energyConsumption.getHeight());
		energyRegenDstRect.set(
				138, 133,
				138 + energyRegen.getWidth(),
				133 + energyRegen.getHeight());

		readyToDraw = true;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Gives the view the background's natural size before PercentLayoutUtil.calcParameters is
		// consulted; the calculated size then replaces it.
		this.setMeasuredDimension(
				background.getWidth(),
				background.getHeight());

		PercentLayoutCalculatedParams params =
				PercentLayoutUtil.calcParameters(this, layoutParams);
		this.setMeasuredDimension(params.viewWidth, params.viewHeight);
		PercentLayoutUtil.setMargins((ViewGroup.MarginLayoutParams) getLayoutParams(), params);
		PercentLayoutUtil.setPadding(this, params);

		calcDrawRects();

		// The whole buffer is stretched into the measured size, so the gauge scales with the view.
		offscreenDstRect.set(0,0,getMeasuredWidth(), getMeasuredHeight());
	}

	/**
	 * data is read without a null check, so it must not be null; a null settings object falls back
	 * to miles.
	 */
	public void setData(DriveData data, GUISettingsData settings){
		boolean oldKilometers = kilometers;

		if (settings == null) {
			kilometers = false;
		} else {
			final DataEnums.DistanceUnits distanceUnits = DataEnums.DistanceUnits.defaultDistanceUnits(
					settings.distanceUnits);
			kilometers = (distanceUnits == DataEnums.DistanceUnits.KILOMETERS);
		}

		// The units string is re-measured only when the unit flips, because init already measured
		// it for the starting miles setting.
		if (oldKilometers != kilometers) {
			setUnitsText();
		}

		// 0 is the fallback passed to DataUtil.defaultFloat for both speed and power.
		setSpeed(DataUtil.defaultFloat(data.speed, 0));
		setPower(DataUtil.defaultFloat(data.power, 0));

		invalidate();
	}

	private void setSpeed(float speed){
		// Speed is treated as miles: it is converted only for the text and rounded to a whole
		// number.
		speedText = "" + Math.round(kilometers ? ConversionUtil.milesToKilometers(speed) : speed);
		speedPaint.getTextBounds(speedText, 0, speedText.length(), speedTextBounds);
		// Centres the text horizontally in the background width and puts its baseline half the
		// text height below the vertical centre; the -3 and -16 nudges then shift it left and up.
		speedX = Math.round((background.getWidth() - speedTextBounds.width()) / 2);
		speedY = Math.round((background.getHeight() + speedTextBounds.height()) / 2);
		speedX -= 3;
		speedY -= 16;
		// Adds 180 to the scale angle; for example speed 0 gives 30 + 180 = 210 degrees and speed
		// 130 gives 360.
		speedAngle = 180 + angleForSpeed(speed);
	}

	private void setPower(float power){
		float energyAngle = angleForPower(power);

		// Zero and positive power move the consumption arc, and the other arc is parked at its
		// rest angle; for example power 40 gives energyAngle 30 and consumptionAngle 60, while
		// power -30 gives energyAngle -30 and regenAngle -60.
		if(!(power < 0)){
			consumptionAngle = 90 - energyAngle;
			regenAngle = -90;
		}else{
			consumptionAngle = 90;
			regenAngle = -90 - energyAngle;
		}
	}

	/**
	 * Calculates needle angle for given speed.
	 * If speed is less than or equal to SPEED_LINEAR_RANGE the angle
	 * is linear from SPEED_START_ANGLE to SPEED_LINEAR_ANGLE
	 * when the speed reaches SPEED_LINEAR_RANGE.
	 *
	 * Above SPEED_LINEAR_RANGE the angle rolls off quadratically
	 * - Max slope at SPEED_LINEAR_RANGE
	 * - And a value of 180 at SPEED_MAX
	 */
	private float angleForSpeed(float speed){
		float angle;
		// For example speed 30 gives 90 * 30 / 60 + 30 = 75 degrees.
		if(speed <= SPEED_LINEAR_RANGE){
			angle = ((SPEED_LINEAR_ANGLE - SPEED_START_ANGLE) * speed / SPEED_LINEAR_RANGE) + SPEED_START_ANGLE;
		}else if(speed <= SPEED_MAX){
			// Quadratic rolloff after SPEED_LINEAR_RANGE,
			// starting at a slope of 1.5 and reaching 180 at SPEED_MAX
			float x = speed - SPEED_LINEAR_RANGE;
			// At x = 70 (speed 130) this gives -0.009183673 * 4900 + 105 + 120 ≈ 180, and at x = 0
			// it meets the linear part at 120.
			angle = -0.009183673f * (x * x) + 1.5f * x + SPEED_LINEAR_ANGLE;
		}else{
			// Speeds above SPEED_MAX hold the needle at the end of the scale.
			angle = 180;
		}

		return angle;
	}

	/**
	 * Maps power to degrees, 15 per step: linear from 0 to 15 over 0..20, then 15 more for each
	 * doubling, so 10 gives 7.5, 40 gives 30 and 80 gives 45. Negative values from -15 up to 0
	 * pass through unchanged; at -15 and below each doubling adds -15, so -30 gives -30.
	 */
	private float angleForPower(float power){

		if(power >= 0){
			if(power >= 20){
				power = 1 + log2(power/20);
				power *= 15;
			}else{
				power = power/20;
				power *= 15;
			}
		}else{
			if(power <= -15){
				power = 1 + log2(-power/15);
				power *= -15;
			}
		}

		return power;
	}

	private float log2(float x){
		return (float) (Math.log(x) / Math.log(2));
	}

	private void setUnitsText() {
		Resources res = getResources();
		unitsText = res.getString(kilometers ? R.string.location_kph : R.string.location_mph);

		unitsPaint.getTextBounds(unitsText, 0, unitsText.length(), unitsTextBounds);
		unitsX = Math.round((background.getWidth() - unitsTextBounds.width()) / 2);
		unitsY = Math.round((background.getHeight() + unitsTextBounds.height()) / 2);
		unitsX -= 3;
		unitsY += 22;
	}

	@Override
	public void onDraw(Canvas canvas) {

		// Each clipRect with REPLACE swaps in a new clip instead of intersecting with the previous
		// one, so every layer is limited to its own rectangle.
		if(readyToDraw){

			// Draw base graphics into offscreen buffer first
			offscreenCanvas.clipRect(backgroundDstRect, Region.Op.REPLACE);
			// The buffer is reused, so it is cleared every frame before the layers are redrawn.
			offscreenCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

			offscreenCanvas.drawBitmap(background, null, backgroundDstRect, smoothPaint);

			// The needle rotates about the midpoint of its right edge; setConcat(T, R) applies the
			// rotation first and then moves the result to 25,20, the corner of speedDstRect.
			rotationMatrix.setRotate(speedAngle,
					speedIndicator.getWidth(),
					speedIndicator.getHeight() / 2);
			translationMatrix.setTranslate(25, 20);
			translationMatrix.setConcat(translationMatrix, rotationMatrix);

			offscreenCanvas.clipRect(speedDstRect, Region.Op.REPLACE);
			offscreenCanvas.drawBitmap(speedIndicator, translationMatrix, smoothPaint);

			// The consumption arc pivots on its bottom-left corner, which lands at 138, 20 + its
			// height.
			rotationMatrix.setRotate(consumptionAngle,
					0,
					energyConsumption.getHeight());
			translationMatrix.setTranslate(138, 20);
			translationMatrix.setConcat(translationMatrix, rotationMatrix);

			offscreenCanvas.clipRect(energyConsumptionDstRect, Region.Op.REPLACE);
			offscreenCanvas.drawBitmap(energyConsumption, translationMatrix, smoothPaint);

			// The regen arc pivots on its top-left corner, which lands at 138,133.
			rotationMatrix.setRotate(regenAngle,
					0,
					0);
			translationMatrix.setTranslate(138, 133);
			translationMatrix.setConcat(translationMatrix, rotationMatrix);

			offscreenCanvas.clipRect(energyRegenDstRect, Region.Op.REPLACE);
			offscreenCanvas.drawBitmap(energyRegen, translationMatrix, smoothPaint);

			offscreenCanvas.clipRect(foregroundDstRect, Region.Op.REPLACE);
			offscreenCanvas.drawBitmap(foreground, null, foregroundDstRect, smoothPaint);

			// Text is drawn twice, first in the shadow colour 2 pixels higher and then in the
			// normal colour; the normal colour is set back on the shared paint for the next frame.
			speedPaint.setColor(SHADOW_COLOR);
			offscreenCanvas.drawText(speedText, speedX, speedY - 2, speedPaint);
			speedPaint.setColor(SPEED_COLOR);
			offscreenCanvas.drawText(speedText, speedX, speedY, speedPaint);

			unitsPaint.setColor(SHADOW_COLOR);
			offscreenCanvas.drawText(unitsText, unitsX, unitsY - 2, unitsPaint);
			unitsPaint.setColor(UNITS_COLOR);
			offscreenCanvas.drawText(unitsText, unitsX, unitsY, unitsPaint);

			// Draw offscreen results to screen
			canvas.drawColor(Color.TRANSPARENT);

			canvas.drawBitmap(offscreenBuffer, null, offscreenDstRect, smoothPaint);

		}
	}
}
