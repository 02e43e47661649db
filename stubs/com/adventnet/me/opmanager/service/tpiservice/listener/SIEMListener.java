package com.adventnet.me.opmanager.service.tpiservice.listener;

/**
 * Stand-in for the larger program's SIEM listener: the flag that an access-log listener is added.
 */
public class SIEMListener {

    private static final SIEMListener INSTANCE = new SIEMListener();

    private volatile boolean accessLogListenerAdded;

    public static SIEMListener getInstance() {
        return INSTANCE;
    }

    public boolean isAccessLogListenerAdded() {
        return accessLogListenerAdded;
    }

    public void setAccessLogListenerAdded(final boolean added) {
        accessLogListenerAdded = added;
    }
}
