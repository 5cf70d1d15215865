/*
 * Shows short text in one lazily built Toast placed centred above a view. prepareToast inflates
 * the layout, creates the Toast once and copies the text view's typeface and size into a Paint.
 * The show methods measure the text with that Paint, add the layout padding, and set top-left
 * gravity offsets before showing. Every call reuses the same Toast, text view and bounds Rect.
 */
package com.valnozo.lib;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

public class ModeToast {
	
	private View toastView = null;
	private TextView toastText = null;
	private Toast modeToast = null;
	private Rect rcToast = null;
	private Paint toastPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	
	private int padHorizontal = 0;
	private int padVertical = 0;
	
	private Context mContext = null;
	private View parent = null;
	
	
	public ModeToast(Context ctx, View parent) {
		this.mContext = ctx;
		this.parent = parent;
	}
	
	
	/**
	 * Synchronized so that concurrent callers create the Toast only once; later calls change
	 * nothing.
	 */
	private void prepareToast() {
		synchronized(this) {
			if(null == this.modeToast) {
				LayoutInflater inflater = (LayoutInflater) mContext
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				toastView = inflater.inflate(R.layout.mode_toast, null);
				toastText = (TextView) toastView.findViewById(R.id.text);
				
				modeToast = new Toast(mContext.getApplicationContext());
				modeToast.setDuration(Toast.LENGTH_SHORT);
				modeToast.setView(toastView);
				padVertical = toastView.getPaddingBottom()
						+ toastView.getPaddingTop();
				padHorizontal = toastView.getPaddingLeft()
						+ toastView.getPaddingRight();
				
				// rcToast is set only here, so the Paint is configured together with the first
				// Toast.
				if(null == rcToast) {
					rcToast = new Rect();
					toastPaint.setTypeface(toastText.getTypeface());
					toastPaint.setTextSize(toastText.getTextSize());
				}

			}
		}
	}
	
	/**
	 * Centres the toast over parent and puts its bottom at parent's top, using parent's position
	 * within its own parent. Width comes from the widest line, but rcToast keeps the bounds of the
	 * last line measured, so the height is that of one line. E.g. left 100, width 400, text 150
	 * and padding 20 give x = 100 + 200 - 85 = 215.
	 */
	public void showNewMode(String mode) {
		prepareToast();

		int maxTextWidth = 0;
		if(mode.contains("\n")) {
			String[] strings = mode.split("[\n]");
			for (int i = 0; i < strings.length; i++) {
				toastPaint.getTextBounds(strings[i], 0, strings[i].length(), rcToast);
				if(rcToast.width() > maxTextWidth)
					maxTextWidth = rcToast.width();
			}
		} else {
			toastPaint.getTextBounds(mode, 0, mode.length(), rcToast);
			maxTextWidth = rcToast.width();
		}
		toastText.setText(mode);
		
		int toastY = parent.getTop() - (rcToast.height() + padVertical);
		int toastX = parent.getLeft() + parent.getMeasuredWidth()/2 - (maxTextWidth + padHorizontal)/2;
		modeToast.setGravity(Gravity.LEFT | Gravity.TOP, toastX, toastY);
		
		modeToast.show();
	}
	
	/**
	 * Works like showNewMode but positions from the global visible rectangle of above; a null view
	 * shows nothing.
	 */
	public void showString(View above, String string) {
		if(null == above)
			return;
		prepareToast();

		int maxTextWidth = 0;
		if(string.contains("\n")) {
			String[] strings = string.split("[\n]");
			for (int i = 0; i < strings.length; i++) {
				toastPaint.getTextBounds(strings[i], 0, strings[i].length(), rcToast);
				if(rcToast.width() > maxTextWidth)
					maxTextWidth = rcToast.width();
			}
		} else {
			toastPaint.getTextBounds(string, 0, string.length(), rcToast);
			maxTextWidth = rcToast.width();
		}
		toastText.setText(string);
		
		Rect aboveRect = new Rect();
		above.getGlobalVisibleRect(aboveRect);
		int toastY = aboveRect.top - (rcToast.height() + padVertical);
		int toastX = aboveRect.left + above.getMeasuredWidth()/2 - (maxTextWidth + padHorizontal)/2;
		modeToast.setGravity(Gravity.LEFT | Gravity.TOP, toastX, toastY);
		
		modeToast.show();
	}
}
