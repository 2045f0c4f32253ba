/*
 * Holds the property keys under which the client's settings are read and written. The class can't
 * be instantiated.
 */
package com.norlalia.checkin.printclient.constants;

public final class Constants {

    private Constants() {
    }

    public static final String PRINTER_SERVICE_URL = "printer.service.url";
    public static final String PRINTER_LICENSE = "printer.licensekey";
    public static final String PRINTER_NAME = "printer.name";
    public static final String MAC_ADDRESS = "client.uuid";
    public static final String PRINTER_ALIAS = "printer.alias";
}
