/*
 * Tracks a client's websocket connection and the autopark status it reports as a
 * squirrel-foundation state machine, and passes each state change to a delegate through an Android
 * Handler. The constructor builds the whole transition table once in setUp. setInitialState then
 * creates a machine from that table, activateStateMachine starts it, and fireEvent and
 * getCurrentState act on it, so callers must keep that order. Callers feed APEvent values with a
 * String context. Every transition runs one shared action that posts the from-state, to-state,
 * event and context to the delegate on the handler's thread. The builder, the current machine, the
 * delegate and the handler are the state these methods share.
 */
package com.elnotec.client;

import android.os.Handler;

import org.squirrelframework.foundation.fsm.Action;
import org.squirrelframework.foundation.fsm.StateMachineBuilder;
import org.squirrelframework.foundation.fsm.StateMachineBuilderFactory;

import static com.elnotec.client.APEvent.*;

/**
 * One manager holds one builder and at most one current machine. The delegate is fixed at
 * construction. mHandler is not final, but only the constructor assigns it.
 */
public class AutoparkStateManager {
    private static final String TAG = AutoparkStateManager.class.getSimpleName();
    /**
     * Typed with the machine class, the state enum, the event enum and a String context. Every
     * transition is declared on this builder, so each machine made by setInitialState follows the
     * same table.
     */
    private StateMachineBuilder<AutoparkStateMachine, APState, APEvent, String> builder;
    /**
     * Null until setInitialState runs. activateStateMachine, fireEvent and getCurrentState all
     * dereference it, so calling any of them first throws NullPointerException.
     */
    private AutoparkStateMachine mMachine;
    /**
     * May be null. In that case the shared transition action posts nothing, but transitions still
     * change the machine's state.
     */
    private final AutoparkStateMachineDelegate mDelegate;
    /**
     * Receives the Runnable that delivers the delegate callbacks. It must be non-null whenever the
     * delegate is non-null, because the action calls post on it without checking.
     */
    private Handler mHandler;

    public AutoparkStateManager(AutoparkStateMachineDelegate delegate, Handler handler) {
        // The four class arguments match the builder's generic parameters. String.class makes the
        // context passed to fireEvent a String, which reaches the delegate unchanged.
        builder = StateMachineBuilderFactory.create(
            AutoparkStateMachine.class,
            APState.class,
            APEvent.class,
            String.class);
        // setUp runs before mDelegate and mHandler are assigned. This works because the anonymous
        // action reads both fields only when a transition fires. No transition can fire before
        // setInitialState creates a machine, and that can only happen after the constructor
        // returns.
        setUp();
        mDelegate = delegate;
        mHandler = handler;
    }

    /**
     * Creates a new machine from the finished table, starting at the given state. Calling it again
     * replaces mMachine, and the manager no longer refers to the earlier machine. The start state
     * chooses which events can do anything. For example, a machine started in Disconnecting moves
     * only on BecameDisconnectedFromWebSocket.
     */
    public void setInitialState(APState state) {
        mMachine = builder.newStateMachine(state);
    }

    /**
     * Requires setInitialState to have run first, otherwise mMachine is null here.
     */
    public void activateStateMachine() {
        mMachine.start();
    }

    /**
     * Passes the event and context to the current machine. If the table lists the current state
     * with this event, the machine moves to that entry's target, and the shared action posts the
     * delegate callbacks. For example, in Connecting, BecameConnectedToWebSocket leads to
     * WaitingForInitialVehicleStatus. An event such as ForwardAutoparkCommandExecuted while in
     * AutoparkMovingForward has no entry in the table. No transition here reads the context; it is
     * only handed on to the delegate.
     */
    public void fireEvent(APEvent event, String context) {
        mMachine.fire(event, context);
    }

    /**
     * The shared action runs while fire is executing and only posts the callbacks. So a caller on
     * the handler's thread can read the new state here before the delegate callbacks for that
     * transition have run.
     */
    public APState getCurrentState() {
        return mMachine.getCurrentState();
    }

    /**
     * Every entry is an external transition from one named source state on one event, with no
     * guard. The target therefore depends only on the current state and the event. Entries are
     * grouped by event: connection events first, then the ready test, the vehicle status events,
     * the command outcomes and the timeouts. A single action attached to all transitions closes
     * the method.
     */
    private void setUp() {
        //Transitions for connection state changes, autopark-ready criteria test, and vehicle
        //global mode changes
        builder.externalTransition().from(APState.InitialScreenOpen).to(APState.InitialScreenOpen)
                .on(StartedScreenOpen);
        // Only InitialScreenOpen and Disconnected have a StartedConnectingToWebSocket entry. A
        // reconnect must therefore wait until the machine has reached Disconnected.
        builder.externalTransition().from(APState.InitialScreenOpen).to(APState.Connecting)
                .on(StartedConnectingToWebSocket);
        builder.externalTransition().from(APState.Disconnected).to(APState.Connecting)
                .on(StartedConnectingToWebSocket);
        // Connecting has three exits: BecameConnectedToWebSocket leads here, while
        // BecameDisconnectedFromWebSocket and FailedToConnectToWebSocket both lead to
        // Disconnected.
        builder.externalTransition().from(APState.Connecting).to(APState.WaitingForInitialVehicleStatus)
                .on(BecameConnectedToWebSocket);
        // IsDisconnectingFromWebSocket leads to Disconnecting from both waiting states and from
        // each of the seventeen Autopark states. InitialScreenOpen, Connecting, Disconnected and
        // Disconnecting have no entry for it. Disconnecting itself is left only by
        // BecameDisconnectedFromWebSocket.
        builder.externalTransition().from(APState.WaitingForInitialVehicleStatus).to(APState.Disconnecting)
                .on(IsDisconnectingFromWebSocket);
        builder.externalTransition().from(APState.WaitingForNextVehicleStatus).to(APState.Disconnecting)
                .on(IsDisconnectingFromWebSocket);
        builder.externalTransition().from(APState.AutoparkReadyCriteriaNotMet).to(APState.Disconnecting)
                .on(IsDisconnectingFromWebSocket);
        builder.externalTransition().from(APState.AutoparkForwardOnlyReady).to(APState.Disconnecting)
                .on(IsDisconnectingFromWebSocket);
        builder.externalTransition().from(APState.AutoparkReverseOnlyReady).to(APState.Disconnecting)
                .on(IsDisconnectingFromWebSocket);
        builder.externalTransition().from(APState.AutoparkBidirectionalReady).to(APState.Disconnecting)
                .on(IsDisconnectingFromWebSocket);
        builder.externalTransition().from(APState.AutoparkStandby).to(APState.Disconnecting)
                .on(IsDisconnectingFromWebSocket);
        builder.externalTransition().from(APState.AutoparkUnavailable).to(APState.Disconnecting)
                .on(IsDisconnectingFromWebSocket);
        builder.externalTransition().from(APState.AutoparkDisabled).to(APState.Disconnecting)
                .on(IsDisconnectingFromWebSocket);
        builder.externalTransition().from(APState.AutoparkStartRequested).to(APState.Disconnecting)
                .on(IsDisconnectingFromWebSocket);
        builder.externalTransition().from(APState.AutoparkPreparing).to(APState.Disconnecting)
                .on(IsDisconnectingFromWebSocket);
        builder.externalTransition().from(APState.AutoparkMovingForward).to(APState.Disconnecting)
                .on(IsDisconnectingFromWebSocket);
        builder.externalTransition().from(APState.AutoparkMovingReverse).to(APState.Disconnecting)
                .on(IsDisconnectingFromWebSocket);
        builder.externalTransition().from(APState.AutoparkOperatingHomeLink).to(APState.Disconnecting)
                .on(IsDisconnectingFromWebSocket);
        builder.externalTransition().from(APState.AutoparkPaused).to(APState.Disconnecting)
                .on(IsDisconnectingFromWebSocket);
        builder.externalTransition().from(APState.AutoparkResuming).to(APState.Disconnecting)
                .on(IsDisconnectingFromWebSocket);
        builder.externalTransition().from(APState.AutoparkPanic).to(APState.Disconnecting)
                .on(IsDisconnectingFromWebSocket);
        builder.externalTransition().from(APState.AutoparkAbortRequested).to(APState.Disconnecting)
                .on(IsDisconnectingFromWebSocket);
        builder.externalTransition().from(APState.AutoparkAborting).to(APState.Disconnecting)
                .on(IsDisconnectingFromWebSocket);
        // BecameDisconnectedFromWebSocket leads to Disconnected from every state named in this
        // table except InitialScreenOpen. That includes Disconnected itself, so a repeated
        // disconnect notice is still a transition that the delegate hears about.
        builder.externalTransition().from(APState.Connecting).to(APState.Disconnected)
                .on(BecameDisconnectedFromWebSocket);
        builder.externalTransition().from(APState.Disconnecting).to(APState.Disconnected)
                .on(BecameDisconnectedFromWebSocket);
        builder.externalTransition().from(APState.Disconnected).to(APState.Disconnected)
                .on(BecameDisconnectedFromWebSocket);
        builder.externalTransition().from(APState.WaitingForInitialVehicleStatus).to(APState.Disconnected)
                .on(BecameDisconnectedFromWebSocket);
        builder.externalTransition().from(APState.WaitingForNextVehicleStatus).to(APState.Disconnected)
                .on(BecameDisconnectedFromWebSocket);
        builder.externalTransition().from(APState.AutoparkReadyCriteriaNotMet).to(APState.Disconnected)
                .on(BecameDisconnectedFromWebSocket);
        builder.externalTransition().from(APState.AutoparkForwardOnlyReady).to(APState.Disconnected)
                .on(BecameDisconnectedFromWebSocket);
        builder.externalTransition().from(APState.AutoparkReverseOnlyReady).to(APState.Disconnected)
                .on(BecameDisconnectedFromWebSocket);
        builder.externalTransition().from(APState.AutoparkBidirectionalReady).to(APState.Disconnected)
                .on(BecameDisconnectedFromWebSocket);
        builder.externalTransition().from(APState.AutoparkStartRequested).to(APState.Disconnected)
                .on(BecameDisconnectedFromWebSocket);
        builder.externalTransition().from(APState.AutoparkStandby).to(APState.Disconnected)
                .on(BecameDisconnectedFromWebSocket);
        builder.externalTransition().from(APState.AutoparkUnavailable).to(APState.Disconnected)
                .on(BecameDisconnectedFromWebSocket);
        builder.externalTransition().from(APState.AutoparkDisabled).to(APState.Disconnected)
                .on(BecameDisconnectedFromWebSocket);
        builder.externalTransition().from(APState.AutoparkPreparing).to(APState.Disconnected)
                .on(BecameDisconnectedFromWebSocket);
        builder.externalTransition().from(APState.AutoparkMovingForward).to(APState.Disconnected)
                .on(BecameDisconnectedFromWebSocket);
        builder.externalTransition().from(APState.AutoparkMovingReverse).to(APState.Disconnected)
                .on(BecameDisconnectedFromWebSocket);
        builder.externalTransition().from(APState.AutoparkOperatingHomeLink).to(APState.Disconnected)
                .on(BecameDisconnectedFromWebSocket);
        builder.externalTransition().from(APState.AutoparkPaused).to(APState.Disconnected)
                .on(BecameDisconnectedFromWebSocket);
        builder.externalTransition().from(APState.AutoparkResuming).to(APState.Disconnected)
                .on(BecameDisconnectedFromWebSocket);
        builder.externalTransition().from(APState.AutoparkPanic).to(APState.Disconnected)
                .on(BecameDisconnectedFromWebSocket);
        builder.externalTransition().from(APState.AutoparkAbortRequested).to(APState.Disconnected)
                .on(BecameDisconnectedFromWebSocket);
        builder.externalTransition().from(APState.AutoparkAborting).to(APState.Disconnected)
                .on(BecameDisconnectedFromWebSocket);
        // A failed connection attempt goes straight from Connecting to Disconnected, with no stop
        // in Disconnecting.
        builder.externalTransition().from(APState.Connecting).to(APState.Disconnected)
                .on(FailedToConnectToWebSocket);
        // A missing first status goes through Disconnecting instead. That state then waits for
        // BecameDisconnectedFromWebSocket to reach Disconnected.
        builder.externalTransition().from(APState.WaitingForInitialVehicleStatus).to(APState.Disconnecting)
                .on(FailedToReceiveInitialVehicleStatus);
        // FailedAutoparkReadyTest is accepted from InitialScreenOpen, WaitingForNextVehicleStatus,
        // ReadyCriteriaNotMet itself, the three ready states, Standby, Disabled and Unavailable.
        // It has no entry from WaitingForInitialVehicleStatus, StartRequested, Preparing, the
        // moving and HomeLink states, Paused, Resuming, Panic or either abort state.
        builder.externalTransition().from(APState.InitialScreenOpen).to(APState.AutoparkReadyCriteriaNotMet)
                .on(FailedAutoparkReadyTest);
        builder.externalTransition().from(APState.WaitingForNextVehicleStatus).to(APState.AutoparkReadyCriteriaNotMet)
                .on(FailedAutoparkReadyTest);
        builder.externalTransition().from(APState.AutoparkReadyCriteriaNotMet).to(APState.AutoparkReadyCriteriaNotMet)
                .on(FailedAutoparkReadyTest);
        builder.externalTransition().from(APState.AutoparkForwardOnlyReady).to(APState.AutoparkReadyCriteriaNotMet)
                .on(FailedAutoparkReadyTest);
        builder.externalTransition().from(APState.AutoparkReverseOnlyReady).to(APState.AutoparkReadyCriteriaNotMet)
                .on(FailedAutoparkReadyTest);
        builder.externalTransition().from(APState.AutoparkBidirectionalReady).to(APState.AutoparkReadyCriteriaNotMet)
                .on(FailedAutoparkReadyTest);
        builder.externalTransition().from(APState.AutoparkStandby).to(APState.AutoparkReadyCriteriaNotMet)
                .on(FailedAutoparkReadyTest);
        builder.externalTransition().from(APState.AutoparkDisabled).to(APState.AutoparkReadyCriteriaNotMet)
                .on(FailedAutoparkReadyTest);
        builder.externalTransition().from(APState.AutoparkUnavailable).to(APState.AutoparkReadyCriteriaNotMet)
                .on(FailedAutoparkReadyTest);
        // AutoparkBecameStandby leads to Standby from both waiting states and from all seventeen
        // Autopark states, including Standby itself.
        builder.externalTransition().from(APState.WaitingForInitialVehicleStatus).to(APState.AutoparkStandby)
                .on(AutoparkBecameStandby);
        builder.externalTransition().from(APState.WaitingForNextVehicleStatus).to(APState.AutoparkStandby)
                .on(AutoparkBecameStandby);
        builder.externalTransition().from(APState.AutoparkReadyCriteriaNotMet).to(APState.AutoparkStandby)
                .on(AutoparkBecameStandby);
        builder.externalTransition().from(APState.AutoparkForwardOnlyReady).to(APState.AutoparkStandby)
                .on(AutoparkBecameStandby);
        builder.externalTransition().from(APState.AutoparkReverseOnlyReady).to(APState.AutoparkStandby)
                .on(AutoparkBecameStandby);
        builder.externalTransition().from(APState.AutoparkBidirectionalReady).to(APState.AutoparkStandby)
                .on(AutoparkBecameStandby);
        builder.externalTransition().from(APState.AutoparkPreparing).to(APState.AutoparkStandby)
                .on(AutoparkBecameStandby);
        builder.externalTransition().from(APState.AutoparkStartRequested).to(APState.AutoparkStandby)
                .on(AutoparkBecameStandby);
        builder.externalTransition().from(APState.AutoparkMovingForward).to(APState.AutoparkStandby)
                .on(AutoparkBecameStandby);
        builder.externalTransition().from(APState.AutoparkMovingReverse).to(APState.AutoparkStandby)
                .on(AutoparkBecameStandby);
        builder.externalTransition().from(APState.AutoparkOperatingHomeLink).to(APState.AutoparkStandby)
                .on(AutoparkBecameStandby);
        builder.externalTransition().from(APState.AutoparkPaused).to(APState.AutoparkStandby)
                .on(AutoparkBecameStandby);
        builder.externalTransition().from(APState.AutoparkResuming).to(APState.AutoparkStandby)
                .on(AutoparkBecameStandby);
        builder.externalTransition().from(APState.AutoparkStandby).to(APState.AutoparkStandby)
                .on(AutoparkBecameStandby);
        builder.externalTransition().from(APState.AutoparkDisabled).to(APState.AutoparkStandby)
                .on(AutoparkBecameStandby);
        builder.externalTransition().from(APState.AutoparkUnavailable).to(APState.AutoparkStandby)
                .on(AutoparkBecameStandby);
        builder.externalTransition().from(APState.AutoparkAbortRequested).to(APState.AutoparkStandby)
                .on(AutoparkBecameStandby);
        builder.externalTransition().from(APState.AutoparkAborting).to(APState.AutoparkStandby)
                .on(AutoparkBecameStandby);
        builder.externalTransition().from(APState.AutoparkPanic).to(APState.AutoparkStandby)
                .on(AutoparkBecameStandby);
        // AutoparkBecameUnavailable has the same source set as the Standby group: both waiting
        // states and all seventeen Autopark states, including Unavailable itself.
        builder.externalTransition().from(APState.WaitingForInitialVehicleStatus).to(APState.AutoparkUnavailable)
                .on(AutoparkBecameUnavailable);
        builder.externalTransition().from(APState.WaitingForNextVehicleStatus).to(APState.AutoparkUnavailable)
                .on(AutoparkBecameUnavailable);
        builder.externalTransition().from(APState.AutoparkReadyCriteriaNotMet).to(APState.AutoparkUnavailable)
                .on(AutoparkBecameUnavailable);
        builder.externalTransition().from(APState.AutoparkForwardOnlyReady).to(APState.AutoparkUnavailable)
                .on(AutoparkBecameUnavailable);
        builder.externalTransition().from(APState.AutoparkReverseOnlyReady).to(APState.AutoparkUnavailable)
                .on(AutoparkBecameUnavailable);
        builder.externalTransition().from(APState.AutoparkBidirectionalReady).to(APState.AutoparkUnavailable)
                .on(AutoparkBecameUnavailable);
        builder.externalTransition().from(APState.AutoparkPreparing).to(APState.AutoparkUnavailable)
                .on(AutoparkBecameUnavailable);
        builder.externalTransition().from(APState.AutoparkStartRequested).to(APState.AutoparkUnavailable)
                .on(AutoparkBecameUnavailable);
        builder.externalTransition().from(APState.AutoparkMovingForward).to(APState.AutoparkUnavailable)
                .on(AutoparkBecameUnavailable);
        builder.externalTransition().from(APState.AutoparkMovingReverse).to(APState.AutoparkUnavailable)
                .on(AutoparkBecameUnavailable);
        builder.externalTransition().from(APState.AutoparkOperatingHomeLink).to(APState.AutoparkUnavailable)
                .on(AutoparkBecameUnavailable);
        builder.externalTransition().from(APState.AutoparkPaused).to(APState.AutoparkUnavailable)
                .on(AutoparkBecameUnavailable);
        builder.externalTransition().from(APState.AutoparkResuming).to(APState.AutoparkUnavailable)
                .on(AutoparkBecameUnavailable);
        builder.externalTransition().from(APState.AutoparkStandby).to(APState.AutoparkUnavailable)
                .on(AutoparkBecameUnavailable);
        builder.externalTransition().from(APState.AutoparkDisabled).to(APState.AutoparkUnavailable)
                .on(AutoparkBecameUnavailable);
        builder.externalTransition().from(APState.AutoparkUnavailable).to(APState.AutoparkUnavailable)
                .on(AutoparkBecameUnavailable);
        builder.externalTransition().from(APState.AutoparkAbortRequested).to(APState.AutoparkUnavailable)
                .on(AutoparkBecameUnavailable);
        builder.externalTransition().from(APState.AutoparkAborting).to(APState.AutoparkUnavailable)
                .on(AutoparkBecameUnavailable);
        builder.externalTransition().from(APState.AutoparkPanic).to(APState.AutoparkUnavailable)
                .on(AutoparkBecameUnavailable);
        // AutoparkBecameDisabled is listed from both waiting states and every Autopark state
        // except AutoparkUnavailable. So in Unavailable, this event has no entry.
        builder.externalTransition().from(APState.WaitingForInitialVehicleStatus).to(APState.AutoparkDisabled)
                .on(AutoparkBecameDisabled);
        builder.externalTransition().from(APState.WaitingForNextVehicleStatus).to(APState.AutoparkDisabled)
                .on(AutoparkBecameDisabled);
        builder.externalTransition().from(APState.AutoparkReadyCriteriaNotMet).to(APState.AutoparkDisabled)
                .on(AutoparkBecameDisabled);
        builder.externalTransition().from(APState.AutoparkForwardOnlyReady).to(APState.AutoparkDisabled)
                .on(AutoparkBecameDisabled);
        builder.externalTransition().from(APState.AutoparkReverseOnlyReady).to(APState.AutoparkDisabled)
                .on(AutoparkBecameDisabled);
        builder.externalTransition().from(APState.AutoparkBidirectionalReady).to(APState.AutoparkDisabled)
                .on(AutoparkBecameDisabled);
        builder.externalTransition().from(APState.AutoparkPreparing).to(APState.AutoparkDisabled)
                .on(AutoparkBecameDisabled);
        builder.externalTransition().from(APState.AutoparkStartRequested).to(APState.AutoparkDisabled)
                .on(AutoparkBecameDisabled);
        builder.externalTransition().from(APState.AutoparkMovingForward).to(APState.AutoparkDisabled)
                .on(AutoparkBecameDisabled);
        builder.externalTransition().from(APState.AutoparkMovingReverse).to(APState.AutoparkDisabled)
                .on(AutoparkBecameDisabled);
        builder.externalTransition().from(APState.AutoparkOperatingHomeLink).to(APState.AutoparkDisabled)
                .on(AutoparkBecameDisabled);
        builder.externalTransition().from(APState.AutoparkPaused).to(APState.AutoparkDisabled)
                .on(AutoparkBecameDisabled);
        builder.externalTransition().from(APState.AutoparkResuming).to(APState.AutoparkDisabled)
                .on(AutoparkBecameDisabled);
        builder.externalTransition().from(APState.AutoparkStandby).to(APState.AutoparkDisabled)
                .on(AutoparkBecameDisabled);
        builder.externalTransition().from(APState.AutoparkDisabled).to(APState.AutoparkDisabled)
                .on(AutoparkBecameDisabled);
        builder.externalTransition().from(APState.AutoparkAbortRequested).to(APState.AutoparkDisabled)
                .on(AutoparkBecameDisabled);
        builder.externalTransition().from(APState.AutoparkAborting).to(APState.AutoparkDisabled)
                .on(AutoparkBecameDisabled);
        builder.externalTransition().from(APState.AutoparkPanic).to(APState.AutoparkDisabled)
                .on(AutoparkBecameDisabled);
        // AutoparkBecameForwardOnlyReady is accepted from the waiting states, ReadyCriteriaNotMet,
        // itself, both moving states, HomeLink, Standby, Disabled, both abort states, Paused,
        // Resuming and Panic. It has no entry from ReverseOnlyReady, BidirectionalReady,
        // Unavailable, StartRequested or Preparing.
        builder.externalTransition().from(APState.WaitingForInitialVehicleStatus).to(APState.AutoparkForwardOnlyReady)
                .on(AutoparkBecameForwardOnlyReady);
        builder.externalTransition().from(APState.WaitingForNextVehicleStatus).to(APState.AutoparkForwardOnlyReady)
                .on(AutoparkBecameForwardOnlyReady);
        builder.externalTransition().from(APState.AutoparkReadyCriteriaNotMet).to(APState.AutoparkForwardOnlyReady)
                .on(AutoparkBecameForwardOnlyReady);
        builder.externalTransition().from(APState.AutoparkForwardOnlyReady).to(APState.AutoparkForwardOnlyReady)
                .on(AutoparkBecameForwardOnlyReady);
        builder.externalTransition().from(APState.AutoparkMovingForward).to(APState.AutoparkForwardOnlyReady)
                .on(AutoparkBecameForwardOnlyReady);
        builder.externalTransition().from(APState.AutoparkMovingReverse).to(APState.AutoparkForwardOnlyReady)
                .on(AutoparkBecameForwardOnlyReady);
        builder.externalTransition().from(APState.AutoparkOperatingHomeLink).to(APState.AutoparkForwardOnlyReady)
                .on(AutoparkBecameForwardOnlyReady);
        builder.externalTransition().from(APState.AutoparkStandby).to(APState.AutoparkForwardOnlyReady)
                .on(AutoparkBecameForwardOnlyReady);
        builder.externalTransition().from(APState.AutoparkDisabled).to(APState.AutoparkForwardOnlyReady)
                .on(AutoparkBecameForwardOnlyReady);
        builder.externalTransition().from(APState.AutoparkAborting).to(APState.AutoparkForwardOnlyReady)
                .on(AutoparkBecameForwardOnlyReady);
        builder.externalTransition().from(APState.AutoparkAbortRequested).to(APState.AutoparkForwardOnlyReady)
                .on(AutoparkBecameForwardOnlyReady);
        builder.externalTransition().from(APState.AutoparkPaused).to(APState.AutoparkForwardOnlyReady)
                .on(AutoparkBecameForwardOnlyReady);
        builder.externalTransition().from(APState.AutoparkResuming).to(APState.AutoparkForwardOnlyReady)
                .on(AutoparkBecameForwardOnlyReady);
        builder.externalTransition().from(APState.AutoparkPanic).to(APState.AutoparkForwardOnlyReady)
                .on(AutoparkBecameForwardOnlyReady);
        // The same source pattern as the forward-only group, with ReverseOnlyReady as its own
        // self-transition. ForwardOnlyReady, BidirectionalReady, Unavailable, StartRequested and
        // Preparing have no entry for this event.
        builder.externalTransition().from(APState.WaitingForInitialVehicleStatus).to(APState.AutoparkReverseOnlyReady)
                .on(AutoparkBecameReverseOnlyReady);
        builder.externalTransition().from(APState.WaitingForNextVehicleStatus).to(APState.AutoparkReverseOnlyReady)
                .on(AutoparkBecameReverseOnlyReady);
        builder.externalTransition().from(APState.AutoparkReadyCriteriaNotMet).to(APState.AutoparkReverseOnlyReady)
                .on(AutoparkBecameReverseOnlyReady);
        builder.externalTransition().from(APState.AutoparkReverseOnlyReady).to(APState.AutoparkReverseOnlyReady)
                .on(AutoparkBecameReverseOnlyReady);
        builder.externalTransition().from(APState.AutoparkMovingForward).to(APState.AutoparkReverseOnlyReady)
                .on(AutoparkBecameReverseOnlyReady);
        builder.externalTransition().from(APState.AutoparkMovingReverse).to(APState.AutoparkReverseOnlyReady)
                .on(AutoparkBecameReverseOnlyReady);
        builder.externalTransition().from(APState.AutoparkOperatingHomeLink).to(APState.AutoparkReverseOnlyReady)
                .on(AutoparkBecameReverseOnlyReady);
        builder.externalTransition().from(APState.AutoparkStandby).to(APState.AutoparkReverseOnlyReady)
                .on(AutoparkBecameReverseOnlyReady);
        builder.externalTransition().from(APState.AutoparkDisabled).to(APState.AutoparkReverseOnlyReady)
                .on(AutoparkBecameReverseOnlyReady);
        builder.externalTransition().from(APState.AutoparkAborting).to(APState.AutoparkReverseOnlyReady)
                .on(AutoparkBecameReverseOnlyReady);
        builder.externalTransition().from(APState.AutoparkAbortRequested).to(APState.AutoparkReverseOnlyReady)
                .on(AutoparkBecameReverseOnlyReady);
        builder.externalTransition().from(APState.AutoparkPaused).to(APState.AutoparkReverseOnlyReady)
                .on(AutoparkBecameReverseOnlyReady);
        builder.externalTransition().from(APState.AutoparkResuming).to(APState.AutoparkReverseOnlyReady)
                .on(AutoparkBecameReverseOnlyReady);
        builder.externalTransition().from(APState.AutoparkPanic).to(APState.AutoparkReverseOnlyReady)
                .on(AutoparkBecameReverseOnlyReady);
        // The same source pattern again, with BidirectionalReady as the self-transition.
        // ForwardOnlyReady, ReverseOnlyReady, Unavailable, StartRequested and Preparing have no
        // entry.
        builder.externalTransition().from(APState.WaitingForInitialVehicleStatus).to(APState.AutoparkBidirectionalReady)
                .on(AutoparkBecameBidirectionalReady);
        builder.externalTransition().from(APState.WaitingForNextVehicleStatus).to(APState.AutoparkBidirectionalReady)
                .on(AutoparkBecameBidirectionalReady);
        builder.externalTransition().from(APState.AutoparkReadyCriteriaNotMet).to(APState.AutoparkBidirectionalReady)
                .on(AutoparkBecameBidirectionalReady);
        builder.externalTransition().from(APState.AutoparkBidirectionalReady).to(APState.AutoparkBidirectionalReady)
                .on(AutoparkBecameBidirectionalReady);
        builder.externalTransition().from(APState.AutoparkMovingForward).to(APState.AutoparkBidirectionalReady)
                .on(AutoparkBecameBidirectionalReady);
        builder.externalTransition().from(APState.AutoparkMovingReverse).to(APState.AutoparkBidirectionalReady)
                .on(AutoparkBecameBidirectionalReady);
        builder.externalTransition().from(APState.AutoparkOperatingHomeLink).to(APState.AutoparkBidirectionalReady)
                .on(AutoparkBecameBidirectionalReady);
        builder.externalTransition().from(APState.AutoparkStandby).to(APState.AutoparkBidirectionalReady)
                .on(AutoparkBecameBidirectionalReady);
        builder.externalTransition().from(APState.AutoparkDisabled).to(APState.AutoparkBidirectionalReady)
                .on(AutoparkBecameBidirectionalReady);
        builder.externalTransition().from(APState.AutoparkAborting).to(APState.AutoparkBidirectionalReady)
                .on(AutoparkBecameBidirectionalReady);
        builder.externalTransition().from(APState.AutoparkAbortRequested).to(APState.AutoparkBidirectionalReady)
                .on(AutoparkBecameBidirectionalReady);
        builder.externalTransition().from(APState.AutoparkPaused).to(APState.AutoparkBidirectionalReady)
                .on(AutoparkBecameBidirectionalReady);
        builder.externalTransition().from(APState.AutoparkResuming).to(APState.AutoparkBidirectionalReady)
                .on(AutoparkBecameBidirectionalReady);
        builder.externalTransition().from(APState.AutoparkPanic).to(APState.AutoparkBidirectionalReady)
                .on(AutoparkBecameBidirectionalReady);
        // A forward command is accepted only from ForwardOnlyReady or BidirectionalReady. For
        // example, ForwardOnlyReady followed by ForwardAutoparkCommandExecuted gives
        // StartRequested.
        builder.externalTransition().from(APState.AutoparkForwardOnlyReady).to(APState.AutoparkStartRequested)
                .on(ForwardAutoparkCommandExecuted);
        builder.externalTransition().from(APState.AutoparkBidirectionalReady).to(APState.AutoparkStartRequested)
                .on(ForwardAutoparkCommandExecuted);
        // A reverse command is accepted only from ReverseOnlyReady or BidirectionalReady.
        // ForwardOnlyReady followed by ReverseAutoparkCommandExecuted has no entry, so it is not a
        // transition.
        builder.externalTransition().from(APState.AutoparkReverseOnlyReady).to(APState.AutoparkStartRequested)
                .on(ReverseAutoparkCommandExecuted);
        builder.externalTransition().from(APState.AutoparkBidirectionalReady).to(APState.AutoparkStartRequested)
                .on(ReverseAutoparkCommandExecuted);
        // AbortAutoparkCommandExecuted leads to AbortRequested from WaitingForNextVehicleStatus
        // and from every Autopark state except Panic, including AbortRequested itself.
        // WaitingForInitialVehicleStatus and Panic have no entry for it.
        builder.externalTransition().from(APState.WaitingForNextVehicleStatus).to(APState.AutoparkAbortRequested)
                .on(AbortAutoparkCommandExecuted);
        builder.externalTransition().from(APState.AutoparkReadyCriteriaNotMet).to(APState.AutoparkAbortRequested)
                .on(AbortAutoparkCommandExecuted);
        builder.externalTransition().from(APState.AutoparkForwardOnlyReady).to(APState.AutoparkAbortRequested)
                .on(AbortAutoparkCommandExecuted);
        builder.externalTransition().from(APState.AutoparkReverseOnlyReady).to(APState.AutoparkAbortRequested)
                .on(AbortAutoparkCommandExecuted);
        builder.externalTransition().from(APState.AutoparkBidirectionalReady).to(APState.AutoparkAbortRequested)
                .on(AbortAutoparkCommandExecuted);
        builder.externalTransition().from(APState.AutoparkStandby).to(APState.AutoparkAbortRequested)
                .on(AbortAutoparkCommandExecuted);
        builder.externalTransition().from(APState.AutoparkDisabled).to(APState.AutoparkAbortRequested)
                .on(AbortAutoparkCommandExecuted);
        builder.externalTransition().from(APState.AutoparkUnavailable).to(APState.AutoparkAbortRequested)
                .on(AbortAutoparkCommandExecuted);
        builder.externalTransition().from(APState.AutoparkStartRequested).to(APState.AutoparkAbortRequested)
                .on(AbortAutoparkCommandExecuted);
        builder.externalTransition().from(APState.AutoparkAbortRequested).to(APState.AutoparkAbortRequested)
                .on(AbortAutoparkCommandExecuted);
        builder.externalTransition().from(APState.AutoparkPreparing).to(APState.AutoparkAbortRequested)
                .on(AbortAutoparkCommandExecuted);
        builder.externalTransition().from(APState.AutoparkMovingForward).to(APState.AutoparkAbortRequested)
                .on(AbortAutoparkCommandExecuted);
        builder.externalTransition().from(APState.AutoparkMovingReverse).to(APState.AutoparkAbortRequested)
                .on(AbortAutoparkCommandExecuted);
        builder.externalTransition().from(APState.AutoparkOperatingHomeLink).to(APState.AutoparkAbortRequested)
                .on(AbortAutoparkCommandExecuted);
        builder.externalTransition().from(APState.AutoparkPaused).to(APState.AutoparkAbortRequested)
                .on(AbortAutoparkCommandExecuted);
        builder.externalTransition().from(APState.AutoparkResuming).to(APState.AutoparkAbortRequested)
                .on(AbortAutoparkCommandExecuted);
        builder.externalTransition().from(APState.AutoparkAborting).to(APState.AutoparkAbortRequested)
                .on(AbortAutoparkCommandExecuted);
        // A failed start or abort command returns to WaitingForNextVehicleStatus. The next status
        // event, such as AutoparkBecameStandby or FailedAutoparkReadyTest, then moves the machine
        // to a concrete state. Only these failure and error events lead into
        // WaitingForNextVehicleStatus.
        builder.externalTransition().from(APState.AutoparkStartRequested).to(APState.WaitingForNextVehicleStatus)
                .on(AutoparkMovingCommandFailed);
        builder.externalTransition().from(APState.AutoparkAbortRequested).to(APState.WaitingForNextVehicleStatus)
                .on(AutoparkAbortCommandFailed);
        // AutoparkErrorReceived is accepted only from StartRequested, AbortRequested, Preparing,
        // both moving states, HomeLink, Paused, Resuming and Aborting. It has no entry from the
        // ready, idle, waiting or Panic states.
        builder.externalTransition().from(APState.AutoparkStartRequested).to(APState.WaitingForNextVehicleStatus)
                .on(AutoparkErrorReceived);
        builder.externalTransition().from(APState.AutoparkAbortRequested).to(APState.WaitingForNextVehicleStatus)
                .on(AutoparkErrorReceived);
        builder.externalTransition().from(APState.AutoparkPreparing).to(APState.WaitingForNextVehicleStatus)
                .on(AutoparkErrorReceived);
        builder.externalTransition().from(APState.AutoparkMovingForward).to(APState.WaitingForNextVehicleStatus)
                .on(AutoparkErrorReceived);
        builder.externalTransition().from(APState.AutoparkMovingReverse).to(APState.WaitingForNextVehicleStatus)
                .on(AutoparkErrorReceived);
        builder.externalTransition().from(APState.AutoparkOperatingHomeLink).to(APState.WaitingForNextVehicleStatus)
                .on(AutoparkErrorReceived);
        builder.externalTransition().from(APState.AutoparkPaused).to(APState.WaitingForNextVehicleStatus)
                .on(AutoparkErrorReceived);
        builder.externalTransition().from(APState.AutoparkResuming).to(APState.WaitingForNextVehicleStatus)
                .on(AutoparkErrorReceived);
        builder.externalTransition().from(APState.AutoparkAborting).to(APState.WaitingForNextVehicleStatus)
                .on(AutoparkErrorReceived);
        // A command that could not be sent from StartRequested or AbortRequested leads to
        // Disconnecting rather than back to waiting for status.
        builder.externalTransition().from(APState.AutoparkStartRequested).to(APState.Disconnecting)
                .on(AutoparkCommandSendingFailed);
        builder.externalTransition().from(APState.AutoparkAbortRequested).to(APState.Disconnecting)
                .on(AutoparkCommandSendingFailed);
        // AutoparkPauseTimeoutExceeded leads to Paused from StartRequested, Preparing,
        // MovingForward, MovingReverse and Resuming. OperatingHomeLink has no entry for it.
        builder.externalTransition().from(APState.AutoparkStartRequested).to(APState.AutoparkPaused)
                .on(AutoparkPauseTimeoutExceeded);
        builder.externalTransition().from(APState.AutoparkPreparing).to(APState.AutoparkPaused)
                .on(AutoparkPauseTimeoutExceeded);
        builder.externalTransition().from(APState.AutoparkMovingForward).to(APState.AutoparkPaused)
                .on(AutoparkPauseTimeoutExceeded);
        builder.externalTransition().from(APState.AutoparkMovingReverse).to(APState.AutoparkPaused)
                .on(AutoparkPauseTimeoutExceeded);
        builder.externalTransition().from(APState.AutoparkResuming).to(APState.AutoparkPaused)
                .on(AutoparkPauseTimeoutExceeded);
        // Only Paused reacts to AutoparkStopTimeoutExceeded. A worked chain: MovingForward with
        // AutoparkPauseTimeoutExceeded gives Paused; AutoparkStopTimeoutExceeded then gives
        // Disconnecting; BecameDisconnectedFromWebSocket then gives Disconnected.
        builder.externalTransition().from(APState.AutoparkPaused).to(APState.Disconnecting)
                .on(AutoparkStopTimeoutExceeded);
        // AutoparkBecamePanic is accepted from every state in this group's source list: both
        // waiting states and all Autopark states except Unavailable and Disabled, including Panic
        // itself. Panic in turn is left by disconnect events, the Standby, Unavailable, Disabled,
        // ready and Aborting status events, but not by an abort command.
        builder.externalTransition().from(APState.WaitingForInitialVehicleStatus).to(APState.AutoparkPanic)
                .on(AutoparkBecamePanic);
        builder.externalTransition().from(APState.WaitingForNextVehicleStatus).to(APState.AutoparkPanic)
                .on(AutoparkBecamePanic);
        builder.externalTransition().from(APState.AutoparkReadyCriteriaNotMet).to(APState.AutoparkPanic)
                .on(AutoparkBecamePanic);
        builder.externalTransition().from(APState.AutoparkForwardOnlyReady).to(APState.AutoparkPanic)
                .on(AutoparkBecamePanic);
        builder.externalTransition().from(APState.AutoparkReverseOnlyReady).to(APState.AutoparkPanic)
                .on(AutoparkBecamePanic);
        builder.externalTransition().from(APState.AutoparkBidirectionalReady).to(APState.AutoparkPanic)
                .on(AutoparkBecamePanic);
        builder.externalTransition().from(APState.AutoparkStandby).to(APState.AutoparkPanic)
                .on(AutoparkBecamePanic);
        builder.externalTransition().from(APState.AutoparkStartRequested).to(APState.AutoparkPanic)
                .on(AutoparkBecamePanic);
        builder.externalTransition().from(APState.AutoparkPreparing).to(APState.AutoparkPanic)
                .on(AutoparkBecamePanic);
        builder.externalTransition().from(APState.AutoparkMovingForward).to(APState.AutoparkPanic)
                .on(AutoparkBecamePanic);
        builder.externalTransition().from(APState.AutoparkMovingReverse).to(APState.AutoparkPanic)
                .on(AutoparkBecamePanic);
        builder.externalTransition().from(APState.AutoparkOperatingHomeLink).to(APState.AutoparkPanic)
                .on(AutoparkBecamePanic);
        builder.externalTransition().from(APState.AutoparkPaused).to(APState.AutoparkPanic)
                .on(AutoparkBecamePanic);
        builder.externalTransition().from(APState.AutoparkResuming).to(APState.AutoparkPanic)
                .on(AutoparkBecamePanic);
        builder.externalTransition().from(APState.AutoparkPanic).to(APState.AutoparkPanic)
                .on(AutoparkBecamePanic);
        builder.externalTransition().from(APState.AutoparkAbortRequested).to(APState.AutoparkPanic)
                .on(AutoparkBecamePanic);
        builder.externalTransition().from(APState.AutoparkAborting).to(APState.AutoparkPanic)
                .on(AutoparkBecamePanic);
        // AutoparkBecamePreparing is accepted from the waiting states, StartRequested, the three
        // ready states, Paused and Resuming. Unlike most status groups, Preparing has no
        // self-entry, so a repeated AutoparkBecamePreparing while in Preparing matches nothing.
        builder.externalTransition().from(APState.WaitingForInitialVehicleStatus).to(APState.AutoparkPreparing)
                .on(AutoparkBecamePreparing);
        builder.externalTransition().from(APState.WaitingForNextVehicleStatus).to(APState.AutoparkPreparing)
                .on(AutoparkBecamePreparing);
        builder.externalTransition().from(APState.AutoparkStartRequested).to(APState.AutoparkPreparing)
                .on(AutoparkBecamePreparing);
        builder.externalTransition().from(APState.AutoparkForwardOnlyReady).to(APState.AutoparkPreparing)
                .on(AutoparkBecamePreparing);
        builder.externalTransition().from(APState.AutoparkReverseOnlyReady).to(APState.AutoparkPreparing)
                .on(AutoparkBecamePreparing);
        builder.externalTransition().from(APState.AutoparkBidirectionalReady).to(APState.AutoparkPreparing)
                .on(AutoparkBecamePreparing);
        builder.externalTransition().from(APState.AutoparkPaused).to(APState.AutoparkPreparing)
                .on(AutoparkBecamePreparing);
        builder.externalTransition().from(APState.AutoparkResuming).to(APState.AutoparkPreparing)
                .on(AutoparkBecamePreparing);
        // MovingForward is reached from the waiting states, Preparing, itself, HomeLink, Paused
        // and Resuming. StartRequested and MovingReverse have no entry, so a start command path
        // goes StartRequested, then Preparing, then MovingForward.
        builder.externalTransition().from(APState.WaitingForInitialVehicleStatus).to(APState.AutoparkMovingForward)
                .on(AutoparkBecameMovingForward);
        builder.externalTransition().from(APState.WaitingForNextVehicleStatus).to(APState.AutoparkMovingForward)
                .on(AutoparkBecameMovingForward);
        builder.externalTransition().from(APState.AutoparkPreparing).to(APState.AutoparkMovingForward)
                .on(AutoparkBecameMovingForward);
        builder.externalTransition().from(APState.AutoparkMovingForward).to(APState.AutoparkMovingForward)
                .on(AutoparkBecameMovingForward);
        builder.externalTransition().from(APState.AutoparkOperatingHomeLink).to(APState.AutoparkMovingForward)
                .on(AutoparkBecameMovingForward);
        builder.externalTransition().from(APState.AutoparkPaused).to(APState.AutoparkMovingForward)
                .on(AutoparkBecameMovingForward);
        builder.externalTransition().from(APState.AutoparkResuming).to(APState.AutoparkMovingForward)
                .on(AutoparkBecameMovingForward);
        // This mirrors the forward group. MovingReverse is reached from the waiting states,
        // Preparing, itself, HomeLink, Paused and Resuming, with no entry from MovingForward or
        // StartRequested.
        builder.externalTransition().from(APState.WaitingForInitialVehicleStatus).to(APState.AutoparkMovingReverse)
                .on(AutoparkBecameMovingReverse);
        builder.externalTransition().from(APState.WaitingForNextVehicleStatus).to(APState.AutoparkMovingReverse)
                .on(AutoparkBecameMovingReverse);
        builder.externalTransition().from(APState.AutoparkPreparing).to(APState.AutoparkMovingReverse)
                .on(AutoparkBecameMovingReverse);
        builder.externalTransition().from(APState.AutoparkMovingReverse).to(APState.AutoparkMovingReverse)
                .on(AutoparkBecameMovingReverse);
        builder.externalTransition().from(APState.AutoparkOperatingHomeLink).to(APState.AutoparkMovingReverse)
                .on(AutoparkBecameMovingReverse);
        builder.externalTransition().from(APState.AutoparkPaused).to(APState.AutoparkMovingReverse)
                .on(AutoparkBecameMovingReverse);
        builder.externalTransition().from(APState.AutoparkResuming).to(APState.AutoparkMovingReverse)
                .on(AutoparkBecameMovingReverse);
        // OperatingHomeLink is reached from the waiting states, StartRequested, Preparing, both
        // moving states, itself, Paused and Resuming.
        builder.externalTransition().from(APState.WaitingForInitialVehicleStatus).to(APState.AutoparkOperatingHomeLink)
                .on(AutoparkBecameOperatingHomeLink);
        builder.externalTransition().from(APState.WaitingForNextVehicleStatus).to(APState.AutoparkOperatingHomeLink)
                .on(AutoparkBecameOperatingHomeLink);
        builder.externalTransition().from(APState.AutoparkStartRequested).to(APState.AutoparkOperatingHomeLink)
                .on(AutoparkBecameOperatingHomeLink);
        builder.externalTransition().from(APState.AutoparkPreparing).to(APState.AutoparkOperatingHomeLink)
                .on(AutoparkBecameOperatingHomeLink);
        builder.externalTransition().from(APState.AutoparkMovingForward).to(APState.AutoparkOperatingHomeLink)
                .on(AutoparkBecameOperatingHomeLink);
        builder.externalTransition().from(APState.AutoparkMovingReverse).to(APState.AutoparkOperatingHomeLink)
                .on(AutoparkBecameOperatingHomeLink);
        builder.externalTransition().from(APState.AutoparkOperatingHomeLink).to(APState.AutoparkOperatingHomeLink)
                .on(AutoparkBecameOperatingHomeLink);
        builder.externalTransition().from(APState.AutoparkPaused).to(APState.AutoparkOperatingHomeLink)
                .on(AutoparkBecameOperatingHomeLink);
        builder.externalTransition().from(APState.AutoparkResuming).to(APState.AutoparkOperatingHomeLink)
                .on(AutoparkBecameOperatingHomeLink);
        // AutoparkBecamePaused has the same sources as the HomeLink group, with Paused as the
        // self-entry and HomeLink as a source. These sources cover more than the pause-timeout
        // group above, which leaves out HomeLink.
        builder.externalTransition().from(APState.WaitingForInitialVehicleStatus).to(APState.AutoparkPaused)
                .on(AutoparkBecamePaused);
        builder.externalTransition().from(APState.WaitingForNextVehicleStatus).to(APState.AutoparkPaused)
                .on(AutoparkBecamePaused);
        builder.externalTransition().from(APState.AutoparkStartRequested).to(APState.AutoparkPaused)
                .on(AutoparkBecamePaused);
        builder.externalTransition().from(APState.AutoparkPreparing).to(APState.AutoparkPaused)
                .on(AutoparkBecamePaused);
        builder.externalTransition().from(APState.AutoparkMovingForward).to(APState.AutoparkPaused)
                .on(AutoparkBecamePaused);
        builder.externalTransition().from(APState.AutoparkMovingReverse).to(APState.AutoparkPaused)
                .on(AutoparkBecamePaused);
        builder.externalTransition().from(APState.AutoparkOperatingHomeLink).to(APState.AutoparkPaused)
                .on(AutoparkBecamePaused);
        builder.externalTransition().from(APState.AutoparkPaused).to(APState.AutoparkPaused)
                .on(AutoparkBecamePaused);
        builder.externalTransition().from(APState.AutoparkResuming).to(APState.AutoparkPaused)
                .on(AutoparkBecamePaused);
        // Resuming is reached from the waiting states, Preparing, both moving states, HomeLink,
        // Paused and itself. StartRequested has no entry for this event.
        builder.externalTransition().from(APState.WaitingForInitialVehicleStatus).to(APState.AutoparkResuming)
                .on(AutoparkBecameResuming);
        builder.externalTransition().from(APState.WaitingForNextVehicleStatus).to(APState.AutoparkResuming)
                .on(AutoparkBecameResuming);
        builder.externalTransition().from(APState.AutoparkPreparing).to(APState.AutoparkResuming)
                .on(AutoparkBecameResuming);
        builder.externalTransition().from(APState.AutoparkMovingForward).to(APState.AutoparkResuming)
                .on(AutoparkBecameResuming);
        builder.externalTransition().from(APState.AutoparkMovingReverse).to(APState.AutoparkResuming)
                .on(AutoparkBecameResuming);
        builder.externalTransition().from(APState.AutoparkOperatingHomeLink).to(APState.AutoparkResuming)
                .on(AutoparkBecameResuming);
        builder.externalTransition().from(APState.AutoparkPaused).to(APState.AutoparkResuming)
                .on(AutoparkBecameResuming);
        builder.externalTransition().from(APState.AutoparkResuming).to(APState.AutoparkResuming)
                .on(AutoparkBecameResuming);
        // AutoparkBecameAborting leads to Aborting from both waiting states and every Autopark
        // state except StartRequested, including Aborting itself.
        builder.externalTransition().from(APState.WaitingForInitialVehicleStatus).to(APState.AutoparkAborting)
                .on(AutoparkBecameAborting);
        builder.externalTransition().from(APState.WaitingForNextVehicleStatus).to(APState.AutoparkAborting)
                .on(AutoparkBecameAborting);
        builder.externalTransition().from(APState.AutoparkReadyCriteriaNotMet).to(APState.AutoparkAborting)
                .on(AutoparkBecameAborting);
        builder.externalTransition().from(APState.AutoparkForwardOnlyReady).to(APState.AutoparkAborting)
                .on(AutoparkBecameAborting);
        builder.externalTransition().from(APState.AutoparkReverseOnlyReady).to(APState.AutoparkAborting)
                .on(AutoparkBecameAborting);
        builder.externalTransition().from(APState.AutoparkBidirectionalReady).to(APState.AutoparkAborting)
                .on(AutoparkBecameAborting);
        builder.externalTransition().from(APState.AutoparkStandby).to(APState.AutoparkAborting)
                .on(AutoparkBecameAborting);
        builder.externalTransition().from(APState.AutoparkDisabled).to(APState.AutoparkAborting)
                .on(AutoparkBecameAborting);
        builder.externalTransition().from(APState.AutoparkUnavailable).to(APState.AutoparkAborting)
                .on(AutoparkBecameAborting);
        builder.externalTransition().from(APState.AutoparkPreparing).to(APState.AutoparkAborting)
                .on(AutoparkBecameAborting);
        builder.externalTransition().from(APState.AutoparkMovingForward).to(APState.AutoparkAborting)
                .on(AutoparkBecameAborting);
        builder.externalTransition().from(APState.AutoparkMovingReverse).to(APState.AutoparkAborting)
                .on(AutoparkBecameAborting);
        builder.externalTransition().from(APState.AutoparkOperatingHomeLink).to(APState.AutoparkAborting)
                .on(AutoparkBecameAborting);
        builder.externalTransition().from(APState.AutoparkPaused).to(APState.AutoparkAborting)
                .on(AutoparkBecameAborting);
        builder.externalTransition().from(APState.AutoparkResuming).to(APState.AutoparkAborting)
                .on(AutoparkBecameAborting);
        builder.externalTransition().from(APState.AutoparkPanic).to(APState.AutoparkAborting)
                .on(AutoparkBecameAborting);
        builder.externalTransition().from(APState.AutoparkAbortRequested).to(APState.AutoparkAborting)
                .on(AutoparkBecameAborting);
        builder.externalTransition().from(APState.AutoparkAborting).to(APState.AutoparkAborting)
                .on(AutoparkBecameAborting);
        // Attaches one action to every transition declared above, self-transitions included. Each
        // successful move, whatever its states or event, therefore reports to the delegate through
        // the same code.
        builder.transit().fromAny().toAny().onAny().perform(new Action<AutoparkStateMachine, APState, APEvent, String>() {

            // Receives the resolved from-state, to-state, event and context. It leaves the machine
            // argument unused; its only effect is the post below.
            @Override
            public void execute(final APState from, final APState to,
                                final APEvent event, final String context,
                                final AutoparkStateMachine stateMachine) {

                // With no delegate, nothing is posted and the transition completes on its own.
                if (mDelegate != null) {
                    // Posting queues the callbacks on the handler's thread instead of running them
                    // inside fireEvent. Runnables posted to one Handler without delay run in the
                    // order they were posted, so callbacks for successive fires arrive in fire
                    // order.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // All three callbacks run in this fixed order with identical arguments
                            // inside one Runnable, so no other work queued on that handler runs
                            // between them. If willEnterState throws, the other two are not
                            // called.
                            mDelegate.willEnterState(from, to, event, context);
                            mDelegate.didEnterState(from, to, event, context);
                            mDelegate.didExitState(from, to, event, context);
                        }
                    });
                }
            }

            // A fixed label that the library uses to refer to this action.
            @Override
            public String name() {
                return "StandardAction";
            }

            // Weight is what the library uses to order actions on the same transition. This is the
            // only action the table attaches.
            @Override
            public int weight() {
                return 0;
            }

            // Returning false makes the library run execute on the thread that calls fire. Only
            // the posted Runnable is deferred.
            @Override
            public boolean isAsync() {
                return false;
            }

            // Paired with isAsync false. execute only posts and returns, so it does not hold the
            // firing thread.
            @Override
            public long timeout() {
                return 0;
            }
        });

    }
}
