/*
 * Static string helpers. One tests for null or empty, one joins a slice of an array with a
 * delimiter, and the others strip chosen characters from either end of a string, or whitespace
 * when the character set is empty. trim runs trimStart and then trimEnd on its result.
 */
package com.valnozo.core.NMEAParser;

/*
 * String helpers that behave like their counterparts in .NET.
 */
public final class DotNetToJavaStringHelper {
    /**
     * Only null and the zero-length string count as empty; a string of spaces does not.
     */
    public static boolean isNullOrEmpty(String value) {
        return (value == null) || value.equals("");
    }

    /**
     * Returns null for a null array. Stops at the array's end or after count elements, whichever
     * comes first. Null elements add nothing but still get a delimiter, so join(",", {"a", null,
     * "c"}, 0, 3) gives "a,,c". A null delimiter joins with no separator.
     */
    public static String join(String delimiter, String[] array, int index, int count) {
        StringBuilder result = new StringBuilder();
        // check array is set otherwise exit
        if (array == null)
            return null;
        for (int i = index; i < array.length && (i - index) < count; i++) {
            if (delimiter != null && i > index)
                result.append(delimiter);
            if (array[i] != null)
                result.append(array[i]);
        }
        return result.toString();
    }

    public static String trim(String input, char[] characters) {
        return trimEnd(trimStart(input, characters), characters);
    }

    /**
     * Returns input unchanged when input or characters is null. right starts at the length and
     * moves left while characters match, stopping at the first one that does not: trimEnd("ab**",
     * {'*'}) sets right to 3, then 2, and returns "ab".
     */
    public static String trimEnd(String input, char[] characters) {
        if (input != null && characters != null) {
            boolean flag;
            char[] achar = input.toCharArray();

            int left = input.length();
            int right = input.length();

            for (int i = left - 1; i >= 0; i--) {
                flag = false;
                if (characters.length == 0) {
                    if (Character.isWhitespace(achar[i])) {
                        flag = true;
                    }
                } else {
                    for (int k = 0; k < characters.length; k++) {
                        if (achar[i] == characters[k]) {
                            flag = true;
                            break;
                        }
                    }
                }
                if (flag) {
                    right = i;
                } else {
                    break;
                }
            }
            return input.substring(0, right);
        }
        return input;
    }

    /**
     * Mirrors trimEnd from the front, with left one past the last matching character:
     * trimStart("--x", {'-'}) gives left = 2 and "x". If every character matches, left reaches the
     * length and the result is "".
     */
    public static String trimStart(String input, char[] characters) {
        if (input != null && characters != null) {
            boolean flag;
            char[] achar = input.toCharArray();

            int right = input.length();
            int left = 0;
            for (int i = 0; i < right; i++) {
                flag = false;
                if (characters.length == 0) {
                    if (Character.isWhitespace(achar[i])) {
                        flag = true;
                    }
                } else {
                    for (int k = 0; k < characters.length; k++) {
                        if (achar[i] == characters[k]) {
                            flag = true;
                            break;
                        }
                    }
                }
                if (flag) {
                    left = i + 1;
                } else {
                    break;
                }
            }
            return input.substring(left);
        }

        return input;
    }
}
