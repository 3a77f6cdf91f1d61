package papi.j;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

public class PAPI_JTest {

	@Test
	public void lifecycleAndRawEventSet() {
		assertEquals(PAPI_J.PAPI_OK, PAPI_J.PAPI_library_init());
		assertEquals(PAPI_J.PAPI_OK, PAPI_J.PAPI_thread_init());
		PAPI_J.EventSet set = new PAPI_J.EventSet();
		assertEquals(PAPI_J.PAPI_OK, PAPI_J.PAPI_create_eventset(set));
		assertNotEquals(PAPI_J.PAPI_NULL, set.set);
		assertEquals(PAPI_J.PAPI_OK, PAPI_J.PAPI_add_event(set, CacheMonitor.PAPI_L2_DCA));
		assertEquals(PAPI_J.PAPI_OK, PAPI_J.PAPI_start(set));
		long[] values = new long[1];
		assertEquals(PAPI_J.PAPI_OK, PAPI_J.PAPI_stop(set, values));
		assertEquals(400, values[0]);
		assertEquals(PAPI_J.PAPI_OK, PAPI_J.PAPI_destroy_eventset(set));
		assertEquals(PAPI_J.PAPI_NULL, set.set);

		PAPI_J.PAPI_shutdown();
		assertEquals(PAPI_J.PAPI_OK, PAPI_J.PAPI_library_init());
	}

	@Test
	public void refusedCallsReturnTheirStatus() {
		PAPI_J.EventSet set = new PAPI_J.EventSet();
		PAPI_J.PAPI_create_eventset(set);
		PAPI_J.PAPI_start(set);
		assertEquals(-10 /* PAPI_EISRUN */, PAPI_J.PAPI_start(set));
	}
}
