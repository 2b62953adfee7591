package com.belvilix.etalons.calypso;

import java.util.ArrayList;
import java.util.List;

/**
 * Time contracts, one index each: start and end date.
 */
public class MonthlyContracts {

    /**
     * These are parallel lists: index i of each is one contract. Dates are dd/MM/yyyy.
     */
    private final List<String> startDates = new ArrayList<String>();
    private final List<String> endDates = new ArrayList<String>();

    public List<String> getStartDates() {
        return startDates;
    }

    public List<String> getEndDates() {
        return endDates;
    }
}
