package com.ibm.ws.wlm.client;

/** Test stand-in named like WebSphere's request interceptor (not served): send_request is an EJB call. */
public class WLMClientRequestInterceptor {

	public void send_request(Object clientRequestInfo) {
	}
}
