/*
 * Converts between geodetic coordinates and British National Grid references on the Airy 1830
 * ellipsoid, and shifts points between the WGS84 and OSGB36 datums. On the forward path,
 * convertGeodeticToOSGB projects radians to metres with transverse Mercator series, and
 * gridrefNumToLet turns those metres into a two-letter square plus padded digits stored in the
 * public fields and OSGBString. The reverse path runs gridrefLetToNum and then OSGridToLatLong.
 * convert performs the datum shift through Earth-centred Cartesian coordinates and a
 * seven-parameter Helmert transform; the two wrappers pick the ellipsoids and parameter set for
 * each direction.
 */
package com.valnozo.lib.geo;

public class OSGBCoordConverter {

	// Conversion between geodetic coordinates and British National Grid references.

	static final double E0 = 400000;
	/**
	 * E0 and N0 are added to the projected easting and northing and undone in the inverse; F0
	 * scales the ellipsoid radii; lat0 and lon0 are the projection origin used as phi0 and
	 * lambda0.
	 */
	static final double N0 = -100000;
	static final double F0 = 0.9996012717;
	static final double lat0 = Math.toRadians(49);
	static final double lon0 = Math.toRadians(-2);
	// Airy 1830 semi-major and semi-minor axes
	static final double a = 6377563.396;
	static final double b = 6356256.910;
	// eccentricity squared and powers of (a - b) / (a + b)
	static final double e2 = 0.006670539761597372;
	static final double n = 0.0016732202503250534;
	static final double n2 = 2.7996660060978346e-06;
	static final double n3 = 4.684457855549562e-09;

	/**
	 * Fractions for the meridional arc series in convertGeodeticToOSGB; OSGridToLatLong writes the
	 * same fractions inline.
	 */
	private static final double DOUBLE_35_ON_24 = 35d/24d;
	private static final double DOUBLE_21_ON_8 =  21d/8d;
	private static final double DOUBLE_15_ON_8 =  15d/8d;
	private static final double DOUBLE_5_ON_4 =       5d/4d;

	
	/**
	 * Outputs of the last gridrefNumToLet call; a range error clears only OSGBString, and square
	 * is never written here.
	 */
	private String OSGBString = "";
	public String GZD = "";
	public String square = "";
	public String easting = "";
	public String northing = "";
	/**
	 * Scratch buffer for the two grid letters, reused by every call.
	 */
	private char[] Zone = new char[2];
	public static final int OSGB_NO_ERROR = 0;
	public static final int OSGB_INPUT_ERROR = 1;

// Define Airy 1830 ellipsoid.
	SimpleEllipsoidalGlobe gAiry1830 = new GlobeAiry();
	SimpleEllipsoidalGlobe gWGS84 = new GlobeWGS84();	
	/**
	 * Each set holds translations, rotations in arcseconds and a scale in parts per million, which
	 * convert normalises; the second set is the first with every sign flipped.
	 */
	helmertTransform	 htWGS84toOSGB36 = new helmertTransform(-446.448, 125.157, -542.060, -0.1502, -0.2470, -0.8421, 20.4894);
	helmertTransform htOSGB36toWGS84 = new helmertTransform( 446.448, -125.157,  542.060,  0.1502,  0.2470,  0.8421, -20.4894); 

	
	// Appends leading zeros (if required)
	private String padLZ(int Number, int Digits) {
		// Example: padLZ(42, 5) gives "00042"; a number already as wide as Digits comes back
		// unchanged.
		String LeadingZeroString = "";
		String strNumber = String.valueOf(Number);
		for (int i = 0; i < Digits - (strNumber.length()); i++) {
			LeadingZeroString = LeadingZeroString + "0";
		}
		LeadingZeroString = LeadingZeroString + strNumber;
		return LeadingZeroString;
	}

	// Format OSGB grid reference from grid numbers
	private long gridrefNumToLet(double e, double n, int digits) {
	// Get the 100km-grid indices
		long e100k = (long) Math.floor(e / 100000);
		long n100k = (long) Math.floor(n / 100000);
	
		// Only 100 km squares 0 to 6 east and 0 to 12 north get letters; anything else returns
		// OSGB_INPUT_ERROR.
		if (e100k < 0 || e100k > 6 || n100k < 0 || n100k > 12) {
			this.OSGBString = "";
			return OSGB_INPUT_ERROR;
		}
		else {
		// Translate those into numeric equivalents of the grid letters
		long l1 = (19 - n100k) - (19 - n100k) % 5 + (long) Math.floor((e100k + 10) / 5d);
		// Example: e = 651409 and n = 313177 give e100k 6 and n100k 3, so l1 = 16 − 1 + 3 = 18 and
		// l2 = 80 % 25 + 1 = 6; after the skip below l1 becomes 19, giving the letters T and G.
		long l2 = (19 - n100k) * 5 % 25 + e100k % 5;
	
		// Compensate for skipped 'I' and build grid letter-pairs
		if (l1 > 7) l1++;
		if (l2 > 7) l2++;
	
		Zone[0] = (char) (l1 + Character.codePointAt("A", 0));
		Zone[1] = (char) (l2 + Character.codePointAt("A", 0));
		this.GZD = new String(Zone);
		
		// digits sets the precision: with 5 the divisor is 1, so the example keeps 51409 and 13177
		// and gives "TG 51409 13177"; with 3 it would keep 514 and 131.
		int e100m = (int) Math.floor(((e % 100000)) / Math.pow(10, (5 - digits)));
		int n100m = (int) Math.floor(((n % 100000)) / Math.pow(10, (5 - digits)));
	
		this.easting = this.padLZ(e100m, digits);
		this.northing = this.padLZ(n100m, digits);
		this.OSGBString = this.GZD + " " + this.easting + " " + this.northing;
		return OSGB_NO_ERROR;
		}
	}
	
	  private void reset()
	    { this.GZD = ""; this.easting = ""; this.northing = ""; }

	
    /**
     * Starting from the origin latitude, each pass adds the remaining northing divided by a·F0 and
     * recomputes the meridional arc M, stopping once the residual falls below 0.00001 m. The
     * latitude is then corrected with series in powers of the easting offset from E0, and the
     * longitude is built from lon0 in the same way.
     */
    public LatLon OSGridToLatLong(String osGrid) {

		// Get the coordinates of the supplied grid
		int[] easNor= gridrefLetToNum(osGrid);
		double e = easNor[0];
		double north = easNor[1];

		double phi0 = lat0;
		double lambda0 = lon0;

   		double lat = phi0;
   		double latPrime = 0;

   		// iterate until the meridional arc matches the northing
   		do {
   			lat = (north - N0 - latPrime) / (a * F0) + lat;

			double latMinusLat0 = lat - phi0;
			double latPlusLat0 = lat + phi0;

			double Ma = (1 + n + (5/4d) * n2 + (5/4d) * n3) * (latMinusLat0);
			double Mb = (3 * n + 3 * n2 + (21/8d) * n3) * Math.sin(latMinusLat0) * Math.cos(latPlusLat0);
			double Mc = ((15/8d) * n2 + (15/8d) * n3) * Math.sin(2 * (latMinusLat0)) * Math.cos(2 * (latPlusLat0));
			double Md = (35/24d) * n3 * Math.sin(3 * (latMinusLat0)) * Math.cos(3 * (latPlusLat0));
			double M = b * F0 * (Ma - Mb + Mc - Md);
		
   			latPrime = M;
   		} while (north - N0 - latPrime >= 0.00001);

   		double cosLat = Math.cos(lat);
   		double sinLat = Math.sin(lat);
   		double tanLat = Math.tan(lat);
   		double tanLat2 = tanLat * tanLat;
   		double tanLat4 = tanLat2 * tanLat2;
   		double secLat = 1 / cosLat;
   		double eSinLat = 1 - e2 * (sinLat * sinLat);
   		double nu = (a * F0) / Math.sqrt(eSinLat);
   		double rho = (a * F0 * (1 - e2)) / Math.pow(eSinLat, 1.5);
   		double etaSquared = (nu / rho) - 1;
   		double nuCubed = nu * nu * nu;
   		double nsNuCubed = nuCubed * nu * nu;
   		double eLessE0 = e - E0;

   		double secLatOnNu = secLat / nu;
   		double secLatOn6nuCubed = secLat / (6 * nuCubed) * ((nu / rho) + 2 * tanLat2);

   		double secLatOn120nuns = secLat / (120 * nsNuCubed) * (5 + 28 * tanLat2 + 24 * tanLat4);
   		double secLatOn5040nuCubedNu = secLat / (5040 * (nuCubed * nuCubed * nu)) * (61 + 662 * tanLat2 + 1320 * tanLat4 + 720 * (tanLat2 * tanLat4));
		
		lat = lat - (tanLat / (2 * rho * nu) * (eLessE0 * eLessE0)) + tanLat / (24 * rho * nuCubed) * (5 + 3 * tanLat2 + etaSquared - 9 * tanLat2 * etaSquared) * eLessE0 * eLessE0 * eLessE0 * eLessE0 - tanLat / (720 * rho * nsNuCubed) * (61 + 90 * tanLat2 + 45 * tanLat4) * eLessE0 * eLessE0 * eLessE0 * eLessE0 * (eLessE0 * eLessE0);
		double lon = lambda0 + secLatOnNu * eLessE0 - secLatOn6nuCubed * eLessE0 * eLessE0 * eLessE0 + secLatOn120nuns * eLessE0 * eLessE0 * eLessE0 * eLessE0 * eLessE0 - secLatOn5040nuCubedNu * eLessE0 * eLessE0 * eLessE0 * eLessE0 * eLessE0 * (eLessE0 * eLessE0);

   		return new LatLon(lat, lon);

    }
    
    /**
     * Reads radians from src, converts them to Cartesian x, y, z on the source ellipsoid, applies
     * the small-angle Helmert rotation and scale, then recovers latitude on the destination
     * ellipsoid by fixed-point iteration. The result is built from degrees, the unit
     * GeoCoordConvertor uses when it constructs the input.
     */
    public LatLonHeight convert(LatLonHeight src, SimpleEllipsoidalGlobe ellSrc, helmertTransform transform, SimpleEllipsoidalGlobe ellDst) {

    	double lat = src.latitude.radians;
    	double lon = src.longitude.radians;
        double ra = ellSrc.equatorialRadius;
        double rb = ellSrc.polarRadius;

		double eccSquared = 0;
     
		double sf = Math.sin(lat);
		double cf = Math.cos(lat);
		double sl = Math.sin(lon);
		double cl = Math.cos(lon);
		double h  = src.height;

		// ell radius for reference latitude
		eccSquared = (ra*ra - rb*rb)/(ra*ra);  
		double nu  = ra/(Math.sqrt(1-eccSquared*sf*sf));        

		// represent latlon into three-dimensional space
		double x = (nu+h)*cf*cl;
		double y = (nu+h)*cf*sl;
		double z = (nu*(1-eccSquared)+h)*sf;

		// transform coords passed in
		
		// read parameters
		double tx = transform.tx;
		double ty = transform.ty;
		double tz = transform.tz;
		double tRx = transform.rx / 3600 * Math.PI / 180; // normalise arcseconds to radians
		double tRy = transform.ry / 3600 * Math.PI / 180;
		double tRz = transform.rz / 3600 * Math.PI / 180;
		double tS  = transform.s  / 1E6 + 1;         // normalise ppm to (S+1)

		// apply transform
		double xp = tx + x*tS - y*tRz + z*tRy;
		double yp = ty + x*tRz + y*tS - z*tRx;
		double zp = tz - x*tRy + y*tRx + z*tS;
    
		// ell radius for new datum
        ra = ellDst.equatorialRadius;
        rb = ellDst.polarRadius;
		double precision = 4 / ra; // results accurate to around 4 metres
		eccSquared = (ra*ra - rb*rb)/(ra*ra);

		// phi_1 starts at 2π so the first loop test always passes; the first phi_i estimate
		// ignores height.
		double phi_1 = 2*Math.PI, lambda, phi_i=Math.atan2(zp, Math.sqrt(xp*xp + yp*yp)*(1-eccSquared));

		while (Math.abs(phi_i-phi_1) > precision) {
			nu = ra/(Math.sqrt(1-eccSquared*Math.sin(phi_i)*Math.sin(phi_i)));
			phi_1 = phi_i;
			phi_i = Math.atan2(zp + eccSquared*nu*Math.sin(phi_i), Math.sqrt(xp*xp + yp*yp));
		}
		lambda = Math.atan2(yp,xp);
		// Height uses nu from the last loop pass, which is computed on the destination ellipsoid.
		h = Math.sqrt(xp*xp + yp*yp)/Math.cos(phi_i) - nu;

		return new LatLonHeight(Math.toDegrees(phi_i), Math.toDegrees(lambda), h);
    	
    }
    
	// Convert latitude and longitude (radians) into OS grid reference.
   	public long convertGeodeticToOSGB(double lat, double lon, int digits) {

   		// Inputs must be radians on the OSGB36 datum; GeoCoordConvertor shifts WGS84 points with
   		// convertWGS84toOSGB36 first. M is the meridional arc from lat0, and terms i to vi are the
   		// series coefficients for northing and easting in powers of the longitude offset from
   		// lon0.
   		double eSquared = e2;
   		double phi0 = lat0;

   		double cosLat = Math.cos(lat);
   		double sinLat = Math.sin(lat);
   		double eSinLat = 1 - eSquared * (sinLat * sinLat);
   		double nu = a * F0 / Math.sqrt(eSinLat);
   		double rho = a * F0 * (1 - eSquared) / Math.pow(eSinLat, 1.5);
   		double etaSquared = (nu / rho) - 1;
   		double latMinusLat0 = lat - phi0;
   		double latPlusLat0 = lat + phi0;

   		double Ma = (1 + n + (DOUBLE_5_ON_4)*n2 + (DOUBLE_5_ON_4)*n3) * latMinusLat0;
   		double Mb = (3*n + 3*n*n + (DOUBLE_21_ON_8)*n3) * Math.sin(latMinusLat0) * Math.cos(latPlusLat0);
   		double Mc = ((DOUBLE_15_ON_8)*n2 + (DOUBLE_15_ON_8)*n3) * Math.sin(2 * latMinusLat0) * Math.cos(2 * latPlusLat0);
   		double Md = (DOUBLE_35_ON_24)*n3 * Math.sin(3 * latMinusLat0) * Math.cos(3 * latPlusLat0);
   		double M = b * F0 * (Ma - Mb + Mc - Md);

   		double cos3lat = cosLat * cosLat * cosLat;
   		double cos5lat = cos3lat * cosLat * cosLat;
   		double tan2lat = Math.tan(lat) * Math.tan(lat);
   		double tan4lat = tan2lat * tan2lat;

   		// i already includes N0, so north needs no separate origin shift, while east adds E0
   		// explicitly.
   		double  i = M + N0;
   		double ii = (nu / 2) * sinLat * cosLat;
   		double iii = (nu / 24) * sinLat * cos3lat * (5 - tan2lat + 9 * etaSquared);
   		double iiia = (nu / 720) * sinLat * cos5lat * (61 - 58 * tan2lat + tan4lat);
   		double iv = nu * cosLat;
   		double v = (nu / 6) * cos3lat * ((nu / rho) - tan2lat);
   		double vi = (nu / 120) * cos5lat * (5 - 18 * tan2lat + tan4lat + 14 * etaSquared - 58 * tan2lat * etaSquared);

   		double deltaLambda = lon - lon0;
   		double delta2Lambda = deltaLambda * deltaLambda;
   		double delta3Lambda = delta2Lambda * deltaLambda;
   		double delta4Lambda = delta3Lambda * deltaLambda;
   		double delta5Lambda = delta4Lambda * deltaLambda;

   		double north = i + ii * delta2Lambda + iii * delta4Lambda + iiia * delta5Lambda * deltaLambda;
   		double east = E0 + iv * deltaLambda + v * delta3Lambda + vi * delta5Lambda;

    	// The return code and the outputs come from gridrefNumToLet, so a point outside the
    	// lettered area yields OSGB_INPUT_ERROR.
    	return gridrefNumToLet(east, north, digits);
    }

	public LatLonHeight convertOSGB36toWGS84(LatLonHeight src)  { 
		return this.convert(src, gAiry1830, htOSGB36toWGS84, gWGS84);
	}

	public LatLonHeight convertWGS84toOSGB36(LatLonHeight src)  { 
		return this.convert(src, gWGS84, htWGS84toOSGB36, gAiry1830);
	}

	public String getOSGBString() {
		return this.OSGBString;
	}
	
	
    // Convert OS grid reference into northing/easting.
	public int[] gridrefLetToNum(String gridref) {

		// Letters come from the first two characters, and all digits after them are split in half
		// for easting and northing. Example: "TG 51409 13177" gives 'T' 19 → 18 and 'G' 6, then
		// square e = 1·5 + 1 = 6 and n = 19 − 15 − 1 = 3, then 651409 and 313177.
		String gridRef = gridref;

		int l1 = gridRef.toUpperCase().charAt(0) - Character.codePointAt("A", 0);
		int l2 = gridRef.toUpperCase().charAt(1) - Character.codePointAt("A", 0);

		// The grid letters skip the letter "I"; adjust the letter indices accordingly.
		if (l1 > 7) l1--;
		if (l2 > 7) l2--;

		int e = ((l1 - 2) % 5) * 5 + l2 % 5;
		// l1 / 5 is already integer division, so Math.floor only widens the value.
		int n = (19 - (int) Math.floor(l1 / 5) * 5 - (int) Math.floor(l2 / 5));

		String NonDigitsRegExp = "[^0-9]";
		gridRef = gridref.replaceAll(NonDigitsRegExp, "");
		e = e * 100000 + Integer.parseInt(gridRef.substring(0, gridRef.length() / 2)) * (int) Math.pow(10, 5 - gridRef.length() / 2);
		n = n * 100000 + Integer.parseInt(gridRef.substring(gridRef.length() / 2)) * (int) Math.pow(10, 5 - gridRef.length() / 2);

		// Move to the centre of the referenced square
		if (gridRef.length() == 6) {
			// Six digits mean 100 m squares and eight mean 10 m squares, hence +50 and +5; ten
			// digits are already in metres and get no offset.
			e = e + 50;
			n = n + 50;
		}
		else if (gridRef.length() == 8) {
			e = e + 5;
			n = n + 5;
		}

		return new int[] { e, n };
	}


	/**
	 * Holder for the seven Helmert parameters that convert reads; as an inner class, each instance
	 * is tied to its converter.
	 */
	class helmertTransform
	{
		public double tx;
		public double ty;
		public double tz;
		public double rx;
		public double ry;
		public double rz;
		public double s;		
					
		public helmertTransform(double tx, double ty, double tz, double rx, double ry, double rz, double s)
		{
			this.tx = tx;
			this.ty = ty;
			this.tz = tz;
			this.rx = rx;
			this.ry = ry;
			this.rz = rz;
			this.s  = s;
		}
	}
}
