/*
 * Checks SqliteCacheUtils put, get, remove and clear by name and key, that a repeated put is
 * rejected, and what main prints. Tests touch only the names test-a and test-b. Both are cleared
 * before and after each test, so entries left by an earlier run or test cannot change a result.
 */
package cool.taomu.storage.sqlite;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

public class SqliteCacheUtilsTest {
	private final SqliteCacheUtils cache = new SqliteCacheUtils();

	/**
	 * Both annotations on one method make the same cleanup run before and after every test.
	 */
	@BeforeEach
	@AfterEach
	public void clearTestEntries() {
		cache.clear("test-a");
		cache.clear("test-b");
	}

	@Test
	public void valuesComeBackUntilRemovedOrCleared() {
		ArrayList<String> list = new ArrayList<>(Arrays.asList("x", "y"));
		// put is expected to report one written row per call.
		assertEquals(1, cache.put("test-a", "text", "Hello"));
		assertEquals(1, cache.put("test-a", "list", list));
		assertEquals(1, cache.put("test-b", "number", 42L));
		assertEquals("Hello", cache.get("test-a", "text"));
		assertEquals(list, cache.get("test-a", "list"));
		assertEquals(42L, cache.get("test-b", "number"));

		cache.remove("test-a", "text");
		assertNull(cache.get("test-a", "text"));
		assertEquals(list, cache.get("test-a", "list"));

		// clear drops every key under one name only, so test-b keeps its value.
		cache.clear("test-a");
		assertNull(cache.get("test-a", "list"));
		assertEquals(42L, cache.get("test-b", "number"));
	}

	@Test
	public void secondPutOfTheSamePairFails() {
		// A second put for an existing name and key throws SQLException instead of replacing, and
		// the stored value stays "first".
		cache.put("test-a", "key", "first");
		assertThrows(SQLException.class, () -> cache.put("test-a", "key", "second"));
		assertEquals("first", cache.get("test-a", "key"));
	}

	@Test
	public void mainPrints0And1AndNull() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream stdout = System.out;
		System.setOut(new PrintStream(out, true));
		try {
			SqliteCacheUtils.main(new String[0]);
		} finally {
			System.setOut(stdout);
		}
		// main is expected to print 0, then 1, then null, one per line.
		assertEquals(Arrays.asList("0", "1", "null"), out.toString().lines().toList());
	}
}
