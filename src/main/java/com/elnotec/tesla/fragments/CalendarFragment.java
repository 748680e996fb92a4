/*
 * Shows a calendar screen with one big toggle switch whose on/off state is stored in the
 * "calendar.prefs" shared preferences file. onCreateView registers the fragment as the switch's
 * listener, opens the preferences and sets the switch from the stored flag, which defaults to on
 * when no value is stored. Each toggle writes the new flag under the same key and then calls
 * sendCalendar.
 */
package com.elnotec.tesla.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.elnotec.tesla.R;
import com.elnotec.util.TypefaceUtil;
import com.elnotec.views.BigSwitchToggledListener;
import com.elnotec.views.BigToggleSwitch;
import com.elnotec.views.TeslaTextView;

public class CalendarFragment extends TeslaFragment implements BigSwitchToggledListener {

	/**
	 * Assigned in onCreateView, which has to run before any toggle callback, because
	 * onBigSwitchToggled writes through it without a null check.
	 */
	private SharedPreferences prefs;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_calendar, container, false);
        
        BigToggleSwitch syncToggleSwitch = (BigToggleSwitch)v.findViewById(R.id.calendar_sync_toggle_switch);
        syncToggleSwitch.setToggledListener(this);
        
        Context appCtx = getActivity().getApplicationContext();
        Typeface gothamMedium = TypefaceUtil.getTypeface(appCtx, "fonts/Gotham-Medium.otf");
        ((TeslaTextView) v.findViewById(R.id.calendar_message_textview)).setTypeface(gothamMedium);
        
        // Mode 0 is Context.MODE_PRIVATE, and the key read on the next line is the same key
        // onBigSwitchToggled writes, so the switch reflects the last toggle.
        prefs = appCtx.getSharedPreferences("calendar.prefs", 0);
        final boolean syncOn = prefs.getBoolean("com.elnotec.service.CalendarSyncService.PREF_CALENDAR_SYNC_ENABLED", true);
        // prefs is already assigned at this point, so if setToggled notifies the listener, the
        // write in onBigSwitchToggled still has a preferences object.
        syncToggleSwitch.setToggled(syncOn);
        
        setTitleText(R.string.calendar_title);
        setTitleButtonBoxVisible(false);
        
        return v;
    }

	@Override
	public void onBigSwitchToggled(boolean toggled) {
		
		SharedPreferences.Editor e = prefs.edit();
		e.putBoolean("com.elnotec.service.CalendarSyncService.PREF_CALENDAR_SYNC_ENABLED", toggled);
		// commit writes synchronously and returns only when done, so the new flag is stored before
		// sendCalendar runs.
		e.commit();
		
		sendCalendar();
	}
}
