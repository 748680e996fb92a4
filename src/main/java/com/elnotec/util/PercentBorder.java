/*
 * Holds top, left, bottom and right percentages for a margin or padding, with NaN marking a side
 * that has no value. Each has-method tests one side for NaN, so 0 counts as a set side.
 */
package com.elnotec.util;

public class PercentBorder {

    public float topPercent;
    public float leftPercent;
    public float bottomPercent;
    public float rightPercent;

    public PercentBorder(float top, float left, float bottom, float right) {
        this.topPercent = top;
        this.leftPercent = left;
        this.bottomPercent = bottom;
        this.rightPercent = right;
    }

    public boolean hasTop() {
        return !Float.isNaN(this.topPercent);
    }

    public boolean hasLeft() {
        return !Float.isNaN(this.leftPercent);
    }

    public boolean hasBottom() {
        return !Float.isNaN(this.bottomPercent);
    }

    public boolean hasRight() {
        return !Float.isNaN(this.rightPercent);
    }

}
