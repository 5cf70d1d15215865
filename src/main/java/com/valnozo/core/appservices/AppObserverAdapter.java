/*
 * Keeps two in-memory lists of AppNode, one of apps and one of shortcuts, and saves the app list
 * between runs in XMLFiler private files. loadCachedData parses a UTF-16 XML cache into mAppData.
 * It gives each entry the icon from a PNG named after its package and class, or IconCache's
 * default icon if there is no usable file. saveCachedData does the reverse: it writes the XML,
 * then a PNG for each icon that is not the default. addApp keeps the app list ordered by
 * AppNode.compareNode, while shortcuts are only pushed to the front; the add and remove methods
 * skip a null list.
 */
package com.valnozo.core.appservices;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Xml;

import com.valnozo.core.applauncher.IconCache;
import com.valnozo.toolcore.utils.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

public class AppObserverAdapter  {

	/**
	 * Upper bound for the capacity hint read from the cache's number attribute; a count of 1024 or
	 * more, or of 0 or less, is ignored and the list just grows.
	 */
	private static final int MAX_CACHE_SIZE = 1024;
	/**
	 * Used both to encode the written XML and to decode it on read, so changing one side alone
	 * garbles the cache.
	 */
	protected static final String CHARSET = "UTF-16";
	protected static final String CACHE_FILE_NAME = "observer_cache.xml";
	protected static final String APPS_TAG = "applications";
	protected static final String NUMBER_ATT = "number";
	protected static final String APP_TAG = "app";

    private List<AppNode> mAppData = null;
    private List<AppNode> mShortcutData = null;
    
    protected Context mContext = null;
    /**
     * Set true by loadCachedData whether or not the read succeeded.
     */
    protected boolean mIsAppDataValid = false;
    protected XMLFiler mXMLFiler = null;
    protected IconCache mIconManager = null;
    protected PackageManager mPackageManager = null;
    
    public AppObserverAdapter(Context context, IconCache iconManager, PackageManager pManager) {
    	mContext = context;
    	mXMLFiler = new XMLFiler(context);
    	mIconManager = iconManager;
    	mPackageManager = pManager;
    }
    
	public void addApp(AppNode item) {
		addItem(item, mAppData);
	}

	/**
	 * A null list is ignored. The scan runs from the end and inserts after the first item,
	 * counting from the end, that does not compare greater, or at the front if there is none.
	 */
	protected void addItem(AppNode item, List<AppNode> data) {
		if (data == null)
			return;
		final int size = data.size();
		//Lets find correct place for a new item
		for (int i = size-1; i >= 0; i--) {
			AppNode existingItem = data.get(i);
			if (item.compareNode(existingItem) >= 0) {
				data.add(i + 1, item);
				return;
			}
		} 
		data.add(0, item);
	}

	public void addShortcutToTop(AppNode item) {
		if (mShortcutData != null) {
			mShortcutData.add(0, item);
		}
	}

	/**
	 * Scans from the end, so of two matches the later one is returned; every stored node needs
	 * non-null className and packageName, since equals is called on them.
	 */
	public AppNode findAppNode(String packageName, String className) {
		if (mAppData != null) {
			final int size = mAppData.size();
			for (int i = size-1; i >= 0; i--) {
				AppNode data = mAppData.get(i);
				if (data.className.equals(className) && data.packageName.equals(packageName)) {
					return data; 
				}
			} 
		}
		return null;
	}

	public List<AppNode> getAppData() {
		return mAppData;
	}

	public List<AppNode> getShortcutData() {
		return mShortcutData;
	}

	public void loadCachedData() {
		// read cached data into memory
		readAppData();
		mIsAppDataValid = true;
	}

	protected void loadCachedIcon(AppNode app) {
		if (app != null) {
			// Same name scheme as saveCachedIcon; the two must match or saved icons are never
			// found.
			String fileName = app.packageName+"."+app.className+".png";
			byte[] imageBytes = mXMLFiler.readPrivateFile(fileName);
			if (imageBytes != null) {
				Drawable icon =  BitmapDrawable.createFromStream(new ByteArrayInputStream(imageBytes), "src");
				// Bytes that do not decode to a drawable fall back to the default icon, as a
				// missing file does.
				app.iconBitmap = icon != null ? ((BitmapDrawable)icon).getBitmap() : mIconManager.getDefaultIcon();
			} else {
				app.iconBitmap = mIconManager.getDefaultIcon();
			}
		}
	}
	
	protected boolean readAppData() {
		if (mXMLFiler != null) {
		    byte[] data = mXMLFiler.readPrivateFile(CACHE_FILE_NAME);
		    if (data != null) {
		    	try {
					// mAppData takes whatever the parser returns, null included when parsing
					// fails, and true is still returned.
					mAppData = readAppDataFromXml(StringUtils.getFromByteBuffer(data, CHARSET));
					return true;
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
		    }
		}
		return false;
	}
	
	protected List<AppNode> readAppDataFromXml(String xml) {
		
		XmlPullParser parser = Xml.newPullParser();
		try {

			parser.setInput(new StringReader(xml));
			int parserEvent = parser.getEventType();

			ArrayList<AppNode> data = null;
			AppNode item = null;
			boolean parserRunning = true;

			// The loop also stops at the closing applications tag, so nothing after it is read.
			while (parserEvent != XmlPullParser.END_DOCUMENT && parserRunning) {
				switch (parserEvent) {
				case XmlPullParser.START_DOCUMENT:
					// The list is created only on START_DOCUMENT; the later cases add to it and
					// assume that event came first.
					data = new ArrayList<AppNode>();
					break;
				case XmlPullParser.START_TAG:
					String name = parser.getName();							
					if (name.equalsIgnoreCase(APPS_TAG)) {
						// A missing or non-numeric number attribute throws here, and the catch
						// below turns that into a null result for the whole read.
						int number = Integer.valueOf(parser.getAttributeValue(null, NUMBER_ATT));
						if (number > 0 && number < MAX_CACHE_SIZE)
							data.ensureCapacity(number);
					} else if (name.equalsIgnoreCase(APP_TAG)) {
						// deserialize reads the node at the current start tag; the node joins the
						// list only when its matching end tag is reached.
						item = (AppNode)AppNode.deserialize(parser);
						loadCachedIcon(item);
					}
					break;
				case XmlPullParser.END_TAG:
					name = parser.getName();
					if (name.equalsIgnoreCase(APP_TAG) && item != null) {
						data.add(item);
					} else if (name.equalsIgnoreCase(APPS_TAG)){
						parserRunning = false;
					}
					break;
				}
				parserEvent = parser.next();
			}
			return data;

		} catch (Exception e) {
			return null;
		}
	}
	
	public void removeApp(AppNode item) {
		if (mAppData != null) {
		    mAppData.remove(item);
		}
	}

	/**
	 * Removes every node of the package from both lists and returns them, apps first and then
	 * shortcuts, in list order; returns null rather than an empty list when nothing matched.
	 */
	public List<AppNode> removePackage(String packageName) {
		List<AppNode> removedAppData = null;
		if (mAppData != null) {
			ListIterator<AppNode> iter = mAppData.listIterator();
			while (iter.hasNext()) {
				AppNode item = iter.next();
				if (item.packageName.equals(packageName)) {
					if (removedAppData == null)
						removedAppData = new ArrayList<AppNode>();
					removedAppData.add(item);
					// Removing through the iterator avoids the ConcurrentModificationException
					// that calling remove on the list mid-iteration would cause.
					iter.remove();
				}
			}
		}
		// scan for shortcut with the same package
		if (mShortcutData != null) {
			ListIterator<AppNode> iter = mShortcutData.listIterator();
			while (iter.hasNext()) {
				AppNode item = iter.next();
				if (item.packageName.equals(packageName)) {
					if (removedAppData == null)
						removedAppData = new ArrayList<AppNode>();
					removedAppData.add(item);
					iter.remove();
				}
			}
		}
		return removedAppData;
	}

	public void saveCachedData() {
		// write cached data into private files
		writeAppData();
		// Icons are written after the XML, and a failure while saving icons does not undo the XML
		// write.
		saveCachedIcons(mAppData);
	}

	protected void saveCachedIcon(AppNode app) {
		// The identity check against the default icon means icons that fell back to the default
		// are not written, so a later load finds no file and falls back again.
		if (app != null && app.iconBitmap != null && app.iconBitmap != mIconManager.getDefaultIcon()) {
			String fileName = app.packageName+"."+app.className+".png";

			// write Bitmap into file
			Bitmap bitmap = app.iconBitmap;
		    ByteArrayOutputStream stream = new ByteArrayOutputStream();
		    bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
		    byte[] imageByteArray = stream.toByteArray();
		    mXMLFiler.writePrivateFile(fileName, imageByteArray);
		}
	}
	
	protected boolean saveCachedIcons(List<AppNode> dataArray) {
		if (dataArray == null || dataArray.size() <= 0 || mXMLFiler == null)
			return true;
		
		try {
			final int len = dataArray.size();
			for (int i = 0; i < len; i++) {
				AppNode item = dataArray.get(i);
				saveCachedIcon(item);
			}
		} catch (Exception e) {
			return false;
		}
		return true;
	}
	
	public void setAppData(List<AppNode> data) {
		mAppData = data;
	}

	public void setShortcutData(List<AppNode> data) {
		mShortcutData = data;
	}

	/**
	 * Copies only icon and title into the node already held, so references to original stay valid;
	 * its position in mAppData is left unchanged.
	 */
	public void updateApp(AppNode original, AppNode updated) {
		original.iconBitmap = updated.iconBitmap;
		original.title = updated.title;
	}

	protected boolean writeAppData() {
		if (mXMLFiler != null) {
			String strData = writeAppDataToXml(mAppData);
			// A null or empty list serializes to an empty string, not null, so an empty file is
			// written and true returned.
			if (strData == null)
				return false;
	    	try {
				mXMLFiler.writePrivateFile(CACHE_FILE_NAME, strData.getBytes(CHARSET));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			return true;
		}
		return false;
	}
	
	protected String writeAppDataToXml(List<AppNode> data) {
		String result = "";
		if (data == null || data.size() == 0)
			return result;

		XmlSerializer serializer = Xml.newSerializer();

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			serializer.setOutput(baos, CHARSET);
			serializer.startDocument(CHARSET, true);
			serializer.startTag("", APPS_TAG);
			// This count is what readAppDataFromXml uses as its capacity hint.
			serializer.attribute("", NUMBER_ATT, String.valueOf(data.size()));
			final int len = data.size();
			for (int i = 0; i < len; i++) {
				AppNode item = data.get(i);
				serializer.startTag("", APP_TAG);
				item.serialize(serializer);
				serializer.endTag("", APP_TAG);
			}
			serializer.endTag("", APPS_TAG);
			serializer.endDocument();
			// Decoded with the charset the serializer encoded with; writeAppData then encodes it
			// back to UTF-16 bytes.
			result = baos.toString(CHARSET);
		} catch (Exception e) {
			return null;
		}
		return result;
	}
}
