package common.app.api.external;

import android.content.SharedPreferences;
import android.location.Location;

/**
 * Receives what the speedometer service hands outside: the locations it is fed, the preferences it
 * applies, and its stop.
 */
public interface ExternalListener {

    void onLocation(Location location);

    void applyPreferences(SharedPreferences preferences);

    void stop();
}
