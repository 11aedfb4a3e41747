package com.eg.tracing;

import java.io.Serializable;

/**
 * Host, port, database and command of one Redis call, built by TraceUtils.updateRedisDetails and
 * copied into the REDIS node's properties by RequestContext.setRedisDetails.
 */
public class RedisDetails implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String host;
	private final String port;
	private final String db;
	private final String command;

	public RedisDetails(String host, String port, String db, String command) {
		this.host = host;
		this.port = port;
		this.db = db;
		this.command = command;
	}

	public String getHost() {
		return host;
	}

	public String getPort() {
		return port;
	}

	public String getDb() {
		return db;
	}

	public String getCommand() {
		return command;
	}
}
