/*
 * Plays an alarm sound through one shared MediaPlayer on the alarm stream. It can loop or play a
 * set number of times, and it can fade the alarm stream volume to silence over one second. init
 * must run before play or startFade, because only init supplies the Context and AudioManager that
 * they use. play sets up the source and starts playback, and onCompletion replays the same Uri
 * until the repeat count runs out. startFade schedules fadeStep, which lowers the volume every 50
 * ms, then stops playback and restores the volume that was in place when the fade began.
 */
package com.valnozo.core.widget;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

public class AlarmPlayer extends MediaPlayer implements MediaPlayer.OnCompletionListener {

	private static final AlarmPlayer instance = new AlarmPlayer();
	AudioManager audioManager;
	Context context = null;
	private int savedVolume = 0;
	private int repeatsLeft = 0;
	private Uri uri = null;

	private static long stepMillis = 50;
	private static long fadeMillis = 1000;
	private long startTime = 0;
	private int startVolume = 0;

	private AtomicBoolean fading = new AtomicBoolean(false);
	private Handler handler = new Handler();

	private Runnable fadeStep = new Runnable() {
		@Override
		public void run() {
			long mSec = System.currentTimeMillis() - startTime;
			if (mSec < fadeMillis) {
				// Linear ramp from startVolume down to 0 over fadeMillis; e.g. startVolume 7 at
				// 500 ms gives 7 - (int) 3.5 = 4.
				int vol = startVolume - (int) ((float) startVolume / fadeMillis * mSec);
				if (vol <= 0)
					vol = 0;
				try {
					audioManager.setStreamVolume(AudioManager.STREAM_ALARM, vol, 0);
				} catch (SecurityException e) {
					Log.d("AlarmPlayer", e.getMessage());
				}
				handler.postDelayed(this, stepMillis);
			} else {
				synchronized (fading) {
					handler.removeCallbacks(this);
					fading.set(false);
				}
				// Playback stops before startVolume is restored, so the fade ends in silence but
				// the next alarm is not left at zero volume.
				stop();
				try {
					audioManager.setStreamVolume(AudioManager.STREAM_ALARM, startVolume, 0);
				} catch (SecurityException e) {
					Log.d("AlarmPlayer", e.getMessage());
				}
			}
		}

	};

	public static AlarmPlayer getInstance() {
		return instance;
	}

	private AlarmPlayer() {
		setOnCompletionListener(this);
	}

	public void startFade() {
		if (audioManager.getStreamVolume(AudioManager.STREAM_ALARM) == 0)
			return;
		// getAndSet turns a second call during a running fade into a no-op, so startVolume keeps
		// the pre-fade level and not a half-faded one.
		if (!fading.getAndSet(true)) {
			startVolume = audioManager.getStreamVolume(AudioManager.STREAM_ALARM);
			startTime = System.currentTimeMillis();
			handler.removeCallbacks(fadeStep);
			handler.postDelayed(fadeStep, 0);
		}
	}

	public int getSavedVolume() {
		return savedVolume;
	}

	public void init(Context context) {
		synchronized (this) {
			// Only the first init takes effect; savedVolume is the alarm volume at that moment and
			// is not refreshed by later calls.
			if (this.context == null) {
				this.context = context;
				audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
				savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_ALARM);
			}
		}
	}

	public void play(Uri pUri, int repeats) throws IOException, IllegalArgumentException, IllegalStateException {
		if (pUri == null)
			return;
		if (repeats == 0)
			return;
		// Uris are compared by reference, so only the very same object that is already playing is
		// left alone; any other Uri stops the current sound.
		if (uri != null && isPlaying()) {
			if (uri == pUri)
				return;
			stop();
		}

		reset();
		setDataSource(context, pUri);
		uri = pUri;

		// only alarm stream, please
		if (audioManager.getStreamVolume(AudioManager.STREAM_ALARM) == 0)
			return;
		else
			setAudioStreamType(AudioManager.STREAM_ALARM);

		if (repeats == -1)
			setLooping(true);
		else {
			setLooping(false);
			repeatsLeft = repeats;
		}
		prepare();
		start();
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// e.g. repeats 3: the first play ends with 2 left and replays, the next ends with 1 left
		// and replays, and the third reaches 0 and clears uri, giving three plays in all.
		repeatsLeft--;
		if (repeatsLeft <= 0) {
			uri = null;
		} else {
			reset();
			try {
				setDataSource(context, uri);
				prepare();
				start();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
