/*
 * Adapts vehicle data to list cells that show a side image, a display name, a short VIN and an
 * active-or-inactive background. The caller-supplied bitmap map lets cells show images built
 * earlier instead of starting a render, and setActiveVehicleId marks which vehicle is highlighted.
 */
package com.elnotec.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.elnotec.data.VehicleData;
import com.elnotec.data.VehiclePart;
import com.elnotec.tesla.R;
import com.elnotec.util.GUIUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class VehicleDataArrayAdapter extends ArrayAdapter<VehicleData> {

    private final static String TAG = "VehicleDataArrayAdapter";
    
    private ArrayList<VehicleData> items;
    /**
     * -1 means no vehicle is active; getView compares each item's id against this to choose the
     * cell background.
     */
    private long activeVehicleId = -1;
    private Map<String, Bitmap> bitmaps;

    public VehicleDataArrayAdapter(Context context, int textViewResourceId, List<VehicleData> objects, Map<String, Bitmap> bitmaps) {
        super(context, textViewResourceId, objects);
        // The list must really be an ArrayList or this cast throws ClassCastException; getView
        // reads its items from this same list.
        this.items = (ArrayList<VehicleData>) objects;
        this.bitmaps = bitmaps;
    }
    
    public void setActiveVehicleId(long vid) {
        activeVehicleId = vid;
        // Refreshes every visible cell so the highlight moves to the new vehicle.
        notifyDataSetChanged();
    }
    
    /**
     * Linear scan by id that returns -1 when nothing matches, which is the usual result while
     * activeVehicleId is still -1.
     */
    public int getActivePosition() {    	
        for (int i = 0; i < getCount(); i++) {
        	if (getItem(i).id == activeVehicleId)
        		return i;
        }
        return -1;
    }    
    
    @Override
    public View getView(int position, View v, ViewGroup parent) {
        // Only inflate when there is no recycled cell; a reused cell has all of its views reset
        // below.
        if (v == null) {
            LayoutInflater vi;
            vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.list_view_cell_vehicles, parent, false);
        }

        VehicleData vd = items.get(position);
        if (vd != null) {
            TextView vinTextView = (TextView)v.findViewById(R.id.car_vin_text_view);
            TextView displayNameTextView = (TextView)v.findViewById(R.id.car_name_text_view);
            VehicleAccountsImageView carImageView = (VehicleAccountsImageView)v.findViewById(R.id.account_car_image);
            View bgLayout = (View)v.findViewById(R.id.vehicle_list_view_cell_bg);

            Bitmap sideView = null;
            
            // Looks up a prebuilt bitmap by the same name the side-view renderer saves under; a
            // hit is shown directly, while a miss or a null map makes the image view render.
            if (bitmaps != null) {
            	sideView = bitmaps.get(VehiclePart.getSideViewFullStateSaveName(vd));
            }
            
            carImageView.setVehicleData(vd, sideView);

            if (bgLayout != null) {
                if (vd.id == activeVehicleId) {
                    bgLayout.setBackgroundDrawable(getContext().getResources().getDrawable(R.drawable.account_car_button_active));
                } else {
                    bgLayout.setBackgroundDrawable(getContext().getResources().getDrawable(R.drawable.car_list_item));
                }
            }

            String shortVIN = vd.getShortVIN();
            String displayName = vd.displayName;
            // An empty name, or one that only repeats the short VIN, falls back to a resource
            // string chosen by the "car" key and whether the car is a Model X.
            if (displayName == null || displayName.length() == 0 || displayName.equals(shortVIN)) {
                displayNameTextView.setText(GUIUtil.getStringResourceIdentifier("car", !vd.isModelX(), getContext().getResources()));
            } else {
                displayNameTextView.setText(displayName);
            }
            vinTextView.setText(shortVIN);
        } else {
            Log.w(TAG, "Vehicle data is null!");
        }

        // Measure the cell at the full list width with unconstrained height.
        v.measure(View.MeasureSpec.makeMeasureSpec(parent.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

        return v;
    }
}
