/*
 * Draws a bitmap scaled into any rectangle the way a nine-patch does. The constructor cuts the
 * bitmap into nine source rectangles at the given stretch lines, and setBounds computes nine
 * matching destination rectangles for a target area. draw then copies each source part into its
 * destination with one shared Paint. Corners keep their source size, edges stretch along one axis,
 * and the center stretches in both. setBounds must run before draw, because the destination
 * rectangles start empty, and a null bitmap turns every method into a no-op.
 */
package com.elnotec.views;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.elnotec.util.BitmapLoaderUtil;

/**
 * Automatically scales Bitmap to fit dimensions, similar to a 9-Patch image
 */
public class TeslaNinePatch {

  public static final int STRECH_NONE = -1;
  
  /**
   * Null when a null bitmap was given or loadBitmap returned null; the rectangles and paint then
   * stay null, and each method checks for this first.
   */
  private Bitmap bitmap;

  private Rect cornerTLSrc, cornerTRSrc, cornerBLSrc, cornerBRSrc, topSrc, bottomSrc, leftSrc, rightSrc, centerSrc;
  private Rect cornerTLDst, cornerTRDst, cornerBLDst, cornerBRDst, topDst, bottomDst, leftDst, rightDst, centerDst;

  private Paint bmpPaint; // shared paint for all nine parts

  // ---------------
  // -- Constructors
  // ---------------
  
  public TeslaNinePatch(Resources resources, int bitmapId, int strechLeft, int strechRight, int strechTop, int strechBottom) {
    this(BitmapLoaderUtil.loadBitmap(resources, bitmapId), strechLeft, strechRight, strechTop, strechBottom);
  }
  
  public TeslaNinePatch(Bitmap bitmap, int strechLeft, int strechRight, int strechTop, int strechBottom) {
    this.bitmap = bitmap;

    // check for valid
    if (this.bitmap != null) {
      // source positions in 9p bitmap
      int bitmapWidth = bitmap.getWidth();
      int bitmapHeight = bitmap.getHeight();
      // Stretch values are pixel coordinates in the bitmap, not widths: for a 30x30 bitmap with
      // left 10, right 20, top 10 and bottom 20, the top-left corner is (0,0)-(10,10), the
      // top-right (20,0)-(30,10) and the center (10,10)-(20,20).
      cornerTLSrc = new Rect(0, 0, strechLeft, strechTop);
      cornerTRSrc = new Rect(strechRight, 0, bitmapWidth, strechTop);
      cornerBLSrc = new Rect(0, strechBottom, strechLeft, bitmapHeight);
      cornerBRSrc = new Rect(strechRight, strechBottom, bitmapWidth, bitmapHeight);
      topSrc      = new Rect(strechLeft, 0, strechRight, strechTop);
      bottomSrc   = new Rect(strechLeft, strechBottom, strechRight, bitmapHeight);
      leftSrc     = new Rect(0, strechTop, strechLeft, strechBottom);
      rightSrc    = new Rect(strechRight, strechTop, bitmapWidth, strechBottom);
      centerSrc   = new Rect(strechLeft, strechTop, strechRight, strechBottom);

      // destination positions
      cornerTLDst = new Rect();
      cornerTRDst = new Rect();
      cornerBLDst = new Rect();
      cornerBRDst = new Rect();
      topDst      = new Rect();
      bottomDst   = new Rect();
      leftDst     = new Rect();
      rightDst    = new Rect();
      centerDst   = new Rect();

      // Bitmap filtering smooths the stretched parts; the paint is shared, so one setAlpha call
      // fades all nine.
      bmpPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    }
  }
  
  // -----------------------------------------------------------------------------------------------
  
  public void setBounds(Rect bounds) {
    if (bitmap != null) {
      int left = bounds.left;
      int right = bounds.right;
      int top = bounds.top;
      int bottom = bounds.bottom;
      
      // Calculate inner edges from the corner sizes
      int horizontalRectLeft = left + cornerTLSrc.width();
      // The right edge uses the top-right corner width and the bottom edge the bottom-left corner
      // height: for bounds (0,0)-(100,50) with 10 px corners, the inner edges fall at x 10 and 90
      // and y 10 and 40, leaving an 80x30 stretched center.
      int horizontalRectRight = right - cornerTRSrc.width();
      int verticalRectTop = top + cornerTLSrc.height();
      int verticalRectBottom = bottom - cornerBLSrc.height();
      
      // Set rectangles for all the corners
      cornerTLDst.set(left, top, horizontalRectLeft, verticalRectTop);
      cornerTRDst.set(horizontalRectRight, top, right, verticalRectTop);
      cornerBLDst.set(left, verticalRectBottom, horizontalRectLeft, bottom);
      cornerBRDst.set(horizontalRectRight, verticalRectBottom, right, bottom);
      
      // Set space between corners
      topDst.set(horizontalRectLeft, top, horizontalRectRight, verticalRectTop);
      bottomDst.set(horizontalRectLeft, verticalRectBottom, horizontalRectRight, bottom);
      leftDst.set(left, verticalRectTop, horizontalRectLeft, verticalRectBottom);
      rightDst.set(horizontalRectRight, verticalRectTop, right, verticalRectBottom);
      
      // Set Center (between the corners)
      centerDst.set(horizontalRectLeft, verticalRectTop, horizontalRectRight, verticalRectBottom);
    }
  }
  
  // -----------------------------------------------------------------------------------------------
  
  public void setAlpha(int newAlpha) {
    // newAlpha runs from 0, fully transparent, to 255, opaque, and applies to every later draw
    // call.
    if (bmpPaint != null) {
      bmpPaint.setAlpha(newAlpha);
    }
  }

  // -----------------------------------------------------------------------------------------------
  
  public void draw(Canvas canvas) {
    if (bitmap != null) {
      // Draw the four corners, top, bottom, left, right and the center
      canvas.drawBitmap(bitmap, cornerTLSrc, cornerTLDst, bmpPaint);
      canvas.drawBitmap(bitmap, cornerTRSrc, cornerTRDst, bmpPaint);
      canvas.drawBitmap(bitmap, cornerBLSrc, cornerBLDst, bmpPaint);
      canvas.drawBitmap(bitmap, cornerBRSrc, cornerBRDst, bmpPaint);
      canvas.drawBitmap(bitmap, topSrc, topDst, bmpPaint);
      canvas.drawBitmap(bitmap, bottomSrc, bottomDst, bmpPaint);
      canvas.drawBitmap(bitmap, leftSrc, leftDst, bmpPaint);
      canvas.drawBitmap(bitmap, rightSrc, rightDst, bmpPaint);
      canvas.drawBitmap(bitmap, centerSrc, centerDst, bmpPaint);
    }
  }
}
