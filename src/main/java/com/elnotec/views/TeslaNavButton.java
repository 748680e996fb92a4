/*
 * A Button whose size, margins, padding and text size come from percent-layout parameters read
 * from its XML attributes. Outside the layout editor, its typeface is also taken from those
 * attributes. Each measure pass recomputes the parameters and forces any computed width or height
 * as an exact spec. It then applies margins, padding and, when computed, a pixel text size.
 */
package com.elnotec.views;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.Button;

import com.elnotec.util.PercentLayoutCalculatedParams;
import com.elnotec.util.PercentLayoutParams;
import com.elnotec.util.PercentLayoutUtil;
import com.elnotec.util.TypefaceUtil;

/**
 * Basic TeslaNavButton widget
 */
public class TeslaNavButton extends Button {

	// ----------------------------------------- //
	// --------------- MEMBERS ----------------- //
	// ----------------------------------------- //
	
	private PercentLayoutParams layoutParams = null;
	
	// ----------------------------------------- //
	// -------------- CONSTRUCTORS ------------- //
	// ----------------------------------------- //

	public TeslaNavButton(Context context) {
		super(context);
		init(context, null);
	}

	public TeslaNavButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public TeslaNavButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}
	
	// Initialize with parameters
	private void init(Context context, AttributeSet attrs) {
		layoutParams = PercentLayoutUtil.readParameters(getContext(), attrs);
		// Typeface loading is skipped in edit mode, so the layout editor previews the button with
		// its default typeface.
		if (!isInEditMode()) {
            Typeface tf = TypefaceUtil.getTypefaceFromAttr(context, attrs);
            // A null result leaves the typeface already on the button unchanged.
            if (tf != null) { setTypeface(tf); }
		}
    }
	
	// ----------------------------------------- //
	// -------------- OVERRIDES ---------------- //
	// ----------------------------------------- //
	
	// OnMeasureOverride sets dimensions properly
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		PercentLayoutCalculatedParams calculatedParams = PercentLayoutUtil.calcParameters(this, layoutParams);
		
		// Set final width/height to change (non-final to get reasonable initial defaults)
		int finalWidthMeasureSpec = widthMeasureSpec;
		int finalHeightMeasureSpec = heightMeasureSpec;
		
		if (calculatedParams.hasViewWidth()) {			
			// A computed width such as 200 px becomes EXACTLY 200, overriding whatever the parent
			// allowed.
			finalWidthMeasureSpec = MeasureSpec.makeMeasureSpec(calculatedParams.viewWidth, MeasureSpec.EXACTLY);
		}
		
		if (calculatedParams.hasViewHeight()) {
			// Same for height; a dimension without a computed value keeps the parent's spec.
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
			// The size is in raw pixels, so a computed 36 is 36 px on every screen density, and it
			// is applied after the view's size has been fixed.
			setTextSize(TypedValue.COMPLEX_UNIT_PX, calculatedParams.textSize);
		}
	}
}
