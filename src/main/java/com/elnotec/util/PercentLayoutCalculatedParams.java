/*
 * Carries computed pixel values for a view: width, height, text size, four margins and four
 * paddings. Integer.MIN_VALUE marks an unset whole-number field and NaN an unset text size. The
 * no-argument constructor starts every field unset, and each has-method tests one field against
 * its marker.
 */
package com.elnotec.util;

public class PercentLayoutCalculatedParams  {

    public int viewWidth;
    public int viewHeight;

    public float textSize;

    public int marginTop;
    public int marginLeft;
    public int marginBottom;
    public int marginRight;

    public int paddingTop;
    public int paddingLeft;
    public int paddingBottom;
    public int paddingRight;

    /**
     * Used for filling fields one at a time. Any field not written stays unset, and its has-method
     * returns false.
     */
    public PercentLayoutCalculatedParams() {
        this.viewWidth = Integer.MIN_VALUE;
        this.viewHeight = Integer.MIN_VALUE;
        this.textSize = Float.NaN;
        this.marginTop = Integer.MIN_VALUE;
        this.marginLeft = Integer.MIN_VALUE;
        this.marginBottom = Integer.MIN_VALUE;
        this.marginRight = Integer.MIN_VALUE;
        this.paddingTop = Integer.MIN_VALUE;
        this.paddingLeft = Integer.MIN_VALUE;
        this.paddingBottom = Integer.MIN_VALUE;
        this.paddingRight = Integer.MIN_VALUE;
    }

    /**
     * Values are stored as given, so passing Integer.MIN_VALUE or NaN here also marks that field
     * unset.
     */
    public PercentLayoutCalculatedParams(int viewWidth, int viewHeight, float textSize,
                                         int marginTop, int marginLeft, int marginBottom, int marginRight,
                                         int paddingTop, int paddingLeft, int paddingBottom, int paddingRight) {
        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;
        this.textSize = textSize;
        this.marginTop = marginTop;
        this.marginLeft = marginLeft;
        this.marginBottom = marginBottom;
        this.marginRight = marginRight;
        this.paddingTop = paddingTop;
        this.paddingLeft = paddingLeft;
        this.paddingBottom = paddingBottom;
        this.paddingRight = paddingRight;
    }

    public boolean hasViewWidth() {
        // Any value other than Integer.MIN_VALUE, including 0 and other negatives, counts as set.
        // The same holds for each margin and padding check below.
        return this.viewWidth != Integer.MIN_VALUE;
    }

    public boolean hasViewHeight() {
        return this.viewHeight != Integer.MIN_VALUE;
    }

    public boolean hasTopMargin() {
        return this.marginTop != Integer.MIN_VALUE;
    }

    public boolean hasLeftMargin() {
        return this.marginLeft != Integer.MIN_VALUE;
    }

    public boolean hasBottomMargin() {
        return this.marginBottom != Integer.MIN_VALUE;
    }

    public boolean hasRightMargin() {
        return this.marginRight != Integer.MIN_VALUE;
    }

    public boolean hasTopPadding() {
        return this.paddingTop != Integer.MIN_VALUE;
    }

    public boolean hasLeftPadding() {
        return this.paddingLeft != Integer.MIN_VALUE;
    }

    public boolean hasBottomPadding() {
        return this.paddingBottom != Integer.MIN_VALUE;
    }

    public boolean hasRightPadding() {
        return this.paddingRight != Integer.MIN_VALUE;
    }

    public boolean hasTextSize() {
        // NaN is the only unset marker for text size, so 0 counts as set.
        return !Float.isNaN(this.textSize);
    }

}
