package com.elnotec.views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.location.Address;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.elnotec.data.DataEnums;
import com.elnotec.tesla.R;
import com.elnotec.util.GUIUtil;
import com.elnotec.util.PercentLayoutCalculatedParams;
import com.elnotec.util.PercentLayoutParams;
import com.elnotec.util.PercentLayoutUtil;

import java.util.Locale;

// overlay view showing the car's address, gear and the horn and lights button.
public class CarStatusOverlayView extends TeslaRelativeLayout {
    // window view aspect ratio (value of height divided by width) for DRIVE
    private static final float DRIVE_ASPECT = 0.30877742f;

    // window view aspect ratio (value of height divided by width) for PARK
    private static final float PARK_ASPECT = 0.45768026f;

    /**
     * Given in dp and multiplied by the screen density in setMarkerPosition. At density 2 it is
     * 236 px.
     */
    private static final int CENTER_OFFSET = 118;

    private PercentLayoutParams layoutParams = null;

    private TeslaImageView backgroundImage;
    private TeslaImageView gearCircleImage;
    private TeslaTextView addressFirstLineText;
    private TeslaTextView addressSecondLineText;
    private TeslaTextView gearText;
    private Button hornAndLightsButton;

    private DataEnums.ShiftState currentShiftState;

    // constructor
    public CarStatusOverlayView(final Context context) {
        super(context);
        init(context, null);
    }

    // constructor
    public CarStatusOverlayView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    // constructor
    public CarStatusOverlayView(
            final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    @SuppressWarnings("unused")
    private void init(final Context context, final AttributeSet attrs) {
        layoutParams = PercentLayoutUtil.readParameters(getContext(), attrs);

        final LayoutInflater inflater = (LayoutInflater)
            getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // attachToRoot is true, so the inflated children become children of this view and
        // findViewById finds them.
        inflater.inflate(R.layout.overlay_car_status, this, true);

        addressFirstLineText = (TeslaTextView) findViewById(R.id.status_overlay_addr_first);
        addressSecondLineText = (TeslaTextView) findViewById(R.id.status_overlay_addr_second);
        gearText = (TeslaTextView) findViewById(R.id.status_overlay_gear_text);
        gearCircleImage = (TeslaImageView) findViewById(R.id.status_overlay_gear_circle);
        backgroundImage = (TeslaImageView) findViewById(R.id.status_overlay_bg_image);
        hornAndLightsButton = (TeslaButton) findViewById(R.id.status_overlay_horn_lights_button);

        addressFirstLineText.setSingleLine();
        addressSecondLineText.setSingleLine();

        gearCircleImage.setPureDrawable(R.drawable.location_popup_circle);

        // Null so that the first non-null setShiftState always applies its layout.
        currentShiftState = null;
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        final PercentLayoutCalculatedParams params =
            PercentLayoutUtil.calcParameters(this, layoutParams);

        // our percent layout has determined the width and height of our view
        // use those numbers with the MeasureSpec.makeMeasureSpec to determine
        // the EXACTLY width/height measure specifications
        int usedWidthMeasureSpec = widthMeasureSpec;
        if (params.hasViewWidth()) {
            usedWidthMeasureSpec =
                MeasureSpec.makeMeasureSpec(params.viewWidth, MeasureSpec.EXACTLY);
        }

        int usedHeightMeasureSpec = heightMeasureSpec;
        if (params.hasViewHeight()) {
            usedHeightMeasureSpec =
                MeasureSpec.makeMeasureSpec(params.viewHeight, MeasureSpec.EXACTLY);
        }
        super.onMeasure(usedWidthMeasureSpec, usedHeightMeasureSpec);

        // assume the calculated view size is correct (forget checking with default super behavior)
        final int calcWidth = params.hasViewWidth() ? params.viewWidth : getMeasuredWidth();
        final int calcHeight = params.hasViewHeight() ? params.viewHeight : getMeasuredHeight();
        setMeasuredDimension(calcWidth, calcHeight);

        // set the margins based on the calculated values
        PercentLayoutUtil.setMargins(getLayoutParams(), params);

        // set the padding based on the calculated values
        PercentLayoutUtil.setPadding(this, params);
    }

    /**
     * Sets the address to be displayed on the view. Splits the address into 2 lines and sets the
     * values in the TextViews.
     *
     * @param address
     * @param countryConfig - used to determine the address format
     */
    public void setAddress(
            final Address address,
            final DataEnums.CountryConfig countryConfig,
            final Locale phoneLocale) {
        final String[] addressLines = GUIUtil.formatAddress(address, countryConfig);
        // Relies on formatAddress returning at least two lines.
        addressFirstLineText.setText(addressLines[0]);
        addressSecondLineText.setText(addressLines[1]);
    }

    /**
     * Controls the visual representation of the view based on the current DataEnums.ShiftState
     * of the car.
     *
     * @param state - the DataEnums.ShiftState of the car
     */
    public void setShiftState(final DataEnums.ShiftState state) {
        // if the shift state is null, do nothing and return
        if (state == null) {
            return;
        }

        // Repeating the same state does nothing.
        if (currentShiftState != state) {
            gearText.setText(state.getUIGearLetter());
            // UNKNOWN is treated like PARK: the horn and lights button is shown and the taller
            // layout is used.
            final boolean parked =
                state == DataEnums.ShiftState.PARK || state == DataEnums.ShiftState.UNKNOWN;

            hornAndLightsButton.setVisibility(parked == true ? View.VISIBLE : View.GONE);
            // Changes the params read in init. calcParameters uses them on the next measure pass.
            // With width 320, the height is about 146 in park and 99 in drive.
            layoutParams.viewDimension.aspectRatio = parked ? PARK_ASPECT : DRIVE_ASPECT;

            // change the background image to either the park or drive version
            backgroundImage.setPureDrawable(parked ?
                R.drawable.location_popup_bg : R.drawable.location_popup_sm_bg);

            backgroundImage.setAspectRatio(parked ? PARK_ASPECT : DRIVE_ASPECT);

            currentShiftState = state;
            invalidate();
        }
    }

    /**
     * Places the view so that the bottom center of the view corresponds to the X and Y coordinates
     * passed in. If the given point is null, the method returns and the view is not moved.
     *
     * @param markerPosition - a Point object containing the X and Y coordinates that the call
     *   assumes are in pixels.
     */
    public void setMarkerPosition(final Point markerPosition) {
        if (markerPosition != null) {
            final Resources r = getResources();
            final DisplayMetrics dm = r.getDisplayMetrics();
            final float density = dm.density;
            // This is 0 before the first layout, which would put the view's top edge on the
            // marker.
            final int height = getHeight();

            // The bottom edge lands on the marker's y. The point CENTER_OFFSET dp from the left
            // edge lands on its x; at density 1.5 that is 177 px.
            setX(markerPosition.x - Math.round(CENTER_OFFSET * density));
            setY(markerPosition.y - height);
        }
    }

    /**
     * Enables or disables the Horn and Lights button.
     * 
     * @param enabled
     */
    public void setHornAndLightsButtonEnabled(final boolean enabled) {
        hornAndLightsButton.setEnabled(enabled);
    }

    /**
     * Sets a listener will be invoked when the Horn and Lights button is clicked.
     * 
     * @param listener
     */
    public void setHornAndLightsListener(final OnClickListener listener) {
        hornAndLightsButton.setOnClickListener(listener);
    }
}
