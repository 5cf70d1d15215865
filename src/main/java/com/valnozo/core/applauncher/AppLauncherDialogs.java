/*
 * Builds the launcher's add menu, create-folder prompt and item context menu as AlertDialogs. Each
 * dialog is built on its first request and kept in a field, so later requests return the same
 * instance. Choices are forwarded to the hosting context, which every action path casts to
 * AppLauncherActivity. Rows of the add menu arrive at this object's onClick, where the third row
 * opens the folder dialog, whose OK button passes the typed name to the activity. Both
 * context-menu methods share one cached dialog and one selectedItem field, and the click handler
 * reads that field only when a row is tapped.
 */
package com.valnozo.core.applauncher;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.view.View;
import android.widget.EditText;

import com.valnozo.core.LayoutIds;
import com.valnozo.core.ResourceIds;
import com.valnozo.core.ViewIds;
import com.valnozo.core.appservices.Cell;
import com.valnozo.core.ui.ActionMenuAdapter;

public class AppLauncherDialogs implements DialogInterface.OnClickListener {
	private ActionMenuAdapter menuAdapter;
	private ActionMenuAdapter addAdapter;

    /**
     * Must be an AppLauncherActivity, because every action handler casts it without checking.
     */
    Context context = null;
    AlertDialog addDialog = null;
    AlertDialog folderDialog = null;
    AlertDialog contextMenuDialog = null;
    /**
     * Set only when the folder dialog is first built, so submitFolderName relies on that dialog
     * having been created.
     */
    private EditText folderNameInput;

    /**
     * Replaced on every context-menu request, even when the cached dialog is reused, so a tap acts
     * on the item passed most recently.
     */
    private Cell selectedItem = null;

    public AppLauncherDialogs(Context ctx) {
        context = ctx;
    }

    /**
     * Runs from the folder dialog's OK button, and an empty name is passed to the activity
     * unchanged.
     */
    private void submitFolderName() {
        String newName = folderNameInput.getText().toString();
        ((AppLauncherActivity)context).createFolder(newName);
    }

    public Dialog createContextMenu(Cell item) {
        // Stored before the cache check so that a reused dialog targets the new item.
        selectedItem = item;
        // With no cached dialog and a null item nothing is built and null is returned. The first
        // non-null item builds the dialog that this method and createItemContextMenu both return
        // from then on.
        if (contextMenuDialog == null && item != null) {
            // Build the item context menu
            menuAdapter = new ActionMenuAdapter(context, 1);
            
            AlertDialog.Builder malert = new AlertDialog.Builder(context);
            malert.setTitle(context.getResources().getString(ResourceIds.context_menu_title));
            malert.setAdapter(menuAdapter, new DialogInterface.OnClickListener() {
            	public void onClick(DialogInterface dialog, int pos) {
                    switch (pos) {
                        // Only the first row has an action, and any other row just closes the
                        // menu.
                        case 0:
                            ((AppLauncherActivity)context).handleItemAction(selectedItem);
                            break;
                        default:
                            break;
                    }
            }
        });
            
        malert.setInverseBackgroundForced(true);
        contextMenuDialog = malert.create();
        }
            
        return contextMenuDialog;
    }

    public Dialog createAddDialog() {
        if (addDialog == null) {
            // Build the add item menu
            addAdapter = new ActionMenuAdapter(context, 0);

            Resources resources = context.getResources();

            AlertDialog.Builder malert = new AlertDialog.Builder(context);
            malert.setTitle(resources.getString(ResourceIds.add_item_title));
            // Row taps go to this object's onClick, where the row position selects the action.
            malert.setAdapter(addAdapter, this);


            malert.setInverseBackgroundForced(true);
            addDialog = malert.create();
        }

        return addDialog;
    }

    public Dialog createFolderDialog(Resources resources){
        if(folderDialog == null) {
            // Inflated once, so folderNameInput keeps pointing into this view for every later
            // showing.
            View addView = View.inflate(context, LayoutIds.create_folder, null);

            folderNameInput = (EditText) addView.findViewById(ViewIds.folder_name);

            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setIcon(0);
            builder.setTitle(resources.getString(ResourceIds.create_folder_title));
            builder.setCancelable(true);
            builder.setNegativeButton(resources.getString(ResourceIds.cancel_action),
                    new DialogInterface.OnClickListener() {
                        // Cancel adds no work of its own, and the button press dismisses the
                        // dialog.
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    }
            );
            builder.setPositiveButton(resources.getString(ResourceIds.ok_action),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            submitFolderName();
                        }
                    }
            );
            builder.setView(addView);
            folderDialog = builder.create();
        }

        // Cleared on every request so that a reopened dialog does not show the previous name.
        folderNameInput.setText("");
        return folderDialog;
    }

    public Dialog createItemContextMenu(Cell item, final ItemActionListener listener) {
        selectedItem = item;
        // Reuses contextMenuDialog whichever method built it, so the listener takes effect only
        // when this call builds the dialog, and a listener passed later is not attached.
        if (contextMenuDialog == null && item != null) {
            // Build the item context menu
            menuAdapter = new ActionMenuAdapter(context, 1);

            AlertDialog.Builder malert = new AlertDialog.Builder(context);
            malert.setTitle(context.getResources().getString(ResourceIds.context_menu_title));
            malert.setAdapter(menuAdapter, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int pos) {
                    switch (pos) {
                        case 0:
                            // With a null listener the first row closes the menu without doing
                            // anything.
                            if (listener != null) {
                                listener.onItemAction(selectedItem);
                            }
                            break;
                        default:
                            break;
                    }
                }
            });

            malert.setInverseBackgroundForced(true);
            contextMenuDialog = malert.create();
        }

        return contextMenuDialog;
    }

    /**
     * Receives the first-row action from the menu that createItemContextMenu builds.
     */
    public interface ItemActionListener {
        void onItemAction(Cell item);
    }

    /**
     * Handles taps on the add menu: position 0 adds an application, 1 adds a shortcut and 2 opens
     * the folder dialog.
     */
    public void onClick(DialogInterface dialog, int which) {
        Resources resources = context.getResources();

        switch(which) {
            case 0:
                ((AppLauncherActivity)context).addApplication();
                break;
            case 1:
                ((AppLauncherActivity)context).addShortcut();
                break;
            case 2:
                // Going through createFolderDialog also clears the name field before the dialog is
                // shown.
                AlertDialog folderDlg = (AlertDialog) createFolderDialog(resources);
                folderDlg.show();
                break;
            default:
                break;
        }
    }
}
