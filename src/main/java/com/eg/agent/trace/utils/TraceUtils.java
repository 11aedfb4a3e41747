/*
 * Reflection-based helpers pull tracing data out of objects from servlet containers, HTTP clients,
 * SOAP stacks, EJB containers, JMS, Mule, Redis, MongoDB and LDAP, with no compile-time link to
 * those libraries. Entry points return maps of request or exit-call details such as URL, method,
 * operation, match key and headers, and several of them also read or write state on a
 * RequestContext: node order, HTTP status, JVM GUID and cached connection or host details.
 * Outgoing HTTP and JMS calls are tagged with guid#~#nodeOrder, where each new call on a request
 * raises the last dotted number of the node order, and incoming requests and messages read that
 * tag back. Failed lookups are logged and mostly turned into the '-' placeholder, null or a partly
 * filled map rather than thrown.
 */
package com.eg.agent.trace.utils;

import com.eg.agent.ux.MeasureConfig;
import com.eg.agent.ux.PropertiesHandler;
import com.eg.tracing.AgentConfig;
import com.eg.tracing.BtmLoggers;
import com.eg.tracing.Clock;
import com.eg.tracing.MethodInfo;
import com.eg.tracing.MetricsReporter;
import com.eg.tracing.PropsManager;
import com.eg.tracing.RedisDetails;
import com.eg.tracing.RequestContext;
import com.eg.tracing.RuntimeFlags;
import com.eg.org.apache.commons.lang3.time.FastDateFormat;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * The class has only static members and keeps no instance state. The state it shares across calls
 * is the per-context-path cache in contextFlags and the shared date formatter.
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public class TraceUtils {	
	
	// 12-hour clock with an AM/PM marker. The fixed US locale keeps the marker text the same on
	// every host. Request threads share it, so it is a thread-safe FastDateFormat.
	private static final String datePattern="dd/MM/yy hh:mm:ss a";
	private static final FastDateFormat dateFormat= /* CLOVER:OFF */ FastDateFormat.getInstance(datePattern, Locale.US); /* CLOVER:ON */
	// Maps a request's context path to whether getServletContext returned a real value for it.
	// requestDetails fills it on the first request seen for each path, and isContextPresent reads
	// it. Hashtable gives synchronized access from concurrent request threads. It rejects null
	// keys, but the key here comes from invokeGetterOrDefault, which substitutes '-' for a null
	// context path.
	private static final Hashtable<Object,Boolean> contextFlags =new Hashtable<Object,Boolean>();
	// Line budget for truncatedStackTrace. formatStackTrace counts only the lines it keeps against
	// this budget.
	public static final int maxTraceLines=10;
	// Written after each kept stack-trace line, so the flattened trace travels as one string and
	// can be split again on this marker.
	public static final String traceLineSeparator ="?^?";
	
	// Names of the reflective header setters passed to addEgGuidToRequestHeader. The first serves
	// requests from apacheHttpCallInfo and the second serves requests from
	// apacheHttpCommonCallInfo.
	private static final String addHeaderMethod="addHeader";
	private static final String addRequestHeaderMethod="addRequestHeader";
	
	// Remote-address fallback used when the getRemoteAddr lookup in requestDetails fails or
	// returns null.
	private static final String unknownHost="UNKNOWN_HOST";
	// Placeholder used throughout for any value that could not be read. Several checks compare
	// against it with equals, so a getter that really returns '-' is treated as missing.
	private static final String defaultValue="-";
	
	// Request attribute names read through hasServletAttribute. The exception attribute marks an
	// error-page dispatch and adds '.E.1' to the GUID. The status-code attribute, when it equals
	// 404, makes requestDetails skip the request.
	private static final String servletErrorExceptionAttr ="javax.servlet.error.exception";
	private static final String servletErrorStatusCodeAttr = "javax.servlet.error.status_code";
	
	// One shared zero-length argument array for reflective calls to no-arg getters.
	public static final Object[] emptyArgs= new Object[]{};
	// Servlet getter names, read by index: 0 URI, 1 remote address, 2 query string, 3 session id,
	// 4 context path, 5 HTTP method, 6 servlet context, 7 attribute lookup, 8 parameter map.
	private static final String[] requestMethodNames;
	private static final String[] cxfMethodNames;
	
	static {
		/* CLOVER:OFF */
		requestMethodNames = new String[]{"getRequestURI", "getRemoteAddr", "getQueryString", 
				"getRequestedSessionId", "getContextPath", "getMethod", "getServletContext",
				"getAttribute", "getParameterMap"};
		// CXF getter chain walked by cxfDetails. Index 0 is used twice: once for the message's
		// operation name and once for the service name.
		cxfMethodNames = new String[]{"getName","getConduitSelector","getEndpoint","getEndpointInfo",
				"getAddress", "getService"};
		/* CLOVER:ON */
	}
	
	   /**
	    * Method gets the cxf details from the cxf callbacks.  
	    * 
	    **/
	public static Map cxfDetails(Object cs, Object msg)
	{
		
		Object endpointInfo = null;
		Object serviceInfo = null;
		
		HashMap map = new HashMap();

		try {
			Class clazz = null;
			Object messageObject = msg;
			Object operationObject = null;
			Object name = null;
			Object conduitSelector = null;
			Object endpoint = null;
			Object endpointAddress = null;
			Object serviceName = null;
			StringBuilder operation = null;
			String operationValue = null;
			
			// Each step reflects on the class of the previous result. invokeGetterOrDefault turns
			// any failure into the String '-', and none of the later getter names exist on String,
			// so once the chain breaks each later step also yields '-'. The catch block is
			// therefore reached only through getClass on a null msg or cs.
			clazz = msg.getClass();
			operationObject = invokeGetterOrDefault(messageObject, clazz, cxfMethodNames[0], defaultValue);
			clazz = cs.getClass();
			conduitSelector = invokeGetterOrDefault(cs, clazz, cxfMethodNames[1], defaultValue);
			clazz = conduitSelector.getClass();
			endpoint = invokeGetterOrDefault(conduitSelector, clazz, cxfMethodNames[2], defaultValue);
			clazz = endpoint.getClass();
			endpointInfo = invokeGetterOrDefault(endpoint, clazz, cxfMethodNames[3], defaultValue);
			clazz = endpointInfo.getClass();
			endpointAddress = invokeGetterOrDefault(endpointInfo, clazz, cxfMethodNames[4], defaultValue);
			serviceInfo = invokeGetterOrDefault(endpointInfo, clazz, cxfMethodNames[5], defaultValue);
			clazz = serviceInfo.getClass();
			serviceName = invokeGetterOrDefault(serviceInfo, clazz, cxfMethodNames[0], defaultValue);
			// OperationName joins the service name and the operation with '[*#*]'. For example,
			// service 'Orders' and operation 'place' give 'Orders[*#*]place'. A broken chain puts
			// '-' on the side it could not read.
			operation = new StringBuilder();
			operation.append(serviceName);
			operation.append("[*#*]");
			operation.append(operationObject);
			operationValue = operation.toString();
			map.put("OperationName",operationValue);
			String endpointAddressValue = endpointAddress.toString();
			map.put("TargetUrl", endpointAddressValue);
			// TFT_KEY is added only while RuntimeFlags reports the feature enabled, and it reuses
			// the endpoint address text.
			if(RuntimeFlags.isEnabled()){
				map.put("TFT_KEY", endpointAddressValue);
			}
		}catch(Exception e){
			// Both keys are reset to '-' here. TFT_KEY stays absent because the failure happens
			// before it is set.
			map.put("OperationName", defaultValue);
			map.put("TargetUrl", defaultValue);
			BtmLoggers.btmLog.error("Exception occured while fetching CXF details {} ",e);
		}
		
		return map;
	}
	
   /**
    * Method gets the soap call details from the webservice callback method  
    *
    **/
	public static HashMap soapCallInfo(Object endpoint, Object targetInfo)
	{
		
		// The operation name is the local name of the SOAP body's first child element, found
		// through getSOAPBody, getFirstChild and getLocalName. A null at any step leaves the '-'
		// default.
		HashMap map=new HashMap();
		Object target=null;
		Object soapmsg=null;
		Object operationName="-";
		if(targetInfo!=null){
			target=targetInfo;
		}else{
			target=defaultValue;
		}
		// TFT_KEY is set only for a String or URL target. Other target types still fill TargetUrl
		// through toString, and a null target becomes '-'.
		if(RuntimeFlags.isEnabled() && 
				( targetInfo instanceof java.lang.String || targetInfo instanceof java.net.URL)){
			map.put("TFT_KEY", targetInfo.toString());
		}
		
		Class soapmsgClazz=null;
		Class soapBodyClazz=null;
		Class ncClazz=null;
		if(endpoint!=null){
			soapmsg=endpoint;
			try{
				soapmsgClazz = soapmsg.getClass();
				Method getbody=soapmsgClazz.getMethod("getSOAPBody");
				getbody.setAccessible(true);
				Object soapBody=getbody.invoke(soapmsg,emptyArgs);
				if(soapBody != null){
					soapBodyClazz = soapBody.getClass();
					Method getFChild=soapBodyClazz.getMethod("getFirstChild");
					getFChild.setAccessible(true);
					Object nc=getFChild.invoke(soapBody,emptyArgs);
					if(nc != null){
						ncClazz = nc.getClass();
						Method getName=ncClazz.getMethod("getLocalName");
						getName.setAccessible(true);
						operationName=getName.invoke(nc,emptyArgs);
						if(operationName==null)
							operationName=defaultValue;
					}
				}
			}catch(Exception e){
				// A reflection failure is only logged. The map is still built with the operation
				// name reached so far, which stays '-' unless getLocalName had already returned a
				// value.
				BtmLoggers.btmLog.error("[TraceUtils - getSOAPCallInfo] Exception Occured {} ",e);
			}		
		}
		map.put("OperationName", operationName.toString());
		map.put("TargetUrl", target.toString());
		BtmLoggers.btmLog.debug(" getSOAPCallInfo :{}",map);
		return map;
		
	}
	
	/**
	  * Private method for Apache HTTP client used to add HTTP status code to RequestContext.
	  *
	  **/
	private static void applyStatusCode(Object response, String responseStr, String getMessageMName,RequestContext requestCon){
		// responseStr is the status code as text. For example, '503' with a non-null message from
		// the getter named by getMessageMName records an error status, and '200' records a plain
		// status. '0', negative values, or a status of 400 or more whose message getter returns
		// null record nothing.
		String message = null;
		Object errorMessage = null;
		Class clazz = null;
		Method getMessage = null;
		
		int httpStatusCode ;
		try{
			httpStatusCode = Integer.parseInt(responseStr);
			if(httpStatusCode >= 400){
				clazz = response.getClass();
				getMessage = clazz.getMethod(getMessageMName);
				getMessage.setAccessible(true);
				errorMessage = getMessage.invoke(response,emptyArgs);
				if(errorMessage != null){
					message = errorMessage.toString();
					requestCon.setErrorStatus(httpStatusCode, message);
				}
			} else if(httpStatusCode > 0){
				requestCon.setHttpStatus(httpStatusCode);
			}
		}catch(Exception exp){
			BtmLoggers.btmLog.warn("Exception while converting HTTP Status code for the GUID : {} from the {} {}",requestCon.getGuid(),responseStr, exp);
		}
	}
	
	/** 
	  * Method for Apache HTTP client used to add HTTP status code to RequestContext.
	  *
	  **/
	public static void recordResponseStatus(Object response, RequestContext requestCon, boolean isHttpClient4){
		Object statusLine = null;
		Object responseStatus = null;
		Object statusObject = null;
		final String getStatusLineMName = "getStatusLine";
		final String getStatusCodeMName = "getStatusCode";
		final String getReasonPhraseMName = "getReasonPhrase";
		final String getStatusTextMName = "getStatusText";
		
		Class clazz = null;
		Method getStatus = null;
		// The JVM GUID header is read first in both branches, whatever happens to the status
		// lookup. HttpClient 4 nests the code inside a status line, so the reason phrase is read
		// from that status-line object. The other client exposes getStatusCode and getStatusText
		// directly on the response.
		if(isHttpClient4){
			fetchJvmGuidFromApacheHeader(response,true, requestCon);
			try{
				clazz = response.getClass();
				getStatus = clazz.getMethod(getStatusLineMName);
				getStatus.setAccessible(true);
				statusObject = getStatus.invoke(response,emptyArgs);
				if(statusObject != null){
					clazz = statusObject.getClass();
					Method getStatusCode = clazz.getMethod(getStatusCodeMName);
					getStatusCode.setAccessible(true);
					responseStatus = getStatusCode.invoke(statusObject,emptyArgs);
					if(responseStatus != null){
						applyStatusCode(statusObject, responseStatus.toString(), getReasonPhraseMName,requestCon);
					}
				}
			}catch(Exception exp){
				BtmLoggers.btmLog.warn("Exception while fetching HTTP Status code for the GUID : {} : {} ",requestCon.getGuid(),exp.getMessage()); 
				BtmLoggers.btmLog.error("Exception for the GUID : {} is {}",requestCon.getGuid(),exp);
			}
		} else{
			fetchJvmGuidFromApacheHeader(response,false, requestCon);
			try{
				clazz = response.getClass();
				getStatus = clazz.getMethod(getStatusCodeMName);
				getStatus.setAccessible(true);
				responseStatus = getStatus.invoke(response,emptyArgs);
				if(responseStatus != null){
					applyStatusCode(response, responseStatus.toString(), getStatusTextMName,requestCon);
				}
			}catch(Exception exp){
				BtmLoggers.btmLog.warn("Exception while fetching HTTP Status code for the GUID : {} {} ",requestCon.getGuid(),exp.getMessage());
				BtmLoggers.btmLog.error("Exception for the GUID : {} is {} ",requestCon.getGuid(),exp);
			}
		}
		
	}
	
	// Answers by trying the cast. A ClassCastException from a non-HTTP object is caught and
	// reported as false.
	public static boolean isHttpUrlConnection(Object object){
		boolean isHttpUrlConnection = false;
		try {
			HttpURLConnection conn = (HttpURLConnection) object;
			isHttpUrlConnection = true;
		} catch (Exception e1) {
			isHttpUrlConnection = false;
		}
		return isHttpUrlConnection; 
		
	}
	
	/**
	  * Method used to add HTTP status code to RequestContext.
	  *
	  **/
	public static void recordHttpStatus(Object object, RequestContext requestCon){
		HttpURLConnection conn = null;
		
		// Status is captured at most once per HTTP call.
		if(requestCon.isStatusRecorded()){
			return;
		}
		Object httpStatusCode=null;
		try {
			conn = (HttpURLConnection) object;
		} catch (Exception e1) {
			BtmLoggers.btmLog.warn("Exception while casting HTTPCall Object {} ",e1);
			return;
		}
		// startStatusCapture and endStatusCapture bracket the read of the response code. A failed
		// cast returns before the bracket opens. A failing getResponseCode is caught, so
		// endStatusCapture still runs.
		requestCon.startStatusCapture();
		String url = conn.getURL().toString();
		int responseCode ;
		try{
			responseCode = conn.getResponseCode();
			BtmLoggers.btmLog.info("Found status code {} for the GUID : {} & URL : {} ",responseCode,requestCon.getGuid(),url);
			// Codes of 400 and above are recorded as errors together with the response message,
			// and 1 to 399 as a plain status. A code of -1, which HttpURLConnection returns when
			// the response is not valid HTTP, records nothing.
			if(responseCode >= 400){
					String message = conn.getResponseMessage();
					requestCon.setErrorStatus(responseCode, message);
			} else if(responseCode > 0){
				requestCon.setHttpStatus(responseCode);
			}
		}catch(Exception exception){
			BtmLoggers.btmLog.warn("Exception while fetching HTTP Status code for the GUID : {} & URL : {} ",requestCon.getGuid(), url); 
			BtmLoggers.btmLog.error("Exception for the GUID : {} & URL : {} {}",requestCon.getGuid(),url, exception);
		}
		requestCon.endStatusCapture();
	}
	
	/**
	  * Method used to get the HTTPcall details for URLConnection
	  *
	  **/
	public static HashMap<String,String> httpCallInfo(Object urlConnection, RequestContext requestCon){
		// Returns null for a null argument or a non-HTTP connection. Otherwise the returned map is
		// empty when the connection is judged connected or the field check fails. Only a
		// connection that can still take request headers gets tagged.
		if(requestCon==null || urlConnection==null){
			return null;
		}
		if(!(urlConnection instanceof HttpURLConnection)){
			return null;
		}
		HttpURLConnection connection=(HttpURLConnection)urlConnection;
		
		final String connectingFieldMName = "connecting";
		
		URL extUrl=connection.getURL();
		String externalUrl = extUrl.toString();
		String httpMethod=connection.getRequestMethod();
		
		HashMap map= new HashMap();
		boolean alreadyConn=false;
		boolean eGRUMheaders=RuntimeFlags.isEnabled();
		boolean done= false;
		String guidString=null;
		Class c =urlConnection.getClass();
		
		try{
			// Walks from the runtime class up through its superclasses. At the JDK's internal
			// HttpURLConnection class it clears the private connecting flag if set. At
			// java.net.URLConnection it reads the connected field and stops. If that class is
			// never met, the walk ends at java.lang.Object, whose field lookup throws, and the
			// outer catch leaves alreadyConn false.
			do{
				String string = c.getName();
				if(string == null)
					break;
				if(string.equals("sun.net.www.protocol.http.HttpURLConnection")){
					Field const_field=null;
					try{
						const_field = c.getDeclaredField(connectingFieldMName);
						const_field.setAccessible(true);
						boolean value=(Boolean)const_field.get(urlConnection);
						if(value){
							const_field.setBoolean(urlConnection, false);
							BtmLoggers.btmLog.debug(" Successfully modified : {}  field as false for the Class Name {} ",connectingFieldMName, string);
						}
					}
					catch(NoSuchFieldException nse){
						// we do not want to return the control. Execution Continues.
					}catch (Exception e1){
						BtmLoggers.btmLog.warn("Exception occured while modifing : {} {} ",connectingFieldMName,e1.getMessage());
					}
				}
				else if(string.equals("java.net.URLConnection") || string.equals("java.lang.Object")){
					done = true;
					Field cfield = c.getDeclaredField("connected");
					cfield.setAccessible(true);
					Object value = cfield.get(urlConnection);
										
					// Going by the code, alreadyConn ends up true when the connected field is
					// false, meaning request headers can still be set on this connection.
					if((Boolean)value)
						alreadyConn = false; // Inverting the value as it is not already connected
					else
						alreadyConn = true;
					
					BtmLoggers.btmLog.debug("{} {} for the Arguments : {} {} {}  ","connected",value,urlConnection,alreadyConn,requestCon);
				}
				 c = c.getSuperclass(); 
			}while(!done);
		}catch (Exception e) {
			BtmLoggers.btmLog.warn("Exception occured when retriving {} for the Arguments : {} {} {} {} ","connected",urlConnection,alreadyConn,requestCon,e);
		}
		
		BtmLoggers.btmLog.debug("[TraceUtils - getHttpCallInfo] is already not connected ? {} ",alreadyConn);
		// Only a connection not yet connected is tagged. The else branch below only logs, and an
		// empty map is returned.
		if(alreadyConn){
			String guidHeader;
			// An existing GUID header on the connection is reused so its guid part carries
			// through. A blank or absent header is replaced by a newly generated GUID. A null from
			// the generator returns early with EXTURL, METHOD and, when enabled, TFT_KEY.
			guidHeader = connection.getRequestProperty("eG-GUID");
			if(guidHeader == null || guidHeader.trim().length() == 0) {
				guidHeader = MetricsReporter.generateGuid();
			}
			if(guidHeader==null){
				map.put("EXTURL", externalUrl);
		        map.put("METHOD", httpMethod);
		        if(eGRUMheaders){
					map.put("TFT_KEY", extUrl.toString());
				}
		        BtmLoggers.btmLog.debug("[TraceUtils - getHttpCallInfo] guidString is null, returning {} ",map);
				return map;
	        }
	        // The header value has the form guid#~#suffix. Text before the last '#~#' is the guid,
	        // and text after it seeds a first node order. For 'G#~#U' with no node order recorded
	        // yet, the node order becomes 'U.1'.
	        guidString = guidHeader.substring(0,guidHeader.lastIndexOf("#~#")) ;
	        String guidurl=guidHeader.substring(guidHeader.lastIndexOf("#~#")+3);
	        
			String nodeOrderString= requestCon.getNodeOrder();
	        if (nodeOrderString==null){
	        	if(guidurl!=null)
	        		requestCon.recordNodeOrder(guidurl+".1", externalUrl);
		        
	        	nodeOrderString=requestCon.getNodeOrder();
	        	BtmLoggers.btmLog.debug("[TraceUtils - getHttpCallInfo] current nodeOrderString is null, so assigning : {} ",nodeOrderString);
	        }else{
	        	BtmLoggers.btmLog.debug("[TraceUtils - getHttpCallInfo] current nodeOrderString is : {} ",nodeOrderString);
	        	// An existing node order moves on by raising its last dotted number: 'U.1.2'
	        	// becomes 'U.1.3'. A non-numeric last part is logged and the current value is
	        	// reused unchanged.
	        	String p = nodeOrderString.substring(nodeOrderString.lastIndexOf(".")+1);
		        String q = nodeOrderString.substring(0,nodeOrderString.lastIndexOf("."));
	        	try{
		        	int k=Integer.parseInt(p);
		        	k++;
		        	nodeOrderString=q+"."+k;
	        	}catch(Exception e){
	        		BtmLoggers.btmLog.error("[TraceUtils - getHttpCallInfo] Exception Occured {} ", e);
	        	}
	        }
	        
	        try{
		        // The outgoing header becomes guid#~#nodeOrder, for example 'G#~#U.2'. The same
		        // node order is recorded on the RequestContext against this URL, so the next
		        // outgoing call on this request advances from it.
		        String tag =guidString+"#~#"+nodeOrderString;
		        connection.setRequestProperty("eG-GUID", tag);
		        requestCon.recordNodeOrder(nodeOrderString, externalUrl);
		        map.put("NODE_ORDER",nodeOrderString);
		        BtmLoggers.btmLog.debug(" Added Successfully tag and follow header : {} ",tag);
				map.put("HTTP", "HTTP");
		        try{
		        	if(eGRUMheaders){
						map.put("TFT_KEY", extUrl.toString());
					}
		        }catch(Exception e){
		        	BtmLoggers.btmLog.error("Error occured while adding TFT details on the HTTP Headers !!! {} ",e);
		        }
	        }
	        catch(Throwable t){
	        	// setRequestProperty can throw once the connection is connected. A throwable with
	        	// the message 'Already connected' is flagged as CONNECTED=ALREADY, and the node
	        	// order is then neither recorded nor put into the map.
	        	if(t.getMessage().equals("Already connected")){
	        		map.put("CONNECTED", "ALREADY");
	        	}
	        }
            map.put("EXTURL", externalUrl);
            map.put("METHOD", httpMethod);
            // If tagging did not put NODE_ORDER into the map, it falls back to the node order the
            // RequestContext already holds, when there is one.
            if(!map.containsKey("NODE_ORDER")){
        		if(requestCon!=null){
        			if(requestCon.getNodeOrder()!=null)
	        			map.put("NODE_ORDER", requestCon.getNodeOrder());
        		}
        	}
	        
		}else{
			String nodeOrderString= requestCon.getNodeOrder();
			BtmLoggers.btmLog.debug("[TraceUtils - getHttpCallInfo] Already HTTP Connection is established !!! {} ",nodeOrderString);
		}
		
		BtmLoggers.btmLog.debug("[TraceUtils - getHttpCallInfo] Final Result : {} {} ",map, alreadyConn);
		return map;
	}
	
	/** 
	  * Method getApacheHttpCallInfo used to collect call details from the methods.
	  *
	  **/
	public static Map apacheHttpCallInfo(Object target, Object request, RequestContext requestCon){
		if(request==null)
		{
			return null;
		}
		Object tag=null;
		Object nodeOrderString=null;
		Object isIfParent=null;
		
		HashMap map= new HashMap();
		String externalUrl = defaultValue;
		String httpMethod= defaultValue;
		
		Class clazz=request.getClass();
		
		String guidString =null;
		boolean eGRUMHeaders=RuntimeFlags.isEnabled();
		StringBuffer tftKey=null;
		// With no target host, the URI comes from the request's getURI. With a target, the URI
		// comes from the target's toURI, whose host and scheme getters have different names; hence
		// the two name sets passed to updateHostIpDetails.
		try{
			Method getHttpMethMethod = clazz.getMethod("getMethod");
			getHttpMethMethod.setAccessible(true);
			httpMethod=(String) getHttpMethMethod.invoke(request,emptyArgs);
			if(target==null){
				Method getUri = clazz.getMethod("getURI");
				getUri.setAccessible(true);
				Object uri = getUri.invoke(request,emptyArgs);
				externalUrl = uri.toString();
				if(eGRUMHeaders){
					updateHostIpDetails(uri,"getHost","getPort","getScheme",map);
				}
			}
			else
			{
				Method getUri = target.getClass().getMethod("toURI");
				getUri.setAccessible(true);
				Object uri = getUri.invoke(target,emptyArgs);
				externalUrl = uri.toString();
				if(eGRUMHeaders){
					updateHostIpDetails(uri,"getHostName","getPort","getSchemeName",map);
				}
			}
			 // An existing GUID header is read back through egGuidFromHeader; otherwise a new GUID
			 // is generated. A reflection failure anywhere in this block leaves guidString null,
			 // and the early return below then yields only EXTURL and METHOD, each '-' if it was
			 // not read yet.
			 Method containsHeader = clazz.getMethod("containsHeader",String.class);
			 containsHeader.setAccessible(true);
			if((Boolean)containsHeader.invoke(request,new String("eG-GUID")))
				guidString = egGuidFromHeader(request, "eG-GUID");
			else
				guidString = MetricsReporter.generateGuid();
			
		}catch(Exception e){
			BtmLoggers.btmLog.error("[TraceUtils - getApacheHttpCallInfo] Exception Occured {} ", e);
		}
		if(guidString==null){
			map.put("EXTURL", externalUrl);
	        map.put("METHOD", httpMethod);
	        return map;
        }
		
		// Tags the request through its addHeader method and advances the node order, in the same
		// way addEgGuidToRequestHeader does for the other Apache client.
		addEgGuidToRequestHeader(guidString, request, map, emptyArgs, externalUrl, httpMethod, requestCon, clazz,addHeaderMethod, eGRUMHeaders);
        
		map.put("EXTURL", externalUrl);
		map.put("METHOD", httpMethod);
        if(!map.containsKey("NODE_ORDER")){
    		if(requestCon!=null){
    			if(requestCon.getNodeOrder()!=null)
        			map.put("NODE_ORDER", requestCon.getNodeOrder());
    		}
    	}
		return map;
	}
	
	private static void updateHostIpDetails(Object uri,String hostmethod,String portmethod,String schemeMethodName,HashMap map) {
		
		StringBuffer uriDetails=new StringBuffer();
		Class uriClass = uri.getClass();
		try{
			Method getHost = uriClass.getMethod(hostmethod);
			getHost.setAccessible(true);
			String hostName = (String) getHost.invoke(uri,emptyArgs);
			Method getPort = uriClass.getMethod(portmethod);
			getPort.setAccessible(true);
			int port = (Integer) getPort.invoke(uri,emptyArgs);
			Method getScheme = uriClass.getMethod(schemeMethodName);
			getScheme.setAccessible(true);
			String scheme = (String)  getScheme.invoke(uri,emptyArgs);
			if(port<0){
				uriDetails.append(scheme).append("://").append(hostName);
			}
			else{
				uriDetails.append(scheme).append("://").append(hostName).append(":").append(port);
			}
		}catch(Exception e){
			BtmLoggers.btmLog.error("[TraceUtils - updateHostIpDetails] Exception Occured {} ", e);
		}
		map.put("TFT_KEY", uriDetails.toString());
	}

	/**
	  *Method apacheHttpCommonCallInfo collects the details which is used to get details exit calls for Commons HTTP call.
	  *
	  **/
	public static Map apacheHttpCommonCallInfo(Object request, RequestContext requestCon){
		if(requestCon==null || request==null){
			return null;
		}
		
		Object requestHeaderName=null;
		Object tag=null;
		Object nodeOrderString=null;
		Object isIfParent=null;
		
		HashMap map= new HashMap();
		String externalUrl = defaultValue;
		String httpMethod= defaultValue;
		
		Class clazz=request.getClass();
		
		String guidString =null;
		Method getHttpMethMethod = null;
		StringBuffer tftKey=new StringBuffer();
		boolean eGRUMHeaders=RuntimeFlags.isEnabled();
		try{
			// For this client, getName supplies the HTTP method, and getRequestHeaders returns an
			// array of header objects. The first element's getValue holds the incoming GUID.
			getHttpMethMethod = clazz.getMethod("getName");
			getHttpMethMethod.setAccessible(true);
			httpMethod=(String) getHttpMethMethod.invoke(request,emptyArgs);
			
			Method getUri = clazz.getMethod("getURI");
			getUri.setAccessible(true);
			Object uri = getUri.invoke(request,emptyArgs);
			externalUrl = uri.toString();
			if(eGRUMHeaders){
				updateHostIpDetails(uri, "getHost", "getPort", "getScheme", map);
			}
			
			 Method getReqHeaderMethod = clazz.getMethod("getRequestHeaders", String.class);
			 getReqHeaderMethod.setAccessible(true);
			 Object[] hostHeaders = (Object[]) getReqHeaderMethod.invoke(request,new String("eG-GUID"));
			 if(hostHeaders.length!=0)
			 {
				 requestHeaderName = hostHeaders[0];
				 Method getValue = requestHeaderName.getClass().getMethod("getValue");
				 getValue.setAccessible(true);
				 guidString = (String) getValue.invoke(requestHeaderName,emptyArgs);
			 }
			 // A blank or missing GUID is replaced by a generated one. A null from the generator
			 // returns a map with only EXTURL and METHOD.
			 if(guidString== null || guidString.trim().length()==0){
				 guidString = MetricsReporter.generateGuid();
			 }
			 if(guidString==null){
				map.put("EXTURL", externalUrl);
		        map.put("METHOD", httpMethod);
		        return map;
			 }
		 }catch(Exception e){
			// A reflection failure is only logged, and guidString may still be null. The substring
			// in addEgGuidToRequestHeader then fails inside that method's own catch, so the map
			// ends with EXTURL, METHOD and, if present, the context's node order.
			BtmLoggers.btmLog.error("[TraceUtils - getApacheHttpCommonCallInfo] Exception Occured {} ", e);
		}
		
		addEgGuidToRequestHeader(guidString, request, map, emptyArgs, externalUrl, httpMethod, requestCon, clazz,addRequestHeaderMethod, eGRUMHeaders);

		map.put("EXTURL", externalUrl);
		map.put("METHOD", httpMethod);
		if(!map.containsKey("NODE_ORDER")){
			if(requestCon!=null){
				String nodeorder=requestCon.getNodeOrder();
				if(nodeorder!=null)
					map.put("NODE_ORDER", nodeorder);
			}
		}
		return map;
	}
	
	/**
	  * Method is used to add TAG to HTTP request header. 
	  *
	  **/
	private static void addEgGuidToRequestHeader(String guid_url, Object request, HashMap map,Object emptyArgs[],String externalUrl, String httpMethod, RequestContext requestCon, Class clazz, String headerMethod,boolean eGRUMHeaders) {
		// Uses the same node-order rule as httpCallInfo: no node order yet gives suffix plus '.1',
		// and an existing one has its last dotted number raised. The header goes through the
		// method named by headerMethod, which takes two String parameters. NODE_ORDER is put into
		// the map only after that call succeeds, so its absence tells callers that tagging failed.
		try{
	        String guidString = guid_url.substring(0,guid_url.lastIndexOf("#~#")) ;
	        String guidurl = guid_url.substring(guid_url.lastIndexOf("#~#")+3);
	        
			String nodeOrderString= requestCon.getNodeOrder();
	        if (nodeOrderString==null){
	        	if(guidurl!=null)
	        		requestCon.recordNodeOrder(guidurl+".1", externalUrl);
	        	nodeOrderString=requestCon.getNodeOrder();
	        }
	        else{
		        String p = nodeOrderString.substring(nodeOrderString.lastIndexOf(".")+1);
			    String q = nodeOrderString.substring(0,nodeOrderString.lastIndexOf("."));
		        try{
			        int k=Integer.parseInt(p);
			        k++;
			        nodeOrderString=q+"."+k;
		        }catch(Exception e){
		        	BtmLoggers.btmLog.error("[TraceUtils - addEgGuidToRequestheader] Exception Occured {} ", e);
		        }
	        }
	        
	        try{
		        String header =guidString+"#~#"+nodeOrderString;
		        
				// The header setter is looked up on the passed request class with the (String,
				// String) signature. Choosing addHeader or addRequestHeader is how the two Apache
				// client shapes are told apart.
				Method addReqHeaderMethod = clazz.getMethod(headerMethod,String.class, String.class);
		        addReqHeaderMethod.setAccessible(true);
				addReqHeaderMethod.invoke(request,new String("eG-GUID"),new String(header));
				
		        requestCon.recordNodeOrder(nodeOrderString, externalUrl);
		        map.put("NODE_ORDER",nodeOrderString);
		        BtmLoggers.btmLog.debug(" Added Successfully tag and follow header :{}",header);
	        }catch(Throwable t){
	        	if(t.getMessage().equals("Already connected")){
	        		map.put("CONNECTED", "ALREADY");
	        	}
	        }
		}
		catch(Exception e){
			BtmLoggers.btmLog.error("[TraceUtils - addEgGuidToRequestheader] Exception Occured {}", e);

		}
	}
	
	/**
	  *Method egGuidFromHeader used to get the GUID from the HTTP request header.
	  *
	  **/
	private static String egGuidFromHeader(Object request, String headerName){
		// Takes the first header of the given name from getHeaders. An empty array throws inside
		// the try, and null is returned.
		Class clazz = request.getClass();
		String guidSt = null; 
		
		try{
			Method getHeaders = clazz.getMethod("getHeaders",new Class[]{String.class});
			getHeaders.setAccessible(true);
			Object[] headers=(Object[]) getHeaders.invoke(request,new String(headerName));
			Method getValue = headers[0].getClass().getMethod("getValue");
			getValue.setAccessible(true);
			guidSt=(String) getValue.invoke(headers[0],emptyArgs);
			 
		}catch(Exception e){
			BtmLoggers.btmLog.error(" [TraceUtils - getEgGuidFromHeader] Exception Occured {} ",e);
		}
		return guidSt;
	}
	
	/**
	  * Method axisCallInfo collects details which are used to get details exit calls for web-service call.
	  *
	  **/
	public static HashMap axisCallInfo(Object call)
	{
		HashMap map=new HashMap();
		// QName is loaded through the call's own class loader, so that getLocalPart belongs to the
		// same Class as the operation-name object. A null loader, meaning bootstrap classes, falls
		// back to Class.forName.
		ClassLoader loader=call.getClass().getClassLoader();
		
		Object qname=null;
		Object targetEndpoint="-";
		Object operationName="-";
		Object operationLocalPart="-";
		try{
			Class clazz = call.getClass();
			Method wsTarget = clazz.getMethod("getTargetEndpointAddress");
			wsTarget.setAccessible(true);
			targetEndpoint=wsTarget.invoke(call,emptyArgs);
			// A null endpoint becomes '-' for both TargetUrl and TFT_KEY. The operation name stays
			// '-' when getOperationName returns null or a later step throws.
			if(targetEndpoint == null){
				targetEndpoint=defaultValue;
			}
			if(RuntimeFlags.isEnabled()){
				map.put("TFT_KEY", targetEndpoint);
			}
			Method operationMethod = clazz.getMethod("getOperationName");
			operationMethod.setAccessible(true);
			operationName=operationMethod.invoke(call,emptyArgs);
			if(operationName!=null){
				Class qnameClass=null;
				if(loader!=null)
				{
					qnameClass=loader.loadClass("javax.xml.namespace.QName");
				}else{
					qnameClass=Class.forName("javax.xml.namespace.QName");
				}
				Method local = qnameClass.getMethod("getLocalPart");
				local.setAccessible(true);
				operationLocalPart=local.invoke(operationName,emptyArgs);
				if(operationLocalPart==null){
					operationLocalPart=defaultValue;
				}
			}
		}catch(Exception e){
			BtmLoggers.btmLog.error("[TraceUtils - getAxisCallInfo] Exception Occured {} ", e);
		}
		map.put("OperationName", operationLocalPart.toString());
		map.put("TargetUrl", targetEndpoint.toString());
		BtmLoggers.btmLog.debug(" getAxisCallInfo :{}",map);
		return map;
	}
	
	/** 
	  * Method which collects the Request details 
	  *
	  **/
	public static HashMap requestDetails(Object servletRequest, Object servletResponse) {
		Class clazz ;
		try{
			// Returns null for a null request, for a 404 error-page dispatch, or for a URI caught
			// by an exclusion rule. In other cases a map of request fields is returned, even if it
			// is only partly filled.
			clazz = servletRequest.getClass();
		}catch(Exception e){
			BtmLoggers.btmLog.error("Exception while getting the Class Object using reflection {} ",e);
			return null;
		}
		
		/* CLOVER:OFF */
		Object requestURI = invokeGetterOrDefault(servletRequest, clazz, requestMethodNames[0], defaultValue);
		/* CLOVER:ON */
		
		boolean errorpageRedirect = hasServletAttribute(servletRequest, clazz, TraceUtils.servletErrorStatusCodeAttr);
		// Requests whose status-code attribute is 404 are dropped here, before any exclusion check
		// runs.
		if(errorpageRedirect){
			String threadName = Thread.currentThread().getName()+"."+Thread.currentThread().getId();
			BtmLoggers.btmLog.warn("Status code 404 Found for the URL : {} Thread ID : {} ",requestURI.toString(),threadName);
				return null;
		}
		else{
			// Runs three exclusion passes on the URI: a plain substring test for each excluded
			// character, then pattern matches against the general exclusion list and the
			// key-transaction exclusion list. The first hit returns null. An exception inside
			// these loops is logged, and the request is traced anyway.
			try {
				Iterator iterator = PropsManager.getExcludedChars().iterator();
				String trimmed;
				while (iterator.hasNext()) {
					trimmed = (String) iterator.next();
					if(requestURI.toString().indexOf(trimmed)<=-1){
						// do nothing ..
					} else {
						BtmLoggers.btmLog.debug("Excluded character is found in the Request URI, Hence not tracing this request. URI is : {}  \t Excluded charater is {} ",
								requestURI.toString(),trimmed);
						return null;
					}
				}
				iterator = PropsManager.excludedPatterns.iterator();
				while (iterator.hasNext()) {
					trimmed = (String) iterator.next();
					if(Clock.matches(requestURI.toString(), trimmed)){
						BtmLoggers.btmLog.debug("Excluded pattern from Business Transaction Test is found in the Request URI, Hence not tracing this request. URI is : {} \t Excluded pattern is {} ",
								requestURI.toString(),trimmed);
						return null;
					}
					
				}
				iterator = PropsManager.keyExcludedPatterns.iterator();
				while (iterator.hasNext()) {
					trimmed = (String) iterator.next();
					if(Clock.matches(requestURI.toString(), trimmed)){
						BtmLoggers.btmLog.debug("Excluded pattern from Key Business Transaction Test is found in the Request URI, Hence not tracing this request. URI is : {} \t Excluded pattern is {} ",
								requestURI.toString(),trimmed);
						return null;
					}
					
				}
			} catch (Exception e) {
				BtmLoggers.btmLog.error("Exception while exclude pattern and exclude char check {} ",e);
			}
		}
		Object remoteHost=null;
		Object queryString = null;
		Object sessionId=null;
		Object contextPath=null;
		Object httpMethType=null;
		Object referer=null;
		Map paramMap=null;
		Object rumHeader=null;
		HashMap map=new HashMap();
		try {
			/* CLOVER:OFF */
			
			remoteHost = invokeGetterOrDefault(servletRequest, clazz, requestMethodNames[1], unknownHost);
			queryString = invokeGetterOrDefault(servletRequest, clazz, requestMethodNames[2], defaultValue);
			sessionId = invokeGetterOrDefault(servletRequest, clazz, requestMethodNames[3], defaultValue);
			contextPath = invokeGetterOrDefault(servletRequest, clazz, requestMethodNames[4], defaultValue);
			httpMethType = invokeGetterOrDefault(servletRequest, clazz, requestMethodNames[5], defaultValue);
			// getServletContext is called only for the first request seen on a context path.
			// Whether it returned something other than '-' is cached in contextFlags for
			// isContextPresent.
			if(contextFlags.get(contextPath)==null){
				Object servletContext = invokeGetterOrDefault(servletRequest, clazz, requestMethodNames[6], defaultValue);
				if(servletContext.equals(defaultValue))
					contextFlags.put(contextPath, false);
				else
					contextFlags.put(contextPath, true);
			}
			paramMap= (Map)invokeGetterOrDefault(servletRequest, clazz, requestMethodNames[8], null);

			/* CLOVER:ON */
			Method headerMethod = clazz.getMethod("getHeader", String.class);
			headerMethod.setAccessible(true);
			Object uniqueGUID= headerMethod.invoke(servletRequest,"eG-GUID");
			if(uniqueGUID==null)
				uniqueGUID= headerMethod.invoke(servletRequest,"eg-guid");
			rumHeader = headerMethod.invoke(servletRequest,"EGRUM");
			boolean isLogEnabled=PropsManager.isHttpHeadersEnabled();
			boolean isCookieEnabled=PropsManager.isHttpCookiesEnabled();
			
			// With header and cookie capture both off, only the referer is read. Otherwise HEADERS
			// holds all headers when both are on, all but cookie when only header capture is on,
			// and only cookie and referer when only cookie capture is on. When header names were
			// available, referer is moved out of the table into REFERER.
			if(!isLogEnabled && !isCookieEnabled){
				referer= headerMethod.invoke(servletRequest,"referer");
			}
			else{
				/* CLOVER:OFF */
				Method m  = clazz.getMethod("getHeaderNames");
				m.setAccessible(true);
				Object o = m.invoke(servletRequest,emptyArgs);
				Hashtable headers=new Hashtable();
				if(o!=null){
					Enumeration enumeration=(Enumeration) o;
					if(isLogEnabled && isCookieEnabled)
						while(enumeration.hasMoreElements()){
							String header = (String) enumeration.nextElement();
							headers.put(header, headerMethod.invoke(servletRequest,header));
						}
					else if(isLogEnabled)
							while(enumeration.hasMoreElements()){
								String header = (String) enumeration.nextElement();
								if(header.equalsIgnoreCase("cookie")){
									continue;	
								}
								headers.put(header, headerMethod.invoke(servletRequest,header));
							}
					else{
							while(enumeration.hasMoreElements()){
								String header = (String) enumeration.nextElement();
								if(header.equalsIgnoreCase("cookie") ||
										header.equalsIgnoreCase("referer")){
									headers.put(header, headerMethod.invoke(servletRequest,header));
								}
							}
						}
					referer = headers.remove("referer");
				} 
				/* CLOVER:ON */
				map.put("HEADERS", headers); 
			}
			// The remote-address header and user-agent are copied separately only when full header
			// capture is off; with it on, HEADERS already carries them.
			addRemoteAddressHeaders(isLogEnabled,map, servletRequest);
			if(rumHeader!=null){
				if(rumHeader.toString().equals("isAjax:true"))
				map.put("AJAX", "true");
			}
			// A request that arrives with a GUID echoes this JVM's GUID on the response. An
			// error-page dispatch gets '.E.1' appended, so 'G#~#U.2' becomes 'G#~#U.2.E.1'.
			if(uniqueGUID!=null) {
				addJvmGuidToResponse(servletResponse);
				String ustrGUID = uniqueGUID.toString();
				boolean isErrorPageRedirect = hasServletAttribute(servletRequest, clazz, servletErrorExceptionAttr);
				if(isErrorPageRedirect){
					ustrGUID=ustrGUID+".E.1";
					BtmLoggers.btmLog.debug("Given HTTP Request is ErrorPage Redirect Page, So adding GUID with '.E'  {}",ustrGUID);
				}
				map.put("eG-GUID", ustrGUID); 
			}
			if(referer==null){
				referer=defaultValue;
			}
			StringBuilder threadName=new StringBuilder();
			threadName.append(Thread.currentThread().getName()).append("[").append(Thread.currentThread().getId()).append("]");
			map.put("QUERYSTRING", queryString); 
			map.put("THREAD", threadName.toString()); 
			map.put("SESSIONID", sessionId); 
			map.put("CONTEXT", contextPath.toString()); 
			map.put("REFERER", referer);
			map.put("DEVICE", defaultValue);
			map.put("OS", defaultValue);
			map.put("BROWSER", defaultValue);
			map.put("METHODTYPE", httpMethType);
			// MATCH, and KEY_TRANSACTION when a key transaction matches, are derived from the URI,
			// query string, parameter map and any captured HEADERS table.
			putMatchDetails(requestURI.toString(),map,queryString,paramMap);
			// requestID joins the URI, ' @ ' and the current time in the dd/MM/yy hh:mm:ss a
			// pattern. With seconds resolution, two requests for one URI in the same second share
			// a requestID.
			String timeStamp=dateFormat.format(new Date());
			StringBuilder requestID = new StringBuilder();
			requestID.append(requestURI.toString()).append(" @ ").append(timeStamp);
			map.put("requestID", requestID.toString());
			map.put("Thread_GUID", defaultValue);
			map.put("RequestURI", requestURI.toString()); 
			map.put("remoteHost", remoteHost); 
			
		} catch (SecurityException e) {
			BtmLoggers.btmLog.error("[TraceUtils - requestDetails] SecurityException Occured {}", e);
		} catch (NoSuchMethodException e) {
			BtmLoggers.btmLog.error("[TraceUtils - requestDetails] NoSuchMethodException Occured {}", e);
		} catch(Exception e){
			BtmLoggers.btmLog.error("[TraceUtils - requestDetails] Exception Occured {}", e);			
		}
		BtmLoggers.btmLog.debug("NEW REQUEST FOUND !!! Details =  :{}",map);
		return map;
	}
	
	private static void addRemoteAddressHeaders(boolean isLogEnabled, HashMap map,Object request) {
		
		// The configured header name is put into the map unconditionally. Its value and the
		// user-agent value are fetched only when full header capture is off. The user-agent value
		// is stored under the lowercase key 'user-agent'.
		String headername=PropsManager.getRemoteHeaderAddress();
		if(!isLogEnabled){
			
			Object httpHeaderVal = requestHeaderValue(request,headername);
			if(httpHeaderVal!=null)
				map.put("REMOTE_ADDRESS_HEADER_VALUE",httpHeaderVal);
			
			String userAgent="User-Agent".toLowerCase();
			Object httpUserAgentVal = requestHeaderValue(request,userAgent);
			if(httpUserAgentVal!=null)
				map.put(userAgent,httpUserAgentVal);
			
		}
		map.put("REMOTE_ADDRESS_HEADER_NAME",headername);
		
	}
	/**
	  *	Method which return true if error page is redirect. 
	  *
	  **/
	private static boolean hasServletAttribute(Object servletRequest,Class clazz, String attributeName) {
		// For the status-code attribute, only an Integer equal to 404 counts. For any other
		// attribute, a non-null value counts as present. A failure to call getAttribute yields
		// false.
		boolean isErrorPageRedirect=false;
		String servAtt=requestMethodNames[7];
		Method method;
		try {
			method = clazz.getMethod(servAtt,new Class[]{String.class});
			method.setAccessible(true);
			Object obj = method.invoke(servletRequest,attributeName);
			if(obj!=null) {
				
				if(attributeName.equals(servletErrorStatusCodeAttr)){
					try{
						Integer sc=(Integer) obj;
						if(sc==404){
							isErrorPageRedirect=true;
						}
					}catch(Exception e){
					}
				}else{
						isErrorPageRedirect=true;
				}
			}
		} catch (Exception e) {
			BtmLoggers.btmLog.warn("Exception occured while invoking  {} :  with attribute {} ",servAtt,servletErrorStatusCodeAttr);
			BtmLoggers.btmLog.error("",e);
			isErrorPageRedirect = false;
		}
		return isErrorPageRedirect;
	}
	
	// Calls a public no-arg getter by name. A null result or any failure, a missing method
	// included, returns defaultString instead. With a non-null default, callers can chain calls on
	// the result without null checks.
	private static Object invokeGetterOrDefault(Object object,Class clazz, String methodName,String defaultString){
		Object obj = null;
		Method method = null;
		try{
			method = clazz.getMethod(methodName);
			method.setAccessible(true);
			obj = method.invoke(object,emptyArgs);
			if(obj==null){
				obj = defaultString;
			}
		}catch(Exception exp){
			obj = defaultString;
		}
		return obj;
	}
	
	/**
	  * Method to fetch content type. 
	  *
	  **/
	public static String fetchContentType(Object servletResponse, String url) {
		Class clazz = null;
		Method getContentType = null;
		// A failed lookup returns the empty string. A getter that returns null passes null
		// through.
		String contentType = "";
		try{
			clazz = servletResponse.getClass();
			getContentType = clazz.getMethod("getContentType");
			getContentType.setAccessible(true);
			contentType = (String) getContentType.invoke(servletResponse,emptyArgs);
		}catch(Exception exp){
			BtmLoggers.btmLog.warn("Couldn't find ContentType of the URL : {} {} ",url,exp);
		}
		return contentType;
	}
	
	/**
	  * Method to fetch status code for a URL. 
	  *
	  **/
	public static Object fetchResponseStatus(Object servletResponse) {
		Class clazz = null;
		Method getStatus = null;
		Object stautsCode = null;
		Object obj = null; 
		// Returns the raw getStatus result, or null when it cannot be called.
		try {
			clazz = servletResponse.getClass();
			getStatus = clazz.getMethod("getStatus");
			getStatus.setAccessible(true);
			stautsCode = getStatus.invoke(servletResponse,emptyArgs);
		} catch (SecurityException e) {
			BtmLoggers.btmLog.error("[TraceUtils - responseDetails] SecurityException Occured {} ", e);
		} catch (NoSuchMethodException e) {
			BtmLoggers.btmLog.error("[TraceUtils - responseDetails] NoSuchMethodException Occured {} ", e);
		}catch (Exception e) {
			BtmLoggers.btmLog.error("[TraceUtils - responseDetails] Exception Occured {} ", e);
		}
		return stautsCode;
	}
	
	/**
	  * Method check context path. 
	  *
	  **/
	public static boolean isContextPresent(String contextString) {
		// A context path that requestDetails has never seen has no entry. The resulting
		// NullPointerException is turned into false.
		try{
			return contextFlags.get(contextString).booleanValue();
		}
		catch(NullPointerException exception){
			return false;
		}
	}
	
	
	/**
	  * Method to truncate URI. 
	  *
	  **/
	private static String truncateUri(String pageUri) {
		//Tokenize the uri
		if (pageUri != null) {
			// A URI with no more path segments than the configured maximum keeps its full text,
			// cut before ';jsessionid=' when that marker appears after position 0. A longer URI is
			// rebuilt from its first maximum segments with leading and trailing slashes; with a
			// maximum of 2, '/a/b/c/d' becomes '/a/b/'. The same jsessionid cut then applies.
			StringTokenizer tokenizer = new StringTokenizer(pageUri, "/");
			int tokenCount = tokenizer.countTokens();
			String tokenURI = pageUri;
			if (tokenCount <= PropsManager.getMaxUrlSegments()) {
				int pos = tokenURI.indexOf(";jsessionid=");
				if (pos > 0) {
					tokenURI = tokenURI.substring(0, pos);
				}
			} else {
				StringBuffer uriBuffer = new StringBuffer();
				uriBuffer.append("/");
				for (int i = 0; i < PropsManager.getMaxUrlSegments(); i++) {
					uriBuffer.append(tokenizer.nextToken());
					uriBuffer.append("/");
				}
				tokenURI = uriBuffer.toString();
				int pos = tokenURI.indexOf(";jsessionid=");
				if (pos > 0) {
					tokenURI = tokenURI.substring(0, pos);
				}
			}
			return tokenURI;
		}
		return pageUri;
	}
	
	/**
	  * Method to Jboss EJB calls. 
	  *
	  **/
	public static HashMap jbossEjbDetails(Object ejbContainer, Object invocation, Object cih, RequestContext requestCon){
		HashMap map=new HashMap();
		Method method=null;
		Object invokedMethod=null;
		Object remoteObject=null; 
		try{
			// The host is found by using the invocation handler's receiver context as a key into
			// the container's private channelAssociations map, then reading the channel field of
			// the matching entry. Both keys are set together, and only when the invoked method and
			// the channel are non-null; otherwise the map stays empty.
			Class clazz = invocation.getClass();
			
			method = clazz.getMethod("getInvokedMethod");
			method.setAccessible(true);
			invokedMethod = method.invoke(invocation,emptyArgs);
			
			method = clazz.getMethod("getContextData");
			method.setAccessible(true);
			Object invocationData = method.invoke(invocation,emptyArgs);
			
			clazz = cih.getClass();
			method = clazz.getMethod("getEjbReceiverContext");
			method.setAccessible(true);
			Object receiverContext = method.invoke(cih,emptyArgs);
			
			clazz = ejbContainer.getClass();
			Field field = clazz.getDeclaredField("channelAssociations");
			field.setAccessible(true);
			Object channelAssociations = field.get(ejbContainer);
			
			if(channelAssociations instanceof Map){
				Map map_value = (Map) channelAssociations;
				Object channelAssociation = map_value.get(receiverContext);
				clazz = channelAssociation.getClass();
				field = clazz.getDeclaredField("channel");
				field.setAccessible(true);
				remoteObject = field.get(channelAssociation);
			}
			if(invokedMethod!= null && remoteObject!=null){
				map.put("method", invokedMethod.toString());
				map.put("ejbhost", remoteObject.toString());
			}
			
		}
		catch(Exception e){
			BtmLoggers.btmLog.error("Error occured while getting jboss ejb exit point cut details... {} ",e);
		}
		return map;
	}
	
	/**
	  * Method to weblogic ejb calls. 
	  *
	  **/
	public static HashMap weblogicEjbDetails(Object ejbObject, Object ejbDescription,RequestContext requestCon) {
		HashMap map=null;
		Class clazz=null;
		Object udo=null;
		Object address=null;
		Object port=null;
		Object protoc=null;
		Object remoteAdd=null;
		clazz = ejbObject.getClass();
		String typeName=clazz.getName();
		if(typeName.equals("weblogic.rmi.internal.BasicRemoteRef")||typeName.equals("weblogic.rmi.internal.activation.ActivatableRemoteRef")
				|| typeName.equals("weblogic.rmi.cluster.ClusterableRemoteRef")){
			try{
				map=new HashMap();
				Method containerChannel = clazz.getMethod("getChannel");
				containerChannel.setAccessible(true);
				udo = containerChannel.invoke(ejbObject,emptyArgs);
				clazz=udo.getClass();
				Method remoteAddress = clazz.getMethod("getInetAddress");
				remoteAddress.setAccessible(true);
				address=remoteAddress.invoke(udo,emptyArgs);
				Method remotePort = clazz.getMethod("getPublicPort");
				remotePort.setAccessible(true);
				port=remotePort.invoke(udo,emptyArgs);
				Method URLPrefix = clazz.getMethod("getProtocolPrefix");
				URLPrefix.setAccessible(true);
				protoc=URLPrefix.invoke(udo,emptyArgs);
				Method getHostAddress = address.getClass().getMethod("getHostAddress");
				getHostAddress.setAccessible(true);
				remoteAdd=getHostAddress.invoke(address,emptyArgs);
			}catch(Exception e){
				BtmLoggers.btmLog.error("Error occured while getting weblogic ejb exit point cut details... {} ",e);
			}
		
			if(protoc!=null && remoteAdd!=null && port!=null){
				map.put("method", ejbDescription.toString());
				map.put("ejbhost", protoc+"://"+remoteAdd+":"+port);
			}
			else if(udo!=null){
				map.put("method", ejbDescription.toString());
				map.put("ejbhost", udo.toString());
			}
		}
		return map;
	}
	
	/**
	  * Method to websphere ejb calls. 
	  *
	  **/
	public static HashMap websphereEjbDetails(Object ejbObject, Object invocation, RequestContext requestCon) {
		HashMap map = new HashMap();
		Class clazz = null;
		Object methodName = null;
		Object remoteObject = null;
		Object targetMethod = null;
		Object udo=null;
		Object ejbAddress = null;
		Method method = null;
		try {
			clazz = invocation.getClass();
			method = clazz.getMethod("target");
			method.setAccessible(true);
			targetMethod = method.invoke(invocation, emptyArgs);

			method = clazz.getMethod("operation");
			method.setAccessible(true);
			methodName = method.invoke(invocation, emptyArgs);

			method = clazz.getMethod("getConnectionData");
			method.setAccessible(true);
			remoteObject = method.invoke(invocation, emptyArgs);

			clazz = remoteObject.getClass();
			method = clazz.getMethod("getRemoteHost");
			method.setAccessible(true);
			Object rmthost = method.invoke(remoteObject, emptyArgs);
			// The remote host name is resolved to its numeric address, so ejbhost has the form
			// '//' + address + ':' + port. method is the target's class name, a dot, the operation
			// and '()'.
			rmthost = InetAddress.getByName(rmthost.toString());
			rmthost = ((InetAddress) rmthost).getHostAddress();

			method = clazz.getMethod("getRemotePort");
			method.setAccessible(true);
			Object rmtport = method.invoke(remoteObject, emptyArgs);

			if (targetMethod != null && methodName != null && rmthost != null) {
				ejbAddress = new String("//" + rmthost + ":" + rmtport);
				map.put("ejbhost", ejbAddress);
				map.put("method", targetMethod.getClass().getName().toString()+"."+methodName.toString()+"()");
			}

		} catch (Exception e) {
			BtmLoggers.btmLog.error("Error occured while getting websphere ejb exit point cut details.. {} ",e);
		}
		return map;
	}

	/**
	  * Method to compute the next node order and record it against the given url. 
	  *
	  **/
	private static String nextNodeOrder(RequestContext requestCon, String guidurl){
		// Uses the same rule as the HTTP paths, but the seed for a first node order is the text
		// after '#~#' in the context's own GUID. For GUID 'G#~#U' and no node order, 'U.1' is
		// recorded; a current 'U.1' becomes 'U.2'. The new value is recorded against guidurl,
		// which callers here pass as a listener name.
		String guidString= requestCon.getGuid();
        String guidurl_temp = guidString.substring(guidString.lastIndexOf("#~#")+3);
		
		String nodeOrderString = requestCon.getNodeOrder();
		if (nodeOrderString!=null && nodeOrderString.length()>0){
        	String p = nodeOrderString.substring(nodeOrderString.lastIndexOf(".")+1);
        	String q = nodeOrderString.substring(0,nodeOrderString.lastIndexOf("."));
        	try{
	        	int k=Integer.parseInt(p);
	        	k++;
	        	nodeOrderString=q+"."+k;
	        	requestCon.recordNodeOrder(nodeOrderString, guidurl);
        	}catch(Exception e){
        		BtmLoggers.btmLog.error("[TraceUtils.nodeOrderAndExtraDetails] Exception Occured {} ", e);
        	}
        }
        else{
        	if(guidurl_temp!=null)
        		requestCon.recordNodeOrder(guidurl_temp+".1", guidurl);
	        
        	nodeOrderString=requestCon.getNodeOrder();
        }
		return nodeOrderString;
	}
	
	/**
	  * Method to add tag details. 
	  *
	  **/
	public static final String addGuidToJmsMessage(Object jmsMessage, RequestContext requestCon,String name,String destName,String beanType){
		Method setProperty=null;
		Class clazz=null;
		String listener="";
		try{
			// The setter is looked up on the message's superclass and invoked on the message
			// itself. The property value is guid#~#nodeOrder followed by listener, name,
			// destination and bean type, joined with '^@^'. On success the new node order is
			// returned; any failure returns null.
			clazz=jmsMessage.getClass().getSuperclass();
			String guidString=requestCon.getGuid();
			String guidurl=guidString.substring(0,guidString.lastIndexOf("#~#")) ;
			
			listener="Async_Listener_"+destName;
			String tag;
			
			String nodeOrderString = nextNodeOrder(requestCon, listener);
			
			try{
				String temp=guidurl+"#~#"+nodeOrderString;
				StringBuilder sb = new StringBuilder();
				sb.append(temp).append("^@^");
				sb.append(listener).append("^@^");
				sb.append(name).append("^@^");
				sb.append(destName).append("^@^");
				sb.append(beanType);
				tag=sb.toString();
				
				setProperty=clazz.getMethod("setStringProperty",new Class[]{String.class,String.class});
				setProperty.setAccessible(true);
				setProperty.invoke(jmsMessage,new Object[]{"eGGUID",tag});
				BtmLoggers.btmLog.debug("Added Successfully GUID details to the JMS message property {}", tag);
				listener=nodeOrderString;
			}catch(Exception exception){
				BtmLoggers.btmLog.warn("Exception occured while adding GUID details to JMS Message {} ",exception);
				listener=null;
			}
		}catch(Exception exception){
			listener=null;
			BtmLoggers.btmLog.warn("Exception occured while adding GUID details to JMS Message {} ",exception);
		}
		return listener;
	}
	
	private static String jmsTagFromMessage(Object jmsMessage){
		String tag=null;
		Method getProperty = null;
		// Reads the property written by addGuidToJmsMessage, using the same superclass lookup.
		// Returns null when the lookup fails.
		Class clazz = jmsMessage.getClass().getSuperclass();
		
		try{
			//getting tag from message
			getProperty = clazz.getMethod("getStringProperty",new Class[]{String.class});
			getProperty.setAccessible(true);
			tag = (String) getProperty.invoke(jmsMessage,new Object[]{new String("eGGUID")});
			BtmLoggers.btmLog.debug("Successfully fetched JMS tag from the JMS message : {} ", tag);
		}catch(Exception exception){
			BtmLoggers.btmLog.error("Exception Occured while fetching JMS tag from the JMS message {}",exception);
		}
		
		return tag;
	}
	
	/**
	  * Method to collects JMS entry details. 
	  *
	  **/
	public static HashMap jmsEntryDetails(Object jmsObjectsender, Object jmsMessage){
		String tag = jmsTagFromMessage(jmsMessage);
		HashMap map=new HashMap();
		BtmLoggers.btmLog.debug("JMS Entry  - JMS tag details : {}", tag);
		if(tag!=null){
			// StringTokenizer treats '^' and '@' each as a delimiter character and skips empty
			// tokens. The tag therefore yields the five fields written by addGuidToJmsMessage only
			// while none of them contains those characters or is empty.
			StringTokenizer st = new StringTokenizer(tag, "^@^");
			putJmsDetails(map, st.nextToken(), st.nextToken(), st.nextToken(), st.nextToken(), st.nextToken());
		}else{
			try{
				// Without a tag, the message starts a new trace. The match key is
				// 'Async_Listener_' plus the destination text, the provider is 'ActiveMQ' only
				// when the message class name contains 'activemq', and no GUID is set.
				Object dest=invokeGetterOrDefault(jmsMessage, jmsMessage.getClass(),"getJMSDestination",defaultValue);
				BtmLoggers.btmLog.info("JMS Entry  - JMS tag details not found for Destination : {} ", dest);
				String queueType=jmsDestinationType(dest);
				String destination = dest.toString();
				String match="Async_Listener_" + destination;
				String provider = jmsMessage.getClass().getName();
				if(provider != null && provider.indexOf("activemq") >= 0){
					provider = "ActiveMQ";
				}else{
					provider = defaultValue;
				}
				putJmsDetails(map, null, match, provider, destination, queueType);
			}catch(Exception exception){
				BtmLoggers.btmLog.error(" Exception Occured while retrieving JMS destination {} ",exception);
			}
		}
		return map;
	}

	private static final String jmsDestinationType(Object destinationObj){
		String queueType="CONSUMER";
		
		// javax.jms.Topic is loaded through the destination's own class loader, so isInstance
		// compares against the Class that provider uses. Any other destination, or a failed load,
		// stays CONSUMER.
		if(destinationObj!=null){
			ClassLoader loader=destinationObj.getClass().getClassLoader();
			Class  destination=null;
			try{
				if(loader.loadClass("javax.jms.Topic").isInstance(destinationObj)){
					queueType="SUBSCRIBER";
				}
			}
			catch(Throwable t){
				BtmLoggers.btmLog.error(" Exception occured while finding JMS Type for the Destination Obj {} - {}",destinationObj,t);
			}
		}
		return queueType;
	}
	
	private static void putJmsDetails(HashMap map, String eGTag, String match, String provider,String destination, String queueType) {
		String tag = null;
		// The incoming tag is extended with this agent's node id, so 'G#~#U.2' with node id 3
		// becomes 'G#~#U.2.3'. requestID carries no URI, only ' -  @ ' and the time.
		if(eGTag!=null){
			tag=eGTag+"."+AgentConfig.getNodeId();
			map.put("eG-GUID",tag);
		}
		String threadName=Thread.currentThread().getName()+"["+Thread.currentThread().getId()+"]";
		Date d = new Date();
		String timeStamp=dateFormat.format(d);
		map.put("requestID", " -  @ "+ timeStamp);
		map.put("THREAD", threadName);
		map.put("RequestURI", match);
		map.put("JMS-PROVIDER", provider);
		map.put("JMS-QUEUE", destination);
		map.put("TYPE", queueType);
		map.put("MATCH", match);
		putDefaultRequestFields(map, "JMS_ENTRY");
	}
	
	/**
	  * Method to collect Mule JMS details. 
	  *
	  **/
	public static final String[] muleJmsDetails(Object dispatcher, Object endpoint,RequestContext requestCon) {
		
		try{
			Method method = endpoint.getClass().getMethod("getConnection");
			method.setAccessible(true);
			Object connection=method.invoke(endpoint,emptyArgs);
			// The provider name is cached per connection on the RequestContext. A cached '-'
			// triggers a metadata lookup, and a usable name is stored back. A null or '-' result
			// ends the call with null and skips the destination lookup.
			String provider=requestCon.getConnectionKey(connection);
			if(provider!=null && provider.equals(defaultValue)){
				provider=jmsProviderName(connection);
			}
			if(provider!=null && !provider.equals(defaultValue))
				requestCon.setConnectionKey(connection, provider);
			else
				return null;
			Method mno = dispatcher.getClass().getMethod("getDestination");
			mno.setAccessible(true);
			Object destination=mno.invoke(dispatcher,emptyArgs);
			
			// The dispatcher, not the connection, supplies the class loader for the JMS type
			// checks. The resulting triple is cached per dispatcher on the context.
			String[] values=jmsDestinationDetails(dispatcher, destination, provider, true);
			requestCon.setDestinationDetails(dispatcher,values);
			return values;
			
		} catch(Exception e){
			BtmLoggers.btmLog.warn("Exception occured in the method getMuleJMSDetails {} ",e);
		}
		return null;
	}

	public static final String jmsProviderName(Object connection){
		String provider=defaultValue;
		if(connection!=null){
			try{
				// Goes through getMetaData and then getJMSProviderName. A failure at either step
				// yields '-' through invokeGetterOrDefault, which muleJmsDetails treats as no
				// provider.
				Object jmsMetaData = invokeGetterOrDefault(connection, connection.getClass(),"getMetaData",defaultValue);
				Object jmsProvider = invokeGetterOrDefault(jmsMetaData, jmsMetaData.getClass(),"getJMSProviderName",defaultValue);
				if(jmsProvider!=null){
					provider=jmsProvider.toString();
				}
				
			}catch(Exception e){
				BtmLoggers.btmLog.error(" Exception occured while getting details from JMS connection object {} ",e);
			}
		}
		return provider;
	}
	
	public static final String[] jmsDestinationDetails(Object connection, Object destination,String provider,boolean isProducer) {
		
		// The JMS interfaces are loaded through the passed object's class loader, so the checks
		// match the Class objects visible to that provider.
		ClassLoader loader=connection.getClass().getClassLoader();
		String eIP=defaultValue;
		String type=defaultValue;
		Class  destinations=null;
		String temp="";
		String queueName;
		if(destination==null){
			queueName =defaultValue;
		}else{
			queueName=destination.toString();
		}
		
		Object hostip=null;
		Object tHost=null;
		Object tIP=null;
		try{
			// Queues map to PRODUCER or CONSUMER and topics to PUBLISHER or SUBSCRIBER, depending
			// on isProducer. Temporary destinations have their names replaced by TEMP-QUEUE or
			// TEMP-TOPIC. Anything else, or a class-loading failure, keeps type '-'. The result is
			// {queueName, type, provider}.
			if(loader.loadClass("javax.jms.Queue").isInstance(destination)){
				type=isProducer?"PRODUCER":"CONSUMER";
				if(loader.loadClass("javax.jms.TemporaryQueue").isInstance(destination)){
					queueName="TEMP-QUEUE";
				}
			}
			else if(loader.loadClass("javax.jms.Topic").isInstance(destination)){
				type=isProducer?"PUBLISHER":"SUBSCRIBER";
				if(loader.loadClass("javax.jms.TemporaryTopic").isInstance(destination)){
					queueName="TEMP-TOPIC";
				}
			}
		}
		catch(Throwable t){
			BtmLoggers.btmLog.error(" Exception occured while finding JMS Type {} ",t);
		}
		return new String[]{queueName,type, provider};
	}
	
	private static void putDefaultRequestFields(Map requestDetails,String requestType){
		// JMS entries have no HTTP request, so query string, method, remote host and context are
		// also set to '-' for them. Other request types fill those fields themselves before
		// calling this.
		if("JMS_ENTRY".equals(requestType)){
			requestDetails.put("QUERYSTRING", defaultValue);
			requestDetails.put("METHODTYPE", defaultValue);
			requestDetails.put("remoteHost", defaultValue); 
			requestDetails.put("CONTEXT", defaultValue);
		}
		requestDetails.put("SESSIONID", defaultValue);
		requestDetails.put("REFERER", defaultValue);
		requestDetails.put("DEVICE", defaultValue);
		requestDetails.put("OS", defaultValue);
		requestDetails.put("BROWSER", defaultValue);
	}
	
	/**
	  * Method to collect the mule  details. 
	  *
	  **/
	public static HashMap muleRequestDetails(Object event) {
		
		Class clazz = event.getClass();
		
		HashMap requestDetails=new HashMap();
		try{
			Method method = clazz.getMethod("getMessage");
			method.setAccessible(true);
			Object message = method.invoke(event,emptyArgs);
			method = message.getClass().getMethod("getInboundProperty",new Class[]{String.class});
			method.setAccessible(true);
			
			// Each field comes from an inbound message property, looked up through one
			// getInboundProperty method handle. A property that is not set comes back as whatever
			// that getter returns for a missing key.
			final Object guidString = method.invoke(message,new String("eG-GUID"));
			final Object context = method.invoke(message,new String("http.context.path"));
			final Object httpMethod = method.invoke(message,new String("http.method"));
			final Object remoteHost = method.invoke(message,new String("MULE_REMOTE_CLIENT_ADDRESS"));
			final Object queryString = method.invoke(message,new String("http.query.string"));
			final Object queryParams = method.invoke(message,new String("http.query.params"));
			final Object requestPath = method.invoke(message,new String("http.request.path"));
			
			boolean isLogEnabled=PropsManager.isHttpHeadersEnabled();
			if(isLogEnabled) {
				final Object headerMap = method.invoke(message,new String("http.headers"));
				requestDetails.put("HEADERS", headerMap==null?defaultValue:(HashMap)headerMap);
			}
			
			final String params = queryParams==null?defaultValue:queryParams.toString();
			
			if(guidString!=null){
				requestDetails.put("eG-GUID", guidString);
			}
			
			requestDetails.put("CONTEXT", context);
			requestDetails.put("METHODTYPE", httpMethod);
			requestDetails.put("remoteHost", remoteHost);
			// For POST, the query-params property fills QUERYSTRING; otherwise the raw query
			// string is used. A null HTTP method or request path throws here, which makes the
			// whole result null.
			requestDetails.put("QUERYSTRING", httpMethod.equals("POST")?params:queryString);
			
			String threadname = new StringBuilder(Thread.currentThread().getName()).append("[").append(Thread.currentThread().getId()).append("]").toString();
			String requestUri = requestPath.toString();
			Date d = new Date();
			
			StringBuilder requId = new StringBuilder();
			requId.append(requestUri).append(" @ ").append(dateFormat.format(d));
			requestDetails.put("requestID", requId.toString());
			requestDetails.put("RequestURI", requestUri);
			requestDetails.put("THREAD", threadname); 
			
			putMatchDetails(requestUri, requestDetails,queryString,null);
			putDefaultRequestFields(requestDetails, "MULE");
			
			BtmLoggers.btmLog.debug("NEW MULE REQUEST FOUND !!! Details =  : {} ",requestDetails);
		} catch(Exception exp){
			// Any failure throws away the partly built map and returns null, which differs from
			// requestDetails.
			BtmLoggers.btmLog.error("Exception occured when collecting details from MULE Request {} ", exp);
			requestDetails = null;
		}
		return requestDetails;
	}
	
	
	
	private static void putMatchDetails( String requestURI, HashMap map, Object queryString, Map paramMap) {
		// Key transactions are tried first: each configured pattern is matched against
		// 'uri?query', and the first match stores the key-transaction match and sets
		// KEY_TRANSACTION. Without a match, the general matcher sets MATCH, falling back to
		// truncateUri when it returns null or empty. The HEADERS entry is cast to Hashtable, so it
		// must be one or be absent.
		boolean isKeyTrans = PropsManager.keyTransactions.size()>0?true:false;
		boolean keyTrans=false;
		
		Hashtable hashtable=(Hashtable) map.get("HEADERS");
		if(isKeyTrans) {
			Enumeration enumeration = PropsManager.keyTransactions.keys();
			Object object;
			while( enumeration.hasMoreElements()){//Enumereate via all the URIs of Key Business Transactions.
				object = enumeration.nextElement();
				// Format of the URL to check is - /pageUri?queryString , as defined - configUrl ;  
				keyTrans = Clock.matches(requestURI+"?"+queryString, PropsManager.keyTransactions.get(object));
				if(keyTrans) {
					map.put("MATCH",TransactionMatcher.matchKeyTransaction(requestURI,queryString.toString(),paramMap,hashtable, (String)object));
					break;
				}
			}
		}
		
		if(keyTrans){
			map.put("KEY_TRANSACTION", "TRUE" );
		}else {
			String match=TransactionMatcher.matchTransaction(requestURI,queryString.toString(),paramMap,hashtable);
			if(match==null || match.length()==0){
				match=truncateUri(requestURI);
			}
			map.put("MATCH",match);
		}
	}
	
	public static String emailServerAddress(Object store){
		// Returns the store's URLName as text, or null when it cannot be read.
		Class clazz = store.getClass();
		
		try{
			Method getURLName = clazz.getMethod("getURLName");
			getURLName.setAccessible(true);
			Object obj = getURLName.invoke(store,emptyArgs);
			return obj.toString();
		}catch(Exception exp){
			BtmLoggers.btmLog.error("Exception Occured in [TraceUtils.getEmailServerAddress] {} ", exp);
			return null;
		}
	}
	
	/**
	 *	  Return the full stack trace of the throwable.
	 * 
	 */
	public static String fullStackTrace(Throwable throwable) {
		// A MissingClassError raised while formatting is turned into null instead of propagating.
		try{
			return formatStackTrace( throwable,  -1);
		}
		catch(MissingClassError exception){
			return null;
		}
	}
	
	
	/**
	 *	 Return a truncated stack trace. 
	 *   This always add the first maxTraceLines lines of the stack trace details. 
	 */
	public static String truncatedStackTrace(Throwable throwable) {
		try{
			return formatStackTrace( throwable,  maxTraceLines);
		}
		catch(MissingClassError exception){
			return null;
		}
	}
	
	// maxLines = -1 will return the full stack trace.
	public static String formatStackTrace(Throwable throwable, int maxLines) {
		// The trace is printed to a string, trimmed and split on newlines, and blank tokens are
		// skipped without being counted. A maxLines below 1 or above the token count is clamped to
		// the token count. A 30-line trace with maxLines 10 keeps 10 lines, while maxLines 0
		// behaves like -1.
		StringWriter sw = new StringWriter();
		throwable.printStackTrace(new PrintWriter(sw));
		StringBuilder finalStrBuilder = new StringBuilder();
		String result = sw.toString().trim();
		StringTokenizer st = new StringTokenizer(result, "\n");
		StringBuilder tempStr = new StringBuilder();
		
		int tokenCount = st.countTokens();
		if(maxLines<1 || maxLines >tokenCount) {
			maxLines = tokenCount;
		}
		// Lines containing "..." (such as "... 5 more") are skipped and not counted. The loop runs
		// until the counter reaches zero, so at most maxLines lines are kept. Each kept line is
		// trimmed and followed by traceLineSeparator, so the result ends with "?^?".
		while (st.hasMoreTokens() && maxLines >0) {
			String tempString = st.nextToken();
			if(tempString.indexOf("...")>-1){
				// Ignore
			} else if(tempString.length() >0){
				tempStr.append(tempString.trim());
				tempStr.append(traceLineSeparator);
				maxLines--;
			}
		}
		finalStrBuilder.append(tempStr);
		return finalStrBuilder.toString();
	}
	
	public static String[] redisHostPortDetails(Object jedisObject, RequestContext requestCon){
		String[]  hostPortDetails = null;
		Class clazz = jedisObject.getClass();
		try{
			Method methodGetHost = clazz.getMethod("getHost");
			methodGetHost.setAccessible(true);
			Object hostName = methodGetHost.invoke(jedisObject,emptyArgs);
			Method methodGetPort = clazz.getMethod("getPort");
			methodGetPort.setAccessible(true);
			Object port = methodGetPort.invoke(jedisObject,emptyArgs);
			// Returns {host, port} and caches it per client object on the RequestContext. On
			// failure null is returned and nothing is cached.
			hostPortDetails = new String[2];
			hostPortDetails[0] = hostName.toString();
			hostPortDetails[1] = port.toString();
			
			requestCon.setHostPortDetails(jedisObject,hostPortDetails);
		}catch(Exception exception){
			BtmLoggers.btmLog.error("Exception Occured in [TraceUtils.getRedisHostPortDetails] {} ",exception);
		}
		return hostPortDetails;
	}
	
	public static void updateRedisDetails(Object jedisObject, String[] hostPort , String commandName,RequestContext requestCon){
		Class clazz = jedisObject.getClass();
		try{
			// Expects hostPort as built by redisHostPortDetails. It combines that pair with the
			// current database index from getDB and the command name into one RedisDetails stored
			// on the context.
			Method currentDbMethod = clazz.getMethod("getDB");
			currentDbMethod.setAccessible(true);
			Object currentDb = currentDbMethod.invoke(jedisObject,emptyArgs);
			
			RedisDetails rd = new RedisDetails(hostPort[0],hostPort[1], currentDb.toString(), commandName);
			requestCon.setRedisDetails(rd);
		}catch(Exception exception){
			BtmLoggers.btmLog.error("Exception Occured in [TraceUtils.updateRedisDetails] {} ",exception);
		}
	}
	
	/**
	 *
	 * Starts - Mongo DB specific methods ...
	 * 
	 */

	public static String[] mongoHostPortDetails(Object dbObject,RequestContext requestCon){
		String[]  hostPortDetails = null;
		Class clazz = dbObject.getClass();
		try{
			// Follows getDB, getMongo and getAddress. The one-element array holds the address text
			// and is cached per collection object.
			Method methodGetHost = clazz.getMethod("getDB");
			methodGetHost.setAccessible(true);
			Object dbObj = methodGetHost.invoke(dbObject,emptyArgs);
			Method methodGetMongo = dbObj.getClass().getMethod("getMongo");
			methodGetMongo.setAccessible(true);
			Object mongoObj = methodGetMongo.invoke(dbObj,emptyArgs);
			Method methodGetAddress = mongoObj.getClass().getMethod("getAddress");
			methodGetAddress.setAccessible(true);
			Object address = methodGetAddress.invoke(mongoObj,emptyArgs);
			hostPortDetails = new String[1];
			hostPortDetails[0] = address.toString();
			
			requestCon.setHostPortDetails(dbObject,hostPortDetails);
		}catch(Exception exception){
			BtmLoggers.btmLog.error("Exception Occured in [TraceUtils.getMongoHostPortDetails] ",exception);
		}
		return hostPortDetails;
	}
	
	/**
	 * 
	 * Method gets Mongo DB details from the arguments.
	 * 
	 */
	public static Map mongoDbDetails(Object dbCollectionObject, Object objectJson, String[] hostPort,String methodName){
		String  queryString = defaultValue;
		Class clazz = dbCollectionObject.getClass();
		String dbName = defaultValue;
		String tableName = defaultValue;
		Map map = new HashMap();
		try{
			Method getFullNameMethod = clazz.getMethod("getFullName");
			getFullNameMethod.setAccessible(true);
			String dbNameString = (String) getFullNameMethod.invoke(dbCollectionObject,emptyArgs);
			// getFullName is split at the first dot: 'shop.orders.archive' gives database 'shop'
			// and table 'orders.archive'. Without a dot, both stay '-'.
			int firstIndex = dbNameString.indexOf(".");
			if(firstIndex>-1){
				dbName = dbNameString.substring(0, firstIndex);
				tableName = dbNameString.substring(firstIndex+1);
			}
			if(objectJson != null){
				clazz = objectJson.getClass();
				String jsonClassName = clazz.getName();
				// Only BasicDBObject, String and the Arrays.asList list type are rendered. Other
				// argument types leave the query as '-'.
				if(jsonClassName.equals("com.mongodb.BasicDBObject")){
					Method methodToJson = clazz.getMethod("toJson");
					methodToJson.setAccessible(true);
					queryString = (String) methodToJson.invoke(objectJson,emptyArgs);
				} else if(jsonClassName.equals("java.lang.String") || jsonClassName.equals("java.util.Arrays$ArrayList")){
					Method methodToString = clazz.getMethod("toString");
					methodToString.setAccessible(true);
					queryString = (String) methodToString.invoke(objectJson,emptyArgs);
				}
				int maximumNumberOfCharactersInAQuery = PropsManager.getMaxMongoQueryLength();
				// Long queries are cut to the configured maximum, '...' included. With a maximum
				// of 10, a 15-character query keeps its first 7 characters plus '...'.
				if(queryString.length()>maximumNumberOfCharactersInAQuery){
					queryString = queryString.substring(0, (maximumNumberOfCharactersInAQuery-3)) + "...";
				}
			
			}
			map.put("mongoServerDetails", hostPort[0]);
			map.put("mongoDBName",dbName);
			map.put("mongoTableName", tableName);
			map.put("mongoMethodName", methodName);
			map.put("mongoQuery", queryString);
		} catch(Exception exception){
			// Any failure, for example a null hostPort, returns null rather than a partial map.
			BtmLoggers.btmLog.error("Exception Occured in [TraceUtils.getMongoDBDetails] {} ",exception);
			map = null;
		}
		return map;
	}
	/**
	 * 
	 *  End - Mongo DB specific methods ...
	 * 
	 */
	
	/**
	 * 
	 *  Start - LDAP Specific methods
	 * 
	 */
	public static String ldapHostNameFromContext(Object dirContext){
		Object url = null;
		String value = null;
		try{
			Class clazz = dirContext.getClass();
			// Reads the private homeCtx field and asks it for getURL. A missing field, a null
			// homeCtx or a failed call yields '-'.
			Field field = clazz.getDeclaredField("homeCtx");
			field.setAccessible(true);
			Object homeCtx = field.get(dirContext);
			if(homeCtx!=null){
				Class clazzHomeCtx = homeCtx.getClass();
				try{
					Method methodGetUrl = clazzHomeCtx.getMethod("getURL");
					methodGetUrl.setAccessible(true);
					url = methodGetUrl.invoke(homeCtx,emptyArgs);
					BtmLoggers.btmLog.debug("TraceUtils.ldapNamingEnumerationURL()  ====> {} ",url);
				} catch(Exception exception){
					BtmLoggers.btmLog.error("Exception occured while getting LDAP HostName by invoking getURL method {} ",exception);
				}
			}
		}catch(Exception exception){
			BtmLoggers.btmLog.error("Exception occured while getting LDAP HostName from the ldapNamingEnumerationURL {} ",exception);
		}
		
		if(url==null) url = defaultValue;
		return url.toString();
	}
	
	public static String ldapClientUrl(Object ldapClient){
		Class clazz = ldapClient.getClass();
		StringBuilder url = new StringBuilder();
		try{
			// Builds 'host:port' from the client's private conn object. An empty string means the
			// host or the port was unavailable.
			Field fldConn = clazz.getDeclaredField("conn");
			fldConn.setAccessible(true);
			Object conn = fldConn.get(ldapClient);
			clazz = conn.getClass();
			
			Field fldHost = clazz.getDeclaredField("host");
			fldHost.setAccessible(true);
			Object host = fldHost.get(conn);
			if(host!=null){
				Field fldPort = clazz.getDeclaredField("port");
				fldPort.setAccessible(true);
				Object port = fldPort.get(conn);
				if(port!=null){
					url.append(host).append(":").append(port);
				}
			}
		}catch(Exception exp){
			BtmLoggers.btmLog.error("Exception occured while getting LDAP HostName from the ldapClientURL {} ",exp);
		}
		BtmLoggers.btmLog.debug("LDAP HostName from the ldapClientURL() : {} ", url);
		return url.toString();
	}
	
	
	public static String  initialLdapContextUrl(Object ldapContext, RequestContext requestCon){
		
		// URLs are cached per context on the RequestContext, including a '-' result, so reflection
		// runs once per context object. The URL is the provider-URL entry of the context's
		// environment.
		String url = requestCon.getLdapUrl(ldapContext);
		if(url!=null) {
			BtmLoggers.btmLog.debug("LDAP HostName from the initialLdapContextURL() : {}" ,url);
			return url;
		}
		Object tempEnvObject = null;
		try{
			Class clazz = ldapContext.getClass();
			Method envObject = clazz.getMethod("getEnvironment");
			envObject.setAccessible(true);
			Object env= envObject.invoke(ldapContext,emptyArgs);
			if(env != null){
				Hashtable hashTable = (Hashtable) env;
				url = hashTable.get("java.naming.provider.url").toString();
			}else{
				BtmLoggers.btmLog.error("LDAP Details provided by getEnvironment is null");
			}
		}catch(Exception exp){
			BtmLoggers.btmLog.error("Exception Occured in [TraceUtils.initialLdapContextURL] {}" , exp);
		}
		if(url==null) url = defaultValue;
		requestCon.setLdapUrl(ldapContext, url);
		BtmLoggers.btmLog.debug("LDAP HostName from the initialLdapContextURL() : {}", url);
		return url;
	}
	
	/**
	 * 
	 *  End - LDAP Specific methods
	 */
	
	public static void updateSessionId(Object servletRequest, MethodInfo properties, String guid, String url ){
		
		Class clazz;
		Method method = null;
		Object httpSessionObject = null;
		Object sessionId = null;
		try{
			clazz = servletRequest.getClass();
			// getSession(false) returns null instead of creating a session when none exists. The
			// session id is written into the method's property map only when both a session and
			// that map exist.
			method = clazz.getMethod("getSession", new Class[]{boolean.class});
			method.setAccessible(true);
			httpSessionObject = method.invoke(servletRequest, false);
			if(httpSessionObject!=null){
				clazz = httpSessionObject.getClass();
				method = clazz.getMethod("getId");
				method.setAccessible(true);
				sessionId = method.invoke(httpSessionObject,emptyArgs);
				if(sessionId!=null && properties.getProperties()!=null){
					properties.getProperties().put("SESSIONID", sessionId);
					BtmLoggers.btmLog.info("[updateSessionID] is updated : {}  for the GUID : {} URL : {} ",sessionId,guid,url);
				}
			}
		}catch(Exception exception){
			BtmLoggers.btmLog.error("Exception in the method updateSessionID {} " ,exception);
		}
	}
	
	public static String currentTimestamp(){
		try{
			// Uses the shared formatter. A MissingClassError becomes null.
			return dateFormat.format(new Date());
		}
		catch(MissingClassError exception){
			return null;
		}
	}
	
	private static void addJvmGuidToResponse(Object servletResponse) {
		try{
			// Puts this JVM's component GUID into the UNIQUE_JVM_GUID response header. That is the
			// header name updateJvmGuidFromConnection and fetchJvmGuidFromApacheHeader read from
			// HTTP responses.
			if(servletResponse != null) {
				Class clazz = servletResponse.getClass();
				Method method= clazz.getMethod("setHeader",String.class,String.class);
				method.setAccessible(true);
				method.invoke(servletResponse,"UNIQUE_JVM_GUID",PropsManager.getComponentGuid() );
				BtmLoggers.btmLog.info("Successfully added JVM GUID into Response Header for TFT");
			} else {
				BtmLoggers.btmLog.warn("ServletResponse Object is null. So not adding JVM GUID to Response Header.");
			}
		}catch(Exception e){
			BtmLoggers.btmLog.error("Exception while adding JVM GUID into Response Header {} ", e);
		}
		
		
	}	
	
	private static Object requestHeaderValue(Object servletRequest,String name){
		
		Object headerValue=null;
		// A null name, or the configured value 'None' in any letter case, turns the lookup off and
		// returns null.
		if(name==null ||name.equalsIgnoreCase("None")){
			return headerValue;
		}
		try{
			if(servletRequest!=null){
				Class clazz = servletRequest.getClass();
				Method method = clazz.getMethod("getHeader",String.class);
				if(method!=null){
					method.setAccessible(true);
					Object obj = method.invoke(servletRequest,name);
					if(obj!=null){
						headerValue=obj;
					}
				}
			}
		}
		catch(Exception e){
			BtmLoggers.btmLog.warn("[TraceUtils - getRequestHeaderValue] Exception while getting request header {} {} ",name,e);
		}
		return headerValue;
	}

	public static void updateJvmGuidFromConnection(Object urlConnection, RequestContext requestCon ){
		try{
			// Only an HttpURLConnection is read. The header value, null when the header is absent,
			// is passed to the context as is.
			if (urlConnection instanceof HttpURLConnection) {
				String jvmGUID = ((HttpURLConnection)urlConnection).getHeaderField("UNIQUE_JVM_GUID");
				requestCon.setJvmGuid(jvmGUID);
			}
		} catch (Exception e) {
			BtmLoggers.btmLog.error("Exception occured while updating JVM GUID : {} ",e);
		}
	}
	
	public static void fetchJvmGuidFromApacheHeader(Object response, boolean isHttpClient4, RequestContext requestCon) {
		Object headerObj = null;
		Method method = null;
		String getHeaderMName = null;
		// An HttpClient 4 response exposes getFirstHeader and the other exposes getResponseHeader. A
		// missing header makes the getValue lookup fail, which is only logged.
		if(isHttpClient4){
			getHeaderMName = "getFirstHeader";
		}
		else{
			getHeaderMName = "getResponseHeader";
		}
		if(response!=null){
		try{
				method = response.getClass().getMethod(getHeaderMName,new Class[]{String.class});
				method.setAccessible(true);
				headerObj= method.invoke(response,"UNIQUE_JVM_GUID");
				method = headerObj.getClass().getMethod("getValue");
				method.setAccessible(true);
				String jvmGUID = (String) method.invoke(headerObj, emptyArgs);
				requestCon.setJvmGuid(jvmGUID);
			}
			catch(Exception e){
				BtmLoggers.btmLog.warn("Exception while fetching JVM GUID from Apache HTTP client : {} ", e);
			}
		}
	}
	
	public static final void setApmMeasureValues(ArrayList alist, String objectName, String methodName, RequestContext requestCon) {
		
		try{
			// A measure configured for this method and object name applies unless the request is
			// already flagged for that measure's type: type 1 with isMeasureTypeOne, or type 2
			// with isMeasureTypeTwo.
			MeasureConfig mc = PropertiesHandler.findMeasure(methodName, objectName);
			boolean thisMeasure=false;
			if(mc!=null){
				int technology=mc.getMeasureType();
				boolean isTechnologyTypeOne = requestCon.isMeasureTypeOne();
				boolean isTechnologyTypeTwo = requestCon.isMeasureTypeTwo();
				if(!((isTechnologyTypeOne && technology==1) || (isTechnologyTypeTwo && technology==2) )){
					thisMeasure=true;
				}
				if(thisMeasure){
					// The root request's raw URL is normalised and must match the measure's URL.
					// The first list element then becomes the primary measure when the measure
					// overwrites, or the secondary measure otherwise. An empty list throws, which
					// is caught and logged.
					String url=PropertiesHandler.normalizeUrl(requestCon.getRootMethodInfo().getRawURL());
					if(PropertiesHandler.urlMatches(url,mc.getUrl())){
						String value = String.valueOf(alist.get(0));
						if(value!=null){
							if(mc.isOverwrite()){
								requestCon.setPrimaryMeasure(value);
							}else{
								requestCon.setSecondaryMeasure(value);
							}
							BtmLoggers.btmLog.debug("[IC_For_APM] Measured value set successfully; [Measure id = {}] ; Value = {} ", mc.getMeasureId(), value);
						}
					}
				}
			}
		} catch(Exception exp){
			BtmLoggers.btmLog.warn("[IC_For_APM] Exception occured while setting Method Argument Measure values... {} ",exp);
		}
	}
	
}
