/*
 * Converts percentage-based layout attributes into pixel sizes for views. readParameters reads a
 * styled attribute set into a PercentLayoutParams of fractions. calcParameters turns those
 * fractions into pixel width, height, text size, margins and padding by multiplying them by a
 * cached screen size. setMargins and setPadding then apply the results, keeping the existing value
 * wherever a result is the Integer.MIN_VALUE marker for "not specified". The screen size lives in
 * static fields that checkScreenSize fills on first use and again after an orientation change, so
 * code reading those fields must run after it.
 */
package com.elnotec.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Point;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.elnotec.tesla.R;

public class PercentLayoutUtil {
	
	private static String TAG = "PercentLayoutUtil";
	
	/**
	 * Display size in pixels, -1 until checkScreenSize first fills it.
	 */
	private static int SCREEN_WIDTH = -1;
	private static int SCREEN_HEIGHT = -1;
	
	/**
	 * The first flag records whether the cache is filled, and the second records the orientation
	 * it was filled in, so a rotation forces a re-read.
	 */
	private static boolean determinedScreenSize = false;
	private static boolean determinedScreenSizeInPortrait = false;

	/**
	 * The numbers passed to the getters are positions in the styleable array, and NaN is the
	 * default that marks a float attribute not set in the layout.
	 */
	public static PercentLayoutParams readParameters(Context ctx, AttributeSet attrs) {
		TypedArray a = ctx.obtainStyledAttributes(attrs, R.styleable.TeslaPercentLayout);
		
		// Read the dimensions of the view.
		// The width is a fixed dimension if it has been explicitly set.
		float fixedWidth = a.getFloat(3, Float.NaN);
		float fixedHeight = a.getFloat(2, Float.NaN);
		float xPercent;
		// A fixed width wins over the width percent and is divided by the screen width in dp to
		// give a fraction, e.g. 180 on a 360 dp wide screen gives 0.5.
		if (!Float.isNaN(fixedWidth)) {
			xPercent = fixedWidth / getScreenWidth(ctx);
		} else {
			xPercent = a.getFloat(1, Float.NaN);
		}
		float yPercent;
		// Height follows the same rule, divided by the screen height in dp.
		if (!Float.isNaN(fixedHeight)) {
			yPercent = fixedHeight / getScreenHeight(ctx);
		} else {
			yPercent = a.getFloat(0, Float.NaN);
		}
		float aspectRatio = a.getFloat(7, Float.NaN);
		boolean useWidth = a.getBoolean(6, false);
		boolean useHeight = a.getBoolean(5, false);
		boolean isSquare = a.getBoolean(4, false);
		PercentDimension viewDimension = new PercentDimension(xPercent, yPercent, aspectRatio, isSquare,
				PercentDimension.MaintainAspect.fromBools(useWidth, useHeight));
		
		// Read the text size parameters
		float textDimension;
		boolean textDimensionIsWidth;
		// Attribute 9 is tried first and scales with screen width. Only if it is unset is
		// attribute 8 read, and that one scales with screen height.
		textDimension = a.getFloat(9, Float.NaN);
		if (!Float.isNaN(textDimension)) {
			textDimensionIsWidth = true;
		} else {
			textDimension = a.getFloat(8, Float.NaN);
			textDimensionIsWidth = false;
		}
		
		// Read the view margins
		float marginTop = a.getFloat(10, Float.NaN);
		float marginLeft = a.getFloat(11, Float.NaN);
		float marginBottom = a.getFloat(12, Float.NaN);
		float marginRight = a.getFloat(13, Float.NaN);
		PercentBorder viewMargin = new PercentBorder(marginTop, marginLeft, marginBottom, marginRight);
		
		// Read the view padding
		float padTop = a.getFloat(14, Float.NaN);
		float padLeft = a.getFloat(15, Float.NaN);
		float padBottom = a.getFloat(16, Float.NaN);
		float padRight = a.getFloat(17, Float.NaN);
		PercentBorder viewPadding = new PercentBorder(padTop, padLeft, padBottom, padRight);
		
		// Construct and return the new generic percent layout parameters.
		return new PercentLayoutParams(viewDimension, textDimension, textDimensionIsWidth, viewMargin, 
				viewPadding);
	}
	
	/**
	 * Every field with no percent gets Integer.MIN_VALUE, which setMargins and setPadding read as
	 * "keep the current value". Width and height use the same marker for "not given".
	 */
	public static PercentLayoutCalculatedParams calcParameters(View view, PercentLayoutParams params) {
		PercentLayoutCalculatedParams calcParams = new PercentLayoutCalculatedParams();
		
		// Get the screen size.
		checkScreenSize(view.getContext());

		Point pixelSize = percentDimensionToPixels(view.getContext(), params.viewDimension);
		// Math.round of a NaN percent yields 0, so the has-checks are what turn an unset side into
		// MIN_VALUE. For example, 0.5 of a 1080 px width gives 540.
		calcParams.viewWidth = params.viewDimension.hasXPercent() ? pixelSize.x : Integer.MIN_VALUE;
		calcParams.viewHeight = params.viewDimension.hasYPercent() ? pixelSize.y : Integer.MIN_VALUE;
		// Calculate the aspect if necessary.
		if (params.viewDimension.isSquare) {
			calcParams.viewWidth = params.viewDimension.hasXPercent() ? calcParams.viewWidth : calcParams.viewHeight;
			calcParams.viewHeight = params.viewDimension.hasYPercent() ? calcParams.viewHeight : calcParams.viewWidth;
		} else if (params.viewDimension.maintainAspect == PercentDimension.MaintainAspect.MAINTAIN_USING_WIDTH) {
			calcParams.viewHeight = calcDimensionUsingAspect(true, calcParams.viewWidth, 
					params.viewDimension.aspectRatio);
		} else if (params.viewDimension.maintainAspect == PercentDimension.MaintainAspect.MAINTAIN_USING_HEIGHT) {
			calcParams.viewWidth = calcDimensionUsingAspect(false, calcParams.viewHeight, 
					params.viewDimension.aspectRatio);
		}
		if (params.hasTextSize()) {
			float textDimension = params.textDimension;
			// The text size is a float and is not rounded, e.g. 0.05 of a 1920 px screen height
			// gives 96.0.
			calcParams.textSize = (params.textDimensionIsWidth ? SCREEN_WIDTH : SCREEN_HEIGHT) * textDimension;
		}
		// Top and bottom margins and padding scale with screen height, while left and right scale
		// with screen width.
		calcParams.marginTop = params.viewMargin.hasTop() ? 
				Math.round(params.viewMargin.topPercent * SCREEN_HEIGHT) : Integer.MIN_VALUE;
		calcParams.marginLeft = params.viewMargin.hasLeft() ?
				Math.round(params.viewMargin.leftPercent * SCREEN_WIDTH) : Integer.MIN_VALUE;
		calcParams.marginBottom = params.viewMargin.hasBottom() ?
				Math.round(params.viewMargin.bottomPercent * SCREEN_HEIGHT) : Integer.MIN_VALUE;
		calcParams.marginRight = params.viewMargin.hasRight() ?
				Math.round(params.viewMargin.rightPercent * SCREEN_WIDTH) : Integer.MIN_VALUE;
		calcParams.paddingTop = params.viewPadding.hasTop() ? 
				Math.round(params.viewPadding.topPercent * SCREEN_HEIGHT) : Integer.MIN_VALUE;
		calcParams.paddingLeft = params.viewPadding.hasLeft() ?
				Math.round(params.viewPadding.leftPercent * SCREEN_WIDTH) : Integer.MIN_VALUE;
		calcParams.paddingBottom = params.viewPadding.hasBottom() ?
				Math.round(params.viewPadding.bottomPercent * SCREEN_HEIGHT) : Integer.MIN_VALUE;
		calcParams.paddingRight = params.viewPadding.hasRight() ?
				Math.round(params.viewPadding.rightPercent * SCREEN_WIDTH) : Integer.MIN_VALUE;
		
		return calcParams;
	}
	
	/**
	 * Logs an error and returns MIN_VALUE when either the source side or the ratio is missing.
	 * With useWidth, the width is multiplied by the ratio, e.g. width 400 and ratio 0.5 give
	 * height 200. Otherwise the height is divided by it, e.g. height 200 and ratio 0.5 give width
	 * 400.
	 */
	private static int calcDimensionUsingAspect(boolean useWidth, int dimension, float aspectRatio) {
		int result;
		if (dimension == Integer.MIN_VALUE) {
			Log.e(TAG, "Unable to maintain aspect since no " + (useWidth ? "width" : "height") + " percent was " +
					"specified.");	
			result = Integer.MIN_VALUE;
		} else if (Float.isNaN(aspectRatio)) {
			Log.e(TAG, "Unable to maintain aspect since no aspect ratio was specified.");
			result = Integer.MIN_VALUE;
		} else {
			float ratio;
			if (useWidth) {
				ratio = aspectRatio;
			} else {
				ratio = 1f / aspectRatio;
			}
			result = Math.round(dimension * ratio);
		}
		return result;
	}

	/**
	 * Relies on checkScreenSize having already run.
	 */
	private static Point percentDimensionToPixels(Context ctx, PercentDimension percent) {
		return new Point(
				Math.round(percent.xPercent * SCREEN_WIDTH), 
				Math.round(percent.yPercent * SCREEN_HEIGHT));
	}
	
	@SuppressLint("NewApi")
	private static void checkScreenSize(Context ctx) {
		// Only orientation is compared, so a size change with the same orientation keeps the old
		// cached values.
		boolean screenIsPortrait = ctx.getResources().getConfiguration().orientation
				== Configuration.ORIENTATION_PORTRAIT ? true : false;
		
		if (!determinedScreenSize || screenIsPortrait != determinedScreenSizeInPortrait) {
			WindowManager wm = (WindowManager)ctx.getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();
			
			// Get the display size. In Honeycomb (API 13) and above we can get the display size by inspecting
			// the Point, but in prior versions we only get the width and height.
			if (Build.VERSION.SDK_INT >= 13) {
				Point pt = new Point();
				display.getSize(pt);
				SCREEN_WIDTH = pt.x;
				SCREEN_HEIGHT = pt.y;
			} else {
				SCREEN_WIDTH = display.getWidth();
				SCREEN_HEIGHT = display.getHeight();
			}
			
			determinedScreenSize = true;
			determinedScreenSizeInPortrait = screenIsPortrait;
		}
	}
	
	/**
	 * Only MarginLayoutParams carry margins, so other layout params are left unchanged. Each side
	 * holding MIN_VALUE keeps its current margin.
	 */
	public static void setMargins(ViewGroup.LayoutParams layoutParams, PercentLayoutCalculatedParams params) {
		if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
			ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) layoutParams;
			marginParams.setMargins(
					params.marginLeft != Integer.MIN_VALUE ? params.marginLeft : marginParams.leftMargin,
					params.marginTop != Integer.MIN_VALUE ? params.marginTop : marginParams.topMargin,
					params.marginRight != Integer.MIN_VALUE ? params.marginRight : marginParams.rightMargin,
					params.marginBottom != Integer.MIN_VALUE ? params.marginBottom : marginParams.bottomMargin);
		}
	}
	
	/**
	 * Sides holding MIN_VALUE keep the view's current padding.
	 */
	public static void setPadding(View view, PercentLayoutCalculatedParams params) {
		view.setPadding(
				params.paddingLeft != Integer.MIN_VALUE ? params.paddingLeft : view.getPaddingLeft(),
				params.paddingTop != Integer.MIN_VALUE ? params.paddingTop : view.getPaddingTop(),
				params.paddingRight != Integer.MIN_VALUE ? params.paddingRight : view.getPaddingRight(),
				params.paddingBottom != Integer.MIN_VALUE ? params.paddingBottom : view.getPaddingBottom());
	}
	
	/**
	 * This and the next three helpers are inverses over the cached size: 0.25 of a 1080 px width
	 * gives 270, and 270 px gives 0.25.
	 */
	public static int getPixelWidth(Context ctx, float percent) {
		checkScreenSize(ctx);
		return Math.round(SCREEN_WIDTH * percent);
	}
	
	public static int getPixelHeight(Context ctx, float percent) {
		checkScreenSize(ctx);
		return Math.round(SCREEN_HEIGHT * percent);
	}
	
	public static float getPercentWidth(Context ctx, int pixels) {
		checkScreenSize(ctx);
		return (float)pixels / SCREEN_WIDTH;
	}
	
	public static float getPercentHeight(Context ctx, int pixels) {
		checkScreenSize(ctx);
		return (float)pixels / SCREEN_HEIGHT;
	}
	
	/**
	 * Gets the width of the screen in dp.
	 */
	public static float getScreenWidth(Context context) {
		// Unlike the cached fields, this reads the display on every call and converts pixels to
		// dp, e.g. 1080 px at density 3 gives 360.
		WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		float density = context.getResources().getDisplayMetrics().density;
		return size.x / density;
	}
	
	/**
	 * Gets the height of the screen in dp.
	 */
	public static float getScreenHeight(Context context) {
		// Same as the width calculation, using the vertical size, e.g. 1920 px at density 3 gives
		// 640.
		WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		float density = context.getResources().getDisplayMetrics().density;
		return size.y / density;
	}
}
