package com.eg.tracing;

/**
 * Queue of the items the offload workers send to the monitoring agent.
 */
public interface EventQueue<E> {

	boolean offer(E event);

	boolean retryOffer(E event, boolean retry);

	E poll();

	int size();
}
