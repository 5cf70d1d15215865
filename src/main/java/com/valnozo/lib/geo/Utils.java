package com.valnozo.lib.geo;

import android.graphics.Point;
import android.graphics.PointF;
import android.location.Location;

import com.valnozo.lib.UlysseConstants;

import java.util.Date;

public class Utils implements UlysseConstants {
	private Utils() {
		
	}
	
	private PointF wPf1 = new PointF();
	private PointF wPf2 = new PointF();
	
	/**
	 * Gives a distance between two points.
	 * @param p1 Point 1 (x,y).
	 * @param p2 Point 2 (x,y).
	 * @return the distance between two points.
	 */
	public static float getDistance(PointF p1, PointF p2) {
		return Math.abs(PointF.length(p1.x - p2.x, p1.y - p2.y));
	}
	
	/**
	 * Gives a distance between two points.
	 * @param p1 Point 1 (x,y).
	 * @param p2 Point 2 (x,y).
	 * @return the distance between two points.
	 */
	public static float getDistance(Point p1, Point p2) {
		// Each product is computed in double, because an int square overflows once a delta passes
		// 46340.
		return (float) Math.sqrt(((double) (p2.x - p1.x) * (p2.x - p1.x)) + ((double) (p2.y - p1.y) * (p2.y - p1.y)));
	}
	
	public static boolean isEmpty(Object value) {
		// Only a String is checked for length; any other non-null object counts as not empty.
		return ((value == null) || ((value instanceof String) && (((String) value).length() == 0)));
	}

	/**
	 * Give the angle of a line determined by two points in absolute.<br>
	 * <b>Information:</b> This function does not take into account the change
	 * of geo axis.
	 * @param p1 Point 1 (x,y).
	 * @param p2 Point 2 (x,y).
	 * @return angle of line in absolute (x,y) between the point 1 and point 2.
	 */
	double angleFromLine(Point p1, Point p2) {
		// The reused PointF fields are overwritten on every call, so two calls running at the same
		// time on one instance would disturb each other.
		wPf1.set(p1.x, p1.y);
		wPf2.set(p2.x, p2.y);
		return angleFromLine(wPf1, wPf2);
	}
	
	/**
	 * Give the angle of a line determined by two points in absolute.<br>
	 * <b>Information:</b> This function does not take into account the change
	 * of geo axis.
	 * @param p1 Point 1 (x,y).
	 * @param p2 Point 2 (x,y).
	 * @return angle of line in absolute (x,y) between the point 1 and point 2.
	 */
	@SuppressWarnings("boxing")
	double angleFromLine(PointF p1, PointF p2) {
		// y
	    // |___x
	    double angle = 0;
	    final double deltaX = p2.x - p1.x, deltaY = p2.y - p1.y;
	    // test special corner cases
	    if (deltaX == 0) { // calcul avec 0 pose pas de pb
	        // Vertical and horizontal lines are handled before the division by deltaX. Equal
	        // points fall into this branch and give 90.
	        if (deltaY > 0) { return 270; } else { return 90; }
	    } else if (deltaY == 0) {
	        // On the x axis, a line running toward +x gives 0 and one running toward -x gives 180.
	        if (deltaX > 0) { return 0; } else { return 180; }
	    }
	    // tangente * 180 / PI => angle
	    final double tan = deltaY / deltaX;
	    if ((deltaX > 0) && (deltaY > 0)) { angle = 360 - Math.atan(tan) * 180 / Math.PI; }
	    if ((deltaX < 0) && (deltaY > 0)) { angle = 180 - Math.atan(tan) * 180 / Math.PI; }
	    if ((deltaX < 0) && (deltaY < 0)) { angle = 180 - Math.atan(tan) * 180 / Math.PI; }
	    if ((deltaX > 0) && (deltaY < 0)) { angle = 0 - Math.atan(tan) * 180 / Math.PI; }
	    
	    return angle;
	}
	
	/**
	 * Brings the angle back into the range 0 to 360 by adding or
	 * subtracting 360 as often as needed.
	 */
	@SuppressWarnings("boxing")
	public static float getAngle0to360(float angle) {
		// Brings a value back by at most one 360 step per pass and recurses until it lies in
		// 0..360, e.g. -725 becomes -365, then -5, then 355. Both 0 and 360 are returned
		// unchanged.
		if (angle < 0) {
			angle += 360;
		}
		if (angle > 360) {
			angle -= 360;
		}
		if ((angle >= 0) && (angle <= 360)) {
			return (float) angle;
		} else if (angle < 0) {
			return getAngle0to360((float) angle);
		} else if (angle > 360) {
			return getAngle0to360((float) angle);
		}
		return angle;
	}
	
	/**
	 * Return the absolute value of the angle between two angles.<br>
	 * <b>Test:</b> <br>
	 * angle 1     angle 2    return <br>
	 * 180           180          0 <br>
	 * 0             0            0 <br>
	 * 10            10           0 <br>
	 * 355           0            5 <br>
	 * 0             5            5 <br>
	 * 5             0            5 <br>
	 * 30            0            30 <br>
	 * 0             30           30 <br>
	 * 30            340          50 <br>
	 * 340           30           50 <br>
	 * @return absolute value of the angle between two angles.
	 */
	@SuppressWarnings("boxing")
	public static float getDiff(float angle1, float angle2) {
		return (float) Math.abs(getDiffSigned(angle1, angle2));
	}
	
	/**
	 * Return the signed value of the angle between two angles.<br>
	 * <b>Test:</b> <br>
	 * Return current_angle - desired_angle <br>
	 * angle 1     angle 2    return <br>
	 * 180           180          0 <br>
	 * 0             0            0 <br>
	 * 10            10           0 <br>
	 * 355           0           -5 <br>
	 * 0             5           -5 <br>
	 * 5             0            5 <br>
	 * 30            0            30 <br>
	 * 0             30          -30 <br>
	 * 30            340          50 <br>
	 * 340           30          -50 <br>
	 * @return signed value of the angle between two angles (current_angle - desired_angle).
	 */
	@SuppressWarnings("boxing")
	public static float getDiffSigned(float angle1, float angle2) {
		angle1 = getAngle0to360(angle1);
		angle2 = getAngle0to360(angle2);
		// Angles in 0..180 are shifted to 360..540 so both lie on one side of the wrap. For 30 and
		// 340 this gives 390 - 340 = 50; for 355 and 0 it gives 355 - 360 = -5.
		if (angle1 <= 180) {
			angle1 += 360;
		}
		if (angle2 <= 180) {
			angle2 += 360;
		}
		float diff = angle1 - angle2;
		// The difference is brought back into -180..180 so nearby headings give a small value.
		if (diff > 180) {
			diff -= 360;
		} else if (diff < -180) {
			diff += 360;
		}
		return (float) diff;
	}
	
	/**
	 * Gives the point coordinates.
	 * @param angle a angle in decimal.
	 * @param radius radius in decimal.
	 * @return the coordinate of point x,y.
	 */
	@SuppressWarnings("boxing")
	public static Point getPoint(Point startPoint, float angle, float radius) {
		Point nPoint = new Point();
		// Angle 0 points along +x. Coordinates are truncated toward zero by the int cast.
		nPoint.x = (int) (startPoint.x + radius * Math.cos(Math.toRadians(angle)));
		nPoint.y = (int) (startPoint.y + radius * Math.sin(Math.toRadians(angle)));
		return nPoint;
	}
	
	/**
	 * Add a range string from the location accuracy.<br>
	 * <b>Example:</b>
	 * <ul>
	 * 10.0 m / 33 ft
	 * </ul>
	 * @param sb StringBuilder where the information is added.
	 * @param location location.
	 */
	public static void addRangeInString(StringBuilder sb, Location location) {
		// range
		float accuracy = Math.round(location.getAccuracy());
		// Accuracy is rounded but still held as a float, so it prints with a decimal, e.g. "10.0".
		// Feet come from the rounded metres: 10 * 3.281 = 32.81, shown as 33.
		sb.append(accuracy);
		// gets the accuracy in metre.
		sb.append(" m");
		sb.append(" / ");
		// converts m in ft
		sb.append(Math.round(accuracy * 3.281));
		sb.append(" ft");
	}
	
	/**
	 * 
	 * @param sb StringBuilder where the information is added.
	 * @param location location used to extract information.
	 * @param address Address corresponding of latitude and longitude.
	 */
	public static void buildSharingString(StringBuilder sb, Location location, String address) {
		final long time = location.getTime();
		final Date date = new Date(time);
		
		sb.append(String.format("%td %tB %tY", time, time, time));
		// %tk gives the hour 0-23 without padding. Zone and offset come from the default time
		// zone.
		sb.append(String.format(", %tk:%tM:%tS %tZ %tz", time, time, time, time, time));
		sb.append("\nlat: ");
		sb.append(Utils.coordConvertor(location.getLatitude(), true));
		sb.append("\nlon: ");
		sb.append(Utils.coordConvertor(location.getLongitude(), false));
		// The range line appears only when the location reports an accuracy.
		if (location.hasAccuracy() == true) {
			sb.append("\nrange: ");
			Utils.addRangeInString(sb, location);
		}
		sb.append("\naddress: ");
		// A null address is appended as the text "null".
		sb.append(address);
		sb.append("\nurl: ");
		sb.append("http://maps.google.com/maps?q=loc:");
		// The link carries raw decimal degrees, not the degree/minute/second text above.
		sb.append(Double.toString(location.getLatitude()));
		sb.append(',');
		sb.append(Double.toString(location.getLongitude()));
	}
	
	/**
	 * 
	 * @param sb StringBuilder where the information is added.
	 * @param location location used to extract information.
	 * @param address Address corresponding of latitude and longitude.
	 */
	public static void buildSmsSharingString(StringBuilder sb, Location location, String address) {
		final long time = location.getTime();
		final Date date = new Date(time);
		
		sb.append(address);
		sb.append(": ");
		// %tD formats the date as month/day/two-digit year.
		sb.append(String.format("%tD", time));
		sb.append(String.format(", %tk:%tM:%tS %tZ %tz", time, time, time, time, time));
		sb.append("; lat: ");
		sb.append(Utils.coordConvertor(location.getLatitude(), true));
		sb.append("; lon: ");
		sb.append(Utils.coordConvertor(location.getLongitude(), false));
		sb.append("; url: ");
		sb.append("http://maps.google.com/maps?q=loc:");
		sb.append(Double.toString(location.getLatitude()));
		sb.append(',');
		sb.append(Double.toString(location.getLongitude()));
	}
	
	/**
	 * Permet de formater la position (latitude et longitude) en
	 * degré, minutes, secondes.
	 * @param position Longitude ou latitude.
	 * @param isLatitude La position est une latitude (north). 
	 * Sinon elle est une longitude (unit).
	 * @return Retourne une string de longitude ou latitude formatée.
	 */
	@SuppressWarnings("boxing")
	public static String coordConvertor(double position, boolean isLatitude) {
		double wLatOrLong = 0;
		int wDegree = 0; 
		int wMinutes = 0;

		// Valeur absolue de la position.
		wLatOrLong = Math.abs(position);
		// Récupère le nombre entier de la position.
		wDegree = (int) Math.floor(wLatOrLong);
		// Récupère les minutes.
		wMinutes = (int) Math.floor((wLatOrLong - wDegree) * 60);

		/*
		 * Récupère les secondes.
		 * Calcul ((position - int(nbDegree)) * 60.0) - minutes.
		 */
		wLatOrLong = (wLatOrLong - wDegree) * 60.0;
		// For 48.8584 this gives 48 degrees, 0.8584 * 60 = 51.504 so 51 minutes, and 0.504 * 60 =
		// 30.24 seconds.
		float wSeconds = (float) (wLatOrLong - wMinutes) * 60.0F;

		// Valeur du nord/sud.
		char wUnit = 'N';

		// The hemisphere letter takes the sign of the raw position, because the degrees were
		// computed from its absolute value. Zero counts as N or E.
		if (isLatitude) {
			if (position < 0) {
				wUnit = 'S';
			} else {
				wUnit = 'N';
			}
		} else {
			if (position < 0) {
				wUnit = 'W';
			} else {
				wUnit = 'E';
			}
		}

		return String.format("%d\u00b0 %d' %.2f\" %c", wDegree, wMinutes, wSeconds, wUnit);
	}
}
