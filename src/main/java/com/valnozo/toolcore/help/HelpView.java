/*
 * Declares a bare custom Android View with only the context constructor.
 */
package com.valnozo.toolcore.help;

import android.content.Context;
import android.view.View;

public class HelpView extends View {

	public HelpView(Context context) {
		super(context);
	}
}
