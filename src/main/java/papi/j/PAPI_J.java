/*
 * Binds PAPI functions as static native methods and declares plain holder classes that the native
 * side fills or reads. The papi_j library is loaded once, when the class is first initialised.
 * Status-returning calls report success as PAPI_OK. An EventSet carries the handle between calls:
 * it starts as PAPI_NULL, PAPI_create_eventset fills it, and the same object then goes to add,
 * remove, start, reset, read, stop and destroy. The info classes keep package-private fields and
 * offer toString for printing.
 */
package papi.j;

import java.util.Arrays;

import org.deuce.transform.ExcludeTM;

@ExcludeTM
public class PAPI_J {

	/**
	 * CacheMonitor compares every checked return value against PAPI_OK.
	 */
	public static final int PAPI_OK   = 0;
	public static final int PAPI_NULL = -1;
	
	static {
		// System.loadLibrary looks up the platform file for this name on java.library.path
		// (libpapi_j.so on Linux); if it is missing, UnsatisfiedLinkError is thrown and the first
		// use of PAPI_J fails.
		System.loadLibrary("papi_j");
	}
	
	// PAPI_library_init 
	public static native int PAPI_library_init();

	// PAPI_get_hardware_info
	public static native PAPI_hw_info_t PAPI_get_hardware_info();

	// PAPI_create_eventset
	public static native int PAPI_create_eventset(EventSet eventSet);

	// PAPI_add_event
	public static native int PAPI_add_event(EventSet eventSet, int event);

	// PAPI_remove_event
	public static native int PAPI_remove_event(EventSet eventSet, int event);

	// PAPI_get_event_info
	public static native int PAPI_get_event_info(int event, PAPI_event_info_t info);
	
	// PAPI_start
	public static native int PAPI_start(EventSet eventSet);

	// PAPI_reset
	public static native int PAPI_reset(EventSet eventSet);
	
	// PAPI_read
	public static native int PAPI_read(EventSet eventSet, long[] values);
		
	// PAPI_stop
	public static native int PAPI_stop(EventSet eventSet, long[] values);
	
	// PAPI_destroy_eventset
	public static native int PAPI_destroy_eventset(EventSet eventSet); 
		
	// PAPI shutdown
	public static native void PAPI_shutdown();
	
	/**
	 * CacheMonitor.init calls this before PAPI_create_eventset.
	 */
	public static native int PAPI_thread_init();
	
	
	@ExcludeTM
	public static class PAPI_mh_tlb_info_t {
		int type;
		int num_entries;
		int page_size;
		int associativity;
		
		
		@Override
		public String toString() {
			return "PAPI_mh_tlb_info_t [type=" + type + ", num_entries="
					+ num_entries + ", page_size=" + page_size
					+ ", associativity=" + associativity + "]";
		}
	}

	@ExcludeTM
	public static class PAPI_mh_cache_info_t {
		int type;
		int size;
		int line_size;
		int num_lines;
		int associativity;
		
		@Override
		public String toString() {
			return "PAPI_mh_cache_info_t [type=" + type + ", size=" + size
					+ ", line_size=" + line_size + ", num_lines=" + num_lines
					+ ", associativity=" + associativity + "]";
		}
	}

	@ExcludeTM
	public static class PAPI_mh_level_t {
		/**
		 * Arrays.toString prints "null" for a null array, so toString works on an unfilled level.
		 */
		PAPI_mh_tlb_info_t[] tlb;
		PAPI_mh_cache_info_t[] cache;
		
		@Override
		public String toString() {
			return "PAPI_mh_level_t [tlb=" + Arrays.toString(tlb)
					+ ", cache=" + Arrays.toString(cache) + "]";
		}
	}
	
	@ExcludeTM
	public static class PAPI_mh_info_t {
		int levels;
		PAPI_mh_level_t[] level; 
		
		@Override
		public String toString() {
			return "PAPI_mh_info_t [levels=" + levels + ", level="
					+ Arrays.toString(level) + "]";
		}
	}

	@ExcludeTM
	public static class EventSet {
		/**
		 * Starts at PAPI_NULL, which is what PAPI_create_eventset expects to find.
		 */
		int set = PAPI_NULL;

		@Override
		public String toString() {
			return "EventSet [set=" + set + "]";
		}
	}
	
	@ExcludeTM
	public static class PAPI_event_info_t {
		int event_code;
		int event_type;
		int count;
		String symbol;
		String short_descr;
		String long_descr;
		String derived;
		String postfix;
		int[] code;
		String[] name;
		String note;
		
		@Override
		public String toString() {
			return "PAPI_event_info_t [event_code=" + event_code
					+ ", event_type=" + event_type + ", count=" + count
					+ ", symbol=" + symbol + ", short_descr=" + short_descr
					+ ", long_descr=" + long_descr + ", derived=" + derived
					+ ", postfix=" + postfix + ", code=" + Arrays.toString(code)
					+ ", name=" + Arrays.toString(name) + ", note=" + note
					+ "]";
		}
	}
	
	@ExcludeTM
	public static class PAPI_hw_info_t {
	  public int ncpu;               //The number of cpu's in a node//
	  int threads;           //The number of threads per core//
	  int cores;             //The number of cores per socket//
	  int sockets;           //The number of sockets per node//
	  int nnodes;            //The number of nodes//
	  int totalcpus;         //the total number of cpu's in an SMP node//
	  int vendor;

	  String vendor_string;
	  int model;
	  String model_string;
	  float revision;

	  int cpuid_family;
	  int cpuid_model;
	  int cpuid_stepping;

	  float mhz;
	  int clock_mhz;

	  PAPI_mh_info_t mem_hierarchy; /* Array of TLBs and Caches */

		@Override
		public String toString() {
			// Concatenating mem_hierarchy calls its toString, which nests the level, cache and TLB
			// strings, so one call prints the whole hierarchy.
			return "PAPI_hw_info_t [ncpu=" + ncpu + ", threads=" + threads
					+ ", cores=" + cores + ", sockets=" + sockets
					+ ", nnodes=" + nnodes + ", totalcpus=" + totalcpus
					+ ", vendor=" + vendor + ", vendor_string=" + vendor_string
					+ ", model=" + model + ", model_string=" + model_string
					+ ", revision=" + revision + ", cpuid_family=" + cpuid_family
					+ ", cpuid_model=" + cpuid_model + ", cpuid_stepping="
					+ cpuid_stepping + ", mhz=" + mhz + ", clock_mhz=" + clock_mhz
					+ ", mem_hierarchy=" + mem_hierarchy + "]";
		}
	}
}
