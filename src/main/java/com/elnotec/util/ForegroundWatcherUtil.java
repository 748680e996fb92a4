/*
 * Tracks whether an activity of the app is resumed and tells registered listeners on every resume
 * and pause. The first get call makes the single instance, registers it for the application's
 * activity lifecycle callbacks and creates the listener list. Later calls return that instance and
 * ignore their argument. Resume sets the flag true and pause sets it false, each followed by a
 * notification sent to a copy of the listener list.
 */
package com.elnotec.util;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.ArrayList;

// watches the foreground and allows client objects to register for notifications
public class ForegroundWatcherUtil implements Application.ActivityLifecycleCallbacks{

    // singleton
    private static ForegroundWatcherUtil instance = null;
    public static ForegroundWatcherUtil get(Application app) {
        if (instance == null){
            instance = new ForegroundWatcherUtil();
            app.registerActivityLifecycleCallbacks(instance);
            instance.foregroundListeners = new ArrayList();
        }
        return instance;
    }

    // prevent use of constructor - use a getter to get the instance
    private ForegroundWatcherUtil() {

    }

    // notify listeners to this class
    public interface ForegroundUtilListener {
        public void onAppChangedForegroundStatus(boolean isInForeground);
    }

    /**
     * Holds only ForegroundUtilListener objects, because addForegroundListener rejects others. The
     * notify loop casts each entry.
     */
    private ArrayList foregroundListeners;
    /**
     * False until the first activity resume.
     */
    private boolean isInForeground;


    // ***************************************************************************************************************
    // GETTERS/SETTERS
    // ***************************************************************************************************************

    public boolean getIsInForeground() { return isInForeground; }

    // ***************************************************************************************************************
    // PUBLIC METHODS
    // ***************************************************************************************************************

    // add/remove to list of foreground state change listeners - return true on success
    public boolean addForegroundListener(Object listener) {
        // Non-listener objects return false. An already registered listener is not added again but
        // still returns true.
        if (listener instanceof ForegroundUtilListener) {
            if (!foregroundListeners.contains(listener))
                foregroundListeners.add(listener);
            return true;
        }
        return false;
    }
    public boolean removeForegroundListener(Object listener) {
        // Returns false when the listener was never added. Both contains and remove match by
        // equals.
        if (foregroundListeners.contains(listener)){
            foregroundListeners.remove(listener);
            return true;
        }
        return false;
    }


    // ***************************************************************************************************************
    // PRIVATE METHODS
    // ***************************************************************************************************************

    private void notifyListenersOfForegroundStatusChange(boolean appDidMoveIntoForeground) {
        ForegroundUtilListener listener;
        // A copy of the list is iterated, so a listener may add or remove listeners during the
        // callback.
        for (Object obj : new ArrayList(foregroundListeners)) {
            listener = (ForegroundUtilListener)obj;
            listener.onAppChangedForegroundStatus(appDidMoveIntoForeground);
        }
    }


    // ***************************************************************************************************************
    // ACTIVITY LIFECYCLE CALLBACKS - ActivityLifecycleCallbacks
    // ***************************************************************************************************************
    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Fires for every activity, so moving from one activity to another sends false on the
        // outgoing pause and then true on the incoming resume.
        isInForeground = true;
        notifyListenersOfForegroundStatusChange(isInForeground);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // A pause is reported as leaving the foreground even when another activity of the app
        // resumes right after.
        isInForeground = false;
        notifyListenersOfForegroundStatusChange(isInForeground);
    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }

}
