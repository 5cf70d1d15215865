package com.valnozo.lib.track;

import android.location.Location;
import android.location.LocationManager;

import com.valnozo.lib.geo2.GeoData;
import com.valnozo.toolcore.utils.GeoMath;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.RandomAccessFile;

/**
 * A Location that carries its own timestamp, cached distance and geodesic data, stored as a fixed
 * binary record.
 */
public class TrackPoint extends Location {
	// provider codes in file storage (char):
	// g - gps
	// n - network
	// p - "Ph"
	// u - "Ul"
	// x - any other provider
	
	private char providerCode = 'x';
	/**
	 * Set to creation time only by the Location constructor; the stream constructors restore the
	 * stored value.
	 */
	private long timestamp;     
	public  boolean written = false;
	private double  distance = 0.0;
	
	// geodesic data
	private final GeoData geoData;

	public TrackPoint(Location loc) {
		super(loc);
		geoData = new GeoData();
		timestamp = System.currentTimeMillis();
		if (getProvider() != null)
			setProviderCode(getProvider());
	}

	public TrackPoint(String provider) {
		super(provider);
		geoData = new GeoData();
		timestamp = System.currentTimeMillis();
		setProviderCode(provider);
	}
	
	/**
	 * Unknown providers collapse to 'x', which reads back as "Un", so the original name is not
	 * kept.
	 */
	private void setProviderCode(String provider) {
		if (provider.contentEquals(LocationManager.GPS_PROVIDER)) 
			providerCode = 'g';
		else if (provider.contentEquals(LocationManager.NETWORK_PROVIDER))
			providerCode = 'n';
		else if (provider.contentEquals("Ph"))
			providerCode = 'p';
		else if (provider.contentEquals("Ul"))
			providerCode = 'u';
		else 
			providerCode = 'x';			
	}

	
	/**
	 * Get haversine distance between two TrackPoints
	 * 
	 * @param tp other point
	 * @return distance to TrackPoint
	 */
	public float distanceTo(TrackPoint tp) {

		double distance = 0;
		
		// Only latitude and longitude are used; altitude does not affect the result.
		distance = GeoMath.haversineDistance(getLatitude(), getLongitude(),
				tp.getLatitude(), tp.getLongitude());
		return (float) distance;
	}	
	
	public void setDistance(double value) {
		distance = value;
	}
	
	public TrackPoint(ObjectInputStream ois) throws IOException {
		super(LocationManager.GPS_PROVIDER); // placeholder provider, replaced at the end
		
		// read all fields
		ois.readLong();            // header is ignored
		// Field order must mirror writeToObjectStream exactly; the leading header long is read and
		// discarded.
		timestamp = ois.readLong();
		providerCode = ois.readChar();
		distance = ois.readDouble();
		setLongitude(ois.readDouble());
		setLatitude(ois.readDouble());
		setAltitude(ois.readDouble());
		setAccuracy(ois.readFloat());
		setBearing(ois.readFloat());
		setSpeed(ois.readFloat());
		setTime(ois.readLong());
    	geoData = new GeoData(ois);		
		// super.setProvider bypasses the override, so the code read from the stream is kept rather
		// than re-derived from the name.
		super.setProvider(providerName(providerCode));
	}

	public TrackPoint(DataInputStream dis) throws IOException {
		super(LocationManager.GPS_PROVIDER); // placeholder provider, replaced at the end
		
		// read all fields
		dis.readLong();            // header is ignored
		// Same order as writeToStream and writeToFile: 70 bytes (8 header, 8 timestamp, 2 char, 8
		// distance, 3x8 lon/lat/alt, 3x4 floats, 8 time) come before GeoData.
		timestamp = dis.readLong();
		providerCode = dis.readChar();
		distance = dis.readDouble();
		setLongitude(dis.readDouble());
		setLatitude(dis.readDouble());
		setAltitude(dis.readDouble());
		setAccuracy(dis.readFloat());
		setBearing(dis.readFloat());
		setSpeed(dis.readFloat());
		setTime(dis.readLong());
	
		// now create geo data
		geoData = new GeoData(dis);		
		super.setProvider(providerName(providerCode));
	}
	
    @Override
    public int describeContents() {
            return 0;
    }
    
    public void writeToFile(RandomAccessFile raf) throws IOException {
    	// part 1: header, always 1
    	raf.writeLong(1L);

    	// Part 2: write Track-specific fields
    	raf.writeLong(timestamp);
    	// writeChar stores two bytes; longitude is written before latitude, and readers must
    	// follow both.
    	raf.writeChar(providerCode);
    	raf.writeDouble(distance);
    	
    	// part 3: write standard Location fields
    	raf.writeDouble(getLongitude());
    	raf.writeDouble(getLatitude());
    	raf.writeDouble(getAltitude());
    	raf.writeFloat(getAccuracy());
    	raf.writeFloat(getBearing());
    	raf.writeFloat(getSpeed());
    	raf.writeLong(getTime());
    	
    	// part 4: write geodesic fields
    	GeoData.writeToFile(raf);
    }


    public void writeToStream(DataOutputStream dos) throws IOException {
    	// part 1: header, always 1
    	dos.writeLong(1L);

    	// Part 2: write Track-specific fields
    	dos.writeLong(timestamp);
    	dos.writeChar(providerCode);
    	dos.writeDouble(distance);
    	
    	// part 3: write standard Location fields
    	dos.writeDouble(getLongitude());
    	dos.writeDouble(getLatitude());
    	dos.writeDouble(getAltitude());
    	dos.writeFloat(getAccuracy());
    	dos.writeFloat(getBearing());
    	dos.writeFloat(getSpeed());
    	dos.writeLong(getTime());
    	
    	// part 4: write geodesic fields
    	GeoData.writeToStream(dos);
    }


    /**
     * Read this back only with the ObjectInputStream constructor; object streams add their own
     * framing, so plain DataInputStream cannot parse it.
     */
    public void writeToObjectStream(ObjectOutputStream oos) throws IOException {
    	// part 1: header, always 1
    	oos.writeLong(1L);

    	// Part 2: write Track-specific fields
    	oos.writeLong(timestamp);
    	oos.writeChar(providerCode);
    	oos.writeDouble(distance);
    	
    	// part 3: write standard Location fields
    	oos.writeDouble(getLongitude());
    	oos.writeDouble(getLatitude());
    	oos.writeDouble(getAltitude());
    	oos.writeFloat(getAccuracy());
    	oos.writeFloat(getBearing());
    	oos.writeFloat(getSpeed());
    	oos.writeLong(getTime());
    	
    	// part 4: write geodesic fields
    	GeoData.writeToObjectStream(oos);
    }
	
	/**
	 * Codes outside the known set fall to the default and give "Un", the same as 'x'.
	 */
	private String providerName(char provCode) {
		String provName = "Un";
		
		switch (provCode) {
			case 'g':
				provName = LocationManager.GPS_PROVIDER;
				break;
			case 'n':
				provName = LocationManager.NETWORK_PROVIDER;
				break;
			case 'p':
				provName = "Ph";
				break;
			case 'u':
				provName = "Ul";
				break;
			case 'x':
				provName = "Un";
				break;
			default:
				break;
		}
		
		return provName;
	}
	
	/**
	 * Keeps providerCode in step with the name, so later writes store the matching code.
	 */
	@Override
	public void setProvider(String provider) { 
		super.setProvider(provider);
		setProviderCode(provider);
	};
}
