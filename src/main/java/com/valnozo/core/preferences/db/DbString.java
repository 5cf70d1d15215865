/*
 * Holds one named text value for a profile and describes the single strings table it is stored in.
 * It also renders the value as an escaped XML string element and as a debug line that can be
 * shortened to a length budget.
 */
package com.valnozo.core.preferences.db;

import android.text.TextUtils;

public class DbString extends DbGenericValue {

	private static final String TABLE_NAME = "strings";
	private static final String KEY_ID = "id";
	private static final String KEY_NAME = "name";
	private static final String KEY_PROFILE = "profile";
	private static final String KEY_VAL = "value";
	
	private static final String CREATE_TABLE_STRINGS = 
		"CREATE TABLE " + TABLE_NAME 
		+ "(" + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT" 
		+ "," + KEY_NAME + " TEXT" 
		+ "," + KEY_VAL + " TEXT"
		+ "," + KEY_PROFILE + " INTEGER"
		+ ")";

	/**
	 * The stored text; only the constructors and setValue change it.
	 */
	String val;

	public DbString() {
		super();
	}

	
	public DbString(final String aName, final String aVal) {
		name = aName;
		val = aVal;
	}

	
	public DbString(final String aName, final String aVal, final long aProfile) {
		name = aName;
		val = aVal;
		profile = aProfile;
	}

	
	public DbString(final int itemId, final String aName, final String aVal, final long aProfile) {
		id = itemId;
		name = aName;
		val = aVal;
		profile = aProfile;
	}

	
	@Override
	public String getValue() {
		return val;
	}

	
	public void setValue(final String val) {
		this.val = val;
	}


	@Override
	public int getTablesNum() {
		return 1;
	}


	@Override
	public String getTableName(int i) {
		// Only index 0 names a table; any other index gives an empty string.
		if (i == 0) return TABLE_NAME; 
		return "";
	}


	@Override
	public String getTableCreateString(int i) {
		return CREATE_TABLE_STRINGS;
	}


	@Override
	public StringBuilder toXml(final StringBuilder builder) {
		// Name and value are HTML-encoded so quotes, ampersands and angle brackets cannot break
		// the attribute or element; a null value comes out as the text null.
		builder.append("<string name=\"");
		builder.append(escapeXml(name));
		builder.append("\">");
		builder.append(escapeXml(val));
		builder.append("</string>\n");
		return builder;
	}


	private static String escapeXml(final String s) {
		return s == null ? null : TextUtils.htmlEncode(s);
	}


	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("DbString :");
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
		// For example, aMaxLen 100 with the name speed leaves 57 characters. An 80-character value
		// is cut to 57, while a 40-character value is kept whole, as is any value when the budget
		// is zero or less.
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
	
	
	
	
}
