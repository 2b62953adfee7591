package com.belvilix.etalons.calypso;

import java.util.ArrayList;
import java.util.List;

/**
 * Ride contracts, one index each: end date, journeys in all and journeys left.
 */
public class Contracts {

    /**
     * These are parallel lists: index i of each describes the same contract, so entries must be
     * added to all three together.
     */
    private final List<String> dates = new ArrayList<String>();
    private final List<String> rides = new ArrayList<String>();
    private final List<String> ridesLeft = new ArrayList<String>();

    public List<String> getDates() {
        return dates;
    }

    public List<String> getRides() {
        return rides;
    }

    public List<String> getRidesLeft() {
        return ridesLeft;
    }
}
