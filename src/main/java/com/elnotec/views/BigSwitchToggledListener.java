package com.elnotec.views;

// callback for Toggled status change events.
public interface BigSwitchToggledListener {
    /**
     * Called with the state just applied. Sets made through setToggledSilent never reach it.
     */
    public void onBigSwitchToggled(boolean isToggled);
}
