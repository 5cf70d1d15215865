/*
 * Abstract task whose subclasses put their work in a no-argument run().
 */
package com.valnozo.core.appservices;

public abstract class Action {	
	public abstract void run();
}
