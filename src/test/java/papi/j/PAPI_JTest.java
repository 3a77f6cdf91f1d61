/*
 * Calls the PAPI_J wrapper directly without going through CacheMonitor. The calls cover library
 * and thread init; creating an event set, adding and counting one event, and destroying the set;
 * shutdown followed by a second init; hardware and memory-hierarchy info; event metadata; and the
 * status codes of refused calls. Successful calls return PAPI_OK, and destroying a set puts its
 * handle back to PAPI_NULL.
 */
package papi.j;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PAPI_JTest {

	@Test
	public void lifecycleAndRawEventSet() {
		assertEquals(PAPI_J.PAPI_OK, PAPI_J.PAPI_library_init());
		assertEquals(PAPI_J.PAPI_OK, PAPI_J.PAPI_thread_init());
		PAPI_J.EventSet set = new PAPI_J.EventSet();
		assertEquals(PAPI_J.PAPI_OK, PAPI_J.PAPI_create_eventset(set));
		assertNotEquals(PAPI_J.PAPI_NULL, set.set);
		// With one event added, the stop array needs a single slot, which receives that read's 400
		// L2 accesses.
		assertEquals(PAPI_J.PAPI_OK, PAPI_J.PAPI_add_event(set, CacheMonitor.PAPI_L2_DCA));
		assertEquals(PAPI_J.PAPI_OK, PAPI_J.PAPI_start(set));
		long[] values = new long[1];
		assertEquals(PAPI_J.PAPI_OK, PAPI_J.PAPI_stop(set, values));
		assertEquals(400, values[0]);
		assertEquals(PAPI_J.PAPI_OK, PAPI_J.PAPI_destroy_eventset(set));
		assertEquals(PAPI_J.PAPI_NULL, set.set);

		// A second library_init after shutdown still returns PAPI_OK.
		PAPI_J.PAPI_shutdown();
		assertEquals(PAPI_J.PAPI_OK, PAPI_J.PAPI_library_init());
	}

	@Test
	public void hardwareInformation() {
		PAPI_J.PAPI_hw_info_t hw = PAPI_J.PAPI_get_hardware_info();
		assertTrue(hw.ncpu > 0);
		assertTrue(hw.totalcpus >= hw.ncpu);
		assertNotEquals("", hw.model_string);
		// levels counts the entries of the level array. Every cache in every level needs a nonzero
		// type, a positive line size, and a size of at least one line.
		assertEquals(hw.mem_hierarchy.levels, hw.mem_hierarchy.level.length);
		for (PAPI_J.PAPI_mh_level_t level : hw.mem_hierarchy.level)
			for (PAPI_J.PAPI_mh_cache_info_t cache : level.cache)
				assertTrue(cache.type != 0 && cache.size >= cache.line_size && cache.line_size > 0);
	}

	@Test
	public void eventInformation() {
		PAPI_J.PAPI_event_info_t info = new PAPI_J.PAPI_event_info_t();
		assertEquals(PAPI_J.PAPI_OK, PAPI_J.PAPI_get_event_info(CacheMonitor.PAPI_L2_DCM, info));
		assertEquals(CacheMonitor.PAPI_L2_DCM, info.event_code);
		assertEquals("PAPI_L2_DCM", info.symbol);
		assertEquals("Level 2 data cache misses", info.long_descr);
		// count gives the length of both the code and name arrays.
		assertEquals(info.count, info.code.length);
		assertEquals(info.count, info.name.length);
	}

	@Test
	public void refusedCallsReturnTheirStatus() {
		// As CacheMonitor.getEventDesc before any event is chosen.
		assertNotEquals(PAPI_J.PAPI_OK, PAPI_J.PAPI_get_event_info(0, new PAPI_J.PAPI_event_info_t()));
		// The first start's status is not checked; starting the already running set again returns
		// -10 rather than PAPI_OK.
		PAPI_J.EventSet set = new PAPI_J.EventSet();
		PAPI_J.PAPI_create_eventset(set);
		PAPI_J.PAPI_start(set);
		assertEquals(-10 /* PAPI_EISRUN */, PAPI_J.PAPI_start(set));
	}
}
