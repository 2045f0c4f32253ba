/*
 * Checked exception for failed server calls; it carries a message but no cause.
 */
package com.norlalia.checkin.printclient.exception;

public class ConnectionException extends Exception {
    public ConnectionException(String message) { super(message); }
}
