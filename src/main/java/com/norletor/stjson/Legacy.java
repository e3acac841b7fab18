/*
 * Holds one device-specific fallback value and converts it by the same rules as hw.json values, so
 * a matching fallback yields what the same JSON value would.
 */
package com.norletor.stjson;

import android.os.Build;

import javax.annotation.Nullable;

/**
 * A fallback value for a panel that was described before hw.json existed: it applies on the
 * device whose name (Build.DEVICE) it gives.
 */
public final class Legacy {
	@Nullable
	private final String device;
	@Nullable
	private final Object value;

	public Legacy(@Nullable String device, @Nullable Object value) {
		this.device = device;
		this.value = value;
	}

	/**
	 * A null device never matches; otherwise the name must equal Build.DEVICE exactly.
	 */
	public boolean matches() {
		return null != device && device.equals(Build.DEVICE);
	}

	@Nullable
	public Object value() {
		return value;
	}

	public boolean boolValue() {
		return Conversions.anyToBool(value);
	}

	public int intValue() {
		return Conversions.anyToInt(value);
	}

	public double doubleValue() {
		return Conversions.anyToDouble(value);
	}

	@Nullable
	public String stringValue() {
		return Conversions.anyToString(value);
	}
}
