package com.elnotec.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import com.elnotec.util.PercentLayoutCalculatedParams;
import com.elnotec.util.PercentLayoutParams;
import com.elnotec.util.PercentLayoutUtil;
import com.elnotec.util.TypefaceUtil;

/**
 * TextView with percent-based size, percent-based text size and a drop shadow added by default.
 */
public class TeslaTextView extends TextView {

	// ----------------------------------------- //
	// --------------- MEMBERS ----------------- //
	// ----------------------------------------- //

    private static final int DEFAULT_SHADOW_COLOR = Color.argb(Math.round(0.5f * 255f), 0, 0, 0);

	private PercentLayoutParams layoutParams = null;

	// Last measure specs, reused when re-measuring after a percent change
	private int layoutWidthMeasureSpec;
	private int layoutHeightMeasureSpec;

	// ----------------------------------------- //
	// -------------- CONSTRUCTORS ------------- //
	// ----------------------------------------- //

	public TeslaTextView(Context context) {
		super(context);
		init(context, null);
	}
	
	public TeslaTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}
	
	public TeslaTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}
	
	// Sets the text size as a percentage of the height
	@SuppressWarnings("deprecation")
    @SuppressLint("WrongCall")
	public void setFontPercent(float percent) {
		// Setting textDimensionIsWidth to false makes the percent follow the height. onMeasure
		// runs directly with the last specs so the new text size applies at once.
		layoutParams.textDimension = percent;
		layoutParams.textDimensionIsWidth = false;
		// Update text
		onMeasure(layoutWidthMeasureSpec, layoutHeightMeasureSpec);
	}

    @SuppressWarnings("deprecation")
    @SuppressLint("WrongCall")
    public void setPercentWidth(float percent) {
		// Measure runs again in place with the stored specs, then the view asks for a new layout,
		// which applies the new width, and redraws.
		layoutParams.viewDimension.xPercent = percent;
		onMeasure(layoutWidthMeasureSpec, layoutHeightMeasureSpec);
		requestLayout();
		invalidate();
	}
	
	private void init(Context context, AttributeSet attrs) {
		layoutParams = PercentLayoutUtil.readParameters(getContext(), attrs);
        if (!isInEditMode()) {
	        Typeface tf = TypefaceUtil.getTypefaceFromAttr(context, attrs);
	        if (tf != null) { setTypeface(tf); }
        }
		// Initial measure Specs
		layoutWidthMeasureSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		// UNSPECIFIED, 0 gives setFontPercent and setPercentWidth valid specs if they are called
		// before the first layout pass.
		layoutHeightMeasureSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);

        // Add Drop-shadow by default
        if (!isInEditMode()) {
            // A radius of 0 removes the shadow layer, so a tiny positive radius gives a hard
            // shadow. It sits 2 pixels above the text, in black at alpha round(127.5) = 128.
            setShadowLayer(0.00000000000001f, 0, -2.0f, DEFAULT_SHADOW_COLOR);
        }
	}
	
	// ----------------------------------------- //
	// -------------- OVERRIDES ---------------- //
	// ----------------------------------------- //
	
	// OnMeasureOverride sets dimensions properly
	@SuppressWarnings("deprecation")
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The specs are stored first so the setters above can measure again with them.
		layoutWidthMeasureSpec = widthMeasureSpec;
		layoutHeightMeasureSpec = heightMeasureSpec;
		
		PercentLayoutCalculatedParams calculatedParams = PercentLayoutUtil.calcParameters(this, layoutParams);
		// Set final width/height to change (non-final to get reasonable initial defaults)
		int finalWidthMeasureSpec = widthMeasureSpec;
		int finalHeightMeasureSpec = heightMeasureSpec;
		
		if (calculatedParams.hasViewWidth()) {			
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
		PercentLayoutUtil.setPadding(this, calculatedParams);	
		
		if (calculatedParams.hasTextSize()) {
			// calcParameters gives pixels, so PX avoids scaling them again.
			setTextSize(TypedValue.COMPLEX_UNIT_PX, calculatedParams.textSize);
		}
	}
}
