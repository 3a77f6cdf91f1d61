/*
 * Counts data cache accesses, misses and hits for one cache level through the native PAPI_J
 * bindings. Each instance owns one event set: init creates it, monitor_L1/monitor_L2 or a
 * set_*_Event method adds counters, start and stop bracket the measured code, and close destroys
 * the set. stop() copies the counts into a Result and appends it to a static list that all
 * instances share; printStatistics summarises that list. Calls other than close that return
 * anything but PAPI_OK print a message and end the JVM with status -1.
 */
package papi.j;

import java.util.ArrayList;
import java.util.List;

import org.deuce.transform.ExcludeTM;

@ExcludeTM
public class CacheMonitor {
	protected PAPI_J.EventSet eSet = new PAPI_J.EventSet();
	/**
	 * Event code used by the set_*_Event methods, addEvent(), removeEvent() and getEventDesc; 0
	 * means no single event has been chosen yet.
	 */
	protected int currEvent = 0;
	
	/**
	 * Level chosen by the last monitor_L1/monitor_L2 call (1 or 2, 0 before any), shared by every
	 * instance and printed as the label by printStatistics.
	 */
	protected static int mode ;
	
	/**
	 * Preset event codes passed unchanged to PAPI_add_event and PAPI_remove_event; the three-event
	 * methods add them in the order access, miss, hit.
	 */
	public static final int PAPI_L1_DCA = 0x80000040;  /* L1 Data Cache Access */
	public static final int PAPI_L1_DCM = 0x80000000; /* L1 Data Cache Misses */
	public static final int PAPI_L1_DCH = 0x8000003E;  /* L1 Data Cache Hits   */

	
	public static final int PAPI_L2_DCA  = 0x80000041;  /* L2 Data Cache Access */
	public static final int PAPI_L2_DCM  = 0x80000002; /* L2 Data Cache Misses */
	public static final int PAPI_L2_DCH  = 0x8000003F;  /* L2 Data Cache Hits   */
	
	
  /*
	values[0] : total accesses
	values[1] : total misses
	values[2] : total hits
*/
	@ExcludeTM
	public static class Result {
		/**
		 * PAPI_stop fills the slots in the order events were added, so the layout above holds only
		 * after monitor_L1 or monitor_L2; with one set_*_Event counter only slot 0 is written.
		 */
		public long[] values;
	
		public Result() {
			values = new long[3];
		}
		
		public long getTotal() {
			return values[0];
		}
		public long getMiss() {
			return values[1];
		}
		public long getHit() {
			return values[2];
		}
		
		/**
		 * Floating-point division, so a zero total gives NaN or Infinity instead of an exception;
		 * for example 250 misses of 1000 accesses gives 25.0.
		 */
		public double getMissRate() {
			return( ((double)getMiss() / getTotal()) * 100);
		}
		
		public double getHitRate() {
			return( ((double)getHit() / getTotal()) * 100);
		}
	}
	
	/**
	 * Collects one Result per stop() from every instance; addResult is synchronized so concurrent
	 * stops can append.
	 */
	protected static List<Result> results = new ArrayList<Result>();
	public static synchronized void addResult(Result r) {
		results.add(r);
	}

	/**
	 * Prints nothing when the list is empty, which also keeps the get(0) seeds below from failing.
	 * Rates are averaged per result, not pooled: 50 of 100 (50%) and 100 of 1000 (10%) average to
	 * 30%, while pooled they would be about 13.6%.
	 */
	public static void printStatistics() {
		if (results.isEmpty())
			return;
		
		double avgmiss = 0, avgmissrate = 0;
		// Seeding max and min with the first result lets the loop use plain comparisons; comparing
		// that first result with itself changes nothing.
		long   maxmiss = results.get(0).getMiss(),         minmiss = results.get(0).getMiss();
		double maxmissrate = results.get(0).getMissRate(), minmissrate = results.get(0).getMissRate();
		
		double avghit = 0, avghitrate = 0;
		long   maxhit = results.get(0).getHit(),         minhit = results.get(0).getHit();
		double maxhitrate = results.get(0).getHitRate(), minhitrate = results.get(0).getHitRate();
		
		int n = results.size();
	
		for (Result r : results) {
			// Dividing each term by n before adding keeps the running sum near the final average
			// instead of summing raw counts first.
			avgmiss     += ((double)r.getMiss()/n);
			avgmissrate += (r.getMissRate()/n);
			
			avghit      += ((double)r.getHit()/n);
			avghitrate  += (r.getHitRate()/n);
			
			if (maxmiss < r.getMiss())             maxmiss = r.getMiss();
			if (maxmissrate < r.getMissRate()) maxmissrate = r.getMissRate();
			
			if (minmiss > r.getMiss())             minmiss = r.getMiss();
			if (minmissrate > r.getMissRate()) minmissrate = r.getMissRate();
			
			if (maxhit < r.getHit())             maxhit = r.getHit();
			if (maxhitrate < r.getHitRate()) maxhitrate = r.getHitRate();
			
			if (minhit > r.getHit())             minhit = r.getHit();
			if (minhitrate > r.getHitRate()) minhitrate = r.getHitRate();
		}
		
		// Uses the current static mode, so the label reflects the last level chosen by any
		// instance, not the level of each stored result.
		System.out.println("[CacheMonitor] L" + mode + " Stats:");
		System.out.printf("[CacheMonitor]Miss avg=%.0f (%.2f%%) max=%d (%.2f%%) min=%d (%.2f%%)\n", avgmiss, avgmissrate, maxmiss, maxmissrate, minmiss, minmissrate);
		System.out.printf("[CacheMonitor]Hit  avg=%.0f (%.2f%%) max=%d (%.2f%%) min=%d (%.2f%%)\n", avghit, avghitrate, maxhit, maxhitrate, minhit, minhitrate);
	}

	public CacheMonitor() {
		// Resets the shared mode, so building a new monitor makes printStatistics print L0 until a
		// monitor_L1 or monitor_L2 call.
		mode = 0;
	}
	
	public void monitor_L1() {
		// The removal is keyed on the static mode, while the events removed belong to this
		// instance's own set.
		if (mode == 2) {
			removeEvent(PAPI_L2_DCA);
			removeEvent(PAPI_L2_DCM);
			removeEvent(PAPI_L2_DCH);
		}
		mode = 1;
		addEvent(PAPI_L1_DCA);
		addEvent(PAPI_L1_DCM);
		addEvent(PAPI_L1_DCH);
		
	}
	
	public void monitor_L2() {
		if (mode == 1) {
			removeEvent(PAPI_L1_DCA);
			removeEvent(PAPI_L1_DCM);
			removeEvent(PAPI_L1_DCH);
		}
		mode = 2;
		addEvent(PAPI_L2_DCA);
		addEvent(PAPI_L2_DCM);
		addEvent(PAPI_L2_DCH);
	}
	
	/**
	 * Single-event variant. It removes the current event only when one is set and it differs from
	 * the new one, and leaves the set as it is when the new one is already chosen.
	 */
	public void set_L1_DCA_Event() {
		if (currEvent == PAPI_L1_DCA)
			return;
		if ((currEvent != 0) && (currEvent != PAPI_L1_DCA))
			removeEvent();
		currEvent = PAPI_L1_DCA;
		addEvent();
	}
	
	public void set_L1_DCM_Event() {
		if (currEvent == PAPI_L1_DCM)
			return;
		if ((currEvent != 0) && (currEvent != PAPI_L1_DCM))
			removeEvent();
		currEvent = PAPI_L1_DCM;
		addEvent();
	}
	
	public void set_L1_DCH_Event() {
		if (currEvent == PAPI_L1_DCH)
			return;
		if ((currEvent != 0) && (currEvent != PAPI_L1_DCH))
			removeEvent();
		currEvent = PAPI_L1_DCH;
		addEvent();
	}

	public void set_L2_DCA_Event() {
		if (currEvent == PAPI_L2_DCA)
			return;
		if ((currEvent != 0) && (currEvent != PAPI_L2_DCA))
			removeEvent();
		currEvent = PAPI_L2_DCA;
		addEvent();
	}
	
	public void set_L2_DCM_Event() {
		if (currEvent == PAPI_L2_DCM)
			return;
		if ((currEvent != 0) && (currEvent != PAPI_L2_DCM))
			removeEvent();
		currEvent = PAPI_L2_DCM;
		addEvent();
	}
	
	public void set_L2_DCH_Event() {
		if (currEvent == PAPI_L2_DCH)
			return;
		if ((currEvent != 0) && (currEvent != PAPI_L2_DCH))
			removeEvent();
		currEvent = PAPI_L2_DCH;
		addEvent();
	}
	
	/**
	 * Adds whatever currEvent holds, so callers assign currEvent first, as the set_*_Event methods
	 * do.
	 */
	protected void addEvent() {
		if (PAPI_J.PAPI_add_event(eSet, currEvent) != PAPI_J.PAPI_OK) {
			System.out.println("Error in add event: " + currEvent);
			System.exit(-1);
		}
	}
	
	protected void addEvent(int event) {
		if (PAPI_J.PAPI_add_event(eSet, event) != PAPI_J.PAPI_OK) {
			System.out.println("Error in add event: " + event);
			System.exit(-1);
		}
	}
	
	/**
	 * Removes whatever currEvent holds, so it must run before currEvent is overwritten; the
	 * set_*_Event methods call it before the assignment.
	 */
	protected void removeEvent() {
		if (PAPI_J.PAPI_remove_event(eSet, currEvent) != PAPI_J.PAPI_OK) {
			System.out.println("Error in remove event: " + currEvent);
			System.exit(-1);
		}
	}
	
	protected void removeEvent(int event) {
		if (PAPI_J.PAPI_remove_event(eSet, event) != PAPI_J.PAPI_OK) {
			System.out.println("Error in remove event: " + event);
			System.exit(-1);
		}
	}
	
	/**
	 * Describes currEvent only, so it is meaningful after a set_*_Event call; the native side
	 * fills info and only long_descr is returned.
	 */
	public String getEventDesc() {
		PAPI_J.PAPI_event_info_t info = new PAPI_J.PAPI_event_info_t();
		if (PAPI_J.PAPI_get_event_info(currEvent, info) != PAPI_J.PAPI_OK) {
			System.out.println("Error retrieving event info: " + currEvent);
			System.exit(-1);
		}
		
		return info.long_descr;
	}
	
	/**
	 * Must run before any event is added, because PAPI_create_eventset replaces the PAPI_NULL
	 * handle that eSet starts with.
	 */
	public void init() {
		if (PAPI_J.PAPI_thread_init() != PAPI_J.PAPI_OK) {
			System.out.println("Error in thread_init inicialization");
			System.exit(-1);
		}
		
		if (PAPI_J.PAPI_create_eventset(eSet) != PAPI_J.PAPI_OK) {
			System.out.println("Error in EventSet inicialization");
			System.exit(-1);
		}
	}
	
	public void start() {
		if (PAPI_J.PAPI_start(eSet) != PAPI_J.PAPI_OK) {
			System.out.println("Error in PAPI_start");
			System.exit(-1);
		}
	}
	
	public void reset() {
		if (PAPI_J.PAPI_reset(eSet) != PAPI_J.PAPI_OK) {
			System.out.println("Error in PAPI_reset");
			System.exit(-1);
		}
	}
	
	/**
	 * Copies the current counts into values while the counters keep running.
	 */
	public void read(long[] values) {
		if (PAPI_J.PAPI_read(eSet, values) != PAPI_J.PAPI_OK) {
			System.out.println("Error in PAPI_read");
			System.exit(-1);
		}
	}
	
	public void stop(long[] values) {
		if (PAPI_J.PAPI_stop(eSet, values) != PAPI_J.PAPI_OK) {
			System.out.println("Error in PAPI_stop");
			System.exit(-1);
		}
	}
	
	public void stop() {
		// A fresh three-slot Result per call means each start/stop pair adds its own entry to the
		// shared list.
		Result r = new Result(); 
		stop(r.values);
		addResult(r);
	}
	
	public void close() {
		// The Result from an earlier stop() stays in the shared list after the set is gone.
		PAPI_J.PAPI_destroy_eventset(eSet);
	}
}
