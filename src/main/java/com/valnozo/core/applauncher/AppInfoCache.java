/*
 * Holds a tree of launcher cells under a root Cell and persists it as a UTF-16 XML file plus one
 * PNG per icon in a FileStore. loadCache reads and parses the XML, loading each cell's icon from
 * its PNG or from AppIconCache, and then setAppList rebuilds the tree by translating stored parent
 * ids to current ids. saveCache serializes the root's children, writing their icons as a side
 * effect, and stores the XML. Reads and writes of the cache file hold AppListCache.LOCK, while
 * getAppList locks on the root.
 */
package com.valnozo.core.applauncher;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.Xml;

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

public class AppInfoCache {

	private final HashMap<Long, Long> idMap = new HashMap<Long, Long>(50);
	protected FileStore storage = null;
	protected AppIconCache iconCache = null;
	private final Cell appList = new Cell(36);
	protected final String cacheFileName;

	public AppInfoCache(Context context, AppIconCache iconCache, PackageManager pm, String cacheFileName,
			String pathNameToStorage) {
		storage = new FileStore(context);
		this.iconCache = iconCache;
		this.cacheFileName = cacheFileName;
	}

	/**
	 * A parentId of -1 or the root's id adds to the root. Either way addChild's result is
	 * returned, and false when the parent is not found.
	 */
	public boolean updateApp(Cell app, long parentId) {
		Cell parent = appList;

		if (parentId == -1L || parentId == parent.id) {
			if (parent.addChild(app))
				return true;
		} else {
			Cell check = parent.findById(parentId);
			if (check != null)
				return check.addChild(app);
		}
		return false;
	}

	public List<Cell> getAppList() {
		synchronized (appList) {
			return appList.getChildren();
		}
	}

	// load AppCell icon
	protected void loadIcon(AppCell appCell) {
		String fileWithPath;
		if (appCell != null) {
			StringBuilder sb = new StringBuilder();

			// Shortcuts prefix the file name with their own name, so several shortcuts to one
			// activity get separate files. A plain app with packageName p and className p.Main
			// maps to "p.p.Main.png".
			if (appCell instanceof ShortcutCell && ((ShortcutCell) appCell).shortcut) {
				sb.append(appCell.name).append(".").append(appCell.packageName).append(".")
						.append(appCell.className).append(".png");
			} else {
				sb.append(appCell.packageName).append(".").append(appCell.className).append(".png");
			}

			fileWithPath = sb.toString();

			// A stored PNG wins. If it cannot be decoded, the default icon is used and the file is
			// left as it is.
			byte[] data = storage.readFile(fileWithPath);
			if (data != null) {
				// convert to bitmap
				BitmapDrawable img = (BitmapDrawable) BitmapDrawable.createFromStream(
						new ByteArrayInputStream(data), "src");
				if (img != null)
					appCell.icon = img.getBitmap();
				else
					appCell.icon = iconCache.getDefaultIcon();
			} else {
				// try to load from resources
				Bitmap b = iconCache.getIconByName(appCell.component, appCell.name);
				if (b != null) {
					appCell.icon = b;
					saveIcon(appCell);
				} else
					appCell.icon = iconCache.getDefaultIcon();
			}
		}
	}

	public void loadCache() {
		// The lock covers the read, the decode and the parse, including the icon loads inside
		// parseXml.
		synchronized (AppListCache.LOCK) {
			if (storage != null) {
				byte[] data = storage.readFile(cacheFileName);

				if (data != null) {
					String content = null;
					try {
						content = FormatUtils.decodeBytes(data, "UTF-16");
						if (content != null && content.length() != 0) {
							// setAppList ignores a null result, so an unparsable file leaves the
							// current tree unchanged.
							setAppList(parseXml(content));
						}
					} catch (UnsupportedEncodingException e1) {
					}
				}
			}
		}
	}

	protected List<Cell> parseXml(String buffer) {
		ArrayList<Cell> pool = null;
		XmlPullParser parser = Xml.newPullParser();
		try {
			parser.setInput(new StringReader(buffer));
			int eventType = parser.getEventType();
			boolean finished = false;
			ShortcutCell app = null;
			while (eventType != XmlPullParser.END_DOCUMENT && !finished) {
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					pool = new ArrayList<Cell>();
					break;
				case XmlPullParser.START_TAG:
					String name = parser.getName();
					if (name.equalsIgnoreCase("applications")) {
						// A missing or non-numeric count throws here, and the outer catch turns
						// that into a null result. The count is only a capacity hint and is used
						// only between 1 and 1023.
						int num = Integer.valueOf(parser.getAttributeValue(null, "number"));
						if (num > 0 && num < 1024)
							pool.ensureCapacity(num);
					} else if (name.equalsIgnoreCase("app")) {
						// The icon is loaded as soon as the start tag is read, but the cell joins
						// the pool only at its end tag. A cell of another type makes this cast
						// throw, which discards the whole parse.
						app = (ShortcutCell) ShortcutCell.fromXml(parser);
						// load icon
						loadIcon(app);
					}
					break;
				case XmlPullParser.END_TAG:
					name = parser.getName();
					if (name.equalsIgnoreCase("app")) {
						if (app != null) {
							pool.add(app);
						}
					} else if (name.equalsIgnoreCase("applications")) {
						finished = true;
					}
					break;
				}
				eventType = parser.next();
			}
		} catch (Exception e) {
			// Any failure drops the cells parsed so far rather than returning a partial list.
			pool = null;
		}
		return pool;
	}

	public void removeApp(long id) {
		appList.removeChild(id);
	}

	protected void saveIcon(AppCell appCell) {
		String fileWithPath;

		// The default icon is compared by identity and never written, so a fallback icon is not
		// persisted and the cell is resolved again on the next load.
		if (appCell != null && appCell.icon != null && appCell.icon != iconCache.getDefaultIcon()) {
			StringBuilder sb = new StringBuilder();

			// This must build the same name as loadIcon, or saved icons would not be found on the
			// next load.
			if (appCell instanceof ShortcutCell && ((ShortcutCell) appCell).shortcut) {
				sb.append(appCell.name).append(".").append(appCell.packageName).append(".")
						.append(appCell.className).append(".png");
			} else {
				sb.append(appCell.packageName).append(".").append(appCell.className).append(".png");
			}
			fileWithPath = sb.toString();

			Bitmap ic = appCell.icon;
			ByteArrayOutputStream outStream = new ByteArrayOutputStream();
			ic.compress(Bitmap.CompressFormat.PNG, 100, outStream);
			byte[] data = outStream.toByteArray();
			storage.writeFile(fileWithPath, data);
		}
	}

	public boolean saveCache() {
		if (storage != null) {
			String appData = serializeApps(getAppList());
			if (appData == null)
				return false;
			try {
				synchronized (AppListCache.LOCK) {
					storage.writeFile(cacheFileName, appData.getBytes("UTF-16"));
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			// Returns true even when encoding failed; false means there is no storage or
			// serialization failed.
			return true;
		}
		return false;
	}

	public void setAppList(List<Cell> list) {
		if (list == null)
			return;
		Cell parent = appList;
		parent.clear();

		// idMap maps each cell's originalId, the id stored in the file, to the id it carries now.
		// For example, a child saved with parent 7 is attached under the current id of whichever
		// cell has originalId 7.
		idMap.clear();

		// build id map
		for (Cell cell : list) {
			idMap.put(cell.originalId, cell.id);
		}

		// fill up tree
		for (Cell cell : list) {
			Long lval = idMap.get(cell.getParentId());
			// Cells whose parent is not in the list were in the list itself.
			if (lval == null)
				parent.addChild(cell);
			else
				parent.addChildById(cell, lval);
		}
	}

	protected String serializeApps(List<Cell> appList) {
		// An empty list yields "" rather than null, so saveCache still writes the file and returns
		// true.
		if (appList == null || appList.size() == 0)
			return "";

		XmlSerializer intentWriter = Xml.newSerializer();
		String result = "";

		ByteArrayOutputStream bw = new ByteArrayOutputStream();

		try {
			intentWriter.setOutput(bw, "UTF-16");
			intentWriter.startDocument("UTF-16", true);
			intentWriter.startTag("", "applications");
			intentWriter.attribute("", "number", String.valueOf(appList.size()));

			for (Cell c : appList) {
				intentWriter.startTag("", "app");
				c.writeXml(intentWriter);
				// Every cell must be an AppCell, or the cast throws and the method returns null.
				// Icons are written while the XML is being built.
				saveIcon((AppCell) c);

				intentWriter.endTag("", "app");
			}
			intentWriter.endTag("", "applications");
			intentWriter.endDocument();

			// Null if anything above throws.
			result = bw.toString("UTF-16");
		} catch (Exception e) {
			result = null;
		}

		return result;
	}
}
