package org.mule.api;

/** Stand-in of Mule 3's MuleMessage (not served): the member the agent reads. */
public interface MuleMessage {
	Object getInboundProperty(String name);
}
