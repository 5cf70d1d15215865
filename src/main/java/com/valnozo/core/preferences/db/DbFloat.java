/*
 * Holds one named float setting tied to a profile. It also supplies the SQLite table that stores
 * it in a REAL column, with text and XML forms. The constructors fill the inherited id, name and
 * profile fields, and the table methods let callers create the schema by index.
 */
package com.valnozo.core.preferences.db;

public class DbFloat extends DbGenericValue {
	
	float val;
	
	/**
	 * Leaves val at 0.0.
	 */
	public DbFloat() {
	}

	public DbFloat(int id, String name, float val, long profile) {
		super();
		this.id = id;
		this.name = name;
		this.val = val;
		this.profile = profile;
	}

	
	public DbFloat(String name, float val) {
		super();
		this.name = name;
		this.val = val;
	}
	
	public DbFloat(String name, float val, long profile) {
		super();
		this.name = name;
		this.val = val;
		this.profile = profile;
	}
	
	private static final String TABLE_NAME = "floats";
	private static final String KEY_ID = "id";
	private static final String KEY_NAME = "name";
	private static final String KEY_VAL = "value";
	private static final String KEY_PROFILE = "profile";
	
	// Table Create Statement
    private static final String CREATE_TABLE_FLOATS = "CREATE TABLE " + TABLE_NAME 
    		+ "("
    		+ KEY_ID 		+ " INTEGER PRIMARY KEY AUTOINCREMENT,"
    		+ KEY_NAME 		+ " TEXT,"
    		+ KEY_VAL 		+ " REAL,"
    		+ KEY_PROFILE 	+ " INTEGER"
    		+ ")";

    @Override
    public Float getValue() {
		return val;
	}
    
    /**
     * A null argument throws NullPointerException when it is unboxed into the float field.
     */
    public void setValue(Float val) {
		this.val = val;
	}

    @Override
    public int getTablesNum() {
		return 1;
	}
   
	@Override
    public String getTableName(int i) {
    	// Any index other than 0 gives an empty string.
    	return (i == 0) ? TABLE_NAME : "";
    }
    
    @Override
    public String getTableCreateString(int i) {
        // Ignores i, so every index gets the create statement.
        return CREATE_TABLE_FLOATS;
    }
	
	@Override
	public String toString() {
		return "DbFloat :" + name + ", val:" + val + ", profile:" + profile + ", id:" + id;
	}
	
	@Override
	public String toShortString(int maxlen) {
		String full = "DbFloat :" + name + ", val:" + val + ", profile:" + profile + ", id:" + id;
		// Truncates to maxlen-1 characters, so maxlen 6 gives "DbFl". A maxlen below 1 makes
		// substring throw.
		return full.substring(0, Math.min(maxlen-1, full.length()));
	}
	
	@Override
	public StringBuilder toXml(StringBuilder sb) {
		// Writes val in Java's float form, for example 1.5, inside a self-closing element.
		sb.append("<float name=\"");
		sb.append(name);
		sb.append("\" value=\"");
		sb.append(val);
		sb.append("\" />\n");
		return sb;
	}
}
