package com.norlalia.checkin.printclient.dto;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The printer as the server knows it: this client's id and its alias; sent on register and
 * heartbeat, and received back on the heartbeat topic.
 */
public class PrinterDTO {
    private final String macAddress;
    private final String alias;

    /**
     * Jackson builds the object through this constructor, since the fields are final and have no
     * setters; an absent property gives null.
     */
    @JsonCreator
    public PrinterDTO(@JsonProperty("macAddress") final String macAddress, @JsonProperty("alias") final String alias) {
        this.macAddress = macAddress;
        this.alias = alias;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public String getAlias() {
        return alias;
    }
}
