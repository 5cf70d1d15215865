package app.speedo.common.component;

import common.app.api.external.ExternalListener;

/**
 * A component of the application that the main activity hands to the service as its external data
 * listener.
 */
public interface AppComponent extends ExternalListener {
}
