/*
 * Declares an empty package-private class with no members.
 */
package com.valnozo.toolcore.utils;

class PlaceholderHolder {

}
