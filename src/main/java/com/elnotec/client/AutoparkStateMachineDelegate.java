/*
 * Callbacks around a state change, each given source and target APState, the triggering APEvent
 * and a String context.
 */
package com.elnotec.client;

interface AutoparkStateMachineDelegate {
    void willEnterState(APState from, APState to, APEvent event, String context);

    void didEnterState(APState from, APState to, APEvent event, String context);

    void didExitState(APState from, APState to, APEvent event, String context);
}
