/*
 * Converts between Fahrenheit and Celsius and from miles to kilometres. It formats temperatures as
 * whole-number Fahrenheit or one-decimal Celsius strings, with negative zero shown as zero.
 */
package com.elnotec.util;

import java.text.DecimalFormat;

public class ConversionUtil {

    public static final String DEGREES_SYMBOL = "\u00B0";

    private static final float MI_TO_KM = 1.60934f;

    private static final DecimalFormat fahrenheitFormat = new DecimalFormat("#");
    private static final DecimalFormat celsiusFormat = new DecimalFormat("#0.0");

    private static String positivizeZeroString(String input) {
        // Drops a leading minus only when the rest is zero. -0.02 Celsius formats to "-0.0" and
        // becomes "0.0", while "-1.0" is kept.
        return input.replaceAll("^-(?=0(.0*)?$)", "");
    }

    public static float fahrenheitToCelsius(float temp) {
        // 212 gives 100 and 32 gives 0. celsiusToFahrenheit is the inverse.
        return ((temp - 32f) * (5f/9f));
    }

    public static float celsiusToFahrenheit(float temp) {
        return ((temp * (9f/5)) + 32);
    }

    public static String formatFahrenheit(float temp) {
        return (positivizeZeroString(fahrenheitFormat.format(temp) + ""));
    }

    public static String formatCelsius(float temp) {
        return (positivizeZeroString(celsiusFormat.format(temp) + ""));
    }

    public static float milesToKilometers(float miles) {
        return miles * MI_TO_KM;
    }

}
