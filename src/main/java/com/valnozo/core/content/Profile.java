/*
 * Plain holder for one profile row, with getters and setters and no checks.
 */
package com.valnozo.core.content;

/**
 * One row of the provider's profiles table.
 */
public class Profile {
	/**
	 * id stays -1 until setId is called. name and note start empty, so the getters return null
	 * only if null was set.
	 */
	private long id = -1;
	private String name = "";
	private String note = "";
	private boolean current = false;

	public long getId() { return id; }
	public void setId(long id) { this.id = id; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getNote() { return note; }
	public void setNote(String note) { this.note = note; }
	public boolean isCurrent() { return current; }
	public void setCurrent(boolean current) { this.current = current; }
}
