package com.valnozo.core.content;

import android.content.Context;

/**
 * Access to a persistent data store
 */
public interface IPersistentStore {

	/**
	 * Returned by setSelection when the attempt failed; also the "nothing selected" value.
	 */
	public static final int NO_SELECTION = -1;	
	
	/**
	 * Property ids passed as the property argument of getItemProperty and setItemProperty.
	 */
	public static final int GENPROPERTY_DELETE = 0;	
	public static final int GENPROPERTY_EXPORT = 1;	
	public static final int GENPROPERTY_COPY = 2;
	
	/**
	 * forces the data store reread its contents into application
	 */
	public void refreshData(Context context);
	
	/**
	 * number of items in store
	 */
	public int getItemsNumber();
	
	/**
	 * checks if particular property is set
	 */
	public boolean getItemProperty(int item, int property);
	
	/**
	 * sets a particular property.
	 */
	public void setItemProperty(int item, int property, boolean added);
	
	/**
	 * returns an item json text 
	 * @param id - id of the entity
	 */
	public String getItemJson(long id);
	
	/**
	 * returns total size in items of the array
	 */
	public long getItemsDataSize();	
	
	/**
	 * get selection from data store
	 * @return value from data storage
	 */
	public int getSelection(); 
	
	
	/**
	 * set selection from data store
	 * @return selection number in case of success, or error/
	 * NO_SELECTION means failed attempt, all others are a new index
	 */
	public int setSelection(int id); 
	
}
