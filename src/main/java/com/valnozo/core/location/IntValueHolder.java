/*
 * Holds one int in a public final field set at construction.
 */
package com.valnozo.core.location;

public class IntValueHolder {

	public final int value;
	
	public IntValueHolder(int value) { this.value = value; }
}
