package com.valnozo.core.applauncher;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Xml;

import com.valnozo.core.ResourceIds;
import com.valnozo.core.appservices.AppCell;
import com.valnozo.core.appservices.Cell;
import com.valnozo.core.appservices.FileStore;
import com.valnozo.core.appservices.ShortcutCell;
import com.valnozo.toolcore.utils.FormatUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

/**
 * Keeps three lists by category: 2 is comm, 1 is navi, anything else is apps. Each is persisted to
 * its own UTF-16 XML file, with icons in separate PNG files.
 */
public class AppListCache {
	/** synchronization object */
	public final static Object[] LOCK = new Object[] {};

	/** original id -> id */
	private final HashMap<Long, Long> idMapping;

	protected AppIconCache iconSource = null;
	
	private final Cell appList;
	private final Cell naviList;
	private final Cell commList;
	
	
	/** context (link) */
	protected Context context = null;

	protected FileStore storage = null;


	public AppListCache(final Context ctx, AppIconCache iconSource, final PackageManager pm) {
		idMapping = new HashMap<Long, Long>(50);
		
		appList = new Cell(36);
		naviList = new Cell(36);
		commList = new Cell(36);

		context = ctx;
		storage = new FileStore(ctx);
		this.iconSource = iconSource;
	}

	/**
	 * Builds a file name for an app icon
	 * @param item - the app
	 * @param id - the cell's id in the saved list, or null
	 * @return the icon file name
	 */
	private String buildIconFileName(final AppCell item, final Long id) {
		// Real shortcuts: name.package.class[.id].png. Everything else: package.class.png.
		// With no id, a shortcut gets the id-less name that loadIcon reads as a fallback.
		final StringBuilder sb = new StringBuilder();
		if ((item instanceof ShortcutCell) && (((ShortcutCell) item).shortcut)) {
			sb.append(item.name);
			sb.append(".");
			sb.append(item.packageName);
			sb.append(".");
			sb.append(item.className);
			if (id != null) {
				sb.append(".");
				sb.append(Long.toString(id));
			}
			sb.append(".png");
		} else {
			sb.append(item.packageName);
			sb.append(".");
			sb.append(item.className);
			sb.append(".png");
		}
		return sb.toString();
	}

	private void addPhoneShortcuts() {
		ShortcutCell sci;

		Intent data = new Intent();
		String cls = "com.android.contacts.DialtactsActivity";

		data.setAction("android.intent.action.DIAL");
		data.setClassName("com.android.contacts", cls);
		data.setType("vnd.android.cursor.item/phone");
		sci = ((AppLauncherActivity) context).createPhoneShortcut(data, 0);
		if (sci != null) {
			commList.addChild(sci);
		}

		data = new Intent();
		cls = "com.android.contacts.DialtactsActivity";
		data.setAction("android.intent.action.VIEW");
		data.setClassName("com.android.contacts", cls);
		data.setType("vnd.android.cursor.dir/calls");
		sci = ((AppLauncherActivity) context).createPhoneShortcut(data, 0);
		if (sci != null) {
			sci.name = context.getResources().getString(ResourceIds.recentCallsIconLabel);
			commList.addChild(sci);
		}

		data = new Intent();
		cls = "com.android.contacts.DialtactsContactsEntryActivity";
		data.setAction("android.intent.action.MAIN");
		data.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		data.setClassName("com.android.contacts", cls);
		sci = ((AppLauncherActivity) context).createPhoneShortcut(data, 0);
		if (sci != null) {
			commList.addChild(sci);
		}

		data = new Intent();
		cls = "com.android.voicedialer.VoiceDialerActivity";
		data.setAction("android.intent.action.MAIN");
		data.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		data.setClassName("com.android.voicedialer", cls);
		sci = ((AppLauncherActivity) context).createPhoneShortcut(data, 0);
		if (sci != null) {
			commList.addChild(sci);
		}

		// serializeList yields an empty string for an empty list, and loadCache treats an empty
		// store as no cache. If no shortcut could be created, the defaults are tried again on the
		// next load.
		saveCache(2);
	}

	private void addMapShortcuts() {
		ShortcutCell sci;
		Intent data = new Intent();
		String cls = "com.google.android.maps.MapsActivity";
		data.setAction("android.intent.action.MAIN");
		data.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		data.setClassName("com.google.android.apps.maps", cls);
		sci = ((AppLauncherActivity) context).createMapShortcut(data);
		if (sci != null) {
			naviList.addChild(sci);
		}

		data = new Intent();
		cls = "com.google.android.maps.driveabout.app.DestinationActivity";
		data.setAction("android.intent.action.MAIN");
		data.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		data.setClassName("com.google.android.apps.maps", cls);
		sci = ((AppLauncherActivity) context).createMapShortcut(data);
		if (sci != null) {
			naviList.addChild(sci);
		}

		saveCache(1);
	}

	/**
	 * parentId -1 or the list's own id means top level. Otherwise the cell goes under the matching
	 * descendant. Returns false, leaving the cell unadded, when no parent matches or the add is
	 * refused.
	 */
	public boolean addOrUpdate(int category, Cell cell, long parentId) {
		Cell appSet;
		if(category == 2)
			appSet = commList;
		else if(category == 1)
			appSet = naviList;
		else
			appSet = appList;
		
		if(parentId != -1 && parentId != appSet.id){
			Cell parent = appSet.findById(parentId);
			if(parent != null){
				return parent.addChild(cell);
			}
		}else{
			if(appSet.addChild(cell))
				return true;
		}
		 
		return false;
	}

	public List<Cell> getList(int category) {
		ArrayList<Cell> cells;
		Cell appSet;
		if(category == 2)
			appSet = commList;
		else if(category == 1)
			appSet = naviList;
		else
			appSet = appList;

		// Only the getChildren call is guarded. The returned list is used by callers without the
		// lock.
		synchronized (appSet) {
			cells = appSet.getChildren();
		}
		
		return cells;
	}

	public Cell getListFor(int category) {
		Cell list;
		if(category == 2)
			list = commList;
		else if(category == 1)
			list = naviList;
		else
			list = appList;
		return list;
	}

	/**
	 * Lookup order: the id-bearing file, then the id-less file (renamed to the id-bearing name),
	 * then iconSource (saved for next time), then the default icon. The default is never saved, so
	 * it is looked up again on every load.
	 */
	protected void loadIcon(final AppCell item) {
		if (item == null) {
			return;
		}

		final String source = buildIconFileName(item, item.originalId);

		final byte[] blob = storage.readFile(source);

		if (blob != null) {
			final Drawable d = BitmapDrawable.createFromStream(new ByteArrayInputStream(blob), "src");
			item.icon = d != null ? ((BitmapDrawable) d).getBitmap() : iconSource.getDefaultIcon();

		} else {
			final String source2 = buildIconFileName(item, null);
			final byte[] blob2 = storage.readFile(source2);

			if (blob2 != null) {
				final Drawable d = BitmapDrawable.createFromStream(new ByteArrayInputStream(blob2), "src");
				item.icon = d != null ? ((BitmapDrawable) d).getBitmap() : iconSource.getDefaultIcon();
				// store under a new name
				storage.renameFile(source2, source);
			} else {
				Bitmap b = iconSource.getIconByName(item.component, item.name);
				if (b != null) {
					item.icon = b;
					saveIcon(item);
				} else {
					item.icon = iconSource.getDefaultIcon();
				}
			}
		}
	}

	/**
	 * Defaults exist only for categories 2 and 1. The apps list starts empty when no cache is
	 * read. Reading and restoring run under LOCK, the same lock saveCache writes under.
	 */
	public void loadCache(int category) {
		String name;
		if(2 == category)
			name = "comm_cache.xml";
		else if(1 == category)
			name = "navi_cache.xml";
		else
			name = "app_cache.xml";

		// read cache from file, fall back to default shortcuts when nothing was read
		boolean firstRun = true;
		if (storage != null) {
			synchronized (LOCK) {
				byte[] blob = storage.readFile(name);

				if (blob != null) {
					String store;
					try {
						store = FormatUtils.decodeBytes(blob, "UTF-16");
						if ((store != null) && (store.length() != 0)) {
							// A parse error gives null, which restoreList ignores. firstRun still
							// becomes false, so the list is left as it was and no defaults are
							// added.
							restoreList(category, parseCache(store));
							firstRun = false;
						}
					} catch (UnsupportedEncodingException e) {
						// A decoding failure falls back to the default shortcuts, as if no file
						// existed.
						firstRun = true;
					}
				}
			}
		}

		if(firstRun) {
			if (2 == category) {
				addPhoneShortcuts();
			} else if (1 == category) {
				addMapShortcuts();
			}
		}
	}

	/**
	 * Parse application cache XML data
	 * @param xml - cache XML
	 * @return parsed cells or null on error
	 */
	protected List<Cell> parseCache(final String xml) {
		boolean noErrors = true;
		XmlPullParser parser = Xml.newPullParser();

		int eventType;
		ArrayList<Cell> appList = null;
		Cell data = null;
		try {
			parser.setInput(new StringReader(xml));
			eventType = parser.getEventType();

			String name;
			// noErrors turns false at the closing applications tag, ending the loop there rather
			// than marking a failure.
			while ((eventType != XmlPullParser.END_DOCUMENT) && noErrors) {
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					appList = new ArrayList<Cell>();
					break;
				case XmlPullParser.START_TAG:
					name = parser.getName();
					if (name.equalsIgnoreCase("applications")) {
						// total number of applications
						final int N = Integer.valueOf(parser.getAttributeValue(null, "number"));
						if ((N > 0) && (N < 1024)) {
							appList.ensureCapacity(N);
						}
					} else if (name.equalsIgnoreCase("app")) {
						// An app element is a ShortcutCell or a FolderCell. An app's icon is loaded
						// as soon as it is read.
						data = ShortcutCell.fromXml(parser);
						if (data instanceof AppCell) loadIcon((AppCell) data);
					}
					break;
				case XmlPullParser.END_TAG:
					name = parser.getName();
					if (name.equalsIgnoreCase("app") && data != null) {
						appList.add(data);
					} else if (name.equalsIgnoreCase("applications")) {
						noErrors = false;
					}
					break;
				}
				eventType = parser.next();
			}
		} catch (Exception e) {
			appList = null;
		}

		return appList;
	}

	public void removeItem(int category, long id){
		Cell list;
		if(category == 2)
			list = commList;
		else if(category == 1)
			list = naviList;
		else
			list = appList;
		list.removeChild(id);
	}

	/**
	 * Save application icon in individual file
	 * @param item - data
	 */
	protected void saveIcon(final AppCell item) {
		// Skipping the default icon keeps it from being stored as if it were the app's own icon.
		if ((item == null) || (item.icon == null) || (item.icon == iconSource.getDefaultIcon())) {
			return;
		}

		final ByteArrayOutputStream bs = new ByteArrayOutputStream();
		item.icon.compress(Bitmap.CompressFormat.PNG, 100, bs);
		final byte[] data = bs.toByteArray();

		// named by the id writeXml writes, which a restore reads back as originalId
		final String internalFileName = buildIconFileName(item, item.id);
		storage.writeFile(internalFileName, data);
	}

	/**
	 * Save application cache to file
	 * @return false if there is no storage
	 */
	public boolean saveCache(int category) {
	
		String name;
		if(2 == category) {
			name = "comm_cache.xml";
		}else if(1 == category) {
			name = "navi_cache.xml";
		}else{
			name = "app_cache.xml";
		}
		
		// Missing storage or a serializer failure returns false. An encoding failure is printed and
		// still returns true.
		if (storage == null)
			return false;

		String xmldata;
		// serialize the list
		xmldata = serializeList(getList(category));
		if (xmldata == null)
			return false;
		try{
			synchronized (LOCK) {
				storage.writeFile(name, xmldata.getBytes("UTF-16"));
			}
		}catch (UnsupportedEncodingException e){
			e.printStackTrace();
		}

		return true;
	}

	/**
	 * A null list leaves the current contents untouched. Otherwise the contents are replaced.
	 */
	public void restoreList(int category, List<Cell> list) {
		if (list == null) {
			return;
		}

		Cell cells;
		if(category == 2)
			cells = commList;
		else if(category == 1)
			cells = naviList;
		else
			cells = appList;

		cells.clear();

		// Holds only the most recently restored category. Saved originalIds map to current ids, so
		// saved parent references can be resolved.
		idMapping.clear();

		for (Cell cell : list) {
			idMapping.put(cell.originalId, cell.id);
		}

		for (Cell cell : list) {
			// A cell whose parent id matches no saved originalId was in the list itself. Folders
			// are saved before their cells, so the parent is already back in place.
			Long idParent = idMapping.get(cell.getParentId());
			if (idParent == null) {
				cells.addChild(cell);
			}else{
				cells.addChildById(cell, idParent);
			}
		}
	}

	/**
	 * Builds XML data from the app list
	 * @param list
	 *            - list data
	 * @return XML data string
	 */
	protected String serializeList(List<Cell> list) {
		// A null or empty list yields an empty string, and a serializer failure null.
		String xmlString = "";

		if (list == null || list.size() == 0) {
			return xmlString;
		}

		final XmlSerializer serializer = Xml.newSerializer();
		final ByteArrayOutputStream os = new ByteArrayOutputStream();

		try {
			serializer.setOutput(os, "UTF-16");
			// UTF-16 here matches the bytes saveCache writes and the decoding in loadCache.
			// Changing one requires changing all three.
			serializer.startDocument("UTF-16", true);
			serializer.startTag("", "applications");
			serializer.attribute("", "number", String.valueOf(list.size()));
			for (int i = 0; i < list.size(); i++) {
				Cell subCell = list.get(i);
				// a folder's cells follow it
				if (subCell.getChildCount() > 0) list.addAll(i + 1, subCell.getChildren());
				serializer.startTag("", "app");
				subCell.writeXml(serializer);
				// An app's icon is written alongside the XML.
				if (subCell instanceof AppCell) saveIcon((AppCell)subCell);
				serializer.endTag("", "app");
			}
			serializer.endTag("", "applications");
			serializer.endDocument();

			xmlString = os.toString("UTF-16");
		} catch (Exception e) {
			xmlString = null;
		}

		return xmlString;
	}
}
