package com.norlalia.checkin.printclient.event;

import org.springframework.context.ApplicationEvent;

/**
 * Published when no heartbeat was received in time or the heartbeat request failed - client can't connect to server
 */
public class ClientOfflineEvent extends ApplicationEvent {
    /**
     * The source is the publishing bean; listeners receive only this event type, with no payload.
     */
    public ClientOfflineEvent(Object source) {
        super(source);
    }
}
