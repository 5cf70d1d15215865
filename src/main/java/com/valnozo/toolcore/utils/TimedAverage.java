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
     * Each entry holds value times milliseconds since the previous add, and that duration.
     */
    ArrayList<Pair<Double, Long>> data = new ArrayList<Pair<Double, Long>>();
    private long lastTime = 0;
    private double lastVal = 0;

    public TimedAverage(long interval) {
        super();
        this.interval = interval;
    }

    /**
     * Walks entries newest first, stopping once summed durations reach interval; at most one entry
     * is removed per call.
     */
    private double process() {
        long time = 0;
        double sum = 0;

        ListIterator<Pair<Double, Long>> itr = data.listIterator(data.size());
        while (itr.hasPrevious()) {
            Pair<Double, Long> val = itr.previous();
            time += val.second;
            sum += val.first;
            if (time >= interval) break;
        }

        if (time > 0) lastVal = sum / time;

        if (itr.hasPrevious()) {
            itr.previous();
            itr.remove();
        }
        return lastVal;
    }

    public double add(double val, long time) {
        // The first call only records the time and stores no entry.
        if (lastTime != 0) {
            data.add(new Pair<Double, Long>((time - lastTime) * val, time - lastTime));
        }
        lastTime = time;
        return process();
    }

    public double getValue() {
        return lastVal;
    }
}
