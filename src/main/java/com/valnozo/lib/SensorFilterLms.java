package com.valnozo.lib;

/**
 * Linearly weighted LMS filter for cyclic sensor values.
 */
public class SensorFilterLms {

	private final static int SENSORS_RATE_MS = 20;
	private final static int COUNT = 12;
	private final static float PREDICTION_TIME = 0.08f;
	private final static float PREDICTION_RATIO = 0.33333334f;
	
	/**
	 * Every sample is written at mIndex and at mIndex - COUNT, so the latest COUNT samples always
	 * sit contiguously below mIndex with no wraparound.
	 */
	private float mV[] = new float[2 * COUNT];
	private float mT[] = new float[2 * COUNT];
	private float range = 1.0f;
	private int iRange = 1;
	private int iRangeHalf = 0;
	private int mIndex = 0;
	private float fRangeRev = 1.0f;
	public float lastVal = 0;

	/**
	 * range is the length of the value cycle, e.g. 360 for degrees.
	 */
	public SensorFilterLms(float range) {
		this.range = range;
		fRangeRev = 1.0f/this.range;
		iRange = (int) this.range;
		iRangeHalf = (int) (this.range / 2);
		this.mIndex = COUNT;
	}

	public float filter(long timestamp, float rawValue) {
		// timestamp is in nanoseconds and is converted to seconds here.
		final float t = timestamp * 1.0e-9f;
		float v = rawValue;

		// make sure to not have any sign issue...
		float f = mV[mIndex];
		// Shifts the raw value by one whole range so it stays within half a range of the previous
		// sample; e.g. with range 360, previous 350 and raw 5 becomes 365.
		if (v - f > iRangeHalf)
			v -= iRange;
		else if (f - v > iRangeHalf)
			v += iRange;

		// Insert
		if (++mIndex >= COUNT * 2)
			mIndex = COUNT;
        mV[mIndex] = v;
        mT[mIndex] = t;

        mV[mIndex - COUNT] = v;
        mT[mIndex - COUNT] = t;

        // Linear least squares
		//
		// s = sum[0, n-1]: s += v[n] * weight[n]
		// s = s/sw
		// sa = 2 * sum[0, n-1]: sa += v[n] * (x[n]-c) * weight[n]
		// sa = sa/swx2
		// return s + sa*(x-c)
		// 

		
		float sw = 0;
		float swx2 = 0;
		float swx = 0;
		float sy = 0;
		float swyx = 0;

		// Each weight is the squared interval between neighboring samples, and x is the pair's
		// midpoint relative to now.
		for (int i = 0; i < (COUNT-1); ++i){
			int j = mIndex-1-i;
			final float y = mV[j];
			final float x = 0.5f * (mT[j] + mT[j + 1]) - t; // ~ -dT/2
			final float dT = mT[j + 0] - mT[j + 1];
			final float w = dT*dT;
			sw += w;
			sy += w*y;
			
			swx2 += w*x*x;
			swx  += w*x;
			swyx += w*x*y;
		}

		final float sa = (swx2 * sy + swyx * swx);
		final float sb = (swx2 * sw + swx * swx);
		final float b = sa / sb;
		final float a = (sw * b - sy) / swx;

		// Extrapolate PREDICTION_TIME ahead
		final float estimate = b + PREDICTION_TIME * a;
		
		// wrap into [0, range)
		float norm = estimate * fRangeRev;

		// Wraps into [0, range); e.g. estimate 370 with range 360 gives norm 1.0278, then 1.0278 -
		// 2 + 1 = 0.0278, which is 10.
		if ((norm >= 0 ? norm : -norm) >= 0.5f) {
	        norm = norm - (float)Math.ceil(norm + 0.5f) + 1.0f;
	    }
	    // normalize
	    if (norm < 0.0f)  norm += 1.0f;
	    norm *= range;
		
		lastVal = norm; 
	    
	    return norm;
	}
}
