/*
 * List adapter that lets the base adapter fill each vehicle cell and then adds notification
 * controls: it ticks the checkbox from the vehicle's subscription flag, shows a click-catch button
 * while views are disabled, and starts a spinner on the checkbox at one chosen position.
 * setViewsEnabled refreshes the list itself, while setSpinningIndex relies on a later redraw.
 */
package com.elnotec.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;

import com.elnotec.data.VehicleData;
import com.elnotec.tesla.R;

import java.util.List;
import java.util.Map;

public class NotificationVehicleDataArrayAdapter extends VehicleDataArrayAdapter {
	/**
	 * Sentinel for setSpinningIndex; it never equals a list position, so no checkbox spins.
	 */
	public final static int NOTHING_SPINNING = -999999;

    private boolean viewsEnabled = true;
	private int spinningPosition = NOTHING_SPINNING;

	public NotificationVehicleDataArrayAdapter(Context context, List<VehicleData> vehicleDataList, Map<String, Bitmap> bitmapMap) {
		super(context, R.layout.list_view_cell_vehicles, vehicleDataList, bitmapMap);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// Inflating here means the superclass always receives a non-null cell of this layout.
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.list_view_cell_vehicles, parent, false);
		}

		convertView = super.getView(position, convertView, parent);

		VehicleData data = getItem(position);
		CheckBox checkbox = null;
		// When isSubscribed is null the checked state is left alone, so a recycled cell keeps the
		// previous item's tick.
		if (data != null && data.isSubscribed != null) {
			checkbox = (CheckBox) convertView.findViewById(R.id.account_car_checkbox);
			checkbox.setChecked(data.isSubscribed);
		}

		Button clickCatchButton = (Button) convertView.findViewById(R.id.account_click_catch_button);
		setButtonVisible(viewsEnabled, clickCatchButton);

		// The layout's checkbox must be a TeslaGreenCheckBox, because it is cast to that type for
		// the spinning calls.
		checkbox = (TeslaGreenCheckBox) convertView.findViewById(R.id.account_car_checkbox);
		checkbox.setVisibility(View.VISIBLE);

		if (spinningPosition == position) {
			((TeslaGreenCheckBox) checkbox).startSpinning();
		} else {
			((TeslaGreenCheckBox) checkbox).stopSpinning();
		}

		return convertView;
	}

    @Override
    public boolean areAllItemsEnabled() {
        return viewsEnabled;
    }

	private void setButtonVisible(boolean status, Button clickCatch) {
		// The button is hidden while views are enabled and shown while they are disabled.
		if (status == true) {
			clickCatch.setVisibility(View.GONE);
		} else {
			clickCatch.setVisibility(View.VISIBLE);
		}
	}

    public void setViewsEnabled(boolean viewsEnabled) {
        this.viewsEnabled = viewsEnabled;
        notifyDataSetChanged();
    }

	/**
	 * Only stores the index and does not refresh the list; the spinner changes on the next
	 * getView.
	 */
	public void setSpinningIndex(int spinningIndex) {
		this.spinningPosition = spinningIndex;
	}
}
