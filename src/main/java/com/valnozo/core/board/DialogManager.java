/*
 * Builds the dashboard's three dialogs, an add menu, a per-item context menu and a new-folder
 * prompt, on first request and hands back the same instance afterward. Each action calls back into
 * the context, which must be a DashboardActivity. Picking the third add entry opens the folder
 * prompt, whose OK button passes the typed name to createFolder.
 */
package com.valnozo.core.board;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.view.View;
import android.widget.EditText;

import com.valnozo.core.DashboardActivity;
import com.valnozo.core.R;
import com.valnozo.core.appservices.CellNode;

public class DialogManager implements android.content.DialogInterface.OnClickListener 
{
	
	Context mContext = null;

	AlertDialog mCreateDialog = null;
	AlertDialog mNewFolderDialog = null;
	AlertDialog mContextDialog = null;
	private EditText mInput;
	
	private AddAdapter mAddAdapter;
	
	private AddAdapter mRemoveAdapter;
	
	private CellNode mData = null;
	
	
	public DialogManager( Context context )
	{
		mContext = context;
	}
	
	private void createFolder() {
		// Reads the text field set up by getNewFolderDialog, so this runs only after that dialog
		// has been built.
		String name = mInput.getText().toString();
		((DashboardActivity)mContext).createFolder(name);	
	}
	
	
	public Dialog getContextDialog(CellNode data) 
	{	
		mData = data;
		// mData is replaced on every call even after the dialog exists, and the listener reads it
		// at click time, so removal targets the node from the latest call. A null node before the
		// first build returns null.
		if( mContextDialog == null && mData != null ) {	
			
			mRemoveAdapter = new AddAdapter(mContext, 1);
			
			final AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			builder.setTitle(mContext.getResources().getString(R.string.context_menu_title));	
			
			builder.setAdapter(mRemoveAdapter, new DialogInterface.OnClickListener() {
				
				public void onClick(DialogInterface dialog, int which) {
					// Only the first list entry acts; picking any other entry just closes the
					// list.
					if(which == 0) {
						((DashboardActivity)mContext).removeShortcut(mData);
					}	
				}
			});
		    
		    builder.setInverseBackgroundForced(true);
			mContextDialog = builder.create();
		}
		return mContextDialog;
	}	
	
	public Dialog getCreateDialog() {	
		
		if( mCreateDialog == null ) {	
			mAddAdapter = new AddAdapter(mContext, 0);
			
	    	final Resources res = mContext.getResources();
	    	final AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
	    	builder.setTitle(res.getString(R.string.add_item_title));		
	    	// Clicks go to onClick below, which maps the entry index to an action.
	    	builder.setAdapter(mAddAdapter, this);
	    	builder.setInverseBackgroundForced(true);
	    	mCreateDialog = builder.create();
    	}
    	return mCreateDialog;
	}
	
	public Dialog getNewFolderDialog(final Resources res) 
	{		
    	if(mNewFolderDialog == null) {
    		View view = View.inflate(mContext, R.layout.create_folder, null);
    		mInput = (EditText) view.findViewById(R.id.folder_name);
    		
    		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
    		builder.setIcon(0);
    		builder.setTitle(res.getString(R.string.create_folder_title));
    		builder.setCancelable(true);
    		
    		builder.setNegativeButton(res.getString(R.string.cancel_action),
				new OnClickListener() {
					public void onClick(DialogInterface dialog, int which) { }
				});
    		builder.setPositiveButton(res.getString(R.string.ok_action), 
				new OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						createFolder();
					}
		});
    		builder.setView(view);
    		
    		mNewFolderDialog = builder.create();
    	}   
    	// Cleared on every request so the prompt never shows the previous name.
    	mInput.setText("");
    	return mNewFolderDialog;
	}
	
	public void onClick(DialogInterface dialog, int which) {	
		final Resources res = mContext.getResources();
		
		// Entries 0, 1 and 2 open the app list, the shortcut list and the folder prompt; any other
		// index does nothing.
		switch(which) {
		case 0:
			((DashboardActivity)mContext).showAppsList();
			break;
		case 1:
		 	((DashboardActivity)mContext).showShortcutList();
			break;
		case 2:
		 	getNewFolderDialog(res).show();
			break;
		}
	}
}
