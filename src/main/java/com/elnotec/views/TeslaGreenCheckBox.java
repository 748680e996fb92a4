package com.elnotec.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.widget.CheckBox;

import com.elnotec.tesla.R;
import com.elnotec.util.AnimationTimer;
import com.elnotec.util.BitmapLoaderUtil;

/**
 * Tesla CheckBox that can show a spinning loader ring in place of the check box. The ring is
 * drawn from bitmaps.
 */

public class TeslaGreenCheckBox extends CheckBox
{
  private static final int RING_MASK_HEIGHT = 68;
  private static final int RING_MASK_WIDTH = 68;

  // Bitmap resources shared by all instances
  private static Bitmap ringBitmap = null;
  private static Bitmap ringMaskBitmap = null;

  // Rendering
  private Paint smoothPaint;
  private Paint maskPaint;

  private Bitmap spinnerOffscreenBitmap = null;
  private Canvas spinnerOffscreenCanvas;

  // Geometry
  private Rect spinnerDstRect;
  private Rect ringDstRect;

  // Animated spinner indicator
  private float spinnerAngle;
  private Matrix rotationMatrix;
  private AnimationTimer animTimer;

  /**
   * Constructor.
   *
   * @param context         App context
   * @param attrs           Layout parameters
   */
  public TeslaGreenCheckBox(Context context, AttributeSet attrs)
  {
    super(context, attrs);

    // Handler class for the AnimationTimer that rotates the loader ring
    Handler timerHandler = new Handler()
    {
      @Override
      public void handleMessage(Message msg)
      {
        // Each tick's value is kept as the mask rotation in degrees; postInvalidate can be called
        // from any thread.
        AnimationTimer.AnimationState state = (AnimationTimer.AnimationState) msg.obj;
        spinnerAngle = state.value;
        postInvalidate();
      }
    };

    // Configure smooth rendering for the spinner ring
    smoothPaint = new Paint();
    smoothPaint.setAntiAlias(true);
    smoothPaint.setFilterBitmap(true);
    smoothPaint.setDither(true);

    // Mask paint for the animated spinner indicator
    maskPaint = new Paint();
    maskPaint.setFilterBitmap(false);
    // DST_IN keeps the ring pixels already in the offscreen bitmap only where the rotated mask is
    // opaque, so turning the mask makes the visible arc spin.
    maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));

    // Buffers
    ringDstRect = new Rect();
    spinnerDstRect = new Rect();
    rotationMatrix = new Matrix();

    // Timer to rotate the spinner
    spinnerAngle = 0.0f;
    animTimer = new AnimationTimer(timerHandler, 60, 1000, 0.0f, 360.0f, true);

    // Load bitmap resources
    ringBitmap = BitmapLoaderUtil.loadBitmap(getResources(), R.drawable.loader_ring_small);
    ringMaskBitmap = BitmapLoaderUtil.loadBitmap(getResources(), R.drawable.loader_ring_small_mask);

    // Realize offscreen bitmap on next layout
    spinnerOffscreenBitmap = null;
    spinnerOffscreenCanvas = null;
  }

  /**
   * Start spinning the spinner.
   */
  public void startSpinning()
  {
    // Start the animation timer
    animTimer.start();
  }

  /**
   * Stop spinning the spinner.
   */
  public void stopSpinning()
  {
    if (isSpinning())
    {
      animTimer.stop();
      // Forces a redraw so the default check box replaces the last spinner frame.
      postInvalidate();
    }
  }

  /**
   * Whether the spinner is currently animating.
   *
   */
  public boolean isSpinning()
  {
    return animTimer.isActive();
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
  {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);

    // Compute spinner dimensions
    final float SPINNER_HEIGHT_PERCENT = 0.90f;

    int spinnerWidth, spinnerHeight, spinnerX, spinnerY;
    // Worked example: a measured size of 100x50 gives a 45x45 spinner at x 27, y 2, because (50 -
    // 45) / 2 truncates.
    spinnerHeight = Math.round(getMeasuredHeight() * SPINNER_HEIGHT_PERCENT);
    spinnerWidth = spinnerHeight;
    spinnerX = (getMeasuredWidth() - spinnerWidth) / 2;
    spinnerY = (getMeasuredHeight() - spinnerHeight) / 2;

    // The ring fills the whole offscreen bitmap
    ringDstRect.set(0, 0, spinnerWidth, spinnerHeight);
    spinnerDstRect.set(spinnerX, spinnerY, spinnerX + spinnerWidth, spinnerY + spinnerHeight);

    // Create working offscreen bitmap
    if (spinnerOffscreenBitmap == null
        || (spinnerWidth > 0 && spinnerHeight > 0
            && (spinnerOffscreenBitmap.getWidth() != spinnerWidth
                || spinnerOffscreenBitmap.getHeight() != spinnerHeight)))
    {
      // Allocated on the first measure and again whenever the spinner size changes, so the
      // bitmap always matches the rects.
      spinnerOffscreenBitmap = Bitmap.createBitmap(spinnerWidth, spinnerHeight, Bitmap.Config.ARGB_8888);
      spinnerOffscreenCanvas = null;
    }

    if (spinnerOffscreenCanvas == null)
    {
      spinnerOffscreenCanvas = new Canvas(spinnerOffscreenBitmap);
    }
  }

  @Override
  protected void onDraw(Canvas canvas)
  {
    if (animTimer.isActive() == false)
    {
      // Draw the default button if NOT spinning
      super.onDraw(canvas);
    }
    else
    {
      // Render spinner ring
      spinnerOffscreenCanvas.drawBitmap(ringBitmap, null, ringDstRect, smoothPaint);

      // Mask the spinner ring to animate
      final float angle = spinnerAngle;
      // Fits the 68x68 mask to the ring rect, e.g. 45 / 68 ≈ 0.66 on each axis.
      float scaleX = (ringDstRect.width() + 0.0f) / RING_MASK_WIDTH;
      float scaleY = (ringDstRect.height() + 0.0f) / RING_MASK_HEIGHT;

      rotationMatrix.setScale(scaleX, scaleY);
      // Rotates about the ring centre. Integer division puts it at 22 for a width of 45.
      rotationMatrix.postRotate(angle, ringDstRect.width() / 2, ringDstRect.height() / 2);
      spinnerOffscreenCanvas.drawBitmap(ringMaskBitmap, rotationMatrix, maskPaint);

      // Draw the mask/ring combination onscreen
      canvas.drawBitmap(spinnerOffscreenBitmap, null, spinnerDstRect, smoothPaint);
    }
  }

}
