/*
 * Speaks text through Android TextToSpeech, gated by engine readiness and by the phone's call
 * state. start creates the engine once and subscribes to call-state changes. The engine's init
 * callback then sets the language and rate and marks it ready. run speaks only when both the ready
 * and the allowed flags are set. A non-idle call state clears the allowed flag and cuts off
 * current speech, and a return to idle sets it again. shutdown unsubscribes, releases the engine
 * and clears both flags.
 */
package com.valnozo.core.widget;

import android.content.Context;
import android.speech.tts.TextToSpeech;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.util.Locale;

public class AnnouncerTask {
	private static final String TAG = "AnnouncerTask";
	
    private final Context mContext;
    private TextToSpeech tts = null;
    private boolean ttsReady = false;
    private boolean speechAllowed = false;
    static final float TTS_RATE = 0.9F;
    
    public AnnouncerTask(Context context) {
        this.mContext = context;
    }

    /**
     * Passing LISTEN_NONE unregisters the listener. Nothing happens when the telephony service is
     * unavailable.
     */
    protected void listenToPhoneState(PhoneStateListener listener, int events) {
        TelephonyManager telephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            telephonyManager.listen(listener, events);
        }
    }

    /**
     * Protected so a subclass can supply a different engine. start calls it once for each engine
     * it creates.
     */
    protected TextToSpeech newTTS(Context context,
            TextToSpeech.OnInitListener listener) {
        return new TextToSpeech(context, listener);
    }
    
    /**
     * Called asynchronously after the engine is built, so run calls made before this are rejected
     * by the ttsReady check. Falls back to English only when the default locale reports missing
     * data or no support.
     */
    private void onTtsInit(int status) {
        Log.i(TAG,"onTtsInit, status:" + status);
        ttsReady = status == TextToSpeech.SUCCESS;
        if (ttsReady) {
			Locale newLocale = Locale.getDefault();
			int res = tts.isLanguageAvailable(newLocale);
			if (res == TextToSpeech.LANG_MISSING_DATA || res == TextToSpeech.LANG_NOT_SUPPORTED) {
				newLocale = Locale.ENGLISH;
			}
            tts.setLanguage(newLocale);
            tts.setSpeechRate(TTS_RATE);
        }
    }
    
    public void run(String announcement) {
        if (!ttsReady || tts == null){
        	Log.e(TAG,"tts not ready");        	
        	return;
        }

        if (!speechAllowed){
        	Log.i(TAG,"tts not allowed at this time");        	        	
        	return;
        }
        
        Log.d(TAG,"Announcement: "+announcement);
        // QUEUE_FLUSH drops any utterance still pending or playing, so a newer announcement
        // replaces an older one.
        tts.speak(announcement, TextToSpeech.QUEUE_FLUSH, null);
    }
    
    public void shutdown() {
        // stop listening to phone state (ringing, calls)
        listenToPhoneState(phoneListener,PhoneStateListener.LISTEN_NONE);
        
        if (tts != null) {
        	Log.i(TAG,"tts shut down");
            tts.shutdown();
            tts = null;
            ttsReady=false;
            speechAllowed = false;
        	// drop TTS from memory
        	System.gc();
        }
    }
    
	private final PhoneStateListener phoneListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            // Ringing and off-hook both block speech. A return to idle re-enables it without
            // another start call.
            boolean speech = (state == TelephonyManager.CALL_STATE_IDLE);
            speechAllowed = speech;
            if (!speech)
            	if (tts.isSpeaking())
            		tts.stop();
        }
    };
    
    public void start(){
    	synchronized(this){
    		Log.d(TAG,"Starting TTS");
	        // The engine is created only once, so a repeated start just re-enables speech. After
	        // shutdown tts is null, so a fresh engine is built and the call-state listener is
	        // registered again.
	        if (tts == null)
	        {
	        	Log.d(TAG,"Creating TTS");
	        	TextToSpeech.OnInitListener listener = new TextToSpeech.OnInitListener(){
	                public void onInit(int status) {
	                    onTtsInit(status);
	                }
	            };	            
	            tts = newTTS(mContext, listener);
	            listenToPhoneState(phoneListener,PhoneStateListener.LISTEN_CALL_STATE);
	        }
	        // Set before init finishes, but run still waits for ttsReady.
	        speechAllowed = true;
    	}
    }
}
