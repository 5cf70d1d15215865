/*
 * Base hysteresis state: active starts true once initial reaches high, and subclasses switch it
 * between separate high and low bounds, reporting changes to an optional listener.
 */
package app.location.threshold;

public class Threshold {
    public interface Listener {
        void onStateChanged(boolean state);
    }

    final float highThreshold;
    final float lowThreshold;

    protected boolean active = false;
    final Listener listener;


    public Threshold(float initial, float high, float low, Listener listener) {
        highThreshold = high;
        lowThreshold = low;
        this.listener = listener;
        if (initial >= high)
            active = true;
        else
            active = false;
    }

    protected void notifyListener(boolean state) {
        if (listener != null)
            listener.onStateChanged(state);
    }
}
