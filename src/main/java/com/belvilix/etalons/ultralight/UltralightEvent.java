package com.belvilix.etalons.ultralight;

/**
 * One ride stored on an Ultralight ticket.
 */
public class UltralightEvent {

    /**
     * Null until set. The value is kept as text, exactly as given.
     */
    private String transportType;

    public String getTransportType() {
        return transportType;
    }

    public void setTransportType(String transportType) {
        this.transportType = transportType;
    }
}
