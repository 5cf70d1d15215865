/*
 * Holds one named boolean setting tied to a profile, and describes the single SQLite table it is
 * stored in along with its text and XML forms. The constructors fill the inherited id, name and
 * profile fields, and the table methods let callers build the schema by index.
 */
package com.valnozo.core.preferences.db;

public class DbBoolean extends DbGenericValue {
	
	boolean val;
	
	/**
	 * Leaves val false.
	 */
	public DbBoolean() {
	}

	public DbBoolean(int id, String name, boolean val, long profile) {
		super();
		this.id = id;
		this.name = name;
		this.val = val;
		this.profile = profile;
	}

	
	public DbBoolean(String name, boolean val) {
		super();
		this.name = name;
		this.val = val;
	}
	
	public DbBoolean(String name, boolean val, long profile) {
		super();
		this.name = name;
		this.val = val;
		this.profile = profile;
	}
	
	public static final String TABLE_NAME = "booleans";
	private static final String KEY_ID = "id";
	private static final String KEY_NAME = "name";
	private static final String KEY_VAL = "value";
	private static final String KEY_PROFILE = "profile";
	
	// Table Create Statement
    private static final String CREATE_TABLE_BOOLEANS = "CREATE TABLE " + TABLE_NAME 
    		+ "("
    		+ KEY_ID 		+ " INTEGER PRIMARY KEY AUTOINCREMENT,"
    		+ KEY_NAME 		+ " TEXT,"
    		+ KEY_VAL 		+ " BOOLEAN,"
    		+ KEY_PROFILE 	+ " INTEGER"
    		+ ")";

    @Override
    public Boolean getValue() {
		return val;
	}
    
    /**
     * A null argument throws NullPointerException when it is unboxed into the primitive field.
     */
    public void setValue(Boolean val) {
		this.val = val;
	}

   
    @Override
	public int getTablesNum() {
		return 1;
	}

	@Override
    public String getTableName(int i) {
    	return (i == 0) ? TABLE_NAME : "";
    }
    
    @Override
    public String getTableCreateString(int i) {
        // Ignores i and returns the same statement for every index.
        return CREATE_TABLE_BOOLEANS;
    }
	
	@Override
	public String toString() {
		return "DbBoolean :" + name + ", val:" + val + ", profile:" + profile + ", id:" + id;
	}
	
	@Override
	public String toShortString(int maxlen) {
		String full = "DbBoolean :" + name + ", val:" + val + ", profile:" + profile + ", id:" + id;
		// Keeps at most maxlen-1 characters, so maxlen 10 gives "DbBoolean". maxlen must be at
		// least 1, or the end index is negative and substring throws.
		return full.substring(0, Math.min(maxlen-1, full.length()));
	}
	
	@Override
	public StringBuilder toXml(StringBuilder sb) {
		// Appends one self-closing element and a newline, and returns the same builder so calls
		// can chain.
		sb.append("<boolean name=\"");
		sb.append(name);
		sb.append("\" value=\"");
		sb.append(val);
		sb.append("\" />\n");
		return sb;
	}
}
