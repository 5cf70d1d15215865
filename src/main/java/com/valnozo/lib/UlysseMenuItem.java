/*
 * Holds a fixed integer id paired with text that can be changed.
 */
package com.valnozo.lib;

public class UlysseMenuItem {
	public final int mId;
	public String mText;
	
	public UlysseMenuItem(int id, String text) {
		mId = id;
		mText = text;
	}
}
