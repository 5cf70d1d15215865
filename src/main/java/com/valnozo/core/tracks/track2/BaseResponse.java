/*
 * An empty class with no fields, constructors or methods of its own.
 */
package com.valnozo.core.tracks.track2;

public class BaseResponse {
}
