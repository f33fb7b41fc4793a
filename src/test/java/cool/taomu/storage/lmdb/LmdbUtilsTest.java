/*
 * Checks that LmdbUtils gives back stored values of different types by database name and key, and
 * that main prints a fixed pair of lines. The store lives in a JUnit temporary directory, so each
 * run starts empty.
 */
package cool.taomu.storage.lmdb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class LmdbUtilsTest {
	@TempDir
	File dir;

	@Test
	public void valuesComeBackAndRemovedKeyGivesNull() throws Exception {
		// 2048 MB is past what an int of bytes holds.
		try (LmdbUtils lmdb = new LmdbUtils(dir.getPath(), 2048, 2, 126)) {
			// A String, a Long and an ArrayList each come back equal, so get keeps the runtime
			// type. Long 42 would not equal an Integer.
			ArrayList<Integer> list = new ArrayList<>(Arrays.asList(1, 2, 3));
			lmdb.put("test", "text", "Hello World");
			lmdb.put("test", "number", 42L);
			lmdb.put("test", "list", list);
			assertEquals("Hello World", lmdb.get("test", "text"));
			assertEquals(42L, lmdb.get("test", "number"));
			assertEquals(list, lmdb.get("test", "list"));

			// Removing one key must leave the other keys in the same database in place.
			lmdb.remove("test", "text");
			assertNull(lmdb.get("test", "text"));
			assertEquals(42L, lmdb.get("test", "number"));
		}
	}

	@Test
	public void mainPrintsHelloWorldTwice() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Output is captured by swapping System.out and restored in finally, so a failing main
		// cannot leave later tests writing into the buffer.
		PrintStream stdout = System.out;
		System.setOut(new PrintStream(out, true));
		try {
			LmdbUtils.main(new String[0]);
		} finally {
			System.setOut(stdout);
		}
		// lines() splits on any line terminator, so the check does not depend on the platform
		// separator.
		assertEquals(Arrays.asList("Hello World", "Hello World"), out.toString().lines().toList());
	}
}
