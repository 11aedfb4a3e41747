package org.mule.api;

/** Stand-in of Mule 3's MuleEvent (not served): the member the agent reads. */
public interface MuleEvent {
	MuleMessage getMessage();
}
