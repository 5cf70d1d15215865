/*
 * Immutable carrier of one boolean enabled state.
 */
package app.location.model;

public class Flag {
	public final boolean enabled;
	
	public Flag(final boolean enabled) {
		this.enabled = enabled;
	}
}
