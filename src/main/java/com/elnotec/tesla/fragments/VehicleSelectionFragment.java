/*
 * Lists the account's vehicles, each with a side-view bitmap, highlights the current one and
 * reports a tapped vehicle to a registered listener. updateListView runs once from onCreateView:
 * it fetches the vehicles from the service, sorts them by short VIN in debug builds, fills a
 * bitmap cache, then builds the adapter and scrolls to the active vehicle. The cache lives on the
 * fragment, so bitmaps survive a recreated view. A tap marks the vehicle active in the adapter,
 * then hands it to the callback as a one-element list; scrolling only refreshes the interaction
 * time.
 */
package com.elnotec.tesla.fragments;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.elnotec.data.VehicleData;
import com.elnotec.data.VehiclePart;
import com.elnotec.service.ITeslaService;
import com.elnotec.tesla.R;
import com.elnotec.util.BuildUtils;
import com.elnotec.views.TeslaImageView;
import com.elnotec.views.VehicleAccountsImageView;
import com.elnotec.views.VehicleDataArrayAdapter;
import com.elnotec.views.VehiclePartFactory;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class VehicleSelectionFragment extends TeslaFragment
        implements AbsListView.OnScrollListener, AdapterView.OnItemClickListener {

    public static String TAG = "VehicleSelectionFragment";

    /**
     * Passed to setTitleFontPercent: 0.025 means 2.5 percent.
     */
    public static final float FRENCH_TITLE_FONT_PERCENT = 0.025f; //2.5%

    /**
     * Receives a list, though onItemClick always passes exactly one vehicle.
     */
    public interface OnVehiclesSelectedListener {
        public void onVehiclesSelected(List<VehicleData> selectedVehicles);
    }

    private OnVehiclesSelectedListener mCallback = null;
    private ListView mListView;
    private VehicleDataArrayAdapter mListAdapter;
    /**
     * Keyed by the side-view save name, so vehicles that share a name share one bitmap, loaded
     * once.
     */
    private Map<String, Bitmap> mBitmaps = null;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,  Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_vehicleselection, container, false);
        mListView = (ListView)v.findViewById(android.R.id.list);
        mListView.setOnScrollListener(this);
        mListView.setOnItemClickListener(this);
        setTitleText(R.string.vehicleselect_title);
        // Locale.equals compares language, country and variant, so only the France French locale
        // matches, not other French-speaking regions.
        if (getResources().getConfiguration().locale.equals(Locale.FRANCE)) {
            setTitleFontPercent(FRENCH_TITLE_FONT_PERCENT);
        }
        setTitleButtonBoxVisible(false);

        updateListView();

        return v;
    }

    public void setOnVehiclesSelectedListener(OnVehiclesSelectedListener callback) {
        mCallback = callback;
    }

    private void updateListView() {
        // With no service, no adapter is set and the list stays empty.
        ITeslaService.Stub service = getTeslaService();
        if (service != null) {
            try {
                long activeId = getCurrentVehicleId();

                // Get all of our vehicles
                List<VehicleData> data  = service.getVehicles();

                //In debug builds, sort the vehicles by short VIN unless customer functionality is in use.
                if (BuildUtils.isDebug(getTeslaActivity()) && !BuildUtils.shouldUseCustomerFunctionality()) {
                    // Case-insensitive, so "ab12" sorts before "AC01"; the list returned by the
                    // service is sorted in place.
                    Collections.sort(data, new Comparator<VehicleData>() {
                        @Override
                        public int compare(VehicleData lhs, VehicleData rhs) {
                            return lhs.getShortVIN().compareToIgnoreCase(rhs.getShortVIN());
                        }
                    });
                }
                
                if(mBitmaps == null){
                    mBitmaps = new HashMap<String, Bitmap>();
                }
                
                //Now create bitmaps for all the cars that need them
                InputStream bmpStrea = null;
                // The same options are used for every decode and render in this loop.
                BitmapFactory.Options bmpOptions = TeslaImageView.getStandardBitmapOptions(-1);
                for(VehicleData d:data){
                    String pname = VehiclePart.getSideViewFullStateSaveName( d );
                    // Only names not yet cached are loaded, so repeated calls reuse earlier
                    // bitmaps.
                    if(!mBitmaps.containsKey(pname)){
                        bmpStrea = VehiclePartFactory.inputForPartName( pname, getTeslaActivity() );
                        Bitmap bmp;
                        // A stored image stream is preferred; without one, the side view is
                        // rendered from the vehicle data.
                        if(bmpStrea != null){
                            bmp = BitmapFactory.decodeStream(bmpStrea, null, bmpOptions);
                        }else{
                            bmp = VehicleAccountsImageView.renderSideView(d, bmpOptions,getTeslaActivity());
                        }
                        mBitmaps.put( pname, bmp);
                    }

                }

                mListAdapter = new VehicleDataArrayAdapter(getActivity(), R.layout.list_view_cell_vehicles, data, mBitmaps);
                //Set the current car
                mListAdapter.setActiveVehicleId(activeId);
                mListView.setAdapter(mListAdapter);
                // -1 means the active vehicle is not in the list, and the list is then left at the
                // top.
                int position = mListAdapter.getActivePosition();
                if (position != -1) {
                    mListView.setSelection(position);
                }
            } catch (Exception e) {
                Log.e(TAG, "updateListView", e);
            }
        }
    }

    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        VehicleData vd = (VehicleData)mListView.getItemAtPosition(position);

        if (vd != null) {
            // Marks the vehicle active before the callback runs, even when no callback is
            // registered.
            mListAdapter.setActiveVehicleId(vd.id);

            if (mCallback != null) {
                ArrayList<VehicleData> data = new ArrayList<VehicleData>();
                data.add(vd);
                mCallback.onVehiclesSelected(data);
            }
        }
    }

    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Called when scrolling starts and stops; both count as user interaction.
        updateLastInteractionDate();
    }

    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }
}
