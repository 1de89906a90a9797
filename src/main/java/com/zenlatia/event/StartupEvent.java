package com.zenlatia.event;

/**
 * The user's sites are loaded. A silent one only refreshes the stay state and leaves the shown
 * screen as it is.
 */
public class StartupEvent {
    private boolean silent = false;

    public boolean isSilent() {
        return silent;
    }

    public void setSilent(boolean silent) {
        this.silent = silent;
    }
}
