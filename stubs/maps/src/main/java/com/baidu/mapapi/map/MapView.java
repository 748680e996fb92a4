// Stand-in for the Baidu map SDK MapView: a plain FrameLayout holding one BaiduMap; renders nothing, turns taps and drags into marker clicks and pans.
package com.baidu.mapapi.map;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/** The host forwards onResume, onPause and onDestroy; they only keep track of the state. */
public class MapView extends FrameLayout {

    private final BaiduMap map;
    private final BaiduMapOptions options;
    private final int touchSlop;

    private boolean resumed;
    private boolean destroyed;

    private float downX;
    private float downY;
    private float lastX;
    private float lastY;
    private boolean dragging;

    public MapView(Context context, BaiduMapOptions options) {
        super(context);
        this.options = options != null ? options : new BaiduMapOptions();
        map = new BaiduMap(this);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        setClickable(true);
    }

    /** The one map of this view. */
    public final BaiduMap getMap() {
        return map;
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

    /** Stand-in accessor: between onResume and onPause. */
    public final boolean isResumed() {
        return resumed;
    }

    /** Stand-in accessor: onDestroy was called. */
    public final boolean isDestroyed() {
        return destroyed;
    }

    /** Stand-in accessor: the options the view was built with. */
    public final BaiduMapOptions getOptions() {
        return options;
    }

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
