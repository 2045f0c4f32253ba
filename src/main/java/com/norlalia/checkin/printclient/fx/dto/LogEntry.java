/*
 * Immutable log row holding a timestamp and a non-empty message; the message-only constructor
 * stamps the current time.
 */
package com.norlalia.checkin.printclient.fx.dto;

import java.util.Date;

import javax.validation.constraints.NotNull;

public final class LogEntry {
    private Date eventDate;
    private String message;

    public LogEntry() { }

    /**
     * eventDate may be null here, and it replaces the current-time stamp set by the delegated
     * constructor.
     */
    public LogEntry(Date eventDate, @NotNull String message) {
        this(message);
        this.eventDate = eventDate;
    }

    public LogEntry(@NotNull String message) {
        this.eventDate = new Date();

        // A null message fails one step earlier, on isEmpty.
        if (message.isEmpty()) throw new RuntimeException("Message can't be empty");
        this.message = message;
    }

    public Date getEventDate() {
        return eventDate;
    }

    public String getMessage() {
        return message;
    }
}
