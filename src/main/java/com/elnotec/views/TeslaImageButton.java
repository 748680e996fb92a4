package com.elnotec.views;

import android.annotation.SuppressLint;
import android.content.Context;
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
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.widget.ImageButton;

import com.elnotec.tesla.R;
import com.elnotec.util.AnimationTimer;
import com.elnotec.util.BitmapLoaderUtil;
import com.elnotec.util.PercentLayoutCalculatedParams;
import com.elnotec.util.PercentLayoutParams;
import com.elnotec.util.PercentLayoutUtil;

/**
 * Tesla button that can optionally show a spinning loader ring. This class draws its bevel and
 * shadow from bitmaps. Size, margins and padding are computed by PercentLayoutUtil.
 */

public class TeslaImageButton extends ImageButton
{
  // Drawing constants
  private static final float SPINNER_HEIGHT_PERCENT = 0.65f;
  private static final float DISABLED_OPACITY = 0.3f;

  private static final int OFFSET_LEFT = 2;
  private static final int OFFSET_RIGHT = 2;
  private static final int OFFSET_TOP = 5;
  private static final int OFFSET_BOTTOM = 5;
  private static final int CORNER_RADIUS = 14;
  private static final int TEXT_COLOR = 0xFFFFFFFF;

  // Bitmap resource sizes
  private static final int RING_MASK_HEIGHT = 68;
  private static final int RING_MASK_WIDTH = 68;

  // Gradient colors
  private static final int GRAD_NORMAL_START = Color.rgb(70, 70, 70);
  private static final int GRAD_NORMAL_END = Color.rgb(30, 30, 30);
  private static final int GRAD_PRESSED_START = Color.rgb(30, 30, 30);
  private static final int GRAD_PRESSED_END = Color.rgb(70, 70, 70);

  // Bitmap resources shared by all instances
  private static Bitmap bevelBmp = null;
  private static Bitmap shadowBmp = null;
  private static Bitmap pressedBevelBmp = null;
  private static Bitmap ringBitmap = null;
  private static Bitmap ringMaskBitmap = null;

  // Nine-Patches
  private TeslaNinePatch bevelPatch;
  private TeslaNinePatch shadowPatch;
  private TeslaNinePatch pressedBevelPatch;

  // Rendering
  private Paint smoothPaint;
  private Paint maskPaint;
  private Paint normalGradientPaint;
  private Paint pressedGradientPaint;

  private int buttonImageAlpha;
  private int alpha;
  private Bitmap spinnerOffscreenBitmap = null;
  private Canvas spinnerOffscreenCanvas;
  private int layoutWidthMeasureSpec;
  private int layoutHeightMeasureSpec;

  // Geometry
  private RectF backgroundRect;
  private Rect foregroundRect;
  private Rect spinnerDstRect;
  private Rect offscreenDstRect;
  private Rect ringDstRect;

  // Animated spinner indicator
  private float spinnerAngle;
  private Matrix rotationMatrix;
  private AnimationTimer animTimer;

  private PercentLayoutParams layoutParams = null;


  /**
   * Constructor.
   *
   * @param context         App context
   */
  public TeslaImageButton(Context context)
  {
    super(context);
    init(context, null);
  }

  /**
   * Constructor.
   *
   * @param context         App context
   * @param attrs           Layout parameters
   */
  public TeslaImageButton(Context context, AttributeSet attrs)
  {
    super(context, attrs);
    init(context, attrs);
  }

  /**
   * Constructor.
   *
   * @param context         App context
   * @param attrs           Layout parameters
   * @param defStyle        Style parameters
   */
  public TeslaImageButton(Context context, AttributeSet attrs, int defStyle)
  {
    super(context, attrs, defStyle);
    init(context, attrs);
  }

  private void init(Context context, AttributeSet attrs)
  {
	  layoutParams = PercentLayoutUtil.readParameters(getContext(),  attrs);
	  
    // Handler class for the AnimationTimer that rotates the loader ring
    Handler timerHandler = new Handler()
    {
      @Override
      public void handleMessage(Message msg)
      {
        // Each tick's value becomes the mask rotation in degrees; postInvalidate can be called
        // from any thread.
        AnimationTimer.AnimationState state = (AnimationTimer.AnimationState) msg.obj;
        spinnerAngle = state.value;
        postInvalidate();
      }
    };

    // Configure smooth rendering for bevels and shadows
    smoothPaint = new Paint();
    smoothPaint.setAntiAlias(true);
    smoothPaint.setFilterBitmap(true);
    smoothPaint.setDither(true);

    // Configure rendering for gradient background
    normalGradientPaint = new Paint();
    pressedGradientPaint = new Paint();
    normalGradientPaint.setAntiAlias(true);
    pressedGradientPaint.setAntiAlias(true);

    // Mask paint for the animated spinner indicator
    maskPaint = new Paint();
    maskPaint.setFilterBitmap(false);
    maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));

    // Buffers
    backgroundRect = new RectF();
    foregroundRect = new Rect();
    ringDstRect = new Rect();
    offscreenDstRect = new Rect();
    spinnerDstRect = new Rect();
    rotationMatrix = new Matrix();

    // Animation
    alpha = 255;
    spinnerAngle = 0.0f;
    animTimer = new AnimationTimer(timerHandler, 60, 1000, 0.0f, 360.0f, true);

    // Load bitmap resources, once
    if (bevelBmp == null)
    {
      // The bitmaps are static, so only the first instance decodes them and later buttons share
      // them. bevelBmp alone guards all five.
      bevelBmp = BitmapLoaderUtil.loadBitmap(getResources(), R.drawable.btn_bevel);
      shadowBmp = BitmapLoaderUtil.loadBitmap(getResources(), R.drawable.btn_shadow);
      pressedBevelBmp = BitmapLoaderUtil.loadBitmap(getResources(), R.drawable.btn_bevel_press);

      ringBitmap = BitmapLoaderUtil.loadBitmap(getResources(), R.drawable.loader_ring_small);
      ringMaskBitmap = BitmapLoaderUtil.loadBitmap(getResources(), R.drawable.loader_ring_small_mask);
    }

	// Measure specs until the first layout pass
	layoutWidthMeasureSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
	layoutHeightMeasureSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
    
    // Nine-Patches
    bevelPatch = new TeslaNinePatch(bevelBmp, 19, 20, 24, 25);
    shadowPatch = new TeslaNinePatch(shadowBmp, 19, 20, 24, 25);
    pressedBevelPatch = new TeslaNinePatch(pressedBevelBmp, 19, 20, 24, 25);
  }

  @SuppressLint("DrawAllocation")
  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
  {
	  layoutWidthMeasureSpec = widthMeasureSpec;
	  layoutHeightMeasureSpec = heightMeasureSpec;
	  
	  // Percent sizes from the attributes replace the parent's spec with EXACTLY. A dimension
	  // without a percent value keeps the parent's spec.
	  PercentLayoutCalculatedParams params = PercentLayoutUtil.calcParameters(this, layoutParams);
	  
	  if (params.hasViewWidth())
	    widthMeasureSpec = MeasureSpec.makeMeasureSpec(params.viewWidth,  MeasureSpec.EXACTLY);
	  
	  if (params.hasViewHeight())
	    heightMeasureSpec = MeasureSpec.makeMeasureSpec(params.viewHeight,  MeasureSpec.EXACTLY);
	  
	    
	  super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	  
	  // Now that we have calculated our view's dimensions,
	  // set the measured dimensions for the parent
	  int finalWidth = (params.hasViewWidth()) ? params.viewWidth : getMeasuredWidth();
	  int finalHeight = (params.hasViewHeight()) ? params.viewHeight : getMeasuredHeight();
	  
	  setMeasuredDimension(finalWidth, finalHeight);
	  // Margins and padding from the percent layout are written during measure, so they follow
	  // each new size.
	  PercentLayoutUtil.setMargins(getLayoutParams(), params);
	  PercentLayoutUtil.setPadding(this, params);
	  
	  final int width = getMeasuredWidth();
	  final int height = getMeasuredHeight();

	  // Create gradient according to target height
	  normalGradientPaint.setShader(new LinearGradient(0f, OFFSET_TOP, 0f, height - OFFSET_BOTTOM, GRAD_NORMAL_START,
	    GRAD_NORMAL_END, Shader.TileMode.MIRROR));

	  // Both gradients span only the rounded face's vertical extent, e.g. 5 to 55 for a height of
	  // 60. The pressed gradient runs the same colours reversed, dark at the top.
	  pressedGradientPaint.setShader(new LinearGradient(0f, OFFSET_TOP, 0f, height - OFFSET_BOTTOM, GRAD_PRESSED_START,
	    GRAD_PRESSED_END, Shader.TileMode.MIRROR));

	  // Compute internal button rectangle
	  backgroundRect.set(OFFSET_LEFT, OFFSET_TOP, width - OFFSET_RIGHT, height - OFFSET_BOTTOM);
	  // The patches cover the whole view, while the gradient face is inset by the offsets, e.g.
	  // (2, 5, 98, 55) for 100x60.
	  foregroundRect.set(0, 0, width, height);
	  offscreenDstRect.set(0, 0, width, height);

	  // Compute spinner dimensions
	  int spinnerWidth, spinnerHeight, spinnerX, spinnerY;
	  // Worked example: 100x60 gives a 39x39 spinner at x 30, y 10, because (60 - 39) / 2
	  // truncates.
	  spinnerHeight = Math.round(height * SPINNER_HEIGHT_PERCENT);
	  spinnerWidth = spinnerHeight;
	  spinnerX = (width - spinnerWidth) / 2;
	  spinnerY = (height - spinnerHeight) / 2;

	  ringDstRect.set(0, 0, spinnerWidth, spinnerHeight);
	  spinnerDstRect.set(spinnerX, spinnerY, spinnerX + spinnerWidth, spinnerY + spinnerHeight);

	  // Reallocated on every measure to match the new size. createBitmap rejects a zero size, so
	  // the measured height must be at least 1.
	  spinnerOffscreenBitmap = Bitmap.createBitmap(spinnerWidth, spinnerHeight, Bitmap.Config.ARGB_8888);
	  spinnerOffscreenCanvas = new Canvas(spinnerOffscreenBitmap);

	  // Nine-Patches
	  shadowPatch.setBounds(foregroundRect);
	  bevelPatch.setBounds(foregroundRect);
	  pressedBevelPatch.setBounds(foregroundRect);
  }
  

  @Override
  protected void onDraw(Canvas canvas)
  {
    // Apply the current alpha to the nine-patches
    shadowPatch.setAlpha(alpha);
    pressedBevelPatch.setAlpha(alpha);
    bevelPatch.setAlpha(alpha);

    // Draw shadow bevel if NOT pressed down
    if (isPressed() == false)
    {
      // Skipping the shadow while pressed makes the button look pushed down. The shadow is drawn
      // first so the gradient and bevel land on top of it.
      shadowPatch.draw(canvas);
    }

    // Renderer alpha values
    pressedGradientPaint.setAlpha(alpha);
    normalGradientPaint.setAlpha(alpha);
    smoothPaint.setAlpha(alpha);
    maskPaint.setAlpha(alpha);

    // Draw gradient
    canvas.drawRoundRect(backgroundRect, CORNER_RADIUS, CORNER_RADIUS, isPressed() ? pressedGradientPaint : normalGradientPaint);

    // Draw spinner animation
    if (animTimer.isActive())
    {
      // Render spinner ring
      spinnerOffscreenCanvas.drawBitmap(ringBitmap, null, ringDstRect, smoothPaint);

      // Mask the spinner ring to animate
      final float angle = spinnerAngle;
      // Fits the 68x68 mask to the ring rect, e.g. 39 / 68 ≈ 0.57 for a 39 px spinner.
      float scaleX = (ringDstRect.width() + 0.0f) / RING_MASK_WIDTH;
      float scaleY = (ringDstRect.height() + 0.0f) / RING_MASK_HEIGHT;

      rotationMatrix.setScale(scaleX, scaleY);
      rotationMatrix.postRotate(angle, ringDstRect.width() / 2, ringDstRect.height() / 2);
      // DST_IN keeps only the ring pixels under opaque mask pixels; maskPaint carries the alpha
      // set above.
      spinnerOffscreenCanvas.drawBitmap(ringMaskBitmap, rotationMatrix, maskPaint);

      // Draw the mask/ring combination onscreen
      canvas.drawBitmap(spinnerOffscreenBitmap, null, spinnerDstRect, smoothPaint);
    }
    else
    {
      // Draw bevel instead of spinner
      if (isPressed())
      {
        pressedBevelPatch.draw(canvas);
      }
      else
      {
        bevelPatch.draw(canvas);
      }

      Drawable image = getDrawable();
      if (image != null)
      {
        canvas.save();
        final int width = getWidth();
        final int height = getHeight();

        final int imageWidth = image.getMinimumWidth();
        final int imageHeight = image.getMinimumHeight();
        // Centres the drawable by its minimum size, e.g. a 24 px wide icon in a 100 px wide button
        // starts at x 38. The drawable's own bounds are only shifted, not reset.
        canvas.translate(Math.round((width - imageWidth) / 2.0f), Math.round((height - imageHeight) / 2.0f));
        image.draw(canvas);
        canvas.restore();
      }
    }
  }

  /**
   * Start spinning the spinner.
   */
  public void startSpinning()
  {
    // Start the animation timer and disable the button
    animTimer.start();
    // The button is disabled so clicks are ignored while the spinner runs.
    setEnabled(false);
  }

  /**
   * Stop spinning the spinner.
   */
  public void stopSpinning()
  {
    // Stop the animation timer and enable the button
    animTimer.stop();
    // Re-enables unconditionally, so a button that was disabled before startSpinning ends up
    // enabled.
    setEnabled(true);
  }

  /**
   * Whether the spinner is currently animating.
   *
   */
  public boolean isSpinning()
  {
    return animTimer.isActive();
  }

}
