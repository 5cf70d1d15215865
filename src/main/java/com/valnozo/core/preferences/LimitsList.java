/*
 * Lists the speed limits stored for the current speed units in the edited profile's preferences
 * and lets the user add, open or delete them. The nested adapter owns the list in memory. It loads
 * up to ten limits from numbered preference keys and writes defaults when none load. It sorts the
 * limits by edge value, clamps each limit's range around its edge, trims overlaps between
 * neighbours, and writes the list back under the same keys. onResume reloads and onPause saves, so
 * changes made in LimitEdit, which receives the key prefix of the chosen slot, show up when the
 * list returns.
 */
package com.valnozo.core.preferences;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.valnozo.core.AppHelper;
import com.valnozo.core.DrawableIds;
import com.valnozo.core.LayoutIds;
import com.valnozo.core.ResourceIds;
import com.valnozo.core.ViewIds;
import com.valnozo.core.content.SpeedLimit;

import java.util.ArrayList;

public class LimitsList extends ListActivity implements View.OnClickListener {
	
	/**
	 * These labels are static so the static adapter and repeatLabel can read them; onCreate
	 * replaces the defaults with resource strings.
	 */
	static String offLabel = "off";
	static String repeatSuffix = ", repeat ";
	static String noneLabel = "none";
	static String onceLabel = "once";
	static String twiceLabel = "twice";
	static String tripleLabel = "triple";
	static String loopLabel = "in loop";
	
	/**
	 * Units label shown on every row and in the delete prompt; loadUnits sets it.
	 */
	private static String speedUnits = "km/h";
	private String deleteMessage = "";
	/**
	 * Holds 0, 1 or 2, matching the cases in unitsKeyPrefix and loadUnits; any other value falls
	 * back to the km key prefix and label.
	 */
	private int speedUnitType = 0;
	
	private Button addButton = null;
	private Button helpButton = null;
	
	LimitsAdapter adapter = null;
	
	
	
	/**
	 * Access to the limits list is synchronized on the list itself. removePosition and removeSpeed
	 * carry the row picked for deletion over to delete dialog 1.
	 */
	private static class LimitsAdapter extends BaseAdapter implements View.OnClickListener {
		private ArrayList<SpeedLimit> limits = new ArrayList<SpeedLimit>();
		private Context context;
		private LayoutInflater inflater;
		private int selectedUnits = 0;
		
	    /**
	     * A value of -1 means no deletion is pending.
	     */
	    public int removePosition = -1;
	    public int removeSpeed = 0;

		public LimitsAdapter (Context context) {
			this.context = context;
			this.inflater = LayoutInflater.from(context);
		}
		
		/**
		 * Reads slots 0, 1, 2 and onward under the prefix until the first slot that fails to load,
		 * with a cap of ten, so a gap hides every later slot. When slot 0 fails, defaults for
		 * selectedUnits are written back; reload sets selectedUnits before calling, so they match
		 * the requested units.
		 */
		private boolean loadLimits (SharedPreferences preferences, int speedUnitType) {
			boolean res = true;
			String prefix = unitsKeyPrefix(speedUnitType);
			StringBuilder keyName = new StringBuilder();
			synchronized (limits) {
				limits.clear();
				int k = 0;
				while (k < 10) {
		    		keyName.setLength(0);
		    		// The slot key prefix is, for example, "limit_kn_3_" for units 2 and k = 3.
		    		keyName.append(prefix).append(k).append('_');
		    		SpeedLimit limit = new SpeedLimit(speedUnitType);
		    		if (limit.load(preferences, keyName.toString())) {
		    			limits.add(limit);
		    			k++;
		    		} else {
		    			if (k == 0)
		    				res = false;
		    			break;
		    		}
				}
				
				// write defaults if none
				if (!res) {
					setDefaultLimits(selectedUnits);
					saveLimits(preferences, selectedUnits);
				}
				// Sorting and overlap trimming run on loaded and default lists alike, so rows
				// appear in edge order.
				normalizeLimits();
				resolveOverlaps();
			}
			return true;
		}
		
		/**
		 * All ten slots are wiped and committed first, then the list is written from slot 0
		 * upward. Without the wipe, a list that shrank would leave an old slot just past its end,
		 * and loadLimits would read it back as a limit.
		 */
		private void saveLimits (SharedPreferences preferences, int speedUnitType) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				// clear all saved limits
				String prefix = unitsKeyPrefix(speedUnitType);
	    		StringBuilder keyName = new StringBuilder();
				int k = 0;
	    		while (k < 10) {
	    			keyName.setLength(0);
	    			keyName.append(prefix).append(k).append('_');
	    			SpeedLimit.clearFrom(editor, keyName.toString());
	    			k++;
	    		}
	    		editor.commit();
	    		
	    		// save current limits
	    		synchronized(limits) {
	    			int limitIndex = 0;
		    		for (SpeedLimit lim:limits) {
		    			keyName.setLength(0);
		    			keyName.append(prefix).append(limitIndex).append('_');
						lim.save(editor, keyName.toString());
						limitIndex++;
		    		}
	    		}
	    		editor.commit();
			}
		}
		
		/**
		 * Units 1 get four limits, the first two with explicit low and high values; any other
		 * units get six limits, from 30 to 120.
		 */
		private void setDefaultLimits (int units) {
    		synchronized (limits) {
	    		limits.clear();
    			if (units == 1) {
	    			limits.add(new SpeedLimit(units,50,48,51));
	    			limits.add(new SpeedLimit(units,55,53,56));
	    			limits.add(new SpeedLimit(units,65));
	    			limits.add(new SpeedLimit(units,75));
    			} else {
	    			limits.add(new SpeedLimit(units, 30));
	    			limits.add(new SpeedLimit(units, 50));
	    			limits.add(new SpeedLimit(units, 60));
	    			limits.add(new SpeedLimit(units, 80));
	    			limits.add(new SpeedLimit(units, 100));
	    			limits.add(new SpeedLimit(units, 120));
    			}
			}
    		Log.i("LimitsAdapter", "default limits set");
		}
		
		/**
		 * Writes under selectedUnits, which the last reload set, not under the argument.
		 */
		public void saveAll(int speedUnitsType) {
        	SharedPreferences preferences = ProfileManager.getEditedPreference(context);
        	if (preferences != null) {
        		saveLimits(preferences, selectedUnits);
        	}
		}

		public void reload(int speedUnitType2) {
			selectedUnits = speedUnitType2;
        	SharedPreferences preferences = ProfileManager.getEditedPreference(context);
        	if (preferences != null) {
    			loadLimits(preferences, speedUnitType2);
        	}
		}

	    /**
	     * Removes the row and saves at once while holding the list lock, then refreshes the list
	     * view.
	     */
	    public void removeLimit(int index){
	    	synchronized(limits) {
	    		limits.remove(index);
				saveAll(selectedUnits);
			}
	    	notifyDataSetChanged();
	    }

	    @Override
	    public int getCount() {
	       return limits.size();
	    }

	    @Override
	    public Object getItem(int position) {
	        return limits.get(position);
	    }

	    @Override
	    public long getItemId(int position) {
	        return position;
	    }

	    /**
	     * Row views are reused through the ViewHolder stored as the view's tag, so findViewById
	     * runs only when a row is first inflated.
	     */
	    @Override
	    public View getView (int position, View convertView, ViewGroup parent) {
	    	
	    	ViewHolder holder;
	    	
	        if (convertView == null) {
	            convertView = inflater.inflate(LayoutIds.limits_list_item2, null);
	            holder = new ViewHolder();
	            holder.edgeValueView = (TextView) convertView.findViewById(ViewIds.edge_value);
	            holder.unitsView = (TextView) convertView.findViewById(ViewIds.units);
	            holder.minValueView = (TextView) convertView.findViewById(ViewIds.min_value);
	            holder.maxValueView = (TextView) convertView.findViewById(ViewIds.max_value);
	            holder.voiceView = (TextView) convertView.findViewById(ViewIds.voice);
	            holder.alarmView = (TextView) convertView.findViewById(ViewIds.alarm);
	            holder.edgeView = (TextView) convertView.findViewById(ViewIds.edge);
	            holder.overView = (TextView) convertView.findViewById(ViewIds.over);
	            holder.backView = (TextView) convertView.findViewById(ViewIds.back);
	            holder.removeIcon = (ImageView) convertView.findViewById(ViewIds.remove_icon);
	            holder.removeIcon.setOnClickListener(this);
	            convertView.setTag(holder);
	        } else {
	            holder = (ViewHolder) convertView.getTag();
	        }

	        final SpeedLimit limit = limits.get(position);
	        
	        holder.edgeValueView.setText(String.valueOf(limit.edgeValue));
	        holder.minValueView.setText(String.valueOf(limit.minValue));
	        holder.maxValueView.setText(String.valueOf(limit.maxValue));
	        // The units label is the static speedUnits, shared by every row.
	        holder.unitsView.setText(speedUnits);
	        
	        // A sound shows as off when it has no URI or its repeat count is 0; otherwise the row
	        // shows its title and repeat label.
	        if ((limit.speedUpSound.uri != null) && (limit.speedUpSound.repeat != 0))
	        	holder.alarmView.setText(ringtoneTitle(limit.speedUpSound.uri, limit.speedUpSound.repeat));
	        else
	        	holder.alarmView.setText(offLabel);
	        	
	        if ((limit.edgeSound.uri != null) && (limit.edgeSound.repeat != 0)) {
	        	holder.edgeView.setText(ringtoneTitle(limit.edgeSound.uri, limit.edgeSound.repeat));
	        } else
	        	holder.edgeView.setText(offLabel);

	        if ((limit.overSound.uri != null) && (limit.overSound.repeat != 0))
	        	holder.overView.setText(ringtoneTitle(limit.overSound.uri, limit.overSound.repeat));
	        else
	        	holder.overView.setText(offLabel);
	        
	        if ((limit.belowSound.uri != null) && (limit.belowSound.repeat != 0))
	        	holder.backView.setText(ringtoneTitle(limit.belowSound.uri, limit.belowSound.repeat));
	        else
	        	holder.backView.setText(offLabel);

	        // The row position rides on the remove icon's tag, and onClick reads it to find the
	        // limit to delete.
	        holder.removeIcon.setTag(new Integer(position));
	        
	        return convertView;
	    }
	    
	    static class ViewHolder {
	        TextView edgeValueView;
	        TextView unitsView;
	        TextView minValueView;
	        TextView maxValueView;
	        TextView voiceView;
	        TextView alarmView;
	        TextView edgeView;
	        TextView overView;
	        TextView backView;
	        View removeIcon;
	    }

		/**
		 * Keeps each limit's low and high values around its edge value
		 * and sorts limits in the order of their edge values
		 */
		public void normalizeLimits () {
			int nl = limits.size();
			for (int s=0; s<nl; s++) {
				// A low value at or above the edge becomes edge - 3, and a high value at or below
				// the edge becomes edge + 2. For edge 50, min 55 and max 40 turn into 47 and 52.
				SpeedLimit lims = limits.get(s);
				
				// reduce low limit to edge
				if (lims.minValue >= lims.edgeValue)
					lims.minValue = lims.edgeValue - 3;
				// increase high limit to edge
				if (lims.maxValue <= lims.edgeValue)
					lims.maxValue = lims.edgeValue + 2;
				
			}
			// Insertion sort by edge value: each item moves left while its left neighbour has a
			// larger edge. An already sorted list costs one comparison per item, and equal edges
			// keep their order.
			for (int s=1; s<nl; s++) {
				for (int s2=s; s2 > 0; s2--) {
					if (limits.get(s2-1).edgeValue > limits.get(s2).edgeValue) {
						SpeedLimit lims2 = limits.set(s2, limits.get(s2-1));
						limits.set(s2-1, lims2);
					} else {
						break;
					}
				}
			}
		}
		
		
		/**
		 * Check limits for overlapping and resolve it
		 * If two adjacent limits overlap, minimize (or maximize) overlap 
		 */
		public void resolveOverlaps () {
			int nl = limits.size();
			for (int s=0; s<nl; s++) {
				SpeedLimit lims = limits.get(s);
				if (s > 0) {
					SpeedLimit previous = limits.get(s-1);
					// Check against the previous limit. When its edge reaches this limit's low
					// value, its high value is cut back from the edge. For previous edge 50, max
					// 55 and current min 48: span 5, lowShift 2, hiShift 3, so previous max
					// becomes 51 and current min becomes 52.
					if ((previous.maxValue >= lims.minValue) || (previous.edgeValue >= lims.minValue)) {
						
						if (previous.edgeValue >= lims.minValue) {
							int span = previous.maxValue - previous.edgeValue;
							int lowShift = previous.edgeValue - lims.minValue;
							int hiShift = span - lowShift;
							previous.maxValue = previous.edgeValue + hiShift/2;
						} else {
							// Otherwise the overlap is split. Previous max 54 and current min 52
							// give m1 = 2 and m2 = 1, so previous max becomes 52 and current min
							// becomes 53.
							int m1 = previous.maxValue - lims.minValue;
							int m2 = m1/2;
							previous.maxValue = previous.maxValue - m2 - 1; 
						}
						// The low value starts one above the neighbour's new high value, so the
						// two ranges meet without sharing a speed.
						lims.minValue = previous.maxValue + 1;
					}
				}
				if (s < nl - 1) {
					SpeedLimit next = limits.get(s+1);
					// Check against the next limit. When this high value reaches the next edge,
					// take max 62 with next edge 60 and next min 57: span 3, lowShift 2, hiShift
					// 2, so max becomes 57 and next min becomes 58.
					if ((lims.maxValue >= next.minValue) || (lims.maxValue >= next.edgeValue)) {
						
						if (lims.maxValue >= next.edgeValue) {
							int span = next.edgeValue - next.minValue;
							int lowShift = lims.maxValue - next.edgeValue;
							int hiShift = span - lowShift/2;
							lims.maxValue = next.edgeValue - hiShift - 1;
						} else {
							// Otherwise half the overlap plus one is taken back. Max 59 with next
							// min 55 gives m1 = 4 and m2 = 2, so max becomes 56 and next min
							// becomes 57.
							int m1 = lims.maxValue - next.minValue;
							int m2 = m1/2;
							lims.maxValue = lims.maxValue - m2 - 1; 
						}
						next.minValue = lims.maxValue + 1;
					}
				}
			}
		}


		/**
		 * Formats repeatSuffix with the ringtone's title and the label for repeatMode. When
		 * RingtoneManager returns no ringtone for the URI, a fixed text is shown instead.
		 */
		private String ringtoneTitle (Uri ringtoneUri, int repeatMode) {
			Ringtone ringtone = RingtoneManager.getRingtone(context, ringtoneUri);
			if (ringtone != null)
				return String.format(repeatSuffix, ringtone.getTitle(context), repeatLabel(repeatMode));
			
			return "unknown sound";
		}
		
		
		
	    @Override
	    public void onClick(View v) {
	    	// The bounds check skips a tag whose position no longer exists after rows were
	    	// removed.
	    	int position = ((Integer)v.getTag()).intValue();
	    	
	    	if (limits.size() > position) {
	    		removePosition = position;
		    	removeSpeed = limits.get(position).edgeValue;
		    	Log.d("LimitsAdapter", "remove limit item ["+position+"]:"+removeSpeed);
		    	((LimitsList)context).confirmDelete(position);
	    	}
	    }

		/**
		 * Gives the preference key prefix for each units type: 1 and 2 have their own prefixes,
		 * and every other value uses the km prefix.
		 */
		public static String unitsKeyPrefix(int speedUnitType) {
			switch (speedUnitType) {
			case 1:
				return "limit_ml_";
			case 2:
				return "limit_kn_";
			default:
				return "limit_km_";
			}
		}
		
	}  // end of adapter class
	 
	
	// callback to confirm removing of a speed limit
	protected void confirmDelete(final int position) {
		
		// A new dialog is built on each call. deleteMessage is formatted with the edge value and
		// units label, and OK deletes through removeLimit, which also saves.
		if (adapter.getCount() > position) {
			
			SpeedLimit limit = (SpeedLimit)adapter.getItem(position);
			String message = String.format(deleteMessage, limit.edgeValue, speedUnits);
			
			new AlertDialog.Builder(LimitsList.this)
					.setIcon(DrawableIds.icon)
					.setTitle(AppHelper.getAppTitle(getApplicationContext()))
					.setMessage(message)
					.setPositiveButton(ResourceIds.dialog_ok, new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int whichButton) {
							// User clicked OK
							adapter.removeLimit(position);
							dialog.dismiss();
						}
					})
					.setNegativeButton(ResourceIds.dialog_cancel, new DialogInterface.OnClickListener() {
						
						public void onClick(DialogInterface dialog, int whichButton) {
							/* User clicked Cancel */
							dialog.dismiss();
						}
					})
					.create().show();
		}
	}

	 
	 @Override
	 public boolean onPrepareOptionsMenu(Menu menu) {
	 	 super.onPrepareOptionsMenu(menu);
	 	 // The add item is enabled only while fewer than ten limits exist, the same cap that
	 	 // loadLimits, saveLimits and addLimit use.
	 	 MenuItem menuItem = menu.findItem(ViewIds.add);
	 	 if (menuItem != null) {
	    	 if (adapter.limits.size() < 10)
	    		 menuItem.setEnabled(true);
	    	 else
	    		 menuItem.setEnabled(false);
	 	 }
	 	 return true;
	 }
	 
	 public void loadUnits() {
	    	SharedPreferences preferences = ProfileManager.getEditedPreference(this);
	    	
	    	if (preferences != null) {
	    		// Units are stored as a string and parsed here; case 0 and any unknown value get
	    		// the km label.
	    		speedUnitType = Integer.parseInt(preferences.getString("PREF_SPEED_UNITS", "0"));
	    		
	    		switch(speedUnitType) {
	    		case 1:
	    			speedUnits = getResources().getString(ResourceIds.speed_units_ml);
	    			break;
	    		case 2:
	    			speedUnits = getResources().getString(ResourceIds.speed_units_knots);
	    			break;
	    		case 0:
	    		default:
	    			speedUnits = getResources().getString(ResourceIds.speed_units_km);
	    			break;
	    		}
	    	}
	    }

	@Override
	public void onClick(View v) {
		if (v == addButton) {
			addLimit();
		} else if (v == helpButton) {
			// Dialog ids 2 and 3 are built in onCreateDialog.
			showDialog(2);
		}
	}
	 
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle icicle) {
       	
        super.onCreate(icicle);
        setContentView(LayoutIds.limits_list);

        // The static labels are loaded before the adapter exists, since rows read them when drawn.
        Resources resources = getResources();
        resources.getString(ResourceIds.list_on);
        offLabel = resources.getString(ResourceIds.list_off);
        repeatSuffix = resources.getString(ResourceIds.repeat_string); 
        noneLabel = resources.getString(ResourceIds.repeat_none);
    	onceLabel = resources.getString(ResourceIds.repeat_once);
    	twiceLabel = resources.getString(ResourceIds.repeat_twice);
    	tripleLabel = resources.getString(ResourceIds.repeat_triple);
    	loopLabel = resources.getString(ResourceIds.repeat_loop);
    	
    	
    	loadUnits();
    	

        deleteMessage = getResources().getString(ResourceIds.delete_limit_dialog_message);
        // The adapter starts empty; limits are loaded in onResume, not here.
        adapter = new LimitsAdapter(this);

        if (adapter != null) {
        	setListAdapter(adapter);
        }
        
        addButton = (Button)findViewById(ViewIds.btnAdd);
        addButton.setOnClickListener(this);
        
        helpButton = (Button)findViewById(ViewIds.btnHelp);
        helpButton.setOnClickListener(this);
    }
    
    @Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
    	openEditor (position, false);
	}

    /** 
     * Called just before the activity becomes visible to the user.
     */    
    @Override
    protected void onResume() {
    	if (adapter != null) {
        	// Reloads on every resume so that changes saved by the editor activity appear in the
        	// list.
        	adapter.reload(speedUnitType);
        }
        onContentChanged();
        super.onResume();
    }
    
    /** 
     * Called just before the activity becomes invisible to the user.
     */    
    @Override
    protected void onPause() {
    	if (adapter != null) {
        	// Writes the in-memory list back so the adapter's sorting and trimming are stored.
        	adapter.saveAll(speedUnitType);
        }
        super.onPause();
    }
    
    
	private void addLimit() {
		
		// At ten limits, the "no more limits" dialog is shown instead of adding one.
		if (adapter.limits.size() >= 10) {
			showDialog(3);
			return;
		}
		

		for (int k=0; k<20; k++) {
			// Candidate speeds run 20, 30 and up to 210. The first speed no existing limit uses
			// becomes the new edge, and if all twenty are taken, nothing is added.
			int speed = 10 * (k+2);
			if (isLimitFree (speed)) {
				// prepare defaults for a new limit
				SpeedLimit limit = new SpeedLimit(speedUnitType, speed);

				// add in the beginning because it will be sorted anyway
				adapter.limits.add(0, limit);
				// Sorting, trimming and saving happen before the editor opens, so the stored slot
				// index matches the list position passed to openEditor.
				adapter.normalizeLimits();
				adapter.resolveOverlaps();
				adapter.saveAll(speedUnitType);
				adapter.notifyDataSetChanged();

				// open editor with a new item pre-filled
				openEditor (adapter.limits.indexOf(limit), true);
				return;
			}
		}
	}
	
	
	private void openEditor (int position, boolean isNewLimit) {
		// prepare editor for the current item
    	Intent confIntent = new Intent(this, LimitEdit.class);
    	// The editor gets the slot's key prefix, for example "limit_km_2_" for position 2 with km
    	// units.
    	confIntent.putExtra("limit_id", LimitsAdapter.unitsKeyPrefix(speedUnitType)
    			.concat(String.valueOf(position)).concat("_"));
    	// make list of current level's limits to check speed duplications
    	int [] allLimits = new int[10];
    	synchronized(adapter.limits) {
    		int k = 0;
    		for (SpeedLimit lim: adapter.limits) {
    			if (k >= 10)
    				break;
    			if (k != position)
    				allLimits[k] = lim.edgeValue;
    			else
    				allLimits[k] = -1;
    			k++;
    		}
    		while(k<10) {
    			allLimits[k] = -1;
    			k++;
    		}
    	}
    	confIntent.putExtra("limits_list", allLimits);
    	confIntent.putExtra("SET_SPEED", isNewLimit);
    	startActivity(confIntent);
	}
	 
	/**
	 * Compares edge values only; ranges are not checked.
	 */
	private boolean isLimitFree (int speed) {
		for (int k=0; k<adapter.limits.size(); k++) {
			if (speed == adapter.limits.get(k).edgeValue)
				return false;

		}
		return true;
	}
	
	/**
	 * A value of -1 means looping; 0 and any unknown count show the none label.
	 */
	private static String repeatLabel (int repeatMode) {
		switch (repeatMode) {
		case -1:
			return loopLabel;
		case 3:
			return tripleLabel;
		case 2:
			return twiceLabel;
		case 1:
			return onceLabel;
		case 0:
		default:
			return noneLabel;
		}
	}	 
    

    @Override
    protected Dialog onCreateDialog (int id) {
        Dialog dialog;

        // Dialog 1 deletes the row held in removePosition and removeSpeed, 2 shows help, and 3
        // reports that the ten-limit cap is reached; any other id returns null.
        switch(id) {
        case 1:
            dialog = new AlertDialog.Builder(LimitsList.this)
			.setIcon(DrawableIds.icon)
			.setTitle(AppHelper.getAppTitle(getApplicationContext()))
			.setMessage(String.format(deleteMessage, adapter.removeSpeed, speedUnits))
			.setPositiveButton(ResourceIds.dialog_ok, new DialogInterface.OnClickListener() {
				
				public void onClick(DialogInterface dialog, int whichButton) {
					/* User clicked OK */
					if (adapter.removePosition != -1) {
						synchronized(adapter.limits) {
							adapter.limits.remove(adapter.removePosition);
						}
			    		adapter.saveAll(speedUnitType);
			            adapter.notifyDataSetChanged();
			        }
			        // removePosition is reset to -1 after OK, so a later OK with nothing picked
			        // deletes nothing.
			        adapter.removePosition = -1;
					dialog.dismiss();
				}
			})
			.setNegativeButton(ResourceIds.dialog_cancel, new DialogInterface.OnClickListener() {
				
				public void onClick(DialogInterface dialog, int whichButton) {
					/* User clicked Cancel */
					dialog.dismiss();
				}
			}).create();
			break;
        case 2:
            dialog = new AlertDialog.Builder(LimitsList.this)
			.setIcon(DrawableIds.icon)
			.setTitle(ResourceIds.dialog_help_limits_list_title)
			.setMessage(ResourceIds.limits_list_help)
			.setPositiveButton(ResourceIds.info_dialog_ok, new DialogInterface.OnClickListener() {
				
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			}).create();
            break;
        case 3:
            dialog = new AlertDialog.Builder(LimitsList.this)
			.setIcon(DrawableIds.icon)
			.setTitle(ResourceIds.dialog_no_more_limits_title)
			.setMessage(ResourceIds.dialog_no_more_limits_text)
			.setPositiveButton(ResourceIds.info_dialog_ok, new DialogInterface.OnClickListener() {
				
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			}).create();
            break;
        default:
            dialog = null;
        }
        return dialog;
    }


}
