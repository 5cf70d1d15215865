package common.app.api.external;

import android.content.SharedPreferences;
import android.location.Location;

/**
 * Receiver of the speedometer service's data: every raw location, the preferences on each reload,
 * and the stop of the service.
 */
public interface ExternalListener {

	void onLocation(Location location);

	void applyPreferences(SharedPreferences settings);

	void stop();
}
