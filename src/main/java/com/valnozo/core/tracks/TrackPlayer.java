package com.valnozo.core.tracks;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import com.valnozo.lib.track.Track;

/**
 * Plays a stored track back as if its points came from the GPS, one point a second: each point
 * goes to the listener (the service) and to the player listener (the map showing the track).
 * Commands: 1 play forward, 2 to the first point, 3 to the last point, 4 rewind, 5 fast forward,
 * 6 stop, 7 go to the point whose index is the value.
 */
public class TrackPlayer {

    public interface Listener {
        void onLocationChanged(Location location);

        void onTrackStart();
    }

    public interface PlayerListener {
        void onLocationSelected(Location location);

        void onStartReached();

        void onEndReached();
    }

    private static TrackPlayer instance = null;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private Listener listener = null;
    private PlayerListener playerListener = null;
    private Track track = null;
    private int position = 0;
    private int step = 1;
    private boolean playing = false;

    private final Runnable stepTask = new Runnable() {
        @Override
        public void run() {
            if (!playing || track == null) return;
            int next = Math.max(0, Math.min(position + step, track.size() - 1));
            if (next == position) {
                playing = false;
                if (playerListener != null) {
                    if (step < 0) playerListener.onStartReached();
                    else playerListener.onEndReached();
                }
                return;
            }
            position = next;
            emit();
            handler.postDelayed(this, 1000);
        }
    };

    public static synchronized TrackPlayer getInstance(Context context) {
        if (instance == null) instance = new TrackPlayer();
        return instance;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /** Takes the track to play (from its first point when it is another track) and who shows it. */
    public void start(Track track, PlayerListener playerListener) {
        if (track != this.track) {
            stop();
            this.track = track;
            position = 0;
        }
        this.playerListener = playerListener;
    }

    public void removePlayerListener(PlayerListener playerListener) {
        if (this.playerListener == playerListener) this.playerListener = null;
    }

    public boolean isPlaying() {
        return playing;
    }

    public void stop() {
        playing = false;
        handler.removeCallbacks(stepTask);
    }

    public void control(int command, int value) {
        if (track == null || track.size() == 0) return;
        switch (command) {
            case 1: play(1); break;
            case 2: stop(); moveTo(0); break;
            case 3: stop(); moveTo(track.size() - 1); break;
            case 4: play(-4); break;
            case 5: play(4); break;
            case 6: stop(); break;
            case 7: moveTo(value); break;
        }
    }

    private void play(int step) {
        this.step = step;
        if (!playing) {
            playing = true;
            if (listener != null) listener.onTrackStart();
            emit();
            handler.postDelayed(stepTask, 1000);
        }
    }

    private void moveTo(int index) {
        position = Math.max(0, Math.min(index, track.size() - 1));
        emit();
    }

    private void emit() {
        Location point = new Location(track.get(position));
        if (listener != null) listener.onLocationChanged(point);
        if (playerListener != null) playerListener.onLocationSelected(point);
    }
}
