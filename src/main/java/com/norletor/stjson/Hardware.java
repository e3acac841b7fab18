/*
 * Reads a hardware description from a JSON file and answers typed lookups on it with dotted key
 * paths. root() parses the file once, trying the data path and then the vendor path, and caches
 * the result under the class lock; adoptRoot swaps in another tree. The static accessors all run
 * root(), then JsonObject.select, which yields a JsonValue pointing at a parent object and key or
 * a parent array and index, and then a typed as... conversion. A missing path yields
 * JsonValue.NULL, and the Legacy overloads fall back to the first matching Legacy and then to a
 * DEFAULT_ constant or Status.UNAVAILABLE.
 */
package com.norletor.stjson;

import android.util.Log;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.NoSuchElementException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Hardware {
	/**
	 * By default, returned missing double values are equal to DEFAULT_DOUBLE.
	 */
	public static final double DEFAULT_DOUBLE = Double.NaN;
	/**
	 * By default, returned missing bool values are equal to DEFAULT_BOOL.
	 */
	public static final boolean DEFAULT_BOOL = false;
	/**
	 * By default, returned missing int values are equal to DEFAULT_INT.
	 */
	public static final int DEFAULT_INT = 0;
	/**
	 * By default, missing string values are returned as DEFAULT_STRING.
	 */
	public static final String DEFAULT_STRING = null;

	/**
	 * Always use the same tag for all log messages from this library.
	 */
	final static String TAG = "HardwareJson";
	/**
	 * The root object.  When no file can be parsed, this holds an empty
	 * JsonObject wrapping a null object.
	 */
	private static JsonObject root;
	/**
	 *  Lazily loads the hardware description, trying the data partition first
	 *  and then the vendor partition.
	 */
	@Nonnull
	public static synchronized JsonObject root() {
		// Null means not yet loaded or cleared by adoptRoot(null); the check and load run under
		// the class lock, so concurrent first callers parse only once. A file that is missing or
		// fails to parse falls through to the next path, and if both fail an empty wrapper is
		// cached, so the files are not read again until adoptRoot(null) clears it.
		if (null == root) {
			JsonObject data = parseFile("/data/panelspecific/hw.json");
			if (null != data) {
				root = data;
			} else {
				data = parseFile("/vendor/panelspecific/hw.json");
				if (null != data) {
					root = data;
				} else {
					root = new JsonObject();
				}
			}
		}
		return root;
	}
	/**
	 * Replaces the root object and returns the previous one.
	 */
	@Nullable
	public static synchronized JsonObject adoptRoot(@Nullable JsonObject newRoot) {
		// Passing null makes the next root() call reload from the files, while passing a tree
		// makes every static accessor read from it.
		JsonObject tmp = root;
		root = newRoot;
		return tmp;
	}
	/**
	 * Wraps an org.json object that may be null; a null obj counts as the null object, and NULL is
	 * the shared instance for that case.
	 */
	public static final class JsonObject {
		public static final JsonObject NULL = new JsonObject();
		@Nullable
		public final JSONObject obj;

		JsonObject() {
			obj = null;
		}

		JsonObject(@Nullable JSONObject o) {
			obj = o;
		}

		public boolean isNull() {
			// True when obj is Java null or reports equality with null or JSONObject.NULL; only an
			// ordinary wrapped object gives false.
			return null != obj && !obj.equals(null) ? obj.equals(JSONObject.NULL) : true;
		}

		public int hashCode() {
			return null != obj ? obj.hashCode() : 0;
		}

		/**
		 * Null wrappers are equal to each other, to JSONObject.NULL and to Java null; otherwise
		 * comparison falls through to the wrapped object's own equals.
		 */
		public boolean equals(@Nullable Object o) {
			if (o instanceof JsonObject) {
				final JsonObject j = (JsonObject) o;
				if (isNull()) {
					return j.isNull();
				} else if (j.isNull()) {
					return false;
				}
				return obj.equals(j.obj);
			}
			if (o instanceof JSONObject) {
				final JSONObject j = (JSONObject) o;
				if (isNull()) {
					return JSONObject.NULL.equals(j);
				} else if (JSONObject.NULL.equals(j)) {
					return false;
				}
				return obj.equals(j);
			}
			if (isNull()) {
				return null == o;
			}
			return false;
		}

		@Nonnull
		public String toString() {
			return !isNull() ? obj.toString() : "null";
		}

		@Nonnull
		public JsonValue select(@Nullable final String jsonKey) {
			// A null or empty key, or a null wrapped object, selects nothing.
			if (null == jsonKey || jsonKey.isEmpty() || isNull()) {
				return JsonValue.NULL;
			}
			// Example: "panel.size.width" splits into three keys; the loop descends through
			// "panel" and "size" with optJSONObject, which gives null for a missing or non-object
			// step and ends the walk, then "width" must exist in the last parent. split drops
			// trailing empty strings, so "panel." selects "panel" itself.
			final String[] keys = jsonKey.split("\\.");
			JSONObject parent = obj;
			for (int i = 0; null != parent && i < keys.length - 1; ++i) {
				parent = parent.optJSONObject(keys[i]);
			}
			// has is true for a key holding JSON null, so such a key gives a defined JsonValue
			// whose isNull() is true.
			if (null != parent && parent.has(keys[keys.length - 1])) {
				return new JsonValue(parent, keys[keys.length - 1]);
			}
			return JsonValue.NULL;
		}

		@Nonnull
		public List<String> properties() {
			final ArrayList<String> rv = new ArrayList<String>();
			if (!isNull()) {
				// Key order is whatever the org.json keys() iterator yields.
				Iterator<String> i = obj.keys();
				while (i.hasNext()) {
					rv.add(i.next());
				}
			}
			return rv;
		}
	}
	/**
	 * Wraps an org.json array that may be null; a null arr behaves as an empty array for length,
	 * isEmpty, get and iteration.
	 */
	public static final class JsonArray implements Iterable<JsonValue> {
		public static final JsonArray NULL = new JsonArray();
		@Nullable
		public final JSONArray arr;

		JsonArray() {
			arr = null;
		}

		JsonArray(@Nullable JSONArray a) {
			arr = a;
		}

		private class ValueIterator implements Iterator<JsonValue> {
			private int index = 0;
			/**
			 * size is fixed when iteration starts, so the loop visits indices 0 to size-1 of the
			 * array as it was at that moment.
			 */
			private final int size = length();
			public void remove() {
				throw new UnsupportedOperationException();
			}
			public boolean hasNext() {
				return index < size;
			}
			@Nonnull
			public JsonValue next() {
				if (index >= size) {
					throw new NoSuchElementException();
				}
				return get(index++);
			}
		}

		/**
		 * Plays two roles chosen by constructor: built from an Iterable it hands out a fresh
		 * iterator-mode instance on each iterator() call, so objects() can be looped over
		 * repeatedly; built from an Iterator it converts each JsonValue with asObject. Calling the
		 * other role's methods throws IllegalStateException.
		 */
		private static class ObjectIterator implements Iterable<JsonObject>, Iterator<JsonObject> {
			@Nullable
			private final Iterator<JsonValue> iter;
			@Nullable
			private final Iterable<JsonValue> able;

			ObjectIterator(@Nullable Iterator<JsonValue> iter) {
				this.iter = iter;
				this.able = null;
			}

			ObjectIterator(@Nullable Iterable<JsonValue> able) {
				this.iter = null;
				this.able = able;
			}

			@Nonnull
			public Iterator<JsonObject> iterator() {
				if (null == able) {
					throw new IllegalStateException("Iterator is not iterable");
				}
				return new ObjectIterator(able.iterator());
			}

			public void remove() {
				throw new UnsupportedOperationException();
			}

			public boolean hasNext() {
				if (null == iter) {
					throw new IllegalStateException("Iterable is not an iterator");
				}
				return iter.hasNext();
			}

			@Nonnull
			public JsonObject next() {
				if (null == iter) {
					throw new IllegalStateException("Iterable is not an iterator");
				}
				// Non-object elements become JsonObject.NULL rather than being skipped, so the
				// number of objects seen matches length().
				return iter.next().asObject();
			}
		}

		public boolean isEmpty() {
			return null == arr || arr.length() == 0;
		}

		public int length() {
			return null != arr ? arr.length() : 0;
		}

		@Nullable
		public JsonValue get(int index) {
			// Out-of-range indices, negatives included, give Java null rather than JsonValue.NULL.
			if (null != arr && index >= 0 && index < arr.length()) {
				return new JsonValue(arr, index);
			}
			return null;
		}

		@Nonnull
		public Iterable<JsonObject> objects() {
			return new ObjectIterator(this);
		}

		@Nonnull
		public Iterator<JsonValue> iterator() {
			return new ValueIterator();
		}
	}
	/**
	 * A lazy reference to one slot: obj plus key for an object member, arr plus index for an array
	 * element, or neither for NULL. Content is read from the parent on every call, so later
	 * changes to the parent show through.
	 */
	public static final class JsonValue {
		public static final JsonValue NULL = new JsonValue();
		@Nullable
		public final String key;
		@Nullable
		public final JSONObject obj;
		public final int index;
		@Nullable
		public final JSONArray arr;

		JsonValue() {
			key = null;
			obj = null;
			index = -1;
			arr = null;
		}

		JsonValue(@Nonnull JSONObject o, @Nonnull String k) {
			obj = o;
			key = k;
			index = -1;
			arr = null;
		}

		JsonValue(@Nonnull JSONArray a, int i) {
			obj = null;
			key = null;
			arr = a;
			index = i;
		}

		/**
		 * XOR of the parent's hash with the key's hash or the index; NULL gives 0.
		 */
		public int hashCode() {
			int code = 0;
			if (null != obj) {
				code ^= obj.hashCode();
				if (null != key) {
					code ^= key.hashCode();
				}
			}
			if (null != arr) {
				code ^= arr.hashCode();
				code ^= index;
			}
			return code;
		}

		public boolean isNull() {
			if (null != arr) {
				// org.json reports true both for JSON null and for an index past the end.
				return arr.isNull(index);
			} else if (null != obj && !obj.equals(JSONObject.NULL)) {
				// obj.isNull(key) is true when the key is missing or holds JSON null.
				return obj.isNull(key);
			}
			return true;
		}

		public boolean isDefined() {
			// org.json's JSONObject.NULL.equals(x) is true for Java null, so this branch runs only
			// when obj is set. A key holding JSON null counts as defined, which keeps the Legacy
			// overloads from consulting their fallbacks.
			if (!JSONObject.NULL.equals(obj)) {
				return obj.has(key);
			} else if (null != arr) {
				return index < arr.length();
			}
			return false;
		}

		@Nullable
		public Object content() {
			if (!JSONObject.NULL.equals(obj)) {
				return obj.opt(key);
			} else if (null != arr) {
				return arr.opt(index);
			}
			return null;
		}

		public boolean isBool() {
			return content() instanceof Boolean;
		}

		/**
		 * Longs count as ints only inside the 32-bit range, so 3000000000L is rejected.
		 */
		private static boolean isIntegerLong(Object o) {
			if (o instanceof Long) {
				return ((Long)o) >= Integer.MIN_VALUE && ((Long)o) <= Integer.MAX_VALUE;
			}
			return false;
		}

		public boolean isInt() {
			final Object c = content();
			return c instanceof Integer || c instanceof Short || isIntegerLong(c);
		}

		public boolean isDouble() {
			final Object c = content();
			// Any Long counts as a double, while Integer and Short content does not.
			return c instanceof Double || c instanceof Float || c instanceof Long;
		}

		public boolean isNumber() {
			final Object c = content();
			return c instanceof Integer || c instanceof Double || c instanceof Short || c instanceof Long || c instanceof Float;
		}

		public boolean isString() {
			final Object c = content();
			return c instanceof CharSequence || c instanceof Character;
		}

		/**
		 * Beyond real numbers, accepts strings that Double.valueOf parses, such as "2.5" or " 42 "
		 * with surrounding spaces; anything else gives false.
		 */
		public boolean isNumeric() {
			if (isNumber()) {
				return true;
			}
			try {
				Double.valueOf(asNonNullString());
				return true;
			} catch (NumberFormatException noe) {
				return false;
			}
		}

		public boolean isObject() {
			if (null != obj) {
				// optJSONObject returns null for a non-object slot, and
				// JSONObject.NULL.equals(null) is true, so only an actual nested object gives
				// true.
				return !JSONObject.NULL.equals(obj.optJSONObject(key));
			} else if (null != arr) {
				return !JSONObject.NULL.equals(arr.optJSONObject(index));
			}
			return false;
		}

		public boolean isArray() {
			if (null != obj) {
				return null != obj.optJSONArray(key);
			} else if (null != arr) {
				return null != arr.optJSONArray(index);
			}
			return false;
		}

		/**
		 * Returns the raw org.json content, which the Conversions helpers and Status.parseStatus
		 * then interpret.
		 */
		public Object asInternalObject() {
			if (null != obj && !obj.equals(JSONObject.NULL)) {
				return obj.opt(key);
			} else if (null != arr) {
				return arr.opt(index);
			}
			return null;
		}

		public boolean asBool() {
			return Conversions.anyToBool(asInternalObject());
		}

		/**
		 * Fallback order: the JSON value whenever the slot is defined, then l, then each of ls in
		 * turn, taking the first whose matches() is true, then DEFAULT_BOOL. The int, double,
		 * string and status overloads below follow the same order.
		 */
		public boolean asBool(@Nonnull Legacy l, Legacy... ls) {
			if (isDefined()) {
				return asBool();
			}
			if (l.matches()) {
				return l.boolValue();
			}
			for (Legacy ll : ls) {
				if (ll.matches()) {
					return ll.boolValue();
				}
			}
			return DEFAULT_BOOL;
		}

		public int asInt() {
			return Conversions.anyToInt(asInternalObject());
		}

		public int asInt(@Nonnull Legacy l, Legacy... ls) {
			if (isDefined()) {
				return asInt();
			}
			if (l.matches()) {
				return l.intValue();
			}
			for (Legacy ll : ls) {
				if (ll.matches()) {
					return ll.intValue();
				}
			}
			return DEFAULT_INT;
		}

		public double asDouble() {
			return Conversions.anyToDouble(asInternalObject());
		}

		public double asDouble(@Nonnull Legacy l, Legacy... ls) {
			if (isDefined()) {
				return asDouble();
			}
			if (l.matches()) {
				return l.doubleValue();
			}
			for (Legacy ll : ls) {
				if (ll.matches()) {
					return ll.doubleValue();
				}
			}
			return DEFAULT_DOUBLE;
		}

		@Nullable
		public String asString() {
			return Conversions.anyToString(asInternalObject());
		}

		@Nullable
		public String asString(@Nonnull Legacy l, Legacy... ls) {
			if (isDefined()) {
				return asString();
			}
			if (l.matches()) {
				return l.stringValue();
			}
			for (Legacy ll : ls) {
				if (ll.matches()) {
					return ll.stringValue();
				}
			}
			return DEFAULT_STRING;
		}

		@Nonnull
		public String asNonNullString() {
			final String x = asString();
			if (null != x) {
				return x;
			}
			return "";
		}

		@Nonnull
		public String asNonNullString(@Nonnull Legacy l, Legacy... ls) {
			// Unlike asString(l, ls), a matching Legacy that yields a null string ends as ""
			// rather than null, and later Legacy entries are not tried.
			String s = null;
			if (isDefined()) {
				s = asNonNullString();
			} else if (l.matches()) {
				s = l.stringValue();
			} else {
				for (Legacy ll : ls) {
					if (ll.matches()) {
						s = ll.stringValue();
						break;
					}
				}
			}
			if (null == s) {
				return "";
			}
			return s;
		}

		@Nonnull
		public Status asStatus() {
			return Status.parseStatus(asInternalObject());
		}

		@Nonnull
		public Status asStatus(@Nonnull Legacy l, Legacy... ls) {
			if (isDefined()) {
				return asStatus();
			}
			if (l.matches()) {
				// Legacy values go through the same parseStatus rules as JSON content.
				return Status.parseStatus(l.value());
			}
			for (Legacy ll : ls) {
				if (ll.matches()) {
					return Status.parseStatus(ll.value());
				}
			}
			return Status.UNAVAILABLE;
		}

		@Nonnull
		public JsonObject asObject() {
			// A missing slot or JSON null maps to the shared NULL wrapper, as does a slot holding
			// a non-object value.
			if (isNull()) {
				return JsonObject.NULL;
			}
			JSONObject o = null;
			if (null != obj) {
				o = obj.optJSONObject(key);
			} else if (null != arr) {
				o = arr.optJSONObject(index);
			}
			if (JSONObject.NULL.equals(o)) {
				return JsonObject.NULL;
			}
			return new JsonObject(o);
		}

		@Nonnull
		public JsonArray asArray() {
			// A missing, null or non-array slot maps to JsonArray.NULL.
			if (isNull()) {
				return JsonArray.NULL;
			}
			JSONArray a = null;
			if (null != obj) {
				a = obj.optJSONArray(key);
			} else if (null != arr) {
				a = arr.optJSONArray(index);
			}
			if (null == a) {
				return JsonArray.NULL;
			}
			return new JsonArray(a);
		}

		@Nonnull
		public JsonArray asVector() {
			if (isNull()) {
				return JsonArray.NULL;
			}
			JSONArray a = null;
			if (null != obj) {
				a = obj.optJSONArray(key);
			} else if (null != arr) {
				a = arr.optJSONArray(index);
			}
			// A scalar is wrapped into a one-element array, so "rates": 60 and "rates": [60] both
			// iterate as [60]. get throws JSONException for a missing key or index, which ends as
			// JsonArray.NULL.
			if (null == a) {
				try {
					if (null != obj && obj.has(key)) {
						a = (new JSONArray()).put(obj.get(key));
					} else if (null != arr && index < arr.length()) {
						a = (new JSONArray()).put(arr.get(index));
					}
				} catch (JSONException je) {
					return JsonArray.NULL;
				}
			}
			if (null == a) {
				return JsonArray.NULL;
			}
			return new JsonArray(a);
		}
	}
	@Nullable
	public static JsonObject parseJson(final String jsonData) {
		try {
			// Logs and returns null when the text is not a JSON object.
			return new JsonObject(new JSONObject(jsonData));
		} catch (JSONException e) {
			Log.e(TAG, "Parse exception in provided JSON-formatted data", e);
		}
		return null;
	}
	@Nullable
	public static JsonObject parseFile(final String filePath) {
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new InputStreamReader(new FileInputStream(filePath), StandardCharsets.UTF_8));
			final StringBuilder data = new StringBuilder();
			// Lines are rejoined with '\n', so the parser sees the file text with uniform line
			// endings.
			for (;;) {
				final String line = reader.readLine();
				if (line == null) {
					break;
				}
				data.append(line + '\n');
			}
			final JSONObject j = new JSONObject(data.toString());
			// A missing or empty "$id" only logs a warning; the parsed object is still returned.
			if (j.optString("$id", "").isEmpty()) {
				Log.w(TAG, String.format(
					Locale.ROOT,
					"File %s exists but contains no non-empty $id string value",
					filePath
				));
			}
			return new JsonObject(j);
		} catch (JSONException e) {
			Log.e(TAG, String.format(
			    Locale.ROOT,
			    "Parse exception: %s",
			    filePath
			), e);
		} catch (FileNotFoundException e) {
			Log.w(TAG, String.format(
				Locale.ROOT,
				"File not found: %s",
				filePath
			), e);
		} catch (IOException e) {
			Log.e(TAG, String.format(
				Locale.ROOT,
				"I/O error while reading %s",
				filePath
			), e);
		} finally {
			// Close errors are ignored, since the returned object or null has already been
			// decided.
			if (null != reader) {
				try {
					reader.close();
				} catch (Exception e) {
				}
			}
		}
		return null;
	}
	/**
	 * Each static accessor calls root() before selecting, so the first call of any of them
	 * triggers the file load.
	 */
	public static boolean boolValue(@Nullable String key) {
		return root().select(key).asBool();
	}
	public static boolean boolValue(@Nullable String key, @Nonnull Legacy l, Legacy... ls) {
		return root().select(key).asBool(l, ls);
	}
	public static int intValue(@Nullable String key) {
		return root().select(key).asInt();
	}
	public static int intValue(@Nullable String key, @Nonnull Legacy l, Legacy... ls) {
		return root().select(key).asInt(l, ls);
	}
	public static double doubleValue(@Nullable String key) {
		return root().select(key).asDouble();
	}
	public static double doubleValue(@Nullable String key, @Nonnull Legacy l, Legacy... ls) {
		return root().select(key).asDouble(l, ls);
	}
	@Nullable
	public static String stringValue(@Nullable String key) {
		return root().select(key).asString();
	}
	@Nullable
	public static String stringValue(@Nullable String key, @Nonnull Legacy l, Legacy... ls) {
		return root().select(key).asString(l, ls);
	}
	@Nonnull
	public static String nonNullStringValue(@Nullable String key) {
		return root().select(key).asNonNullString();
	}
	@Nonnull
	public static String nonNullStringValue(@Nullable String key, @Nonnull Legacy l, Legacy... ls) {
		return root().select(key).asNonNullString(l, ls);
	}
	@Nonnull
	public static JsonObject objectValue(@Nullable String key) {
		return root().select(key).asObject();
	}
	@Nonnull
	public static JsonArray arrayValue(@Nullable String key) {
		return root().select(key).asArray();
	}
	@Nonnull
	public static JsonValue value(@Nullable String key) {
		return root().select(key);
	}
	/**
	 * Ordered levels whose intValue rises from 0 to 3; isDefaultOn holds for RECOMMENDED and
	 * REQUIRED, isAvailable for all but UNAVAILABLE.
	 */
	public enum Status {
		UNAVAILABLE(0),
		OPTIONAL(1),
		RECOMMENDED(2),
		REQUIRED(3);

		public final int intValue;
		Status(int v) {
			intValue = v;
		}
		public boolean isDefaultOn() {
			return this.intValue >= RECOMMENDED.intValue;
		}
		public boolean isAvailable() {
			return this.intValue > UNAVAILABLE.intValue;
		}
		@Nonnull
		public static Status parseStatus(@Nullable Object o) {
			if (null == o) {
				return UNAVAILABLE;
			} else if (o instanceof Boolean) {
				// JSON true maps to RECOMMENDED and false to OPTIONAL, so a boolean never yields
				// UNAVAILABLE or REQUIRED.
				return ((Boolean) o).booleanValue() ? Status.RECOMMENDED : Status.OPTIONAL;
			} else if (o instanceof Number) {
				// Numbers are truncated by intValue: 2.9 gives RECOMMENDED, 0 or negatives give
				// UNAVAILABLE, and anything from 3 up gives REQUIRED.
				final int i = ((Number) o).intValue();
				if (i <= 0) {
					return UNAVAILABLE;
				} else if (i == 1) {
					return OPTIONAL;
				} else if (i == 2) {
					return RECOMMENDED;
				}
				return REQUIRED;
			} else {
				// Other values are matched by text, ignoring case; numeric strings such as "2"
				// match no name and end as UNAVAILABLE, as do unknown words.
				final String s = o.toString();
				if (null == s || s.isEmpty() || "unavailable".equalsIgnoreCase(s)) {
					return UNAVAILABLE;
				} else if ("required".equalsIgnoreCase(s)) {
					return REQUIRED;
				} else if ("recommended".equalsIgnoreCase(s)) {
					return RECOMMENDED;
				} else if ("optional".equalsIgnoreCase(s)) {
					return OPTIONAL;
				}
			}
			return UNAVAILABLE;
		}
	}
	@Nonnull
	public static Status statusValue(@Nullable String key) {
		return root().select(key).asStatus();
	}
	@Nonnull
	public static Status statusValue(@Nullable String key, @Nonnull Legacy l, Legacy... ls) {
		return root().select(key).asStatus(l, ls);
	}
}
