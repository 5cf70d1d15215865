/*
 * Exposes a private converter field that this class only sets to null.
 */
package com.valnozo.core.units;

import java.util.ArrayList;

public class UnitHolder {
	private UnitConverter converter = null;
	
	public UnitHolder(){
		new ArrayList<>(4);
	}
	
	public UnitConverter getConverter(){
		return converter;
	}
	
}
