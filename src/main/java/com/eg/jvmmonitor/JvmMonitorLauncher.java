package com.eg.jvmmonitor;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryUsage;
import java.lang.management.OperatingSystemMXBean;
import java.lang.management.RuntimeMXBean;
import java.lang.management.ThreadMXBean;
import java.util.Map;

import com.eg.tracing.BtmLoggers;
import com.eg.tracing.PropsManager;
import com.eg.tracing.ThreadPoolManager;

/**
 * Takes one sample of this JVM from its MXBeans on each construction and, in push mode only, queues
 * it for the monitoring agent. In polling mode nothing is queued (loading ThreadPoolManager would
 * start the push workers).
 * <p>
 * Keys (memory in bytes, times in ms): HeapUsed, HeapCommitted, HeapMax, NonHeapUsed,
 * NonHeapCommitted, ThreadCount, DaemonThreadCount, PeakThreadCount, GCCount, GCTime,
 * GC.&lt;collector&gt;.Count, GC.&lt;collector&gt;.Time, ClassesLoaded, ClassesUnloaded,
 * AvailableProcessors, ProcessCpuTime, CpuUsage (percent of all processors since the previous
 * sample, or since the start for the first one; -1 when the JVM does not tell), Uptime, TimeStamp,
 * JvmGUID.
 */
public class JvmMonitorLauncher {

	private static long lastCpuTimeMs = 0;
	private static long lastUptimeMs = 0;

	public JvmMonitorLauncher(String componentGuid) {
		try {
			JVMMetricData data = sample(componentGuid);
			if (PropsManager.isPollingMode()) {
				BtmLoggers.btmLog.debug("[JVM-Monitor] Polling mode, the JVM sample is not sent: {}", data.getProperties());
				return;
			}
			ThreadPoolManager.getInstance().submit(data);
			BtmLoggers.btmLog.debug("[JVM-Monitor] JVM sample queued for the agent: {}", data.getProperties());
		} catch (Throwable t) {
			BtmLoggers.btmLog.warn("[JVM-Monitor] Unable to sample the JVM {}", t.toString());
		}
	}

	private static synchronized JVMMetricData sample(String componentGuid) {
		JVMMetricData data = new JVMMetricData();
		Map props = data.getProperties();
		props.put("JvmGUID", componentGuid);
		props.put("TimeStamp", System.currentTimeMillis());

		MemoryUsage heap = ManagementFactory.getMemoryMXBean().getHeapMemoryUsage();
		MemoryUsage nonHeap = ManagementFactory.getMemoryMXBean().getNonHeapMemoryUsage();
		props.put("HeapUsed", heap.getUsed());
		props.put("HeapCommitted", heap.getCommitted());
		props.put("HeapMax", heap.getMax());
		props.put("NonHeapUsed", nonHeap.getUsed());
		props.put("NonHeapCommitted", nonHeap.getCommitted());

		ThreadMXBean threads = ManagementFactory.getThreadMXBean();
		props.put("ThreadCount", threads.getThreadCount());
		props.put("DaemonThreadCount", threads.getDaemonThreadCount());
		props.put("PeakThreadCount", threads.getPeakThreadCount());

		long gcCount = 0;
		long gcTime = 0;
		for (GarbageCollectorMXBean gc : ManagementFactory.getGarbageCollectorMXBeans()) {
			long count = Math.max(gc.getCollectionCount(), 0);
			long time = Math.max(gc.getCollectionTime(), 0);
			props.put("GC." + gc.getName() + ".Count", count);
			props.put("GC." + gc.getName() + ".Time", time);
			gcCount += count;
			gcTime += time;
		}
		props.put("GCCount", gcCount);
		props.put("GCTime", gcTime);

		props.put("ClassesLoaded", ManagementFactory.getClassLoadingMXBean().getLoadedClassCount());
		props.put("ClassesUnloaded", ManagementFactory.getClassLoadingMXBean().getUnloadedClassCount());

		RuntimeMXBean runtime = ManagementFactory.getRuntimeMXBean();
		OperatingSystemMXBean os = ManagementFactory.getOperatingSystemMXBean();
		long uptime = runtime.getUptime();
		int processors = os.getAvailableProcessors();
		props.put("Uptime", uptime);
		props.put("AvailableProcessors", processors);

		double cpuUsage = -1;
		if (os instanceof com.sun.management.OperatingSystemMXBean) {
			long cpuTime = ((com.sun.management.OperatingSystemMXBean) os).getProcessCpuTime() / 1000000L;
			if (cpuTime >= 0) {
				props.put("ProcessCpuTime", cpuTime);
				long interval = uptime - lastUptimeMs;
				if (interval > 0) {
					cpuUsage = Math.min(100.0, 100.0 * (cpuTime - lastCpuTimeMs) / ((double) interval * processors));
				}
				lastCpuTimeMs = cpuTime;
				lastUptimeMs = uptime;
			}
		}
		props.put("CpuUsage", cpuUsage);
		return data;
	}
}
