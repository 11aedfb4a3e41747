/*
 * Wraps Jedis command-sending and reply-reading methods in a RedisCommandAdapter, and tells the
 * adapter which of the two kinds each method is. Methods are looked up by a key built from name
 * and descriptor, so only the exact overloads in the table match. Native and abstract methods are
 * passed through before the lookup.
 */
package com.eg.agent.visitor;

import static com.eg.org.objectweb.asm.Opcodes.ACC_ABSTRACT;
import static com.eg.org.objectweb.asm.Opcodes.ACC_NATIVE;

import com.eg.agent.adapter.RedisCommandAdapter;
import com.eg.org.objectweb.asm.MethodVisitor;
import com.eg.org.objectweb.asm.Opcodes;

import java.util.HashMap;

/**
 * Hooks the Jedis sendCommand() and reply reading methods.
 */
public class RedisCommandVisitor extends AbstractClassVisitor {
	/**
	 * Keys are the method name, an underscore and the descriptor. Values are the plain method
	 * name, and only the value sendCommand is handled differently.
	 */
	private static final HashMap<String, String> METHOD_NAMES;
	static {
		METHOD_NAMES = new HashMap<String, String>();
		METHOD_NAMES.put("sendCommand_(Lredis/clients/jedis/Protocol$Command;[[B)Lredis/clients/jedis/Connection;", "sendCommand");
		METHOD_NAMES.put("sendCommand_(Lredis/clients/jedis/Protocol$Command;)Lredis/clients/jedis/Connection;", "sendCommand");
		METHOD_NAMES.put("getStatusCodeReply_()Ljava/lang/String;", "getStatusCodeReply");
		METHOD_NAMES.put("getBinaryBulkReply_()[B", "getBinaryBulkReply");
		METHOD_NAMES.put("getIntegerReply_()Ljava/lang/Long;", "getIntegerReply");
		METHOD_NAMES.put("getBinaryMultiBulkReply_()Ljava/util/List;", "getBinaryMultiBulkReply");
		METHOD_NAMES.put("getObjectMultiBulkReply_()Ljava/util/List;", "getObjectMultiBulkReply");
		METHOD_NAMES.put("getIntegerMultiBulkReply_()Ljava/util/List;", "getIntegerMultiBulkReply");
		METHOD_NAMES.put("getAll_(I)Ljava/util/List;", "getAll");
		METHOD_NAMES.put("getOne_()Ljava/lang/Object;", "getOne");
	}

	public RedisCommandVisitor() {
		super(Opcodes.ASM7);
	}

	@Override
	public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {

		MethodVisitor mv = cv.visitMethod(access, name, desc, signature, exceptions);

		if ((access & (ACC_NATIVE | ACC_ABSTRACT)) != 0) {
			return mv;
		}

		boolean sendCommand = false;
		boolean reply = false;
		// Example: getOne with descriptor ()Ljava/lang/Object; gives the key
		// getOne_()Ljava/lang/Object;, which maps to getOne, so reply becomes true. Either
		// sendCommand key maps to sendCommand, so sendCommand becomes true instead.
		String key = name + "_" + desc;
		String mappedName = RedisCommandVisitor.METHOD_NAMES.get(key);
		if (mappedName != null) {
			if (mappedName.equals("sendCommand")) {
				sendCommand = true;
			} else {
				reply = true;
			}
		}

		// At most one of the two flags is true. A method missing from the table leaves both false
		// and keeps the downstream visitor.
		if (mv != null && (sendCommand || reply)) {
			mv = new RedisCommandAdapter(access, mv, name, desc, super.className, super.level, sendCommand, reply);
		}

		return mv;
	}
}
