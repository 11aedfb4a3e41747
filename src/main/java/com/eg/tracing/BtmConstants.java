/*
 * Holds shared string constants: property keys for the agent address, component and node identity,
 * application and tier naming, port order, socket timeout, push mode and compatibility checks. It
 * also holds default application and tier names, plus the acknowledgement prefix and field
 * delimiter used in messages.
 */
package com.eg.tracing;

public class BtmConstants {
	
	public static final String ACK_PREFIX = "ACK4BTM_";
	
	public static final String DELIMITER = "!;-;!";
	
	public static final String COMPONENT_GUID_KEY = "COMPONENT_GUID";
	
	public static final String NODE_ID_KEY = "NODE_ID"; 
	
	public static final String AGENT_IP_KEY = "AGENT_IP"; 
	
	public static final String AGENT_PORT_KEY = "AGENT_PORT"; 
	
	public static final String APPLICATION_NAME_KEY = "APPLICATION_NAME"; 
	
	public static final String TIER_NAME_KEY = "TIER_NAME"; 
	
	public static final String AUTO_NAMING_KEY = "AUTO_NAMING";
	
	public static final String DEFAULT_APPLICATION_NAME = "MyApp";
	
	public static final String DEFAULT_TIER_NAME = "MyTier";
	
	public static final String AGENT_PORT_ORDER_KEY = "AGENT_PORT_ORDER";
	
	public static final String AGENT_SOCKET_TIMEOUT_KEY = "AGENT_SOCKET_TIMEOUT";
	
	public static final String PUSH_TO_AGENT_MODE_KEY = "PUSH_TO_AGENT_MODE";
	
	public static final String BACKWARD_COMPATIBILITY_CHECK_KEY = "BACKWARD_COMPATIBILITY_CHECK";

}
