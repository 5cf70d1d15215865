/*
 * An application cell that holds a package, class, action, version and icon, and starts that
 * activity through an explicit Intent. serialize appends its own attributes after the CellNode
 * header, and deserialize reads the same header plus these attributes, storing the saved id as
 * prevId so AppStore can relink parents. checkAndUpdate takes the icon from a newer version, and
 * compareNode orders nodes by title.
 */
package com.valnozo.core.appservices;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ComponentInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.Toast;

import com.valnozo.core.R;
import com.valnozo.lib.util.ApiFeatures;
import com.valnozo.toolcore.events.AppStartEvent;

import java.text.Collator;

import org.greenrobot.eventbus.EventBus;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

public class AppNode extends CellNode {

    /**
     * Toast texts shown by execute when a launch fails.
     */
    public static final String CANNOT_TO_START = "Unable to launch application";
    public static final String SECURITY_FAULT = "Security exception during application launch";
    public static final String GENERAL_ERROR = "General error during application launch";

    protected static final String PACKAGE_ATT = "package";
    protected static final String CLASS_ATT = "class";
    protected static final String ACTION_ATT = "action";
    protected static final String VERSION_ATT = "version";

    /**
     * Replaced by the saved value in deserialize.
     */
    public String action = "android.intent.action.MAIN";

    /**
     * When set, execute passes it as the intent's MIME type.
     */
    public String mMimeType = null; 

    public String packageName;
    public String className;
    public int versionCode;

    public static final String CELL_TYPE = "app";

    /**
     * Built from package and class in every constructor; ComponentName throws NullPointerException
     * if either is null.
     */
    public final ComponentName comName;

    /**
     * Built by setActivity with the launcher category; execute builds its own local intent
     * instead.
     */
    Intent intent = null;

    /** Standard constructor */
    public AppNode(String pack, String claz, String title, int vcode, boolean fixed){
        // Title and fixed flag go to CellNode; the stored intent is created with new-task and
        // reset-if-needed flags.
        super(fixed, title);
        packageName = pack;
        className = claz;
        comName = new ComponentName(packageName, className);
        versionCode = vcode;
        setActivity(new ComponentName(packageName, className),
                Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        mCellType = CELL_TYPE;
    }

    /**
     * The title comes from the resolved label. The component is the activity, or the service when
     * there is no activity, and the version is 0 if the package lookup throws.
     */
    public AppNode(PackageManager pm, ResolveInfo info, Bitmap icon, String action) {
        this.action = action;
        title = info.loadLabel(pm).toString();
        ComponentInfo componentInfo = info.activityInfo;
        if (componentInfo == null) {
            componentInfo = info.serviceInfo;
        }
        if (title == null && componentInfo != null) {
            title = info.activityInfo.name;
        }

        iconBitmap = icon;

        packageName = componentInfo.applicationInfo.packageName;
        className = componentInfo.name;
        comName = new ComponentName(packageName, className);

        try {
            versionCode = pm.getPackageInfo(packageName, 0).versionCode;
        } catch (Exception e) {
            versionCode = 0;
        }
        setActivity(new ComponentName(packageName, className),
                Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

        mCellType = CELL_TYPE;
    }
    
    /**
     * Placeholder component "com.valnozo"/"shortcut"; no launch intent is built here.
     */
    public AppNode(String name) {
        // No icon is set here, unlike the two-argument form.
        title = name;
        packageName = "com.valnozo";
        className = "shortcut";
        comName = new ComponentName(packageName, className);
        mCellType = CELL_TYPE;
    }
    
    public AppNode(String title, Bitmap icon) {
        this.title = title;
        iconBitmap = icon;
        packageName = "com.valnozo";
        className = "shortcut";
        comName = new ComponentName(packageName, className);
        mCellType = CELL_TYPE;
    }

    /**
     * Sizes are compared first, then every pixel, stopping at the first difference; two equal
     * 48x48 icons take 2304 getPixel pairs.
     */
    private boolean compareBitmap(Bitmap b1, Bitmap b2) {
        int width = b1.getWidth();
        int height = b1.getHeight();

        if (width != b2.getWidth() || height != b2.getHeight()) {
            return false;
        }

        for (int i = 0; i < width; i++)
            for (int j = 0; j < height; j++) {
                if (b1.getPixel(i, j) != b2.getPixel(i, j)) {
                    return false;
                }
            }
        return true;
    }

    /**
     * Deserialise application item
     * 
     * @param parser
     *            data holder
     * @return restored node
     */
    public static CellNode deserialize(XmlPullParser parser) {
        String title = parser.getAttributeValue(null, "name");
        parser.getAttributeValue(null, "type");
        boolean fixed = parser.getAttributeValue(null, "fixed").equals("true");
        parser.getAttributeValue(null, "icon");
        Long.valueOf(parser.getAttributeValue(null, "parent"));
        long id = Long.valueOf(parser.getAttributeValue(null, "id"));
        int maxchild = Integer.valueOf(parser.getAttributeValue(null, "maxchild"));
        boolean selected = parser.getAttributeValue(null, "sel").equals("true");

        String action = parser.getAttributeValue(null, ACTION_ATT);
        String pack = parser.getAttributeValue(null, PACKAGE_ATT);
        String claz = parser.getAttributeValue(null, CLASS_ATT);
        String vs = parser.getAttributeValue(null, VERSION_ATT);
        int version = 0;
        if (vs != null) {
            version = Integer.valueOf(vs);
        }

        // A missing package or class makes the ComponentName constructor throw.
        AppNode app = new AppNode(pack, claz, title, version, fixed);
        app.action = action;
        app.leavesNumber = maxchild;
        app.prevId = id;
        app.selected = selected;

        return app;
    }

    /**
     * Acts only when the other node's version is higher. For example, with 3 versus 5 the version
     * becomes 5, and if the pixels differ the old bitmap is returned and the new one adopted.
     * Otherwise null is returned and the icon is kept.
     */
    public Bitmap checkAndUpdate(AppNode check) {
        Bitmap res = null;
        if (check.versionCode > versionCode) {
            versionCode = check.versionCode;
            if (!compareBitmap(iconBitmap, check.iconBitmap)) {
                res = iconBitmap;
                iconBitmap = check.iconBitmap;
            }
        }
        return res;
    }
    
    /**
     * Compares two nodes.
     * 
     * @param to
     *            node to compare with
     * @return result of comparison
     */
    public int compareNode(AppNode to) {
        // Uses the default locale's collation, so ordering follows locale rules rather than raw
        // character codes.
        Collator c = Collator.getInstance();
        return c.compare(title, to.title);
    }

    @Override
    public boolean execute(Context context, View view) {
        Intent intent = new Intent();
        if (context == null || intent == null)
            return true;
        intent.setClassName(packageName, className);
        intent.setAction(action);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (mMimeType != null) {
            intent.setType(mMimeType);
        }
        try {
            context.startActivity(intent);
            EventBus.getDefault().post(new AppStartEvent(packageName));
            if (context instanceof Activity) {
                ApiFeatures.getInstance().getAdapter().overridePendingTransition((Activity) context, R.anim.zoom_enter, R.anim.zoom_exit);
            }
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(context, CANNOT_TO_START, Toast.LENGTH_SHORT).show();
        } catch (SecurityException se) {
            Toast.makeText(context, SECURITY_FAULT, Toast.LENGTH_SHORT).show();

        } catch (Exception e) {
            Toast.makeText(context, GENERAL_ERROR, Toast.LENGTH_SHORT).show();
        }

        return true;
    }

    @Override
    public boolean serialize(XmlSerializer serializer) throws Exception {
        // Save header
        super.serialize(serializer);
        // Save data
        serializer.attribute("", ACTION_ATT, action);
        if (packageName != null && className != null && packageName.length() > 0
                && className.length() > 0) {
            serializer.attribute("", PACKAGE_ATT, packageName);
            serializer.attribute("", CLASS_ATT, className);
        }
        if (versionCode > 0) {
            serializer.attribute("", VERSION_ATT, String.valueOf(versionCode));
        }

        return true;
    }

    /**
     * Replaces any earlier intent with a MAIN launcher intent for the given component.
     */
    final void setActivity(ComponentName className, int launchFlags) {
        intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setComponent(className);
        intent.setFlags(launchFlags);
    }

}
