/*
 * Each public converter first asks numeric for a double and falls back to a Hardware default when
 * it gets null, so absent, null and unparsable values all share one path.
 */
package com.norletor.stjson;

import javax.annotation.Nullable;

import org.json.JSONObject;

/**
 * Converts the values that org.json holds; null and JSONObject.NULL give Hardware's defaults.
 */
final class Conversions {
	private Conversions() {
	}

	@Nullable
	private static Double numeric(@Nullable Object o) {
		if (o instanceof Number) {
			return ((Number) o).doubleValue();
		} else if (o instanceof Boolean) {
			return ((Boolean) o).booleanValue() ? 1.0 : 0.0;
		} else if (o instanceof CharSequence || o instanceof Character) {
			// Text that does not parse, such as "abc", falls through to null.
			try {
				return Double.valueOf(o.toString());
			} catch (NumberFormatException e) {
			}
		}
		return null;
	}

	public static boolean anyToBool(@Nullable Object o) {
		// This is checked before parsing because "TRUE" is not numeric; "false" fails both checks
		// and gives DEFAULT_BOOL.
		if (o instanceof CharSequence && "true".equalsIgnoreCase(o.toString())) {
			return true;
		}
		final Double d = numeric(o);
		return null != d ? d != 0 : Hardware.DEFAULT_BOOL;
	}

	public static int anyToInt(@Nullable Object o) {
		final Double d = numeric(o);
		// intValue truncates toward zero, so 2.9 gives 2.
		return null != d ? d.intValue() : Hardware.DEFAULT_INT;
	}

	public static double anyToDouble(@Nullable Object o) {
		final Double d = numeric(o);
		return null != d ? d : Hardware.DEFAULT_DOUBLE;
	}

	@Nullable
	public static String anyToString(@Nullable Object o) {
		return JSONObject.NULL.equals(o) ? Hardware.DEFAULT_STRING : o.toString();
	}
}
