/*
 * Holds one profile row in memory; an id of 0 marks a profile not yet stored, and only the
 * three-argument constructor sets another id. The global flag is fixed when the object is made,
 * since no setter changes it.
 */
package com.valnozo.core.preferences.db;

/**
 * One row of the "profiles" table. The global profile holds the values shared by all profiles.
 */
public class DbProfile {

	private long id = 0;
	private String name;
	/**
	 * Creation time kept as text; no constructor sets it, so it stays null until setCreatedAt is
	 * called.
	 */
	private String createdAt;
	private boolean global;

	public DbProfile(boolean global) {
		this.global = global;
	}

	public DbProfile(String name, boolean global) {
		this.name = name;
		this.global = global;
	}

	public DbProfile(long id, String name, boolean global) {
		this.id = id;
		this.name = name;
		this.global = global;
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

	public String getCreatedAt() {
		return createdAt;
	}

	public void setCreatedAt(String createdAt) {
		this.createdAt = createdAt;
	}

	public boolean isGlobal() {
		return global;
	}
}
