/*
 * Groups the percentage inputs for one view: a PercentDimension for size, a text dimension with
 * its width flag, and PercentBorder margin and padding, all stored as given. A NaN text dimension
 * means no text size.
 */
package com.elnotec.util;

public class PercentLayoutParams {

    public PercentDimension viewDimension;

    public float textDimension;
    public boolean textDimensionIsWidth;

    public PercentBorder viewMargin;
    public PercentBorder viewPadding;

    public PercentLayoutParams(PercentDimension viewDimension, float textDimension,
                               boolean textDimensionIsWidth, PercentBorder viewMargin,
                               PercentBorder viewPadding) {
        this.viewDimension = viewDimension;
        this.textDimension = textDimension;
        this.textDimensionIsWidth = textDimensionIsWidth;
        this.viewMargin = viewMargin;
        this.viewPadding = viewPadding;
    }

    public boolean hasTextSize() {
        return !Float.isNaN(this.textDimension);
    }

}
