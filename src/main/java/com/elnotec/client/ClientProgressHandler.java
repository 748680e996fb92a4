/*
 * Base for callbacks that receive streamed updates and the final result of an operation; both
 * hooks do nothing unless overridden.
 */
package com.elnotec.client;

import com.elnotec.data.OperationResultData;

public abstract class ClientProgressHandler {

    public void handleStreamUpdate(OperationResultData response) { }
    public void handleResult(OperationResultData operationResultData, Object entity) { }
}
