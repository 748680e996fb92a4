/*
 * Shows cabin temperature and climate control state for one vehicle, and turns climate control on
 * or off. update() fetches climate, GUI-settings, charge and vehicle data from ITeslaService and
 * blanks the screen if any is missing. Otherwise it formats the inside temperature, sets title and
 * button text from the fan status, and passes data to the car and temperature-rocker views.
 * climateEnabled from the last update decides whether a title-button tap stops or starts
 * conditioning. Rocker changes start conditioning if it is off and then send the new temperatures.
 * Both actions end with scheduleUpdate.
 */
package com.elnotec.tesla.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elnotec.data.ChargeData;
import com.elnotec.data.ClimateData;
import com.elnotec.data.DataEnums;
import com.elnotec.data.GUISettingsData;
import com.elnotec.data.VehicleData;
import com.elnotec.service.ITeslaService;
import com.elnotec.tesla.R;
import com.elnotec.util.ConversionUtil;
import com.elnotec.views.ClimateControlCarView;
import com.elnotec.views.ClimateTempRockerView;
import com.elnotec.views.TempsChangedListener;
import com.elnotec.views.TeslaButton;
import com.elnotec.views.TeslaImageView;

public class ClimateFragment extends TeslaFragment implements TempsChangedListener {

	private static final String TAG = "ClimateFragment";
	
	/**
	 * Derived from fanStatus on each full update and false until the first one, so onClick and
	 * tempsChanged act on the state last seen, not the live state.
	 */
	private boolean climateEnabled = false;
	private TextView carTemperatureTextView;
	private ClimateControlCarView carView;
	private ClimateTempRockerView tempRockerView;
    private TeslaImageView metalBackgroundImageView;
	private boolean viewCreated = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_climate, container, false);

        carTemperatureTextView = (TextView) v.findViewById(R.id.climate_car_temp);
        carView = (ClimateControlCarView) v.findViewById(R.id.climate_car_control_view);
        tempRockerView = (ClimateTempRockerView) v.findViewById(R.id.climate_temp_rocker_view);
        metalBackgroundImageView = (TeslaImageView) v.findViewById(R.id.climate_metal_bg);
        metalBackgroundImageView.setImageBitmap(getCachedBitmap(R.drawable.curve_metal));
        tempRockerView.setTempsChangedListener(this);

        setTitleButtonWidthAndText(R.string.climate_title, 0.25f);
        setTitleButtonColor(TeslaButton.ButtonColor.BLACK_BUTTON);
        setTitleButtonBoxVisible(false);
        setTitleButtonSpinning(false);

        
        //signal that we can handle data now
        viewCreated = true;
        
        return v;
    }

	@Override
	public void onDestroy() {
		carView.cleanup();
		super.onDestroy();
	}

	@Override 
	public void onClick(View v) {
		// Both branches schedule a later update rather than refreshing now, so the title text
		// keeps its old state until that update runs.
		if (v.getId() == R.id.title_button) {
			if (climateEnabled) {
				stopConditioning();
				scheduleUpdate();
			} else {
				startConditioning();
				scheduleUpdate();
			}
		}
	}

	@Override
	public void update(final long vehicleId, final ITeslaService.Stub teslaService) {
		if (!viewCreated) {
			//don't do anything if our main view hasn't been created yet
            signalWaitingOnData();
			return;
		}
		
		super.update(vehicleId, teslaService);
				
		try {
			
			//if no teslaService, just blank the fragment out
			if (teslaService == null) {
			    blankFragment();
				return;
			}
			
			final ClimateData climateData = teslaService.getClimateData(vehicleId);
			final GUISettingsData guiSettings = teslaService.getGUISettingsData(vehicleId);
			final ChargeData chargeData = teslaService.getChargeData(vehicleId);	
			final VehicleData vehicleData = teslaService.getVehicleData(vehicleId);	
			if (climateData == null || guiSettings == null || chargeData == null || vehicleData == null 
			        || vehicleData.mobileEnabled == null || !vehicleData.mobileEnabled || !isAdded()) {
				//blank out the fragment
				blankFragment();
				return;
			}
			// The choice of unit comes from the GUI settings and decides both the format string
			// and the conversion used below.
			boolean useCelsius = (DataEnums.TemperatureUnits.defaulTemperatureUnits(guiSettings.temperatureUnits) == DataEnums.TemperatureUnits.CELSIUS);
			
			// tempInside is held in Celsius and converted only for Fahrenheit display; a null
			// value hides the temperature line instead of showing a blank.
			if (climateData.tempInside != null) {
				String fmt = getResources().getString(
					(useCelsius) ? R.string.climate_interior_temp_format_c : R.string.climate_interior_temp_format_f
                );
				String tempString = String.format(fmt, 
	                    (useCelsius) ? ConversionUtil.formatCelsius(climateData.tempInside.floatValue()) : ConversionUtil.formatFahrenheit(ConversionUtil.celsiusToFahrenheit(climateData.tempInside.floatValue()))
	            );
				carTemperatureTextView.setText(tempString);
				carTemperatureTextView.setVisibility(View.VISIBLE);
			} else {
				carTemperatureTextView.setVisibility(View.GONE);
			}
			

			setTitleButtonColor(TeslaButton.ButtonColor.BLACK_BUTTON);
			setTitleButtonText(R.string.climate_title);
			setTitleButtonBoxVisible(true);
			showTitleButton(true);
			
			// A null or zero fan status counts as off; any positive value counts as on and makes
			// the next title-button tap stop conditioning.
			climateEnabled = (climateData.fanStatus != null && climateData.fanStatus.intValue() > 0);

			if (climateEnabled) {			
				setTitleText(R.string.climate_on);		
				setTitleButtonText(R.string.climate_turn_off);	
				
			} else {		
				setTitleText(R.string.climate_off);			
				setTitleButtonText(R.string.climate_turn_on);
			}				
			
			carView.setData(climateData, vehicleData);
			tempRockerView.setData(climateData, guiSettings, vehicleId);
			signalHasData();
			
		} catch (Exception e) {
		    Log.e(TAG, "climate update", e);
		}
	}

	/**
	 * Shows the not-available message and resets the title. Hiding the button box means no start
	 * or stop can be tapped without data.
	 */
	private void blankFragment() {
	    signalWaitingOnData();
        carTemperatureTextView.setText(R.string.climate_car_not_available);				
		setTitleText(R.string.climate_title);
		setTitleButtonBoxVisible(false);
	}

	@Override
	public void tempsChanged(float driverTemp, float passengerTemp) {
		// Conditioning is started first when it is off, so changing a temperature also turns
		// climate control on before setTemps sends the new values.
		if (!climateEnabled) {
			startConditioning(); 
		}
		setTemps(driverTemp, passengerTemp);
		scheduleUpdate();
	}
	
}
