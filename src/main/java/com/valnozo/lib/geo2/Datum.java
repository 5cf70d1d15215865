package com.valnozo.lib.geo2;

/**
 * A geodetic datum: its ellipsoid and the Helmert parameters (translations in metres, scale
 * factor, rotations) that lead from WGS84 to it. Subclasses fill the fields.
 */
public abstract class Datum {
	protected String name;
	protected Ellipsoid ellipsoid;
	protected double dx, dy, dz;
	protected double scale;
	protected double rx, ry, rz;
}
