package app.ui.toast;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayDeque;
import java.util.concurrent.atomic.AtomicBoolean;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Singleton class to show Toast messages.
 * On API 28 and above toasts are queued and each one waits 
 * until the previous one is no longer shown.
 */
public class Toaster {
	
	/**
	 *  queue to store pending toasts 
	 */
	final private ArrayDeque<ToastMessage> queue = new ArrayDeque<>();
	
	/**
	 *  currently showing toast, or null if already completed
	 */
	private Toast currentToast = null;
	
	/**
	 *  working status 
	 */
	private AtomicBoolean busy = new AtomicBoolean(false);
	
	
	/**
	 *  pointer to singleton instance 
	 */
	private static Toaster instance;
	
	/**
	 *  context to show in Toasts 
	 */
	private final Context context;
	
	
	private Toaster(final Context context) {
		this.context = context;
		// subscribe for toast message event
		EventBus.getDefault().register(this);
	}

	
	
	/**
	 *  Singleton factory 
	 *  
	 * @param context The context in which to show the Toasts
	 */
	public static Toaster getInstance(final Context context) {
	    // A null context leaves the singleton unset and returns null; the first non-null context
	    // is kept for all later calls.
	    if (instance == null) {
	    	synchronized (Toaster.class){
		    	if (instance == null && context != null) {
		    		instance = new Toaster(context);
		    	}
	    	}
	    }
	    return instance;
	}
	
	
	private boolean isToastShowing() {
		// A toast with no view counts as not showing.
		return (((currentToast != null) && (currentToast.getView() != null)) ? currentToast.getView().isShown() : false); 
	}
	
	/**
	 * Dispatch next pending toast from the queue
	 */
	private void dispatchNext() {
		// Only one worker runs at a time, and each shows at most one message; a message queued
		// while busy waits for a worker started by a later event.
		if (!busy.getAndSet(true)) {
			try { 
				new Thread(new Runnable() {
					
					@Override
					public void run() {
						// A Looper is prepared for this worker thread; the toast itself is
						// shown on the main thread, whose Looper handles its messages.
						Looper.prepare();
						final ToastMessage msg;
						synchronized (queue) {
							msg = queue.pollFirst();
						}
						// if there is a pending message
						if (msg != null) {
							// check if we have toast showing
							while (isToastShowing()) {
								try {
									// Polls once per second until the previous toast's view is no
									// longer shown.
									Thread.sleep(1000);
								} catch (InterruptedException e) { }
							}

							currentToast = null;
							new Handler(Looper.getMainLooper()).post(new Runnable() {
								@Override
								public void run() {
									currentToast = showToast(msg);
								}
							});
						}

						busy.set(false);
					}
				}).start();
			} catch(OutOfMemoryError e) {
				Log.e("Toaster", e.getMessage());
			}
		}
	}
	
	private Toast showToast(ToastMessage msg) {
		Toast t = null;
		// show toast based on message
		if (msg.text == null)
			t = Toast.makeText(context, msg.resId, msg.duration);
		else
			t = Toast.makeText(context, msg.text, msg.duration);
		
		t.show();
		
		return t;
	}
	
	// EventBus receiver of toast messages
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEvent(ToastMessage msg) {
		// From API 28 messages go through the queue and a worker thread; below that they are shown
		// at once on the main thread.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			synchronized (queue) {
				queue.addLast(msg);
			}
			// dispatch next toast
			dispatchNext();
		} else { 
			showToast(msg);
		}
	}
}
