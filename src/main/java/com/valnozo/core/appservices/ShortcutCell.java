/*
 * Extends an app entry with an Intent, so a cell can launch an installed component or a
 * placeholder shortcut carrying its own intent. The shortcut flag picks the launch path: shortcuts
 * start a copy of the stored intent aimed at the saved componentPkg and componentClass, and others
 * fall back to AppCell.launch. writeXml adds MIME type, the shortcut flag, the intent URI, its
 * data string and the saved component, and fromXml reads them back. applyIntent must run before
 * the stored intent gets the cell's own package and class, since it captures the intent's original
 * component.
 */
package com.valnozo.core.appservices;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.view.View;

import app.location.model.ChannelKey;
import com.valnozo.lib.util.ApiFeatures;

import java.net.URISyntaxException;

import org.greenrobot.eventbus.EventBus;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

public class ShortcutCell extends AppCell {
	/**
	 * True only for cells built from a label and intent; it chooses both the launch path and the
	 * constructor fromXml uses.
	 */
	public final boolean shortcut; 
	public String intentUri;
	
	protected Intent intent = null;
	protected String uriData = null;
	/**
	 * The component the incoming intent named, saved before the intent is readdressed to this
	 * cell's package and class.
	 */
	protected String componentPkg = null;
	protected String componentClass = null;
	
	public ShortcutCell(PackageManager pm, ResolveInfo r, Bitmap icon, Intent i) {
		super(pm, r, icon, i.getAction());
		shortcut = false;
		
		if (i != null) applyIntent(i);
		intent = i;

		// Readdresses the stored intent to the resolved component, so intentUri records the
		// explicit target.
		intent.setClassName(packageName, className);
		intentUri = intent.toUri(0);
		mimeType = intent.getType();
		type = "Shortcut";
	}

	public ShortcutCell(String name, Bitmap icon, Intent i) {
		// we create static package name and some activity name for shortcuts
		// default action is MAIN
		super(name, icon);
		shortcut = true;
		
		if (i != null) applyIntent(i);
		intent = i;

		// Points the intent at the placeholder package and class; componentPkg and componentClass
		// keep the real target for launch.
		intent.setClassName(packageName, className);
		intentUri = intent.toUri(0);
		type = "Shortcut";
	}

	public ShortcutCell(String pkg, String cls, String name, int version, boolean fixedState, String uri) {
		super(pkg, cls, name, version, fixedState);
		shortcut = false;
		type = "Shortcut";
		intentUri = uri;
	}

	public ShortcutCell(String name, String uri) {
		super(name);
		shortcut = true;
		type = "Shortcut";
		intentUri = uri;
		
		try {
			// An unparsable URI leaves intent null, and launch then starts nothing.
			intent = Intent.parseUri(uri, 0);
		} catch (URISyntaxException e) {}
	}
	
	/**
	 * Rebuilds a cell from writeXml output, a FolderCell for the folder type. The fixed, sel and
	 * shortcut attributes must be present, and id and maxchild must parse as numbers; otherwise an
	 * exception propagates.
	 */
	public static Cell fromXml(XmlPullParser parser) {
		ShortcutCell app = null;
		String s;
		String name = parser.getAttributeValue(null, "name");
		s = parser.getAttributeValue(null, "type");
		if ("folder".equals(s))
			return FolderCell.fromXml(parser);

		s = parser.getAttributeValue(null, "fixed");
		boolean fixed = s.equals("true");

		final String iconName = parser.getAttributeValue(null, "icon");
		
		s = parser.getAttributeValue(null, "parent");
		// The saved parent id: the caller puts the cell back under the cell saved with that id.
		final long parentId = Long.valueOf(s);

		s = parser.getAttributeValue(null, "id");
		final long originalId = Long.valueOf(s);

		s = parser.getAttributeValue(null, "maxchild");
		final int maxChildren = Integer.valueOf(s);
		
		s = parser.getAttributeValue(null, "sel");
		final boolean selected = s.equals("true");

		s = parser.getAttributeValue(null, "shortcut");
		final boolean shortcut = s.equals("true");

		final String action = parser.getAttributeValue(null, "action");                                

		final String pkg = parser.getAttributeValue(null, "package");                               
		final String cls = parser.getAttributeValue(null, "class");
		final String mime = parser.getAttributeValue(null, "mime");
		s = parser.getAttributeValue(null, "version");
		int version = 0;
		if (s != null)
			version = Integer.valueOf(s);
		
		final String intentUri = parser.getAttributeValue(null, "intent");
		final String uriData = parser.getAttributeValue(null, "uri_data");
		final String componentPkg = parser.getAttributeValue(null, "component_pkg");
		final String componentClass = parser.getAttributeValue(null, "component_class");
		
		// Only the shortcut constructor parses intentUri into an intent; the other leaves intent
		// null, so the uri_data step below takes effect only for shortcuts.
		if (shortcut) 
			app = new ShortcutCell(name, intentUri);
		else 
			app = new ShortcutCell(pkg, cls, name, version, fixed, intentUri);

		// These assignments override constructor defaults: action replaces Intent.ACTION_MAIN, for
		// example, and originalId takes the saved id while id stays freshly generated.
		app.mimeType = mime;		
		app.action = action;		
		app.iconName = iconName;
		app.maxChildren = maxChildren;
		app.originalId = originalId;
		app.parentId = parentId;
		app.uriData = uriData;
		app.componentPkg = componentPkg;
		app.componentClass = componentClass;
		app.selected = selected;

		if (app.uriData != null && app.uriData.length() > 0) {
			Uri uri = Uri.parse(app.uriData);
			if (uri != null && app.intent != null)
				app.intent.setData(uri);
		}

		return app;
	}
	
	private void applyIntent(final Intent i) {
		uriData = i.getDataString();
		ComponentName cm = i.getComponent();
		if (cm != null) {
			this.componentPkg = cm.getPackageName();
			this.componentClass = cm.getClassName();
			final String a = i.getAction();
			if (a != null) {
				// CALL_PRIVILEGED, in any letter case, becomes CALL on both the intent and the
				// action field, but only when the intent names a component.
				if (a.compareToIgnoreCase("android.intent.action.CALL_PRIVILEGED") == 0) {
					i.setAction("android.intent.action.CALL");
					action = "android.intent.action.CALL";					
				}
			}
		}		
	}

	@Override
	public boolean launch(Context cnt, View sender) {		
		if (shortcut) {
			if (cnt != null && intent != null) {
				Intent theIntent = new Intent(intent);
				// The copy's component is cleared and replaced by the saved one, so the
				// placeholder class set in the constructor is never the launch target.
				theIntent.setComponent(null);

				if (componentPkg != null && componentClass != null) {
					theIntent.setComponent(new ComponentName(componentPkg, componentClass));
				}
				
				int[] locations = new int[2];
				sender.getLocationOnScreen(locations);
				// Source bounds are the sender's on-screen rectangle: at (100, 200) with size 80
				// by 90 it is Rect(100, 200, 180, 290).
				Rect sourceBounds = new Rect(locations[0], locations[1], locations[0] + sender.getWidth(),
						locations[1] + sender.getHeight());		
				ApiFeatures.getInstance().getAdapter().setSourceBounds(theIntent, sourceBounds);
				
				final String a = theIntent.getAction();
				if (a != null) {
					// Repeats the CALL_PRIVILEGED rewrite because intents parsed from a saved URI
					// never pass through applyIntent.
					if (a.compareToIgnoreCase("android.intent.action.CALL_PRIVILEGED") == 0) 
						theIntent.setAction("android.intent.action.CALL");
				}
				cnt.startActivity(theIntent);	
				EventBus .getDefault().post(new ChannelKey(componentPkg));
			}

			return true;
		}
		
		// Non-shortcut cells launch through AppCell using packageName, className and action.
		return super.launch(cnt, sender);
	}

	@Override
	public boolean writeXml(XmlSerializer s) throws Exception {
		super.writeXml(s);
		
		if (mimeType != null) 
			s.attribute("", "mime", mimeType);
		
		// shortcut
		s.attribute("", "shortcut", String.valueOf(shortcut));

		// intenturi
		if (intentUri != null && intentUri.length() > 0)
			s.attribute("", "intent", intentUri);

		// shortcut uri_data
		if (uriData != null) 
			s.attribute("", "uri_data", uriData);

		// shortcut component
		if (componentPkg != null && componentClass != null) {
			s.attribute("", "component_pkg", componentPkg);
			s.attribute("", "component_class", componentClass);
		}
			
		return true;
	}
}
