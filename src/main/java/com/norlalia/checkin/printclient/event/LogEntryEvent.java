package com.norlalia.checkin.printclient.event;

import org.springframework.context.ApplicationEvent;

/**
 * Created within the print-client - used to update the log-text - not used to communicate with other apps.
 */
public class LogEntryEvent extends ApplicationEvent {
    private String message;

    /**
     * Private so every log event carries a message.
     */
    private LogEntryEvent(Object source) {
        super(source);
    }

    /**
     * The message is not checked here; LogEntry rejects an empty one later.
     */
    public LogEntryEvent(Object source, String message) {
        this(source);
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
