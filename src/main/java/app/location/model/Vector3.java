/*
 * Immutable triple of float components x, y and z.
 */
package app.location.model;

public class Vector3 {
	public final float x;
	public final float y;
	public final float z;
	
	public Vector3(final float x, final float y, final float z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}
}
