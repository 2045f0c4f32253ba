/*
 * Application event carrying whether the API reported itself online, fixed at construction;
 * HeartBeatService reacts only to its arrival, not to this flag.
 */
package com.norlalia.checkin.printclient.event;

import org.springframework.context.ApplicationEvent;

public class HeartBeatEvent extends ApplicationEvent {
    private boolean apiOnline;

    private HeartBeatEvent(Object source) {
        super(source);
    }

    public HeartBeatEvent(Object source, boolean apiOnline) {
        this(source);
        this.apiOnline = apiOnline;
    }

    public boolean isApiOnline() {
        return apiOnline;
    }
}
