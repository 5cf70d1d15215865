package com.valnozo.core.preferences.db;

import android.content.ContentValues;

/**
 * Base of one stored value: a named row of a value table, owned by a profile. An id of 0 means
 * the value has no row yet.
 */
public abstract class DbGenericValue {

	protected long id = 0;
	protected String name;
	protected long profile = 0;

	public abstract int getTablesNum();

	public abstract String getTableName(int i);

	public abstract String getTableCreateString(int i);

	/**
	 * The stored value; a value spread over several columns has none of its own.
	 */
	public Object getValue() {
		return null;
	}

	/**
	 * toString cut to at most maxlen-1 characters.
	 */
	public String toShortString(int maxlen) {
		String full = toString();
		return full.substring(0, Math.min(maxlen - 1, full.length()));
	}

	public StringBuilder toXml(StringBuilder sb) {
		sb.append("<value name=\"");
		sb.append(name);
		sb.append("\" />\n");
		return sb;
	}

	/**
	 * Column values of the row: id (only when set), name and profile.
	 */
	public ContentValues getContent() {
		ContentValues values = new ContentValues();
		if (id != 0)
			values.put("id", id);
		values.put("name", name);
		values.put("profile", profile);
		return values;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public long getProfile() {
		return profile;
	}

	public void setProfile(long profile) {
		this.profile = profile;
	}
}
