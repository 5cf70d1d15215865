/*
 * Builds the launcher's dialogs: an add menu whose entries open the app list, the shortcut list or
 * a folder-name prompt, a removal menu reporting to the activity, and one reporting to a caller's
 * sink. Each dialog is built on its first request and reused after that. mData and mSink are
 * overwritten on every request and read only when an item is clicked, so a reused dialog acts on
 * the latest cell. The context must be an AppLauncherActivity, since results are sent to it
 * through casts.
 */
package com.valnozo.core.applauncher;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.view.View;
import android.widget.EditText;

import com.valnozo.core.R;
import com.valnozo.core.appservices.CellNode;
import com.valnozo.core.board.AddAdapter;

public class AppDialogManager implements DialogInterface.OnClickListener {
    /**
     * Receives the cell chosen for removal in the dialog from getRemoveDialog.
     */
    public interface IRemoveCommandSink {
        void removeShortcut(CellNode cellInfo);
    }
    
    Context mContext = null; 
    AlertDialog mCreateDialog = null;
    AlertDialog mNewFolderDialog = null;
    AlertDialog mContextDialog = null;
    AlertDialog mTripDialog = null;
    AlertDialog mRemoveDialog = null;
    
    private IRemoveCommandSink mSink = null;
    
    private AddAdapter mAddAdapter;
    private AddAdapter mRemoveAdapter;
    
    private EditText mInput;
    
    /**
     * Cell of the latest getContextDialog or getRemoveDialog call; the removal handlers read it at
     * click time.
     */
    private CellNode mData = null;
    
    public AppDialogManager(Context context) {
        mContext = context;
    }
        
    /**
     * mInput is set only by getNewFolderDialog, so this runs only from that dialog's OK button.
     */
    private void createFolder() {
        String btName = mInput.getText().toString();
        ((AppLauncherActivity)mContext).createFolder(btName);
    }

    public Dialog getContextDialog(CellNode data) {
        // Set before the cache check, so later calls retarget the existing dialog. If the first
        // call passes null, no dialog is built and null is returned.
        mData = data;
        // getRemoveDialog keeps its own dialog, so this one always reports removal to the
        // activity.
        if(mContextDialog == null && mData != null) {
            mRemoveAdapter = new AddAdapter(mContext, 1);
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setTitle(mContext.getResources().getString(R.string.context_menu_title));            
            
            builder.setAdapter(mRemoveAdapter, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                    // Only the first adapter entry triggers removal; other positions do nothing.
                    if(item == 0) {
                        ((AppLauncherActivity)mContext).removeShortcut(mData);
                    }
                }
            });
                        
            builder.setInverseBackgroundForced(true);
            mContextDialog = builder.create();
        }
        return mContextDialog;
    }

    
    /**
     * This object is the list's click listener, so a choice goes to onClick with the item's
     * position.
     */
    public Dialog getCreateDialog() {
        if(mCreateDialog == null) {
            mAddAdapter = new AddAdapter(mContext, 0);
            Resources resources = mContext.getResources();
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setTitle(resources.getString(R.string.add_item_title));            
            
            builder.setAdapter(mAddAdapter, this);
            builder.setInverseBackgroundForced(true);
            mCreateDialog = builder.create();
        }
        return mCreateDialog;
    }
    
    /**
     * The view is inflated once, and its EditText is kept in mInput for createFolder to read.
     */
    public Dialog getNewFolderDialog(Resources resources) {
        if(mNewFolderDialog == null) {
            View dview = View.inflate(mContext, R.layout.create_folder, null);
            mInput	= (EditText)dview.findViewById(R.id.folder_name);
            
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setIcon(0);
            builder.setTitle(resources.getString(R.string.create_folder_title));
            builder.setCancelable(true);
            builder.setNegativeButton(resources.getString(R.string.cancel_action),
                    new DialogInterface.OnClickListener() {
                        // Cancel only lets the dialog close.
                        public void onClick(DialogInterface dialog, int i) { }
                    });
            builder.setPositiveButton(resources.getString(R.string.ok_action),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int i) { 
                            createFolder(); 
                        }
                    });
            builder.setView(dview);
            mNewFolderDialog = builder.create();
        }
        // Cleared on every request, so a reopened prompt never shows the previous name.
        mInput.setText("");
        return mNewFolderDialog;
    }    
    
    /**
     * Same caching as getContextDialog, but the sink is stored per call and removal goes to it
     * instead of the activity. mRemoveAdapter is shared with the context dialog and holds
     * whichever adapter was built last.
     */
    public Dialog getRemoveDialog(CellNode data, final IRemoveCommandSink sink) {
        mData = data;
        mSink = sink;
        if(mRemoveDialog == null && mData != null) {
            mRemoveAdapter = new AddAdapter(mContext, 1);
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setTitle(mContext.getResources().getString(R.string.context_menu_title));            
            
            builder.setAdapter(mRemoveAdapter, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                    if(item == 0) {
                        // With no sink, the removal choice is ignored.
                        if(mSink != null)
                            mSink.removeShortcut(mData);
                    }
                }
            });
                        
            builder.setInverseBackgroundForced(true);
            mRemoveDialog = builder.create();
        }
        return mRemoveDialog;
    }

    /**
     * Positions 0, 1 and 2 of the add adapter open the app list, the shortcut list and the
     * new-folder prompt; any other position is ignored.
     */
    public void onClick(DialogInterface dialog, int which) {
        Resources resources = mContext.getResources();
        switch (which) {
        case 0 :
            ((AppLauncherActivity)mContext).showAppsList();
            break;
        case 1 :
            ((AppLauncherActivity)mContext).showShortcutList();
            break;
        case 2 :
            getNewFolderDialog(resources).show();            
            break;
        }
    }    
}
