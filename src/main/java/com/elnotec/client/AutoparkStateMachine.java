package com.elnotec.client;

import org.squirrelframework.foundation.fsm.impl.AbstractStateMachine;

//This is just so we don't have to declare the generic parameters everywhere
public class AutoparkStateMachine extends
        AbstractStateMachine<AutoparkStateMachine, APState,
                APEvent, String> {
}
