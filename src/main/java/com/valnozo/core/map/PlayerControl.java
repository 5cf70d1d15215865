package com.valnozo.core.map;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

/**
 * Row of track player buttons: rewind, play, fast forward and stop.
 */
public class PlayerControl extends LinearLayout implements View.OnClickListener {

	public interface PlayerListener {
		void onPlay();

		void onRewind();

		void onFastForward();

		void onPlayerStop();

		void onPlayerSeek(int offset);

		void onPlayerReset();
	}

	private final Button rewind, play, forward, stop;
	private PlayerListener listener = null;

	public PlayerControl(Context context) {
		super(context);
		rewind = addButton(context, "<<");
		play = addButton(context, ">");
		forward = addButton(context, ">>");
		stop = addButton(context, "[]");
	}

	private Button addButton(Context context, String text) {
		Button b = new Button(context);
		b.setText(text);
		b.setOnClickListener(this);
		addView(b);
		return b;
	}

	public void setPlayerListener(PlayerListener listener) {
		this.listener = listener;
	}

	public void setPlay(boolean playing) {
		play.setText(playing ? "||" : ">");
	}

	@Override
	public void onClick(View v) {
		if (listener == null)
			return;
		if (v == rewind)
			listener.onRewind();
		else if (v == play)
			listener.onPlay();
		else if (v == forward)
			listener.onFastForward();
		else if (v == stop)
			listener.onPlayerStop();
	}
}
