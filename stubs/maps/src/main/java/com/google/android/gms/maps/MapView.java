// Stand-in for the Google Play services maps MapView: a plain FrameLayout holding one GoogleMap; renders nothing, turns taps and drags into marker clicks and pans.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * The host forwards its lifecycle calls here. {@link #onSaveInstanceState(Bundle)} stores the
 * camera and map type, {@link #onCreate(Bundle)} restores them; the other lifecycle calls only
 * keep track of the state.
 */
public class MapView extends FrameLayout {

    private static final String STATE_KEY = "MapViewStandIn.state";

    private final GoogleMap map;
    private final int touchSlop;

    private boolean created;
    private boolean resumed;
    private boolean destroyed;

    private float downX;
    private float downY;
    private float lastX;
    private float lastY;
    private boolean dragging;

    public MapView(Context context) {
        super(context);
        map = new GoogleMap(this);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        setClickable(true);
    }

    /** The one map of this view. */
    public final GoogleMap getMap() {
        return map;
    }

    // ---------------------------------------------------------------- lifecycle

    public final void onCreate(Bundle savedInstanceState) {
        created = true;
        destroyed = false;
        if (savedInstanceState != null) {
            Bundle state = savedInstanceState.getBundle(STATE_KEY);
            if (state != null) {
                map.restoreState(state);
            }
        }
    }

    public final void onResume() {
        resumed = true;
    }

    public final void onPause() {
        resumed = false;
    }

    public final void onDestroy() {
        resumed = false;
        destroyed = true;
        map.shutdown();
    }

    public final void onLowMemory() {
        // nothing is cached
    }

    public final void onSaveInstanceState(Bundle outState) {
        if (outState == null) {
            return;
        }
        Bundle state = new Bundle();
        map.saveState(state);
        outState.putBundle(STATE_KEY, state);
    }

    /** Stand-in accessor: onCreate was called and onDestroy was not. */
    public final boolean isCreated() {
        return created && !destroyed;
    }

    /** Stand-in accessor: between onResume and onPause. */
    public final boolean isResumed() {
        return resumed;
    }

    // ---------------------------------------------------------------- view

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w > 0 && h > 0) {
            map.onViewSizeChanged();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = event.getX();
                downY = lastY = event.getY();
                dragging = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && (Math.abs(event.getX() - downX) > touchSlop
                        || Math.abs(event.getY() - downY) > touchSlop)) {
                    dragging = true;
                }
                if (dragging) {
                    map.onPan(event.getX() - lastX, event.getY() - lastY);
                    lastX = event.getX();
                    lastY = event.getY();
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (!dragging) {
                    map.onTap(event.getX(), event.getY());
                    performClick();
                }
                dragging = false;
                return true;
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                return true;
            default:
                return true;
        }
    }
}
