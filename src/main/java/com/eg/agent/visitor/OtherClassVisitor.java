/*
 * Combines several kinds of instrumentation for one class, decided in the constructor from its
 * interface list, class loader, exclusion flag and custom target methods. The constructor sets
 * role flags (servlet filter, HTTP response, JMS, Runnable) and the pojo flag, and visit records
 * whether the class is an interface. visitMethod then stacks adapters in a fixed order, each
 * wrapping the one before, with the wrapMethod call last. Settings arrive as constructor arguments
 * rather than through setters.
 */
package com.eg.agent.visitor;

import com.eg.agent.adapter.FilterMethodAdapter;
import com.eg.agent.adapter.JmsAdapter;
import com.eg.agent.adapter.ResponseAdapter;
import com.eg.agent.adapter.TimingMethodAdapter;
import com.eg.tracing.BtmLoggers;
import com.eg.tracing.CustomPointCutRegistry;
import com.eg.org.objectweb.asm.ClassVisitor;
import com.eg.org.objectweb.asm.MethodVisitor;
import com.eg.org.objectweb.asm.Opcodes;

import java.util.ArrayList;
import java.util.HashMap;

public class OtherClassVisitor extends AbstractClassVisitor {

	private boolean servletFilter = false;
	private boolean servletResponse = false;
	private boolean pojo = false;
	private boolean jms = false;
	private boolean runnable = false;
	private boolean loaderNull = false;
	private boolean excludedPojo = false;

	private boolean targetFlag = false;

	private static final String FILTER_TYPE = "javax/servlet/Filter";
	private static final String HTTP_RESPONSE_TYPE = "javax/servlet/http/HttpServletResponse";

	private boolean isInterface;

	private static final String JMS_CONNECTION_TYPE = "javax/jms/Connection";
	private static final String JMS_SESSION_TYPE = "javax/jms/Session";
	private static final String JMS_PRODUCER_TYPE = "javax/jms/MessageProducer";
	private static final String JMS_CONSUMER_TYPE = "javax/jms/MessageConsumer";

	private static final String RUNNABLE_TYPE = "java/lang/Runnable";

	/**
	 * Passed to each role-specific adapter created here, but not through wrapMethod.
	 */
	private int majorVersion;

	public OtherClassVisitor(final ClassVisitor cv, String className, ArrayList superClasses, ArrayList interfaces, HashMap methodExclusions, boolean excludedPojo, ClassLoader loader, int majorVersion) {
		super(Opcodes.ASM7, cv);
		this.className = className;
		this.superClasses = superClasses;
		this.methodExclusions = methodExclusions;
		this.majorVersion = majorVersion;

		this.loaderNull = (loader == null);
		this.excludedPojo = excludedPojo;

		// Cleared first so an excluded class ends with both a null list and a false flag.
		this.targetMethods = null;
		// When excludedPojo is true, custom target methods are never used.
		if (excludedPojo) {
			this.useTargetMethods = false;
		} else {
			this.targetMethods = CustomPointCutRegistry.getMethods(className);
			if (this.targetMethods != null && this.targetMethods.size() > 0) {
				this.useTargetMethods = true;
			}
		}

		// The filter and response checks are independent, so a class can get both adapters; the
		// JMS chain needs only one of its four interfaces to set jms.
		if (interfaces != null && interfaces.size() > 0) {
			if (interfaces.indexOf(FILTER_TYPE) >= 0) {
				servletFilter = true;
			}

			if (interfaces.indexOf(HTTP_RESPONSE_TYPE) >= 0) {
				servletResponse = true;
			}

			// JMS
			if (interfaces.indexOf(JMS_CONNECTION_TYPE) >= 0) {
				jms = true;
			} else if (interfaces.indexOf(JMS_SESSION_TYPE) >= 0) {
				jms = true;
			} else if (interfaces.indexOf(JMS_PRODUCER_TYPE) >= 0) {
				jms = true;
			} else if (interfaces.indexOf(JMS_CONSUMER_TYPE) >= 0) {
				jms = true;
			}

			// runnable
			if (interfaces.indexOf(RUNNABLE_TYPE) >= 0) {
				runnable = true;
			}

			// Filter, JMS or response roles turn POJO wrapping off, but Runnable does not. A
			// Runnable with no other role gets timing on run plus POJO wrapping of its other
			// methods.
			if (servletFilter || jms || servletResponse) {
				pojo = false;
			} else {
				pojo = true;
			}

		} else {
			// A class with no listed interfaces starts as a POJO candidate.
			pojo = true;
		}

		// A class with a null loader, or with excludedPojo set, never gets POJO wrapping, whatever
		// its interfaces.
		if (pojo && (excludedPojo || loaderNull)) {
			pojo = false;
		}

		BtmLoggers.debugLog.info("[EgOtherClassVisitor] : {} : \t {} : \t servletFilter : {} \t servletResponse : {} \t pojoFlag : {} ", className, interfaces, servletFilter, servletResponse, pojo);
	}

	public boolean getPojo() {
		return this.pojo;
	}

	@Override
	public void visit(final int version, final int access, final String name, final String signature, final String superName, final String[] interfaces) {
		try {
			if (cv != null) {
				// Recorded here for visitMethod; ASM calls visit before any visitMethod, so the
				// flag is ready in time.
				int flag = access & Opcodes.ACC_INTERFACE;
				isInterface = flag != 0;

				cv.visit(version, access, name, signature, superName, interfaces);
			}
		} catch (FilterFailure e) {

		}
	}

	@Override
	public MethodVisitor visitMethod(int access, String name, String method, String signature, String[] exceptions) {
		try {
			MethodVisitor mv = cv.visitMethod(access, name, method, signature, exceptions);

			// The steps below attach adapters to mv without checking it for null, so a dropped
			// method returns here.
			if (mv == null) {
				return mv;
			}

			// isInterface skips every method of an interface, including ones with bodies.
			if (isInterface || (access & Opcodes.ACC_ABSTRACT) != 0 || (access & Opcodes.ACC_NATIVE) != 0) {// 接口
																												// 抽象方法，
																												// native方法不实现
				return mv;
			}
			if (name.equals("<clinit>") || name.equals("<init>")) {// 静态代码块、构造函数
				return mv;
			}

			// Each adapter created below wraps the visitor built so far, so the last one applied
			// receives the method's events first.
			if (servletFilter) {
				mv = new FilterMethodAdapter(access, mv, name, method, className, majorVersion);
			}

			if (servletResponse) {
				// sendError and setStatus match by name alone, while getWriter and getOutputStream
				// also need their exact descriptor and pass mode 1 or 2.
				if (name.equals("sendError") || name.equals("setStatus")) {
					mv = new ResponseAdapter(access, mv, name, method, className, majorVersion);
				} else if (name.equals("getWriter") && method.equals("()Ljava/io/PrintWriter;")) {
					mv = new ResponseAdapter(access, mv, name, method, className, majorVersion, 1);
				} else if (name.equals("getOutputStream") && method.equals("()Ljavax/servlet/ServletOutputStream;")) {
					mv = new ResponseAdapter(access, mv, name, method, className, majorVersion, 2);
				}
			}

			if (jms) {
				mv = new JmsAdapter(access, mv, name, method, className, runnable, majorVersion);
			}

			// run matches by name alone, so any run overload on a Runnable gets timing.
			if (runnable && name.equals("run")) {
				mv = new TimingMethodAdapter(access, mv, name, method, className, majorVersion);
			}

			if (pojo) {
				boolean canTrace = true;
				// A method is dropped from POJO tracing only when both its name and descriptor are
				// listed.
				if (methodExclusions != null && methodExclusions.containsKey(name)) {
					ArrayList e = (ArrayList) methodExclusions.get(name);
					if (e != null && e.contains(method)) {
						canTrace = false;
					}
				}

				if (canTrace) {
					// run on a Runnable is left out here, so it carries the timing adapter and not
					// a second POJO wrap.
					if (!runnable || !name.equals("run")) {
						mv = wrapMethod(access, mv, name, method);
					}
				}
			}

			return mv;
		} catch (FilterFailure e) {

		}
		return null;
	}

	public boolean getTargetFlag() {
		return this.targetFlag;
	}
}
