/*
 * Drives CacheMonitor against fixed counter reads through its lifecycle: init, choose a level or
 * single event, start, read or stop, close. The tests also cover switching cache levels, resetting
 * a single running count, event descriptions, and the statistics printed over the static results
 * list. Each stop without an array appends one Result to that shared list, so every test starts by
 * clearing it.
 */
package papi.j;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Before;
import org.junit.Test;

/**
 * The pom gives the counter stand-in, a read: L1 1000 accesses, 100 misses, 900 hits; L2 400
 * accesses, 100 misses, 300 hits.
 */
public class CacheMonitorTest {

	/**
	 * Runs before each test so that results indexes 0 and 1 refer only to stops made by that test.
	 */
	@Before
	public void clearResults() {
		CacheMonitor.results.clear();
	}

	@Test
	public void stopRecordsAccessMissHitAndCloseFreesTheSet() {
		CacheMonitor cm = new CacheMonitor();
		cm.init();
		cm.monitor_L2();
		cm.start();
		cm.stop();
		cm.close();

		// The Result holds total, miss and hit in that order; 100 of 400 gives the 25% miss rate
		// and 300 of 400 the 75% hit rate.
		CacheMonitor.Result r = CacheMonitor.results.get(0);
		assertArrayEquals(new long[] {400, 100, 300}, r.values);
		assertEquals(25.0, r.getMissRate(), 0);
		assertEquals(75.0, r.getHitRate(), 0);
		assertEquals(PAPI_J.PAPI_NULL, cm.eSet.set);
	}

	@Test
	public void switchingLevelsDropsTheOtherLevelsEvents() {
		CacheMonitor cm = new CacheMonitor();
		cm.init();
		cm.monitor_L1();
		cm.monitor_L2();
		cm.start();
		cm.stop();
		// Re-selecting L1 after L2 gives the second result only the three L1 values, so the L2
		// events added before are not carried over.
		cm.monitor_L1();
		cm.start();
		cm.stop();
		cm.close();

		assertArrayEquals(new long[] {400, 100, 300}, CacheMonitor.results.get(0).values);
		assertArrayEquals(new long[] {1000, 100, 900}, CacheMonitor.results.get(1).values);
	}

	@Test
	public void singleEventReadResetStop() {
		CacheMonitor cm = new CacheMonitor();
		cm.init();
		cm.set_L1_DCA_Event();
		cm.set_L2_DCM_Event();
		// The L2 miss event replaces the L1 access event chosen just before, so one slot holds the
		// count of 100 misses per read, accumulated since start or the last reset.
		long[] values = new long[1];
		cm.start();
		cm.read(values);
		assertEquals(100, values[0]);
		cm.read(values);
		assertEquals(200, values[0]);
		cm.reset();
		cm.read(values);
		assertEquals(100, values[0]);
		cm.stop(values);
		assertEquals(200, values[0]);
		cm.close();
	}

	@Test
	public void eventDescriptionFollowsTheChosenEvent() {
		CacheMonitor cm = new CacheMonitor();
		cm.init();
		cm.set_L1_DCH_Event();
		assertEquals("Level 1 data cache hits", cm.getEventDesc());
		cm.set_L2_DCA_Event();
		assertEquals("Level 2 data cache accesses", cm.getEventDesc());
		cm.close();
	}

	@Test
	public void statisticsOverEveryResult() {
		// With no results nothing is printed.
		assertEquals("", printedStatistics());

		CacheMonitor.addResult(result(200, 30, 170));
		CacheMonitor.addResult(result(100, 10, 90));
		CacheMonitor.addResult(result(400, 80, 320));
		// Averages use integer division: misses (30+10+80)/3=40, hits (170+90+320)/3=193. Rates
		// are per result and averaged: 15%, 10% and 20% give 15%.
		CacheMonitor.mode = 2;
		// Max and min take counts and rates separately: the hit max pairs count 320 with the 90%
		// rate of the 90-of-100 result.
		assertEquals("[CacheMonitor] L2 Stats:\n"
				+ "[CacheMonitor]Miss avg=40 (15.00%) max=80 (20.00%) min=10 (10.00%)\n"
				+ "[CacheMonitor]Hit  avg=193 (85.00%) max=320 (90.00%) min=90 (80.00%)\n", printedStatistics());
	}

	/**
	 * Builds a Result from total, miss and hit counts without touching the counters.
	 */
	private static CacheMonitor.Result result(long total, long miss, long hit) {
		CacheMonitor.Result r = new CacheMonitor.Result();
		r.values = new long[] {total, miss, hit};
		return r;
	}

	/**
	 * Returns what printStatistics writes, putting the real System.out back in finally even if
	 * printing throws.
	 */
	private static String printedStatistics() {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed));
		try {
			CacheMonitor.printStatistics();
		} finally {
			System.setOut(out);
		}
		return printed.toString();
	}
}
