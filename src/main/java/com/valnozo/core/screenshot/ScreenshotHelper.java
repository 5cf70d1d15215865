/*
 * Captures the current activity's content view into a JPEG named from the current time, inside a
 * cache folder on external storage. It then hands the image on in one of two ways. save opens
 * PathActivity to move it. send asks for an email address, remembers it in default shared
 * preferences and opens a share chooser with the file attached. The cropping constructor clears
 * the cache folder and takes the shot at once. The one-argument constructor leaves mCacheDir and
 * mFile null, so callers should check isTaked before save or send.
 */
package com.valnozo.core.screenshot;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.valnozo.core.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Locale;



public class ScreenshotHelper {
    
    private Context mContext = null;
    /**
     * Set only when external storage is mounted; without it takeShot returns null.
     */
    private File mCacheDir = null;
    /**
     * The captured JPEG; null when no shot was taken or writing it failed.
     */
    private File mFile = null;
    public static final String PREFS_LAST_SCREENSHOT_EMAIL = "PREFS_LAST_SCREENSHOT_EMAIL";
    
    /**
     * Each field except the year is padded to two digits, e.g. month 3 and second 7 become "03"
     * and "07".
     */
    private static final String nameFormat = "%d-%02d-%02d-%02d-%02d-%02d-screen";
    
    // Non cached
    public ScreenshotHelper(Context context) {
		super();
		mContext = context;
	}

    public ScreenshotHelper(Context context, Rect cropRect) {
        super();
        mContext = context;
        String state = Environment.getExternalStorageState();
        if (state.equals(Environment.MEDIA_MOUNTED)) {
            mCacheDir = new File(Environment.getExternalStorageDirectory() + "/valnozo/cache");
            // Clearing before the shot leaves the new image as the only file directly inside the
            // folder; deletion results are ignored.
            clearCacheDir();
            mFile = takeShot(cropRect);
        }
    }
    
    protected void clearCacheDir() {
        if (mCacheDir != null) {
            File[] files = mCacheDir.listFiles();
            if (files != null) {
                for (int i = 0; i < files.length; i++)
                    files[i].delete();
            }
        }
    }
    
    public boolean isTaked() {
        return mFile != null; 
    }
    
    /**
     * Calendar.MONTH counts from zero, hence the +1. Names resolve to whole seconds, so two shots
     * in the same second share a name and the later write replaces the earlier file.
     */
    protected String makeNameFromTime(long time) {
        
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(time);
        return String.format(Locale.getDefault(), nameFormat, 
                c.get(Calendar.YEAR),
                c.get(Calendar.MONTH) + 1,
                c.get(Calendar.DAY_OF_MONTH),
                c.get(Calendar.HOUR_OF_DAY),
                c.get(Calendar.MINUTE),
                c.get(Calendar.SECOND)
                );
    }
    
    /**
     * Stores the address before the optional send so the next dialog is prefilled even if no app
     * handles the share.
     */
    protected void onClickSendOk(String addr, boolean sendEmail) {
        if (addr == null || TextUtils.isEmpty(addr)) return; 
        
        SharedPreferences prf = PreferenceManager.getDefaultSharedPreferences(mContext);
        if (prf != null) {
            SharedPreferences.Editor e = prf.edit();
            e.putString(PREFS_LAST_SCREENSHOT_EMAIL, addr);
            e.commit();
        }
        
        if (sendEmail) sendEmailIntent(addr);
    }
    
    /**
     * Needs a taken shot: mFile is dereferenced without a check.
     */
    public void save() {
        
        Intent intent = new Intent(mContext, PathActivity.class);
        intent.putExtra(PathActivity.INTENT_PATH, mFile.getAbsolutePath());
        mContext.startActivity(intent);
        
    }
    
    /**
     * Writes JPEG at quality 90 and returns compress's own result; the finally block closes the
     * stream even when compress or flush throws.
     */
    protected boolean saveBitmap(File file, Bitmap b) throws FileNotFoundException, IOException {
        boolean ret = false;
        FileOutputStream f = new FileOutputStream(file);
        if (f != null) {
            try {
                ret = b.compress(Bitmap.CompressFormat.JPEG, 90, f);
                f.flush();
            } finally {
                f.close();
            }
        }
        return ret;
    }
    
    public void send() {
        SharedPreferences prf = PreferenceManager.getDefaultSharedPreferences(mContext);
        AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
        alert.setTitle(R.string.sending_chooser_header);

        final EditText editText = new EditText(mContext);
        editText.setHint(R.string.enter_email);
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        if (prf != null) {
            editText.setText(prf.getString(PREFS_LAST_SCREENSHOT_EMAIL, ""));
        }
        alert.setView(editText);

        alert.setPositiveButton(R.string.ok_action, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int whichButton) {
            if (editText.getText() != null)
               onClickSendOk(editText.getText().toString(), true);
          }
        });

        alert.setNegativeButton(R.string.cancel, null);
        alert.show();
    }
    
    /**
     * The file is made readable by all users so the receiving app can open it through the file
     * URI.
     */
    protected void sendEmailIntent(String email) {
        Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
        sharingIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { email });
        sharingIntent.setType("image/jpeg");
        mFile.setReadable(true, false);
        sharingIntent.putExtra(android.content.Intent.EXTRA_STREAM, Uri.parse("file://" +mFile.getAbsolutePath()));
        
        mContext.startActivity(Intent.createChooser(sharingIntent, mContext.getString(R.string.sending_chooser_header)));
    }
    
    /**
     * Returns null when there is no cache folder, the context is not an Activity, the drawing
     * cache is empty, the name is empty or writing fails.
     */
    protected File takeShot(Rect cropRect) {
        
        if (mCacheDir == null) return null;
        
        Activity a = null;
        try {
            a = (Activity) mContext;
        } catch (ClassCastException e) {
            return null;
        }
        
        Bitmap b = null;
        View contentView = a.findViewById(android.R.id.content);
        contentView.setDrawingCacheEnabled(true);
        contentView.buildDrawingCache(true);
        b = contentView.getDrawingCache();
        if (b != null)
        {
            // createBitmap copies the cached bitmap, which is released once caching is switched
            // off below; a crop rectangle must fit inside it, e.g. left plus width no greater than
            // the bitmap width, or createBitmap throws.
            if (cropRect == null) b = Bitmap.createBitmap(b);
            else b = Bitmap.createBitmap(b, cropRect.left, cropRect.top, cropRect.width(), cropRect.height());
        }
        
        contentView.setDrawingCacheEnabled(false);

        
        if (b == null) return null;
        
        
        File ret = null;
        try {
            String name = makeNameFromTime(System.currentTimeMillis());
            if (TextUtils.isEmpty(name)) return null;
            
            ret = new File(mCacheDir, name + ".jpg");
            File parent = ret.getParentFile();
            // Creates the cache folder on first use; the result of mkdirs is not checked, so a
            // failure shows up as a write exception.
            if (parent != null && !parent.exists()) parent.mkdirs();
            
            boolean saved = saveBitmap(ret, b);
            if (!saved) ret = null;
            
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            ret = null;
        } catch (IOException e) {
            e.printStackTrace();
            ret =  null;
        }
        return ret;
        
    }
}
