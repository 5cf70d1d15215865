/*
 * Holds one named int setting tied to a profile and defines the one SQLite table that stores it.
 * The table has an INTEGER value column. The constructors set the inherited id, name and profile
 * fields directly. The table methods and toString, toShortString and toXml give its schema, log
 * and XML forms.
 */
package com.valnozo.core.preferences.db;

public class DbInteger extends DbGenericValue {
	
	int val;
	
	/**
	 * Leaves val at 0.
	 */
	public DbInteger() {
	}

	public DbInteger(int id, String name, int val, long profile) {
		super();
		this.id = id;
		this.name = name;
		this.val = val;
		this.profile = profile;
	}

	
	public DbInteger(String name, int val) {
		super();
		this.name = name;
		this.val = val;
	}
	
	public DbInteger(String name, int val, long profile) {
		super();
		this.name = name;
		this.val = val;
		this.profile = profile;
	}
	
	private static final String TABLE_NAME = "integers";
	private static final String KEY_ID = "id";
	private static final String KEY_NAME = "name";
	private static final String KEY_VAL = "value";
	private static final String KEY_PROFILE = "profile";
	
	// Table Create Statement
    private static final String CREATE_TABLE_INTS = "CREATE TABLE " + TABLE_NAME 
    		+ "("
    		+ KEY_ID 		+ " INTEGER PRIMARY KEY AUTOINCREMENT,"
    		+ KEY_NAME 		+ " TEXT,"
    		+ KEY_VAL 		+ " INTEGER,"
    		+ KEY_PROFILE 	+ " INTEGER"
    		+ ")";

    @Override
    public Integer getValue() {
		return val;
	}
    
    /**
     * A null argument fails with NullPointerException on unboxing.
     */
    public void setValue(Integer val) {
		this.val = val;
	}

    
    @Override
	public int getTablesNum() {
		return 1;
	}

	@Override
    public String getTableName(int i) {
    	// Any index except 0 yields an empty name.
    	return (i == 0) ? TABLE_NAME : "";
    }
    
    @Override
    public String getTableCreateString(int i) {
        // Returns the statement for any i, including indexes that getTableName maps to "".
        return CREATE_TABLE_INTS;
    }

	
	@Override
	public String toString() {
		return "DbInteger :" + name + ", val:" + val + ", profile:" + profile + ", id:" + id;
	}
	
	@Override
	public String toShortString(int maxlen) {
		String full = "DbInteger :" + name + ", val:" + val + ", profile:" + profile + ", id:" + id;
		// For maxlen 5 the result is "DbIn", four characters. maxlen must be at least 1, or
		// substring throws.
		return full.substring(0, Math.min(maxlen-1, full.length()));
	}

	@Override
	public StringBuilder toXml(StringBuilder sb) {
		// Appends a self-closing int element with the decimal value and returns the caller's
		// builder.
		sb.append("<int name=\"");
		sb.append(name);
		sb.append("\" value=\"");
		sb.append(val);
		sb.append("\" />\n");
		return sb;
	}
}
