/*
 * Extends a track point with a numeric id, a one-letter provider code, an altitude correction and
 * a display scale. Constructors build a point from coordinates, from a platform Location, from a
 * bare provider string, or by reading a stream. Each stream reader expects exactly the field order
 * that writeToStream and writeToFile produce. The provider code and the superclass provider string
 * are kept in step through getFullProvider and intSetProvider, so the single stored char turns
 * back into a provider string when a point is loaded.
 */
package com.valnozo.lib.track;

import android.location.Location;
import android.location.LocationManager;

import com.valnozo.lib.geo2.LatLon;
import com.valnozo.toolcore.utils.GeoUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.RandomAccessFile;

public class TrackPoint2 extends TrackPoint { 

	/**
	 * Carried through the stream format. Constructors that are not given an id use
	 * System.currentTimeMillis(), so two points built within the same millisecond share a value.
	 */
	private long id;
	   /**
	    * Written to streams in place of the provider string. intSetProvider gives 'g', 'n', 'p' or
	    * 'u' for the four providers it knows and 'x' for any other name.
	    */
	   private char mProvider = 'x';
	   
	   /**
	    * No writer stores this flag, so a point read back from a stream starts with false.
	    */
	   public boolean saved = false;
	   
	   /**
	    * Offset that getAltitudeCorr adds to the raw altitude; every record stores it.
	    */
	   private double altCorrection = 0.0;
	   
	   /**
	    * No writer stores this value, so it reads back as 0.
	    */
	   private int scale = 0;
	   
	   private boolean     bSimple  = false;   
	   
	   private static final long serialVersionUID = 1L;
	   
	   
	   /**
	    * Inverse of intSetProvider. 'x', or any other unknown char read from a stream, yields
	    * "Un", and intSetProvider maps "Un" back to 'x', so unknown providers round-trip as "Un".
	    */
	   private String getFullProvider(char shortProvider) {
	   		switch(shortProvider) {
	   			case 'p' :
	   				return "Ph";
	   			case 'n' :
	   				return LocationManager.NETWORK_PROVIDER;
	   			case 'g' :
	   				return LocationManager.GPS_PROVIDER;
	   			case 'u' :
	   				return "Ul";
	   		}
	   		return "Un";
	   }
	   
	   /**
	    * Needs a non-null string; the constructors test for null before calling it. The match is
	    * exact and case-sensitive, so "GPS" becomes 'x' while LocationManager.GPS_PROVIDER ("gps")
	    * becomes 'g'.
	    */
	   private void intSetProvider(String provider) {
	   	 if(provider.contentEquals(LocationManager.GPS_PROVIDER))
	   	 	mProvider = 'g';
	   	 else if(provider.contentEquals(LocationManager.NETWORK_PROVIDER))
	   	 	mProvider = 'n';
	   	 else if(provider.contentEquals("Ph"))
	   	 	mProvider = 'p';
	   	 else if(provider.contentEquals("Ul"))
	   	 	mProvider =  'u';
	   	 else
	   	 	mProvider = 'x';
	   }
	   
	   // create point by coordinates
		public TrackPoint2(double lat, double lon) {
			// The field initializer sets mProvider to 'x' only after super returns, so the code is
			// assigned here to match the "Ul" string.
			super("Ul");
			mProvider = 'u';
			LatLon ll;
			try {
				ll = new LatLon(lat,  lon);
			}
			catch(IllegalArgumentException iae) {
				ll = new LatLon(0,  0);
			}
			setLatitude(lat);
			setLongitude(lon);
			id = System.currentTimeMillis();
		}
	   
		// create point by coordinates and with id
		public TrackPoint2(double lat, double lon, long id) {
			super("Ul");
			mProvider = 'u';
			LatLon ll;
			try {
				ll = new LatLon(lat,  lon);
			}
			catch(IllegalArgumentException iae) {
				ll = new LatLon(0,  0);
			}
			setLatitude(lat);
			setLongitude(lon);
			this.id = id;
		}
	   
		// create point by id and coordinates without coordinate validation
		public TrackPoint2(long id, double lat, double lon, String dummy) {
			super("Ul");
			mProvider = 'u';
			setLatitude(lat);
			setLongitude(lon);
			this.id = id;
		}
	   
	// create point by Location with id
	public TrackPoint2(android.location.Location loc, long id)
	   {
		// If the location has a null provider, mProvider keeps the 'x' that the field initializer
		// set after super returned.
		super(loc);
		if (loc.getProvider() != null)
			intSetProvider(loc.getProvider());
		
		LatLon ll;
		try {
			ll = new LatLon(loc.getLatitude(),  loc.getLongitude());
		}
		catch(IllegalArgumentException iae) {
			ll = new LatLon(0,  0);
		}
		
		this.id = id;
	   }
	   
	   
	   public TrackPoint2(android.location.Location loc)
	   {
		super(loc);
		if (loc.getProvider() != null)
			intSetProvider(loc.getProvider());
		LatLon ll;
		try {
			ll = new LatLon(loc.getLatitude(),  loc.getLongitude());
		}
		catch(IllegalArgumentException iae) {
			ll = new LatLon(0,  0);
		}
		id = System.currentTimeMillis();
	   }
	   
	   public void setProvider(String provider) {
			// Updates both the superclass string and the code, so the next write stores the new
			// code.
			super.setProvider(provider);
			intSetProvider(provider);
	   }
	   
	   public TrackPoint2(ObjectInputStream istream, String provider) throws IOException
	   {
		super(provider);

		// Every writer puts 1 here. The value is read only to stay aligned with the fields that
		// follow.
		long version = istream.readLong();
		
		id = istream.readLong();
		
		// The stored code is replaced on the next line by the code for the provider argument. The
		// caller's provider therefore decides both the code and the superclass string.
		mProvider = istream.readChar();
		intSetProvider(provider);
				
		altCorrection = istream.readDouble();

		// Longitude comes before latitude in the record, matching the writers.
		setLongitude(istream.readDouble());
		setLatitude(istream.readDouble());
		setAltitude(istream.readDouble());
		setAccuracy(istream.readFloat());
		setBearing(istream.readFloat());
		setSpeed(istream.readFloat());
		setTime(istream.readLong());
	   }
	   
	   public TrackPoint2(String provider)
	   {
		super(provider);
		if (provider != null)
			intSetProvider(provider);
		LatLon ll;
		try {
			ll = new LatLon(getLatitude(),  getLongitude());
		}
		catch(IllegalArgumentException iae) {
			ll = new LatLon(0,  0);
		}
		id = System.currentTimeMillis();
	   }
	   
	   
	   public TrackPoint2(String provider, String dummy)
	   {
		super(provider);
		if (provider != null)
			intSetProvider(provider);

		id = System.currentTimeMillis();
	   }
	   
	   
	   public TrackPoint2(ObjectInputStream istream) throws IOException
	   {
		super("gps");
		
		long version = istream.readLong();

		id = istream.readLong();
		
		mProvider = istream.readChar();
		
		altCorrection = istream.readDouble();

		setLongitude(istream.readDouble());
		setLatitude(istream.readDouble());
		setAltitude(istream.readDouble());
		setAccuracy(istream.readFloat());
		setBearing(istream.readFloat());
		setSpeed(istream.readFloat());
		setTime(istream.readLong());
		
		// Restores the provider string from the stored code, replacing the "gps" placeholder. For
		// example 'n' gives LocationManager.NETWORK_PROVIDER, and an unknown code gives "Un".
		super.setProvider(getFullProvider(mProvider));	
	   }
	   
	   public int getLatitudeE6() {
		   // The cast truncates toward zero: 45.1234567 gives 45123456, and -0.0000015 gives -1.
		   return (int)(getLatitude() * 1000000.0);
	   }

	   public int getLongitudeE6() {
		   return (int)(getLongitude() * 1000000.0);
	   }
	   
	   public long getId() {
		   return id;
	   }   
	   
	   public void setId(long newId) {
		   id = newId;
	   }
	
	   public TrackPoint2(DataInputStream istream) throws IOException
	   {
		// Reads the record that writeToStream(DataOutputStream) or writeToFile writes. A stream
		// that ends partway through a record throws EOFException.
		super("gps");
		
		long version = istream.readLong();

		id = istream.readLong();
		
		mProvider = istream.readChar();
		
		altCorrection = istream.readDouble();

		setLongitude(istream.readDouble());
		setLatitude(istream.readDouble());
		setAltitude(istream.readDouble());
		setAccuracy(istream.readFloat());
		setBearing(istream.readFloat());
		setSpeed(istream.readFloat());
		setTime(istream.readLong());
		super.setProvider(getFullProvider(mProvider));
	   }
	   
	   
	   
	   /* ***********************************************
		*  Output
		****************************************************/
		public void writeToStream(ObjectOutputStream ostream) throws IOException
		{
		// Record layout, shared by all three writers: version long 1, id, provider char,
		// altCorrection, then longitude, latitude and altitude as doubles, accuracy, bearing and
		// speed as floats, and finally time. Through DataOutputStream or RandomAccessFile this is
		// 8+8+2+8+8+8+8+4+4+4+8 = 70 bytes per point.
		ostream.writeLong(1);
		
		ostream.writeLong(id);
		
		ostream.writeChar(mProvider);

		ostream.writeDouble(altCorrection);
		
		ostream.writeDouble(getLongitude());
		ostream.writeDouble(getLatitude());
		ostream.writeDouble(getAltitude());
		ostream.writeFloat(getAccuracy());
		ostream.writeFloat(getBearing());
		ostream.writeFloat(getSpeed());
		ostream.writeLong(getTime());
		}
		
		public void writeToStream(DataOutputStream ostream) throws IOException
		{
		ostream.writeLong(1);
		
		ostream.writeLong(id);
		
		ostream.writeChar(mProvider);

		ostream.writeDouble(altCorrection);
		
		ostream.writeDouble(getLongitude());
		ostream.writeDouble(getLatitude());
		ostream.writeDouble(getAltitude());
		ostream.writeFloat(getAccuracy());
		ostream.writeFloat(getBearing());
		ostream.writeFloat(getSpeed());
		ostream.writeLong(getTime());
		}
		
		public void writeToFile(RandomAccessFile raf) throws IOException 	{
		// Writes at the file's current pointer and moves it forward 70 bytes, so consecutive calls
		// place records back to back.
		raf.writeLong(1);
		
		raf.writeLong(id);
		
		raf.writeChar(mProvider);
		
		raf.writeDouble(altCorrection);

		raf.writeDouble(getLongitude());
		raf.writeDouble(getLatitude());
		raf.writeDouble(getAltitude());
		raf.writeFloat(getAccuracy());
		raf.writeFloat(getBearing());
		raf.writeFloat(getSpeed());
		raf.writeLong(getTime());		
		}

		@Override
		public int describeContents() {
			return 0;
		}

	public float preciseDistanceTo(TrackPoint2 dest) {
		// The cast selects Location.distanceTo(Location) rather than the TrackPoint2 overload
		// below.
		return super.distanceTo((Location)dest);
	}
	
	/**
	 * This overloads Location.distanceTo rather than overriding it, so a point passed through a
	 * Location-typed reference reaches the platform method instead. It calls
	 * GeoUtils.distanceToFast with both latitude/longitude pairs and narrows the double result to
	 * float.
	 */
	public float distanceTo(TrackPoint2 dest) {
		return (float)GeoUtils.distanceToFast(getLatitude(), getLongitude(), dest.getLatitude(), dest.getLongitude());
	}

	public double getAltCorrection() {
		return altCorrection;
	}

	public void setAltCorrection(double altCorrection) {
		this.altCorrection = altCorrection;
	}
	
	public double getAltitudeCorr() {
		// For example, a raw altitude of 120.0 with a correction of -3.5 gives 116.5.
		return super.getAltitude() + altCorrection;
	}
	
	public int getScale() {
		return scale;
	}

	public void setScale(int scale) {
		this.scale = scale;
	}

}
