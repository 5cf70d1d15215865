/*
 * Shows a queue of temporary image buttons inside a FrameLayout, one at a time, next to an
 * optional button that stays shown. Each addOneTimeEvent call builds a ContextEvent, appends it to
 * oneTimeEvents and calls beginEvent. beginEvent shows the event at once only when no event is
 * current, then schedules doEventProcessing on mEventHandler. That runnable retires the current
 * event after eventDuration and moves it to garbageEvents while its out animation plays. It then
 * shows the next queued event and reposts itself until both queues are empty. A click on the
 * current button marks it hit, reports it and advances the queue at once.
 */
package com.valnozo.lib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import java.util.LinkedList;
import java.util.concurrent.atomic.AtomicBoolean;

public class ContextButton extends FrameLayout implements View.OnClickListener, View.OnTouchListener{
	
	/**
	 * Callbacks for one event id: onContextEvent when its button is clicked while current,
	 * onContextEventFailed when it is retired without a click. The returned booleans are not read
	 * here.
	 */
	public interface ContextEventListener{
		boolean onContextEvent(int nId);
		boolean onContextEventFailed(int nId);
	}
	
	private static final String TAG = "ContextButton";
	private Context mContext = null;
	
	private ContextEvent backEvent = null;
	
	/**
	 * How long, in milliseconds, each one-time event stays current before doEventProcessing
	 * retires it; 5500 unless setEventDuration changes it.
	 */
	private long eventDuration = 5500;
	
	/**
	 * Events waiting to be shown, in arrival order; beginEvent and doEventProcessing poll them
	 * from the head under this list's lock.
	 */
	private LinkedList<ContextEvent> oneTimeEvents = new LinkedList<ContextEvent>();
	/**
	 * Retired events whose buttons are still in the layout, oldest first, kept until their out
	 * animation ends.
	 */
	private LinkedList<ContextEvent> garbageEvents = new LinkedList<ContextEvent>();
	private AtomicBoolean eventStarted = new AtomicBoolean(false);
	private long eventBeginTime = 0;
	/**
	 * The event whose button is shown now, or null when nothing is queued; beginEvent starts a new
	 * event only while this is null.
	 */
	private ContextEvent currEvent = null;
	
	/**
	 * The no-argument Handler constructor binds it to the looper of the thread that builds this
	 * view, so event processing runs on that thread.
	 */
	private Handler mEventHandler;
	
	private static final int NO_ANIMATION = -1;
	private static final long ANIMATION_DURATION = 500;
	
	/**
	 * One queued or shown button with its listener and animation resource ids. hit records a click
	 * while it was current, and Animated makes runEvent start the image as an AnimationDrawable.
	 */
	static final class ContextEvent{
		public int id = 0;
		public String text = "";
		public Bitmap img = null;
		public long tmBegin = 0;
		public boolean Animated = false;
		public ImageButton button = null;
		public Animation animIn = null;
		public Animation animOut = null;
		public ContextEventListener listener = null;
		public boolean hit = false;
		
		private int animInR;
		private int animOutR;
		
		/**
		 * Used for the background event: both animation ids are NO_ANIMATION.
		 */
		public ContextEvent(ContextButton owner, int id, String text, int imgRes, ContextEventListener listener){		
			this.button = new ImageButton(owner.mContext);
			if(this.button != null){
				this.button.setImageResource(imgRes);
				this.button.setBackgroundColor(Color.TRANSPARENT);
				this.button.setOnTouchListener(owner);
			}
			this.id = id;
			this.text = text;
			this.img = null;
			this.listener = listener;
			this.tmBegin = 0;
			this.Animated = false;
			this.hit = false;
			this.animInR = NO_ANIMATION;
			this.animOutR = NO_ANIMATION;
		}
		
		public ContextEvent(ContextButton owner, int id, String text, int imgRes, int inRes, int outRes, ContextEventListener listener){
			this.button = new ImageButton(owner.mContext);
			if(this.button != null){
				this.button.setImageResource(imgRes);
				this.button.setBackgroundColor(Color.TRANSPARENT);
				this.button.setOnTouchListener(owner);
			}
			this.id = id;
			this.text = text;
			this.img = null;
			this.listener = listener;
			this.tmBegin = 0;
			this.Animated = false;
			this.hit = false;
			this.animInR = inRes;
			this.animOutR = outRes;
		}

		public ContextEvent(ContextButton owner, int id, String text, Bitmap img, int inRes, int outRes, ContextEventListener listener){
			this.button = new ImageButton(owner.mContext);
			if(this.button != null){
				this.button.setImageBitmap(img);
				this.button.setBackgroundColor(Color.TRANSPARENT);
				this.button.setOnTouchListener(owner);
			}
			this.id = id;
			this.text = text;
			this.img = img;
			this.listener = listener;
			this.tmBegin = 0;
			this.Animated = false;
			this.hit = false;
			this.animInR = inRes;
			this.animOutR = outRes;
		}
		
		/**
		 * Only this constructor sets Animated, so the drawable passed here has to be an
		 * AnimationDrawable for the cast in runEvent.
		 */
		public ContextEvent(ContextButton owner, int id, String text, Drawable dr, int inRes, int outRes, ContextEventListener listener){
			this.button = new ImageButton(owner.mContext);
			if(this.button != null){
				this.button.setImageDrawable(dr);
				this.button.setBackgroundColor(Color.TRANSPARENT);
				this.button.setOnTouchListener(owner);
			}
			this.id = id;
			this.text = text;
			this.img = null;
			this.listener = listener;
			this.tmBegin = 0;
			this.Animated = true;
			this.hit = false;
			this.animInR = inRes;
			this.animOutR = outRes;
		}
		
	};
	
	public ContextButton(Context context) {
		super(context);
		mContext = context;
		
		mEventHandler = new Handler();
	}

	/**
	 * Starts the queue only when it is idle; if an event is already current, the new one waits for
	 * doEventProcessing to reach it. Any pending run is removed before reposting, so the first
	 * event gets the full eventDuration.
	 */
	private void beginEvent(){
		long curr = System.currentTimeMillis();
		eventBeginTime = curr;
		ContextEvent event = null;
		boolean doFirstEvent = false;
		
		synchronized(oneTimeEvents){
			if(currEvent == null){
				event = oneTimeEvents.poll();
				currEvent = event;
				doFirstEvent = true;
			}
		}

		if(doFirstEvent){
			runEvent(event);
			mEventHandler.removeCallbacks(doEventProcessing);
			mEventHandler.postDelayed(doEventProcessing, eventDuration);
		}
	}
	
	/**
	 * Add an event whose button is always shown
	 * @param id
	 * @param text
	 * @param imgRes
	 * @param listener
	 */
	public void addBackgroundEvent(int id, String text, int imgRes, ContextEventListener listener){
		// The button is added once and never goes through runEvent, so it gets the haptic touch
		// listener but not this class's click listener. A later call adds another button beside
		// it.
		backEvent = new ContextEvent(this, id, text, imgRes, listener);
		this.addView(backEvent.button, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	}
	
	/**
	 * Add an event, that will be shown until user click it 
	 * or for eventDuration milliseconds before next event 
	 * It is appended to the queue
	 * @param id
	 * @param text
	 * @param imgRes
	 * @param inRes
	 * @param outRes
	 * @param listener
	 */
	public void addOneTimeEvent(int id, String text, int imgRes, int inRes, int outRes, ContextEventListener listener){
		ContextEvent event =
		new ContextEvent(this, id, text, imgRes, inRes, outRes, listener);
		synchronized(oneTimeEvents){
			oneTimeEvents.add(event);
		}
		beginEvent();
	}
	
	/**
	 * Add an event, that will be shown until user click it 
	 * or for eventDuration milliseconds before next event 
	 * It is appended to the queue
	 * @param id
	 * @param text
	 * @param img
	 * @param inRes
	 * @param outRes
	 * @param listener
	 */
	public void addOneTimeEvent(int id, String text, Bitmap img, int inRes, int outRes, ContextEventListener listener){
		ContextEvent event =
		new ContextEvent(this, id, text, img, inRes, outRes, listener);
		synchronized(oneTimeEvents){
			oneTimeEvents.add(event);
		}
		beginEvent();
	}
	
	/**
	 * Add an event, that will be shown until user click it 
	 * or for eventDuration milliseconds before next event 
	 * It is appended to the queue
	 * @param id
	 * @param text
	 * @param dr
	 * @param inRes
	 * @param outRes
	 * @param listener
	 */
	public void addOneTimeEvent(int id, String text, Drawable dr, int inRes, int outRes, ContextEventListener listener){
		ContextEvent event =
		new ContextEvent(this, id, text, dr, inRes, outRes, listener);
		synchronized(oneTimeEvents){
			oneTimeEvents.add(event);
		}
		beginEvent();
	}
	
	private Runnable doEventProcessing = new Runnable() {
		@Override
		public void run() {
			// Locks the Runnable itself, not the view.
			synchronized(this){
				long newtm = System.currentTimeMillis();
				ContextEvent event = null;
		
				if(currEvent != null){
					synchronized(currEvent){
						event = currEvent;
					}
				}else{
					event = currEvent;
				}
				
				// Retiring sets tmBegin to the retire time. An unclicked event reports failure and
				// plays its out animation; a clicked one skips both, so the purge below removes
				// its view on this same run.
				if(event != null){
					synchronized(garbageEvents){
						event.tmBegin = newtm;
						garbageEvents.add(event);
						// Called only for events retired without being clicked.
						if(!event.hit)
							event.listener.onContextEventFailed(event.id);
					}
					if(!event.hit && event.animOut != null){
						event.button.startAnimation(event.animOut);
					}
				}

				// Takes the next waiting event, or null when the queue is empty, which ends
				// processing once the garbage is cleared.
				synchronized(oneTimeEvents){
					ContextEvent pe = oneTimeEvents.poll();
					event = pe;
					currEvent = pe;
				
				}
				
				// remove hidden items from the head of the queue
				event = garbageEvents.peek();
				// Stops at the first event whose out animation is still running, so later ones
				// wait behind it. Example: with eventDuration 5500 an unclicked event starts its
				// 500 ms out animation and the next event is shown; the old view is removed on the
				// next run, 5500 ms later.
				while(event != null){
					if(event.hit || event.animOut == null || event.animOut.hasEnded()){
						removeView(event.button);
						garbageEvents.remove();
						event = garbageEvents.peek();
					}
					else
						event = null;
				}
				
				
				// With a new current event the next check comes after eventDuration. With only
				// animating garbage left it checks every ANIMATION_DURATION until the views can be
				// removed. With neither it stops, and the next addOneTimeEvent restarts it through
				// beginEvent.
				if(currEvent != null || garbageEvents.size() != 0){ // continue processing
					// show current event
					if(currEvent != null){
						runEvent(currEvent);
						mEventHandler.postDelayed(this, eventDuration);
					}else{
						mEventHandler.postDelayed(this, ANIMATION_DURATION);
					}
				}
			}
		}
	};

	/**
	 * Loads the in and out animations again each time the event is shown and forces both to
	 * ANIMATION_DURATION, whatever duration the resource sets.
	 */
	private void runEvent(ContextEvent event){

		event.tmBegin = System.currentTimeMillis();

		if(NO_ANIMATION != event.animInR)
			event.animIn = AnimationUtils.loadAnimation(mContext, event.animInR);
		else
			event.animIn = null;
		if(event.animIn != null){
			// Fill before and after hold the start pose until the animation begins and the end
			// pose after it ends.
			event.animIn.setFillEnabled(true);
			event.animIn.setFillAfter(true);
			event.animIn.setFillBefore(true);
			event.animIn.setDuration(ANIMATION_DURATION);
		}
		if(NO_ANIMATION != event.animOutR)
			event.animOut = AnimationUtils.loadAnimation(mContext, event.animOutR);
		else
			event.animOut = null;
		if(event.animOut != null){
			// Fill after keeps the end pose of the out animation until the purge removes the view.
			event.animOut.setFillEnabled(true);
			event.animOut.setFillAfter(true);
			event.animOut.setFillBefore(false);
			event.animOut.setDuration(ANIMATION_DURATION);
		}
	
		event.button.setVisibility(VISIBLE);

		// Set here rather than in the constructor, so only one-time buttons that have been shown
		// reach onClick.
		event.button.setOnClickListener(this);
	
		this.invalidate();
		if(event.animIn != null)
			event.button.startAnimation(event.animIn);
		this.addView(event.button, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		if(event.Animated == true){
			// The image set by the Drawable constructor, which the cast requires to be an
			// AnimationDrawable.
			AnimationDrawable anDr = (AnimationDrawable)event.button.getDrawable();
			if(anDr != null)
				anDr.start();
		}
	}

	@Override
	public void onClick(View view) {
		// Pending processing is cancelled first; only a click on the current event's button
		// reposts it.
		mEventHandler.removeCallbacks(doEventProcessing);
		
		if(currEvent == null){
			return;
		}
		
		ContextEvent event = null;
		synchronized(currEvent){
			event = currEvent;
			if(event != null && event.button == view)
				event.hit = true;
		}
		
		if(event != null && event.hit){
			
			// Posted with zero delay, so the next event appears on a later looper turn; the
			// listener runs before that, inside this click.
			mEventHandler.postDelayed(doEventProcessing, 0);
			event.listener.onContextEvent(event.id);
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Returning false leaves the touch unconsumed, so the button still gets its click.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			this.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
	    }
		return false;
	}

	/**
	 * @param eventDuration the eventDuration to set
	 */
	public void setEventDuration(long eventDuration) {
		// Affects only later posts; a run already scheduled keeps its old delay.
		this.eventDuration = eventDuration;
	}
}
