/*
 * Immutable holder of one string key.
 */
package app.location.model;

public class ChannelKey {
	public final String key;
	
	public ChannelKey(final String key) {
		this.key = key;
	}
}
