/*
 * Chooses an IBM MQ adapter for the methods of MQ client classes. visit classifies the class once,
 * either by its own internal name or by an MQ class name found in the inherited superClasses
 * collection. visitMethod then wraps every concrete, non-initializer method, whatever its name,
 * according to that classification, so visit must run first.
 */
package com.eg.agent.visitor;

import static com.eg.org.objectweb.asm.Opcodes.ACC_ABSTRACT;
import static com.eg.org.objectweb.asm.Opcodes.ACC_NATIVE;

import com.eg.agent.adapter.MqDestinationAdapter;
import com.eg.agent.adapter.DistributionListAdapter;
import com.eg.org.objectweb.asm.MethodVisitor;
import com.eg.org.objectweb.asm.Opcodes;

public class MqClassVisitor extends AbstractClassVisitor {

	public MqClassVisitor() {
		super(Opcodes.ASM7);
	}

	private boolean isQueueManager = false;
	private boolean isDestination = false;
	private boolean isQueue = false;
	private boolean isTopic = false;
	private boolean isDistributionList = false;

	/**
     * Method to process the MQ client Classes
     */
	@Override
	public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {

		// The tests run in this order and stop at the first match. A class whose superClasses
		// include both MQQueue and MQDestination is therefore treated as a queue.
		if (super.className.equals("com/ibm/mq/MQQueueManager") || superClasses.contains("com/ibm/mq/MQQueueManager")) {
			isQueueManager = true;
		} else if (super.className.equals("com/ibm/mq/MQDistributionList")
				|| superClasses.contains("com/ibm/mq/MQDistributionList")) {
			isDistributionList = true;
		} else if (super.className.equals("com/ibm/mq/MQQueue") || superClasses.contains("com/ibm/mq/MQQueue")) {
			isQueue = true;
		} else if (super.className.equals("com/ibm/mq/MQTopic") || superClasses.contains("com/ibm/mq/MQTopic")) {
			isTopic = true;
		} else if (super.className.equals("com/ibm/mq/MQDestination") || superClasses.contains("com/ibm/mq/MQDestination")) {
			isDestination = true;
		}

		if (cv != null) {
			cv.visit(version, access, name, signature, superName, interfaces);
		}

	}

	/**
     * Method to process the MQ client Methods 
     */
	@Override
	public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {

		MethodVisitor mv = cv.visitMethod(access, name, desc, signature, exceptions);

		if ((access & (ACC_NATIVE | ACC_ABSTRACT)) != 0) {
			return mv;
		}

		if (name.equals("<clinit>") || name.equals("<init>")) {
			return mv;
		}

		if (mv != null) {

			// Distribution lists get their own adapter. Queues, topics and plain destinations all
			// share MqDestinationAdapter, and a class classified as a queue manager gets neither.
			if (isDistributionList) {
				mv = new DistributionListAdapter(access, mv, name, desc, super.className, super.level);
			} else if (isDestination || isQueue || isTopic) {
				mv = new MqDestinationAdapter(access, mv, name, desc, super.className, super.level);
			}

		}

		return mv;

	}
}
