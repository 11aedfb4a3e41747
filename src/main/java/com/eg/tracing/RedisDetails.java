package com.eg.tracing;
// TODO(skeleton): placeholder, replaced by issue 6

public class RedisDetails {

	public RedisDetails(String host, String port, String db, String command) {
	}
}
