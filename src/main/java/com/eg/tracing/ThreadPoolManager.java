/*
 * Single shared pool of daemon worker threads, each running an OffloadSender that takes objects
 * from one BoundedQueue; callers only hand objects to submit. The instance is created lazily with
 * double-checked locking, sizing workers and queue from AgentConfig, and the static block forces
 * creation when the class loads.
 */
package com.eg.tracing;

/**
 * 
Adds entries to a queue from which the worker threads take their tasks.
 * 
 *
 */
public class ThreadPoolManager {
	private BoundedQueue taskQueue = null;
	private int queueCapacity;
	private int threadCount;
	private static final String THREAD_NAME_PREFIX = "eG BTM Worker ";
	private static ThreadPoolManager instance;
	static {
		try {
			instance = ThreadPoolManager.getInstance();
		} catch (TrackerException e) {
		}
	}

	private ThreadPoolManager(int numWorkers, int queueCapacity) {
		this.threadCount = numWorkers;
		this.queueCapacity = queueCapacity;
		this.taskQueue = new BoundedQueue(queueCapacity);
		startWorkers();
	}

	private final void startWorkers() {
		try {
			for (Integer counter = 1; counter <= threadCount; counter++) {
				Thread t = new Thread(new OffloadSender(taskQueue));
				t.setContextClassLoader(null);
				// Daemon threads let the JVM exit while workers are still waiting on the queue.
				t.setDaemon(true);
				t.setName(THREAD_NAME_PREFIX + counter);
				t.start();
			}
			BtmLoggers.btmLog.info("ThreadPoolManager is created with the capacity of  {} ",
					threadCount);
		} catch (TrackerException e) {
		}
	}

	public static ThreadPoolManager getInstance() {
		if (instance == null) {
			synchronized (ThreadPoolManager.class) {
				if (instance == null) {
					int numWorkers = AgentConfig.getTransmitWorkers();
					int queueCapacity = AgentConfig.getQueueCapacity();
					instance = new ThreadPoolManager(numWorkers, queueCapacity);
				}
			}
		}
		return instance;
	}


	public void submit(Object task) {
		try {
			// A TrackerException from offer is swallowed, so the caller gets no signal that the
			// task was not queued.
			taskQueue.offer(task);
		} catch (TrackerException e) {
		}

	}

	public int size() {
		try {
			return taskQueue.size();
		} catch (TrackerException e) {
		}
		// Reached only when the queue throws, in which case the size is reported as 0.
		return 0;

	}

	public void stop() {
		try {
			// Only the queued tasks are cleared; the worker threads are not stopped here.
			this.taskQueue.clearQueue();
		} catch (TrackerException e) {
		}

	}

}
