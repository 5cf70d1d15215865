/*
 * Lists the stored profiles, marks the one being edited with a radio button, and sends each row
 * action to a numbered managed dialog. ProfileAdapter mirrors ProfileManager's profile list in
 * profileNames. A click on a row control records selectedIndex and selectedName, which the
 * activity's dialogs read both when they are built and when their buttons run. Dialogs 1, 6 and 7
 * confirm delete, reset and revert, 4 adds a profile and 5 renames one; 1, 4, 6 and 7 are removed
 * before being shown so they are rebuilt with current data. After each change the adapter is
 * reloaded and then notified, and it is also reloaded on every resume.
 */
package com.valnozo.core.preferences;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.valnozo.core.AppHelper;
import com.valnozo.core.DrawableIds;
import com.valnozo.core.LayoutIds;
import com.valnozo.core.ResourceIds;
import com.valnozo.core.ViewIds;
import com.valnozo.core.tools.ToolRegistry;
import com.valnozo.lib.UtilityHelpers;

import java.util.ArrayList;

/**
 * This is a preference activity that displays profile list
 *
 */
public class ProfilePreference extends Activity implements AdapterView.OnItemClickListener {

	/**
	 * Profile list adapter
	 *
	 */
	private static class ProfileAdapter extends BaseAdapter implements View.OnClickListener {
		private LayoutInflater inflater;
		/**
		 * Must be the Activity itself, because onClick casts it to Activity to open dialogs.
		 */
		private Context context;

		// list of profile names
	    public ArrayList<String> profileNames = new ArrayList<String>();		
	    
	    /**
	     * -1 means no row is chosen. The delete, reset and revert confirmations act only when it
	     * is not -1, and set it back to -1 after either OK outcome.
	     */
	    public int selectedIndex = -1;
	    /**
	     * Name of the row last clicked; it is not cleared when selectedIndex is reset, so dialog
	     * messages built later still have a name to format.
	     */
	    public String selectedName = null;
	    
	    /**
	     * Constructor
	     * @param context
	     */
	    public ProfileAdapter(Context context) {
	    	this.context = context;
	        inflater = LayoutInflater.from(context);
	    }
	    
		/**
	     * Reload list of profiles
	     */
	    private boolean reloadProfiles() {
	    	// Clears and refills under the same lock the activity's dialog handlers take, so no
	    	// reader sees a half-filled list, and onDataChanged runs while the lock is held.
	    	// Nothing is notified here, so callers follow with notifyDataSetChanged.
	    	synchronized (profileNames) {
	    		profileNames.clear();
	        	String[] names = ProfileManager.getProfileList(context.getApplicationContext());
	        	for (String name : names) {
	        		profileNames.add(name);	
	        	}
	    		onDataChanged();
	    	}
	
			return true;
	    }

	    public void refresh() {
			reloadProfiles();
	    }
	    
	    /*
	     * Get number of profiles we have
	     */
	    @Override
	    public int getCount() {
	        return profileNames.size();
	    }

	    /*
	     * Get entry by index
	     */
	    @Override
	    public Object getItem(int position) {
	        return profileNames.get(position);
	    }

	    /*
	     * Get entry id
	     */
	    @Override
	    public long getItemId(int position) {
	        // The position doubles as the id, so ids shift whenever the list is reloaded.
	        return position;
	    }

	    /* 
	     * Prepare list item view
	     */
	    @Override
	    public View getView(int position, View view, ViewGroup parent) {
	        ViewHolder holder;

	        // When view is not null, we can reuse it directly, there is no need
	        // to re-inflate it. We only inflate a new View when the view supplied
	        // by ListView is null.
	        if (view == null) {
	            view = inflater.inflate(LayoutIds.profile_list_item, null);

	            // Creates a ViewHolder and store references to the children views
	            // we want to bind data to.
	            holder = new ViewHolder();
	            holder.nameView = (TextView) view.findViewById(ViewIds.edge_value);
	            holder.removeIcon = (ImageView) view.findViewById(ViewIds.remove_icon);
	            holder.removeIcon.setOnClickListener(this);
	            
	            holder.editIcon = (ImageView) view.findViewById(ViewIds.edit_icon);
	            holder.editIcon.setOnClickListener(this);
	            
	            holder.revertIcon = (ImageView) view.findViewById(ViewIds.revert_icon);
	            holder.revertIcon.setOnClickListener(this);

	            holder.radioButton = (RadioButton) view.findViewById(ViewIds.radioButton1);
	            holder.radioButton.setOnClickListener(this);
	            // Keeping the radio button unfocusable stops it from taking the row's focus, so a
	            // tap on the row still reaches onItemClick.
	            holder.radioButton.setFocusableInTouchMode(false);
	            holder.radioButton.setFocusable(false);
	            
	            // The holder is kept as the row's tag so reused rows skip the lookups; the Integer
	            // tags set below go on the child controls, not on the row.
	            view.setTag(holder);
	        } else {
	            // Get the ViewHolder back to get fast access to the TextView
	            // and the ImageView.
	            holder = (ViewHolder) view.getTag();
	        }

            // fill views
            String name = profileNames.get(position);
            holder.nameView.setText(name);
            // The check follows ProfileManager's edited-profile name rather than an adapter field,
            // so a selection made anywhere shows after notifyDataSetChanged.
            if (ProfileManager.getEditedPreferenceName().contentEquals(name)) {
            	holder.radioButton.setChecked(true);
            } else {
            	holder.radioButton.setChecked(false);
            }
            
            // Row 0 never offers edit or remove; INVISIBLE hides the icons but keeps their space,
            // so rows stay aligned.
            if (position == 0) {
            	holder.editIcon.setVisibility(View.INVISIBLE);
	            holder.removeIcon.setVisibility(View.INVISIBLE);
            } else {
            	holder.editIcon.setVisibility(View.VISIBLE);
	            holder.removeIcon.setVisibility(View.VISIBLE);
            }

            // the tag offset tells which control of the row was clicked
            holder.radioButton.setTag(new Integer(position+300));
            holder.revertIcon.setTag(new Integer(position+200));
            holder.editIcon.setTag(new Integer(position+100));
            holder.removeIcon.setTag(new Integer(position));
            
	        return view;
	    }

	    
		static class ViewHolder {
			RadioButton radioButton;
			TextView nameView;
			
	        View removeIcon;
	        View editIcon;
	        View revertIcon;
		}

		/* (non-Javadoc)
		 * @see android.view.View.OnClickListener#onClick(android.view.View)
		 */
		@Override
		public void onClick(View v) {
			// Decodes the tag set in getView, testing the largest offset first: 300 and up
			// selects, 200 to 299 reverts, 100 to 199 edits, and anything lower deletes; the
			// matching offset is then subtracted to get the row. Example: the edit icon of row 3
			// carries 103, which is below 200 but at least 100, so edit is set and tag becomes 3.
			int tag = ((Integer)v.getTag());
			
			boolean select = false;
			boolean revert = false;
			boolean edit = false;
			if (tag >= 200+100) {
				select = true;
			}
			if (!select) {
				if (tag >= 200) {
					revert = true;
				}
			}
			if (!select && !revert) {
				if (tag >= 100) {
					edit = true;
				}
			}
			if (select) {
				tag -= 300;
			}
			if (revert) {
				tag -= 200;
			}
			if (edit) {
				tag -= 100;
			}
			// Clicks whose row no longer exists after a reload are dropped. Otherwise the row is
			// recorded before any dialog opens, because the dialogs read selectedIndex and
			// selectedName.
			if (profileNames.size() > tag) {
				selectedIndex = tag;
				selectedName = profileNames.get(tag);
				if (select) {
					// Selecting changes the edited profile at once, with no dialog, and redraws
					// the list so the checked radio button moves.
					ProfileManager.setEditedPreference(profileNames.get(tag));
					notifyDataSetChanged();
				} else if (revert) {
					((Activity)context).removeDialog(7);
					((Activity)context).showDialog(7); // revert profile
				} else if (edit){
					((Activity)context).showDialog(5); // edit profile
		        } else {
					((Activity)context).removeDialog(1);
					((Activity)context).showDialog(1); // delete profile
		        }
			}
			
		}

		/**
	     * Override this method to synchronize any dependent services with actual list data
	     */
		public void onDataChanged() {	
		}

	}

	// profile list adapter
	ProfileAdapter profileAdapter = null;		

	// strings to format message to a user for delete and reset profile actions
	private String deleteFormat = "";
	/**
	 * These formats are read in onCreate, before any dialog can be built, and each is filled with
	 * selectedName by String.format.
	 */
	private String resetFormat = "";
	private String revertFormat = "";

	// profile list view
	private ListView profileList = null;
	
	
	/**
	 * Shows the list of profiles and the profile that is currently selected.
	 * Profiles can be added, deleted, renamed, reset and reverted.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		deleteFormat = getResources().getString(ResourceIds.profiles_delete_profile);
		resetFormat = getResources().getString(ResourceIds.profiles_reset_profile);
		revertFormat = getResources().getString(ResourceIds.profiles_revert_profile);

        setContentView(LayoutIds.profiles_layout);

        profileList = (ListView) findViewById(ViewIds.list);
        // the adapter needs the activity itself as context to show dialogs
        if (profileList != null) {
        	profileAdapter = new ProfileAdapter(this);
        	if (profileAdapter != null) {
            	profileList.setAdapter(profileAdapter);
        	}
	        profileList.setOnItemClickListener(this);
        }
        
        // get add button
        Button addButton = (Button) findViewById(ViewIds.add_profile);
        if (addButton != null) {
            addButton.setOnClickListener(new Button.OnClickListener() {
    			@Override
    			public void onClick(View v) {
					removeDialog(4);
					showDialog(4);
    			}
            });
        }
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onCreateDialog(int)
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		String message;
		switch (id) {
		case 1: // delete profile
			// The name is that of the row whose remove icon was tapped, recorded just before
			// showDialog(1).
			message = String.format(deleteFormat, profileAdapter.selectedName);
			
        	return new AlertDialog.Builder(ProfilePreference.this)
        		.setIcon(DrawableIds.icon)
        		.setTitle(AppHelper.getAppTitle(getApplicationContext()))
        		.setMessage(message)
        		.setPositiveButton(ResourceIds.dialog_ok, new DialogInterface.OnClickListener() {
        				public void onClick(DialogInterface dialog, int whichButton) {
       						// Deletes only when a row is chosen, and deletion and reload share the
       						// adapter's lock; the selection is cleared either way.
       						if (profileAdapter.selectedIndex != -1) {
       							synchronized (profileAdapter.profileNames) {
       								ProfileManager.deleteProfile(profileAdapter.selectedName, getApplicationContext());
       								profileAdapter.refresh();
       							}

       							// Notifying after the lock is released redraws the list without
       							// the deleted name.
       							profileAdapter.notifyDataSetChanged();
       						}
       						profileAdapter.selectedIndex = -1;
        				}
        		})
		     .setNegativeButton(ResourceIds.dialog_cancel, new DialogInterface.OnClickListener() {
		         public void onClick(DialogInterface dialog, int whichButton) {
		         }
		     })
		     .create();
		// When the profile limit is reached no dialog is built; a toast is shown and null is
		// returned. Add drops the dialog built before, so the limit is checked on every Add.
		case 4: // new profile
			
			// actual new profile adding dialog
			int maxProfiles = ProfileManager.getMaxProfilesNum(getApplicationContext());
			boolean allowNew = true;
			// Example: with a maximum of 3 and 3 profiles listed, allowNew is false, no dialog is
			// built and only a toast appears.
			if (profileAdapter.getCount() >= maxProfiles) 
				allowNew = false;
			
			if (allowNew) {
				AlertDialog.Builder builder;
				AlertDialog alertDialog;

				LayoutInflater inflater;
				View layout;
				inflater = (LayoutInflater) ProfilePreference.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

				layout = inflater.inflate(LayoutIds.rename_dialog, null);
	            
				builder = new AlertDialog.Builder(ProfilePreference.this);
				builder.setTitle(ResourceIds.profiles_dialog_add_new);
			
				builder.setPositiveButton(ResourceIds.profiles_add_new, new DialogInterface.OnClickListener() {
            	
					public void onClick(DialogInterface dialog, int whichButton) {
						// The field comes from the inflated rename_dialog layout and is looked up
						// through the dialog that is showing.
						TextView name = (TextView)((AlertDialog)dialog).findViewById(ViewIds.tripName);
						if (name != null) {
							String newName = name.getText().toString();
							ProfileManager.createNewProfile(getApplicationContext(), newName, true);
			 				
							// update list and notify adapter
							profileAdapter.refresh();
				 			profileAdapter.notifyDataSetChanged();
							
				 			Toast.makeText(getApplicationContext(), getResources().getString(ResourceIds.toast_new_profile_added) + " " + newName, Toast.LENGTH_LONG).show();
						}
						dialog.dismiss();
					}
				});
				builder.setNegativeButton(ResourceIds.dialog_cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
					}
				});
				builder.setView(layout);
				alertDialog = builder.create();
				return alertDialog;
			} else {
				// need to notify a user that we are out of space
				if (UtilityHelpers.isProcessNamed(getApplicationContext(), UtilityHelpers.appPackage)) {
					// UtilityHelpers.isProcessNamed with appPackage decides which of the two
					// out-of-space messages is shown.
					Toast.makeText(getApplicationContext(), getResources().getString(ResourceIds.profiles_no_more_pro), Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(getApplicationContext(), getResources().getString(ResourceIds.profiles_no_more_free), Toast.LENGTH_SHORT).show();
				}
			}
			break;
		case 5: // edit profile
			// prepare some dynamic dialog values
			Resources resources = getResources();
			// For row 0, a full list stops here with a toast and no dialog. Otherwise a note is
			// shown and the rename dialog below still opens; the full-list check applies only to
			// row 0.
			if (profileAdapter.selectedIndex == 0) { // default profile can not be renamed
				if (profileAdapter.getCount() >= ProfileManager.getMaxProfilesNum(getApplicationContext())) {
					// need to notify a user that we are out of space
					if (UtilityHelpers.isProcessNamed(getApplicationContext(), UtilityHelpers.appPackage)) {
						Toast.makeText(this, resources.getString(ResourceIds.profiles_no_more_pro), Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(this, resources.getString(ResourceIds.profiles_no_more_free), Toast.LENGTH_SHORT).show();
					}
					return null;				
				} else {
					// default can be reset but not removed
					Toast.makeText(this, resources.getString(ResourceIds.profiles_rename_default), Toast.LENGTH_SHORT).show();
				}
			}
			
	        AlertDialog.Builder builder;
			LayoutInflater inflater;
			View layout;

			inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			layout = inflater.inflate(LayoutIds.rename_dialog, null);
        
			builder = new AlertDialog.Builder(this);
			builder.setTitle(resources.getString(ResourceIds.profiles_dialog_rename));
		
			builder.setPositiveButton(ResourceIds.dialog_rename, new DialogInterface.OnClickListener() {
            	
				public void onClick(DialogInterface dialog, int whichButton) {
					TextView name = (TextView)((AlertDialog)dialog).findViewById(ViewIds.tripName);
					if (name != null) {
						Resources resources = getResources();
						String newName = name.getText().toString();
						// An empty name leaves the profile unchanged and only shows a toast; the
						// dialog still closes below.
						if (newName.length() == 0) {
							Toast.makeText(getApplicationContext(), resources.getString(ResourceIds.toast_profile_empty_name), Toast.LENGTH_LONG).show();
						} else {
							ProfileManager.renameProfile(profileAdapter.selectedName, newName, getApplicationContext());
			 				
							// update list and notify adapter
							profileAdapter.refresh();
							profileAdapter.notifyDataSetChanged();
							
				 			Toast.makeText(getApplicationContext(), resources.getString(ResourceIds.toast_profile_renamed) + " " + newName, Toast.LENGTH_LONG).show();
						}
					}
					dialog.dismiss();
				}
			});
			builder.setNegativeButton(ResourceIds.dialog_cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.dismiss();
				}
			});
			// Reset is confirmed through dialog 6, which is removed first so its message names the
			// current profile; this rename dialog then closes.
			builder.setNeutralButton(ResourceIds.dialog_reset, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					removeDialog(6);
					showDialog(6);
					dialog.dismiss();
				}
			});
			
			builder.setView(layout);
			AlertDialog dlg = builder.create();
			// The dialog is shown here instead of being returned, so its name field exists and can
			// be prefilled with the selected name. The null return leaves id 5 with no dialog for
			// the activity to keep, so each showDialog(5) comes back here.
			dlg.show();
			
	        TextView name = (TextView)dlg.findViewById(ViewIds.tripName);
	        if (name != null) {
	        	name.setText(profileAdapter.selectedName);
	        }
	        name.requestFocus();
			return null;
		case 6: // reset profile
			message = String.format(resetFormat, profileAdapter.selectedName);
			
        	return new AlertDialog.Builder(ProfilePreference.this)
        		.setIcon(DrawableIds.icon)
        		.setTitle(AppHelper.getAppTitle(getApplicationContext()))
        		.setMessage(message)
        		.setPositiveButton(ResourceIds.dialog_ok, new DialogInterface.OnClickListener() {
        				public void onClick(DialogInterface dialog, int whichButton) {
       						if (profileAdapter.selectedIndex != -1) {
       							synchronized (profileAdapter.profileNames) {
       								// Resets the profile's meters and asks ToolRegistry for a
       								// reset, both under the adapter's lock; the list is not
       								// reloaded because no name changes.
       								ProfileManager.resetProfileMeters(profileAdapter.selectedName, getApplicationContext());
       								ToolRegistry.requestReset();
       							}
       						}
       						profileAdapter.selectedIndex = -1;
        				}
        		})
		     .setNegativeButton(ResourceIds.dialog_cancel, new DialogInterface.OnClickListener() {
		         public void onClick(DialogInterface dialog, int whichButton) {
		         }
		     })
		     .create();
		case 7: // revert profile
			message = String.format(revertFormat, profileAdapter.selectedName);
			
        	return new AlertDialog.Builder(ProfilePreference.this)
        		.setIcon(DrawableIds.icon)
        		.setTitle(AppHelper.getAppTitle(getApplicationContext()))
        		.setMessage(message)
        		.setPositiveButton(ResourceIds.dialog_ok, new DialogInterface.OnClickListener() {
        				public void onClick(DialogInterface dialog, int whichButton) {
       						if (profileAdapter.selectedIndex != -1) {
       							synchronized (profileAdapter.profileNames) {
       								// The list is not reloaded after a revert, since the profile
       								// keeps its name.
       								ProfileManager.revertProfile(profileAdapter.selectedName, getApplicationContext());
       							}
       						}
       						profileAdapter.selectedIndex = -1;
        				}
        		})
		     .setNegativeButton(ResourceIds.dialog_cancel, new DialogInterface.OnClickListener() {
		         public void onClick(DialogInterface dialog, int whichButton) {
		         }
		     })
		     .create();
		// Dialogs 2 and 3 are plain notices whose single button just closes them.
		case 2: // limits list help
			return new AlertDialog.Builder(ProfilePreference.this)
				.setIcon(DrawableIds.icon)
				.setTitle(ResourceIds.dialog_help_limits_list_title)
			 	.setMessage(ResourceIds.limits_list_help)
			 	.setPositiveButton(ResourceIds.info_dialog_ok, new DialogInterface.OnClickListener() {
			 		public void onClick(DialogInterface dialog, int whichButton) {
			 			// We don't have to do anything - just close the dialog. 
			        }
				}).create();
			
		case 3: // no more limits
			return new AlertDialog.Builder(ProfilePreference.this)
				.setIcon(DrawableIds.icon)
				.setTitle(ResourceIds.dialog_no_more_limits_title)
			 	.setMessage(ResourceIds.dialog_no_more_limits_text)
			 	.setPositiveButton(ResourceIds.info_dialog_ok, new DialogInterface.OnClickListener() {
			 		public void onClick(DialogInterface dialog, int whichButton) {
			 			// We don't have to do anything - just close the dialog. 
			        }
				}).create();
		}
		// Unknown ids and an Add on a full list (case 4's break) end here with null, so no dialog
		// is shown.
		return null;
	}

	/* (non-Javadoc)
	 * @see android.widget.AdapterView.OnItemClickListener#onItemClick(android.widget.AdapterView, android.view.View, int, long)
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// A tap anywhere on a row selects that profile, the same as its radio button; the bounds
		// check ignores positions that are no longer in the list.
		if(position < profileAdapter.profileNames.size()) {
			ProfileManager.setEditedPreference(profileAdapter.profileNames.get(position));
			profileAdapter.notifyDataSetChanged();
			profileList.invalidate();
		}
		
	}

    @Override
    protected void onResume() {
    	// Reloading on each resume picks up profile changes made while this screen was hidden; the
    	// adapter exists only if the list view was found in onCreate.
    	if (profileAdapter != null) {
    		profileAdapter.refresh();
    		profileAdapter.notifyDataSetChanged();
    	}
    	onContentChanged();
	    super.onResume();
    }

    
}
