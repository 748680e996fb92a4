// Stand-in for the Google Play services maps MapView: a plain FrameLayout holding one GoogleMap; renders nothing.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.widget.FrameLayout;

/** The host forwards its lifecycle calls here; only onDestroy does anything (drops pending notices). */
public class MapView extends FrameLayout {

    private final GoogleMap map;

    public MapView(Context context) {
        super(context);
        map = new GoogleMap(this);
    }

    public final GoogleMap getMap() {
        return map;
    }

    /**
     * Does nothing here, while the real MapView must get onCreate before it can show a map.
     */
    public final void onCreate(Bundle savedInstanceState) {
    }

    public final void onResume() {
    }

    public final void onPause() {
    }

    public final void onDestroy() {
        map.shutdown();
    }

    public final void onLowMemory() {
    }

    public final void onSaveInstanceState(Bundle outState) {
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w > 0 && h > 0) {
            map.onViewSizeChanged();
        }
    }
}
