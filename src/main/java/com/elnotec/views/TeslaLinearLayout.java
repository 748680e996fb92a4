/*
 * A LinearLayout whose own size, margins and padding come from percent-layout parameters read from
 * its XML attributes. PercentLayoutUtil recomputes them at the start of every measure pass, and
 * they are forced over the parent's measure specs.
 */
package com.elnotec.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.elnotec.util.PercentLayoutCalculatedParams;
import com.elnotec.util.PercentLayoutParams;
import com.elnotec.util.PercentLayoutUtil;

public class TeslaLinearLayout extends LinearLayout {

	// ----------------------------------------- //
	// --------------- MEMBERS ----------------- //
	// ----------------------------------------- //
	
	private PercentLayoutParams layoutParams = null;
	
	// ----------------------------------------- //
	// -------------- CONSTRUCTORS ------------- //
	// ----------------------------------------- //
	
	public TeslaLinearLayout(Context context) {
		super(context);
		init(context, null);
	}

	public TeslaLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}
	
	public TeslaLinearLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}
		
	private void init(Context context, AttributeSet attrs) {
		// Runs once per instance; each later measure pass reuses the parsed parameters.
		layoutParams = PercentLayoutUtil.readParameters(getContext(), attrs);
	}

	// ----------------------------------------- //
	// -------------- OVERRIDES ---------------- //
	// ----------------------------------------- //
	// OnMeasure does percent sizes
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		PercentLayoutCalculatedParams calculatedParams = PercentLayoutUtil.calcParameters(this, layoutParams);
		
		// Set final width/height to change (non-final to get reasonable initial defaults)
		int finalWidthMeasureSpec = widthMeasureSpec;
		// A dimension without a computed value keeps the parent's spec unchanged.
		int finalHeightMeasureSpec = heightMeasureSpec;
		
		if (calculatedParams.hasViewWidth()) {
			// A computed width, e.g. 480 px, becomes an EXACTLY spec, so the superclass measures
			// and arranges the children inside 480 px whatever the parent offered.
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
		// Written after measuring, so this pass measured the children with the padding that was in
		// place before it.
		PercentLayoutUtil.setPadding(this, calculatedParams);
	}
}
