package com.elnotec.data.ws;

public class CommandRequest {
    public final Message command;

    // Used for summon commands. Otherwise false in all other cases.
    public final boolean shouldFailSilently;

    /**
     * Both fields are final, so a request is fixed once constructed.
     */
    public CommandRequest(Message command, boolean shouldFailSilently) {
        this.command = command;
        this.shouldFailSilently = shouldFailSilently;
    }
}
