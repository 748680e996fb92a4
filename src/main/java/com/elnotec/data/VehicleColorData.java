/*
 * Maps a vehicle color to two things: an Android ARGB color int and a signed lighting value.
 * hexColor() picks a Photoshop-style HSV triple for the color, then scales it into the ranges
 * Color.HSVToColor expects. lightingWithoutAbs() supplies one signed value, which lightingAlpha(),
 * needsPreLighting() and needsPostLighting() each read: its magnitude or its sign. Both lookups
 * switch on the color given to the constructor, and any color without its own case gets the
 * NEW_RED entries.
 */
package com.elnotec.data;

import android.graphics.Color;

import com.elnotec.util.TMAssert;

/**
 * Class designed to abstract the relationship between VehicleColor and it's related attributes
 */
public class VehicleColorData {
    /**
     * Set once by the constructor and read by every lookup; a null color makes each switch on it
     * throw NullPointerException.
     */
    private DataEnums.VehicleColor color;
    private final static String TAG = "VehicleColorData";

    /**
     * Hue stays in degrees, while saturation and value go from 0-100 percent to the 0-1 fractions
     * Android uses, so SIG_BLUE {225, 70, 60} becomes {225, 0.7, 0.6}.
     */
    private static final float PHOTOSHOP_H_TO_ANDROID_H_RATIO = 1.0f;
    private static final float PHOTOSHOP_S_TO_ANDROID_S_RATIO = 0.01f;
    private static final float PHOTOSHOP_V_TO_ANDROID_V_RATIO = 0.01f;

    public VehicleColorData(DataEnums.VehicleColor vehicleColor) {
        this.color = vehicleColor;
    }


    private static final boolean USE_HIGH_RES = false;

    /**
     * Strips the sign that marks pre or post lighting, so SILVER's -70 gives an alpha of 70;
     * across the table the result runs from 0 to 215.
     */
    public int lightingAlpha(){
        return Math.abs(lightingWithoutAbs());
    }

    /**
     * Signed lighting per color: below zero means pre-lighting, above zero post-lighting, and zero
     * (BLACK, BLUE, GREEN, BROWN, METALLIC_BLACK) means neither.
     */
    private static final int HSV_LIGHTNESS_BLACK = 0;
    private static final int HSV_LIGHTNESS_WHITE = 205;
    private static final int HSV_LIGHTNESS_SILVER = -70;
    private static final int HSV_LIGHTNESS_GREY = 30;
    private static final int HSV_LIGHTNESS_BLUE = 0;
    private static final int HSV_LIGHTNESS_GREEN = 0;
    private static final int HSV_LIGHTNESS_BROWN = 0;
    private static final int HSV_LIGHTNESS_PEARL_WHITE = 215;
    private static final int HSV_LIGHTNESS_RED = -50;
    private static final int HSV_LIGHTNESS_NEW_RED = -55;
    private static final int HSV_LIGHTNESS_STEEL_GREY = 25;
    private static final int HSV_LIGHTNESS_METALLIC_BLACK = 0;
    private static final int HSV_LIGHTNESS_TITANIUM_COPPER = -50;
    private static final int HSV_LIGHTNESS_SIG_BLUE = 10;

    /*
    * Signed lighting value for the color: negative values call for pre-lighting,
    * positive values for post-lighting, and the magnitude is the lighting alpha.
    * */
    private int lightingWithoutAbs(){

        // This switch has no default, so a color without a case keeps this NEW_RED value of -55.
        int lightIntensity = HSV_LIGHTNESS_NEW_RED;

        switch (color){

            case BLACK:
                lightIntensity = HSV_LIGHTNESS_BLACK;
                break;
            case PEARL_WHITE:
                lightIntensity = HSV_LIGHTNESS_PEARL_WHITE;
                break;

            case WHITE:
                lightIntensity = HSV_LIGHTNESS_WHITE;
                break;
            case SILVER:
                lightIntensity = HSV_LIGHTNESS_SILVER;
                break;
            case GREY:
                lightIntensity = HSV_LIGHTNESS_GREY;
                break;
            case STEEL_GREY:
                lightIntensity = HSV_LIGHTNESS_STEEL_GREY;
                break;
            case BLUE:
                lightIntensity = HSV_LIGHTNESS_BLUE;
                break;
            case SIG_BLUE:
                lightIntensity = HSV_LIGHTNESS_SIG_BLUE;
                break;
            case GREEN:
                lightIntensity = HSV_LIGHTNESS_GREEN;
                break;
            case BROWN:
                lightIntensity = HSV_LIGHTNESS_BROWN;
                break;

            case RED:
                lightIntensity = HSV_LIGHTNESS_RED;
                break;
            case NEW_RED:
                lightIntensity = HSV_LIGHTNESS_NEW_RED;
                break;

            case METALLIC_BLACK:
                lightIntensity = HSV_LIGHTNESS_METALLIC_BLACK;
                break;

            case TITANIUM_COPPER:
                lightIntensity = HSV_LIGHTNESS_TITANIUM_COPPER;
                break;
        }

        return lightIntensity;
    }

    /**
     * Each triple is {hue in degrees, saturation in percent, value in percent}, in Photoshop's
     * ranges, and is converted before use. The arrays are shared static state; hexColor only reads
     * them, since the conversion builds a new array.
     */
    private static final float[] HSV_ARRAY_BLACK = new float[]{0, 0, 35};
    private static final float[] HSV_ARRAY_WHITE = new float[]{0, 0, 90};
    private static final float[] HSV_ARRAY_SILVER = new float[]{0, 0, 90};
    private static final float[] HSV_ARRAY_GREY = new float[]{243, 0, 60};
    private static final float[] HSV_ARRAY_BLUE = new float[]{228, 40, 50};
    private static final float[] HSV_ARRAY_GREEN = new float[]{150, 35, 40};
    private static final float[] HSV_ARRAY_BROWN = new float[]{40, 20, 50};
    private static final float[] HSV_ARRAY_PEARL_WHITE = new float[]{0, 0, 100};
    private static final float[] HSV_ARRAY_RED = new float[]{11, 70, 50};
    private static final float[] HSV_ARRAY_NEW_RED = new float[]{10, 80, 80};
    private static final float[] HSV_ARRAY_STEEL_GREY = new float[]{220, 5, 50};
    private static final float[] HSV_ARRAY_METALLIC_BLACK = new float[]{0, 0, 35};
    private static final float[] HSV_ARRAY_TITANIUM_COPPER = new float[]{50, 20, 70};
    private static final float[] HSV_ARRAY_SIG_BLUE = new float[]{225, 70, 60};

    public int hexColor(){

        // Starts from NEW_RED so that a color without a case below still yields a color, matching
        // the lighting fallback.
        float[] hsvArray = HSV_ARRAY_NEW_RED;

        switch (color){
            case BLACK:
                hsvArray = HSV_ARRAY_BLACK;
                break;
            case PEARL_WHITE:
                hsvArray = HSV_ARRAY_PEARL_WHITE;
                break;
            case WHITE:
                hsvArray = HSV_ARRAY_WHITE;
                break;
            case SILVER:
                hsvArray = HSV_ARRAY_SILVER;
                break;
            case GREY:
                hsvArray = HSV_ARRAY_GREY;
                break;
            case STEEL_GREY:
                hsvArray = HSV_ARRAY_STEEL_GREY;
                break;
            case SIG_BLUE:
                hsvArray = HSV_ARRAY_SIG_BLUE;
                break;
            case BLUE:
                hsvArray = HSV_ARRAY_BLUE;
                break;
            case GREEN:
                hsvArray = HSV_ARRAY_GREEN;
                break;
            case BROWN:
                hsvArray = HSV_ARRAY_BROWN;
                break;
            case RED:
                hsvArray = HSV_ARRAY_RED;
                break;
            case NEW_RED:
                hsvArray = HSV_ARRAY_NEW_RED;
                break;
            case METALLIC_BLACK:
                hsvArray = HSV_ARRAY_METALLIC_BLACK;
                break;
            case TITANIUM_COPPER:
                hsvArray = HSV_ARRAY_TITANIUM_COPPER;
                break;

            // Leaves the NEW_RED starting value in place.
            default:
                break;
        }


        //Android colors do not match the colors from Photoshop for a given HSV color, we must translate them to the android
        //H S and V components
        return Color.HSVToColor(photoshopHSVToAndroidHSV(hsvArray));
    }

    /**
     * Multiplies each component by its ratio into a fresh array, which leaves the shared constants
     * unchanged. An input shorter than three elements throws ArrayIndexOutOfBoundsException on
     * indexing, and elements past the third are ignored.
     */
    private float[] photoshopHSVToAndroidHSV(float[] hsvArray){
        TMAssert.assertIfDebug(hsvArray.length == 3, TAG, new IllegalArgumentException("passed an array to photoshopHSVToAndroidHSV() that is not of length 3"));
        return new float[]{hsvArray[0] * PHOTOSHOP_H_TO_ANDROID_H_RATIO, hsvArray[1] * PHOTOSHOP_S_TO_ANDROID_S_RATIO, hsvArray[2] * PHOTOSHOP_V_TO_ANDROID_V_RATIO};
    }

    /**
     * True when the color's lighting value is negative.
     */
    public boolean needsPreLighting() {
        // Zero-lighting colors return false here and from needsPostLighting, so a caller may apply
        // neither pass.
        return lightingWithoutAbs() < 0;
    }

    /**
     * Computes the same value again from the switch; for example WHITE's 205 returns true here and
     * false from needsPreLighting.
     */
    public boolean needsPostLighting(){
        return lightingWithoutAbs() > 0;
    }
}
