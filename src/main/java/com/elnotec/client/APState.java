package com.elnotec.client;

/**
 * State type of AutoparkStateMachine. AutoparkStateMachineDelegate callbacks receive the from and
 * to states as these values, together with the APEvent that caused the move.
 */
public enum APState {
    // Connecting
    InitialScreenOpen,
    Disconnected,
    Disconnecting,
    Connecting,
    WaitingForInitialVehicleStatus,
    WaitingForNextVehicleStatus,

    // Autopark
    AutoparkReadyCriteriaNotMet,
    AutoparkForwardOnlyReady,
    AutoparkReverseOnlyReady,
    AutoparkBidirectionalReady,
    AutoparkStandby,

    // These are states that indicate inconvenience.
    AutoparkDisabled,
    AutoparkUnavailable,

    // We're trying to move the car.
    AutoparkStartRequested,
    AutoparkAbortRequested,

    AutoparkPreparing,
    AutoparkMovingForward,
    AutoparkMovingReverse,
    AutoparkOperatingHomeLink,
    AutoparkPaused,
    AutoparkResuming,

    // Something bad happened
    AutoparkPanic,

    AutoparkAborting

}
