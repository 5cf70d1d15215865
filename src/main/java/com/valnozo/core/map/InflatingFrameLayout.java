package com.valnozo.core.map;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import java.util.HashMap;
import java.util.List;

/**
 * Inflating `FrameLayout`. Inflates the given layout with root=this and binds the listed child views by id.
 */
public class InflatingFrameLayout extends FrameLayout
{
	public static class ChildView {
		public final int id;
		public View view;

		public ChildView(int id) { this.id = id; }
	}

	HashMap<Integer, ChildView> viewsById = new HashMap<>();

	private LayoutInflater inflater;


	public InflatingFrameLayout(Context context)
	{
		super(context);
		inflater = LayoutInflater.from(context);
	}

	/**
	 * Views are inflated into this layout and each id is looked up there; an id not found leaves
	 * view null, and a repeated id replaces the earlier map entry.
	 */
	public void inflateAndBind(int layoutId, List<ChildView> children) {
		// inflate child elements
		inflater.inflate(layoutId, this);
		for (ChildView cv : children) {
			cv.view = findViewById(cv.id);
			viewsById.put(cv.id, cv);
		}
	}
}
