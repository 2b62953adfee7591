/*
 * Holds what was read from an Ultralight ticket, for display. The number, issuer and newness
 * flags, the type strings and the ride counts are plain fields, set one by one. The ride events go
 * in a final list that callers fill in place through its getter.
 */
package com.belvilix.etalons.ultralight;

import java.util.ArrayList;
import java.util.List;

/**
 * What an Ultralight ticket holds, as EtalonsActivity shows it.
 */
public class BasicUltralightInfo {

    private String cardUID;
    private boolean ticketFromRS;
    private boolean newCard;
    private String version;
    private String type;
    private String transportType;
    private int rides;
    /**
     * Can go below zero. The tests get -22 when page 3 has more unset bits than the ticket has
     * rides, and the screen then shows Rides: unrecognized.
     */
    private int ridesLeft;
    /**
     * Starts true, so a ticket counts as a ride-count ticket unless the reader clears this flag.
     */
    private boolean rideCountTicket = true;
    /**
     * Final and never replaced. The list starts empty, and each event is added to it through
     * getEvents.
     */
    private final List<UltralightEvent> events = new ArrayList<UltralightEvent>();

    public String getCardUID() {
        return cardUID;
    }

    public void setCardUID(String cardUID) {
        this.cardUID = cardUID;
    }

    public boolean isTicketFromRS() {
        return ticketFromRS;
    }

    public void setTicketFromRS(boolean ticketFromRS) {
        this.ticketFromRS = ticketFromRS;
    }

    public boolean isNewCard() {
        return newCard;
    }

    public void setNewCard(boolean newCard) {
        this.newCard = newCard;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getTransportType() {
        return transportType;
    }

    public void setTransportType(String transportType) {
        this.transportType = transportType;
    }

    public int getRides() {
        return rides;
    }

    public void setRides(int rides) {
        this.rides = rides;
    }

    public int getRidesLeft() {
        return ridesLeft;
    }

    public void setRidesLeft(int ridesLeft) {
        this.ridesLeft = ridesLeft;
    }

    public boolean isRideCountTicket() {
        return rideCountTicket;
    }

    public void setRideCountTicket(boolean rideCountTicket) {
        this.rideCountTicket = rideCountTicket;
    }

    public List<UltralightEvent> getEvents() {
        return events;
    }
}
