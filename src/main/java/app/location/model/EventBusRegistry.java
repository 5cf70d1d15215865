/*
 * Process-wide registry that gives out one EventBus per channel name and creates each bus on its
 * first request. Callers take the singleton from getInstance, then call getBus with a name such as
 * gpsLocChannel. Repeated calls with the same name return the same bus, so code that posts and
 * code that subscribes on one channel meet there.
 */
package app.location.model;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.EventBusBuilder;

public class EventBusRegistry {
    /**
     * Volatile so that the double-checked locking in getInstance hands other threads a fully built
     * instance.
     */
    private static volatile EventBusRegistry instance = null;
    private ArrayList<ChannelEntry> entries = new ArrayList<>();
    public static String gpsLocChannel = "GPS_LOC";

    private static class ChannelEntry {
        public final String name;
        public final EventBus bus;

        public ChannelEntry(String name) {
            this.name = name;
            EventBusBuilder b = EventBus.builder();
            b.sendNoSubscriberEvent(false);
            bus = b.build();
        }
    }

    private EventBusRegistry() {
    	
    }

    public static EventBusRegistry getInstance() {
        if (instance == null) {
            synchronized (EventBusRegistry.class){
                if (instance == null) {
                    instance = new EventBusRegistry();
                }
            }

        }
        return instance;
    }

    public synchronized EventBus getBus(String chName) {
        EventBus res = null;
        for (ChannelEntry ce : entries) {
            // The lookup is a linear scan by content equality, and getBus is synchronized, so
            // concurrent first requests cannot add two entries for one name.
            if (ce.name.contentEquals(chName)) {
                res = ce.bus;
                break;
            }
        }
        if (res == null) {
            ChannelEntry ce = new ChannelEntry(chName);
            entries.add(ce);
            res = ce.bus;
        }
        return res;
    }
}
