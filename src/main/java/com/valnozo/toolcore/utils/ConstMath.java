/*
 * Declares an empty interface with no constants or methods.
 */
package com.valnozo.toolcore.utils;

public interface ConstMath {
}
