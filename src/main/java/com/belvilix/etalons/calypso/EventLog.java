package com.belvilix.etalons.calypso;

import java.util.ArrayList;
import java.util.List;

/**
 * The card's most recent rides, one index each: date, time, route type and route.
 */
public class EventLog {

    /**
     * These are parallel lists, one index per ride. Navigo skips records with a zero date, so no
     * list holds a gap. Route type and route are decimal text.
     */
    private final List<String> dates = new ArrayList<String>();
    private final List<String> times = new ArrayList<String>();
    private final List<String> routeTypes = new ArrayList<String>();
    private final List<String> routes = new ArrayList<String>();

    public List<String> getDates() {
        return dates;
    }

    public List<String> getTimes() {
        return times;
    }

    public List<String> getRouteTypes() {
        return routeTypes;
    }

    public List<String> getRoutes() {
        return routes;
    }
}
