/*
 * Shows a short toast just above an anchor view and centered on it horizontally. The toast view is
 * inflated on the first message. The text is measured with a Paint that copies the TextView's
 * typeface and size, so the toast's width and height can be worked out before it is laid out.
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

public class AnchoredToast {
	private View popupView = null;
	private TextView textView = null;
	private Toast toast = null;
	private Rect textBounds = null;
	private Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private int horizontalPadding = 0;
	private int verticalPadding = 0;
	private Context context = null;
	private View anchorView = null; 
	
	public AnchoredToast(Context context, View anchor) {
		this.context = context;
		anchorView = anchor;
	}
	
	private void ensureInitialized() {
		// Locked so two callers cannot both inflate a toast; later calls find toast set and skip
		// the setup.
		synchronized (this) {
			if (toast == null) {
				LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				popupView = layoutInflater.inflate(R.layout.mode_toast, null);
				
				textView = (TextView) popupView.findViewById(R.id.text); 
				toast = new Toast(context.getApplicationContext()); 
				toast.setDuration(Toast.LENGTH_SHORT);
				toast.setView(popupView);
				
				verticalPadding = popupView.getPaddingBottom() + popupView.getPaddingTop();
				horizontalPadding = popupView.getPaddingLeft() + popupView.getPaddingRight();
				
				if (textBounds == null) {
					textBounds = new Rect();
			        textPaint.setTypeface(textView.getTypeface());
			        textPaint.setTextSize(textView.getTextSize());
				}
		        
			}
		}
	}
	
	public void showMessage(String msg) {
		ensureInitialized();
		int width = 0;
		// For multi-line text the widest line sets the width, while the height below comes from
		// the last measured line.
		if (msg.contains("\n")) {
			String[] p = msg.split("[\n]");
			width = 0;
			for (int i = 0; i < p.length; i++) {
				textPaint.getTextBounds(p[i], 0, p[i].length(), textBounds);
				if (textBounds.width() > width)
					width = textBounds.width();
			}
		}
		else {
			textPaint.getTextBounds(msg, 0, msg.length(), textBounds);
			width = textBounds.width();
		}
		textView.setText(msg);
		
		int top = anchorView.getTop() - (verticalPadding + textBounds.height());
		// Example: anchor left 100, measured width 80, text width 60 and padding 20 give left 100
		// + 40 - 40 = 100.
		int left = anchorView.getLeft() + (anchorView.getMeasuredWidth() / 2) - 
				+ (horizontalPadding + width) / 2;
		
		toast.setGravity(Gravity.TOP | Gravity.LEFT, left, top);
		toast.show();
	}
}
