/*
 * Checked exception carrying only a message, with no cause attached.
 */
package com.norlalia.checkin.printclient.exception;

public class InvalidFormException extends Exception {
    public InvalidFormException(String message) { super(message); }
}
