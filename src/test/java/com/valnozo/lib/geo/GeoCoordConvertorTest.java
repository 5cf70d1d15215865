/*
 * Checks the text GeoCoordConvertor gives for known points. Each convert(lat, lon, 0, format) call
 * fills public fields of the same convertor, and the test reads those fields right after the call.
 * Format codes 0 to 5 give, in order, decimal degrees, degrees and minutes,
 * degrees-minutes-seconds, MGRS, UTM and the British grid.
 */
package com.valnozo.lib.geo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Coordinates of a fix in each format AddressView shows, against published reference points. */
public class GeoCoordConvertorTest {
	private final GeoCoordConvertor c = new GeoCoordConvertor();

	/**
	 * Fails unless convert returns 0. The MGRS text is the zone, the 100 km square, then the
	 * easting and northing digits, run together.
	 */
	private String mgrs(double lat, double lon) {
		assertEquals(0, c.convert(lat, lon, 0, 3));
		return c.mgrsZone + c.mgrsSquare + c.mgrsEasting + c.mgrsNorthing;
	}

	private String utm(double lat, double lon) {
		assertEquals(0, c.convert(lat, lon, 0, 4));
		return c.utmZone + " " + c.utmHemisphere + " " + c.utmEasting + " " + c.utmNorthing;
	}

	@Test
	public void eachFormatOfTheCnTower() {
		double lat = 43.642567, lon = -79.387139; // 43°38'33.24"N 79°23'13.7"W, UTM 17T 630084 4833439
		c.convert(lat, lon, 0, 0);
		assertEquals("43.642567°N 79.387139°W", c.latLonLatitude + c.sLatSuffix + " " + c.latLonLongtitude + c.sLngSuffix);
		c.convert(lat, lon, 0, 1);
		// Format 1 writes decimal minutes: 0.642567 × 60 = 38.554 and 0.387139 × 60 = 23.228.
		// startsWith leaves room for further digits.
		assertTrue(c.latLonLatitude, c.latLonLatitude.startsWith("43°38.554"));
		assertTrue(c.latLonLongtitude, c.latLonLongtitude.startsWith("79°23.228"));
		c.convert(lat, lon, 0, 2);
		// Seconds come from the leftover minutes: 0.55402 × 60 = 33.24 and 0.22834 × 60 = 13.70,
		// shown as 13.7. Neither text carries a sign or hemisphere.
		assertEquals("43°38'33.24\" 79°23'13.7\"", c.latLonLatitude + " " + c.latLonLongtitude);
		// The MGRS easting 30084 is the UTM easting 630084 within its 100 km square.
		assertEquals("17TPJ3008433438", mgrs(lat, lon));
		assertEquals("17T N 630084 4833439", utm(lat, lon));
		assertEquals("T", c.utmLatitudeBand);
		// Outside the grid, convert returns OSGB_INPUT_ERROR and leaves osgbZone empty.
		assertEquals(OSGBCoordConverter.OSGB_INPUT_ERROR, c.convert(lat, lon, 0, 5)); // out of the British grid
		assertEquals("", c.osgbZone);
	}

	@Test
	public void wholeDegreesEndWithTheDegreeSign() {
		c.convert(45, 7, 0, 0);
		assertEquals("45°N 7°E", c.latLonLatitude + c.sLatSuffix + " " + c.latLonLongtitude + c.sLngSuffix);
	}

	@Test
	public void britishGridFromWgs84() {
		// the Ordnance Survey's worked example, TG 51409 13177, given here in WGS84
		assertEquals(0, c.convert(52.6579786, 1.71605199, 0, 5));
		assertEquals("TG 51409 13177", c.osgbZone + " " + c.osgbEasting + " " + c.osgbNorthing);
	}

	@Test
	public void southZoneExceptionsAndPoles() {
		assertEquals("56HLH3490052290", mgrs(-33.856784, 151.215297));
		assertEquals("56H S 334900 6252291", utm(-33.856784, 151.215297));
		assertEquals("32VKM7697958157", mgrs(60, 5)); // Norway: zone 32 reaches 3°E
		assertEquals("33XWG0000058369", mgrs(78, 15)); // Svalbard: zone 33 spans 9°E..21°E
		assertEquals("ZFD9276707232", mgrs(85, 45));
		assertEquals("AUR0723292767", mgrs(-85, -45));
		assertEquals(" N 2392768 1607232", utm(85, 45));
		// The polar points have no zone number. The southern point mirrors the northern one: its
		// easting and northing are the north's two values swapped.
		assertEquals(" S 1607232 2392768", utm(-85, -45));
	}
}
