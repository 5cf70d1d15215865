package com.valnozo.toolcore.utils;

import android.util.Pair;

import java.util.ArrayList;
import java.util.ListIterator;

/**
 * Implements moving average on experimental data points received by add method with time label
 */
public class TimedAverage {
    public static final String TAG = "TimedAverage";
    // averaging time interval
    private final long interval;

    /**
     * Each entry holds value times time stamp, and milliseconds since the previous add.
     */
    ArrayList<Pair<Double, Long>> data = new ArrayList<Pair<Double, Long>>();
    private long lastTime = 0;
    private double lastVal = 0;

    public TimedAverage(long interval) {
        super();
        this.interval = interval;
    }

    /**
     * Walks entries oldest first, stopping once summed durations reach lastTime; at most one entry
     * is removed per call.
     */
    private double process() {
        long time = 0;
        double sum = 0;

        ListIterator<Pair<Double, Long>> itr = data.listIterator();
        while (itr.hasNext()) {
            Pair<Double, Long> val = itr.next();
            time += val.second;
            sum += val.first;
            if (time >= lastTime) break;
        }

        lastVal = sum / time;

        if (itr.hasNext()) {
            itr.next();
            itr.remove();
        }
        return lastVal;
    }

    public double add(double val, long time) {
        // The first call only records the time and stores no entry.
        if (lastTime != 0) {
            data.add(new Pair<Double, Long>(time * val, time - lastTime));
        }
        lastTime = time;
        return process();
    }

    public double getValue() {
        return lastVal;
    }
}
