package com.valnozo.core.preferences.database;

/**
 * A stored record that belongs to a profile: its row id, its name and the id of its profile.
 */
public abstract class PreferenceEntry {
	public abstract long getId();

	public abstract void setId(long id);

	public abstract String getName();

	public abstract void setName(String name);

	public abstract long getProfileId();

	public abstract void setProfileId(long profileId);
}
