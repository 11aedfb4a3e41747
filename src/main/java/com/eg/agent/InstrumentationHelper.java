/*
 * Rewrites class bytes with ASM visitors chosen per instrumentation type. instrument and
 * instrumentWithFactory look up a VisitorFactory by a type key and feed the class through its
 * visitor into a SafeClassWriter. In learning mode, for enabled types, that visitor is first
 * wrapped in a MapAdapterVisitor with learned values. instrumentClass instead picks
 * JdbcMethodVisitor or OtherClassVisitor from the class name. Both paths choose frame handling
 * from the class file's major version, and both return the input bytes when the visit fails or an
 * exception is caught.
 */
package com.eg.agent;

import com.eg.agent.adapter.MapAdapterVisitor;
import com.eg.agent.visitor.AbstractClassVisitor;
import com.eg.agent.visitor.JdbcMethodVisitor;
import com.eg.agent.visitor.OtherClassVisitor;
import com.eg.agent.visitor.SafeClassWriter;
import com.eg.agent.visitor.factory.EhcacheVisitorFactory;
import com.eg.agent.visitor.factory.EjbHideVisitorFactory;
import com.eg.agent.visitor.factory.EjbVisitorFactory;
import com.eg.agent.visitor.factory.EmailVisitorFactory;
import com.eg.agent.visitor.factory.GenericServletVisitorFactory;
import com.eg.agent.visitor.factory.HttpServletVisitorFactory;
import com.eg.agent.visitor.factory.HttpVisitorFactory;
import com.eg.agent.visitor.factory.IbmMqVisitorFactory;
import com.eg.agent.visitor.factory.JcoVisitorFactory;
import com.eg.agent.visitor.factory.JmsEntryVisitorFactory;
import com.eg.agent.visitor.factory.JsfVisitorFactory;
import com.eg.agent.visitor.factory.JspVisitorFactory;
import com.eg.agent.visitor.factory.JspWriterVisitorFactory;
import com.eg.agent.visitor.factory.LdapVisitorFactory;
import com.eg.agent.visitor.factory.MongoDbVisitorFactory;
import com.eg.agent.visitor.factory.MuleVisitorFactory;
import com.eg.agent.visitor.factory.PojoVisitorFactory;
import com.eg.agent.visitor.factory.RedisVisitorFactory;
import com.eg.agent.visitor.factory.RequestDispatcherVisitorFactory;
import com.eg.agent.visitor.factory.RmiVisitorFactory;
import com.eg.agent.visitor.factory.RuntimeVisitorFactory;
import com.eg.agent.visitor.factory.SpringVisitorFactory;
import com.eg.agent.visitor.factory.Struts2VisitorFactory;
import com.eg.agent.visitor.factory.StrutsVisitorFactory;
import com.eg.agent.visitor.factory.ThreadVisitorFactory;
import com.eg.agent.visitor.factory.VisitorFactory;
import com.eg.agent.visitor.factory.WebServiceVisitorFactory;
import com.eg.org.objectweb.asm.ClassReader;
import com.eg.org.objectweb.asm.ClassVisitor;
import com.eg.org.objectweb.asm.ClassWriter;
import com.eg.org.objectweb.asm.Opcodes;
import com.eg.tracing.BtmLoggers;
import com.eg.tracing.PropsManager;
import com.eg.jtm.learning.LearningMode;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The {@code InstrumentationHelper} helps selecting the visitors and instruments the
 * classes with the specified instrumentation.
 */
public class InstrumentationHelper {
	/**
	 * Type keys that are switched on; besides gating POJO, only types present here get learned
	 * values applied in learning mode.
	 */
	private static final HashMap<String, String> enabledFrameworks = new HashMap<String, String>();
	/**
	 * Maps each type key accepted by instrumentWithFactory to the factory that builds its visitor;
	 * a key missing here makes that method return the input bytes.
	 */
	private static final HashMap<String, VisitorFactory> visitorFactories = new HashMap<String, VisitorFactory>();
	/**
	 * Filled once in the static block, with three servlet and JSP keys each mapped to itself.
	 */
	public static final HashMap<String, String> frameworkNames = new HashMap<String, String>();

	static {
		visitorFactories.put("GENERICSERVLET", new GenericServletVisitorFactory());
		visitorFactories.put("HTTPSERVLET", new HttpServletVisitorFactory());
		visitorFactories.put("JSP", new JspVisitorFactory());
		visitorFactories.put("JSF", new JsfVisitorFactory());
		visitorFactories.put("STRUTS", new StrutsVisitorFactory());
		visitorFactories.put("STRUTS2", new Struts2VisitorFactory());
		visitorFactories.put("SpringDispatcher", new SpringVisitorFactory());
		visitorFactories.put("THREAD", new ThreadVisitorFactory());
		visitorFactories.put("RUNTIME", new RuntimeVisitorFactory());
		// RUNTIME and WAITFOR each get their own RuntimeVisitorFactory, so both keys yield the
		// same kind of visitor; the same holds for WEBSERVICE and WEBSERVICE_ENTRY.
		visitorFactories.put("WAITFOR", new RuntimeVisitorFactory());
		visitorFactories.put("HTTP", new HttpVisitorFactory());
		visitorFactories.put("WEBSERVICE", new WebServiceVisitorFactory());
		visitorFactories.put("WEBSERVICE_ENTRY", new WebServiceVisitorFactory());
		visitorFactories.put("POJO", new PojoVisitorFactory());
		visitorFactories.put("EMAIL", new EmailVisitorFactory());
		visitorFactories.put("IBMMQ", new IbmMqVisitorFactory());
		visitorFactories.put("SAP JCO", new JcoVisitorFactory());
		// The four LDAP keys differ only in the number given to LdapVisitorFactory, as the four
		// writer keys below do with 0 to 3.
		visitorFactories.put("LDAP1", new LdapVisitorFactory(1));
		visitorFactories.put("LDAP2", new LdapVisitorFactory(2));
		visitorFactories.put("LDAP3", new LdapVisitorFactory(3));
		visitorFactories.put("LDAP4", new LdapVisitorFactory(4));
		visitorFactories.put("RMI", new RmiVisitorFactory());
		visitorFactories.put("EJB", new EjbVisitorFactory());
		visitorFactories.put("EJB_HIDE", new EjbHideVisitorFactory());
		visitorFactories.put("MULE", new MuleVisitorFactory());
		visitorFactories.put("MONGODB", new MongoDbVisitorFactory());
		visitorFactories.put("REDIS", new RedisVisitorFactory());
		visitorFactories.put("JMS_ENTRY", new JmsEntryVisitorFactory());
		visitorFactories.put("JspWriter", new JspWriterVisitorFactory(0));
		visitorFactories.put("JspContext", new JspWriterVisitorFactory(1));
		visitorFactories.put("PrintWriter", new JspWriterVisitorFactory(2));
		visitorFactories.put("OutputStream", new JspWriterVisitorFactory(3));
		visitorFactories.put("RequestDispatcher", new RequestDispatcherVisitorFactory());
		visitorFactories.put("EHCACHE", new EhcacheVisitorFactory());
		enabledFrameworks.put("HTTPSERVLET", "HTTPSERVLET");
		enabledFrameworks.put("STRUTS", "STRUTS");
		enabledFrameworks.put("STRUTS2", "STRUTS2");
		enabledFrameworks.put("JSP", "JSP");

		// Read once at class initialisation, so POJO is enabled only if the level is 1 at that
		// moment; a later change of level neither adds nor removes it.
		if (PropsManager.getInstrumentationLevel().getLevel() == 1) {
			enabledFrameworks.put("POJO", "POJO");
		}

		frameworkNames.put("HTTPSERVLET", "HTTPSERVLET");
		frameworkNames.put("JSP", "JSP");
		frameworkNames.put("GENERICSERVLET", "GENERICSERVLET");
	}

	/**
	 * Builds an instrumented copy of the specified class for the specified
	 * framework.
	 *
	 * @param className
	 *            The name of the class.
	 * @param classFileBuffer
	 *            The contents of the class.
	 * @param framework
	 *            The name of the framework.
	 * @param loader
	 *            The class-loader loading the class.
	 *
	 * @return the contents of the instrumented class.
	 */

	public static byte[] instrument(String className, byte[] classFileBuffer, String framework, ClassLoader loader) {
		try {
			// Passes no superclasses. A TransformException here yields null rather than the
			// original bytes.
			return instrumentWithFactory(className, classFileBuffer, null, framework, loader);
		} catch (TransformException e) {
			return null;
		}
	}

	/**
	 * Bytes 6 and 7 of a class file hold its major version as an unsigned short; a
	 * TransformException returns 0, which keeps the older-version flags.
	 */
	private static int readMajorVersion(ClassReader classReader) {
		try {
			return classReader.readUnsignedShort(6);
		} catch (TransformException e) {
			return 0;
		}
	}

	/**
	 * Builds an instrumented copy of the specified class for the specified type of
	 * instrumentation, using the factory registered for that type.
	 *
	 * @param className
	 *            The name of the class.
	 * @param classFileBuffer
	 *            The contents of the class.
	 * @param superClasses
	 *            The superclasses of the class, nearest first.
	 * @param framework
	 *            The type of instrumentation, that is, the factory to use.
	 * @param loader
	 *            The class-loader loading the class.
	 *
	 * @return the contents of the instrumented class.
	 */

	public static byte[] instrumentWithFactory(String className, byte[] classFileBuffer, ArrayList superClasses,
			String framework, ClassLoader loader) {
		byte[] tempbyte = null;

		// POJO requests return the original bytes when POJO is not in enabledFrameworks or when
		// the class name starts with an excluded POJO prefix from ClassFilterLists.
		if (framework.equals("POJO")) {
			if (!enabledFrameworks.containsKey("POJO")) {
				return classFileBuffer;
			}

			if (ClassFilterLists.isPojoExcluded(className)) {
				return classFileBuffer;
			}

		}

		ClassReader classReader = new ClassReader(classFileBuffer);

		int classWriterFlag = ClassWriter.COMPUTE_MAXS;
		int classReaderFlag = ClassReader.EXPAND_FRAMES;
		int major_version = readMajorVersion(classReader);
		// Class files newer than Java 6 (major version above 50) need stack map frames, so the
		// writer recomputes them with COMPUTE_FRAMES and the reader skips the existing ones; older
		// files only get max stack and locals recomputed.
		if (major_version > Opcodes.V1_6) {
			classWriterFlag = ClassWriter.COMPUTE_FRAMES;
			classReaderFlag += ClassReader.SKIP_FRAMES;
		}

		ClassWriter classWriter = new SafeClassWriter(classReader, loader, classWriterFlag);

		tempbyte = classWriter.toByteArray();

		ClassVisitor cv = null;
		AbstractClassVisitor vtemp = null;
		boolean flag = false;

		try {

			try {
				// An unknown key makes get() return null and create() throw a
				// NullPointerException, caught here, so for example framework "FOO" yields the
				// original classFileBuffer.
				vtemp = visitorFactories.get(framework).create();
			} catch (Exception e) {
				return classFileBuffer;
			}
			if (vtemp != null) {
				// The visitor writes into classWriter, and the class name, major version, loader
				// and superclass list are handed to it before any event is visited.
				vtemp.setClassVisitor(classWriter);
				vtemp.setClassName(className);
				vtemp.setLevel(major_version);
				vtemp.setClassLoader(loader);
				vtemp.setSuperClasses(superClasses);
				// In learning mode, and only for enabled types, the learned values become method
				// exclusions and a MapAdapterVisitor is placed in front, so the reader feeds the
				// adapter, which feeds vtemp, which feeds the writer.
				if (LearningMode.isEnabled() && enabledFrameworks.containsKey(framework)) {

					HashMap thismap = ClassTransformer.getLearnedValues(className);
					vtemp.setMethodExclusions(thismap);
					cv = new MapAdapterVisitor(vtemp, thismap, framework);
				} else {
					cv = vtemp;
				}
			}

			if (cv != null) {
				try {
					// The writer's bytes are taken in finally even when the visit throws, but flag
					// then stays false and the input bytes are returned, so a partly written class
					// is never handed back.
					classReader.accept(cv, classReaderFlag);
					flag = true;
				} catch (Exception e) {
					BtmLoggers.btmLog.warn("Unable to inject the bytecode for the class : {} : {} due to the exception : {}" , className , framework , e.getMessage());
					flag = false;
				} finally {
					tempbyte = classWriter.toByteArray();
				}
			}

			if (!flag) {
				return classFileBuffer;
			}

			return tempbyte;

		} catch (Exception ce) {
			// Any exception raised inside the try is logged with the class name, and the original
			// bytes are returned.
			BtmLoggers.btmLog.error("InstrumentationHelper - className {} : {} " , className, ce);
			return classFileBuffer;
		}
	}

	/**
	 * Treats a class as JDBC when a /jdbc/ or /jdbcx/ segment appears after its first character,
	 * e.g. org/h2/jdbc/JdbcConnection gives position 6 and true; otherwise the configured driver
	 * prefixes in ClassFilterLists decide.
	 */
	private static boolean isJdbcClass(String className) {
		try {

			int position = 0;
			position = className.indexOf("/jdbc/");
			if (position <= 0) {
				position = className.indexOf("/jdbcx/");
			}
			if (position > 0) {
				return true;
			}
			return ClassFilterLists.isJdbcClass(className);
		} catch (TransformException e) {
			return false;
		}
	}

	/**
	 * Builds an instrumented copy of the specified class for the all type of
	 * instrumentation.
	 *
	 * @param className
	 *            The name of the class.
	 * @param classFileBuffer
	 *            The contents of the class.
	 * @param interfaces
	 *            The interfaces of the class and of its superclasses.
	 * @param superClasses
	 *            The superclasses of the class, nearest first.
	 * @param loader
	 *            The class-loader loading the class.
	 *
	 * @return the contents of the instrumented class.
	 */

	@SuppressWarnings("unchecked")
	public static byte[] instrumentClass(String className, byte[] classFileBuffer, ArrayList interfaces, ArrayList superClasses,
			ClassLoader loader) {
		byte[] tempbyte = null;

		// Uses the same version-based frame flags as instrumentWithFactory, but chooses the
		// visitor from the class itself rather than from a type key.
		ClassReader classReader = new ClassReader(classFileBuffer);
		int classWriterFlag = ClassWriter.COMPUTE_MAXS;
		int classReaderFlag = ClassReader.EXPAND_FRAMES;
		int major_version = readMajorVersion(classReader);
		if (major_version > Opcodes.V1_6) {
			classWriterFlag = ClassWriter.COMPUTE_FRAMES;
			classReaderFlag += ClassReader.SKIP_FRAMES;
		}
		ClassWriter classWriter = new SafeClassWriter(classReader, loader, classWriterFlag);
		tempbyte = classWriter.toByteArray();

		ClassVisitor cv = null;
		MapAdapterVisitor cvTemp = null;
		boolean pojoVisitorRequired = false;
		boolean flag = false;
		try {

			// JDBC classes get only JdbcMethodVisitor with the class's interfaces and skip the
			// POJO exclusion and learning-mode path below.
			if (isJdbcClass(className)) {
				cv = new JdbcMethodVisitor(classWriter, className, interfaces, major_version);

			} else {

				boolean isExcludedPojo = false;
				// A class listed in includedClasses is never treated as POJO-excluded; any other
				// class is checked against the excluded POJO prefixes.
				if (ClassFilterLists.notExplicitlyIncluded(className)) {
					isExcludedPojo = ClassFilterLists.isPojoExcluded(className);
				}
				if (LearningMode.isEnabled()) {
					HashMap learning_data = ClassTransformer.getLearnedValues(className);
					cv = new OtherClassVisitor(classWriter, className, superClasses, interfaces, learning_data, isExcludedPojo,
							loader, major_version);

					// Only when OtherClassVisitor reports that POJO instrumentation applies and
					// the class is not POJO-excluded is it wrapped in a MapAdapterVisitor carrying
					// the learned values under the POJO key.
					pojoVisitorRequired = ((OtherClassVisitor) cv).getPojo();
					if (pojoVisitorRequired && !isExcludedPojo) {
						cvTemp = new MapAdapterVisitor(cv, learning_data, "POJO");
						cv = cvTemp;
						pojoVisitorRequired = true;
					}

				} else {
					// Outside learning mode no learned values are passed and no adapter is added.
					cv = new OtherClassVisitor(classWriter, className, superClasses, interfaces, null, isExcludedPojo, loader,
							major_version);
				}
			}

			if (cv != null) {
				try {
					// cvTemp is set only in the learning branch, where it is also stored in cv, so
					// either branch visits the outermost visitor.
					if (pojoVisitorRequired && cvTemp != null) {
						classReader.accept(cvTemp, classReaderFlag);
					} else {
						classReader.accept(cv, classReaderFlag);
					}
					flag = true;
				} catch (Exception e) {
					BtmLoggers.btmLog.warn("Unable to inject the bytecode for the class : {}  due to the exception : {}",className , e.getMessage());
					flag = false;
				} finally {
					tempbyte = classWriter.toByteArray();
				}
			}

			// As in instrumentWithFactory, a failed visit returns the input bytes, and an
			// exception caught inside the try is logged and does the same.
			if (!flag) {
				return classFileBuffer;
			}

			return tempbyte;
		} catch (Exception ce) {

			BtmLoggers.btmLog.error("InstrumentationHelper - className : {} : {}", className, ce);

			return classFileBuffer;
		}
	}
}
