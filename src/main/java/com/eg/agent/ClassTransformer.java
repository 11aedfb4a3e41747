/*
 * Registers itself with the JVM instrumentation service and decides, for each class being loaded
 * or retransformed, whether and how its bytecode is rewritten. A static table maps internal class
 * names to call-type labels. Classes under the java/, sun/net/www/ and org/apache/commons/
 * prefixes are looked up in that table by exact name only. Any other class has its superclass
 * chain and interface graph read from class files through its loader; a label is resolved from
 * these, and the bytes go to InstrumentationHelper. The first constructor loads ClassFilterLists
 * before its retransform loops, so transform calls made during those loops can apply the filter
 * lists. isTransformable repeats the name filters of transform for classes that are already
 * loaded.
 */
package com.eg.agent;

import com.eg.tracing.BtmLoggers;
import com.eg.tracing.PropsManager;
import com.eg.jtm.learning.LearnedEntry;
import com.eg.jtm.learning.LearnedRuleSet;
import com.eg.org.objectweb.asm.ClassReader;
import com.eg.org.objectweb.asm.Opcodes;
import com.eg.org.objectweb.asm.util.CheckClassAdapter;

import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.IllegalClassFormatException;
import java.lang.instrument.Instrumentation;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ClassTransformer implements ClassFileTransformer {
	/**
	 * When true, transform and isTransformable apply the ClassFilterLists exclusions; only the
	 * constructors set it.
	 */
	private boolean filterEnabled = false;
	/**
	 * Set only on the pre-Java 6 path; transform then returns classes from the bootstrap loader
	 * (null loader) unchanged.
	 */
	private boolean skipNullLoader = false;

	private static final String threadClassName = "java/lang/Thread";
	/**
	 * Maps a class name to its LearnedRuleSet for getLearnedValues; while it is null, that method
	 * returns an empty map.
	 */
	private static HashMap learnedRules = null;

	/**
	 * Keys are dotted names because they are matched against Class.getName in the constructor; the
	 * values are not read in this class.
	 */
	private static final HashMap<String, String> retransformTargets = new HashMap();
	/**
	 * Keys are in the slash-separated internal form that the JVM passes to transform; each value
	 * is the label handed to InstrumentationHelper.
	 */
	private static final HashMap<String, String> callTypeByClass = new HashMap();

	static {
		// Several JDK and vendor classes share one label, so each of them gets the same
		// instrumentation strategy.
		callTypeByClass.put("java/net/HttpURLConnection", "HTTP");
		callTypeByClass.put("com/sun/net/ssl/internal/www/protocol/https/HttpsURLConnectionOldImpl", "HTTP");
		callTypeByClass.put("java/net/URLConnection", "HTTP");
		callTypeByClass.put("sun/net/www/protocol/http/HttpURLConnection", "HTTP");
		callTypeByClass.put("org/apache/commons/httpclient/HttpMethodDirector", "HTTP");
		callTypeByClass.put("org/apache/http/impl/client/CloseableHttpClient", "HTTP");
		callTypeByClass.put("sun/net/www/protocol/https/AbstractDelegateHttpsURLConnection", "HTTP");

		callTypeByClass.put("org/apache/struts/action/ActionServlet", "STRUTS");
		callTypeByClass.put("org/apache/struts2/dispatcher/FilterDispatcher", "STRUTS2");
		callTypeByClass.put("org/apache/struts2/dispatcher/ng/filter/StrutsPrepareAndExecuteFilter", "STRUTS2");
		callTypeByClass.put("org/apache/struts2/dispatcher/ng/filter/StrutsPrepareFilter", "STRUTS2");
		callTypeByClass.put("org/apache/struts2/dispatcher/ng/filter/StrutsExecuteFilter", "STRUTS2");
		callTypeByClass.put("org/apache/struts2/dispatcher/ActionContextCleanUp", "STRUTS2");

		callTypeByClass.put("org/springframework/web/servlet/DispatcherServlet", "SpringDispatcher");

		callTypeByClass.put("org/apache/jasper/runtime/HttpJspBase", "JSP");
		callTypeByClass.put("com/caucho/jsp/JavaPage", "JSP");
		callTypeByClass.put("org/jboss/portal/core/servlet/jsp/PortalJsp", "JSP");
		callTypeByClass.put("com/bea/portlet/jsp/PortletJspBase", "JSP");
		callTypeByClass.put("com/ibm/ws/jsp/runtime/HttpJspBase", "JSP");
		callTypeByClass.put("com/ibm/ws/webcontainer/jsp/runtime/HttpJspBase", "JSP");
		callTypeByClass.put("weblogic/servlet/jsp/JspBase", "JSP");

		callTypeByClass.put("javax/faces/webapp/FacesServlet", "JSF");
		callTypeByClass.put("javax/faces/lifecycle/Lifecycle", "JSF");
		callTypeByClass.put("com/sap/mw/jco/JCO$Client", "SAP JCO");

		callTypeByClass.put("javax/xml/soap/SOAPConnection", "WEBSERVICE");
		callTypeByClass.put("org/apache/cxf/endpoint/ClientImpl", "WEBSERVICE");
		callTypeByClass.put("org/apache/cxf/interceptor/ServiceInvokerInterceptor", "WEBSERVICE_ENTRY");

		callTypeByClass.put("java/lang/Thread", "THREAD");
		callTypeByClass.put("javax/servlet/http/HttpServlet", "HTTPSERVLET");
		callTypeByClass.put("javax/servlet/GenericServlet", "GENERICSERVLET");

		// During the superclass scan in resolveCallType, this gives a class whose direct
		// superclass is Object the label Others; the interface checks that follow can still
		// replace it.
		callTypeByClass.put("java/lang/Object", "Others");

		callTypeByClass.put("javax/mail/Transport", "EMAIL");
		callTypeByClass.put("java/lang/Runtime", "RUNTIME");
		callTypeByClass.put("java/lang/ProcessBuilder", "RUNTIME");
		callTypeByClass.put("java/lang/ProcessImpl", "WAITFOR");

		callTypeByClass.put("sun/rmi/transport/StreamRemoteCall", "RMI");
		callTypeByClass.put("com/sun/jndi/ldap/LdapClient", "LDAP1");
		callTypeByClass.put("com/sun/jndi/ldap/LdapClientFactory", "LDAP2");
		callTypeByClass.put("com/sun/jndi/ldap/LdapNamingEnumeration", "LDAP3");
		callTypeByClass.put("javax/naming/directory/InitialDirContext", "LDAP4");

		callTypeByClass.put("weblogic/rmi/internal/BasicRemoteRef", "EJB_HIDE");
		callTypeByClass.put("weblogic/rmi/cluster/ClusterableRemoteRef", "EJB_HIDE");
		callTypeByClass.put("com/ibm/ws/wlm/client/WLMClientRequestInterceptor", "EJB_HIDE");
		callTypeByClass.put("org/jboss/ejb/client/remoting/RemotingConnectionEJBReceiver", "EJB_HIDE");

		callTypeByClass.put("org/mule/transport/AbstractTransportMessageProcessTemplate", "MULE");
		callTypeByClass.put("com/mongodb/DBCollection", "MONGODB");
		callTypeByClass.put("redis/clients/jedis/Connection", "REDIS");

		callTypeByClass.put("javax/rmi/CORBA/Stub", "EJB");
		callTypeByClass.put("org/omg/CORBA_2_3/portable/ObjectImpl", "EJB");
		callTypeByClass.put("weblogic/rmi/internal/Stub", "EJB");

		retransformTargets.put("java.net.URLConnection", "HTTP");
		retransformTargets.put("java.lang.Thread", "THREAD");
		retransformTargets.put("java.lang.Runtime", "RUNTIME");

		// The static block runs once, so the monitoring mode read here decides the table for the
		// life of the class; modes below 3 also instrument writer and stream classes.
		int btmConfigNumber = PropsManager.getMonitoringMode();
		if (btmConfigNumber < 3) {
			callTypeByClass.put("java/io/PrintWriter", "PrintWriter");
			callTypeByClass.put("javax/servlet/jsp/JspWriter", "JspWriter");
			callTypeByClass.put("javax/servlet/jsp/JspContext", "JspContext");
			callTypeByClass.put("java/io/OutputStream", "OutputStream");
		}

		// Added whatever the monitoring mode is.
		callTypeByClass.put("net/sf/ehcache/Cache", "EHCACHE");
	}

	/**
	 * Registers this transformer, loads the filter configuration, may start the lazy thread and,
	 * when retransformation is supported, retransforms classes that are already loaded. On VM
	 * attach that means every modifiable class that isTransformable accepts; otherwise it means
	 * only the three classes in retransformTargets.
	 */
	public ClassTransformer(Instrumentation instrumentation, boolean isJRE6OrAbove, boolean filterEnabled,
			boolean isVMAttach) {
		this.filterEnabled = filterEnabled;
		boolean isRetransformSupported = false;
		// The retransform targets are loaded before the transformer is registered: one not loaded
		// yet would be loaded by the agent's own class-file reading inside transform, where the JVM
		// transforms nothing; loaded now, it is retransformed below with the others.
		for (String target : retransformTargets.keySet()) {
			try {
				// With initialize false and a null loader, the bootstrap loader loads the class
				// without running its static initializer; a class that cannot be found is ignored.
				Class.forName(target, false, null);
			} catch (Throwable ignored) {
			}
		}

		// The two-argument addTransformer exists from Java 6 on; the older path below registers
		// without retransform capability.
		if (isJRE6OrAbove) {
			isRetransformSupported = instrumentation.isRetransformClassesSupported();

			BtmLoggers.btmLog.info("isRetransformClassesSupported ? :{}  Is JRE 6 or above? :{}",
					Boolean.valueOf(isRetransformSupported), Boolean.valueOf(isJRE6OrAbove));

			try {
				// Passing true lets this transformer also see the bytes of classes sent to
				// retransformClasses; with false it sees only first loads.
				instrumentation.addTransformer(this, isRetransformSupported);
			} catch (Exception e) {
				BtmLoggers.btmLog
						.warn("Exception occured while doing Instrumentation.addTransformer(ClassFileTransformer,boolean)");
				BtmLoggers.btmLog.error("{}", e);
			}
		}

		else {
			this.skipNullLoader = true;

			try {
				instrumentation.addTransformer(this);
			} catch (Exception e) {
				BtmLoggers.btmLog.warn("Exception occured while doing Instrumentation.addTransformer(ClassFileTransformer)");
				BtmLoggers.btmLog.error("{}", e);
			}

		}
		BtmLoggers.btmLog.info("BTM Home : {}", PropsManager.configDir);
		BtmLoggers.btmLog.info("BTM-Debug is enabled and can be viewed {}",
				PropsManager.configDir + "/log/BTMDebug.log");

		// Runs after registration, so it fills the exclusion lists and lazyPatterns that the code
		// below and isTransformable read.
		ClassFilterLists.loadConfig();

		if (isRetransformSupported) {
			// Under filtering, transform returns classes matching a lazy pattern unchanged, so the
			// handling of those classes is left to LazyInstrumentationThread.
			if ((ClassFilterLists.lazyPatterns != null) && (ClassFilterLists.lazyPatterns.size() > 0)) {
				try {
					new LazyInstrumentationThread(instrumentation, isRetransformSupported,
							ClassFilterLists.lazyPatterns).start();
				} catch (Exception e) {
					BtmLoggers.btmLog.warn("Exception occured while starting LazyInstrumentationThread {}",
							e.getMessage());
					BtmLoggers.btmLog.error("{}", e);
				}
			}
			// A snapshot of the classes loaded so far; classes loaded later reach transform
			// through the normal load path instead.
			Class[] clsArr = instrumentation.getAllLoadedClasses();
			ArrayList classesLst = new ArrayList();
			int count;
			if (isVMAttach) {
				BtmLoggers.btmLog.debug("[VM Attach] - Retransforming already loaded classes");

				count = 0;
				try {
					// The 1 ms sleep per class stretches the scan: with 10,000 loaded classes, the
					// constructor takes at least 10 seconds here.
					for (count = 0; count < clsArr.length; count++) {
						if ((instrumentation.isModifiableClass(clsArr[count]))
								&& (isTransformable(clsArr[count]))) {
							classesLst.add(clsArr[count]);
						}
						try {
							Thread.sleep(1L);
						} catch (Exception ignored) {
						}
					}
				} catch (Exception e) {
					// An exception ends the scan at the current class, but the classes collected
					// before it are still retransformed below.
					BtmLoggers.btmLog.warn("[VM Attach] - Exception occured while adding Retransform classs {}",
							e.getMessage());
					BtmLoggers.btmLog.error("[VM Attach] {}", e);
				}

				count = classesLst.size();
				BtmLoggers.btmLog.debug("[VM Attach] - No of Retransform class list & size is  {} : {} ",
						classesLst, Integer.valueOf(count));

				if (count > 0) {
					for (int j = 0; j < classesLst.size(); j++) {
						// Classes are retransformed one per call, so a Throwable from one class is
						// logged and the rest still run; each pass then sleeps 100 ms, so 50
						// classes add at least 5 seconds.
						Class[] tmpArr = new Class[1];
						try {
							tmpArr[0] = ((Class) classesLst.get(j));

							BtmLoggers.btmLog.debug(
									"[VM Attach] - Retransforming the class {} isRetransformClassesSupported ? {} :",
									tmpArr[0].getName(),
									Boolean.valueOf(instrumentation.isRetransformClassesSupported()));

							instrumentation.retransformClasses(tmpArr);
						} catch (Throwable e) {
							BtmLoggers.btmLog.warn(
									"[VM Attach] - Failure occured while retransforming class {} : {} ",
									new Object[] { tmpArr[0]
											.getName(), e.getMessage() });

							BtmLoggers.btmLog.error("[VM Attach] {} ", e);
						}

						try {
							Thread.sleep(100L);
						} catch (Exception ignored) {
						}
					}

				}

			} else {
				BtmLoggers.btmLog.debug(
						"Retransforming only java.net.URLConnection, java.lang.Thread & java.lang.Runtime classes");

				count = 0;
				try {
					for (count = 0; count < clsArr.length; count++) {
						// The match is on the exact dotted name, so java.lang.Thread is picked but
						// its subclasses are not.
						if ((instrumentation.isModifiableClass(clsArr[count]))
								&& (retransformTargets.get(clsArr[count]
										.getName()) != null)) {
							classesLst.add(clsArr[count]);
						}
					}
				} catch (Exception e) {
					BtmLoggers.btmLog.warn("Exception occured while adding Retransform classs {}", e.getMessage());
					BtmLoggers.btmLog.error("{}", e);
				}

				count = classesLst.size();
				BtmLoggers.btmLog.debug("No of Retransform class list & size is {} : {} ", classesLst,
						Integer.valueOf(count));

				if (count > 0) {
					for (int j = 0; j < classesLst.size(); j++) {
						Class[] tmpArr = new Class[1];
						try {
							tmpArr[0] = ((Class) classesLst.get(j));

							BtmLoggers.btmLog.debug(
									"Retransforming the class {} : isRetransformClassesSupported ? {} : isModifiableClass ? {} ",
									new Object[] { tmpArr[0]
											.getName(), Boolean.valueOf(instrumentation
													.isRetransformClassesSupported()), Boolean.valueOf(instrumentation
															.isModifiableClass(tmpArr[0])) });

							instrumentation.retransformClasses(tmpArr);
						} catch (Throwable e) {
							BtmLoggers.btmLog.warn("Failure occured while retransforming class {} : {} ",
									new Object[] { tmpArr[0]
											.getName(), e.getMessage() });

							BtmLoggers.btmLog.error("{}", e);
						}
					}

				}

			}

		}

	}

	/**
	 * Registers nothing and leaves skipNullLoader false, so no class is skipped for having a null
	 * loader.
	 */
	public ClassTransformer(boolean filterEnabled) {
		this.filterEnabled = filterEnabled;
	}

	private final boolean isClassFile(byte[] bcode) {
		boolean isClassFile = false;
		if (bcode.length >= 4) {
			isClassFile = (bcode[0] == -54) && (bcode[0] == -2) && (bcode[0] == -70) && (bcode[0] == -66);
		}

		return isClassFile;
	}

	/**
	 * Reads the ACC_INTERFACE bit of the class access flags; a parse failure gives false.
	 */
	public boolean isInterface(ClassReader cr) {
		boolean status = false;
		try {
			// A parse failure counts as not an interface.
			status = (cr.getAccess() & Opcodes.ACC_INTERFACE) != 0;
		} catch (ClassParseException t) {
			status = false;
		}

		return status;
	}

	// Major version of the class file, stored at byte offset 6
	private static int readClassFileVersion(ClassReader cr) {
		try {
			return cr.readUnsignedShort(6);
		} catch (ClassParseException ignore) {
		}
		// A failed read gives 0; transform only logs this value.
		return 0;
	}

	/**
	 * Runs ASM's CheckClassAdapter verifier on the bytes, resolving referenced types through
	 * loader, and returns the text it wrote; it returns null if ClassParseException is thrown.
	 */
	public static String verifyClass(byte[] bcode, ClassLoader loader) {
		try {
			StringWriter out = new StringWriter();
			PrintWriter pout = new PrintWriter(out);
			ClassReader cr = new ClassReader(bcode);
			CheckClassAdapter.verify(cr, loader, false, pout);
			return out.toString();
		} catch (ClassParseException t) {
		}
		return null;
	}

	/**
	 * Converts the dotted name to internal form and applies the same exclusions as transform,
	 * except the lazy-pattern check. With filtering off it returns true for any non-null name. For
	 * example, java.util.HashMap becomes java/util/HashMap, which is not in the table, so the
	 * result is false when filtering is on.
	 */
	public boolean isTransformable(Class cls) {
		boolean status = true;
		try {
			String className = cls.getName();
			if (className == null) {
				status = false;
			} else {
				className = className.replace(".", "/");

				if (this.filterEnabled) {
					if (ClassFilterLists.shouldExcludeClass(className)) {
						status = false;
					} else if ((!className.startsWith("sun/net/www/")) && (ClassFilterLists.isExcludedPackage(className))) {
						status = false;
					} else if (ClassFilterLists.isExcludedPattern(className)) {
						status = false;
					} else if (((className.startsWith("java/")) || (className.startsWith("sun/net/www/")) || (className
							.startsWith("org/apache/commons/")))
							&& (callTypeByClass.get(className) == null)) {
						status = false;
					}

				}

			}

		} catch (ClassParseException t) {
			status = false;
		}

		return status;
	}

	/**
	 * Goes through the name and loader checks and the filters, then either an exact table lookup
	 * for JDK and library prefixes or a hierarchy walk, and then calls InstrumentationHelper with
	 * the resolved label.
	 */
	public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined,
			ProtectionDomain protectionDomain, byte[] bcode) throws IllegalClassFormatException {
		// The JVM can pass a null name; such bytes are returned untouched.
		if (className == null) {
			return bcode;
		}
		if ((loader == null) && (this.skipNullLoader)) {
			return bcode;
		}

		if (isClassFile(bcode)) {
			return bcode;
		}
		if (this.filterEnabled) {
			if (ClassFilterLists.shouldExcludeClass(className)) {
				return bcode;
			}

			if ((!className.startsWith("sun/net/www/")) && (ClassFilterLists.isExcludedPackage(className))) {
				return bcode;
			}

			if (ClassFilterLists.isExcludedPattern(className)) {
				return bcode;
			}

			// Lazy-pattern classes are left alone here and only the filters run before this check
			// apply to them.
			if (ClassFilterLists.isLazyRetransform(className)) {
				return bcode;
			}

		}

		if ((className.startsWith("java/")) || (className.startsWith("sun/net/www/"))
				|| (className.startsWith("org/apache/commons/"))) {
			// No hierarchy walk is made for these prefixes; a class that is not in the table is
			// returned unchanged.
			String callTypeTemp = callTypeByClass.get(className);

			if (callTypeTemp == null) {
				return bcode;
			}

			BtmLoggers.debugLog.info("[CLASS NAME] {} ==> [CALL TYPE] : {}",
					new Object[] { className, callTypeTemp });

			return InstrumentationHelper.instrument(className, bcode, callTypeTemp, loader);
		}

		ClassReader cr = null;
		try {
			// Bytes that ASM cannot parse are returned unchanged.
			cr = new ClassReader(bcode);
		} catch (Throwable t) {
			return bcode;
		}

		int classfileVersion = readClassFileVersion(cr);

		String superClass = cr.getSuperName();
		boolean hasInterfaces = false;

		String[] interfaces = cr.getInterfaces();
		if ((interfaces != null) && (interfaces.length > 0)) {
			hasInterfaces = true;
		}

		ArrayList superClassess = new ArrayList();
		ArrayList allInterfacesLst = null;
		String callType = null;

		// The list holds the direct superclass followed by its ancestors, up to but not including
		// Object. For class C extends B extends A, it becomes [B, A]; for a class extending Object
		// directly, it stays [java/lang/Object].
		superClassess.add(superClass);
		superClassess = collectSuperClasses(superClass, superClassess, loader);

		// Fast path: with no interfaces and Object as the direct superclass, the label comes from
		// the table or defaults to POJO, and no other class files are read.
		if ((hasInterfaces) || (superClassess == null) || (superClassess.size() != 1) || (!superClassess
				.contains("java/lang/Object"))) {
			allInterfacesLst = collectAllInterfaces(className, superClassess, loader);

			// The walk re-reads the class file through the loader; if that yields nothing while
			// the class declares interfaces, the declared names are used instead.
			if ((allInterfacesLst != null) && (allInterfacesLst.size() == 0) && (hasInterfaces)) {
				for (int k = 0; k < interfaces.length; k++) {
					allInterfacesLst.add(interfaces[k]);
				}

			}

		} else {
			callType = callTypeByClass.get(className);
			if (callType == null) {
				callType = "POJO";
			}
		}

		if (callType == null) {
			callType = resolveCallType(className, superClassess, allInterfacesLst);
		}

		BtmLoggers.debugLog
				.info("[CLASS NAME] :{} ==> [SUPER CLASSES] :{} ==> [CALL TYPE] :{} ==> [ALL-INTERFACES] :{}  classfileVersion {}",
						new Object[] {

								className, superClassess, callType, allInterfacesLst,
								Integer.valueOf(classfileVersion) });

		byte[] retByteArr = null;
		try {
			// The Others label goes to instrumentClass together with the interface list; every
			// other label selects a strategy through instrumentWithFactory.
			if (callType.equals("Others")) {
				retByteArr = InstrumentationHelper.instrumentClass(className, bcode, allInterfacesLst,
						superClassess, loader);
			} else {
				retByteArr = InstrumentationHelper.instrumentWithFactory(className, bcode, superClassess,
						callType, loader);

			}

			return retByteArr;
		} catch (Exception t) {
			BtmLoggers.debugLog.warn(" {} ", t.getMessage());
			BtmLoggers.debugLog.error(" {} ", t);
		}
		// Reached only after an exception during instrumentation; per the ClassFileTransformer
		// contract, null means no transformation.
		return null;
	}

	/**
	 * Looks the name up in the table; any unlisted class under com/ibm/mq/ gets IBMMQ.
	 */
	private final String lookupCallType(String className) {
		String callType = callTypeByClass.get(className);
		if ((callType == null) && (className.startsWith("com/ibm/mq/"))) {
			callType = "IBMMQ";
		}

		return callType;
	}

	/**
	 * Checks the class's own name first, then the superclasses from nearest to farthest, and the
	 * first hit wins. The interface checks run only while no label has been found or the label is
	 * Others. For example, a class that extends Object directly and implements
	 * javax/jms/MessageListener gets Others from java/lang/Object, which the interface check then
	 * turns into JMS_ENTRY.
	 */
	private final String resolveCallType(String className, ArrayList superClasses, ArrayList allInterfacesLst) {
		String callType = lookupCallType(className);
		int count;
		if (callType == null) {
			if (superClasses != null) {
				count = superClasses.size();
				for (int i = 0; i < count; i++) {
					callType = lookupCallType((String) superClasses.get(i));
					if (callType != null)
						break;
				}
			}
		}
		if (((callType == null) || (callType.equals("Others")))

				&& (allInterfacesLst != null) && (allInterfacesLst.size() > 0))

			if (allInterfacesLst.indexOf("javax/xml/rpc/Call") > -1) {
				callType = "WEBSERVICE";
			} else if (allInterfacesLst.indexOf("javax/jms/MessageListener") > -1) {
				callType = "JMS_ENTRY";
			} else if (allInterfacesLst.indexOf("javax/servlet/RequestDispatcher") > -1) {
				callType = "RequestDispatcher";

			}

		if ((callType != null) && (callType.equals("EJB"))) {
			if (allInterfacesLst.indexOf("java/rmi/Remote") >= 0) {
				callType = "EJB";
			} else if ((superClasses.indexOf("org/omg/CORBA/portable/ObjectImpl") >= 0)
					&& (allInterfacesLst.indexOf("org/omg/CORBA/Object") >= 0)) {
				callType = "EJB";
			} else if (allInterfacesLst.indexOf("weblogic/rmi/extensions/server/Stub") >= 0) {
				callType = "EJB";
			}

		}

		// Callers always get a label; Others is the default.
		return callType == null ? "Others" : callType;
	}

	/**
	 * Appends each ancestor to the same list and recurses, stopping at Object or at a class file
	 * that cannot be read: a null reader throws inside the try, leaving superClass null. It
	 * returns the list it was given.
	 */
	public static ArrayList collectSuperClasses(String className, ArrayList superClasses, ClassLoader loader) {
		ClassReader cr = null;
		String superClass = null;
		try {
			cr = readClassReader(className, loader);
			superClass = cr.getSuperName();
		} catch (Exception ignored) {
		}

		if ((superClass != null) && (!superClass.equals("java/lang/Object"))) {
			superClasses.add(superClass);
			superClasses = collectSuperClasses(superClass.replace('.', '/'), superClasses, loader);
		}

		return superClasses;
	}

	/**
	 * With a loader, reads the resource <name>.class; with none, uses ASM's ClassReader(String)
	 * constructor, which finds the class file itself. Returns null on any failure. On the
	 * bootstrap path ins is null, and the close call's exception is swallowed.
	 */
	private static ClassReader readClassReader(String className, ClassLoader loader) {
		ClassReader cr = null;
		InputStream ins = null;
		try {
			if (loader != null) {
				ins = loader.getResourceAsStream(className.replace('.', '/') + ".class");
				cr = new ClassReader(ins);
			} else {
				cr = new ClassReader(className);
			}

		} catch (Exception ignored) {
		} finally {
			try {
				ins.close();
			} catch (Exception ignored) {
			}
		}
		return cr;
	}

	public static ArrayList collectInterfaces(String className, ArrayList interfaceLst, ClassLoader loader) {
		ClassReader cr = null;
		try {
			cr = readClassReader(className, loader);

			String[] interfacesTemp = null;
			if (cr != null) {
				interfacesTemp = cr.getInterfaces();
			}
			if ((interfacesTemp != null) && (interfacesTemp.length > 0)) {
				int size = interfacesTemp.length;
				for (int j = 0; j < size; j++) {
					String val = interfacesTemp[j];
					interfaceLst.add(val);
					interfaceLst = collectInterfaces(val, interfaceLst, loader);
				}
			}

		} catch (Exception e) {
			BtmLoggers.debugLog.debug("InterFACE NAME :{}", className);
		}

		return interfaceLst;
	}

	/**
	 * Gathers the class's own interfaces with their closures, then those of every listed
	 * superclass. An exception stops the walk and returns what has been collected so far; a class
	 * that cannot be read gives an empty list.
	 */
	public static ArrayList collectAllInterfaces(String className, ArrayList superClassess, ClassLoader loader) {
		ArrayList allInterfacesLst = new ArrayList();
		ClassReader cr = null;
		String[] ownInterfaces;
		try {
			cr = readClassReader(className, loader);

			if (cr != null) {
				ownInterfaces = cr.getInterfaces();

				if ((ownInterfaces != null) && (ownInterfaces.length > 0)) {
					int size = ownInterfaces.length;
					for (int l = 0; l < size; l++) {
						String val = ownInterfaces[l];
						allInterfacesLst.add(val);
						ArrayList interfaceLst = collectInterfaces(val, new ArrayList(), loader);
						if ((interfaceLst != null) && (interfaceLst.size() > 0)) {
							allInterfacesLst.addAll(interfaceLst);
						}
					}
				}
			}

			String[] interfaceArr = null;
			String val;

			// For each superclass, a failed read is skipped so the remaining superclasses are
			// still scanned.
			for (int k = 0; k < superClassess.size(); k++) {
				interfaceArr = null;
				String superClass = (String) superClassess.get(k);
				try {
					cr = readClassReader(superClass, loader);

					if (cr != null) {
						interfaceArr = cr.getInterfaces();
					}

				} catch (Exception ignored) {
				}

				if ((interfaceArr != null) && (interfaceArr.length > 0)) {
					int size = interfaceArr.length;
					for (int j = 0; j < size; j++) {
						val = interfaceArr[j];
						allInterfacesLst.add(val);
						ArrayList interfaceLst = collectInterfaces(val, new ArrayList(), loader);
						if ((interfaceLst != null) && (interfaceLst.size() > 0))
							allInterfacesLst.addAll(interfaceLst);
					}
				}
			}
		} catch (Exception ignored) {
		}

		return allInterfacesLst;
	}

	/**
	 * Builds a field-name to field-value map from the learned entries of className. A later entry
	 * with the same field name overwrites an earlier one. Returns an empty map when no rules
	 * exist, and null only if ClassParseException is thrown.
	 */
	public static HashMap getLearnedValues(String className) {
		try {
			HashMap learnedValuesMap = new HashMap();
			if (learnedRules == null) {
				return learnedValuesMap;
			}
			LearnedRuleSet ruleSet = (LearnedRuleSet) learnedRules.get(className);
			if (ruleSet != null) {
				List ruleList = ruleSet.getEntries();
				if ((ruleList != null) && (ruleList.size() > 0)) {
					for (int j = 0; j < ruleList.size(); j++) {
						LearnedEntry entry = (LearnedEntry) ruleList.get(j);
						if (entry != null) {
							learnedValuesMap.put(entry.getFieldName(), entry.getFieldValue());
						}

					}

				}

			}

			return learnedValuesMap;
		} catch (ClassParseException t) {
		}
		return null;
	}
}
