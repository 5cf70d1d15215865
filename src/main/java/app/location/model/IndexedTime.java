/*
 * Immutable pairing of an integer index with a millisecond time.
 */
package app.location.model;

public class IndexedTime {

	public final int index;
			
	public final long timeMillis;

	public IndexedTime(final int index, final long timeMillis) {
		this.index = index;
		this.timeMillis = timeMillis;
	}
}
