package app.speedo.common.component;

import android.content.SharedPreferences;
import android.location.Location;

import com.valnozo.toolcore.events.LocationEvent;

import common.app.api.external.ExternalListener;

import org.greenrobot.eventbus.EventBus;

/**
 * The application's component, handed to the service as its external listener: each location the
 * service is fed goes out on the event bus as a LocationEvent until the service stops.
 */
public class AppComponent implements ExternalListener {

    private volatile boolean stopped = false;

    @Override
    public void onLocation(Location location) {
        if (!stopped) {
            EventBus.getDefault().post(new LocationEvent(location));
        }
    }

    /** A (re)applied preference set means the service runs again. */
    @Override
    public void applyPreferences(SharedPreferences preferences) {
        stopped = false;
    }

    @Override
    public void stop() {
        stopped = true;
    }
}
