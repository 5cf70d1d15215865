/*
 * Stores a named set of strings for a profile as one text column in the string_set table by
 * joining the members with a fixed separator. The set and its joined text are kept side by side:
 * the constructors and both setValue overloads update them together. getValue returns the set,
 * while store and toXml use the text. store inserts a new row or replaces an existing one and
 * writes a newly generated id back to the object.
 */
package com.valnozo.core.preferences.db;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import java.util.HashSet;
import java.util.Set;

public class DbStringSet extends DbGenericValue {

	private static final String KEY_ID = "id";
	private static final String KEY_NAME = "name";
	private static final String KEY_PROFILE = "profile";
	private static final String KEY_VAL = "value";
	public static final String TABLE_NAME = "string_set";
	private static final String TAG = "DbStringSet";
	/**
	 * The join separator. strSplitSeparator is the same text written as a regular expression with
	 * $ and , escaped, so the two must change together.
	 */
	private static String strSeparator = "_$,__";
	private static String strSplitSeparator = "_\\$\\,__";
	
	public static final String CREATE_TABLE_COMMAND = 
		"CREATE TABLE " + TABLE_NAME 
		+ " ("  
		+ KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT" 
		+ "," + KEY_NAME + " TEXT" 
		+ "," + KEY_VAL + " TEXT"
		+ "," + KEY_PROFILE + " INTEGER"
		+ ")";
	
	public static final String[] TABLE_COLUMNS =
	{
		KEY_ID,
	    KEY_NAME,
	    KEY_VAL,
	    KEY_PROFILE,
	};
	
	/**
	 * mSet and val describe the same value; setting one without the other would make store write
	 * something getValue does not return.
	 */
	Set<String> mSet;
	String val;

	public DbStringSet() {
		super();
	}

	
	public DbStringSet(final String aName, final Set<String> aValSet) {
		name = aName;
		this.mSet = aValSet;
		val = convertToString(aValSet);
	}

	
	public DbStringSet(final String aName, final Set<String> aValSet, final long aProfile) {
		name = aName;
		this.mSet = aValSet;
		val = convertToString(aValSet);
		profile = aProfile;
	}

	
	public DbStringSet(final int itemId, final String aName, final Set<String> aValSet, final long aProfile) {
		id = itemId;
		name = aName;
		this.mSet = aValSet;
		val = convertToString(aValSet);
		profile = aProfile;
	}

	
	@Override
	public Set<String> getValue() {
		return mSet;
	}

	
	public void setValue(final String aVal) {
		this.mSet = toSet(aVal);
		this.val = aVal;
	}

	
	public void setValue(final Set<String> val) {
		this.mSet= val;
		this.val = convertToString(val);
	}


	@Override
	public int getTablesNum() {
		return 1;
	}


	@Override
	public String getTableName(int i) {
		if (i == 0) return TABLE_NAME; 
		return "";
	}


	@Override
	public String getTableCreateString(int i) {
		return CREATE_TABLE_COMMAND;
	}


	@Override
	public StringBuilder toXml(final StringBuilder builder) {
		builder.append("<string name=\"");
		builder.append(TextUtils.htmlEncode(name));
		builder.append("\">");
		builder.append(TextUtils.htmlEncode(val));
		builder.append("</string>\n");
		return builder;
	}


	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("DbStringSet :");
		builder.append(name);
		builder.append(", val:");
		builder.append(val);
		builder.append(", profile:");
		builder.append(profile);
		builder.append(", id:");
		builder.append(id);
		return builder.toString();
	}
	
	@Override
	public String toShortString(int aMaxLen) {
		StringBuilder builder = new StringBuilder();
		String valShort;
		// room left for the value after the name and the fixed fields
		int valAvailableLen = aMaxLen - (name.length() + 30 + 8);
		if (valAvailableLen > 0 && valAvailableLen < val.length()) {
			valShort = val.substring(0, valAvailableLen);
			builder.append("DbString :");
			builder.append(name);
			builder.append(", val:");
			builder.append(valShort);
			builder.append(", profile:");
			builder.append(profile);
			builder.append(", id:");
			builder.append(id);
		} else {
			builder.append("DbString :");
			builder.append(name);
			builder.append(", val:");
			builder.append(val);
			builder.append(", profile:");
			builder.append(profile);
			builder.append(", id:");
			builder.append(id);
			
		}
		return builder.toString();
	}
	
	/**
	 * Members are joined in the set's iteration order, so {a, b} may give a_$,__b. An empty set is
	 * written as the marker _$$$_, which keeps it apart from a set holding one empty string, whose
	 * text is empty.
	 */
	private static String convertToString(final Set<String> aSet) {
		StringBuilder builder = new StringBuilder();
		int count, i;
		count = aSet.size();
		if (aSet.isEmpty()) {
			builder.append("_$$$_");
		} else {
			i = 0;
			for(String str : aSet) {
				builder.append(str);
				i++;
				if (i < count) builder.append(strSeparator);
			}
		}
		return builder.toString();
	}
	
	private static String convertToString(final String[] aArray) {
		StringBuilder builder = new StringBuilder();
		for(int i = 0; i < aArray.length; i++) {
			builder.append(aArray[i]);
			if (i < (aArray.length - 1)) builder.append(strSeparator);
		}
		return builder.toString();
	}

	/**
	 * A nonzero id means the row already exists, so the id is sent and replace overwrites that
	 * row. An id of 0 lets the database assign one through insert, and on success that row id is
	 * stored back into ss. Either call returns -1 on failure, which is only logged.
	 */
	public static long store(final SQLiteDatabase db, final DbStringSet ss) {

		ContentValues values = new ContentValues();
		long tableId = ss.getId();
		if (tableId != 0) 	
			values.put(KEY_ID, ss.getId());
		
		values.put(KEY_NAME, ss.getName());
		values.put(KEY_VAL, ss.val);
		values.put(KEY_PROFILE, ss.getProfile());

		long rowId = -1;
		if (tableId != 0)
			rowId = db.replace(TABLE_NAME, null, values);
		else
			rowId = db.insert(TABLE_NAME, null, values);
		
		if (rowId == -1) {
			Log.e(TAG, "error replacing <" + ss.getName() + ">, "
					+ " id:" + ss.getId() 
					+ ", "
					+ " value:" + ss.getValue());
		} else {
			if (tableId == 0) ss.setId(rowId);
		}

		return rowId;
	}



	private static String[] toArray(String aStr) {
		// Splits without a limit, so trailing empty members are dropped: a_$,__ gives just a.
		String[] v = aStr.split(strSplitSeparator);
		return v;
	}


	private static Set<String>	toSet(String aStr) {
		Set<String> s = new HashSet<String>();
		// The -1 limit keeps trailing empty members, so a_$,__ gives {a, ""} and the text
		// round-trips through convertToString.
		String[] v = aStr.split(strSplitSeparator, -1);
		
		// The empty-set marker yields an empty set instead of a one-member set holding the marker
		// text.
		if (!aStr.contentEquals("_$$$_")) {
			for(String str : v) {
				s.add(str);
			}			
		}

		return s;
	}

}
