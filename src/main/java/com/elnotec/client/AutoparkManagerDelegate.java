package com.elnotec.client;

import com.elnotec.data.DataEnums;

/**
 * Receives view transitions and errors from the autopark flow. Most methods match an APState. The
 * app and car update-required calls and the mobile HomeLink call have no matching state.
 * AutoparkStandby, AutoparkDisabled, AutoparkUnavailable, AutoparkPanic, AutoparkStartRequested
 * and AutoparkAbortRequested have no view method here.
 */
public interface AutoparkManagerDelegate {
    // Version state

    //** This means that the app version is not supported and needs to be updated.
    void transitionViewToAppUpdateRequiredState();

    //** This means that the car version is not supported and needs to be updated
    void transitionViewToCarUpdateRequiredState();

    //** This occurs when the screen is first opened, before connecting.
    void transitionViewToInitialScreenOpenState();

    //** This means that the view transitioned (or is transitioning) to the disconnected state.
    void transitionViewToDisconnectedState();

    //** This means that we're connecting to the server.
    void transitionViewToConnectingState();

    //** This means that the websocket is open, and we're waiting for the first vehicle status to arrive.
    void transitionViewToWaitingForInitialVehicleStatusState();

    //** This means that the websocket is open, and we got told about the current state of the car, however we haven't
    //** gotten information from the car since then.
    void transitionViewToWaitingForNextVehicleStatusState();

    //** The vehicle does not meet the criteria for Autopark.
    void transitionViewToAutoparkNotReadyState();

    //** Forward autopark is enabled, but reverse autopark is disabled
    void transitionViewToAutoparkForwardOnlyReadyState();

    //** Reverse autopark is enabled, but forward autopark is disabled
    void transitionViewToAutoparkReverseOnlyReadyState();

    //** Both forward and reverse autopark are enabled.
    void transitionViewToAutoparkBidirectionalReadyState();

    //** This state is activated when Autopark is preparing to move.
    void transitionViewToAutoparkPreparingState();
    
    //** This state is activated when the user is in the process of Autoparking forward.
    void transitionViewToAutoparkMovingForwardState();

    //** This state is activated when the user is in the process of Autoparking in reverse.
    void transitionViewToAutoparkMovingReverseState();

    //** This state is activated when the user is currently using HomeLink.
    void transitionViewToAutoparkOperatingHomeLinkStateWithForwardDirectionOfTravel(boolean directionOfTravel);

    //** This state is for when the user has initiated an Autopark, but something happened that paused the Autopark.
    void transitionViewToAutoparkPausedState();

    //** This state is for when the car reported a panic during an Autopark operation.
    void transitionViewToAutoparkPanicState();

    //** This state is for when the user is aborting an Autopark operation.
    void transitionViewToAutoparkAbortingState();

    //** This state is for when the user is resuming a paused Autopark operation.
    void transitionViewToAutoparkResumingState();

    //** Reports the availability of mobile HomeLink.
    void transitionViewToMobileHomeLinkStateWithServiceAvailable(boolean serviceAvailable,
                                                                 boolean remoteStartEnabled,
                                                                 boolean vehicleParked);


    // Error state
    void didEncounterAutoparkErrorWithType(DataEnums.AutoparkError errorType);
    /**
     * HomeLink errors use DataEnums.HomelinkError, a separate type from the AutoparkError taken
     * above, so an implementation must handle both kinds on their own.
     */
    void didEncounterMobileHomeLinkErrorWithType(DataEnums.HomelinkError errorType);

    // Token
    public void refreshToken();

}
