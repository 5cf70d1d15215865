/*
 * Speaks text through one shared TextToSpeech engine and keeps it quiet during phone calls.
 * getInstance builds the singleton, and init creates the engine with the instance as its init
 * listener and registers the instance for call-state changes. onInit then marks the engine ready
 * and picks the language. announce speaks only when the engine is ready and no call is active, and
 * it turns the speakerphone on first. onCallStateChanged stops speech when a call starts, can
 * route call audio according to audioRoute, and turns the speakerphone off when the line goes
 * idle. shutdown releases the engine and clears the singleton, so the next getInstance builds a
 * fresh one.
 */
package com.valnozo.core.widget;

import android.content.Context;
import android.media.AudioManager;
import android.speech.tts.TextToSpeech;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.util.Locale;

public class Announcer extends PhoneStateListener implements TextToSpeech.OnInitListener {
	private TextToSpeech tts = null;
	private static Announcer instance;
	private static Context appContext;
	private boolean ready = false;
	private boolean allowed = false;
	private String pendingSpeech = null;
	private boolean fallbackLanguage = true;
	private boolean speakerphoneAllowed = true;
	private int audioRoute = 0;
	private boolean preferBluetooth = true;

	private Announcer(Context context) {
		appContext = context;
	}

	/**
	 * The first caller's context goes into the static appContext and is used for every later
	 * service lookup, whatever context later callers pass.
	 */
	public static Announcer getInstance(Context context) {
		synchronized (Announcer.class) {
			if (instance == null) {
				instance = new Announcer(context);
				if (instance != null)
					instance.init();
			}
			return instance;
		}
	}

	private void init() {
		Log.d("Announcer", "Starting TTS");
		if (instance != null) {
			if (instance.tts == null) {
				Log.d("Announcer", "Creating TTS");
				instance.tts = instance.createTts(appContext, this);
				instance.listenPhoneState(instance,
						PhoneStateListener.LISTEN_CALL_STATE);
			}
		}
		// Speech counts as allowed from the start, until a call-state callback sets allowed to
		// match the real call state.
		instance.allowed = true;
	}
	
	public boolean isFallbackLanguage() {
	    return fallbackLanguage;
	}

	protected void listenPhoneState(PhoneStateListener listener, int flags) {
		TelephonyManager tm = (TelephonyManager) appContext
				.getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null) {
			tm.listen(listener, flags);
		}

	}

	/**
	 * Protected so a subclass can supply its own engine; the listener passed here is the one that
	 * receives onInit.
	 */
	protected TextToSpeech createTts(Context context,
			TextToSpeech.OnInitListener listener) {
		return new TextToSpeech(context, listener);
	}

	public void setAudioRoute(int audioRoute) {
		this.audioRoute = audioRoute;
	}

	public void setSpeakerphoneAllowed(boolean allowed) {
		speakerphoneAllowed = allowed;
	}

	public void shutdown() {
		synchronized (this) {
			// The phone-state listener is removed even when tts is already null; the rest runs
			// only once, because it clears tts.
			listenPhoneState(this, PhoneStateListener.LISTEN_NONE);
			if (tts != null) {
				Log.i("Announcer", "tts shut down");
				tts.shutdown();
				tts = null;
				ready = false;
				allowed = false;
				instance = null;
				AudioManager audioManager = (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);
				if (audioManager != null) {
					Log.i("Announcer", "Speakerphone off");
					audioManager.setSpeakerphoneOn(false);
				}
				System.gc();				
			}
		}
	}

	public void announce(String announcement) {
		if (ready && tts != null) {
			if (!allowed) {
				Log.i("Announcer", "tts not allowed at this time");
				return;
			}
			AudioManager audioManager = (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);
			if (audioManager != null) {
				if (!audioManager.isSpeakerphoneOn()) {
					Log.i("Announcer", "Speakerphone on");
					audioManager.setSpeakerphoneOn(true);
				}
			}
			Log.d("Announcer", "Announcement: " + announcement);
			// QUEUE_FLUSH drops anything still queued or being spoken, so the newest announcement
			// replaces the previous one.
			int ret = tts.speak(announcement, TextToSpeech.QUEUE_FLUSH, null);
			if (ret != TextToSpeech.SUCCESS) {
				Log.d("Announcer", "speak error");
			}
		} else {
			Log.e("Announcer", "tts not ready");
		}
	}

	@Override
	public void onCallStateChanged(int state, String incomingNumber) {
	    try {
    		// Only CALL_STATE_IDLE allows speech; both ringing and off-hook block announce.
    		allowed = (state == TelephonyManager.CALL_STATE_IDLE);
    		if (!allowed) {
    			// phone is in use, so stop TTS immediately
    			if (tts.isSpeaking())
    				tts.stop();
    		}
    		if (allowed) {
    			// stop using phone speaker as soon as possible
    			AudioManager audioManager = (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);
    			if (audioManager != null) {
    				Log.i("Announcer", "Speakerphone off");
    				audioManager.setSpeakerphoneOn(false);
    			}
    		} else if (state == TelephonyManager.CALL_STATE_OFFHOOK && audioRoute != 0) {
				AudioManager audioManager = (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);
				if (audioManager != null) {
					if (audioRoute == 2) { // Bluetooth OR Speakerphone
						if (preferBluetooth) {
							audioManager.setBluetoothScoOn(true);
						} else if (speakerphoneAllowed) {
							audioManager.setSpeakerphoneOn(true);
						}
					} else if (audioRoute == 1) { // Speakerphone Only
						Log.i("Announcer", "Speakerphone on");
						audioManager.setSpeakerphoneOn(true);
					}
				}
    		}
	    } catch (NullPointerException ex) {
	        
	    }
	}

	@Override
	public void onInit(int status) {
		Log.i("Announcer", "onTtsInit, status:" + status);
		ready = (status == TextToSpeech.SUCCESS);
		if ((ready) && tts != null) {
			int result;
			fallbackLanguage = false;
			Locale prefLocale = Locale.getDefault();
			result = tts.isLanguageAvailable(prefLocale);
			// When the default locale lacks voice data or support, English is used and
			// isFallbackLanguage reports true; any other result keeps the default locale.
			if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
				prefLocale = Locale.ENGLISH;
				fallbackLanguage = true;
			}
			try {
				tts.setLanguage(prefLocale);
			} catch (IllegalArgumentException ex) {
				Log.e("Announcer", "IllegalArgumentException on language set: "
						+ Locale.ENGLISH);
			}
			// A speech rate of 0.9 is slightly slower than the engine's normal rate of 1.0.
			tts.setSpeechRate(0.9f);
			if (pendingSpeech != null) {
				Log.i("Announcer", "speak pending speach:" + pendingSpeech);
				tts.speak(pendingSpeech, TextToSpeech.QUEUE_FLUSH, null);
				pendingSpeech = null;
			}
		}
	}
}
