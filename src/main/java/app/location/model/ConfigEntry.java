/*
 * Built from ip, auth flag and port; keeps no fields.
 */
package app.location.model;

public class ConfigEntry {

	public ConfigEntry( final String ip, final boolean auth, final int port) {
	}
}
