/*
 * Full-size overlay that dims everything beneath it and writes help text centred inside areas
 * registered by setHelpArea. Records accumulate in a list until reset clears them. Every record is
 * redrawn on each onDraw pass.
 */
package com.valnozo.toolcore.help;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import com.valnozo.toolcore.utils.StringUtils;

import java.util.ArrayList;

public class HelpOverlayView extends View {

	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	private final Context mContext;

	private class HelpRecord {
		public final Rect mRect = new Rect();
		public final String mText;

		public HelpRecord(Rect rect, String text) {
			// The rectangle is copied, so a caller reusing its Rect afterwards does not move text
			// already registered.
			mRect.set(rect);
			mText = text;
		}
	}

	private final ArrayList<HelpRecord> mHelps = new ArrayList<HelpRecord>();

	public HelpOverlayView(Context context) {
		super(context);
		mContext = context;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// dynamic font size from 5% of the smaller view side
		float fs = (float)Math.min(getMeasuredWidth(), getMeasuredHeight());
		// Font size is 5% of the shorter side; for example, a 1080x1920 view gives min 1080 times
		// 0.05, which is 54 px.
		fs *= 0.05f;

		// Black at alpha 128 covers the whole view at about half opacity before any text is drawn.
		canvas.drawColor(Color.argb(128, 0x00, 0x00, 0x00));
		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setColor(Color.WHITE);
		mPaint.setAlpha(255);
		mPaint.setTextAlign(Paint.Align.CENTER);
		mPaint.setTextSize(fs);
		for (HelpRecord helpRecord : mHelps) {
			// Areas 50 px wide or narrower, or 20 px tall or shorter, are skipped and their text
			// is not drawn.
			if (helpRecord.mRect.width() > 50 && helpRecord.mRect.height() > 20) {
				StringUtils.drawMultilineText(canvas,
						helpRecord.mRect.centerX(),
						helpRecord.mRect.centerY(),
						helpRecord.mRect.width(),
						helpRecord.mText, mPaint);
			}
		}
		super.onDraw(canvas);
	}

	public void reset() {
		mHelps.clear();
	}

	public void setHelpArea(Rect rect, String resourceTag) {
		mHelps.add(new HelpRecord(rect, resourceTag));
	}

}
