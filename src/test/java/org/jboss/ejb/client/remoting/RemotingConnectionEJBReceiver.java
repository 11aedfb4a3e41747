package org.jboss.ejb.client.remoting;

import java.util.HashMap;
import java.util.Map;

/** Test stand-in named like JBoss' EJB receiver (not served): processInvocation is an EJB call. */
public class RemotingConnectionEJBReceiver {

	private final Map<Object, Object> channelAssociations = new HashMap<Object, Object>();

	public void associate(Object receiverContext, Object channelAssociation) {
		channelAssociations.put(receiverContext, channelAssociation);
	}

	public void processInvocation(Object invocationContext, Object receiverInvocationContext) {
	}
}
