/*
 * Keeps the dashboard as a tree of cell nodes (folders, app entries, shortcuts and preference
 * entries) rooted at mRootNode, and moves that tree to and from UTF-16 XML in private storage. On
 * reading, readDashboardData tries the cache file first and otherwise the bundled default
 * workspace; readDashboardDataFromXml builds nodes through buildCellNode, and loadDashboardIcons
 * then gives every node a bitmap. On writing, writeDashboardDataToXml nests one item element per
 * node through writeCellNode, and saveDashboardIcons stores shortcut bitmaps as PNG files. The
 * update and remove methods match app entries against the app data and mIsAppDataValid flag
 * inherited from the base adapter.
 */
package com.valnozo.core.appservices;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.Xml;

import com.valnozo.core.R;
import com.valnozo.core.applauncher.IconCache;
import com.valnozo.core.applauncher.Utilities;
import com.valnozo.toolcore.utils.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

public class DashboardAdapter extends AppObserverAdapter {
	/**
	 * Name of the shared preferences file that DashboardObserver watches for preference entry
	 * changes.
	 */
	public static final String PREF_NAME="PrefFile";
	/**
	 * Element name used for every node; nesting of these elements mirrors the tree, and the reader
	 * compares it ignoring case.
	 */
	protected static final String ITEM_TAG="item";
	protected static final String DASHBOARD_CACHE_FILE_NAME = "dashboard_cache.xml";

	/**
	 * Root of the tree; null until a read succeeds, and replaced as a whole on each read.
	 */
	protected CellNode mRootNode = null;

	public DashboardAdapter(Context context, IconCache iconManager, PackageManager packageManager) {
		super(context, iconManager, packageManager);
	}

	/**
	 * Picks the node class from the "type" attribute, ignoring case; an unknown type gives null,
	 * which the reader treats as a refused item and skips with its children.
	 */
	private CellNode buildCellNode(XmlPullParser parser) {
		CellNode res = null;
		String cellType = parser.getAttributeValue(null, "type");
		if (cellType.equalsIgnoreCase(FolderNode.CELL_TYPE)) {
			res = FolderNode.deserialize(parser);
		} else if (cellType.equalsIgnoreCase("app")) {
			res = AppNode.deserialize(parser);
		} else if (cellType.equalsIgnoreCase("Shortcut")) {
			res = ShortcutNode.deserialize(parser);
		} else if (cellType.equalsIgnoreCase("Preference")) {
			res = PrefNode.deserialize(parser);
		}
		return res;
	}

	/**
	 * Returns null when the parent is null, its content is fixed, or addNode refuses the folder;
	 * the new folder is neither fixed nor content-fixed and gets the default folder icon only once
	 * it has been added.
	 */
	public CellNode createFolder(FolderNode parent, String title, int size) {
		if (parent == null || parent.isContentFixed) return null;
		FolderNode fn = new FolderNode(size, false, false, null, title);
		if (parent.addNode(fn)) {
			fn.iconBitmap = mIconManager.getDefaultFolderIcon();
			return fn;
		}
		return null;
	}

	public boolean createShortcut(FolderNode parent, AppNode node) {
		if (parent == null || parent.isContentFixed) return false;
		if (parent.addNode(node)) {
			return true;
		}
		return false;
	}

	public PrefNode findPrefNode(String keyVal) {
		return findPrefNode(keyVal, mRootNode);
	}

	/**
	 * Depth-first search that checks a node before its children, so the first match in document
	 * order wins; keys are compared ignoring case.
	 */
	protected PrefNode findPrefNode(String keyVal, CellNode startNode) {
		if (startNode == null) return null;
		if (startNode instanceof PrefNode) {
			PrefNode ai = (PrefNode) startNode;
			if (ai.key.equalsIgnoreCase(keyVal))
				return ai;
		}
		int n = startNode.size();
		for (int i = 0; i < n; i++) {
			CellNode cn = startNode.getNodeAt(i);
			if (cn == null)
				continue;
			CellNode res = findPrefNode(keyVal, cn);
			if (res != null)
				return (PrefNode) res;
		}
		return null;
	}

	public CellNode getRootFolder() {
		return mRootNode;
	}

	/**
	 * Sets iconBitmap on this node and, by recursion, on every descendant of any type; always
	 * returns true. Named icons are drawable resources; app entries borrow the bitmap of the
	 * matching installed app; a miss at any step gives the default icon.
	 */
	protected boolean loadDashboardIcons(CellNode cellNode) {
		String cellType = cellNode.getCellType();

		if (cellType.equalsIgnoreCase(FolderNode.CELL_TYPE)) {
			if (cellNode.iconFileName != null && !cellNode.iconFileName.equals("")) {
				// Drawables are looked up by name in the com.valnozo.core package. An id of 0
				// means no such resource, which gives the default icon.
				int id = mContext.getResources().getIdentifier(cellNode.iconFileName, "drawable", "com.valnozo.core");
				if (id == 0)
					cellNode.iconBitmap = mIconManager.getDefaultFolderIcon();
				else {
					cellNode.iconBitmap = Utilities.createIconBitmap(mContext.getResources().getDrawable(id), mContext);
				}
			} else {
				cellNode.iconBitmap = mIconManager.getDefaultFolderIcon();
			}
		} else if (cellType.equalsIgnoreCase("app")) {
			// Before app data is valid every app entry gets the default icon; updateDashboardData
			// swaps in the real one later.
			if (mIsAppDataValid) {
				AppNode srchApp = (AppNode) cellNode;
				AppNode app = findAppNode(srchApp.packageName, srchApp.className);
				
				if (app == null) {
					cellNode.iconBitmap = mIconManager.getDefaultIcon();
				} else {
					// The reference is shared, which is what lets updateDashboardData compare
					// icons by identity.
					cellNode.iconBitmap = app.iconBitmap; 
				}
			} else {
				cellNode.iconBitmap = mIconManager.getDefaultIcon();
			}
		} else if (cellType.equalsIgnoreCase("Shortcut")) {
			if (cellNode.iconFileName != null && !cellNode.iconFileName.equals("")) {
				int id = mContext.getResources().getIdentifier(cellNode.iconFileName, "drawable", "com.valnozo.core");
				if (id == 0)
					cellNode.iconBitmap = mIconManager.getDefaultIcon();
				else
					cellNode.iconBitmap = Utilities.createIconBitmap(mContext.getResources().getDrawable(id), mContext);
			} else {
				ShortcutNode cellShortcutNode = (ShortcutNode) cellNode;
				// The file name comes from the title, matching saveDashboardIcons, so shortcuts
				// with the same title read the same file.
				String iconFile = cellShortcutNode.title+".png";
				byte [] iconBuffer = mXMLFiler.readPrivateFile(iconFile);
				if (iconBuffer != null) {
					// createFromStream yields null for bytes it can't decode, which falls through
					// to the default icon.
					BitmapDrawable bmpDrawable = (BitmapDrawable)BitmapDrawable.createFromStream(new ByteArrayInputStream(iconBuffer), "src");
					if (bmpDrawable != null)
						cellNode.iconBitmap = bmpDrawable.getBitmap();
					else
						cellNode.iconBitmap = mIconManager.getDefaultIcon();
				} else
					cellNode.iconBitmap = mIconManager.getDefaultIcon();
			}
		} else if (cellType.equalsIgnoreCase("Preference")) {
			if (cellNode.iconFileName != null && !cellNode.iconFileName.equals("")) {
				int id = mContext.getResources().getIdentifier(cellNode.iconFileName, "drawable", "com.valnozo.core");
				if (id == 0)
					cellNode.iconBitmap = mIconManager.getDefaultIcon();
				else
					cellNode.iconBitmap = Utilities.createIconBitmap(mContext.getResources().getDrawable(id), mContext);
			} else {
				cellNode.iconBitmap = mIconManager.getDefaultIcon();
			}
			// Preference entries resolve a second, alternate icon by the same rules as the main
			// one.
			PrefNode prefNode = (PrefNode) cellNode;
			if (prefNode.altIconFileName != null && !prefNode.altIconFileName.equals("")) {
				int id = mContext.getResources().getIdentifier(prefNode.altIconFileName, "drawable", "com.valnozo.core");
				if (id == 0)
					prefNode.altIcon = mIconManager.getDefaultIcon();
				else
					prefNode.altIcon = Utilities.createIconBitmap(mContext.getResources().getDrawable(id), mContext);
			} else {
				prefNode.altIcon = mIconManager.getDefaultIcon();
			}
		} else
			cellNode.iconBitmap = mIconManager.getDefaultIcon();

		int i, n = cellNode.size();
		for (i = 0; i < n; i++) {
			CellNode cn = cellNode.getNodeAt(i);
			if (cn == null)
				continue;
			loadDashboardIcons(cn);
		}
		return true;
	}

	/**
	 * Returns false only when there is no filer; otherwise it returns true after loading the cache
	 * or, if the cache is absent or yields no root, the default workspace.
	 */
	public boolean readDashboardData() {
		if (mXMLFiler == null)
			return false;
		byte[] buf = mXMLFiler.readPrivateFile(DASHBOARD_CACHE_FILE_NAME);
		if (buf != null) {
			String data = null;
			try {
				// A decoding failure leaves data null, which readDashboardDataFromXml turns into a
				// null root and so into the fallback below.
				data = StringUtils.getFromByteBuffer(buf, "UTF-16");
			} catch (UnsupportedEncodingException e) {
			}

			mRootNode = readDashboardDataFromXml(data);
			if (mRootNode != null)
				loadDashboardIcons(mRootNode);
		}

		if (buf == null || mRootNode == null) {// no usable cached configuration, fall back to the default one
			buf = mXMLFiler.readResourceFile(R.raw.default_workspace);
			
			String data = null;
			try {
				data = StringUtils.getFromByteBuffer(buf, "UTF-16");
			} catch (UnsupportedEncodingException e) {
			}
			
			mRootNode = readDashboardDataFromXml(data);
			loadDashboardIcons(mRootNode);
		}
		return true;
	}

	/**
	 * The first item element becomes a fixed, content-fixed root folder built from only its "name"
	 * and "size" attributes. Parsing stops at that element's closing tag. Any exception, such as a
	 * missing "size" attribute, makes the whole result null. For example, root > folder > app
	 * builds root, then moves the cursor into the folder, adds the app under it, and climbs back
	 * on each closing tag.
	 */
	protected CellNode readDashboardDataFromXml(String data) {
		if (data == null || data.length() == 0)
			return null;
		XmlPullParser mParser = Xml.newPullParser();
		
		CellNode rootFolderNode = null;
		
		CellNode mCurrentNode = null;

		try {
			mParser.setInput(new StringReader(data));
			int eventType = mParser.getEventType();

			boolean done = false;
			while (eventType != XmlPullParser.END_DOCUMENT && !done) {
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					if (mParser.getName().equalsIgnoreCase(ITEM_TAG)) {
						if (rootFolderNode == null) { // root folder first
							String strVal;
							strVal = mParser.getAttributeValue(null, "name");
							int folderSize = Integer.valueOf(mParser.getAttributeValue(null, "size"));
							mCurrentNode = new FolderNode(folderSize, true, true, null, strVal);
							rootFolderNode = mCurrentNode;
						} else {
							// The cursor moves into each accepted node, so nested item tags become
							// that node's children. Each closing tag of an accepted node moves the
							// cursor back to the parent. A refused item is skipped with its children.
							CellNode crs = buildCellNode(mParser);
							if (crs != null && mCurrentNode.addNode(crs))
								mCurrentNode = crs;
							else {
								// At a start tag getDepth is that element's depth, so this loop
								// stops on the element's own end tag; the outer next() then steps
								// past it, and the END_TAG case never sees it or moves the cursor
								// up wrongly.
								int depth = mParser.getDepth();
								int ev;
								do {
									ev = mParser.next();
								} while (ev != XmlPullParser.END_DOCUMENT && !(ev == XmlPullParser.END_TAG && mParser.getDepth() == depth));
							}
						}
					}
					break;
				case XmlPullParser.END_TAG:
					if (mParser.getName().equalsIgnoreCase(ITEM_TAG)) {
						if (mCurrentNode != null) {
							// Closing the root ends parsing even if more content follows.
							if (mCurrentNode == rootFolderNode)
								done = true;
							else
								mCurrentNode = mCurrentNode.getParent();
						}
					}
					break;
				default:
					break;
				}

				eventType = mParser.next();
			}

		} catch (Exception e) {
			return null;
		}

		return rootFolderNode;
	}

	/**
	 * Removes descendants before the node itself; a node is detached only if its parent, which
	 * must be a FolderNode, does not have fixed content.
	 */
	public void removeFromWorkspace(CellNode cellNode) {
		int i, n = cellNode.size();
		for (i = 0; i < n; i++) {
			CellNode cn = cellNode.getNodeAt(i);
			if (cn == null)
				continue;
			removeFromWorkspace(cn);
		}

		// delete the cell node
		CellNode parentNode = cellNode.getParent();
		if (parentNode == null)
			return;
		FolderNode folderNode = (FolderNode) parentNode;
		if (folderNode != null && !folderNode.isContentFixed)
			parentNode.removeNode(cellNode);
	}

	/**
	 * Removes app entries whose package name matches exactly (case-sensitive) and appends them to
	 * removed, which may be null; only non-app nodes are searched further.
	 */
	public void removePackageFromDashboard(CellNode cellNode, String packageName, List<AppNode> removed) {
		if (cellNode == null)
			return;
		String cellType = cellNode.getCellType();
		CellNode cnode;
		if (cellType.equalsIgnoreCase("app")) {
			AppNode appNode = (AppNode) cellNode;
			if (appNode.packageName.equals(packageName)) {
				cnode = cellNode.getParent();
				if (cnode == null)
					return;
				cnode.removeNode(cellNode);
				if(removed != null)
					removed.add(appNode);
			}
		} else {
			int i, n = cellNode.size();
			for (i = 0; i < n; i++) {
				cnode = cellNode.getNodeAt(i);
				if (cnode == null)
					continue;
				removePackageFromDashboard(cnode, packageName, removed);
			}
		}
	}

	/**
	 * Writes a PNG only for shortcuts that have a bitmap and no resource icon name, as
	 * "<title>.png"; the quality value has no effect on lossless PNG. Recurses over all nodes and
	 * always returns true.
	 */
	protected boolean saveDashboardIcons(CellNode cellNode) {
		String cellType = cellNode.getCellType();

		if (cellType.equalsIgnoreCase("Shortcut") && (cellNode.iconFileName == null || cellNode.iconFileName.equals(""))) {
			ShortcutNode cellShortcutNode = (ShortcutNode) cellNode;
			if (cellShortcutNode.iconBitmap != null) {
				String iconFile = cellShortcutNode.title+".png";
				
				Bitmap icon = cellShortcutNode.iconBitmap;
				
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				icon.compress(Bitmap.CompressFormat.PNG, 100, bos);
				
				byte [] bmpData = bos.toByteArray();
				
				mXMLFiler.writePrivateFile(iconFile, bmpData);
			}
		}
		
		int i, n = cellNode.size();
		for (i = 0; i < n; i++) {
			CellNode cn = cellNode.getNodeAt(i);
			if (cn == null)
				continue;
			saveDashboardIcons(cn);
		}
		return true;
	}

	/**
	 * Refreshes every app entry from the current app data: icon reference, versionCode and title;
	 * entries whose app is no longer found are dropped. Preference entries re-read their stored
	 * value; other nodes are searched.
	 */
	public void updateDashboardData(CellNode cellNode) {
		if (cellNode == null)
			return;
		String cellType = cellNode.getCellType();
		if (cellType.equalsIgnoreCase("app")) {
			// With stale app data nothing is changed, so no entry is dropped because its app
			// merely isn't loaded yet.
			if (!mIsAppDataValid)
				return;
			AppNode appNode = (AppNode) cellNode;
			AppNode node = findAppNode(appNode.packageName, appNode.className);
			if (node != null) {
				if (cellNode.iconBitmap != node.iconBitmap)// take the icon only if it's a new one
					cellNode.iconBitmap = node.iconBitmap;
				// update package
				appNode.versionCode = node.versionCode;
				// update title
				appNode.title = node.title;
			} else {
				CellNode cnode = cellNode.getParent();
				if (cnode == null)
					return;
				cnode.removeNode(cellNode);// no app=no shortcut
			}
		}  else if (cellType.equalsIgnoreCase("Preference")) {
			((PrefNode)cellNode).updateFromPreference(mContext);
		} else {
			int i, n = cellNode.size();
			for (i = 0; i < n; i++) {
				CellNode cn = cellNode.getNodeAt(i);
				if (cn == null)
					continue;
				updateDashboardData(cn);
			}
		}
	}

	/**
	 * Same as the one-argument form but limited to packageName, and it reports changed and dropped
	 * entries in updated and removed, either of which may be null. Preference entries are not
	 * refreshed here; their children are searched.
	 */
	public void updateDashboardData(CellNode cellNode, String packageName, List<AppNode> updated, List<AppNode> removed) {
		if (cellNode == null)
			return;
		String cellType = cellNode.getCellType();
		if (cellType.equalsIgnoreCase("app")) {
			if (!mIsAppDataValid)
				return;
			AppNode appNode = (AppNode) cellNode;
			if (appNode.packageName.equals(packageName)) {
				AppNode node = findAppNode(packageName, appNode.className);
				if (node != null) {
					if (cellNode.iconBitmap != node.iconBitmap)// take the icon only if it's a new one
						cellNode.iconBitmap = node.iconBitmap;
					// update package
					appNode.versionCode = node.versionCode;
					if (updated != null)
						updated.add(appNode);
					// update title
					appNode.title = node.title;
				} else {
					CellNode cnode = cellNode.getParent();
					if (cnode == null)
						return;
					cnode.removeNode(cellNode);// no app=no shortcut
					if (removed != null)
						removed.add(appNode);
				}
			}
		} else {
			int i, n = cellNode.size();
			for (i = 0; i < n; i++) {
				CellNode cn = cellNode.getNodeAt(i);
				if (cn == null)
					continue;
				updateDashboardData(cn, packageName, updated, removed);
			}
		}
	}

	/**
	 * Each node writes its own attributes inside its item element, with children nested before the
	 * end tag, giving the layout the reader expects; exceptions pass to the caller.
	 */
	protected void writeCellNode(XmlSerializer xmlSerializer, CellNode cellNode) throws Exception {
		try {
			xmlSerializer.startTag("", ITEM_TAG);
			cellNode.serialize(xmlSerializer);
			int i, n = cellNode.size();
			for (i = 0; i < n; i++) {
				CellNode cn = cellNode.getNodeAt(i);
				if (cn == null)
					continue;
				writeCellNode(xmlSerializer, cn);
			}
			xmlSerializer.endTag("", ITEM_TAG);
		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * Returns false without a filer or root, or if UTF-16 encoding fails; the XML goes first, then
	 * the shortcut icon files.
	 */
	public boolean writeDashboardData() {
		if (mXMLFiler == null || mRootNode == null)
			return false;

		String xmlText = writeDashboardDataToXml(mRootNode);

		try {
			mXMLFiler.writePrivateFile(DASHBOARD_CACHE_FILE_NAME, xmlText.getBytes("UTF-16"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return false;
		}
		
		saveDashboardIcons(mRootNode);

		return true;
	}

	/**
	 * A root with no children produces no XML; otherwise a UTF-16 document with a standalone
	 * declaration is built in memory and decoded back with the same charset. Any serializer
	 * failure gives empty text.
	 */
	protected String writeDashboardDataToXml(CellNode rootNode) {
		if (rootNode == null || rootNode.size() == 0)
			return "";
		
		XmlSerializer serializer = Xml.newSerializer();
		ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
		
		try {
			serializer.setOutput(byteStream, "UTF-16");
			
			serializer.startDocument("UTF-16", true);
			
			writeCellNode(serializer, rootNode);
			
			serializer.endDocument();
			
			String strVal = byteStream.toString("UTF-16");
			return strVal;
		} catch (Exception e) {
			return "";
		}
	}
}
