/*
 * Unchecked exception that carries only a message string.
 */
package com.valnozo.toolcore.collections.quadtree;

public class QTException extends RuntimeException {
	public QTException(String name) {
		super(name);
	}
}
