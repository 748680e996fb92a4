/*
 * A composite button inflated from a layout: a plain Button fills the area, and a
 * TeslaGreenCheckBox and a TeslaTextView sit with it inside a linear layout. Styled attributes
 * choose the background for a single, top, middle or bottom position, with extra padding for top
 * and bottom, and give the label text. Check and spinning state live only in the checkbox, and the
 * public methods forward to it. Clicks on either child come back to this container, which toggles
 * the checkbox and reports the click to one weakly held listener with the container as the source.
 */
package com.elnotec.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import com.elnotec.tesla.R;
import com.elnotec.util.TypefaceUtil;

import java.lang.ref.WeakReference;

/**
 * A button which contains a @TeslaGreenCheckBox and a @TeslaTextView;  the combined button
 * exposes a stateful API similar to a regular @Button.
 */
public class TeslaFieldButton extends FrameLayout implements View.OnClickListener {

    private final static String TAG = "TeslaFieldButton";

    private Button button;
    private TeslaGreenCheckBox checkBox;
    /**
     * Held weakly, so the caller must keep its own reference or clicks stop being reported.
     */
    private WeakReference<OnClickListener> listenerRef;
    /**
     * Starts false as a field default and is set only by setEnabled, so clicks and presses are
     * ignored until setEnabled(true) is called.
     */
    private boolean enabled;

    public TeslaFieldButton(Context context) {
        super(context);
        init(context, null, 0);
    }

    public TeslaFieldButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public TeslaFieldButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    private void init(Context context, AttributeSet attrs, int defStyle) {
        Context appContext = context.getApplicationContext();

        // Passing this as the root attaches the inflated children to this frame, and the returned
        // view is this frame.
        View view = inflate(context, R.layout.view_tesla_field_button, this);

        button = (Button)view.findViewById(R.id.fieldbutton_button);
        checkBox = (TeslaGreenCheckBox)view.findViewById(R.id.fieldbutton_checkbox);
        TeslaTextView textView = (TeslaTextView)view.findViewById(R.id.fieldbutton_textview);

        // The layout editor gets a different font asset from the running app.
        if (isInEditMode()) {
            Typeface tf = TypefaceUtil.getTypeface(appContext, "fonts/Gotham-Book.otf");
            textView.setTypeface(tf);
        }
        else {
            Typeface tf = TypefaceUtil.getTypeface(appContext, "fonts/Gotham-Light.otf");
            textView.setTypeface(tf);
        }

        // Index 0 of the styleable holds the label text and index 1 holds the position mode, which
        // defaults to 3, the single style.
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.TeslaFieldButton, defStyle, 0);
        try {
            float d = getResources().getDisplayMetrics().density;
            View linearLayout = view.findViewById(R.id.fieldbutton_linearlayout);
            // position of the button within a group: 0 top, 1 bottom, 2 middle, otherwise single
            int mode = a.getInt(1, 3);
            switch (mode) {
                default:
                case 3:
                    button.setBackgroundResource(R.drawable.field_button_bg_single);
                    break;
                case 0:
                    button.setBackgroundResource(R.drawable.field_button_bg_top);

                    // Padding is converted from dp with rounding. At density 2.0 the top padding
                    // grows by (int)(6 + 0.5) = 6 px; the bottom case adds (int)(14 + 0.5) = 14
                    // px.
                    linearLayout.setPadding(
                            linearLayout.getPaddingLeft(),
                            linearLayout.getPaddingTop() + ((int) ((3 * d) + 0.5f)),
                            linearLayout.getPaddingRight(),
                            linearLayout.getPaddingBottom());
                    break;
                case 1:
                    button.setBackgroundResource(R.drawable.field_button_bg_bottom);

                    linearLayout.setPadding(
                            linearLayout.getPaddingLeft(),
                            linearLayout.getPaddingTop(),
                            linearLayout.getPaddingRight(),
                            linearLayout.getPaddingBottom() + ((int) ((7 * d) + 0.5f)));
                    break;
                case 2:
                    button.setBackgroundResource(R.drawable.field_button_bg_middle);
                    break;
            }
            String text = a.getString(0);
            textView.setText(text);
        } catch (Exception e) {
            // A failure while reading attributes is only logged, leaving the button with whatever
            // it had; the finally block still recycles the array.
            Log.e(TAG, "init", e);
        } finally {
            a.recycle();
        }
    }

    public void toggle() {
        checkBox.toggle();
    }

    public void setChecked(boolean checked) {
        checkBox.setChecked(checked);
    }

    public boolean isChecked() {
        return checkBox.isChecked();
    }

    /**
     * INVISIBLE keeps the checkbox's space in the layout, so the label does not shift.
     */
    public void setVisible(boolean visible) {
        if (visible) {
            checkBox.setVisibility(View.VISIBLE);
        }
        else {
            checkBox.setVisibility(View.INVISIBLE);
        }
    }

    public void startSpinning() {
        checkBox.startSpinning();
    }

    public void stopSpinning() {
        checkBox.stopSpinning();
    }

    public boolean isSpinning() {
        return checkBox.isSpinning();
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Only the inner button and the flag change; the frame's own enabled state is left as it
        // was.
        button.setEnabled(enabled);
        this.enabled = enabled;
    }

    @Override
    public void setOnClickListener(OnClickListener l) {
        // Both children report to this container, so the caller's listener is reached only through
        // onClick below.
        listenerRef = new WeakReference<OnClickListener>(l);
        button.setOnClickListener(this);
        checkBox.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (enabled) {
            // A click from the plain button toggles the checkbox once; for a click on the checkbox
            // itself a second toggle follows.
            checkBox.toggle();
            // the checkbox already toggled itself when clicked directly
            if (v.getId() == checkBox.getId()) {
                checkBox.toggle();
            }
            // The listener receives this container, not the child that was clicked.
            if (listenerRef != null) {
                OnClickListener l = listenerRef.get();
                if (l != null) {
                    l.onClick(this);
                }
            }
        }
    }

    // ignore press state while disabled
    @Override
    public void setPressed(boolean pressed) {
        // Press feedback on the frame is dropped while the enabled flag is false.
        if (enabled) {
            super.setPressed(pressed);
        }
    }

}
