package com.valnozo.core.preferences;

import android.app.ListActivity;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.valnozo.core.CoreUtils;

public class ProfileListActivity extends ListActivity {
	
	private String[] mStrings;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Entry 0 is skipped. Its slot always shows the default profile name.
		String[] prs = ProfileManager.getProfileList(this);
		int len = 1;
		for (int i=1; i<prs.length; i++) if (prs[i] != null && prs[i].length() > 0) len++;
		// One extra slot for "Add new". For example, ["x","a","","b"] gives default, a, b, Add
		// new.
		mStrings = new String[len+1];
		int j=0;
		
		mStrings[j] = ProfileManager.mDefaultProfileName;
		j++;
		for (int i=1; i<prs.length; i++) {
			if (prs[i] != null && prs[i].length() > 0){
				mStrings[j] = prs[i];
				j++;
			}
		}
		
		mStrings[j] = "Add new";
		
		setListAdapter(new ArrayAdapter<String>(this,
                android.R.layout.simple_list_item_1, mStrings));
		
		
		ListView lv = getListView();
		lv.setTextFilterEnabled(true);
	}
	
	
	@Override
	protected void onPause() {
		super.onPause();
		// Paired with the call in onResume.
		CoreUtils.inApp(this, false);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		CoreUtils.inApp(this, true);
	}
}
