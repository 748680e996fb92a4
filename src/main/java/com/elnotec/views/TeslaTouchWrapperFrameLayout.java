/*
 * A FrameLayout that offers every touch event to an optional listener before the normal dispatch
 * to its children. When the listener returns true, the event stops there; otherwise the frame
 * dispatches it as usual.
 */
package com.elnotec.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * Wraps any view with a custom listener for touches.
 *
 */
public class TeslaTouchWrapperFrameLayout extends FrameLayout {


    // -----------------------------------------
    // -------------- LISTENER DEF -------------
    // -----------------------------------------
    public interface TouchWrapperListener {
        /**
         * Return true to consume the event, so neither this frame nor its children handle it.
         */
        boolean onTouchWrapperEvent(MotionEvent event);
    }

    // -----------------------------------------
    // -------------- MEMBERS ------------------
    // -----------------------------------------
    private TouchWrapperListener listener;

    // -----------------------------------------
    // -------------- CONSTRUCTORS -------------
    // -----------------------------------------
    public TeslaTouchWrapperFrameLayout(Context context) {
        super(context);
        init();
    }

    public TeslaTouchWrapperFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TeslaTouchWrapperFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        listener = null;
    }

    // -----------------------------------------
    // -------------- FUNCTIONS ----------------
    // -----------------------------------------
    public void setListener(TouchWrapperListener listener) {
        this.listener = listener;
    }

    // -----------------------------------------
    // -------------- OVERRIDES ----------------
    // -----------------------------------------
    @Override
    public boolean dispatchTouchEvent(MotionEvent motionEvent) {
        // The listener sees each event of a gesture, down, moves and up, so consuming a down event
        // keeps the children from seeing that gesture's start.
        if (listener != null && listener.onTouchWrapperEvent(motionEvent)) {
            return true;
        } else {
            // With no listener, or a false return, dispatch is exactly FrameLayout's.
            return super.dispatchTouchEvent(motionEvent);
        }
    }
}
