/*
 * Runs MainTest.main with standard output captured in a buffer and checks that exactly the L2
 * statistics block is printed: 100 misses of 400 accesses give 25.00% and 300 hits give 75.00%.
 */
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class MeasureFillTest {

	@Test
	public void printsL2StatisticsOfTheFill() {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed));
		try {
			MainTest.main(new String[0]);
		} finally {
			// Restored in finally so that a throwing main cannot leave later tests writing into
			// the buffer.
			System.setOut(out);
		}
		// The pom gives the counter stand-in 400 L2 accesses, 100 misses and 300 hits a read.
		assertEquals("[CacheMonitor] L2 Stats:\n"
				+ "[CacheMonitor]Miss avg=100 (25.00%) max=100 (25.00%) min=100 (25.00%)\n"
				+ "[CacheMonitor]Hit  avg=300 (75.00%) max=300 (75.00%) min=300 (75.00%)\n", printed.toString());
	}
}
