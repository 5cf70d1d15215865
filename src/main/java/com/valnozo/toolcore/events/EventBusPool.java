/*
 * Hands out named greenrobot EventBus instances from one process-wide pool, so code that asks for
 * the same name shares one bus. A bus is created on the first request for its name and kept in a
 * list whose index serves as its id; the default bus stays outside the pool.
 */
package com.valnozo.toolcore.events;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

public class EventBusPool {
    public static String TAG = "EventBusPool";
    /**
     * Volatile so that the double-checked locking in get() hands other threads a fully built pool.
     */
    private static volatile EventBusPool mPool;

    public static String GPS_LOCATIONS_BUS = "GPS_LOC";
    public static String NET_LOCATIONS_BUS = "NET_LOC";
    public static String ORIENTATION_BUS = "ORIENTATION";
    public static String SENSORS_BUS = "SENSORS";
    public static String PROGRESS_BUS = "PROGRESS";

    private ArrayList<BusDefinition> mBuses;

    public static EventBusPool get() {
        if (mPool == null) {
            synchronized (EventBusPool.class) {
                if (mPool == null) {
                    mPool = new EventBusPool();
                }
            }
        }
        return mPool;
    }

    private EventBusPool() {
        mBuses = new ArrayList<>();
    }

    /**
     * Linear search by name; an unknown name creates and stores a new bus, so repeated calls with
     * one name return the same instance.
     */
    public synchronized EventBus getBus(String name) {
        for (BusDefinition d : mBuses) {
            if (d.name.contentEquals(name))
                return d.bus;
        }
        BusDefinition def = new BusDefinition(name);
        mBuses.add(def);

        return def.bus;
    }

    public EventBus getBus(int id) {
        if (id >= mBuses.size() || id < 0)
            return null;

        return mBuses.get(id).bus;
    }

    /**
     * Returns -1 when no bus of that name has been created yet.
     */
    public int getBusId(String name) {
        int i = 0;
        for (BusDefinition d : mBuses) {
            if (d.name.contentEquals(name))
                return i;
            i++;
        }
        return -1;
    }

    public EventBus getDefaultBus() {
        return EventBus.getDefault();
    }

    private static class BusDefinition {
        public final String name;
        public final EventBus bus;

        public BusDefinition(String name) {
            this.name = name;
            // With sendNoSubscriberEvent(false), an event posted with no listeners does not
            // produce a NoSubscriberEvent.
            bus = EventBus.builder().sendNoSubscriberEvent(false).build();
        }
    }
}
