package org.mule.transport;

import org.mule.api.MuleEvent;

/**
 * Stand-in of Mule 3's AbstractTransportMessageProcessTemplate (not served): routeEvent, the
 * request entry the agent instruments (call type MULE), hands the event to process.
 */
public abstract class AbstractTransportMessageProcessTemplate {

	public MuleEvent routeEvent(MuleEvent event) {
		return process(event);
	}

	protected abstract MuleEvent process(MuleEvent event);
}
