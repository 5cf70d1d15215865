package app.ui.toast;

/**
 * Message class for toast dialog posting to main loop via EventBus
 */
public class ToastMessage {
	/**
	 * Resource id of text to show. 
	 * Used if text is null.
	 */
	public int resId;
	
	/**
	 * Text to show.
	 * Used if not null. 
	 */
	public String text;
	
	/**
	 * Dialog show duration.  
	 * If not set, equal to 0.
	 */
	public int duration;
}
