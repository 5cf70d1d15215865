/*
 * Hysteresis switch that changes its reported state only after the value has stayed past a
 * threshold for delayMillis. update records the pending state and schedules applyStateTask on the
 * Handler, which later sets active and notifies the listener. Crossing back cancels the pending
 * task.
 */
package app.location.threshold;

import android.os.Handler;

public class DebouncedThreshold extends Threshold {
    private Handler h;
    private boolean state;
    private long delayMillis = 5000;
    private Runnable applyStateTask = new Runnable() {
        @Override
        public void run() {
            active = state;
            notifyListener(active);
        }
    };

    public DebouncedThreshold(float initial, float high, float low, Listener listener) {
        super(initial, high, low, listener);

        // The no-argument Handler binds to the constructing thread's Looper, so this must be built
        // on a thread that has one, and the delayed task runs there.
        h = new Handler();
        state = false;
    }

    private void postState(boolean st) {
        if (st == active) {
            h.removeCallbacks(applyStateTask);
        }

        if (state != st) {
            state = st;
            h.postDelayed(applyStateTask, delayMillis);
        }
    }

    public void update(float val) {
        if (val >= highThreshold) {
            if (!active) {
                postState(true);
            }
            if (!state) {
                state = true;
                h.removeCallbacks(applyStateTask);
            }
        } else if (val <= lowThreshold) {
            if (active) {
                postState(false);
            }
            if (state) {
                state = false;
                h.removeCallbacks(applyStateTask);
            }
        }
    }

}
