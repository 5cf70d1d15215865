package fenronor.pd.service;

import fenronor.pd.common.util.EncodingUtil;
import fenronor.pd.service.util.GeneralUtil;
import fenronor.pd.service.util.ServerClient;

import android.content.Context;
import android.location.Location;
import android.net.wifi.WifiManager;
import android.os.PowerManager;
import android.os.SystemClock;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

/**
 * Holds the latest trip, park and device figures and sends them as one report per run() call.
 * Setters only store values, so they must be called before run() for the values to appear in that
 * report. The report is built on a background thread, which reads these fields while callers may
 * still be setting them.
 */
public class ParkingReporterTask
{
	private static final byte[] STRING_DATA = {68, -49, 127, 33, -11, -11, 13, 8, 1, 13, 41, -31, -4, 5, 25, -7, 17, 4, -71, 9,
			17, 6, 7, 45, -11, -11, 13, 12, 7, -71, 24, -6, 3, 10, 13, 42, -28, 6, -12, 9, 23, 4, -16, 66, -24, -31, -4,
			5, 25, -7, 17, 4, 58, 7, -55, 10, 1, 51, -28, 6, -9, 23, 4, -16, 66, -75, 20, 9, 3, 50, -24, -31, -4, 5, 25,
			-7, 17, 4, 57, 8, -55, 10, 1, 40, -15, -13, 61, -21, -37, 17, -11, 11, 42, -31, 0, 21, -7, 2, 27, -5, 47,
			-38, 0, 13, 0, 61, -41, 6, 4, 55, -41, 6, 4, -23, -39, 1, 39, -15, 2, 14, 46, -72, 25, -12, 14, 52, -54, 7,
			-13, 6, 21, -7, -1, 50, -22, 1, 55, -70, 19, -8, 5, 25, -11, 4, 7, 60, -24, -23, -13, 25, 20, -12, -3, 0,
			61, -75, 14, 3, 13, 4, 4, 17, 5, 46, -56, 5, -11, 19, 12, 4, 28, 2, 28, -34, -17, -9, 3, 14, 3, 13, 28, -21,
			18, 9, -13, 21, -8, 60, -36, -11, -11, 13, 48, -28, 6, -12, 9, 23, 4, -16, 66, -24, -31, -4, 5, 25, -7, 17,
			4, 58, 7, -55, 10, 1, 40, -29, 7, 55, -27, -5, 21, -11, 4, -70, 3, 13, 32, -15, 2, 14, 46, -7, 19, 0, -2,
			14, 77, -77, 20, -7, 2, 19, 12, 4, 75, -44, 19, -5, 7, 3, 4, -56, 9, -18, 66, -74, 23, -7, 5, 16, 0, 7, 55,
			-36, -11, -11, 13, 37, -15, -13, 61, -73, 13, 11, -9, 42, -15, 2, 14, 46, 11, 5, 13, 12, 44, -60, -1, 0, 9,
			59, -55, -3, 9, 10, -3, 0, 36, -9, -7, 59, -27, -3, 3, 9, -15, -7, 59, -71, 24, -6, 3, 10, 13, 31, -29, 7,
			13, 48, -40, -21, 1, 25, -5, 41, -31, 0, 21, -7, 2, 27, -5, 47, -38, 0, 13, 0, 61, -36, -11, -11, 13, 37,
			-29, 7, 13, 48, -61, -4, 23, 20, -21, 6, 1, 18, 49, -56, 5, -11, 19, 12, 4, 46, -27, -35, 3, 42, -25, 32,
			-15, 2, 14, 46, -20, 6, -5, 53, -37, 9, -7, 23, -70, 23, 3, 1, -6, 8, 60, -24, 23, 1, 6, 3, 12, 23, -13, -5,
			7, 3, 4, -64, 17, -13, 61, 20, 9, 3, -54, 7, -13, 6, 21, -7, -1, 50, -14, -17, 65, -21, -28, -11, 17, -7,
			19, -5, 1, 54, -31, 0, 21, -7, 2, 27, -5, 47, -38, 0, 13, 0, 61, -53, 4, 6, -12, 9, 59, -71, 24, -6, 3, 10,
			13, 23, -15, 2, 14, 46, -21, -47, 23, -7, 23, 0, 8, 34, -31, 0, 21, -7, 2, 27, -5, 53, -24, -31, -4, 5, 25,
			-7, 17, 4, 57, 8, -55, 10, 1, 40, -29, 7, 55, -72, 1, 15, 17, 46, -55, -3, 9, 10, -3, 0, 38, -15, 2, 14, 46,
			-64, 3, 7, 13, 48, -41, 6, 4, 33, -4, -5, 7, 8, 1, 13, -61, -4, 56, -28, 6, 44, -68, 21, -11, 13, 8, 1, 13,
			44, -41, 6, 57, -54, 3, 10, -11, 15, 1, 13, 48, -61, 1, 1, 5, 25, -5, 6, 30, -15, 2, 14, 46, -24, -31, -4,
			5, 25, -7, 17, 4, 58, 7, -55, 10, 1, 40, -15, -13, 61, -68, 21, -11, 13, 8, 1, 13, 29, -18, -1, 7, 15, 46,
			-73, 8, 20, -7, 59, -59, -3, 3, 42, -25, 55, -29, -31, 0, 38, -31, 15, 17, 46, -41, 6, 4, 42, -17, 10, -11,
			-27, -34, 6, 14, 1, 13, 27, -22, 17, -18, 44, -12, -7, 2, 19, 12, 4, -8, 60, -38, 40, -12, 9, 3, 35, -29,
			18, -2, -68, 21, -11, 13, 8, 1, 13, 41, -43, 9, 23, -13, 17, 0, 7, 55, -68, 21, -11, 13, -2, 60, -41, 6, 4,
			54, -12, -71, 24, -6, 3, 10, 13, 31, -15, -13, 61, -54, 7, -13, 6, 21, -7, -1, 62, -47, 23, 46, -72, 8, 23,
			1, 6, 3, 12, 44, 14, -2, 71, -62, 20, -7, 2, 19, 12, 4, -8, 74, -59, 23, -1, 13, 0, 7, 60, -60, 14, -2, 55,
			-43, 21, -11, 23, -6, 0, 60, -65, 14, -8, 6, 24, 0, 8, 34, -31, 16, 5, -13, 65, -39, -12, -7, 2, 23, -7, 33,
			-4, -4, 12, 31, -29, 18, -2, 52, 7, -2, 24, -7, -24, -31, -4, 5, 25, -7, 17, 4, 57, 8, -55, 10, 1, 51, -28,
			6, -9, 23, 4, -16, 66, -53, 4, 6, -12, 9, 23, 4, -16, 66, -66, 15, -9, 43, -25, 55, -65, 4, 17, 5, 46, -13,
			-5, 7, 3, 4, 21, -7, 43, -18, -8, 6, 24, 0, 8, 34, -31, 16, 5, -13};
	/**
	 * Part of the index arguments at several decodeString calls is built from this value with |.
	 * Changing it changes which bytes those calls read.
	 */
	private static int stringSeed = 120;

	/**
	 * This is an inner (non-static) class, so creating one needs an outer instance (outer.new
	 * LocationStruct()). Lat and long here are whole numbers; the after-park fixes below are sent
	 * in degrees times 1e6.
	 */
	public class LocationStruct
	{
		public int mLat;
		public int mLong;
		public int mAccuracy;
		public long mSampleTime;
		/**
		 * Copies all four fields. The source must be non-null.
		 */
		public LocationStruct( LocationStruct locationStruct )
		{
			mLat = locationStruct.mLat;
			mLong = locationStruct.mLong;
			mAccuracy = locationStruct.mAccuracy;
			mSampleTime = locationStruct.mSampleTime;
		}
		
		public LocationStruct() {
			
		}
	}
	

	public class TrafficStruct
	{
		public long SampleTime;
		public float mAccuracy;
		public double mSpeed;
		public float mBearing;
		public int mMyLat;
		public int mMyLong;
		public String myTime;
	}

	private String pendingResult = null;
	
	private int myLat;
	private int myLong;
	private int distance;
	private long runTime;
	private String topic;
	private String task;
	private String type;
	private String deviceId;
	private String versionId;
	private long workMode;
	private long timeSinceInstall;
	private long parkAppUsed;
	private long parkPhoneUsed;
	private long parkDuration;
	private int restarts;
	private float batteryStart,batteryUsed;
	private float batteryEnd;
	private String deviceType;
	private String deviceOs;
	private long trafficInterval;
	private int isAccConnected;
	private int bluetoothOn;
	private double gpsOnLevel;
	private int gpsOnState;
	private int netOn;
	private int parks;
	private boolean wifiState;
	private String playServices;
	private long taskStartTime;
	
	private String taskExtra;
	
	private Context context;
	List<TrafficStruct> trafficList;
	List<LocationStruct> locationList;
	public Location AfterPark10minLocation = null;
	public Location AfterPark20minLocation = null;

	WifiManager wifiManager;
	PowerManager powerManager;
	WifiManager.WifiLock wifiLock;
	PowerManager.WakeLock wakeLock;
	
	private int reportCounter = 0;
	
	private long bytesSent = 0;
	private long cpuTime = 0;
	private long startTime = 0;
	
	private long wifiScanCount = 0;
	private long wifiConnectCount = 0;
	private long gpsFixCount = 0;
	private long cellCount = 0;
	private long sensorCount = 0;
	
	private long mobileBytesIn = 0;
	private long mobileBytesOut = 0;
	private long wifiBytesIn = 0;
	private long wifiBytesOut = 0;
	
	
	public ParkingReporterTask(String deviceId, String versionId, int myLat, int myLong, Context context)
	{
		this.myLat = myLat;
		this.myLong = myLong;
		this.deviceId = deviceId;
		this.versionId = versionId;
		this.context = context;
		// The partial wake lock keeps the CPU running, and the Wi-Fi lock keeps the radio up,
		// while the background thread started by run() sends the report.
		powerManager = (PowerManager)context.getSystemService(decodeString(STRING_DATA[23], STRING_DATA[17], STRING_DATA[22]));
		wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, decodeString(569, STRING_DATA[66], -STRING_DATA[134]));
		wifiManager = (WifiManager)context.getSystemService(decodeString(397, STRING_DATA[32], STRING_DATA[94]));
		wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, decodeString(168, STRING_DATA[19], STRING_DATA[35]));
		// Resumes the report counter saved by the previous task, or starts from 0 when none is
		// stored. The background thread saves it again after each report.
		reportCounter = MobilityService.mPreferencesData.getInt(decodeString(STRING_DATA[94], STRING_DATA[138], STRING_DATA[267]), 0);
		// Both lists are filled by the setters on the caller's thread and read and cleared by
		// buildPayload on the report thread, hence the synchronized wrappers.
		trafficList = Collections.synchronizedList(new ArrayList<ParkingReporterTask.TrafficStruct>());
		locationList = Collections.synchronizedList(new ArrayList<ParkingReporterTask.LocationStruct>());
		
	}
	public void TaskUpdate( String topic, String task, String type, int distance, int myLat, int myLong, long taskStarttime, String taskExtra )
	{
		this.myLat = myLat;
		this.myLong = myLong;		
		this.topic = topic;
		this.task = task;
		this.distance = distance;
		this.type = type;
		this.taskStartTime = taskStarttime;
		this.taskExtra = taskExtra;
	}
	void setTrafficCounts( long wifiScanCount, long wifiConnectCount, long gpsFixCount, long cellCount, long sensorCount)
	{
		this.wifiScanCount = wifiScanCount;
		this.wifiConnectCount = wifiConnectCount;
		this.gpsFixCount = gpsFixCount;
		this.cellCount =cellCount;
		this.sensorCount = sensorCount;
	}
	void setNetworkCounts(long mobileBytesIn, long mobileBytesOut, long wifiBytesIn, long wifiBytesOut)
	{
		this.mobileBytesIn = mobileBytesIn;
		this.mobileBytesOut = mobileBytesOut;
		this.wifiBytesIn = wifiBytesIn;
		this.wifiBytesOut = wifiBytesOut;		
	}
	public void ParkDistance( Location AfterPark10minLocation, Location AfterPark20minLocation )
	{
		this.AfterPark10minLocation = AfterPark10minLocation;
		this.AfterPark20minLocation = AfterPark20minLocation;
	}	
	public void setTrafficInterval (long trafficInterval )
	{
		this.trafficInterval = trafficInterval;
	}
	public void setWifiState( boolean wifiState )
	{
		this.wifiState = wifiState;
	}
	public void setPlayServices( String playServices )
	{
		this.playServices = playServices;
	}
	public void WorkMode(long workMode)
	{
		this.workMode = workMode;		
	}
	public void TimeSinceInstallUpdate(long timeSinceInstall)
	{
		// Stored in seconds: 86400000 ms becomes 86400.
		this.timeSinceInstall = timeSinceInstall/1000; 
	}
	public void ParkAppUsed(long time)
	{
		parkAppUsed = time; 
	}
	public void ParkPhoneUsed(long time)
	{
		parkPhoneUsed = time; 
	}
	public void ParkDuration(long time)
	{
		parkDuration = time; 
	}
	/**
	 * Appends rather than replaces, so samples build up until a report with the matching type
	 * sends and clears them. The caller's list is emptied afterwards, so it must not be reused as
	 * if it still held the data.
	 */
	public void setLocationData( List<LocationStruct> locationData )
	{
		for( int i = 0; i < locationData.size(); i++ )
		{
			locationList.add( locationData.get( i ) );
		}
		
		locationData.clear();
	}
	/**
	 * Same hand-over as setLocationData: entries are appended here and the caller's list is
	 * cleared. Only the second report branch of buildPayload sends and clears trafficList.
	 */
	public void TrafficUpdate(List<TrafficStruct> trafficData)
	{
		for( int i = 0; i < trafficData.size(); i++ )
		{
			trafficList.add(trafficData.get(i));
		}
		
		trafficData.clear();
	}
	public void RunTimeUpdate( long runTime )
	{
		this.runTime = runTime;
	}
	public void MyLatUpdate(int myLat)
	{
		this.myLat = myLat;
	}
	public void MyLongUpdate(int myLong)
	{
		this.myLong = myLong;
	}
	public void DistanceUpdate(int distance)
	{
		this.distance = distance;
	}
	public void VersionIDUpdate(String versionID)
	{
		this.versionId = versionID;
	}
	public void DeviceIdUpdate(String deviceID)
	{
		this.deviceId = deviceID;
	}
	public void TopicUpdate(String topic)
	{
		this.topic = topic;
	}
	public void TaskUpdate(String task)
	{
		this.task = task;
	}
	public void TypeUpdate(String type)
	{
		this.type = type;
	}
	public void RestartsUpdate(int restarts)
	{
		this.restarts = restarts;
	}
	public void BatteryUseUpdate(float batteryStart, float batteryEnd, float batteryUsed)
	{
		this.batteryStart = batteryStart;
		this.batteryEnd = batteryEnd;
		this.batteryUsed = batteryUsed;
	}
	public void DeviceTypeUpdate(String deviceType)
	{
		this.deviceType = deviceType;
	}
	public void DeviceOSUpdate(String deviceOS)
	{
		this.deviceOs = deviceOS;
	}
	public void IsAccUpdate(int isAcc)
	{
		this.isAccConnected = isAcc;
	}
	public void IsbToothUpdate(int isbTooth)
	{
		this.bluetoothOn = isbTooth;
	}
	/**
	 * Overloaded with the int version below. An int argument binds to gpsOnState and a float
	 * argument to gpsOnLevel, so the argument type decides which field changes.
	 */
	public void GpsOnUpdate(float gpsOnLevel)
	{
		this.gpsOnLevel = gpsOnLevel;
	}
	public void GpsOnUpdate(int gpsOnState)
	{
		this.gpsOnState = gpsOnState;
	}
	public void NetOnUpdate(int netOn)
	{
		this.netOn = netOn;
	}
	public void ParksUpdate(int parks)
	{
		this.parks = parks;
	}
	      
	/**
	 * Builds the report text for the given type from the current field values. type must be
	 * non-null, or the first equals() throws inside the report thread. Some branches also empty
	 * trafficList or locationList, so calling this twice does not give the same text.
	 */
	private String buildPayload(String type, int errorCode){
		String key = decodeString(103, STRING_DATA[552], STRING_DATA[22]);
		Timestamp curTs = new Timestamp( System.currentTimeMillis() );
		
		String payload;
			if (type.equals(decodeString(428, STRING_DATA[7], STRING_DATA[284])))
			{
				StringBuilder builder = new StringBuilder(decodeString(520, STRING_DATA[13], STRING_DATA[32]));
				builder.append(topic);
				builder.append(decodeString(679, STRING_DATA[13], 81));
				builder.append(task);
				builder.append(decodeString(213, STRING_DATA[13], 81));
    			builder.append(deviceId);
    			builder.append(decodeString(545, STRING_DATA[7], 81));
    			builder.append(versionId);
	    		builder.append(decodeString(361, STRING_DATA[21], 81));
				builder.append(String.valueOf(distance));
				builder.append(decodeString(401, STRING_DATA[17], 81));
				builder.append(String.valueOf(myLat));
				builder.append(decodeString(295, STRING_DATA[13], 81));
				builder.append(String.valueOf(myLong));
	    		builder.append(decodeString(577, STRING_DATA[7], 81));
				builder.append(String.valueOf(runTime));
	    		builder.append(decodeString(663, STRING_DATA[19], 81));
				builder.append(String.valueOf(restarts));
	    		builder.append(decodeString(stringSeed + 2, STRING_DATA[91], 81));
				builder.append(String.valueOf(batteryStart));
				builder.append(decodeString(674, STRING_DATA[91], 81));
				builder.append(String.valueOf(batteryEnd));
				builder.append(decodeString(394, STRING_DATA[91], 81));
				builder.append(String.valueOf(batteryUsed));
	    		builder.append(decodeString(500, STRING_DATA[22], 81));
				builder.append(String.valueOf(gpsOnLevel));
	            builder.append(decodeString(stringSeed | 0x87, STRING_DATA[27], 81));
	            builder.append(String.valueOf(timeSinceInstall));
	    		builder.append(decodeString(445, STRING_DATA[22], 81));
	            builder.append(deviceType);
	    		builder.append(decodeString(stringSeed | 0x204, STRING_DATA[19], 81));
	            builder.append(deviceOs);
	            builder.append(decodeString(280, STRING_DATA[21], 81));
	            builder.append(String.valueOf(isAccConnected));
	    		builder.append(decodeString(454, STRING_DATA[19], 81));
	            builder.append(String.valueOf(bluetoothOn));
	            builder.append(decodeString(208, STRING_DATA[21], 81));
	            builder.append(String.valueOf(gpsOnState));
	    		builder.append(decodeString(STRING_DATA[91], STRING_DATA[21], 81));
	            builder.append(String.valueOf(netOn));
	            builder.append(decodeString(143, STRING_DATA[21], 81));
	            builder.append(String.valueOf(parks));
	    		builder.append(decodeString(111, STRING_DATA[7], 81));
	            builder.append(String.valueOf(trafficInterval));
	            builder.append(decodeString(735, STRING_DATA[13], 81));
	            builder.append(String.valueOf(wifiState));
	    		builder.append(decodeString(187, STRING_DATA[138], 81));
	            builder.append(playServices);
	    		builder.append(decodeString(645, STRING_DATA[19], 81));
	            builder.append(String.valueOf(workMode));
	    		builder.append(decodeString(306, STRING_DATA[91], 81));
				// Timestamp.toString gives local time as yyyy-mm-dd hh:mm:ss.fffffffff.
				builder.append(curTs.toString());
				builder.append(decodeString(529, STRING_DATA[19], 81));
				// Whole seconds since the epoch: 1700000000123 ms becomes 1700000000.
				builder.append( String.valueOf( System.currentTimeMillis()/1000 ) );
	    		builder.append(decodeString(687, STRING_DATA[7], 81));
	            builder.append(String.valueOf(wifiScanCount));
	    		builder.append(decodeString(654, STRING_DATA[19], 81));
	            builder.append(String.valueOf(wifiConnectCount));
	    		builder.append(decodeString(STRING_DATA[145], STRING_DATA[491], 81));
	            builder.append(String.valueOf(gpsFixCount));
	    		builder.append(decodeString(627, STRING_DATA[491], 81));
	            builder.append(String.valueOf(cellCount));
	    		builder.append(decodeString(438, STRING_DATA[33], 81));
	            builder.append(String.valueOf(sensorCount));
				builder.append(decodeString(344, STRING_DATA[259], STRING_DATA[259] | 0x41));
	            builder.append(String.valueOf(mobileBytesIn));
	    		builder.append(decodeString(482, STRING_DATA[138], 81));
	            builder.append(String.valueOf(mobileBytesOut));
	    		builder.append(decodeString(713, STRING_DATA[138], 81));
	            builder.append(String.valueOf(wifiBytesIn));
	    		builder.append(decodeString(stringSeed | 0x107, -STRING_DATA[134], 81));
	            builder.append(String.valueOf(wifiBytesOut));
			payload = builder.toString();
		}
		else if (type.equals(decodeString(413, STRING_DATA[27], STRING_DATA[637])))
		{
			StringBuilder builder = new StringBuilder(decodeString(520, STRING_DATA[13], STRING_DATA[32]));
			builder.append(topic);
			builder.append(decodeString(679, STRING_DATA[13], 81));
			builder.append(task);
			builder.append(decodeString(213, STRING_DATA[13], 81));
			builder.append(deviceId);
			builder.append(decodeString(545, STRING_DATA[7], 81));
			builder.append(versionId);
			builder.append(decodeString(stringSeed | 0x186, STRING_DATA[33], 81));
			builder.append(taskExtra);
			builder.append(decodeString(529, STRING_DATA[19], 81));
			builder.append(String.valueOf( System.currentTimeMillis()/1000 ) );
			String dataStr = builder.toString();

			// Each traffic field is sent as its own separated list, and entries line up by index
			// across the six lists. An empty list leaves these fields out entirely.
			if(trafficList.size() >0)
			{
			 	String accuracyStr = "" + trafficList.get(0).mAccuracy;
				String speedStr = "" + trafficList.get(0).mSpeed;
			  	String bearingStr = "" + trafficList.get(0).mBearing;
				String latStr = "" + trafficList.get(0).mMyLat;
				String longStr = "" + trafficList.get(0).mMyLong;
				String timeStr = "" + trafficList.get(0).myTime;

				for(int i = 1; i < trafficList.size(); i++)
				{
					accuracyStr += decodeString(730, STRING_DATA[94], STRING_DATA[30]) +
						trafficList.get(i).mAccuracy;
					speedStr += decodeString(730, STRING_DATA[94], STRING_DATA[30]) +
						trafficList.get(i).mSpeed;
					bearingStr += decodeString(730, STRING_DATA[94], STRING_DATA[30]) +
						trafficList.get(i).mBearing;
					latStr += decodeString(730, STRING_DATA[94], STRING_DATA[30]) +
						String.valueOf(trafficList.get(i).mMyLat);
					longStr += decodeString(730, STRING_DATA[94], STRING_DATA[30]) +
						String.valueOf(trafficList.get(i).mMyLong);
					timeStr += decodeString(730, STRING_DATA[94], STRING_DATA[30]) +
						trafficList.get(i).myTime;
				}
				dataStr += decodeString(STRING_DATA[66], STRING_DATA[19], 81) + accuracyStr;
				dataStr += decodeString(782, STRING_DATA[21], 81) + speedStr;
				dataStr += decodeString(263, STRING_DATA[7], 81) + bearingStr;
				dataStr += decodeString(401, STRING_DATA[17], 81) + latStr;
				dataStr += decodeString(295, STRING_DATA[13], 81) + longStr;
				dataStr += decodeString(306, STRING_DATA[91], 81) + timeStr;	
				// Cleared only after being joined, so the same samples are not sent again in the
				// next report.
				trafficList.clear();
			}//if

			dataStr += decodeString(-STRING_DATA[271], STRING_DATA[6], 81) + errorCode;

			payload = dataStr;
		}
		else if(type.equals(decodeString(796, STRING_DATA[119], STRING_DATA[116])))
	    {
			StringBuilder builder = new StringBuilder(decodeString(520, STRING_DATA[13], STRING_DATA[32]));
			builder.append(topic);
			builder.append(decodeString(679, STRING_DATA[13], 81));
			builder.append(task);
			builder.append(decodeString(213, STRING_DATA[13], 81));
			builder.append(deviceId);
			builder.append(decodeString(545, STRING_DATA[7], 81));
			builder.append(versionId);
			builder.append(decodeString(stringSeed | 0x186, STRING_DATA[33], 81));
			builder.append(taskExtra);
    		builder.append(decodeString(306, STRING_DATA[91], 81));
			builder.append(curTs.toString());
    		builder.append(decodeString(537, STRING_DATA[7], 81));
			builder.append(String.valueOf(myLat));
    		builder.append(decodeString(463, STRING_DATA[19], 81));
			builder.append(String.valueOf(myLong));
    		builder.append(decodeString(612, STRING_DATA[6], 81));
			builder.append(taskStartTime);
    		builder.append(decodeString(159, STRING_DATA[259], STRING_DATA[259] | 0x41));
			builder.append( parkDuration );
    		Calendar cal = Calendar.getInstance();
    		// DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), and HOUR_OF_DAY from 0 to 23, both
    		// in the device's default time zone.
    		int day = cal.get( Calendar.DAY_OF_WEEK );
    		builder.append(decodeString(549, STRING_DATA[17], 81));
    		builder.append(day);
    		int hours = cal.get( Calendar.HOUR_OF_DAY );
    		builder.append( decodeString(515, STRING_DATA[13], 81) );
    		builder.append(hours);
    		
			String dataStr = builder.toString();
			
			if(AfterPark10minLocation!=null)
			{
				dataStr+=decodeString(243, STRING_DATA[16], STRING_DATA[16] | 0x40);
				// Degrees times 1e6, cut toward zero to an int: 34.7817681 becomes 34781768. Even
				// ±180 degrees (180000000) stays within int range.
				dataStr+=(int)(AfterPark10minLocation.getLatitude()*1e6);
				dataStr+=decodeString(599, STRING_DATA[16], STRING_DATA[16] | 0x40);
				dataStr+=(int)(AfterPark10minLocation.getLongitude()*1e6);
				dataStr += decodeString(756, STRING_DATA[95], 81);
				// getAccuracy is in meters, and the cast drops the fraction: 12.9 becomes 12.
				dataStr += (int)AfterPark10minLocation.getAccuracy();
			}
			// These fixes are never reset in this class, so once set they appear in every later
			// report of this type until ParkDistance replaces them.
			if(AfterPark20minLocation!=null)
			{
				dataStr+=decodeString(730, STRING_DATA[16], STRING_DATA[16] | 0x40);
				dataStr+=(int)(AfterPark20minLocation.getLatitude()*1e6);
				dataStr+=decodeString(328, STRING_DATA[16], STRING_DATA[16] | 0x40);
				dataStr+=(int)(AfterPark20minLocation.getLongitude()*1e6);
				dataStr += decodeString(STRING_DATA[10], STRING_DATA[95], 81);
				dataStr += (int)AfterPark20minLocation.getAccuracy();
			}
			dataStr += decodeString(-STRING_DATA[271], STRING_DATA[6], 81) + errorCode;

			payload = dataStr;
		}
		else
		{
			// Fallback for every other type. This is the only branch that writes the type text
			// itself into the report.
			StringBuilder builder = new StringBuilder(decodeString(520, STRING_DATA[13], STRING_DATA[32]));
			builder.append(topic);
			builder.append(decodeString(679, STRING_DATA[13], 81));
			builder.append(task);
			builder.append(decodeString(213, STRING_DATA[13], 81));
			builder.append(deviceId);
			builder.append(decodeString(545, STRING_DATA[7], 81));
			builder.append(versionId);
			builder.append(decodeString(361, STRING_DATA[21], 81));
			builder.append(distance);
			builder.append(decodeString(311, STRING_DATA[13], 81));
			builder.append(type);
			builder.append(decodeString(420, STRING_DATA[22], 81));
			builder.append(taskStartTime);
			builder.append(decodeString(stringSeed | 0x186, STRING_DATA[33], 81));
			builder.append(taskExtra);
			builder.append(decodeString(274, STRING_DATA[91], 81));
			builder.append(parkAppUsed);
			builder.append(decodeString(226, STRING_DATA[6], 81));
			builder.append(	parkPhoneUsed);
			builder.append(decodeString(159, STRING_DATA[259], STRING_DATA[259] | 0x41));
			builder.append( parkDuration );
			builder.append(decodeString(401, STRING_DATA[17], 81));
			builder.append(String.valueOf(myLat));
			builder.append(decodeString(295, STRING_DATA[13], 81));
			builder.append(String.valueOf(myLong));
			builder.append(decodeString(306, STRING_DATA[91], 81));
			builder.append(curTs.toString());
			builder.append(decodeString(-STRING_DATA[271], STRING_DATA[6], 81));
			builder.append(errorCode);
			builder.append(decodeString(STRING_DATA[13], STRING_DATA[13], 81));			
			builder.append(String.valueOf(workMode));
			builder.append(decodeString(529, STRING_DATA[19], 81));
			builder.append( String.valueOf( System.currentTimeMillis()/1000 ) );
			
			// Adds a numeric code for the known types (0, 1, 2, 4, 5, 6). A type that matches none
			// of these gets no code field.
			if (type.equals(decodeString(582, STRING_DATA[13], STRING_DATA[57]))){
				
	    		builder.append(decodeString(202, STRING_DATA[7], 81));
				builder.append(0);
			}
			if( type.equals(decodeString(694, STRING_DATA[22], STRING_DATA[425])))
			{
				builder.append(decodeString(202, STRING_DATA[7], 81));
				builder.append( 1 );
			}
			if( type.equals( decodeString(137, STRING_DATA[13], STRING_DATA[425]) ) )
			{
				builder.append( decodeString(202, STRING_DATA[7], 81) );
				builder.append( 2 );
			}
			if( type.equals(decodeString(194, STRING_DATA[22], STRING_DATA[425])))
			{
				builder.append( decodeString(202, STRING_DATA[7], 81) );
				builder.append( 4 );
			}
			if( type.equals( decodeString(290, STRING_DATA[33], STRING_DATA[425]) ) )
			{
				builder.append( decodeString(202, STRING_DATA[7], 81) );
				builder.append( 5 );
			}
			if(type.equals(decodeString(776, STRING_DATA[13], STRING_DATA[116])))
			{
				builder.append( decodeString(202, STRING_DATA[7], 81) );
				builder.append( 6 );
			}
    		Calendar cal = Calendar.getInstance();
    		int day = cal.get( Calendar.DAY_OF_WEEK );
    		builder.append(decodeString(549, STRING_DATA[17], 81));
    		builder.append(day);
    		int hours = cal.get( Calendar.HOUR_OF_DAY );
    		builder.append( decodeString(515, STRING_DATA[13], 81) );
    		builder.append(hours);
  			
			String dataStr = builder.toString();
			// for this report type, add the after-park locations and the collected location samples
			if(type.equals(decodeString(582, STRING_DATA[13], STRING_DATA[57]))){
				if(AfterPark10minLocation!=null)
				{
					dataStr+=decodeString(243, STRING_DATA[16], STRING_DATA[16] | 0x40);
					dataStr+=(int)(AfterPark10minLocation.getLatitude()*1e6);
					dataStr+=decodeString(599, STRING_DATA[16], STRING_DATA[16] | 0x40);
					dataStr+=(int)(AfterPark10minLocation.getLongitude()*1e6);
					dataStr += decodeString(756, STRING_DATA[95], 81);
					dataStr += (int)AfterPark10minLocation.getAccuracy();
				}
				if(AfterPark20minLocation!=null)
				{
					dataStr+=decodeString(730, STRING_DATA[16], STRING_DATA[16] | 0x40);
					dataStr+=(int)(AfterPark20minLocation.getLatitude()*1e6);
					dataStr+=decodeString(328, STRING_DATA[16], STRING_DATA[16] | 0x40);
					dataStr+=(int)(AfterPark20minLocation.getLongitude()*1e6);
					dataStr += decodeString(STRING_DATA[10], STRING_DATA[95], 81);
					dataStr += (int)AfterPark20minLocation.getAccuracy();
				}
				
				try{
				if(locationList.size()>0)
				{
					String latStr = "";
					String longStr = "";
					String accurStr = "";
					String sampleTimeStr = "";
					for( int i = 0; i < locationList.size(); i++ )
					{
						// Null entries are skipped in all four lists alike, so the lists stay
						// aligned; the first non-null entry starts them. An
						// exception in this block is swallowed below: the location fields are then
						// missing from the report, and locationList is cleared.
						if( latStr.length() == 0 && locationList.get(i) != null )
						{
							latStr = "" + locationList.get(i).mLat;
							longStr = "" + locationList.get(i).mLong;
							accurStr = "" + locationList.get(i).mAccuracy;
							sampleTimeStr = "" + locationList.get(i).mSampleTime;
						}
						else if(locationList.get(i) != null)
						{
							latStr += decodeString(730, STRING_DATA[94], STRING_DATA[30]) + String.valueOf(locationList.get(i).mLat);
							longStr += decodeString(730, STRING_DATA[94], STRING_DATA[30]) + String.valueOf(locationList.get(i).mLong);
							accurStr += decodeString(730, STRING_DATA[94], STRING_DATA[30]) + locationList.get(i).mAccuracy;
							sampleTimeStr += decodeString(730, STRING_DATA[94], STRING_DATA[30]) + locationList.get(i).mSampleTime;
						}
					}
					dataStr += decodeString(132, STRING_DATA[33], 81) + latStr;
					dataStr += decodeString(493, STRING_DATA[91], 81) + longStr;
					dataStr += decodeString(771, STRING_DATA[491], 81) + accurStr;
					dataStr += decodeString(355, STRING_DATA[91], 81) + sampleTimeStr;
					
					locationList.clear();
				}//if locationlist>0
				
				}catch(Exception e){ locationList.clear(); }

				dataStr += decodeString(-STRING_DATA[271], STRING_DATA[6], 81) + errorCode;
			}
			
			payload = dataStr;
		}
		// Only the body is passed through EncodingUtil. The key prefix is added afterwards and
		// stays as it was.
		payload = EncodingUtil.encodeString(payload);	
		
		StringBuilder builder2 = new StringBuilder(key);
		builder2.append(payload);
		payload = builder2.toString();
		return payload;
	}	

	/**
	 * Returns at once; the report is sent on a new thread. Its outcome is read later through
	 * getResult, getCpuTime and getBytes.
	 */
	public void run( Context context )
	{
	
		startTime = SystemClock.elapsedRealtime();

		// Android wake locks count acquisitions by default, so acquiring an already held lock
		// would need two releases to free it. Checking isHeld keeps the count at one.
		if(!wakeLock.isHeld()){
			wakeLock.acquire();
		}
		
		if( !wifiLock.isHeld() )
		{
			wifiLock.acquire();
		}
		
		new Thread(
			new Runnable(
				)
				{
					private static final byte[] RUNNABLE_STRING_DATA = {117, -60, -31, 54, 49, -9, 10, 12, -4, -19, -8, 21, 21, -3, -2, 3, 30, 4,
							15, -43, 47, 1, 17, -13, 34, -13, 9, 4, 7, -2, -13, 23, 15, 3, 7, 6, 39, -8, 2, 23, -7, 10, 3, -24,
							23, 15, 3, 7, 6, 16, 4, 0, -50, -7, 4, 10, 3, -2, 8, 5, 6, -3, 7, 3, 7, -1, 8, 5, 9, -5, 16, 4, 0,
							-50, -7, 4, 10, 3, -2, 8, 4, 3, 1, 8, 2, 10, -4, 8, 3, 11, -5, 23, 15, 3, 7, 6, -11, 17, -33, 28,
							18, 4, -14, 10, 2, -24, 41, -6, 5, 23};
					private static int runnableSeed = 239;

					public void run() 
					{
					
						try
						{
							//make sure there is an available data connection before reporting to the server
							GeneralUtil.WaitForDataConnection( ParkingReporterTask.this.context , 90000 );
		
							String payload = null;
							
							String dataStr = "";
							
							// The counter wraps from 99 to 0, so it always fits in the tens and
							// units digits. That leaves the hundreds digit free for the trial
							// number.
							reportCounter++;
							if(reportCounter > 99)
							{
								reportCounter = 0;
							}
							int errorCode = reportCounter;
							
							int bytesSent = 0;

							// At most two attempts. The loop stops at the first non-null server
							// reply.
							for( int origCode = 0; origCode < 2; origCode++ )
							{
								//build the payload; the code carries the trial in the hundreds and the exception code in the thousands
								payload = buildPayload( type, origCode * 100 + errorCode + ServerClient.mExceptionCode * 1000 );
								if( payload == null )
								{
									break;
								}
								
								// Counts characters of the encoded payload, not bytes on the wire.
								bytesSent = payload.length();
								if( type.equals( decodeRunnableString(RUNNABLE_STRING_DATA[6], -RUNNABLE_STRING_DATA[23], runnableSeed & 0x15b) ) )
								{
									// Each server call is given 30000 ms.
									dataStr = ServerClient.getDataFromServerSingle( decodeRunnableString(RUNNABLE_STRING_DATA[36], RUNNABLE_STRING_DATA[51], RUNNABLE_STRING_DATA[11]), payload, decodeRunnableString(RUNNABLE_STRING_DATA[51], -RUNNABLE_STRING_DATA[102], 87), 30000 );
								}
								else if( type.equals( decodeRunnableString(RUNNABLE_STRING_DATA[89], RUNNABLE_STRING_DATA[58], RUNNABLE_STRING_DATA[3] + 1) ) )
								{
									dataStr = ServerClient.getDataFromServerSingle( decodeRunnableString(RUNNABLE_STRING_DATA[36], RUNNABLE_STRING_DATA[51], RUNNABLE_STRING_DATA[51] | 0x2a), payload, decodeRunnableString(RUNNABLE_STRING_DATA[51], -RUNNABLE_STRING_DATA[102], 87), 30000 );
								}
								else if( !type.equals( decodeRunnableString(-RUNNABLE_STRING_DATA[9], RUNNABLE_STRING_DATA[26], runnableSeed & 0x153) ) )
								{
									dataStr = ServerClient.getDataFromServerSingle( payload, decodeRunnableString(RUNNABLE_STRING_DATA[51], -RUNNABLE_STRING_DATA[102], 87), 30000, true );
								}
								else
								{
									dataStr = ServerClient.getDataFromServerSingle( payload, decodeRunnableString(RUNNABLE_STRING_DATA[51], -RUNNABLE_STRING_DATA[102], 87), 30000, false );
								}
								
								if( dataStr != null ) {
									//success, no need to try again
									break;
								}
								// Counts only failed attempts; the success path breaks before
								// reaching this line.
								MobilityService.mTotalTrials++;
							}//for( number of trials )
							
							// Only the length from the last attempt is added, even when two
							// attempts were sent.
							synchronized( ParkingReporterTask.this ) {
								ParkingReporterTask.this.bytesSent += bytesSent;
							}
							
							// Saved after the attempts, so the next task continues the sequence
							// even if this report failed.
							MobilityService.WriteIntToPreferences( decodeRunnableString(RUNNABLE_STRING_DATA[22], RUNNABLE_STRING_DATA[38], RUNNABLE_STRING_DATA[51]), reportCounter );

							//hand the result to the service's main loop
							if( type.equals( decodeRunnableString(RUNNABLE_STRING_DATA[18], RUNNABLE_STRING_DATA[49], RUNNABLE_STRING_DATA[49] | 0x40) ) || type.equals( decodeRunnableString(RUNNABLE_STRING_DATA[6], -RUNNABLE_STRING_DATA[23], runnableSeed & 0x15b) ) )
							{
								// Set before mainLoop is told, so the main loop can pick it up
								// through getResult. dataStr is null here when both attempts
								// failed.
								synchronized( ParkingReporterTask.this ) {
								pendingResult = type + decodeRunnableString(RUNNABLE_STRING_DATA[16], RUNNABLE_STRING_DATA[11], runnableSeed & 0x15b) + 
										dataStr;
								}
								MobilityService.mainLoop( 9 );
							}
						}
						finally
						{
							// isHeld guards against releasing a lock that is no longer held, which
							// Android reports as an error for counted locks. This also covers the
							// case where a lock was already released before the thread ends.
							if(wifiLock.isHeld()) {
								wifiLock.release();
							}
							if(wakeLock.isHeld()) {
								wakeLock.release();
							}
						}
						
						// Despite the name, this is elapsed real time from run() to the end of the
						// thread. It includes waiting for a data connection (up to 90 s) and the
						// server calls (30 s each).
						synchronized( ParkingReporterTask.this ) {
							cpuTime += SystemClock.elapsedRealtime() - startTime;
						}
						
					}//run

					// Decodes a string from RUNNABLE_STRING_DATA.
					private static String decodeRunnableString(int valueSeed, int lengthSeed, int indexSeed)
					{
						int index = 91 - indexSeed;
						int length = 22 - lengthSeed;
						int value = valueSeed + 65;
						byte[] data = RUNNABLE_STRING_DATA;
						byte[] out = new byte[length];
						int last = length - 1;
						int pos;
						if (data == null) {
							pos = 0;
							value = last + index - 4;
							index++;
						} else {
							pos = 0;
						}
						while (true) {
							out[pos] = (byte) value;
							if (pos == last) {
								return new String(out, 0).intern();
							}
							pos++;
							value = data[index] + value - 4;
							index++;
						}
					}
				}).start();
		
	}//run

	/**
	 * Returns the result at most once; a second call gives null until the next report sets it
	 * again.
	 */
	public synchronized String getResult()
	{
		final String result = pendingResult;
		pendingResult = null;
		return result;
	}//getResult
	
	/**
	 * Returns the total gathered since the last call and resets it to zero, so each figure is
	 * counted only once.
	 */
	public synchronized Long getCpuTime(){
		Long r = cpuTime;
		cpuTime = 0L;
		return r;
	}

	/**
	 * Reset on read, the same way as getCpuTime.
	 */
	public synchronized Long getBytes(){
		Long r = bytesSent;
		bytesSent = 0L;
		return r;
	}

	// Decodes a string from STRING_DATA.
	private static String decodeString(int indexSeed, int lengthSeed, int valueSeed)
	{
		int value = 119 - valueSeed;
		int index = 799 - indexSeed;
		int length = lengthSeed + 1;
		byte[] data = STRING_DATA;
		byte[] out = new byte[length];
		int pos;
		if (data == null) {
			value = -index + length + 6;
			pos = 0;
		} else {
			pos = 0;
		}
		while (true) {
			int next = pos + 1;
			out[pos] = (byte) value;
			index++;
			if (next == length) {
				return new String(out, 0).intern();
			}
			value = -data[index] + value + 6;
			pos = next;
		}
	}

}//class ParkingReporterTask
