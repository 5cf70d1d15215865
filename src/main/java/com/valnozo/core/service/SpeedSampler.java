package com.valnozo.core.service;

import com.valnozo.toolcore.location.GpsLocation;

/**
 * All state is static and shared process-wide. Sampling stops for good once the mode reaches 5 or
 * 6, or once it has stayed unchanged for more than 10 updates.
 */
public class SpeedSampler {

    private static float totalSpeed = 0;
    private static int totalCount = 0;
    private static float windowMaxSpeed = 0;
    private static float maxSpeed = 0;
    
    private static int state = 0;
    
    private final static int MAX_SAMPLES = 80;
    private final static GpsLocation[] samples = new GpsLocation[MAX_SAMPLES];
    private static int sampleCount = 0;
    
    private static boolean charging = false;
    private static int speedometerScale = 0;
    private static boolean enabled = true;
    private static int stableCount = 0;
    
    
    protected static void updateMode() {
        
        int prevState = state;
        int newState = computeMode();
        // modes 5 and 6 are final and stop sampling
        if (newState != 5 && 
            newState != 6 ) {
            // Short-circuit: stableCount only grows while newState equals the mode from before
            // computeMode, which sets state itself, and the 11th such call in a row disables sampling.
            if (newState == prevState && ++stableCount > 10) {
                enabled = false;
                return;
            }
            if (newState != prevState)
                stableCount = 0;
            // Outside the final modes, the mode only ever rises.
            if (newState > state)
                state = newState;
        } else {
            enabled = false;
            state = newState;
        }
    }

    /**
     * Modes 0 to 2 become 3 once isCar holds, and otherwise follow the speed. Modes 3 to
     * 5 change only while not charging, and only to a speed mode above 3. Any other mode is
     * returned unchanged.
     */
    public static int computeMode() {
        switch (state) {
        case 0:
        case 1:
        case 2:
            if (isCar())
                state = 3;
            else {
                state = modeFromSpeed();
            }
            break;
      
        case 3:
        case 4:
        case 5:
            if (!charging) {
                int speedMode = modeFromSpeed();
                if (speedMode > 3)
                    state = speedMode;
            }
            break;
        }
        
        return state;
    }
    
    public static float averageSpeed() {
        // Returns 0 when there are no samples, which avoids dividing by zero.
        return (totalCount != 0) ? totalSpeed / (float)totalCount : 0;
    }

    public static int getMode() {
        return state;
    }

    /**
     * With an average of 30 this returns 4, with 50 it returns 3, and with 10 it returns 0.
     */
    private static int modeFromSpeed() {
        float averageSpeed = averageSpeed();
        if (averageSpeed > 200.0f)
            return 6;
        else if (averageSpeed > 40.0f)
            return 3;
        else if (averageSpeed > 15.0f)
            return 4;
            
        return 0;
    }

    private static boolean isCar() {
                
        // The speedometer scale is compared against MAX_SAMPLES (80).
        return charging  && speedometerScale >= MAX_SAMPLES;
    }
    
    public static void reset() {
        // The mode is updated before the totals are cleared, so it is based on the finished
        // period. maxSpeed is kept.
        updateMode();
        sampleCount = 0;
        totalSpeed = .0f;
        totalCount = 0;
        windowMaxSpeed = .0f;
    }
    
    protected static void flushWindow(float maxSpeed) {
        updateMode();
        sampleCount = 0;
    }
    
    public static void setCharging(boolean isCharging) {
        charging = isCharging;
    }
    
    /**
     * Totals keep growing across windows; only the window index is reset.
     */
    public static void addSample(GpsLocation location) {
        if (!enabled) return;
        
        float speed = location.getSpeed();
        // The window is flushed before storing, so the index never reaches MAX_SAMPLES when
        // writing.
        if (sampleCount >= MAX_SAMPLES) {
            flushWindow(speed);
        }
        if (windowMaxSpeed < speed)
            windowMaxSpeed = speed;
        if (maxSpeed < speed)
            maxSpeed = speed;
        
        totalSpeed += speed;
        ++totalCount;
        samples[sampleCount++] = location;
    }

    public static void setSpeedometerScale(int scale, int units) {
        speedometerScale = scale;
    }
}
