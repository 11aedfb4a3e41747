package com.eg.tracing;
// TODO(skeleton): placeholder, replaced by issue 6

import java.util.Map;

public class RequestContext {

	public static boolean enterHook() {
		return false;
	}

	public static void exitHook() {
	}

	public static RequestContext current() {
		return null;
	}

	public static MethodInfo begin(String type, String className, String methodName, String desc, Map requestMap) {
		return null;
	}

	public MethodInfo open(String type, String className, String methodName, String desc, Map details) {
		return null;
	}

	public void close(MethodInfo node, Throwable thrown) {
	}

	public void setResponseStatus(int status) {
	}

	public String getGuid() {
		return null;
	}

	public String getNodeOrder() {
		return null;
	}

	public void recordNodeOrder(String nodeOrder, String url) {
	}

	public boolean isStatusRecorded() {
		return false;
	}

	public void startStatusCapture() {
	}

	public void endStatusCapture() {
	}

	public void setHttpStatus(int status) {
	}

	public void setErrorStatus(int status, String message) {
	}

	public void setStatusCode(int status) {
	}

	public void setErrorStatusDetail(int status, String message) {
	}

	public String getConnectionKey(Object connection) {
		return null;
	}

	public void setConnectionKey(Object connection, String provider) {
	}

	public void setDestinationDetails(Object dispatcher, String[] details) {
	}

	public void setHostPortDetails(Object client, String[] hostPort) {
	}

	public void setRedisDetails(RedisDetails details) {
	}

	public String getLdapUrl(Object context) {
		return null;
	}

	public void setLdapUrl(Object context, String url) {
	}

	public void setJvmGuid(String jvmGuid) {
	}

	public boolean isMeasureTypeOne() {
		return false;
	}

	public boolean isMeasureTypeTwo() {
		return false;
	}

	public MethodInfo getRequest() {
		return null;
	}

	public void setPrimaryMeasure(String value) {
	}

	public void setSecondaryMeasure(String value) {
	}

	public boolean isError() {
		return false;
	}

	public boolean isException() {
		return false;
	}

	void recordSlowCheck() {
	}

	MethodInfo getRootMethodInfo() {
		return null;
	}

	void completeOpenMethods(boolean isError, long now) {
	}

	void endRequest() {
	}

	void collectStatistics() {
	}

	long getDbWaitTime() {
		return -1;
	}

	long getPureComputeTime() {
		return -1;
	}

	void release() {
	}
}
