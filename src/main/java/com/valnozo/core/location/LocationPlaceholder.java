/*
 * Declares an empty class with no fields, constructors or methods.
 */
package com.valnozo.core.location;

public class LocationPlaceholder {
}
