/*
 * Parses a signed int from a slice of a StringBuffer without copying it out. The decimal overload
 * passes radix 10 to the general one.
 */
package com.valnozo.toolcore.utils;

public class ParserUtils {

	public static int parseInt(StringBuffer strBuf, int beginIndex,
			int endIndex) throws NumberFormatException {
		return parseInt(strBuf, beginIndex, endIndex, 10);
	}

	/**
	 * Parses an int from the range [beginIndex, endIndex) of the buffer.
	 * in common case format will be parseInt(myStringBufer, 0, myStringBufer.length(), 10);
	 * @throws NumberFormatException
	 */
	public static int parseInt(StringBuffer strBuf, int beginIndex,
			int endIndex, int radix) throws NumberFormatException {
		if (strBuf == null)
			throw new NumberFormatException("null");

		// This checks the whole buffer, not the slice. An index outside the buffer makes charAt or
		// substring throw an IndexOutOfBoundsException.
		if (strBuf.length() == 0)
			throw new NumberFormatException("empty buffer");

		if (radix < Character.MIN_RADIX) {
			throw new NumberFormatException("radix " + radix
					+ " less than Character.MIN_RADIX");
		}

		if (radix > Character.MAX_RADIX) {
			throw new NumberFormatException("radix " + radix
					+ " greater than Character.MAX_RADIX");
		}

		int result = 0;
		boolean negative = false;
		int i = 0, max = endIndex - beginIndex;
		int limit;
		int multmin;
		int digit;

		if (max <= 0) {
			throw new NumberFormatException("For input string "
					+ strBuf.substring(beginIndex, endIndex));
		}
		// A leading character below '0' must be '-', so '+' is rejected, and so is a lone '-'.
		// Other non-digit characters fail at Character.digit.
		if (strBuf.charAt(beginIndex) < '0') {
			if (strBuf.charAt(beginIndex) == '-') {
				negative = true;
				limit = Integer.MIN_VALUE;
				if (max == 1) {
					throw new NumberFormatException("For input string "
							+ strBuf.substring(beginIndex, endIndex));
				}
			} else {
				throw new NumberFormatException("For input string "
						+ strBuf.substring(beginIndex, endIndex));
			}
			i++;
		} else {
			limit = -Integer.MAX_VALUE;
		}
		// multmin rejects a multiply that would overflow, and limit + digit rejects the
		// subtraction after it. For decimal "2147483648": after nine digits the result is
		// -214748364, and times 10 it is -2147483640, which is below -2147483647 + 8, so it
		// throws. "-2147483648" still fits because its limit is Integer.MIN_VALUE.
		multmin = limit / radix;
		while (i < max) {
			// Accumulating negatively avoids surprises near MAX_VALUE
			digit = Character.digit(strBuf.charAt(beginIndex + i), radix);
			i++;
			if (digit < 0) {
				throw new NumberFormatException("For input string "
						+ strBuf.substring(beginIndex, endIndex));
			}
			if (result < multmin) {
				throw new NumberFormatException("For input string "
						+ strBuf.substring(beginIndex, endIndex));
			}
			result *= radix;
			if (result < limit + digit) {
				throw new NumberFormatException("For input string "
						+ strBuf.substring(beginIndex, endIndex));
			}
			result -= digit;
		}
		return negative ? result : -result;
	}

}
