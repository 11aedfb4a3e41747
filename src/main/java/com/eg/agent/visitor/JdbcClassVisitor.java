/*
 * Picks one JDBC-specific adapter for every concrete method of a class, based on the interface
 * list passed to the constructor. The constructor sets at most one role flag, and visitMethod
 * applies the matching adapter with className and adapterId. Unlike the other visitors here, it
 * extends ClassVisitor directly and takes its downstream visitor at construction.
 */
package com.eg.agent.visitor;

import com.eg.agent.adapter.CallableStatementAdapter;
import com.eg.agent.adapter.ConnectionAdapter;
import com.eg.agent.adapter.DataSourceAdapter;
import com.eg.agent.adapter.DriverAdapter;
import com.eg.agent.adapter.MysqlStatementAdapter;
import com.eg.agent.adapter.PreparedStatementAdapter;
import com.eg.org.objectweb.asm.ClassVisitor;
import com.eg.org.objectweb.asm.MethodVisitor;
import com.eg.org.objectweb.asm.Opcodes;

import java.util.ArrayList;

public class JdbcClassVisitor extends ClassVisitor {

	private String className;
	private boolean hasDriver = false;
	private boolean hasConnection = false;
	private boolean hasDataSource = false;
	private boolean hasCallableStatement = false;
	private boolean hasPreparedStatement = false;
	private boolean hasStatement = false;

	/**
	 * Passed unchanged to whichever adapter is created.
	 */
	private int adapterId;

	public JdbcClassVisitor(final ClassVisitor cv, String className, ArrayList interfaces, int adapterId) {
		super(Opcodes.ASM7, cv);
		this.className = className;
		this.adapterId = adapterId;

		// The else-if chain sets at most one flag, tested in this order. A list holding both
		// PreparedStatement and Statement sets only hasPreparedStatement, and a list holding
		// Statement and Connection sets only hasStatement.
		if (interfaces != null && interfaces.size() > 0) {
			if (interfaces.indexOf("java/sql/CallableStatement") >= 0) {
				this.hasCallableStatement = true;
			} else if (interfaces.indexOf("java/sql/PreparedStatement") >= 0) {
				this.hasPreparedStatement = true;
			} else if (interfaces.indexOf("java/sql/Statement") >= 0) {
				this.hasStatement = true;
			} else if (interfaces.indexOf("java/sql/Driver") >= 0) {
				this.hasDriver = true;
			} else if (interfaces.indexOf("java/sql/Connection") >= 0) {
				this.hasConnection = true;
			} else if (interfaces.indexOf("javax/sql/DataSource") >= 0 || interfaces.indexOf("javax/sql/ConnectionPoolDataSource") >= 0 || interfaces.indexOf("javax/sql/XADataSource") >= 0) {
				this.hasDataSource = true;
			}
		}
	}

	@Override
	public MethodVisitor visitMethod(int access, String name, String method, String signature, String[] exceptions) {
		MethodVisitor mv = cv.visitMethod(access, name, method, signature, exceptions);

		// Methods without bytecode are returned as forwarded.
		if ((access & Opcodes.ACC_ABSTRACT) != 0 || (access & Opcodes.ACC_NATIVE) != 0) {
			return mv;
		}
		if (name.equals("<clinit>") ||// 静态代码块
				name.equals("<init>")) {
			return mv;
		}

		if (mv != null) {

			// The order differs from the constructor's, but at most one flag is true, so the order
			// here decides nothing. A class with no flag gets no adapter.
			if (hasDriver) {
				mv = new DriverAdapter(access, mv, name, method, className, adapterId);
			} else if (hasDataSource) {
				mv = new DataSourceAdapter(access, mv, name, method, className, adapterId);
			} else if (hasConnection) {
				mv = new ConnectionAdapter(access, mv, name, method, className, adapterId);
			} else if (hasCallableStatement) {
				mv = new CallableStatementAdapter(access, mv, name, method, className, adapterId);
			} else if (hasPreparedStatement) {
				mv = new PreparedStatementAdapter(access, mv, name, method, className, adapterId);
			} else if (hasStatement) {
				mv = new MysqlStatementAdapter(access, mv, name, method, className, adapterId);
			}
		}

		return mv;
	}

}
