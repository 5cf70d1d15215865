/*
 * Keeps three trees of launcher cells (apps, navigation, communication), chosen by a mode value,
 * and stores each in its own private UTF-16 XML file. loadData reads the file, parses it with
 * readDataFromXml and rebuilds the tree in setData. For the navigation and communication modes, a
 * missing or empty file is replaced by default shortcuts, which are saved at once. saveData writes
 * the root's nodes through writeDataToXml. Icons are kept as separate PNG files: they are loaded
 * while parsing and written while serializing. Reads and writes of the XML files are serialized on
 * the static sFileLock.
 */
package com.valnozo.core.applauncher;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.Xml;

import com.valnozo.core.R;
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
import java.util.HashMap;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

public class AppLauncherModel {    
    /**
     * One cache file per mode; loadData and saveData use the same mode-to-name mapping, so each
     * mode reads back what it wrote.
     */
    public static final String COMM_FILE_NAME = "comm_cache.xml";
    public static final String NAVI_FILE_NAME = "navi_cache.xml";
    public static final String APP_FILE_NAME = "app_cache.xml";
    protected static final String CACHE_FILE_NAME = "observer_cache.xml";
    protected static final String APP_TAG = "app";
    protected static final String APPS_TAG = "applications";
    protected static final String NUMBER_ATT = "number";

    /**
     * Used both to decode the file bytes and for the serializer's output, so the read and write
     * sides agree.
     */
    protected static final String CHARSET = "UTF-16";
    /**
     * Bounds only the capacity hint taken from the number attribute; it does not limit how many
     * entries a file may hold.
     */
    private static final int MAX_CACHE_SIZE = 1024; 
    
    //original source data
    private final HashMap<ComponentName, AppNode> mAppCache = new HashMap<ComponentName, AppNode>(); 
    private final HashMap<Long, AppNode> mIdCache = new HashMap<Long, AppNode>();
    /**
     * Maps each node's prevId to its current id. setData refills it to reconnect children to their
     * folders.
     */
    private final HashMap<Long, Long> mIdConvertor = new HashMap<Long, Long>(50);
    
    //resource lists
    private final HashMap<ComponentName, HashMap<Long, AppNode>> mAppsCache = new HashMap<ComponentName, HashMap<Long, AppNode>>();
    private final HashMap<ComponentName, HashMap<Long, AppNode>> mCommCache = new HashMap<ComponentName, HashMap<Long, AppNode>>();
    private final HashMap<ComponentName, HashMap<Long, AppNode>> mNaviCache = new HashMap<ComponentName, HashMap<Long, AppNode>>();
    
    //management
    protected Context mContext = null;
    /**
     * Set after every loadData call, whether the data came from the file, the defaults or neither.
     */
    protected boolean mIsAppDataValid = false;
    
    protected XMLFiler mXMLFiler = null;
    protected IconCache mIconManager = null;
    protected PackageManager mPackageManager = null;
    
    private final CellNode rootApp = new CellNode(36);
    private final CellNode rootNavi = new CellNode(36);
    private final CellNode rootComm = new CellNode(36);
    
    public static final int MODE_APPS = 0;
    public static final int MODE_NAVI = 1;
    public static final int MODE_COMM = 2;    
    
    /**
     * Static and used only as a monitor, so all model instances take turns on the cache files.
     */
    public static final Object[] sFileLock = new Object[0];    
    
    public AppLauncherModel(Context context, IconCache iconCache, PackageManager pm) {
        mContext = context;
        mXMLFiler = new XMLFiler(mContext);
        mIconManager = iconCache;
        mPackageManager = pm;
    }

    /**
     * Any mode other than MODE_COMM or MODE_NAVI selects the apps tree.
     */
    public CellNode getRoot(int mode) {
        return mode == MODE_COMM ? rootComm : (mode == MODE_NAVI ? rootNavi : rootApp);
    }
        
    public void loadData(int mode) {
        String fileName;
        boolean useDefaults = true;
        // Mode 5, for example, maps to the apps file, as in getRoot.
        fileName = mode == MODE_COMM ? COMM_FILE_NAME : (mode == MODE_NAVI ? NAVI_FILE_NAME : APP_FILE_NAME);
        byte[] input = null;
        if(mXMLFiler != null) {
            synchronized(sFileLock) {
                input = mXMLFiler.readPrivateFile(fileName);
                // A missing file leaves useDefaults set.
                if(input != null) {
                    try {
                        String decoded = StringUtils.getFromByteBuffer(input, CHARSET);
                        if(decoded != null && decoded.length() != 0) {                        
                            // Once the decoded text is non-empty, defaults are skipped even if
                            // parsing returns null. In that case setData ignores the null and the
                            // tree is left as it was.
                            setData(mode, readDataFromXml(decoded));
                            useDefaults = false;
                        }
                    } catch (UnsupportedEncodingException e) {
                        //use default data
                    }
                }
            }
        }
        
        // The apps mode has no defaults and stays empty when nothing was loaded.
        if(useDefaults) {
            if(mode == MODE_COMM) {
                setCommDefault();
            } else if(mode == MODE_NAVI) {
                setNaviDefault();
            }
        }
        
        mIsAppDataValid = true;
    }
    
    
    /**
     * An id of -1, or the root's own id, adds at top level. Otherwise root.getNode looks up the
     * folder. Returns false when no such folder exists or addNode refuses the cell.
     */
    public boolean add(int mode, CellNode appInfo, long id) {
        CellNode root = mode == MODE_COMM ? rootComm : (mode == MODE_NAVI ? rootNavi : rootApp);
        
        if(id == -1 || id == root.id) {
            if(root.addNode(appInfo)) {
                return true;
            }
        } else {
            CellNode folder = root.getNode(id);
            if(folder != null) {
                if(folder.addNode(appInfo)) {
                    return true;
                }
            }
        }
        return false;
    }
    
    public void remove(int mode, long id) {
        (mode == MODE_COMM ? rootComm : (mode == MODE_NAVI ? rootNavi : rootApp)).removeNode(id);
    }    
    
    /**
     * Pull-parses the file format. The list is created at START_DOCUMENT, and each app start tag
     * is deserialized and given an icon. The node is added at its end tag, and the loop stops at
     * the closing applications tag. Any exception makes the result null, including a missing
     * number attribute, where Integer.valueOf(null) throws NumberFormatException.
     */
    protected List<CellNode> readDataFromXml(String data) {
        XmlPullParser parser = Xml.newPullParser();

        ArrayList<CellNode> apps = null;
        ShortcutNode app = null;
        boolean done = false;
        try {
            parser.setInput(new StringReader(data));

            for(int eventType = parser.getEventType(); 
                    eventType != XmlPullParser.END_DOCUMENT && !done; 
                    eventType = parser.next()) {
                switch (eventType) {
                case XmlPullParser.START_DOCUMENT:
                    apps = new ArrayList<CellNode>();
                    break;
                case XmlPullParser.START_TAG:
                    String tag = parser.getName();
                    if (tag.equalsIgnoreCase(APPS_TAG)) {
                        int capacity = Integer.valueOf(parser.getAttributeValue(null, NUMBER_ATT));
                        // A hint only: number="20" reserves room for 20, while 0 or any value from
                        // 1024 up is skipped.
                        if (capacity > 0 && capacity < MAX_CACHE_SIZE)
                            apps.ensureCapacity(capacity);
                    } else if (tag.equalsIgnoreCase(APP_TAG)) {
                        app = (ShortcutNode)ShortcutNode.deserialize(parser);
                        loadCachedIcon(app);
                    }
                    break;
                case XmlPullParser.END_TAG:
                    tag = parser.getName();
                    // Requires an app parsed from a start tag.
                    if (tag.equalsIgnoreCase(APP_TAG) && app != null) {
                        apps.add(app);
                    } else if (tag.equalsIgnoreCase(APPS_TAG)) {
                        done = true;
                    }
                    break;
                }
            }
        } catch (Exception e) {
            apps = null;
        }
        return apps;
    }
    
    /**
     * Returns false with no filer, or when serialization gave empty text for a non-empty list. An
     * empty tree writes an empty string, which loadData treats like a missing file. An encoding
     * failure is printed and still returns true.
     */
    public boolean saveData(int mode) {
        String fileName;
        
        fileName = mode == MODE_COMM ? COMM_FILE_NAME : (mode == MODE_NAVI ? NAVI_FILE_NAME : APP_FILE_NAME);
        
        if(mXMLFiler != null) {
            List<CellNode> nodes = getData(mode);
            String data = writeDataToXml(nodes);
            if(data.length() == 0 && nodes != null && nodes.size() != 0) return false;
            byte[] output;
            try {
                synchronized(sFileLock) {
                    output = data.getBytes(CHARSET);
                    mXMLFiler.writePrivateFile(fileName, output);
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            return true;
        }
        return false;
    }
    
    
    public List<CellNode> getData(int mode) {
        CellNode root = mode == MODE_COMM ? rootComm : (mode == MODE_NAVI ? rootNavi : rootApp);
        // Reads under the root's monitor so the list is taken while no other holder of that lock
        // changes the tree.
        synchronized(root) {
            return root.getNodes();
        }
    }
    
    /**
     * Set a new data to the model from given List.
     * @param apps to set
     */
    public void setData(int mode, List<CellNode> apps) {
        // A null list, such as a failed parse, leaves the current tree untouched.
        if(apps == null) return;
        
        CellNode root = mode == MODE_COMM ? rootComm : (mode == MODE_NAVI ? rootNavi : rootApp);

        // The tree is emptied before reinsertion, so nodes from an earlier load never mix with the
        // new ones.
        root.clear();
        
        //clear conversion table
        mIdConvertor.clear();        
        //fill old->new convertor table
        for(CellNode app : apps) {
            // The whole table is filled before any insertion, so a child listed before its folder
            // still resolves. For example, a folder with prevId 7 and id 12 gives 7 -> 12, and a
            // child whose parent id is 7 is added under 12. A child whose parent id is not in the
            // table is dropped.
            mIdConvertor.put(app.prevId, app.id);
        }
        
        //add nodes
        for(CellNode app : apps) {
            //If no parents - add to the root
            if(app.getParentId() == -1) {
                root.addNode(app);
            } else {
                //get the folder with converted ID
                Long folderId = mIdConvertor.get(app.getParentId());
                if(folderId != null)
                    root.addNode(app, folderId);
            }            
        }
    }
    
    /**
     * Writes <applications number="N"> with one app element per node, and saves each node's icon
     * file as a side effect. Any exception empties the whole result, including a node that fails
     * the cast to AppNode.
     */
    protected String writeDataToXml(List<CellNode> appList) {
        if(appList == null || appList.size() == 0) return "";
        
        XmlSerializer serializer = Xml.newSerializer();
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

        try {
            serializer.setOutput(byteArrayOutputStream, CHARSET);
            serializer.startDocument(CHARSET, true);
            serializer.startTag("", APPS_TAG);
            serializer.attribute("", NUMBER_ATT, String.valueOf(appList.size()));
            for (CellNode app : appList) {
                serializer.startTag("", APP_TAG);
                app.serialize(serializer);
                saveCachedIcon((AppNode)app);
                serializer.endTag("", APP_TAG);
            }
            serializer.endTag("", APPS_TAG);
            serializer.endDocument();

            return byteArrayOutputStream.toString(CHARSET);
        } catch (Exception e) {
        }

        return "";
    }    

    /**
     * Same format as writeDataToXml for AppNode lists, but no icon files are written.
     */
    protected String writeAppDataToXml(List<AppNode> appList) {
        if(appList == null || appList.size() == 0) return "";
        
        XmlSerializer serializer = Xml.newSerializer();
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

        try {
            serializer.setOutput(byteArrayOutputStream, CHARSET);
            serializer.startDocument(CHARSET, true);
            serializer.startTag("", APPS_TAG);
            serializer.attribute("", NUMBER_ATT, String.valueOf(appList.size()));
            for (int i=0; i < appList.size(); i++) {
                AppNode app = appList.get(i);
                serializer.startTag("", APP_TAG);
                app.serialize(serializer);
                serializer.endTag("", APP_TAG);
            }
            serializer.endTag("", APPS_TAG);
            serializer.endDocument();

            return byteArrayOutputStream.toString(CHARSET);
        } catch (Exception e) {
        }

        return "";
    }    
    
    /**
     * Looks for the icon in three places: the file named with the id, then the file named without
     * it, then the icon cache. A file that does not decode to a bitmap gives the default icon. For
     * cells that are not true shortcuts, both names are the same, so the second lookup repeats the
     * first.
     */
    protected void loadCachedIcon(AppNode app) {
        if(app != null) {
            String filename = buildIconName(app, true);
            byte[] data = mXMLFiler.readPrivateFile(filename);
            if(data != null) {
                ByteArrayInputStream is = new ByteArrayInputStream(data);
                BitmapDrawable d = (BitmapDrawable)BitmapDrawable.createFromStream(is, "src");
                app.iconBitmap = d != null ? d.getBitmap() : mIconManager.getDefaultIcon();
            } else {
                //load icon from cache by name without id
                filename = buildIconName(app, false);
                data = mXMLFiler.readPrivateFile(filename);
                if(data != null) {
                    //load icon to cell
                    ByteArrayInputStream is = new ByteArrayInputStream(data);
                    BitmapDrawable d = (BitmapDrawable)BitmapDrawable.createFromStream(is, "src");
                    app.iconBitmap = d != null ? d.getBitmap() : mIconManager.getDefaultIcon();
                    //rename icon name
                    mXMLFiler.renameAppFile(filename, buildIconName(app, true));
                } else {
                    Bitmap icon = mIconManager.getIcon(app.comName, app.title);
                    if(icon != null) {
                        app.iconBitmap = icon;
                        // Stored as a file so later loads skip the icon cache.
                        saveCachedIcon(app);
                    } else {
                        app.iconBitmap = mIconManager.getDefaultIcon();
                    }
                }
            }
        }
    }
    
    protected void saveCachedIcon(AppNode app) {
        // The default icon is never stored, so each app without its own icon keeps falling back to
        // the icon cache.
        if(app == null || app.iconBitmap == null || app.iconBitmap == mIconManager.getDefaultIcon()) return;
        String filename = buildIconName(app, true);
        byte[] data;
        Bitmap bmp = app.iconBitmap;                
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value of 100 has no effect on the bytes.
        bmp.compress(Bitmap.CompressFormat.PNG, 100, os);
        data = os.toByteArray();
        mXMLFiler.writePrivateFile(filename, data);                        
    }
    
    /**
     * A true shortcut with title "Maps", package p, class c and prevId 5 gives "Maps.p.c.5.png",
     * or "Maps.p.c.png" without the id. Any other cell gives "p.c.png" whatever addId says.
     */
    private String buildIconName(AppNode app, boolean addId) {
        StringBuilder sb = new StringBuilder();
        if(app instanceof ShortcutNode && ((ShortcutNode)app).trueShortcut) {
            sb.append(app.title);
            sb.append(".");
            sb.append(app.packageName);
            sb.append(".");
            sb.append(app.className);
            if(addId) {
                sb.append(".");
                sb.append(Long.toString(app.prevId));
            }
            sb.append(".png");
        } else {
            sb.append(app.packageName);
            sb.append(".");
            sb.append(app.className);        
            sb.append(".png");
        }
        return sb.toString();        
    }

    /**
     * Up to four shortcuts are added: dial, call log, contacts and voice dialer. Each is added
     * only when createAppShortcut returns a node. The result is then saved so the next load reads
     * it from the file.
     */
    private void setCommDefault() {
        ShortcutNode node = null;
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_DIAL);
        intent.setClassName("com.android.contacts", "com.android.contacts.DialtactsActivity");
        intent.setType("vnd.android.cursor.item/phone");
        node = ((AppLauncherActivity)mContext).createAppShortcut(intent, 0);
        if(node != null){
            rootComm.addNode(node);
        }
        
        intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setClassName("com.android.contacts", "com.android.contacts.DialtactsActivity");
        intent.setType("vnd.android.cursor.dir/calls");
        node = ((AppLauncherActivity)mContext).createAppShortcut(intent, 0);
        if(node != null){
            // The call log shortcut is retitled with a string resource.
            node.title = mContext.getResources().getString(R.string.recentCallsIconLabel);
            rootComm.addNode(node);
        }

        intent = new Intent();
        intent.setAction(Intent.ACTION_MAIN);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setClassName("com.android.contacts", "com.android.contacts.DialtactsContactsEntryActivity");
        node = ((AppLauncherActivity)mContext).createAppShortcut(intent, 0);
        if(node != null){
            rootComm.addNode(node);
        }

        intent = new Intent();
        intent.setAction(Intent.ACTION_MAIN);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setClassName("com.android.voicedialer", "com.android.voicedialer.VoiceDialerActivity");
        node = ((AppLauncherActivity)mContext).createAppShortcut(intent, 0);
        if(node != null){
            rootComm.addNode(node);
        }
        
        saveData(MODE_COMM);
    }
    
    /**
     * Uses the one-argument createAppShortcut, unlike setCommDefault. Adds the two map entries
     * that resolve and then saves them.
     */
    private void setNaviDefault() {
        CellNode node = null;
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_MAIN);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
        node = ((AppLauncherActivity)mContext).createAppShortcut(intent);
        if(node != null){
            rootNavi.addNode(node);
        }
        
        intent = new Intent();
        intent.setAction(Intent.ACTION_MAIN);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setClassName("com.google.android.apps.maps", "com.google.android.maps.driveabout.app.DestinationActivity");
        node = ((AppLauncherActivity)mContext).createAppShortcut(intent);
        if(node != null){
            rootNavi.addNode(node);
        }
        
        saveData(MODE_NAVI);
    }    
}
