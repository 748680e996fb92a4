/*
 * Describes a view's size as width and height percentages plus an aspect ratio, a square flag and
 * the side an aspect is kept from. NaN marks a missing percentage or ratio, checked by the
 * has-methods.
 */
package com.elnotec.util;

public class PercentDimension {

    public float xPercent;
    public float yPercent;
    public float aspectRatio;
    public boolean isSquare;
    public MaintainAspect maintainAspect;

    public PercentDimension(float xPercent, float yPercent, float aspectRatio, boolean isSquare, MaintainAspect maintainAspect) {
        this.xPercent = xPercent;
        this.yPercent = yPercent;
        this.aspectRatio = aspectRatio;
        this.isSquare = isSquare;
        this.maintainAspect = maintainAspect;
    }

    public enum MaintainAspect {
        MAINTAIN_USING_WIDTH,
        MAINTAIN_USING_HEIGHT,
        DONT_MAINTAIN;

        /**
         * Height wins when both flags are true. (true, true) gives MAINTAIN_USING_HEIGHT, (true,
         * false) gives MAINTAIN_USING_WIDTH and (false, false) gives DONT_MAINTAIN.
         */
        public static MaintainAspect fromBools(boolean maintainWidth, boolean maintainHeight) {
            MaintainAspect v = DONT_MAINTAIN;

            if (maintainHeight) {
                v = MAINTAIN_USING_HEIGHT;
            } else if (maintainWidth) {
                v = MAINTAIN_USING_WIDTH;
            }

            return v;
        }
    }

    public boolean hasXPercent() {
        return !Float.isNaN(this.xPercent);
    }

    public boolean hasYPercent() {
        return !Float.isNaN(this.yPercent);
    }

    public boolean hasAspectRatio() {
        return !Float.isNaN(this.aspectRatio);
    }

}
