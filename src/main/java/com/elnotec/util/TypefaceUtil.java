/*
 * Loads font files from the app assets and caches each Typeface by file name in a shared
 * synchronized map, so repeated requests reuse one instance. Only the eight path constants are
 * accepted, and any other name, including null, yields null without touching the assets. The
 * attribute helpers read a font path from a styled attribute set, and getTypefaceFromAttr passes
 * it into the same lookup.
 */
package com.elnotec.util;

import android.app.Fragment;
import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;

import com.elnotec.tesla.R;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class TypefaceUtil {
    public static final String TF_GOTHAM_TF_BOLD = "fonts/Gotham TF Bold.otf";
    public static final String TF_GOTHAM_TF_BOOK = "fonts/Gotham TF Book.otf";
    public static final String TF_GOTHAM_TF_LIGHT = "fonts/Gotham TF Light.otf";
    public static final String TF_GOTHAM_TF_MEDIUM = "fonts/Gotham TF Medium.otf";
    public static final String TF_GOTHAM_BOLD = "fonts/Gotham-Bold.otf";
    public static final String TF_GOTHAM_BOOK = "fonts/Gotham-Book.otf";
    public static final String TF_GOTHAM_LIGHT = "fonts/Gotham-Light.otf";
    public static final String TF_GOTHAM_MEDIUM = "fonts/Gotham-Medium.otf";

    /**
     * Keyed by asset path; this class never removes entries.
     */
    private static Map<String, Typeface> fontMap = Collections.synchronizedMap(new HashMap<String, Typeface>());

    /**
     * The fragment must be attached, since its activity supplies the assets.
     */
    public static Typeface getTypeface(Fragment fragment, String filename) {
        return getTypeface(fragment.getActivity(), filename);
    }

    public static Typeface getTypeface(Context context, String filename) {
        Typeface tf;
        if (!isValidFontName(filename))
            tf = null;
        else {
            // The lookup and the load share one lock, so two threads cannot both miss the cache
            // and load the same font twice.
            synchronized (fontMap) {
                tf = fontMap.get(filename);
                if (tf == null) {
                    AssetManager assMan = context.getAssets();
                    tf = Typeface.createFromAsset(assMan, filename);
                    if (tf != null)
                        fontMap.put(filename, tf);
                }
            }
        }

        return tf;
    }

    private static boolean isValidFontName(String filename) {
        return (filename != null) && ((filename.equals(TF_GOTHAM_TF_BOLD)) ||
                (filename.equals(TF_GOTHAM_TF_BOOK))||
                (filename.equals(TF_GOTHAM_TF_LIGHT)) ||
                (filename.equals(TF_GOTHAM_TF_MEDIUM)) ||
                (filename.equals(TF_GOTHAM_BOLD)) ||
                (filename.equals(TF_GOTHAM_BOOK))||
                (filename.equals(TF_GOTHAM_LIGHT)) ||
                (filename.equals(TF_GOTHAM_MEDIUM)));

    }

    /**
     * Returns the raw attribute string without validation, so it may be null or a name that
     * getTypeface would reject.
     */
    public static String getTypefaceNameFromAttr(Context context, AttributeSet attrs){
        String filename;
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TeslaFontLoader);
        filename = a.getString(0);
        return filename;
    }

    public static Typeface getTypefaceFromAttr(Context context, AttributeSet attrs){
        String filename;
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TeslaFontLoader);
        filename = a.getString(0);
        return getTypeface(context, filename);
    }
}
