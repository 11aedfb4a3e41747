package com.eg.agent.adapter;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

import com.eg.agent.ClassTransformer;
import com.eg.org.objectweb.asm.ClassReader;
import com.eg.org.objectweb.asm.ClassVisitor;
import com.eg.org.objectweb.asm.MethodVisitor;
import com.eg.org.objectweb.asm.Opcodes;

/**
 * The adapters that pick their own methods, on classes that cannot run here: IBM MQ's served
 * MQDestination and MQDistributionList, the named stand-ins of SAP JCo's JCO$Client and Mule's
 * AbstractTransportMessageProcessTemplate, and java.lang.Thread (hand-off points only). Each is
 * run through ClassTransformer.transform; the result must verify and call the glue of exactly
 * the expected methods.
 */
class OtherAdaptersTest {

	@Test
	void adaptersPickTheirMethods() throws Exception {
		assertEquals("{get=MqDestinationAdapter, put=MqDestinationAdapter}", traced("com/ibm/mq/MQDestination"));
		assertEquals("{put=DistributionListAdapter}", traced("com/ibm/mq/MQDistributionList"));
		assertEquals("{execute=JcoClientAdapter}", traced("com/sap/mw/jco/JCO$Client"));
		assertEquals("{routeEvent=RouteEventAdapter}", traced("org/mule/transport/AbstractTransportMessageProcessTemplate"));
		assertEquals("{join=TimingMethodAdapter, run=TimingMethodAdapter, start=TimingMethodAdapter}", traced("java/lang/Thread"));
	}

	/** Method name -> adapter whose onEnter the transformed method calls. */
	private static String traced(String className) throws Exception {
		ClassLoader loader = OtherAdaptersTest.class.getClassLoader();
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		try (InputStream in = loader.getResourceAsStream(className + ".class")) {
			byte[] b = new byte[8192];
			for (int n; (n = in.read(b)) > 0;) {
				buf.write(b, 0, n);
			}
		}
		byte[] bytes = buf.toByteArray();
		byte[] out = new ClassTransformer(true).transform(loader, className, null, null, bytes);
		assertNotNull(out, className);
		assertEquals("", ClassTransformer.verifyClass(out, loader), className);
		Map<String, String> traced = new TreeMap<>();
		new ClassReader(out).accept(new ClassVisitor(Opcodes.ASM7) {
			@Override
			public MethodVisitor visitMethod(int access, String name, String desc, String sig, String[] exc) {
				return new MethodVisitor(Opcodes.ASM7) {
					@Override
					public void visitMethodInsn(int op, String owner, String mname, String mdesc, boolean itf) {
						if (mname.equals("onEnter") && owner.startsWith("com/eg/agent/adapter/")) {
							traced.put(name, owner.substring(owner.lastIndexOf('/') + 1));
						}
					}
				};
			}
		}, 0);
		return traced.toString();
	}
}
