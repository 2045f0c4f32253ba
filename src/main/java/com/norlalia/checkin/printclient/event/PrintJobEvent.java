/*
 * Application event wrapping one CheckinPrintJob for listeners to process; the job is set only
 * through the public constructor, because the source-only constructor is private and leaves it
 * unset.
 */
package com.norlalia.checkin.printclient.event;

import com.norlalia.checkin.printclient.websocket.message.CheckinPrintJob;

import org.springframework.context.ApplicationEvent;

/**
 * Carries a print job to be processed by the client
 */
public class PrintJobEvent extends ApplicationEvent {
    private CheckinPrintJob checkinPrintJob;

    private PrintJobEvent(Object source) {
        super(source);
    }

    public PrintJobEvent(Object source, CheckinPrintJob checkinPrintJob) {
        this(source);
        this.checkinPrintJob = checkinPrintJob;
    }

    public CheckinPrintJob getCheckinPrintJob() {
        return checkinPrintJob;
    }
}
