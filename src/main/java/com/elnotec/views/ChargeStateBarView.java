/*
 * Draws a battery charge bar from layered bitmaps scaled to the view's width. It shows either the
 * remaining range as centered text or, in slider mode, a draggable charge-limit slider. onMeasure
 * sets the scale factor from the parent width and the empty-bar bitmap's width, and every later
 * drawing and touch calculation multiplies its unscaled layout constants by that factor. setData
 * stores the charge and settings data but only invalidates when their charge-bar config strings
 * differ; onDraw then rebuilds the filled part of the bar in an offscreen bitmap. In slider mode,
 * touches move the slider between 50 and 100 percent, and on release the chosen percentage goes to
 * the listener and back into the charge data.
 */
package com.elnotec.views;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.FloatMath;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.elnotec.data.ChargeData;
import com.elnotec.data.DataEnums;
import com.elnotec.data.DataUtil;
import com.elnotec.data.GUISettingsData;
import com.elnotec.tesla.R;
import com.elnotec.util.BitmapLoaderUtil;
import com.elnotec.util.ConversionUtil;
import com.elnotec.util.TypefaceUtil;

import java.nio.IntBuffer;

public class ChargeStateBarView extends View {
	private static final String TAG = "ChargeStateBarView";

	/**
	 * Callback fired when a slider drag is released, carrying the whole percentage the slider
	 * points at.
	 */
	public interface OnChargeStateBarLimitChangedListener {
		public void onChargeStateBarLimitChanged(ChargeStateBarView view, int soe);
	}

	/**
	 * Offset of the bar's fill and tick bitmaps inside the view, in unscaled pixels; onDraw
	 * multiplies it by scale.
	 */
	private static final int barXOffset = 45;
	private static final int barYOffset = 76;

	/**
	 * Bar geometry in unscaled filled-bitmap coordinates: an edge's x at charge fraction p is its
	 * x offset plus its width times p, at that edge's fixed y. Example: at 60 percent the top
	 * front edge sits at -1 + 632 * 0.6 = 378.2.
	 */
	private static final float barTopFrontWidth = 632.f;
	private static final float barTopBackWidth = 590.f;
	private static final float barBottomFrontWidth = 622.f;
	private static final float barBottomBackWidth = 580.f;

	private static final float barTopFrontXOffset = -1f;
	private static final float barTopBackXOffset = 20f;
	private static final float barBottomFrontXOffset = 4f;
	private static final float barBottomBackXOffset = 25f;

	private static final float barTopFrontYOffset = 56f;
	private static final float barTopBackYOffset = 0f;
	private static final float barBottomFrontYOffset = 89f;
	private static final float barBottomBackYOffset = 30f;

	private static final int rangeTextBaselineOffset = 110;
	private static final int rangeTextSize = 95;
	private static final float textShadowSize = 5.f;
	private static final float textShadowOffset = 2.f;
	private static final float unitShadowSize = 2.f;
	private static final float unitShadowOffset = 1.f;

	private static final int unitTextSize = 35;

	private static final int rangeTypeTextSize = 27;
	private static final int rangeTypeTextBaselineOffset = 206;

	/**
	 * Battery percentages at or below which the fill turns yellow (20) or red (7); see
	 * getColorForBatteryLevel.
	 */
	private static final int redThreshold = 7;
	private static final int yellowThreshold = 20;

	private static final int lineStrokeWidth = 4;

	/**
	 * The slider track starts at unscaled x 49 and spans the bottom front width of 622, so
	 * soeForLimitX and limitXForSOE map 0 to 100 percent onto 49 to 671.
	 */
	private static final float limitSliderXOffset = 49f;
	private static final float limitSliderYOffset = 175f;
	private static final float limitMarkerWidth = barBottomFrontWidth;
	private static final float limitMarkerXOffset = limitSliderXOffset;
	private static final float limitMarkerYOffset = limitSliderYOffset;
	private static final float limitGuideWidth = 577f;
	private static final float limitGuideXOffset = 70f;
	private static final int limitGuideXPaddingRight = 70;
	private static final int limitGuideYOffset = 57;
	private static final int limitGuideTextSize = 23;
	private static final int limitGuideLabelYOffset = 45;

	/**
	 * Set through setData; either may be null, in which case onDraw draws only the empty bar and
	 * ticks, plus the fill if charge data alone is present.
	 */
	private ChargeData chargeData;
	private GUISettingsData guiSettings;

	private float scale;
	private Paint rangePaint, unitPaint, rangeTypePaint, limitGuideLabelPaint, linePaint, edgePaint;
	private Paint bmpPaint;
	private Rect textBounds, tripGuideLabelBounds, dailyGuideLabelBounds;
	private boolean displayMiles;
	private Bitmap compositedProgressBitmap;
	private OnChargeStateBarLimitChangedListener listener;

	private boolean sliderMode;
	private boolean showChargeLimitMarker;
	private boolean slideInProgress;
	/**
	 * Slider center in view pixels, already multiplied by scale; soeForLimitX turns it into a
	 * percentage.
	 */
	private float chargeLimitSliderXPosition;
	/**
	 * Touch x from which the current drag delta is measured; it only advances while the slider
	 * stays inside its range.
	 */
	private float slideReferenceX;

	/**
	 * Shared by all instances and loaded together by the first init; the paints and the offscreen
	 * bitmap created in init depend on them being present.
	 */
	private static Bitmap emptyBitmap;
	private static Bitmap filledBitmap;
	private static Bitmap ticksBitmap;
	private static Bitmap highlightBitmap;
	private static Bitmap edgeBitmap;
	private static Bitmap limitMarkerBitmap;
	private static Bitmap limitGuideBitmap;
	private static Bitmap limitGuideS1Bitmap;
	private static Bitmap limitSliderBitmap;
	private static Typeface limitGuideLabelTypeface;

	/**
	 * Reused for every bitmap draw; each use starts with setScale, which discards the previous
	 * translation.
	 */
	private Matrix matrix;

	public ChargeStateBarView(Context context) {
		super(context);
		init(context, null, 0);
	}

	public ChargeStateBarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs, 0);
	}

	public ChargeStateBarView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs, defStyle);
	}

	/**
	 * Loads the shared bitmaps if needed, then builds per-instance paints at unscaled text sizes,
	 * which onMeasure later replaces with scaled sizes.
	 */
	private void init(Context context, AttributeSet attrs, int defStyle) {
		// Load shared bitmaps once
		if (emptyBitmap == null) {
			Resources r = getResources();
			emptyBitmap = BitmapLoaderUtil.loadBitmap(r, R.drawable.battery_empty);
			filledBitmap = BitmapLoaderUtil.loadBitmap(r, R.drawable.battery_filled);
			ticksBitmap = BitmapLoaderUtil.loadBitmap(r, R.drawable.battery_ticks_overlay);
			highlightBitmap = BitmapLoaderUtil.loadBitmap(r, R.drawable.battery_highlight);
			edgeBitmap = BitmapLoaderUtil.loadBitmap(r, R.drawable.battery_edge);
			limitMarkerBitmap = BitmapLoaderUtil.loadBitmap(r, R.drawable.battery_charge_limit_arrow);
			limitGuideBitmap = BitmapLoaderUtil.loadBitmap(r, R.drawable.battery_charge_limit_guide);
			limitGuideS1Bitmap = BitmapLoaderUtil.loadBitmap(r, R.drawable.battery_charge_limit_guide_s1);
			limitSliderBitmap = BitmapLoaderUtil.loadBitmap(r, R.drawable.battery_charge_limit_slider);
		}

		// Prepare bitmaps
		compositedProgressBitmap = Bitmap.createBitmap(filledBitmap.getWidth(), filledBitmap.getHeight(), Bitmap.Config.ARGB_8888);

		// Default scale until measured
		scale = 1;

		// Set up GUI data
		chargeData = null;

		// Create paints
		bmpPaint = new Paint(Paint.FILTER_BITMAP_FLAG); // filtered bitmap drawing

		rangePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		rangePaint.setColor(0xffffffff);
		rangePaint.setTextSize(rangeTextSize);

		unitPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		unitPaint.setColor(0xffffffff);
		unitPaint.setTextSize(unitTextSize);

		linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		linePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
		linePaint.setColor(0xffffffff);

		// The edge bitmap is applied through a clamped shader so drawVertices can stretch it over
		// the strip at the fill level.
		edgePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		Shader endShader = new BitmapShader(edgeBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
		edgePaint.setShader(endShader);

		rangeTypePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		rangeTypePaint.setColor(0xffffffff);
		rangeTypePaint.setTextSize(rangeTypeTextSize);

		limitGuideLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		limitGuideLabelPaint.setColor(0xffffffff);
		limitGuideLabelPaint.setTextSize(limitGuideTextSize);

		// Set custom fonts
		if (!isInEditMode()) {
			Typeface gothamTFBold = TypefaceUtil.getTypeface(context, "fonts/Gotham-Bold.otf");
			Typeface gothamTFBook = TypefaceUtil.getTypeface(context, "fonts/Gotham-Book.otf");
			Typeface gothamMedium = TypefaceUtil.getTypeface(context, "fonts/Gotham-Medium.otf");

			rangePaint.setTypeface(gothamTFBold);
			unitPaint.setTypeface(gothamTFBook);
			rangeTypePaint.setTypeface(gothamTFBook);
			limitGuideLabelPaint.setTypeface(gothamMedium);
		}

		// Some defaults
		displayMiles = true;

		matrix = new Matrix();
		textBounds = new Rect();
		dailyGuideLabelBounds = new Rect();
		tripGuideLabelBounds = new Rect();

		// Load attributes
		final TypedArray styledAttributes = context.getTheme().obtainStyledAttributes(attrs, R.styleable.ChargeStateBar, defStyle, 0);

		try {
			sliderMode = styledAttributes.getBoolean(0, false);
			showChargeLimitMarker = styledAttributes.getBoolean(1, false);
		} catch (Exception e) {
			Log.e(TAG, "init", e);
		} finally {
			styledAttributes.recycle();
		}

		// Set listener
		listener = null;
	}

	/**
	 * The old config string is computed before the fields are overwritten, so the comparison is
	 * between previous and new data; a null argument contributes an empty segment. Distance units
	 * follow any non-null settings, but only a config change triggers a redraw.
	 */
	public void setData(ChargeData chargeData, GUISettingsData guiSettings) {
		// Test for any values that might require a redraw
		String oldConfig = getConfigString(this.chargeData, this.guiSettings);
		String newConfig = getConfigString(chargeData, guiSettings);
		this.chargeData = chargeData;
		this.guiSettings = guiSettings;

		if (guiSettings != null) {
			displayMiles = guiSettings.distanceUnits == DataEnums.DistanceUnits.MILES;
		}

		if (!oldConfig.equals(newConfig)) {
			invalidate();
		}
	}

	/**
	 * Entering slider mode with data present places the slider at the stored charge limit; without
	 * data the slider keeps its previous position. The view is redrawn in every case.
	 */
	public void setSliderMode(boolean sliderMode) {
		this.sliderMode = sliderMode;

		if (sliderMode && chargeData != null) {
			chargeLimitSliderXPosition = limitXForSOE(chargeData.chargeLimitSOC);
		}

		invalidate();
	}

	/**
	 * Current slider position as a rounded whole percent.
	 */
	public int sliderSOELimitPercent() {
		return soeForLimitX(chargeLimitSliderXPosition);
	}

	public void setOnChargeStateBarLimitChangedListener(OnChargeStateBarLimitChangedListener listener) {
		this.listener = listener;
	}

	// Charge bar config string. It only includes data relevant to the charge bar, so other data changes
	// won't trigger a redraw.
	private String getConfigString(ChargeData chargeData, GUISettingsData guiSettings) {
		return String.format("%s|%s",
				chargeData != null ? chargeData.getChargeBarConfigString() : "",
				guiSettings != null ? guiSettings.getChargeBarConfigString() : "");
	}

	@Override
	public void onDraw(Canvas canvas) {
		Resources r = getResources();

		int width = getWidth();

		float x = scale * (float) barXOffset;
		float y = scale * (float) barYOffset;

		matrix.setScale(scale, scale);
		canvas.drawBitmap(emptyBitmap, matrix, bmpPaint);

		matrix.postTranslate(x, y);

		// The fill is only composited and drawn for a level above zero; a null level counts as
		// zero.
		if (chargeData != null && DataUtil.defaultInt(chargeData.batteryLevel, 0) > 0) {
			compositeProgressBitmap();
			canvas.drawBitmap(compositedProgressBitmap, matrix, bmpPaint);
		}

		canvas.drawBitmap(ticksBitmap, matrix, bmpPaint);

		if (chargeData != null && guiSettings != null) {
			if (sliderMode) {
				// Draw guide
				final Bitmap guideBitmap = limitGuideBitmap;
				final int guideWidth = guideBitmap.getWidth();

				// The guide is right-aligned, leaving 70 scaled pixels between it and the view's
				// right edge.
				x = width - scale * (guideWidth + limitGuideXPaddingRight);
				y = scale * limitGuideYOffset;
				matrix.setScale(scale, scale);
				matrix.postTranslate(x, y);
				canvas.drawBitmap(guideBitmap, matrix, bmpPaint);

				// Draw labels
				final String dailyString = r.getString(R.string.charge_guide_daily);
				final String tripString = r.getString(R.string.charge_guide_trip);

				// Label centers are fixed unscaled x positions; each label is shifted left by half
				// its measured width so it centers there.
				float dailyXCenter = scale * 473.9f;
				float tripXCenter = scale * 618.14996f;

				limitGuideLabelPaint.getTextBounds(dailyString, 0, dailyString.length(), dailyGuideLabelBounds);
				limitGuideLabelPaint.getTextBounds(tripString, 0, tripString.length(), tripGuideLabelBounds);

				canvas.drawText(dailyString, dailyXCenter - dailyGuideLabelBounds.width() / 2.f, scale * limitGuideLabelYOffset, limitGuideLabelPaint);
				canvas.drawText(tripString, tripXCenter - tripGuideLabelBounds.width() / 2.f, scale * limitGuideLabelYOffset, limitGuideLabelPaint);

				// Draw slider
				x = chargeLimitSliderXPosition - limitSliderBitmap.getWidth() / 2.f * scale;
				y = scale * limitSliderYOffset;
				matrix.setScale(scale, scale);
				matrix.postTranslate(x, y);
				canvas.drawBitmap(limitSliderBitmap, matrix, bmpPaint);

				// Draw connecting line
				int soePercent = soeForLimitX(chargeLimitSliderXPosition);
				// At 100 percent no line is drawn. Example at scale 1: slider x 546.6 gives soe
				// 80, so the top back point is 45 + 20 + 590 * 0.8 = 537.
				if (soePercent < 100) {
					// Half the line width; the closed path is a 4-pixel ribbon through the top
					// back, top front and bottom front points at the slider's percentage.
					float l = 2f;

					float midPercentPerc = soePercent * 0.01f;

					// Bar coordinates shifted by the bar's offset within the view
					float topBackXPos = scale * (barXOffset + barTopBackXOffset + barTopBackWidth * midPercentPerc);
					float topBackYPos = scale * (barYOffset + barTopBackYOffset);
					float topFrontXPos = scale * (barXOffset + barTopFrontXOffset + barTopFrontWidth * midPercentPerc);
					float topFrontYPos = scale * (barYOffset + barTopFrontYOffset);
					float bottomFrontXPos = scale * (barXOffset + barBottomFrontXOffset + barBottomFrontWidth * midPercentPerc);
					float bottomFrontYPos = scale * (barYOffset + barBottomFrontYOffset);

					Path linePath = new Path();
					linePath.moveTo(topBackXPos - l, topBackYPos);
					linePath.lineTo(topBackXPos + l, topBackYPos);
					linePath.lineTo(topFrontXPos + l, topFrontYPos);
					linePath.lineTo(bottomFrontXPos + l, bottomFrontYPos);
					linePath.lineTo(bottomFrontXPos - l, bottomFrontYPos);
					linePath.lineTo(topFrontXPos - l, topFrontYPos);
					linePath.close();
					canvas.drawPath(linePath, linePaint);
				}
			} else {
				// A range display with no matching case leaves the range null, which becomes -1
				// and skips all range text.
				Float floatBatteryRange = null;

				switch (guiSettings.rangeDisplay) {
					case RATED:
						floatBatteryRange = chargeData.batteryRange;
						break;
					case PROJECTED:
						floatBatteryRange = chargeData.batteryRangeEstimate;
						break;
					case IDEAL:
						floatBatteryRange = chargeData.batteryRangeIdeal;
						break;
					default:
						break;
				}

				int batteryRange;
				if (floatBatteryRange != null) {
					batteryRange = Math.round(floatBatteryRange);
				} else {
					batteryRange = -1;
				}

				if (batteryRange >= 0) {
					// The stored range is treated as miles; for kilometers the already-rounded
					// value is converted and rounded again.
					if (!displayMiles) {
						batteryRange = Math.round(ConversionUtil.milesToKilometers(batteryRange));
					}

					// Range
					String batteryRangeString = Integer.toString(batteryRange);

					float rangeTextBaseline = scale * rangeTextBaselineOffset;

					rangePaint.getTextBounds(batteryRangeString, 0, batteryRangeString.length(), textBounds);

					// Only the number's width is used for centering; the unit is drawn after it,
					// 10 scaled pixels to its right.
					float mergedWidth = textBounds.width();

					float rangeStartX = (width - mergedWidth) / 2f;

					// draw the text centered
					canvas.drawText(batteryRangeString, rangeStartX, rangeTextBaseline, rangePaint);

					// Range unit
					String batteryRangeUnitString = r.getString(displayMiles ? R.string.range_mi : R.string.range_km);

					x = rangeStartX + textBounds.width() + scale * 10.f;
					canvas.drawText(batteryRangeUnitString, x, rangeTextBaseline, unitPaint);

					if (showChargeLimitMarker) {
						// Charge limit marker bitmap
						x = limitXForSOE(chargeData.chargeLimitSOC) - limitMarkerBitmap.getWidth() / 2f;
						y = scale * limitMarkerYOffset;
						matrix.setScale(scale, scale);
						matrix.postTranslate(x, y);
						canvas.drawBitmap(limitMarkerBitmap, matrix, bmpPaint);
					} else {
						// Range type
						int rangeTypeResourceId = -1;
						switch (guiSettings.rangeDisplay) {
							case RATED:
								rangeTypeResourceId = R.string.range_rated;
								break;
							case PROJECTED:
								rangeTypeResourceId = R.string.range_projected;
								break;
							case IDEAL:
								// Ideal range is labeled typical when isEU is true; a null flag
								// counts as false.
								if (DataUtil.defaultBool(chargeData.isEU, false)) {
									rangeTypeResourceId = R.string.range_typical;
								} else {
									rangeTypeResourceId = R.string.range_ideal;
								}
								break;
							default:
								break;
						}

						// With no resource id the label stays empty, so measuring and drawing
						// still run on an empty string.
						String rangeTypeString = "";
						if (rangeTypeResourceId != -1) {
							rangeTypeString = r.getString(rangeTypeResourceId);
						}

						rangeTypePaint.getTextBounds(rangeTypeString, 0, rangeTypeString.length(), textBounds);

						float rangeTypeStartX = (width - textBounds.width()) / 2f;
						float rangeTypeY = scale * rangeTypeTextBaselineOffset;

						// A black copy is drawn first, raised by textShadowOffset, then the white
						// text on top; the paint ends white again for the next frame.
						rangeTypePaint.setColor(0xff000000);
						canvas.drawText(rangeTypeString, rangeTypeStartX, rangeTypeY - textShadowOffset, rangeTypePaint);
						rangeTypePaint.setColor(0xffffffff);
						canvas.drawText(rangeTypeString, rangeTypeStartX, rangeTypeY, rangeTypePaint);
					}
				}
			}
		}
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		int bgWidth = emptyBitmap.getWidth();
		int bgHeight = emptyBitmap.getHeight();
		float whRatio = (float) bgWidth / (float) bgHeight;

		int parentWidth = MeasureSpec.getSize(widthMeasureSpec);
		int scaledHeight = (int) FloatMath.ceil(parentWidth / whRatio);
		scale = (float) parentWidth / (float) bgWidth;

		rangePaint.setTextSize(scale * rangeTextSize);
		rangePaint.setShadowLayer(scale * textShadowSize, 0f, scale * textShadowOffset, 0xff000000);

		unitPaint.setTextSize(scale * unitTextSize);
		unitPaint.setShadowLayer(scale * unitShadowSize, 0f, scale * unitShadowOffset, 0xff000000);

		rangeTypePaint.setTextSize(scale * rangeTypeTextSize);

		limitGuideLabelPaint.setTextSize(scale * limitGuideTextSize);

		setMeasuredDimension(parentWidth, scaledHeight);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!sliderMode) {
			return false;
		}

		float x = event.getX();
		float y = event.getY();

		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				float halfWidth = (limitSliderBitmap.getWidth() * scale) / 2f;
				float height = limitSliderBitmap.getHeight() * scale;
				RectF limitSliderRect = new RectF(
						chargeLimitSliderXPosition - halfWidth,
						scale * limitSliderYOffset,
						chargeLimitSliderXPosition + halfWidth,
						scale * limitSliderYOffset + height
				);

				if (limitSliderRect.contains(x, y)) {
					slideInProgress = true;
					slideReferenceX = x;
					// performClick lets click listeners and accessibility see the touch that
					// grabbed the slider.
					this.performClick();
					return true;
				}
				break;
			case MotionEvent.ACTION_MOVE:
				if (slideInProgress) {
					// Slider limits in view pixels. Example at scale 1: 50 percent is 49 + 311 =
					// 360, and 100 percent is 671.
					float limitEdgeLeft = limitXForSOE(50);
					float limitEdgeRight = limitXForSOE(100);

					// Calculate new slider position
					float deltaX = x - slideReferenceX;
					chargeLimitSliderXPosition += deltaX;

					// When a move overshoots, the slider is clamped and the reference x is kept,
					// so deltas stay measured from the last in-range touch. The slider stays
					// pinned until the finger comes back past that point.
					boolean limitHit = chargeLimitSliderXPosition < limitEdgeLeft || chargeLimitSliderXPosition > limitEdgeRight;
					chargeLimitSliderXPosition = Math.min(limitEdgeRight, Math.max(limitEdgeLeft, chargeLimitSliderXPosition));
					if (!limitHit) {
						slideReferenceX = x;
					}

					invalidate();
					return true;
				}
				break;
			case MotionEvent.ACTION_UP:
				// The percentage is taken from the final slider x and passed to the listener, then
				// stored in chargeLimitSOC so a later setSliderMode starts from it.
				slideInProgress = false;
				int limitSOE = soeForLimitX(chargeLimitSliderXPosition);
				if (listener != null) {
					listener.onChargeStateBarLimitChanged(this, limitSOE);
				}

				if (chargeData != null) {
					chargeData.chargeLimitSOC = limitSOE;
				}

				return true;
			default:
				break;
		}
		return false;
	}

	/**
	 * Rebuilds the colored fill in compositedProgressBitmap on each draw, in unscaled
	 * filled-bitmap coordinates; onDraw applies the scale through its matrix. The steps run in
	 * order: clip the filled bitmap to the level, add the edge strip, tint everything with the
	 * level color, then add the highlight and outline so those two stay untinted.
	 */
	private void compositeProgressBitmap() {
		// make a new Canvas with the backing Bitmap for color battery level mask
		Canvas tempCanvas = new Canvas(compositedProgressBitmap);

		// no density scaling
		tempCanvas.setDensity(0);

		// clear prev frame
		tempCanvas.drawColor(0, PorterDuff.Mode.CLEAR);

		if (chargeData != null) {
			int batteryLevelPercent = DataUtil.defaultInt(chargeData.batteryLevel, 0); // 0 - 100
			float batteryLevelProg = batteryLevelPercent * 0.01f; // 0 - 1.0

			// Get family of points representing the current charge level.
			float topFrontXPos = barTopFrontXOffset + barTopFrontWidth * batteryLevelProg;
			float topFrontYPos = barTopFrontYOffset;
			float bottomFrontXPos = barBottomFrontXOffset + barBottomFrontWidth * batteryLevelProg;
			float bottomFrontYPos = barBottomFrontYOffset;
			float topBackXPos = barTopBackXOffset + barTopBackWidth * batteryLevelProg;
			float topBackYPos = barTopBackYOffset;
			float bottomBackXPos = barBottomBackXOffset + barBottomBackWidth * batteryLevelProg;
			float bottomBackYPos = barBottomBackYOffset;

			// Draw the battery level bar
			tempCanvas.save();
			// The mask runs from the bar's left-end points to the level points, covering the top
			// face and the front face up to the current level.
			Path mask = new Path();
			mask.moveTo(barTopBackXOffset, barTopBackYOffset);
			mask.lineTo(topBackXPos, topBackYPos);
			mask.lineTo(topFrontXPos, topFrontYPos);
			mask.lineTo(bottomFrontXPos, bottomFrontYPos);
			mask.lineTo(barBottomFrontXOffset, barBottomFrontYOffset);
			mask.lineTo(barTopFrontXOffset, barTopFrontYOffset);
			mask.close();
			tempCanvas.clipPath(mask);
			tempCanvas.drawBitmap(filledBitmap, 0, 0, bmpPaint);
			tempCanvas.restore();

			float l = 2f; // half stroke width

			// Below 50 percent the edge bitmap is stretched over a strip 2.5 pixels right of the
			// level line. Its texture coordinates span x 0 to 1 and y 0 to 90 of the edge bitmap.
			if (batteryLevelPercent < 50) {
				float[] verts = {
						topFrontXPos + l + 0.5f, topFrontYPos,
						bottomFrontXPos + l + 0.5f, bottomFrontYPos,
						topBackXPos + l + 0.5f, topBackYPos,
						bottomBackXPos + l + 0.5f, bottomBackYPos
				};

				float[] texs = {
						0, 0, // (left, top)
						0, 90, // (left, bottom)
						1, 0, // (right, top)
						1, 90 // (right, bottom)
				};

				tempCanvas.drawVertices(Canvas.VertexMode.TRIANGLE_STRIP, verts.length, verts, 0, texs, 0, null, 0, null, 0, 0, edgePaint);
			}

			int color = getColorForBatteryLevel(batteryLevelPercent);

			// Tinting happens after the fill and edge are drawn but before the highlight, so only
			// the fill and edge take the color.
			overlayColor(compositedProgressBitmap, color);

			// Overlay the highlight image
			tempCanvas.save();
			tempCanvas.clipPath(mask);
			tempCanvas.drawBitmap(highlightBitmap, 0, 0, bmpPaint);
			tempCanvas.restore();

			// Overlay the outline of the level with some white lines

			if (batteryLevelPercent < 100) {
				Path linePath = new Path();
				linePath.moveTo(topBackXPos - l, topBackYPos);
				linePath.lineTo(topBackXPos + l, topBackYPos);
				linePath.lineTo(topFrontXPos + l, topFrontYPos);
				linePath.lineTo(bottomFrontXPos + l, bottomFrontYPos);
				linePath.lineTo(bottomFrontXPos - l, bottomFrontYPos);
				linePath.lineTo(topFrontXPos - l, topFrontYPos);
				linePath.close();
				tempCanvas.drawPath(linePath, linePaint);
			}
		}
	}

	/**
	 * Inverse of limitXForSOE: removes the scale and the slider offset, divides by the track
	 * width, then rounds. Example at scale 2: x 1093.2 gives (546.6 - 49) / 622 * 100 = 80.
	 */
	private int soeForLimitX(float limitX) {
		int ret = Math.round(100f * (limitX / scale - limitSliderXOffset) / barBottomFrontWidth);
		return ret;
	}

	/**
	 * Returns view pixels. Example at scale 1: soe 75 gives 49 + 622 * 0.75 = 515.5.
	 */
	private float limitXForSOE(int soe) {
		float ret = scale * (limitSliderXOffset + barBottomFrontWidth * (float) soe / 100f);
		return ret;
	}

	// Colorize a bitmap with a given color using an overlay blend.
	// Bitmap is mutated in place.
	private void overlayColor(Bitmap dst, int color) {
		int width = dst.getWidth();
		int height = dst.getHeight();
		int[] pixels = new int[width * height];

		IntBuffer buffer = IntBuffer.wrap(pixels);
		int cA = (color >> 24) & 0xff;
		int cR = (color >> 16) & 0xff;
		int cG = (color >> 8) & 0xff;
		int cB = (color) & 0xff;

		dst.copyPixelsToBuffer(buffer);

		for (int i = 0; i < pixels.length; i++) {
			int current = pixels[i];
			int pA = (current >> 24) & 0xff;
			if (pA > 0) {
				int pR = (current) & 0xff;
				int pG = (current >> 8) & 0xff;
				int pB = (current >> 16) & 0xff;

				if (pA < 128) {
					pA = clampByte(2 * cA * pA / 255f);
				} else {
					pA = clampByte(255f - 2 * (255 - cA) * (255 - pA) / 255f);
				}
				if (pR < 128) {
					pR = clampByte(2 * cR * pR / 255f);
				} else {
					pR = clampByte(255f - 2 * (255 - cR) * (255 - pR) / 255f);
				}
				if (pG < 128) {
					pG = clampByte(2 * cG * pG / 255f);
				} else {
					pG = clampByte(255f - 2 * (255 - cG) * (255 - pG) / 255f);
				}
				if (pB < 128) {
					pB = clampByte(2 * cB * pB / 255f);
				} else {
					pB = clampByte(255f - 2 * (255 - cB) * (255 - pB) / 255f);
				}

				current = (pA << 24) | (pB << 16) | (pG << 8) | (pR);

				pixels[i] = current;
			}
		}

		// copyPixelsFromBuffer reads from the buffer's current position, which the earlier copy
		// left at the end, so the buffer must be rewound first.
		buffer.position(0);
		dst.copyPixelsFromBuffer(buffer);
	}

	/**
	 * Rounds a blended value and limits it to 0 through 255.
	 */
	private int clampByte(float f) {
		return Math.min(255, Math.max(0, Math.round(f)));
	}

	/**
	 * Returns green above 20 percent, yellow from 8 to 20, and red at 7 and below, each built from
	 * HSV. Example: 20 gives yellow and 7 gives red.
	 */
	private int getColorForBatteryLevel(int batteryLevel) {
		if (batteryLevel > yellowThreshold) {
			return Color.HSVToColor(new float[]{125f, 0.81f, 0.54f});
		} else if (batteryLevel > redThreshold) {
			return Color.HSVToColor(new float[]{60f, 0.80f, 0.54f});
		} else {
			return Color.HSVToColor(new float[]{0f, 0.80f, 0.69f});
		}
	}
}
