package com.norlalia.checkin.printclient.event;

import org.springframework.context.ApplicationEvent;

/**
 * Published when a heartbeat was received in time
 */
public class ClientOnlineEvent extends ApplicationEvent {
    /**
     * The source is the publisher; the event carries no further state beyond it.
     */
    public ClientOnlineEvent(Object source) {
        super(source);
    }
}
