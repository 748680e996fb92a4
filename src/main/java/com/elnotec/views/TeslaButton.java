/*
 * A Button that paints its own face: a drop shadow nine-patch, a rounded rectangle filled with a
 * vertical two-color gradient chosen by ButtonColor, a bevel nine-patch, and white text over a
 * dark copy. While the animation timer runs, a rotating masked ring is drawn in place of the text.
 * Percent layout parameters are read in init, and onMeasure turns them into exact sizes, text
 * size, margins and padding. onMeasure then rebuilds the gradients, rectangles and spinner
 * offscreen bitmap, so onDraw depends on a measure pass having run first. The timer's handler
 * feeds the angle back into onDraw.
 */
package com.elnotec.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.Button;

import com.elnotec.tesla.R;
import com.elnotec.util.AnimationTimer;
import com.elnotec.util.PercentLayoutCalculatedParams;
import com.elnotec.util.PercentLayoutParams;
import com.elnotec.util.PercentLayoutUtil;
import com.elnotec.util.TypefaceUtil;

/* Remember when designing these images they are using 9 patch. When you create
 * the image you have to leave space for the cap edge. i.e. You cannot have the
 * color on the corners go past the rounded part/or actually reach them.
 */
public class TeslaButton extends Button {
	/**
	 * Opaque white, also passed to init as the default for the color attribute; 0xFFFFFFFF is -1
	 * as an int, which fromInt maps to BLACK_BUTTON.
	 */
	private final static int TEXT_COLOR = 0xFFFFFFFF;
	/**
	 * Corner radius in pixels for both axes of the face's rounded rectangle.
	 */
	private final static int CORNER_RADIUS = 14;
	/**
	 * Disabled alpha is Math.round(255 * 0.3f) = Math.round(76.5f) = 77.
	 */
	private final static float DISABLED_OPACITY = 0.3f;
	/**
	 * Spinner side as a fraction of the measured height, e.g. height 60 gives round(39.0) = 39
	 * pixels.
	 */
	private final static float SPINNER_HEIGHT_PERCENT = 0.65f;
	/**
	 * Insets of the face rectangle and gradient from the view edges, which leave room for the
	 * shadow and bevel nine-patches drawn over the full bounds.
	 */
	private final static int OFFSET_LEFT = 2;
	private final static int OFFSET_RIGHT = 2;
	private final static int OFFSET_TOP = 5;
	private final static int OFFSET_BOTTOM = 5;
	/**
	 * onDraw scales the mask by ringDstRect size divided by these values, so a 68x68 mask fills
	 * the ring rectangle exactly.
	 */
	private final static int RING_MASK_WIDTH = 68;
	private final static int RING_MASK_HEIGHT = 68;

	/**
	 * Each constant keeps its string, and the gradient getters switch on that string rather than
	 * on the constant itself.
	 */
	public enum ButtonColor {
		BLUE_BUTTON("blue"), RED_BUTTON("red"), SPINNER_ONLY_BUTTON("spinner_only"), BLACK_BUTTON("black");

		/**
		 * Zero is fully transparent ARGB, so a spinner-only button gets invisible gradients.
		 */
		public final static int SPINNER_ONLY_COLOR = 0;
		public final static int BLACK_BUTTON_NORMAL_GRADIENT_START = Color.rgb(70, 70, 70);
		public final static int BLACK_BUTTON_NORMAL_GRADIENT_END = Color.rgb(30, 30, 30);
		public final static int BLACK_BUTTON_PRESSED_GRADIENT_START = Color.rgb(30, 30, 30);
		public final static int BLACK_BUTTON_PRESSED_GRADIENT_END = Color.rgb(70, 70, 70);
		public final static int BLUE_BUTTON_NORMAL_GRADIENT_START = Color.rgb(36, 110, 172);
		public final static int BLUE_BUTTON_NORMAL_GRADIENT_END = Color.rgb(2, 25, 70);
		public final static int BLUE_BUTTON_PRESSED_GRADIENT_START = Color.rgb(0, 2, 10);
		public final static int BLUE_BUTTON_PRESSED_GRADIENT_END = Color.rgb(48, 76, 98);
		public final static int RED_BUTTON_NORMAL_GRADIENT_START = Color.rgb(255, 0, 0);
		public final static int RED_BUTTON_NORMAL_GRADIENT_END = Color.rgb(102, 0, 0);
		public final static int RED_BUTTON_PRESSED_GRADIENT_START = Color.rgb(46, 0, 0);
		public final static int RED_BUTTON_PRESSED_GRADIENT_END = Color.rgb(127, 0, 0);

		private String state;

		ButtonColor(String color) {
			state = color;
		}

		/**
		 * Any unrecognised string gives BLACK_BUTTON; a null string throws NullPointerException,
		 * because switching on a null String does.
		 */
		public static ButtonColor fromString(String color) {
			ButtonColor result = BLACK_BUTTON;
			switch (color) {
			case "blue":
				result = BLUE_BUTTON;
				break;
			case "red":
				result = RED_BUTTON;
				break;
			case "spinner_only":
				result = SPINNER_ONLY_BUTTON;
				break;
			case "black":
			default:
				result = BLACK_BUTTON;
				break;
			}
			return result;
		}

		/**
		 * Maps the layout attribute's integer: 0 blue, 1 red, 2 spinner only, and any other value,
		 * including negatives, black.
		 */
		public static ButtonColor fromInt(int value) {
			ButtonColor color = BLUE_BUTTON;
			switch (value) {
			case 0:
				color = BLUE_BUTTON;
				break;
			case 1:
				color = RED_BUTTON;
				break;
			case 2:
				color = SPINNER_ONLY_BUTTON;
				break;
			default:
				color = BLACK_BUTTON;
				break;
		}
			return color;
		}

		/**
		 * Normal and pressed black gradients swap the same two grays (70 and 30), so the face
		 * looks inverted when pressed.
		 */
		public int getNormalGradientStartColor() {
			int result = BLACK_BUTTON_NORMAL_GRADIENT_START;
			switch (state) {
			case "blue":
				result = BLUE_BUTTON_NORMAL_GRADIENT_START;
				break;
			case "red":
				result = RED_BUTTON_NORMAL_GRADIENT_START;
				break;
			case "spinner_only":
				result = SPINNER_ONLY_COLOR;
				break;
			case "black":
			default:
				result = BLACK_BUTTON_NORMAL_GRADIENT_START;
				break;
			}
			return result;
		}

		public int getNormalGradientEndColor() {
			int result = BLACK_BUTTON_NORMAL_GRADIENT_END;
			switch (state) {
			case "blue":
				result = BLUE_BUTTON_NORMAL_GRADIENT_END;
				break;
			case "red":
				result = RED_BUTTON_NORMAL_GRADIENT_END;
				break;
			case "spinner_only":
				result = SPINNER_ONLY_COLOR;
				break;
			case "black":
			default:
				result = BLACK_BUTTON_NORMAL_GRADIENT_END;
				break;
			}
			return result;
		}

		public int getPressedGradientStartColor() {
			int result = BLACK_BUTTON_PRESSED_GRADIENT_START;
			switch (state) {
			case "blue":
				result = BLUE_BUTTON_PRESSED_GRADIENT_START;
				break;
			case "red":
				result = RED_BUTTON_PRESSED_GRADIENT_START;
				break;
			case "spinner_only":
				result = SPINNER_ONLY_COLOR;
				break;
			case "black":
			default:
				result = BLACK_BUTTON_PRESSED_GRADIENT_START;
				break;
			}
			return result;
		}

		public int getPressedGradientEndColor() {
			int result = BLACK_BUTTON_PRESSED_GRADIENT_END;
			switch (state) {
			case "blue":
				result = BLUE_BUTTON_PRESSED_GRADIENT_END;
				break;
			case "red":
				result = RED_BUTTON_PRESSED_GRADIENT_END;
				break;
			case "spinner_only":
				result = SPINNER_ONLY_COLOR;
				break;
			case "black":
			default:
				result = BLACK_BUTTON_PRESSED_GRADIENT_END;
				break;
			}
			return result;
		}

	}

	/**
	 * Static, so every instance shares the decoded bitmaps and only the nine-patch wrappers are
	 * per instance.
	 */
	private static Bitmap shadowBmp = null;
	private static Bitmap bevelBmp = null;
	private static Bitmap pressedBevelBmp = null;
	/**
	 * Each wrapper holds its own bounds and alpha over a shared bitmap, which lets buttons of
	 * different sizes and states draw the same images.
	 */
	private TeslaNinePatch shadowPatch;
	private TeslaNinePatch bevelPatch;
	private TeslaNinePatch pressedBevelPatch;
	private Paint normalGradientPaint;
	private Paint pressedGradientPaint;
	private Paint disabledGradientPaint;
	private Paint textPaint;
	private Rect textBounds;
	
	private Paint smoothPaint;
	
	private static Bitmap ringBitmap = null;
	private static Bitmap ringMaskBitmap = null;
	private Paint maskPaint;
	/**
	 * The spinner is composed here at spinner size (ring, then mask) and then copied to the view
	 * canvas in one draw.
	 */
	private Canvas spinnerOffscreenCanvas;
	private Bitmap spinnerOffscreenBitmap;
	private Rect ringDstRect;
	private Matrix rotationMatrix;
	private Rect spinnerDstRect;

	private Rect offscreenDstRect;
	private  Rect foregroundRect;
	private RectF backgroundRect;
	/**
	 * Degrees supplied by the animation timer's messages and read by onDraw to rotate the mask.
	 */
	private float spinnerAngle;
	private AnimationTimer animTimer;
	
	/**
	 * Face alpha and text alpha are kept apart so setTextAlpha can fade only the text.
	 */
	private int alpha;
	private int textAlpha;
	private ButtonColor buttonColor;
	/**
	 * Last specs given to onMeasure, kept so the percent setters can re-run it with the same
	 * constraints.
	 */
	private int layoutWidthMeasureSpec;
	private int layoutHeightMeasureSpec;
	private PercentLayoutParams layoutParams = null;

	public TeslaButton(Context context) {
		super(context);
		init(context, null);
	}

	public TeslaButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public TeslaButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}

	protected void init(Context context, AttributeSet attrs) {
		// Setup the percent layout parameters
		layoutParams = PercentLayoutUtil.readParameters(getContext(), attrs);
		// The color is read by attribute index 0 of the TeslaButton styleable.
		TypedArray readAttrs = context.obtainStyledAttributes(attrs, R.styleable.TeslaButton);
		int colorValue = readAttrs.getInt(0, TEXT_COLOR);
		buttonColor = ButtonColor.fromInt(colorValue);
		// A spinner-only button draws no face, so its default button background is replaced with a
		// transparent one.
		if (buttonColor == ButtonColor.SPINNER_ONLY_BUTTON) {
			setBackgroundResource(R.drawable.transparent_shape);	
		}

		// Custom typeface loading is skipped in the layout editor preview.
		if (!isInEditMode()) {
			Typeface typeface = TypefaceUtil.getTypefaceFromAttr(context, attrs);
			if (typeface != null) {
				setTypeface(typeface);
			}
		}
		
		smoothPaint = new Paint();
		smoothPaint.setAntiAlias(true);
		smoothPaint.setFilterBitmap(true);
		smoothPaint.setDither(true);
		normalGradientPaint = new Paint();
		pressedGradientPaint = new Paint();
		disabledGradientPaint = new Paint();
		textPaint = new Paint();

		normalGradientPaint.setAntiAlias(true);
		pressedGradientPaint.setAntiAlias(true);
		disabledGradientPaint.setAntiAlias(true);
		textPaint.setColor(TEXT_COLOR);
		textPaint.setAntiAlias(true);
		// Read after setTypeface above, so the hand-drawn text uses the same font as the view.
		textPaint.setTypeface(getTypeface());
		
		maskPaint = new Paint();
		maskPaint.setFilterBitmap(false);
		// DST_IN keeps the destination pixels (the ring) only where the mask has alpha, scaled by
		// the mask's alpha.
		maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
		
		backgroundRect = new RectF();
		foregroundRect = new Rect();
		textBounds = new Rect();
		ringDstRect = new Rect();
		spinnerDstRect = new Rect();
		offscreenDstRect = new Rect();
		rotationMatrix = new Matrix();
		
		alpha = 255;
		textAlpha = 255;
		spinnerAngle = 0;
		// The handler copies each timer value into spinnerAngle; postInvalidate requests the
		// redraw without needing to be on the view's drawing call path.
		animTimer = new AnimationTimer(new Handler() {
			@Override
			public void handleMessage(Message msg) {
				AnimationTimer.AnimationState state = (AnimationTimer.AnimationState) msg.obj;
				spinnerAngle = state.value;
				postInvalidate();
			}
		}, 60, 1000, 0, 360, true);
		
		
		// Checking only bevelBmp is enough because all five static bitmaps are loaded together in
		// this block.
		if(bevelBmp == null) {
			bevelBmp = com.elnotec.util.BitmapLoaderUtil.loadBitmap(getResources(), R.drawable.btn_bevel);
			shadowBmp = com.elnotec.util.BitmapLoaderUtil.loadBitmap(getResources(), R.drawable.btn_shadow);
			pressedBevelBmp = com.elnotec.util.BitmapLoaderUtil.loadBitmap(getResources(), R.drawable.btn_bevel_press);
			ringBitmap = com.elnotec.util.BitmapLoaderUtil.loadBitmap(getResources(), R.drawable.loader_ring_small);
			ringMaskBitmap = com.elnotec.util.BitmapLoaderUtil.loadBitmap(getResources(), R.drawable.loader_ring_small_mask);
		}
		
		// Zero-size UNSPECIFIED specs let the percent setters call onMeasure before the first real
		// measure pass.
		layoutWidthMeasureSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		layoutHeightMeasureSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		bevelPatch = new TeslaNinePatch(bevelBmp, 19, 20, 24, 25);
		shadowPatch = new TeslaNinePatch(shadowBmp, 19, 20, 24, 25);
		pressedBevelPatch = new TeslaNinePatch(pressedBevelBmp, 19, 20, 24, 25);		
		
	}
	

	
    /**
     * Sets the width percent, then calls onMeasure directly with the last specs so sizes,
     * gradients and the spinner bitmap are rebuilt at once, before the requested layout and
     * redraw.
     */
    @SuppressLint("WrongCall")
	public void setPercentWidth(float newValue) {
    	layoutParams.viewDimension.xPercent = newValue;
    	onMeasure(layoutWidthMeasureSpec, layoutHeightMeasureSpec);
    	requestLayout();
    	invalidate();
    }
    
    public float getPercentWidth() {
    	return layoutParams.viewDimension.xPercent;
    }
    
    @SuppressLint("WrongCall")
	public void setPercentHeight(float newValue) {
    	layoutParams.viewDimension.yPercent = newValue;
    	onMeasure(layoutWidthMeasureSpec, layoutHeightMeasureSpec);
    	requestLayout();
    	invalidate();
    }	
	
    /**
     * Order matters: percent sizes become EXACTLY specs, the base measure runs, the result is
     * forced, and only then are the paints and rectangles built from the final measured size.
     */
    @Override
    @SuppressLint("DrawAllocation")
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    	layoutWidthMeasureSpec = widthMeasureSpec;
    	layoutHeightMeasureSpec = heightMeasureSpec;
    	PercentLayoutCalculatedParams calculatedPercent = PercentLayoutUtil.calcParameters(this, layoutParams);

        // Override output size with percent values
        if (calculatedPercent.hasViewWidth()) {
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(calculatedPercent.viewWidth, MeasureSpec.EXACTLY);
        }

        if (calculatedPercent.hasViewHeight()) {
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(calculatedPercent.viewHeight, MeasureSpec.EXACTLY);
        }
        
        // Set our view's measured width and measured height
        super.onMeasure( widthMeasureSpec, heightMeasureSpec );
        
        // Calculate output size
        int newWidth = calculatedPercent.hasViewWidth() ? calculatedPercent.viewWidth : getMeasuredWidth();
        int newHeight = calculatedPercent.hasViewHeight() ? calculatedPercent.viewHeight : getMeasuredHeight();
        // setWidth and setHeight also pin the minimum size, so later base-class measuring keeps
        // the percent size.
        setMeasuredDimension(newWidth, newHeight);
        
        // Override minimum size with percent values
        setWidth(newWidth);
        setHeight(newHeight);

        PercentLayoutUtil.setMargins(getLayoutParams(), calculatedPercent);
        PercentLayoutUtil.setPadding(this, calculatedPercent);

        // Override text size with percent value
        if (calculatedPercent.hasTextSize()) {
            setTextSize(TypedValue.COMPLEX_UNIT_PX, calculatedPercent.textSize);
        }
        
        // Match the paint's text size to the view's
        textPaint.setTextSize(getTextSize());

		// Calculate the output bounds
		 int myWidth = getMeasuredWidth();
		 int myHeight = getMeasuredHeight();

		// generate the gradient
		normalGradientPaint.setShader(new LinearGradient(0, OFFSET_TOP, 0, myHeight - OFFSET_BOTTOM,
				buttonColor.getNormalGradientStartColor(), buttonColor.getNormalGradientEndColor(),
				Shader.TileMode.MIRROR));
		// The pressed gradient uses the same vertical span as the normal one, from OFFSET_TOP to
		// height minus OFFSET_BOTTOM, matching the face rectangle.
		pressedGradientPaint.setShader(new LinearGradient(0, OFFSET_TOP, 0, myHeight - OFFSET_BOTTOM,
				buttonColor.getPressedGradientStartColor(), buttonColor.getPressedGradientEndColor(),
				Shader.TileMode.MIRROR));
		// For a 200x60 view the face is (2, 5, 198, 55).
		backgroundRect.set(OFFSET_LEFT, OFFSET_TOP, myWidth - OFFSET_RIGHT, myHeight - OFFSET_BOTTOM);
		foregroundRect.set(0, 0, myWidth, myHeight);
		offscreenDstRect.set(0, 0, myWidth, myHeight);
		
		// Square spinner centered in the view
		int spinnerSize = Math.max(1, Math.round(myHeight * SPINNER_HEIGHT_PERCENT));
		int widthOffset = (myWidth - spinnerSize) / 2;
		int heightOffset = (myHeight - spinnerSize) / 2;
		
		// Placed at the origin because it targets the offscreen bitmap, which is exactly
		// spinnerSize square.
		ringDstRect.set(0, 0, spinnerSize, spinnerSize);
		spinnerDstRect.set(widthOffset, heightOffset, widthOffset + spinnerSize, heightOffset + spinnerSize);
		// createBitmap rejects a zero size, so the spinner size is kept at 1 or more.
		// A new bitmap is made on every measure.
		spinnerOffscreenBitmap = Bitmap.createBitmap(spinnerSize, spinnerSize, Bitmap.Config.ARGB_8888);
		spinnerOffscreenCanvas = new Canvas(spinnerOffscreenBitmap);
		
		// The nine-patches span the whole view, so their cap edges reach the corners outside the
		// inset face.
		shadowPatch.setBounds(foregroundRect);
		bevelPatch.setBounds(foregroundRect);
		pressedBevelPatch.setBounds(foregroundRect);
    }
    
    /**
     * Disabling drops alpha to 77, but onDraw keeps the spinner paints at 255 while the timer is
     * active, so the face dims and the spinner stays opaque.
     */
    public void startSpinning() {
    	animTimer.start();
    	setEnabled(false);
    }
    
    public void stopSpinning() {
    	animTimer.stop();
    	setEnabled(true);
    }
    
    public boolean isSpinning() {
    	return animTimer.isActive();
    }
    
    /**
     * Enabling or disabling resets textAlpha too, overriding any earlier setTextAlpha value.
     */
    @Override
    public void setEnabled(boolean b) {
    	if(b) {
    		alpha = textAlpha = 255;
    	} else {
    		alpha = textAlpha = Math.round(255 * DISABLED_OPACITY);
    	}
    	
    	super.setEnabled(b);
    }
    
    /**
     * Takes a fraction from 0 to 1, e.g. 0.5 gives Math.round(127.5f) = 128; only the two text
     * draws use it.
     */
    public void setTextAlpha(float value) {
    	textAlpha = Math.round(255 * value);
    	invalidate();
    }
    
    public void setButtonColor(ButtonColor c) {
    	buttonColor = c;
    	invalidate();
    }

	/**
	 * Layering runs shadow (when not pressed), face, bevel, then either spinner or text. A
	 * spinner-only button skips everything before the foreground.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		if (buttonColor != ButtonColor.SPINNER_ONLY_BUTTON) {
			shadowPatch.setAlpha(alpha);
			pressedBevelPatch.setAlpha(alpha);
			bevelPatch.setAlpha(alpha);
			
			// Draw the shadow only when the button is not pressed
			if (!isPressed()) {
				shadowPatch.draw(canvas);
			}
			
			// draw the border and face with the proper gradients and set the opacities
			pressedGradientPaint.setAlpha(alpha); 
			normalGradientPaint.setAlpha(alpha);
			disabledGradientPaint.setAlpha(alpha);
			// The spinner ignores the dimmed alpha that startSpinning causes through
			// setEnabled(false).
			smoothPaint.setAlpha(animTimer.isActive() ? 255 : alpha);
			maskPaint.setAlpha(animTimer.isActive() ? 255 : alpha);


			if (!isEnabled()) {
				canvas.drawRoundRect(backgroundRect, CORNER_RADIUS, CORNER_RADIUS, disabledGradientPaint);
			} else {
				canvas.drawRoundRect(backgroundRect, CORNER_RADIUS, CORNER_RADIUS, isPressed() ? pressedGradientPaint
						: normalGradientPaint);
			}

			// Draw the bevel at the end since it is drawing the border
			if (isPressed()) {
				// The bevel goes after the face because it draws the border over the face's edge.
				pressedBevelPatch.draw(canvas);
			} else {
				bevelPatch.draw(canvas);
			}
		}

		// draw the foreground
		if (animTimer.isActive()) {
			// First write to offscreen canvas
			spinnerOffscreenCanvas.drawBitmap(ringBitmap, null, ringDstRect , smoothPaint);
			// Scale first, then rotate about the ring center: with spinnerSize 39 the scale is
			// 39/68 ≈ 0.574 and the pivot is (19, 19) by integer division.
			rotationMatrix.setScale((0f + ringDstRect.width())/RING_MASK_WIDTH, (0f + ringDstRect.height())/RING_MASK_HEIGHT);
			rotationMatrix.postRotate(spinnerAngle, ringDstRect.width()/2, ringDstRect.height()/2);
			spinnerOffscreenCanvas.drawBitmap(ringMaskBitmap, rotationMatrix, maskPaint);
			// Then blit from offscreen canvas to output canvas
			canvas.drawBitmap(spinnerOffscreenBitmap, null, spinnerDstRect , smoothPaint);
		} else {		
			// Draw the text (bevel/drop shadow)
			Paint.FontMetrics fm = textPaint.getFontMetrics();
			// Text is measured from the current text on each draw so centring follows text
			// changes.
			String text = getText().toString();
			textPaint.getTextBounds(text, 0, text.length(), textBounds);
			// Horizontal centring uses the measured bounds width; vertically, ascent is negative,
			// so subtracting half of it moves the baseline down, e.g. height 60 and ascent -20
			// give 40.
			float baselineX = getWidth() / 2f - textBounds.width() / 2f;
			float baselineY = getHeight() / 2f - fm.ascent / 2f;
			textPaint.setColor(Color.BLACK);
			textPaint.setAlpha(textAlpha);
			// A black copy 2 pixels above makes the bevel effect; setColor also replaces the
			// paint's alpha, so textAlpha is set again after each setColor call.
			canvas.drawText(text, baselineX, baselineY - 2, textPaint);
			textPaint.setColor(Color.WHITE);
			textPaint.setAlpha(textAlpha);
			canvas.drawText(text, baselineX, baselineY, textPaint);
		}
	}
}
