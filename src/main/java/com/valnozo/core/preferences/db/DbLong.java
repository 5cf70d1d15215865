/*
 * Holds one named long setting tied to a profile and defines its SQLite table. SQLite INTEGER
 * holds 64-bit values, so the table keeps the full long. Constructors fill the inherited id, name
 * and profile fields, and the remaining methods give the schema and the text and XML forms.
 */
package com.valnozo.core.preferences.db;

public class DbLong  extends DbGenericValue {
	
	long val;
	
	/**
	 * Leaves val at 0.
	 */
	public DbLong() {
	}

	public DbLong(int id, String name, long val, long profile) {
		super();
		this.id = id;
		this.name = name;
		this.val = val;
		this.profile = profile;
	}
	
	public DbLong(String name, long val) {
		super();
		this.name = name;
		this.val = val;
	}
	
	public DbLong(String name, long val, long profile) {
		super();
		this.name = name;
		this.val = val;
		this.profile = profile;
	}
	
	
	private static final String TABLE_NAME = "longs";
	private static final String KEY_ID = "id";
	private static final String KEY_NAME = "name";
	private static final String KEY_VAL = "value";
	private static final String KEY_PROFILE = "profile";
	
	// Table Create Statement
    private static final String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME 
    		+ "("
    		+ KEY_ID 		+ " INTEGER PRIMARY KEY AUTOINCREMENT,"
    		+ KEY_NAME 		+ " TEXT,"
    		+ KEY_VAL 		+ " INTEGER,"
    		+ KEY_PROFILE 	+ " INTEGER"
    		+ ")";
    

    @Override
    public Long getValue() {
		return val;
	}
    
    /**
     * Passing null throws NullPointerException when it is unboxed into the long field.
     */
    public void setValue(Long val) {
		this.val = val;
	}
    
    @Override
	public int getTablesNum() {
		return 1;
	}

	@Override
    public String getTableName(int i) {
    	// Only index 0 names a table; others give "".
    	return (i == 0) ? TABLE_NAME : "";
    }
    
    @Override
    public String getTableCreateString(int i) {
        // Ignores i.
        return CREATE_TABLE;
    }
	
	@Override
	public String toString() {
		return "DbLong :" + name + ", val:" + val + ", profile:" + profile + ", id:" + id;
	}

	@Override
	public String toShortString(int maxlen) {
		String full = "DbLong :" + name + ", val:" + val + ", profile:" + profile + ", id:" + id;
		// Returns the first maxlen-1 characters or the whole string if shorter, so maxlen 7 gives
		// "DbLong". maxlen below 1 throws.
		return full.substring(0, Math.min(maxlen-1, full.length()));
	}

	@Override
	public StringBuilder toXml(StringBuilder sb) {
		// Appends the value in decimal inside a self-closing long element and returns the same
		// builder.
		sb.append("<long name=\"");
		sb.append(name);
		sb.append("\" value=\"");
		sb.append(val);
		sb.append("\" />\n");
		return sb;
	}
}
