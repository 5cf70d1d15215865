/*
 * Keeps the launcher's tree of cells under one root node and persists it as UTF-16 XML in a
 * private file, with each app icon cached as its own PNG file. loadData reads the file while
 * holding AppLauncherModel.sFileLock, readDataFromXml turns it into a flat list, and setData
 * rebuilds the tree by mapping each entry's saved id to its current id. saveData goes the other
 * way through writeDataToXml, which also writes icons as it goes. Icons are taken from the PNG
 * cache first, then from IconCache, and a fetched icon is written back to the cache.
 */
package com.valnozo.core.applauncher;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.Xml;

import com.valnozo.core.appservices.AppNode;
import com.valnozo.core.appservices.CellNode;
import com.valnozo.core.appservices.ShortcutNode;
import com.valnozo.core.appservices.XMLFiler;
import com.valnozo.toolcore.utils.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

public class AppStore {
    
    protected Context mContext = null;

    protected XMLFiler mXMLFiler = null;
    /**
     * Snapshot source for getAppData, keyed by component and guarded by its own monitor.
     */
    private final HashMap<ComponentName, AppNode> mAppCache = new HashMap<ComponentName, AppNode>();
    /**
     * Maps a node's prevId, the id read from the file, to the id it has in this session; setData
     * rebuilds it on every load.
     */
    private final HashMap<Long, Long> mIdConvertor = new HashMap<Long, Long>(50); 

    protected IconCache mIconManager = null;
    protected PackageManager mPackageManager = null;
    
    /**
     * Groups app nodes by component and then by id, so one component can appear as several nodes;
     * a second node with the same id replaces the first.
     */
    private final HashMap<ComponentName, HashMap<Long, AppNode>> mAppsCache = 
        new HashMap<ComponentName, HashMap<Long, AppNode>>();
    /**
     * Every top-level cell is attached here, and getData locks on this object.
     */
    private final CellNode rootApp = new CellNode(36);

    protected final String APP_FILE_NAME;
    protected final String CACHE_FILE_NAME;
    
    private static final String TAG = "AppStore";
    /**
     * Bounds only the capacity hint from the number attribute; with number="5000" the hint is
     * skipped and the list still grows as entries arrive.
     */
    private static final int MAX_CACHE_SIZE = 1024;

    /**
     * Used both to encode on save and to decode on load, so the two sides must agree or the stored
     * file becomes unreadable.
     */
    protected static final String CHARSET = "UTF-16";
    protected static final String APPS_TAG = "applications";
    protected static final String APP_TAG = "app";
    protected static final String NUMBER_ATT = "number";
    
    /**
     * Set at the end of loadData even when the file is missing or fails to parse.
     */
    protected boolean mIsAppDataValid = false;

    public AppStore(Context context, IconCache icache, PackageManager pm, String fappx, String fcache)
    {
        mContext = context;
        mXMLFiler = new XMLFiler(context);
        mIconManager = icache;
        mPackageManager = pm;
        APP_FILE_NAME = fappx;
        CACHE_FILE_NAME = fcache;
    }
    
    /**
     * Only nodes whose cell type equals AppNode.CELL_TYPE are indexed; any other cell is ignored.
     */
    private void addToNodeList(CellNode node)
    {
        if (node.getCellType().equals(AppNode.CELL_TYPE)) {
            AppNode nod = (AppNode)node;
            ComponentName cm = nod.comName;
            HashMap<Long, AppNode> aList = mAppsCache.get(cm);
            if (aList == null) {
                aList = new HashMap<Long, AppNode>();
                mAppsCache.put(cm, aList);
            }
            aList.put(node.id, nod);
        }
    }
    
    /**
     * A parentId of -1 or the root's own id puts the node directly under the root. Either way the
     * result of addNode is returned, and false when no such parent exists.
     */
    public boolean add(CellNode node, long parentId)
    {
        CellNode cn = rootApp;

        if (parentId == -1 || parentId == cn.id) {
            if (cn.addNode(node)) {
                return true;
            }
        } else {
            CellNode parentNode = cn.getNode(parentId);
            if (parentNode != null) {
                return parentNode.addNode(node);
            }
        }        
        return false;
    }
    
    /**
     * Copies the cached applications into a new list
     * 
     * @return list of applications
     */
    public List<AppNode> getAppData() {
        // The copy is made under the cache lock, so callers can change the returned list without
        // touching the cache.
        ArrayList<AppNode> result;
        synchronized (mAppCache) {
            result = new ArrayList<AppNode>();
            Collection<AppNode> applications = mAppCache.values();
            for (AppNode app : applications) {
                result.add(app);
            }
        }
        return result;
    }

    public List<CellNode> getData()
    {
        // The lock covers only the getNodes call itself.
        synchronized (rootApp) {
            return rootApp.getNodes();
        }
    }
    
    /**
     * Lookup order is the PNG file, then IconCache, then the default icon. The file name must
     * match saveCachedIcon's: a true shortcut titled Mail for com.ex/.Main reads
     * "Mail.com.ex..Main.png", while any other node reads "com.ex..Main.png".
     */
    protected void loadCachedIcon(AppNode app)
    {
        if (app == null)
            return;
        
        StringBuilder fName = new StringBuilder();
        
        if (app instanceof ShortcutNode && ((ShortcutNode)app).trueShortcut) {
            fName.append(app.title);
            fName.append(".");
            fName.append(app.packageName);
            fName.append(".");
            fName.append(app.className);
            fName.append(".png");
        } else {
            fName.append(app.packageName);
            fName.append(".");
            fName.append(app.className);
            fName.append(".png");
        }
        
        String fileName = fName.toString();
        byte [] mImgData = mXMLFiler.readPrivateFile(fileName);
        if (mImgData != null) {
            // createFromStream gives null for undecodable bytes, which falls back to the default
            // icon.
            BitmapDrawable bm = (BitmapDrawable)BitmapDrawable.createFromStream(new ByteArrayInputStream(mImgData), "src");
            app.iconBitmap = (bm != null) ? bm.getBitmap() : mIconManager.getDefaultIcon();        
        } else {
            Bitmap bm = mIconManager.getIcon(app.comName, app.title);
            if (bm != null) {
                app.iconBitmap = bm;
                // Writing the fetched icon lets the next load read it from the file.
                saveCachedIcon(app);
            } else {
                app.iconBitmap = mIconManager.getDefaultIcon();
            }
        }
    }

    public void loadData() 
    {
        String fileName = APP_FILE_NAME;
        
        // The read and the parse both happen under the shared lock, so a concurrent saveData write
        // cannot interleave with them; a missing file leaves the tree unchanged.
        synchronized(AppLauncherModel.sFileLock) {
            if (mXMLFiler != null) {
                byte[] mData = mXMLFiler.readPrivateFile(fileName);
                if (mData != null) {

                    ByteArrayOutputStream stOut = new ByteArrayOutputStream();
                    stOut.write(mData, 0, mData.length);

                    String xmlData;
                    try {
                        xmlData = StringUtils.getFromByteBuffer(mData, CHARSET);
                        if (xmlData != null && xmlData.length() != 0) {
                            // readDataFromXml returns null when the XML itself is broken, and
                            // setData ignores null, so a broken file keeps the previous tree.
                            setData(readDataFromXml(xmlData));
                        }        
                        
                    } catch (UnsupportedEncodingException e) {
                        // android hasn't this encoding!
                    }
                    
                }            
            }    
        }
        // Marked valid whether or not anything was loaded.
        mIsAppDataValid = true;
    }

    /**
     * Parsing xml information about shortcuts
     * 
     * @return list of shortcuts
     */
    protected List<CellNode> readDataFromXml(String XML) {
        ArrayList<CellNode> al = null;

        // Get a XmlPullParser
        XmlPullParser parser = Xml.newPullParser();
        try {
            parser.setInput(new StringReader(XML));

            int eventType = parser.getEventType();

            boolean done = false;
            ShortcutNode curApp = null;
            while (eventType != XmlPullParser.END_DOCUMENT && !done) {
                switch (eventType) {
                case XmlPullParser.START_DOCUMENT:
                    // Create an empty list to hold the nodes
                    al = new ArrayList<CellNode>();
                    break;

                case XmlPullParser.START_TAG:
                    String currTagName = parser.getName();
                    if (currTagName.equalsIgnoreCase(APPS_TAG)) {
                        // Get number of included items - optimization hint
                        int count = Integer.valueOf(parser.getAttributeValue(
                                null, NUMBER_ATT));
                        if (count > 0 && count < MAX_CACHE_SIZE) {
                            // Ensure the list has enough capacity
                            al.ensureCapacity(count);
                        }
                    } else {
                        if (currTagName.equalsIgnoreCase(APP_TAG)) {
                            // Create a new app. A malformed entry is skipped and one whose icon
                            // fails keeps the default icon, so the other entries still load.
                            curApp = null;
                            try {
                                curApp = (ShortcutNode) ShortcutNode.deserialize(parser);
                                loadCachedIcon(curApp);
                            } catch (Exception e) {
                                // curApp is non-null only when deserializing succeeded and loading
                                // the icon failed.
                                if (curApp != null)
                                    curApp.iconBitmap = mIconManager.getDefaultIcon();
                            }
                        }
                    }
                    break;

                case XmlPullParser.END_TAG:
                    currTagName = parser.getName();
                    if (currTagName.equalsIgnoreCase(APP_TAG)) {
                        if (curApp != null) {
                            al.add(curApp);
                        }
                    } else {
                        if (currTagName.equalsIgnoreCase(APPS_TAG)) {
                            // Anything after the closing applications tag is ignored.
                            done = true;
                        }
                    }
                    break;

                default:
                    break;
                }

                // Get the next event
                eventType = parser.next();
            }

        } catch (Exception e) {
            return null;
        }

        // Return the list of parsed nodes
        return al;
    }
    
    public void remove(long id) {
        CellNode cn = rootApp;
        cn.removeNode(id);
    }
    
    /**
     * Saving application icon to the disk
     */
    protected void saveCachedIcon(AppNode app) 
    {
        // The default icon is never written as a per-app file, so loadCachedIcon keeps asking
        // IconCache for that app next time.
        if (app == null || 
                app.iconBitmap == null ||
                app.iconBitmap == mIconManager.getDefaultIcon())
            return;
        
        StringBuilder fName = new StringBuilder();
        
        // Same naming rule as loadCachedIcon, so a saved icon is found again on load.
        if (app instanceof ShortcutNode && ((ShortcutNode)app).trueShortcut) {
            fName.append(app.title);
            fName.append(".");
            fName.append(app.packageName);
            fName.append(".");
            fName.append(app.className);
            fName.append(".png");
        } else {
            fName.append(app.packageName);
            fName.append(".");
            fName.append(app.className);
            fName.append(".png");
        }
        
        String fileName = fName.toString();
        Bitmap img = app.iconBitmap;
        ByteArrayOutputStream stOut = new ByteArrayOutputStream();
        // The quality value is ignored for lossless PNG.
        img.compress(Bitmap.CompressFormat.PNG, 100, stOut);
        byte[] b = stOut.toByteArray();
        mXMLFiler.writePrivateFile(fileName, b);
    }

    /**
     * The XML is built, and icons are written, outside the file lock; only the write of the data
     * file is locked. If a non-empty tree yields "", the file is left untouched and false is
     * returned; otherwise returns true whenever a filer exists. An empty tree yields "", which
     * still overwrites the file.
     */
    public boolean saveData() {
        String fileName = APP_FILE_NAME;
        
        boolean result = false;
        if (mXMLFiler != null) {
            List<CellNode> cells = getData();
            String PormoplaXML = this.writeDataToXml(cells);
            // An empty result for a non-empty tree means serialization threw, so the existing file
            // is kept.
            if (PormoplaXML.length() == 0 && cells != null && !cells.isEmpty()) {
                return false;
            }
            try {
                synchronized(AppLauncherModel.sFileLock) {
                    mXMLFiler.writePrivateFile(fileName, PormoplaXML.getBytes(CHARSET));
                }        
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            result = true;
        }
        return result;
    }
    
    public void setData(List<CellNode> library) 
    {
        // A null list, as from a failed parse, leaves the current tree as it is.
        if (library == null)
            return;
        
        CellNode root = rootApp;
        root.clear();
        mIdConvertor.clear();
        
        // The first pass maps every entry before any parent lookup, so a child can appear before
        // its parent in the list.
        for (CellNode node : library) {
            mIdConvertor.put(node.prevId, node.id);
        }

        // Example: entries with prevId 7 (parent -1) and prevId 9 (parent 7), where node 7 now has
        // id 12, map 7 to 12, so node 9 is added under 12. A child whose parent's saved id is not
        // in the list is dropped.
        for (CellNode node : library) {
            if (node.getParentId() == -1) {
                root.addNode(node);
            } else {
                Long newParent = mIdConvertor.get(node.getParentId());
                if (newParent != null) {
                    root.addNode(node, newParent);
                }
            }
        }
    }
    
    /**
     * Same layout as writeDataToXml but writes no icons. A null or empty list gives "", and so
     * does any exception.
     */
    protected String writeAppDataToXml(List<AppNode> namespaces) {
        if (namespaces == null || namespaces.size() == 0)
            return "";

        // Get a serialiser
        XmlSerializer serializer = Xml.newSerializer();

        ByteArrayOutputStream stOut = new ByteArrayOutputStream();

        try {
            serializer.setOutput(stOut, CHARSET);
            serializer.startDocument(CHARSET, true);
            // <applications>
            serializer.startTag("", APPS_TAG);
            // The number attribute is the read-side capacity hint.
            serializer.attribute("", NUMBER_ATT, String.valueOf(namespaces.size()));
            // serialize all applications
            for (int i = 0; i < namespaces.size(); i++) {
                // get an application
                AppNode curApp = namespaces.get(i);
                // Add an app item
                serializer.startTag("", APP_TAG);
                // serialize it
                curApp.serialize(serializer);
                // close the app item
                serializer.endTag("", APP_TAG);
            }
            // </applications>
            serializer.endTag("", APPS_TAG);
            serializer.endDocument();
            // Let's give back what we got
            return stOut.toString(CHARSET);

        } catch (Exception e) {
            return "";
        }
    }
    
    /**
     * The number attribute counts only the top-level list entries. Each cell is cast to AppNode
     * for icon saving, and any exception in the loop yields "", with icons already written left on
     * disk.
     */
    protected String writeDataToXml(List<CellNode> namespaces) {
        if (namespaces == null || namespaces.size() == 0)
            return "";

        // Get a serialiser
        XmlSerializer serializer = Xml.newSerializer();

        ByteArrayOutputStream stOut = new ByteArrayOutputStream();

        try {
            serializer.setOutput(stOut, CHARSET);
            serializer.startDocument(CHARSET, true);
            // <applications>
            serializer.startTag("", APPS_TAG);
            serializer.attribute("", NUMBER_ATT, String.valueOf(namespaces.size()));
            // serialize all cells
            for (CellNode curApp : namespaces) {
                // Add a cell item
                serializer.startTag("", APP_TAG);
                curApp.serialize(serializer);
                saveCachedIcon((AppNode)curApp);
                // close the cell item
                serializer.endTag("", APP_TAG);
            }
            // </applications>
            serializer.endTag("", APPS_TAG);
            serializer.endDocument();
            // Let's give back what we got
            return stOut.toString(CHARSET);

        } catch (Exception e) {
            return "";
        }
    }
}
