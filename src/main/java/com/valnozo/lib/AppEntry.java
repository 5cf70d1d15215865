/*
 * Holds one resolved activity for display: its ResolveInfo, label, description and launch Intent.
 * The constructor leaves the icon unset.
 */
package com.valnozo.lib;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;

final class AppEntry {
    Drawable icon;
	CharSequence label;
	CharSequence description;
    ResolveInfo resolveInfo;
    Intent intent;

    AppEntry(ResolveInfo r, CharSequence l, CharSequence d, Intent i) {
        resolveInfo = r;
        label = l;
        description = d;
        intent = i;
    }
}
