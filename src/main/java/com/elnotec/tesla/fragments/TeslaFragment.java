package com.elnotec.tesla.fragments;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.RemoteException;
import android.os.Vibrator;
import android.util.Log;
import android.view.View;

import com.elnotec.data.DataEnums;
import com.elnotec.data.OperationResultData;
import com.elnotec.data.ReferralData;
import com.elnotec.data.VehicleData;
import com.elnotec.service.ITeslaService;
import com.elnotec.tesla.TeslaActivity;
import com.elnotec.util.GUIUtil;
import com.elnotec.util.LocationUtil;
import com.elnotec.views.TeslaButton;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Common methods and behavior for TESLA specific Fragments.
 *
 */
public class TeslaFragment extends Fragment implements View.OnClickListener {
    /**
     * Log tag shared by every subclass, so their errors appear under this name.
     */
    private static final String TAG = "TeslaFragment";
    /**
     * Both fields are set together in startAutoparkStateUpdateCheck(). A non-null executor is the
     * marker that this fragment is polling.
     */
    private ScheduledFuture<?> autoparkStateCheckTask;
    private ScheduledThreadPoolExecutor autoparkStateCheckExecutor;

    /**
     * Switch to the autopark tab if the vehicle is autoparking, and start or stop the periodic
     * autopark state check depending on the fragment.
     * @param vehicleId the ID to update.
     * @param teslaService the service to query
     */
    public void update(long vehicleId, ITeslaService.Stub teslaService){
        // Only these fragment types query the service here; any other subclass skips straight to
        // starting or stopping its own autopark check below.
        if(this instanceof HomeFragment || this instanceof ControlsFragment || this instanceof ChargeFragment || this instanceof ClimateFragment || this instanceof LocationFragment || this instanceof AutoparkFragment){
            // The autopark fragment never redirects to its own tab.
            boolean autoparkFragmentActive = (this instanceof AutoparkFragment);
            if(teslaService != null){
                try{
                    VehicleData vehicleData = teslaService.getVehicleData(vehicleId);
                    teslaService.getDriveData(vehicleId);
                    if(!autoparkFragmentActive && vehicleData != null){
                        // Forward, reverse and PANIC all count as an autopark in progress and pull
                        // the UI to the autopark tab. Any other state leaves the current tab
                        // alone.
                        if(vehicleData.getAutoparkState() == DataEnums.AutoparkState.ACTIVE_FORWARD || vehicleData.getAutoparkState() == DataEnums.AutoparkState.ACTIVE_REVERSE || vehicleData.getAutoparkState() == DataEnums.AutoparkState.PANIC){
                            getTeslaActivity().setAutoparkTab();
                        }
                    }
                } catch (RemoteException e) {
                    Log.e(TAG, "update", e);
                }
            }
        }
        // Only HomeFragment runs the periodic autopark check. Any other fragment stops its own
        // check on update. Each fragment instance owns its own executor, so this never stops a
        // check started by a different fragment.
        if (this instanceof HomeFragment){
            startAutoparkStateUpdateCheck();
        } else {
            stopAutoparkStateUpdateCheck();
        }
    }

    /**
     * Result from a sevice call.
     * @param call command called
     * @param result result of the operation
     */
    public void serviceCallResult(String call, OperationResultData result){
    }

    /**
     * Some events should prevent the automatic update of vehicle data.  Marking an interaction
     * from a given fragment should allow server updates to not overwrite vehicle data.
     *
     */
    protected void updateLastInteractionDate() {
        TeslaActivity ta = getTeslaActivity();
        // Without an activity, the interaction is not recorded.
        if(ta != null) {
            ta.updateLastInteractionDate();
        }
    }

    /**
     * Convenience routine to get the TESLA specific activity.
     *
     * @return the current Activity
     */
    protected TeslaActivity getTeslaActivity() {
        TeslaActivity ta = null;
        try {
            // Returns null when the fragment is detached. The cast failing is logged and also
            // yields null, so every caller must handle null.
            ta = (TeslaActivity) getActivity();
        } catch(Exception e) {
            Log.e(TAG, "getTeslaActivity", e);
        }
        return ta;
    }

    /**
     * Convenience routine to get the LocationUtil instance that is used to find current location.
     *
     * @return the current LocationUtil
     */
    protected LocationUtil getLocationUtil() {
        return LocationUtil.get(getActivity().getApplication());
    }

    /**
     * Convenience routine to retrieve a image from the list of cached images.
     *
     * @param rid resource Id for the bitmap
     * @return bitmap from cache or null if not loaded
     */
    protected Bitmap getCachedBitmap(int rid) {
        Bitmap b = null;
        // Returns null both when there is no activity and when the bitmap is not cached.
        TeslaActivity ta = getTeslaActivity();
        if(ta != null) {
            b = ta.getCachedBitmap(rid);
        }
        return b;
    }

    /**
     * Convenience routine to get the TeslaService from the TeslaActivity class.
     *
     * @return the current service.
     */
    protected ITeslaService.Stub getTeslaService() {
        TeslaActivity ta = getTeslaActivity();
        // A null activity gives a null service. The commands below rely on catching the resulting
        // exception.
        return (ta == null) ? null : getTeslaActivity().getTeslaService();
    }

    /**
     * Convenience routine to get the current vehicle Id.
     *
     * @return the current vehicle Id, or -1 without an activity.
     */
    protected long getCurrentVehicleId() {
        TeslaActivity ta = getTeslaActivity();
        // -1 is the "no vehicle" value when there is no activity. It is passed on unchanged to
        // service calls.
        return (ta == null) ? -1 : getTeslaActivity().getCurrentVehicleId();
    }

    @Override
    public void onClick(View v) {
    }

    /**
     * Create the animator for the incoming/outgoing fragments.  Typically the NEW Fragment will need
     * to create the 'dismiss' Animator for the OLD Fragment before removing it.
     *
     * @param transit         what was the transition (FragmentTransaction.TRANSIT_*)
     * @param enter      is this the fragment 'entering'
     * @param nextAnim the target animation id.
     * @return an animator wither for entrance or exit
     */
    @Override
    public Animator onCreateAnimator(int transit, final boolean enter, int nextAnim) {
        TeslaActivity ta = getTeslaActivity();
        // Uses the platform fade animators in both directions, so the nextAnim argument has no
        // effect.
        Animator anim = AnimatorInflater.loadAnimator(ta, enter ? android.R.animator.fade_in : android.R.animator.fade_out);
        // The listener is attached only for the exit animation, so hiding the last tab happens
        // once the old fragment has faded out.
        if(!enter) {
            // If we are dismissing this Fragment get rid of the last tab view
            anim.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }
                @Override
                public void onAnimationEnd(Animator animation) {
                    if (!enter) {
                        // Runs at the end of the exit fade, when the fragment may already be
                        // detached.
                        TeslaActivity activity = getTeslaActivity();
                        if (activity != null) {
                            activity.hideLastTab();
                        }
                    }
                }
                @Override
                public void onAnimationCancel(Animator animation) {
                }
                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            });
        }

        return anim;
    }

    /**
     * Callback for handling internal Fragment results.
     *
     * @param requestCode the requestCode
     * @param resultCode the resultCode
     * @param data the result data
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /**
     * Schedule an update on the fragment. Force it to handle any data updates.  This should be
     * used only when data updates are desired on a case-by-case basis.
     *
     */
    protected void scheduleUpdate() {
        TeslaActivity ta = getTeslaActivity();
        if(ta != null) {
            ta.scheduleFragmentUpdate();
        }
    }

    protected void scheduleUpdate(long millisFromNow) {
        TeslaActivity ta = getTeslaActivity();
        if(ta != null) {
            ta.scheduleFragmentUpdate(millisFromNow);
        }
    }

    /**
     * Simple card convenience function
     *
     * @param titleButtonTextRid string resource id for the desired string
     */
    protected void setTitleButtonText(int titleButtonTextRid) {
        TeslaActivity ta = getTeslaActivity();
        if(ta != null) {
            getTeslaActivity().setTitleButtonText(titleButtonTextRid);
        }
    }

    protected void setTitleFontPercent(float pct) {
        TeslaActivity ta = getTeslaActivity();
        if(ta != null) {
            ta.setTitleFontPercent(pct);
        }
    }

    protected void setTitleButtonWidthAndText(int titleButtonTextRid, float percentWidth) {
        TeslaActivity ta = getTeslaActivity();
        if(ta != null) {
            getTeslaActivity().setTitleButtonWidthAndText(titleButtonTextRid, percentWidth, true);
        }
    }

    /**
     * Simple Title button convenience function
     *
     * @param color button color
     */
    protected void setTitleButtonColor(TeslaButton.ButtonColor color) {
        TeslaActivity ta = getTeslaActivity();
        if(ta != null) {
            getTeslaActivity().setTitleButtonColor(color);
        }
    }

    /**
     * Simple Title button convenience function
     *
     * @param animate animate this show.
     */
    protected void showTitleButton(boolean animate) {
        TeslaActivity ta = getTeslaActivity();
        if(ta != null) {
            getTeslaActivity().showTitleButton(animate);
        }
    }

    /**
     * Simple Title image button convenience function
     *
     * @param animate animate this show.
     */
    protected void showTitleImageButton(boolean animate) {
        TeslaActivity ta = getTeslaActivity();
        if(ta != null) {
            getTeslaActivity().showTitleImageButton(animate);
        }
    }

    /**
     * Change the title text (rotated text on the home screen)
     *
     * @param titleId resource id of the desired text.
     */
    protected void setHomeTitleText(int titleId) {
        TeslaActivity ta = getTeslaActivity();
        if(ta != null) {
            ta.setHomeTitleText(titleId);
        }
    }

    /**
     * Change the title text (rotated text on the home screen)
     *
     * @param title the desired text.
     */
    protected void setHomeTitleText(String title) {
        TeslaActivity ta = getTeslaActivity();
        if(ta != null) {
            ta.setHomeTitleText(title);
        }
    }

    /**
     * Change the title text resource Id
     *
     * @param titleId resource id of the desired text.
     */
    protected void setTitleText(int titleId) {
        TeslaActivity ta = getTeslaActivity();
        if(ta != null) {
            ta.setTitleText(titleId);
        }
    }

    /**
     * Change the title text
     *
     * @param title the desired text.
     */
    protected void setTitleText(String title) {
        TeslaActivity ta = getTeslaActivity();
        if(ta != null) {
            ta.setTitleText(title);
        }
    }

    /**
     * Convenience method to hide and show the title button.
     *
     * @param enabled true = show; false = hide
     */
    protected void setTitleButtonBoxVisible(boolean enabled) {
        TeslaActivity ta = getTeslaActivity();
        if(ta != null) {
            ta.setTitleButtonBoxVisible(enabled);
        }
    }

    /**
     * Convenience method to enable and disable the title button.
     *
     * @param enabled true = enable; false = disable
     */
    protected void setTitleButtonEnabled(boolean enabled) {
        TeslaActivity ta = getTeslaActivity();
        if(ta != null) {
            ta.setTitleButtonEnabled(enabled);
        }
    }

    /**
     * Convenience method to start/stop the Title Button spinner.
     *
     * @param enabled true = spin; false = stop
     */
    protected void setTitleButtonSpinning(boolean enabled) {
        TeslaActivity ta = getTeslaActivity();
        if(ta != null) {
            ta.setTitleButtonSpinning(enabled);
        }
    }

    protected void setTitleImageButtonSpinning(boolean enabled) {
        TeslaActivity ta = getTeslaActivity();
        if(ta != null) {
            ta.setTitleImageButtonSpinning(enabled);
        }
    }

    /**
     * Convenience method to have the activity send the calendar.
     */
    protected void sendCalendar() {
        TeslaActivity ta = getTeslaActivity();
        if(ta != null) {
            ta.sendCalendar();
        }
    }

    /**
     * Send a referral user event to the service.
     */
    protected void userSentReferral() {
        try {
            ITeslaService.Stub ts = getTeslaService();
            if(ts != null) {
                // The fragment update is scheduled only after the service call returns without
                // error, so the UI reloads the changed referral state.
                ts.userSentReferral();
                TeslaActivity ta = getTeslaActivity();
                if(ta != null) {
                    ta.scheduleFragmentUpdate();
                }
            }
        } catch(RemoteException e) {
            Log.e(TAG, "userSendReferral");
        }
    }

    protected void userViewedAboutPage() {
        try {
            ITeslaService.Stub ts = getTeslaService();
            if(ts != null) {
                // As with referrals, the fragment update is scheduled only after a successful
                // report.
                ts.userViewedAboutPage();
                TeslaActivity ta = getTeslaActivity();
                if(ta != null) {
                    ta.scheduleFragmentUpdate();
                }
            }
        } catch(RemoteException e) {
            Log.e(TAG, "userViewedAboutPage");
        }
    }

    /**
     * Tells the activity this fragment has data to show; skipped when detached.
     */
    protected void signalHasData() {
        TeslaActivity ta = getTeslaActivity();
        if(ta != null) {
            ta.fragmentHasData();
        }
    }

    /**
     * Tells the activity this fragment is waiting on data; skipped when detached.
     */
    protected void signalWaitingOnData() {
        TeslaActivity ta = getTeslaActivity();
        if(ta != null) {
            ta.fragmentWaitingOnData();
        }
    }

    /**
     * notify the service to start climate settings
     */
    public void startConditioning() {
        try {
            // The interaction is marked before sending the command, so a server refresh arriving
            // meanwhile does not overwrite what the user just asked for. If the service is null,
            // the NullPointerException is caught by the catch-all below and only logged.
            updateLastInteractionDate();
            ITeslaService.Stub teslaService = getTeslaService();
            teslaService.startConditioning(getCurrentVehicleId());
        }catch(Exception e){
            Log.e(TAG, "startConditioning", e);
        }
    }

    /**
     * notify the service to stop climate settings
     */
    public void stopConditioning() {
        try {
            updateLastInteractionDate();
            ITeslaService.Stub teslaService = getTeslaService();
            teslaService.stopConditioning(getCurrentVehicleId());
        }catch(Exception e){
            Log.e(TAG, "stopConditioning", e);
        }
    }

    /**
     * default temperature setting
     * @param driverTemp driver side temperature
     * @param passengerTemp passenger side temperature
     */
    public void setTemps(float driverTemp, float passengerTemp) {
        try {
            updateLastInteractionDate();
            ITeslaService.Stub teslaService = getTeslaService();
            teslaService.setTemps(getCurrentVehicleId(), driverTemp, passengerTemp);
        }catch(Exception e){
            Log.e(TAG, "setTemps", e);
        }
    }

    /**
     * notify the service to open unlock charge port door
     */
    public void openUnlockChargePortDoor() {
        try {
            updateLastInteractionDate();
            ITeslaService.Stub teslaService = getTeslaService();
            teslaService.openChargePort(getCurrentVehicleId());
        }catch(Exception e){
            Log.e(TAG, "openUnlockChargePortDoor", e);
        }
    }

    public void stopCharging() {
        try {
            updateLastInteractionDate();
            ITeslaService.Stub teslaService = getTeslaService();
            teslaService.stopCharging(getCurrentVehicleId());
        }catch(Exception e){
            Log.e(TAG, "stopCharging", e);
        }
    }

    public void startCharging() {
        try {
            updateLastInteractionDate();
            ITeslaService.Stub teslaService = getTeslaService();
            teslaService.startCharging(getCurrentVehicleId());
        }catch(Exception e){
            Log.e(TAG, "startCharging", e);
        }
    }

    public void setChargeLimit(int soePercent) {
        try {
            updateLastInteractionDate();
            ITeslaService.Stub teslaService = getTeslaService();
            long vid = getCurrentVehicleId();
            // The percentage is passed through unchecked; any range limit is up to the service.
            teslaService.setChargeLimit(vid, soePercent);
        }catch(Exception e){
            Log.e(TAG, "setChargeLimit", e);
        }
    }

    /**
     * notify the service to honk horn
     */
    public void honkHorn() {
        try {
            updateLastInteractionDate();
            ITeslaService.Stub teslaService = getTeslaService();
            teslaService.honkHorn(getCurrentVehicleId());
            // The vibration is only a local confirmation of the request, 100 ms long. If the
            // activity is gone, the NullPointerException is caught and logged after the honk
            // request has already been sent.
            Vibrator v = (Vibrator) getTeslaActivity().getSystemService(Context.VIBRATOR_SERVICE);
            if (v != null) {
                v.vibrate(100);
            }
        }catch(Exception e){
            Log.e(TAG, "honkHorn", e);
        }
    }

    /**
     * notify the service to flash lights
     */
    public void flashLights() {
        try {
            updateLastInteractionDate();
            ITeslaService.Stub teslaService = getTeslaService();
            teslaService.flashLights(getCurrentVehicleId());
        }catch(Exception e){
            Log.e(TAG, "flashLights", e);
        }
    }

    /**
     * notify the service to open sunroof
     */
    public void openSunroof() {
        try {
            updateLastInteractionDate();
            ITeslaService.Stub teslaService = getTeslaService();
            teslaService.openSunroof(getCurrentVehicleId());
        }catch(Exception e){
            Log.e(TAG, "openSunroof", e);
        }
    }

    /**
     * notify the service to close sunroof
     */
    public void closeSunroof() {
        try {
            updateLastInteractionDate();
            ITeslaService.Stub teslaService = getTeslaService();
            teslaService.closeSunroof(getCurrentVehicleId());
        }catch(Exception e){
            Log.e(TAG, "closeSunroof", e);
        }
    }

    /**
     * notify the service to vent sunroof
     */
    public void ventSunroof() {
        try {
            updateLastInteractionDate();
            ITeslaService.Stub teslaService = getTeslaService();
            teslaService.ventSunroof(getCurrentVehicleId());
        }catch(Exception e){
            Log.e(TAG, "ventSunroof", e);
        }
    }

    /**
     * notify the service to move sunroof
     */
    public void moveSunroof(int percent) {
        try {
            updateLastInteractionDate();
            ITeslaService.Stub teslaService = getTeslaService();
            // The percentage is passed through unchecked.
            teslaService.moveSunroof(getCurrentVehicleId(), percent);
        }catch(Exception e){
            Log.e(TAG, "moveSunroof", e);
        }
    }

    /**
     * notify the service to stop sunroof
     */
    public void stopSunroof() {
        try {
            updateLastInteractionDate();
            ITeslaService.Stub teslaService = getTeslaService();
            teslaService.stopSunroof(getCurrentVehicleId());
        }catch(Exception e){
            Log.e(TAG, "stopSunroof", e);
        }
    }

    /**
     * Set Valet Mode
     */
    public void setValetMode(boolean enable, String pin) {
        // Only RemoteException is caught here. With no service, the NullPointerException reaches
        // the caller, unlike the commands that catch Exception.
        try {
            updateLastInteractionDate();
            getTeslaService().setValetMode(getCurrentVehicleId(), enable, pin);
        }catch(RemoteException e){
            Log.e(TAG, "setValetMode", e);
        }
    }

    /**
     * Clear Valet PIN
     */
    public void clearValetPIN() {
        // Only RemoteException is caught, so a null service throws to the caller.
        try {
            updateLastInteractionDate();
            getTeslaService().clearValetPIN(getCurrentVehicleId());
        }catch(RemoteException e){
            Log.e(TAG, "clearValetPIN", e);
        }
    }

    /**
     * notify the service to lock the vehicle
     */
    public void lockVehicle() {
        try {
            updateLastInteractionDate();
            ITeslaService.Stub teslaService = getTeslaService();
            teslaService.lockVehicle(getCurrentVehicleId());
        }catch(Exception e){
            Log.e(TAG, "lockCar", e);
        }
    }

    /**
     * notify the service to unlock the vehicle
     */
    public void unlockVehicle() {
        try {
            updateLastInteractionDate();
            ITeslaService.Stub teslaService = getTeslaService();
            teslaService.unlockVehicle(getCurrentVehicleId());
        }catch(Exception e){
            Log.e(TAG, "unlockCar", e);
        }
    }

    /**
     * notify the service to initiate remote start
     */
    public void remoteStart(String password) {
        try {
            updateLastInteractionDate();
            ITeslaService.Stub teslaService = getTeslaService();
            teslaService.remoteStart(getCurrentVehicleId(), password);
        }catch(Exception e){
            Log.e(TAG, "remoteStart", e);
        }
    }

    /**
     * notify the service to send us a copy of our current referral data.
     */
    public ReferralData getReferralData(){
        ReferralData referralData = null;
        try {
            updateLastInteractionDate();
            ITeslaService.Stub teslaService = getTeslaService();
            if(teslaService != null) {
                // Stays null when there is no service or the call fails.
                referralData = teslaService.getReferralData();
            }
        }catch(RemoteException re){
            Log.e(TAG, "getReferralData");
        }
        return referralData;
    }

    /**
     * notify the service to send us a sync.
     */
    public void syncAllReferralData(){
        try {
            ITeslaService.Stub teslaService = getTeslaService();
            if(teslaService != null) {
                // The interaction date is updated only when a service is available, unlike
                // getReferralData(), which updates it first.
                updateLastInteractionDate();
                teslaService.syncAllReferralData();
            }
        }catch(RemoteException re){
            Log.e(TAG, "syncAllReferralData", re);
        }
    }

    public void startAutoparkStateUpdateCheck() {
        // A non-null executor means this instance is already polling. Repeated update() calls on
        // HomeFragment therefore never start a second executor or a second task.
        if(autoparkStateCheckExecutor == null) {
            getTeslaActivity().setIsExecutingAutoparkCheck(true);
            autoparkStateCheckExecutor = new ScheduledThreadPoolExecutor(1);
            // Runs once immediately (initial delay 0), then every 2 seconds on the single executor
            // thread. A run that takes longer than 2 seconds delays the next one rather than
            // overlapping it.
            autoparkStateCheckTask = autoparkStateCheckExecutor.scheduleAtFixedRate(new Runnable() {
                @Override
                public void run() {
                    syncRequiredAutoparkData();
                }
            }, 0, 2, TimeUnit.SECONDS);
        }
    }

    public void stopAutoparkStateUpdateCheck() {
        // Does nothing if no check was started, so stopping twice or before starting is harmless.
        if(autoparkStateCheckExecutor != null) {
            getTeslaActivity().setIsExecutingAutoparkCheck(false);
            // cancel(false) lets a sync already in progress finish instead of interrupting it.
            autoparkStateCheckTask.cancel(false);
            // Clearing the executor lets the next startAutoparkStateUpdateCheck() build a new one.
            autoparkStateCheckExecutor = null;
        }
    }

    /**
     * Called from the executor thread, not the UI thread. A missing service just skips this tick.
     */
    public void syncRequiredAutoparkData(){
        try {
            ITeslaService.Stub teslaService = getTeslaService();
            if(teslaService != null) {
                teslaService.syncVehicleState(getCurrentVehicleId());
            }
        }catch(RemoteException re){
            Log.e(TAG, "syncAutoparkData");
        }
    }

    public void incrementReferralCount(int count){
        try {
            // Only RemoteException is caught; a null service throws to the caller.
            getTeslaService().incrementReferralCount(count);
        }catch(RemoteException re){
            Log.e(TAG, "incrementReferralCount", re);
        }
    }

    public void setNotificationPreferencesData(boolean isAlarmPushOn, boolean isChargingStartedPushOn, boolean isChargingStoppedPushOn, boolean isChargingCompletePushOn, boolean isSoftwareUpdatePushOn, boolean  isAutoparkStartedPushOn, boolean isAutoparkCompletePushOn, boolean isAutoparkFailedPushOn) {
        try {
            // Only RemoteException is caught; a null service throws to the caller. The failure log
            // omits the exception.
            getTeslaService().setNotificationPreferencesData(isAlarmPushOn, isChargingStartedPushOn, isChargingStoppedPushOn, isChargingCompletePushOn, isSoftwareUpdatePushOn, isAutoparkStartedPushOn, isAutoparkCompletePushOn, isAutoparkFailedPushOn);
        }catch(RemoteException re){
            Log.e(TAG, "NotificationsSetPreferenceFailed");
        }
    }

    public void setNotificationVehicleSubscriptions(long[] vehicleIds) {
        try {
            // The array is passed to the service as given; null or empty handling is left to the
            // service.
            getTeslaService().setNotificationVehicleSubscriptions(vehicleIds);
        }catch(RemoteException re){
            Log.e(TAG, "NotificationsSetVehicleSubscriptions");
        }
    }

    public int getResourceIdentifier(String identifier){
        // The same identifier can resolve to a different string resource depending on the vehicle
        // model.
        return GUIUtil.getStringResourceIdentifier(identifier, isModelS(), getResources());
    }

    public boolean isModelS(){
        TeslaActivity teslaActivity = getTeslaActivity();
        // With no activity, this defaults to Model S.
        return teslaActivity == null || !teslaActivity.isModelX();
    }
    
    public String getFragmentName(){
        // getClass() returns the runtime subclass, so each fragment reports its own simple name,
        // for example "HomeFragment".
        return getClass().getSimpleName();
    }
}
