/*
 * Lists the account's vehicles with side-view images and lets the user choose which ones send
 * notifications. updateListView builds the adapter from the service's vehicles and a bitmap cache.
 * onItemClick flips the chosen vehicle's subscription, locks the list and sends the ids of all
 * subscribed vehicles. serviceCallResult then settles the checkbox and unlocks the list when the
 * subscription result arrives. Vehicle sync results rebuild the list only while no subscription
 * request is pending.
 */
package com.elnotec.tesla.fragments;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.elnotec.data.OperationResultData;
import com.elnotec.data.VehicleData;
import com.elnotec.data.VehiclePart;
import com.elnotec.service.ITeslaService;
import com.elnotec.tesla.R;
import com.elnotec.views.NotificationVehicleDataArrayAdapter;
import com.elnotec.views.TeslaGreenCheckBox;
import com.elnotec.views.TeslaImageView;
import com.elnotec.views.VehicleAccountsImageView;
import com.elnotec.views.VehiclePartFactory;

import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NotificationsVehicleSelectionFragment extends TeslaFragment implements AdapterView.OnItemClickListener {

	public static String TAG = "NotificationsVehicleSelectionFragment";

	/**
	 * Side-view images keyed by their save name and kept for the fragment's lifetime, so each
	 * image is loaded or rendered once and reused when the list is rebuilt.
	 */
	private Map<String, Bitmap> bitmaps;
	private ListView listView;
	private NotificationVehicleDataArrayAdapter listAdapter;
	private boolean commandSending;
	/**
	 * The row checkbox and vehicle from the last click, which serviceCallResult uses to apply or
	 * undo that click.
	 */
	private TeslaGreenCheckBox currentCheckBox;
	private VehicleData currentVehicle;
	
	public NotificationsVehicleSelectionFragment()
	{
		super();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) 
	{
		View v = inflater.inflate(R.layout.fragment_notifications_vehicle_selection, container, false);
		listView = (ListView) v.findViewById(android.R.id.list);
		listView.setOnItemClickListener(this);
		setTitleText(R.string.notifications_vehicle_selection_header);
		updateListView();
		return v;
	}

	private void updateListView() 
	{
		ITeslaService.Stub teslaService = getTeslaService();
		// Without a bound service, the list stays as it was.
		if(teslaService != null)
		{
			try
			{
				List<VehicleData> vehicles = teslaService.getVehicles();
				if(bitmaps == null)
				{
					bitmaps = new HashMap<String, Bitmap>();
				}
				BitmapFactory.Options bmpOptions = TeslaImageView.getStandardBitmapOptions(-1);				
				for(VehicleData vehicle : vehicles)
				{
					String path = VehiclePart.getSideViewFullStateSaveName(vehicle);
					// Vehicles that share a save name also share one bitmap.
					if(!bitmaps.containsKey(path))
					{
						Bitmap result;
						InputStream inputStream = VehiclePartFactory.inputForPartName(path, getTeslaActivity());
						// A saved image is preferred, and rendering is done only when none can be
						// opened.
						if(inputStream != null)
						{
							result = BitmapFactory.decodeStream(inputStream, null, bmpOptions);
						}
						else
						{
							// no saved image for this vehicle, render one
							result = VehicleAccountsImageView.renderSideView(vehicle, bmpOptions, getTeslaActivity());
						}
						bitmaps.put(path, result);
					}
				}
				
				// A new adapter replaces the old one on every call, built from the current vehicle
				// list and the whole bitmap cache.
				listAdapter = new NotificationVehicleDataArrayAdapter(getActivity(), vehicles, bitmaps);
				listView.setAdapter(listAdapter);
			}
			catch (Exception e)
			{
				// Any failure, remote or while loading images, is only logged and leaves the
				// previous adapter on the list view.
				Log.e(TAG, "updateListView", e);
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) 
	{
		// Taken from the clicked row view, so the result handler toggles the checkbox of that
		// exact row.
		currentCheckBox = (TeslaGreenCheckBox)v.findViewById(R.id.account_car_checkbox);
		listAdapter.setSpinningIndex(position);
		// The list stays locked until the subscription result arrives, so only one click is in
		// flight at a time.
		setListViewClickable(false);
		VehicleData selectedVehicle = (VehicleData) listView.getItemAtPosition(position);
		currentVehicle = selectedVehicle;

		if(selectedVehicle != null)
		{
			// The model flips now, but the checkbox only toggles when the result arrives, and a
			// failed result flips the model back.
			selectedVehicle.isSubscribed = !selectedVehicle.isSubscribed;
		}
		
		// Two passes size the array exactly. With three vehicles whose flags after the flip are
		// true, false, true, count is 2 and the array holds the first and third ids in list order.
		int count = 0;
		for (int i = 0; i < listAdapter.getCount(); i++) 
		{
			if(listAdapter.getItem(i).isSubscribed)
			{
				count++;	
			}
		}
		
		long[] subscribedVehicles = new long[count];
		int current= 0;
		
		for (int i = 0; i < listAdapter.getCount(); i++) 
		{
			VehicleData vd = listAdapter.getItem(i);
			
			if(vd.isSubscribed)
			{
				subscribedVehicles[current] = vd.id;
				current++;
			}
		}
		
		// Set before sending, so sync results that arrive meanwhile do not rebuild the list under
		// the pending click.
		commandSending = true;
		setNotificationVehicleSubscriptions(subscribedVehicles);
	}

	@Override
	public void serviceCallResult(String action, OperationResultData resultData) 
	{
		if("com.elnotec.service.TeslaService.setnotificationsubscriptionsresult".equals(action))
		{
			commandSending = false;
			// Toggled on success, which matches the model flip already made in onItemClick. A
			// failed request leaves the server's list as it was, so the flip is undone.
			if (resultData != null && resultData.resultType == OperationResultData.ResultType.OK) {
				currentCheckBox.toggle();
			} else if (currentVehicle != null) {
				currentVehicle.isSubscribed = !currentVehicle.isSubscribed;
			}
			// no row spinning any more
			listAdapter.setSpinningIndex(-999999);
			setListViewClickable(true);
		}
		else if(!commandSending)
		{
			// Vehicle sync results are ignored while a subscription request is pending.
			if("com.elnotec.service.TeslaService.vehiclestatesyncresult".equals(action))
			{
				updateListView();
			}
		}
	}

	private void setListViewClickable(boolean enabled)
	{
		listAdapter.setViewsEnabled(enabled);
	}
}
