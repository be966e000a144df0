package norvetix.tools;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;

/**
 * Measures the CPU time used by the current thread since the stopwatch was built.
 */
public class Stopwatch {

	private static final ThreadMXBean BEAN = ManagementFactory.getThreadMXBean();

	private final long start = cpuNanos();

	private static long cpuNanos() {
		return BEAN.isCurrentThreadCpuTimeSupported() ? BEAN.getCurrentThreadCpuTime() : System.nanoTime();
	}

	/**
	 * Returns the CPU time, in milliseconds, used since the stopwatch was built.
	 */
	public long getCurrentCpuTime() {
		return (cpuNanos() - start) / 1000000;
	}
}
