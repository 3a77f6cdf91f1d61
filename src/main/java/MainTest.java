import papi.j.CacheMonitor;

public class MainTest {
	public static long buffer[] = new long[1024*1024];

	public static void main(String[] args) {
		CacheMonitor cm = new CacheMonitor();
		cm.init();	
		cm.monitor_L2();
		// Counters cover only the fill of 1024*1024 longs, which is 8 MiB.
		cm.start();

		for (int i = 0; i < buffer.length; i++)
			buffer[i] = 2;

		cm.stop();
		cm.close();
		CacheMonitor.printStatistics();
	}
}
