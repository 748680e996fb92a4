/*
 * Lists the triggers fed to AutoparkStateMachine, which takes this type as its event parameter:
 * WebSocket connection steps, Autopark status changes reported by the vehicle, outcomes of
 * commands this client sent, and error or timeout conditions.
 */
package com.elnotec.client;

/**
 * Package-private, so only code in this package can name these events.
 */
enum APEvent {
    StartedScreenOpen,
    StartedConnectingToWebSocket,
    BecameConnectedToWebSocket,
    IsDisconnectingFromWebSocket,
    BecameDisconnectedFromWebSocket,
    FailedToConnectToWebSocket,
    FailedToReceiveInitialVehicleStatus,
    FailedAutoparkReadyTest,
    AutoparkBecameStandby,
    AutoparkBecameUnavailable,
    AutoparkBecameDisabled,
    AutoparkBecameForwardOnlyReady,
    AutoparkBecameReverseOnlyReady,
    AutoparkBecameBidirectionalReady,
    AutoparkBecamePanic,
    AutoparkBecamePreparing,
    AutoparkBecameMovingForward,
    AutoparkBecameMovingReverse,
    AutoparkBecameOperatingHomeLink,
    AutoparkBecamePaused,
    AutoparkBecameResuming,
    AutoparkBecameAborting,

    // These indicate events that we initiated.
    ForwardAutoparkCommandExecuted,
    ReverseAutoparkCommandExecuted,
    AbortAutoparkCommandExecuted,
    /**
     * Failures of moving and abort commands are kept apart from AutoparkCommandSendingFailed
     * below.
     */
    AutoparkMovingCommandFailed,
    AutoparkAbortCommandFailed,

    // These are error handling events
    AutoparkErrorReceived,
    AutoparkCommandSendingFailed,
    AutoparkPauseTimeoutExceeded,
    AutoparkStopTimeoutExceeded
}
