/*
 * Holds one configurable app screen: its database id, display name, availability and first-screen
 * flags stored as ints, and the fragment class name that identifies it. translateName replaces the
 * stored name with a localized string chosen by that class name, matched without regard to case.
 * Class names that match no constant keep the name they already had.
 */
package com.app.rtt.settings.data;

import android.content.Context;

import com.app.realtimetracker.R;

public class Screen {

    /**
     * Class names compared in translateName; each one selects a single string resource.
     */
    public static final String FRAGMENT_MONITOR = "MonitoringFragment";
    public static final String FRAGMENT_MAP = "MapFragment";
    public static final String FRAGMENT_PARAMS = "ParamsFragment";
    public static final String FRAGMENT_EMPTY = "FragmentEmptyScreen";
    public static final String FRAGMENT_SOS = "FragmentSos";
    public static final String FRAGMENT_STATE = "FragmentCheckState";
    public static final String FRAGMENT_ODOMETER = "FragmentOdometr";
    private long id;
    private String name;
    private int available;
    private int first;
    private String screenClass;

    public Screen(long id, String name, int available, int first, String screenClass) {
        this.id = id;
        this.name = name;
        this.available = available;
        this.first = first;
        this.screenClass = screenClass;
    }

    /**
     * Leaves id at 0 for a screen that has not been stored yet.
     */
    public Screen(String name, int available, int first, String screenClass) {
        this.id = 0;
        this.name = name;
        this.available = available;
        this.first = first;
        this.screenClass = screenClass;
    }

    /**
     * Uses empty strings rather than null so that translateName can compare screenClass; id keeps
     * its default of 0.
     */
    public Screen() {
        this.name = "";
        this.available = 0;
        this.first = 0;
        this.screenClass = "";
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getAvailable() {
        return available;
    }

    public void setAvailable(int available) {
        this.available = available;
    }

    public int getFirst() {
        return first;
    }

    public void setFirst(int first) {
        this.first = first;
    }

    public String getScreenClass() {
        return screenClass;
    }

    public void setScreenClass(String screenClass) {
        this.screenClass = screenClass;
    }

    /**
     * Tests every constant in turn; because the constants differ even when case is ignored, at
     * most one assignment runs. screenClass must be non-null, or the first comparison throws a
     * NullPointerException. The context is needed to resolve the string resources.
     */
    public void translateName(Context context) {
        if (screenClass.equalsIgnoreCase(FRAGMENT_SOS)) {
            name = context.getString(R.string.screen_sos);
        }
        if (screenClass.equalsIgnoreCase(FRAGMENT_STATE)) {
            name = context.getString(R.string.screen_check);
        }
        if (screenClass.equalsIgnoreCase(FRAGMENT_ODOMETER)) {
            name = context.getString(R.string.screen_state);
        }
        if (screenClass.equalsIgnoreCase(FRAGMENT_EMPTY)) {
            name = context.getString(R.string.screen_empty);
        }
        if (screenClass.equalsIgnoreCase(FRAGMENT_PARAMS)) {
            name = context.getString(R.string.screen_parameters);
        }
        if (screenClass.equalsIgnoreCase(FRAGMENT_MAP)) {
            name = context.getString(R.string.screen_map);
        }
        if (screenClass.equalsIgnoreCase(FRAGMENT_MONITOR)) {
            name = context.getString(R.string.screen_monitor);
        }
    }
}
