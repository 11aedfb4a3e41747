package com.eg.agent.adapter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.eg.agent.trace.utils.TraceUtils;
import com.eg.org.objectweb.asm.MethodVisitor;
import com.eg.tracing.RequestContext;

/**
 * Adapter of InvokeMethodClassVisitor (methods named invoke, call or handleMessage of the
 * WEBSERVICE and WEBSERVICE_ENTRY classes):
 * <ul>
 * <li>SOAPConnection.call(SOAPMessage, Object): a WEBSERVICE node (TraceUtils.soapCallInfo);</li>
 * <li>CXF ClientImpl.invoke(BindingOperationInfo, ...): a WEBSERVICE node (cxfDetails);</li>
 * <li>javax.xml.rpc.Call.invoke(Object[]) and invoke(QName, Object[]): a WEBSERVICE node
 * (axisCallInfo);</li>
 * <li>CXF ServiceInvokerInterceptor.handleMessage(Message): a transaction entry (WEBSERVICE_ENTRY,
 * RequestURI / requestID / MATCH from the message, continuing the GUID of an eG-GUID header), or a
 * node of that type inside a running transaction.</li>
 * </ul>
 * Other overloads pass untouched.
 */
public class InvokeMethodAdapter extends TraceAdviceAdapter {

	private static final String SOAP_CALL = "(Ljavax/xml/soap/SOAPMessage;Ljava/lang/Object;)";
	private static final String CXF_INVOKE = "(Lorg/apache/cxf/service/model/BindingOperationInfo;";
	private static final String RPC_INVOKE = "([Ljava/lang/Object;)Ljava/lang/Object;";
	private static final String RPC_INVOKE_QNAME = "(Ljavax/xml/namespace/QName;[Ljava/lang/Object;)Ljava/lang/Object;";
	private static final String CXF_ENTRY = "(Lorg/apache/cxf/message/Message;)V";

	public InvokeMethodAdapter(int access, MethodVisitor mv, String name, String desc, String className, int level) {
		super(access, mv, name, desc, className, kind(name, desc) != null);
	}

	/** "SOAP", "CXF", "RPC", "ENTRY" or null (not traced). */
	private static String kind(String name, String desc) {
		if (name.equals("call") && desc.startsWith(SOAP_CALL)) {
			return "SOAP";
		}
		if (name.equals("invoke") && desc.startsWith(CXF_INVOKE)) {
			return "CXF";
		}
		if (name.equals("invoke") && (desc.equals(RPC_INVOKE) || desc.equals(RPC_INVOKE_QNAME))) {
			return "RPC";
		}
		if (name.equals("handleMessage") && desc.equals(CXF_ENTRY)) {
			return "ENTRY";
		}
		return null;
	}

	private static final AdapterGlue.Hooked GLUE = new AdapterGlue.Hooked() {
		Object enter(String c, String m, String d, Object self, Object[] args) {
			String kind = kind(m, d);
			if ("ENTRY".equals(kind)) {
				return AdapterGlue.begin("WEBSERVICE_ENTRY", c, m, d, entryDetails(args[0]));
			}
			if (RequestContext.current() == null || kind == null) {
				return null;
			}
			Map details;
			if (kind.equals("SOAP")) {
				details = TraceUtils.soapCallInfo(args[0], args[1]);
			} else if (kind.equals("CXF")) {
				details = TraceUtils.cxfDetails(self, args[0]);
			} else {
				details = TraceUtils.axisCallInfo(self);
			}
			return AdapterGlue.open("WEBSERVICE", c, m, d, details);
		}
	};

	public static Object onEnter(String c, String m, String d, Object self, Object[] args) {
		return GLUE.runEnter(c, m, d, self, args);
	}

	public static void onExit(Object r, Object token, Object self, Object[] args, Throwable t) {
		AdapterGlue.close(token, t);
	}

	/** Request map of a CXF message (a Map): its request URI and the caller's eG-GUID header. */
	private static Map entryDetails(Object message) {
		if (!(message instanceof Map)) {
			return null;
		}
		Map msg = (Map) message;
		Object uri = msg.get("org.apache.cxf.request.uri");
		if (uri == null) {
			uri = msg.get("org.apache.cxf.message.Message.ENDPOINT_ADDRESS");
		}
		String requestUri = uri == null ? "-" : uri.toString();
		Map details = new HashMap();
		details.put("RequestURI", requestUri);
		details.put("requestID", requestUri + " @ " + TraceUtils.currentTimestamp());
		details.put("MATCH", requestUri);
		Object headers = msg.get("org.apache.cxf.message.Message.PROTOCOL_HEADERS");
		if (headers instanceof Map) {
			Object guid = ((Map) headers).get("eG-GUID");
			if (guid instanceof List && !((List) guid).isEmpty()) {
				guid = ((List) guid).get(0);
			}
			if (guid instanceof String) {
				details.put("eG-GUID", guid);
			}
		}
		return details;
	}
}
