/*
 * Wraps one mutable public value of any type; code sharing the wrapper sees every reassignment.
 */
package com.valnozo.toolcore.utils;

/**
 * Simple object wrapper
 */
@SuppressWarnings("unused")
public final class RefObj<T> {

	public T value;

	public RefObj(T value) {
		this.value = value;
	}
}
