/*
 * Exercises Hardware's static lookups under Robolectric: each test adopts a parsed JSON root, then
 * reads dotted paths through the typed accessors, Legacy fallbacks, status parsing, file parsing
 * and array views. The root is shared static state, so every test adopts its own before reading.
 */
package com.norletor.stjson;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HardwareTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private static void adopt(String json) {
		Hardware.adoptRoot(Hardware.parseJson(json));
	}

	/**
	 * Writes the text as UTF-8 to a new file in the rule's folder, which JUnit deletes after the
	 * test, and returns the path for parseFile.
	 */
	private String file(String json) throws Exception {
		final File f = folder.newFile();
		Files.write(f.toPath(), json.getBytes("UTF-8"));
		return f.getPath();
	}

	@Test
	public void typedLookupsConvertBetweenTypesAndDefault() {
		adopt("{\"a\": {\"b\": {\"i\": 7, \"d\": 2.9, \"s\": \"42\", \"t\": \"TRUE\", \"f\": false, \"x\": \"abc\","
				+ " \"n\": null, \"o\": {\"k\": 1}}}}");
		assertEquals(7, Hardware.intValue("a.b.i"));
		// The double 2.9 truncates to 2, and on the next line the string "42" parses to 42.
		assertEquals(2, Hardware.intValue("a.b.d"));
		assertEquals(42, Hardware.intValue("a.b.s"));
		assertEquals(42.0, Hardware.doubleValue("a.b.s"), 0);
		assertEquals(0.0, Hardware.doubleValue("a.b.f"), 0);
		// "TRUE" matches regardless of case; 2.9 and "42" are true because they are nonzero, while
		// "abc" parses to nothing and gives false.
		assertTrue(Hardware.boolValue("a.b.t"));
		assertTrue(Hardware.boolValue("a.b.d"));
		assertTrue(Hardware.boolValue("a.b.s"));
		assertFalse(Hardware.boolValue("a.b.x"));
		assertEquals(0, Hardware.intValue("a.b.x"));
		assertEquals("7", Hardware.stringValue("a.b.i"));
		assertEquals("{\"k\":1}", Hardware.stringValue("a.b.o"));
		// An explicit null, a missing leaf and a missing parent object must all give the defaults,
		// and nonNullStringValue turns the null string into an empty one.
		for (String key : new String[] {"a.b.n", "a.b.absent", "a.absent.i"}) {
			assertEquals(Hardware.DEFAULT_INT, Hardware.intValue(key));
			assertEquals(Hardware.DEFAULT_DOUBLE, Hardware.doubleValue(key), 0);
			assertEquals(Hardware.DEFAULT_BOOL, Hardware.boolValue(key));
			assertNull(Hardware.stringValue(key));
			assertEquals("", Hardware.nonNullStringValue(key));
			assertFalse(Hardware.value(key).isNumeric());
		}
		assertTrue(Hardware.value("a.b.s").isNumeric());
	}

	@Test
	public void legacyFallbacksApplyOnlyToAbsentKeys() {
		adopt("{\"set\": 1, \"nul\": null}");
		// The key exists, so the matching fallback 9 is ignored; a key that is present with a JSON
		// null also counts as present.
		assertEquals(1, Hardware.intValue("set", new Legacy("robolectric", 9)));
		assertNull(Hardware.stringValue("nul", new Legacy("robolectric", "x")));
		// Fallbacks are tried in order: "other" does not match Build.DEVICE, which is
		// "robolectric" here, so the first match, "4", gives 4 and 5 is never used.
		assertEquals(4, Hardware.intValue("absent", new Legacy("other", 3), new Legacy("robolectric", "4"),
				new Legacy("robolectric", 5)));
		assertEquals("x", Hardware.nonNullStringValue("absent", new Legacy("robolectric", "x")));
		// With no matching fallback, each accessor returns its default.
		assertFalse(Hardware.boolValue("absent", new Legacy("other", true)));
		assertEquals(Hardware.DEFAULT_DOUBLE, Hardware.doubleValue("absent", new Legacy("other", 1.5)), 0);
		assertEquals("", Hardware.nonNullStringValue("absent", new Legacy("other", "x")));
	}

	@Test
	public void statusValueReadsBooleansNumbersAndNames() {
		adopt("{\"t\": true, \"f\": false, \"d\": 2.9, \"big\": 7, \"zero\": 0, \"name\": \"Required\", \"text\": \"3\"}");
		// The expected mapping is true to RECOMMENDED and false to OPTIONAL. The numbers go 2.9 to
		// RECOMMENDED, 7 to REQUIRED and 0 to UNAVAILABLE. Names match regardless of case, and
		// numeric text such as "3" gives UNAVAILABLE.
		assertEquals(Hardware.Status.RECOMMENDED, Hardware.statusValue("t"));
		assertEquals(Hardware.Status.OPTIONAL, Hardware.statusValue("f"));
		assertEquals(Hardware.Status.RECOMMENDED, Hardware.statusValue("d"));
		assertEquals(Hardware.Status.REQUIRED, Hardware.statusValue("big"));
		assertEquals(Hardware.Status.UNAVAILABLE, Hardware.statusValue("zero"));
		assertEquals(Hardware.Status.REQUIRED, Hardware.statusValue("name"));
		assertEquals(Hardware.Status.UNAVAILABLE, Hardware.statusValue("text"));
		assertEquals(Hardware.Status.UNAVAILABLE, Hardware.statusValue("absent"));
		assertEquals(Hardware.Status.OPTIONAL, Hardware.statusValue("absent", new Legacy("robolectric", "optional")));
	}

	@Test
	public void parseReadsGoodFilesAndRejectsMissingOrBadOnes() throws Exception {
		// An extra "$id" member does not stop the file from parsing.
		assertEquals(3, Hardware.parseFile(file("{\"$id\": \"panel-a\", \"n\": 3}")).select("n").asInt());
		assertEquals(4, Hardware.parseFile(file("{\"n\": 4}")).select("n").asInt());
		// A missing file, truncated JSON and a top-level array all yield null, and adopting null
		// leaves a root that reports isNull and has no properties.
		assertNull(Hardware.parseFile(folder.getRoot().getPath() + "/missing.json"));
		assertNull(Hardware.parseFile(file("{\"n\": ")));
		assertNull(Hardware.parseJson("[1]"));
		Hardware.adoptRoot(null);
		assertTrue(Hardware.root().isNull());
		assertTrue(Hardware.root().properties().isEmpty());
	}

	@Test
	public void arraysAndObjectsIterate() {
		adopt("{\"arr\": [{\"k\": 1}, 5, {\"k\": 2}], \"x\": 5, \"o\": {\"p\": 1, \"q\": 2}}");
		final Hardware.JsonArray arr = Hardware.arrayValue("arr");
		final ArrayList<Integer> ks = new ArrayList<>();
		// objects() keeps one entry per element and gives a null object for the number 5, so the
		// positions line up as 1, -1, 2.
		for (Hardware.JsonObject o : arr.objects()) {
			ks.add(o.isNull() ? -1 : o.select("k").asInt());
		}
		assertEquals(Arrays.asList(1, -1, 2), ks);
		int n = 0;
		for (Hardware.JsonValue v : arr) {
			n += v.isObject() ? 1 : 0;
		}
		assertEquals(2, n);
		assertNull(arr.get(3));
		// asVector wraps the scalar 5 in a one-element array, whereas arrayValue on a non-array
		// gives an empty one.
		final Hardware.JsonArray vector = Hardware.value("x").asVector();
		assertEquals(1, vector.length());
		assertEquals(5, vector.get(0).asInt());
		assertTrue(Hardware.arrayValue("x").isEmpty());
		assertEquals(Arrays.asList("p", "q"), Hardware.objectValue("o").properties());
		assertEquals(2, Hardware.objectValue("o").select("q").asInt());
	}
}
