/*
 * Runs test.main with System.out captured, splits the output on whitespace, and expects exactly
 * two equal tokens. If the two differ, the run is repeated once.
 */
package main;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class TestMainTest {

	private static String[] runMain() {
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		// Swapping System.out captures what main prints. The finally block restores the original
		// stream, even when main throws.
		System.setOut(new PrintStream(buffer, true));
		try {
			test.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		return buffer.toString().trim().split("\\s+");
	}

	@Test
	public void printsTheCurrentMinuteTwice() {
		String[] lines = runMain();
		if (!lines[0].equals(lines[1])) {
			lines = runMain(); // the minute turned between the two readings
		}
		assertEquals(2, lines.length);
		assertEquals(lines[1], lines[0]);
	}
}
