/*
 * Lets the user pick a directory for a captured JPEG, whose path arrives in the intent extra, and
 * moves the file there under a name they type. onCreate reads that path and picks a starting
 * directory: the last one saved in default shared preferences, else the external storage root,
 * else "/". It then lists the subdirectories through readDir. Tapping an entry descends and back
 * climbs, both by changing mPath, which readDir shows and move writes into. OK opens a name dialog
 * whose confirmation moves the file, stores mPath on success and closes; cancel deletes the file
 * and closes.
 */
package com.valnozo.core.screenshot;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.valnozo.core.R;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.Comparator;

/**
 * Implements the long-click listener so both buttons can show their content description as a
 * positioned toast.
 */
public class PathActivity extends Activity implements View.OnLongClickListener {
    
    /**
     * Intent extra key holding the absolute path of the file to move; ScreenshotHelper.save fills
     * it.
     */
    public static final String INTENT_PATH = "path";
    /**
     * Preference key for the last directory a file was saved into, used by onCreate as the next
     * starting directory.
     */
    private static final String PREFS_PATH = "path";

    private SharedPreferences mPrefs = null;
    private ArrayAdapter<String> mAdapter = null;
    private TextView mTitle = null;

    /**
     * Directory currently shown; list taps and back replace it, and readDir redisplays it.
     */
    private File mPath = null;
    /**
     * Source file from the intent; onCreate finishes at once when it is absent, so later methods
     * can treat it as set.
     */
    private File mFile = null;
    
    /**
     * Cuts at the last dot, e.g. "shot.v2.jpg" gives "shot.v2"; a name without a dot gives an
     * empty string, so the dialog field starts empty and shows its hint.
     */
    private String getNamePart(String name) {
        int pos = name.lastIndexOf(".");
        if (pos == -1) return "";
        return name.substring(0, pos);
    }
    
    /**
     * Copies mFile into mPath as name plus ".jpg" and then deletes the source; typing "shot" gives
     * "shot.jpg". Any I/O exception is logged and yields false, leaving the source where it was.
     */
    private boolean move(String name) {
        FileInputStream fis = null;
        FileOutputStream fos = null;
        try {
            File dest = new File(mPath, name + ".jpg");
            // The file already sits at the chosen place under the chosen name.
            if (dest.getCanonicalFile().equals(mFile.getCanonicalFile())) return true;
            fis = new FileInputStream(mFile);
            
            fos = new FileOutputStream(dest);
            FileChannel src = fis.getChannel();
            FileChannel dst = fos.getChannel();
            // Copies the whole source in one channel transfer, from position 0 for src.size()
            // bytes.
            src.transferTo(0, src.size(), dst);
            // Closed here before the source is deleted; the finally block covers paths where an
            // exception skipped these lines.
            fis.close();
            fos.close();
            
            mFile.delete();
            
            return true;
            
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            closeQuietly(fis);
            closeQuietly(fos);
        }
        
        return false;
    }
    
    /**
     * Ignores null and only logs close failures, so move's finally block can close both streams
     * without throwing.
     */
    private static void closeQuietly(Closeable c) {
        if (c == null) return;
        try {
            c.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Sets the title to the directory name. The root's name is empty, so there the title keeps its
     * previous text. Refills the adapter with subdirectory names only, sorted by String.compareTo,
     * which is case-sensitive: "Z" comes before "a".
     */
    private void readDir() {
        String s = mPath.getName();
        if (!TextUtils.isEmpty(s)) mTitle.setText(s);
        
        
        mAdapter.clear();
        // listFiles returns null when mPath cannot be listed, which leaves the list empty.
        File[] files = mPath.listFiles();
        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                if (files[i].isDirectory()) {
                    mAdapter.add(files[i].getName());
                }
            }
        }
        mAdapter.sort(new Comparator<String>() {
            @Override
            public int compare(String lhs, String rhs) {
                return (lhs.compareTo(rhs));
            }
        });
    }
    
    /**
     * Prefills the dialog with the current name minus its extension. With a non-empty entry, OK
     * moves the file, toasts the outcome, saves mPath only on success, and finishes in both cases.
     * An empty entry does nothing more, so the activity stays open.
     */
    private void setFileName() {
        

        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(R.string.saving_header);

        final EditText editText = new EditText(this);
        editText.setHint(R.string.enter_file_name);
        editText.setText(getNamePart(mFile.getName()));
        alert.setView(editText);

        alert.setPositiveButton(R.string.ok_action, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            String s = editText.getText().toString();
                            if (!TextUtils.isEmpty(s)) {
                                if (move(s)) {
                                    Toast.makeText(PathActivity.this, R.string.file_saved, Toast.LENGTH_SHORT).show();
                                   
                                    if (mPrefs != null) {
                                        SharedPreferences.Editor e = mPrefs.edit();
                                        e.putString(PREFS_PATH, mPath.getAbsolutePath());
                                        e.commit();
                                    }
                                } else {
                                    Toast.makeText(PathActivity.this, R.string.error_saving_file, Toast.LENGTH_LONG).show();
                                }
                                finish();
                            }
                        }
        });

        alert.setNegativeButton(R.string.cancel, null);
        alert.show();
    }
    
    @Override
    public void onBackPressed() {
        // At the filesystem root getParentFile returns null, so back does nothing there; since
        // super is never called, back never closes this activity.
        File p = mPath.getParentFile();
        if (p != null) {
            mPath = p;
            readDir();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_path);
        

        Intent intent = getIntent();
        if (intent != null && intent.hasExtra(INTENT_PATH)) {
            String s = intent.getStringExtra(INTENT_PATH);
            // An empty extra is treated like a missing one and ends the activity below.
            if (!TextUtils.isEmpty(s)) mFile = new File(s);
        }
        
        if (mFile == null) {
            finish();
            return;
        }
        
        mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        
        // A missing preferences object or an empty stored path falls through to the storage-state
        // check.
        String s = mPrefs == null ? null : mPrefs.getString(PREFS_PATH, "");
        if (TextUtils.isEmpty(s)) {
            String state = Environment.getExternalStorageState();
            if (state.equals(Environment.MEDIA_MOUNTED)) {
                mPath = Environment.getExternalStorageDirectory();
            } else {
                mPath = new File("/");
            }
        } else {
            // The stored path is not checked; if it no longer exists, readDir simply shows an
            // empty list.
            mPath = new File(s);
        }
        
        if (mPath == null) {
            finish();
            return;
        }
        
       
        mTitle = (TextView) findViewById(R.id.title);
        
        Button cancel = (Button) findViewById(R.id.cancel);
        // Both buttons use the one typeface cached by FontAwesome.get.
        cancel.setTypeface(FontAwesome.get(this));
        cancel.setOnLongClickListener(this);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel discards the captured file instead of keeping it in the cache.
                mFile.delete();
                finish();
            }
        });
        
        Button ok = (Button) findViewById(R.id.ok);
        ok.setTypeface(FontAwesome.get(this));
        ok.setOnLongClickListener(this);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setFileName();
            }
        });
        
        // Items are bare directory names; a click resolves the tapped name against the current
        // mPath.
        mAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, android.R.id.text1);
        ListView lv = (ListView) findViewById(R.id.list);
        lv.setAdapter(mAdapter);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                mPath = new File(mPath, mAdapter.getItem(position));
                readDir();
            }
        });
        
        readDir();
        
       
    }
    
    @SuppressLint("RtlHardcoded")
    @Override
    public boolean onLongClick(View v) {
        Toast t = Toast.makeText(this, v.getContentDescription(), Toast.LENGTH_SHORT);
        // Anchors the toast at the view's left edge and one and a half times its bottom
        // coordinate, e.g. bottom 100 gives a y offset of 150; RtlHardcoded is suppressed because
        // LEFT is used rather than START.
        t.setGravity(Gravity.LEFT | Gravity.TOP, v.getLeft(), v.getBottom() + v.getBottom() / 2);
        t.show();
        // Returning true consumes the long click, so no ordinary click follows it.
        return true;
    }
    
    
    
    /**
     * Loads the icon font asset once per process with double-checked locking; volatile lets later
     * calls read the published typeface without locking. Only the first caller's context is used.
     */
    public static class FontAwesome {
        
        private static volatile Typeface mFont = null;
        private static final Object mtx = new Object();
        
        
        public static Typeface get(Context context) {
            if (mFont == null) {
                synchronized (mtx) {
                    if (mFont == null) {
                        mFont = Typeface.createFromAsset(context.getAssets(), "fonts/fontawesome-webfont.ttf");
                    }
                }
            }
            return mFont;
        }
    }
}
