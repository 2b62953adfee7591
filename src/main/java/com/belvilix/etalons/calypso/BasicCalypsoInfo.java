/*
 * Holds what was read from a Calypso card, for display. The card number, end date and ready flag
 * are plain fields. The three list holders are made once and reached by getter, so callers add to
 * them in place. Nothing here clears those lists, so one instance holds one read.
 */
package com.belvilix.etalons.calypso;

/**
 * What a Calypso card holds, as EtalonsActivity shows it.
 */
public class BasicCalypsoInfo {

    private String cardUID;
    private String validityDate;
    /**
     * Stays false until set. Navigo sets it true only when every card file was read through to its
     * end.
     */
    private boolean ready;
    private final Contracts contracts = new Contracts();
    private final MonthlyContracts contractsMonthly = new MonthlyContracts();
    private final EventLog eventLog = new EventLog();

    public String getCardUID() {
        return cardUID;
    }

    public void setCardUID(String cardUID) {
        this.cardUID = cardUID;
    }

    /**
     * The card's end date as dd/MM/yyyy, or null for a blank card.
     */
    public String getValidityDate() {
        return validityDate;
    }

    public void setValidityDate(String validityDate) {
        this.validityDate = validityDate;
    }

    public boolean isReady() {
        return ready;
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }

    public Contracts getContracts() {
        return contracts;
    }

    public MonthlyContracts getContractsMonthly() {
        return contractsMonthly;
    }

    public EventLog getEventLog() {
        return eventLog;
    }
}
