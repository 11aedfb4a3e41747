/*
 * Chooses a JDBC tracing adapter for each method of a class, based on the JDBC interfaces the
 * class implements. The constructor classifies the class once from the interface list it is given
 * and sets at most one of the Driver, Connection, DataSource or Statement kind flags. visitMethod
 * then wraps only methods whose names appear in the name table for that kind. Unlike the other
 * visitors here, it extends ClassVisitor directly and receives its delegate, class name and class
 * file major version through the constructor, passing the version on to every adapter.
 */
package com.eg.agent.visitor;

import static com.eg.org.objectweb.asm.Opcodes.ACC_ABSTRACT;
import static com.eg.org.objectweb.asm.Opcodes.ACC_NATIVE;

import com.eg.agent.adapter.CallableStatementAdapter;
import com.eg.agent.adapter.ConnectionAdapter;
import com.eg.agent.adapter.DataSourceAdapter;
import com.eg.agent.adapter.DriverAdapter;
import com.eg.agent.adapter.MysqlStatementAdapter;
import com.eg.agent.adapter.PreparedStatementAdapter;
import com.eg.agent.adapter.StatementAdapter;
import com.eg.org.objectweb.asm.ClassVisitor;
import com.eg.org.objectweb.asm.MethodVisitor;
import com.eg.org.objectweb.asm.Opcodes;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Manipulates bytecode of jdbc classes.
 */
public class JdbcMethodVisitor extends ClassVisitor {

	private boolean isDriver = false;
	private boolean isConnection = false;
	private boolean isDataSource = false;
	private boolean isCallableStatement = false;
	private boolean isPreparedStatement = false;
	private boolean isStatement = false;
	private boolean isMysql = false;
	private String className;
	/**
	 * Class file major version received by the constructor and passed unchanged to each adapter.
	 */
	private int majorVersion;

	/**
	 * Map of methods names for retrieving Java jdbc connections.
	 */
	private static final java.util.HashMap<String, String> CONNECTION_FACTORY_METHODS;

	/**
	 * Map of Statement jdbc methods.
	 */
	private static final HashMap<String, String> STATEMENT_METHODS;

	/**
	 * Map of Connection jdbc methods.
	 */
	private static final HashMap<String, String> CONNECTION_METHODS;
	static {
		try {
			// The maps serve as name sets: each key maps to itself, and visitMethod only calls
			// containsKey. Descriptors are therefore not checked, and every overload of a listed
			// name is wrapped.
			CONNECTION_FACTORY_METHODS = new HashMap<String, String>();
			STATEMENT_METHODS = new HashMap<String, String>();
			CONNECTION_METHODS = new HashMap<String, String>();
			CONNECTION_FACTORY_METHODS.put("getConnection", "getConnection");
			CONNECTION_FACTORY_METHODS.put("getPooledConnection", "getPooledConnection");
			CONNECTION_FACTORY_METHODS.put("getXAConnection", "getXAConnection");

			// close is in both the statement and connection tables, so which adapter a close
			// method gets depends only on the kind of the class.
			STATEMENT_METHODS.put("close", "close");
			STATEMENT_METHODS.put("cancel", "cancel");
			STATEMENT_METHODS.put("getResultSet", "getResultSet");
			STATEMENT_METHODS.put("executeBatch", "executeBatch");
			STATEMENT_METHODS.put("executeUpdate", "executeUpdate");
			STATEMENT_METHODS.put("executeQuery", "executeQuery");
			STATEMENT_METHODS.put("execute", "execute");
			STATEMENT_METHODS.put("addBatch", "addBatch");
			CONNECTION_METHODS.put("commit", "commit");
			CONNECTION_METHODS.put("close", "close");
			CONNECTION_METHODS.put("rollback", "rollback");
			CONNECTION_METHODS.put("prepareCall", "prepareCall");
			CONNECTION_METHODS.put("prepareStatement", "prepareStatement");
			CONNECTION_METHODS.put("clientPrepareStatement", "clientPrepareStatement");
			CONNECTION_METHODS.put("serverPrepareStatement", "serverPrepareStatement");

		} catch (JdbcInitException e) {
			throw e;
		}
	}

	/**
	 * Creates a new JdbcMethodVisitor.
	 * 
	 * @param cv
	 *            the delegated class visitor.
	 * @param className
	 *            the current class name
	 * @param interfaceNames
	 *            the list of interface names
	 */
	public JdbcMethodVisitor(final ClassVisitor cv, final String className, final ArrayList interfaceNames,
			final int majorVersion) {

		super(Opcodes.ASM7, cv);
		this.className = className;
		this.majorVersion = majorVersion;
		// MySQL classes are recognized by package prefix. The flag only changes which adapter
		// wraps methods of plain Statement classes.
		isMysql = className.startsWith("com/mysql/jdbc/");

		// Only the names in the given list are checked. A null or empty list leaves every kind
		// flag false, so no method of the class is wrapped.
		if (interfaceNames != null && interfaceNames.size() > 0) {

			// CallableStatement extends PreparedStatement, which extends Statement, so the most
			// specific interface is tested first. A class listing both CallableStatement and
			// Statement is treated only as a callable statement.
			if (interfaceNames.indexOf("java/sql/CallableStatement") >= 0) {
				isCallableStatement = true;
			} else if (interfaceNames.indexOf("java/sql/PreparedStatement") >= 0) {
				isPreparedStatement = true;
			} else if (interfaceNames.indexOf("java/sql/Statement") >= 0) {
				isStatement = true;
			} else if (interfaceNames.indexOf("java/sql/Driver") >= 0) {
				isDriver = true;
			} else if (interfaceNames.indexOf("java/sql/Connection") >= 0) {
				// The chain stops at the first match, so a class listing both Driver and
				// Connection is classified as a driver only.
				isConnection = true;
			} else if (interfaceNames.indexOf("javax/sql/DataSource") >= 0
					|| interfaceNames.indexOf("javax/sql/ConnectionPoolDataSource") >= 0
					|| interfaceNames.indexOf("javax/sql/XADataSource") >= 0) {
				isDataSource = true;
			}
		}
	}

	/**
	 * Visits method instructions of jdbc classes.
	 * 
	 * @param access
	 *            the method access flags.
	 * @param name
	 *            the method name.
	 * @param desc
	 *            the method descriptor.
	 * @param signature
	 *            the method signature.
	 * @param exceptions
	 *            the method exceptions.
	 * @return the method visitor.
	 */
	@Override
	public MethodVisitor visitMethod(final int access, final String name, final String desc, final String signature,
			final String[] exceptions) {

		MethodVisitor mv = cv.visitMethod(access, name, desc, signature, exceptions);

		if ((access & (ACC_NATIVE | ACC_ABSTRACT)) != 0) {
			return mv;
		}

		// Static and instance initializers are never wrapped, even when the kind of the class
		// matches.
		if (name.equals("<clinit>") || name.equals("<init>")) {
			return mv;
		}

		if (mv != null) {
			// Driver methods are matched by name alone, so every connect overload is wrapped in a
			// DriverAdapter.
			if (isDriver && name.equals("connect")) {
				mv = new DriverAdapter(access, mv, name, desc, className, this.majorVersion);

			} else if (isDataSource && CONNECTION_FACTORY_METHODS.containsKey(name)) {
				mv = new DataSourceAdapter(access, mv, name, desc, className, this.majorVersion);

			} else if (isConnection && CONNECTION_METHODS.containsKey(name)) {
				mv = new ConnectionAdapter(access, mv, name, desc, className, this.majorVersion);

			} else if (isCallableStatement && STATEMENT_METHODS.containsKey(name)) {
				mv = new CallableStatementAdapter(access, mv, name, desc, className, this.majorVersion);

			} else if (isPreparedStatement && STATEMENT_METHODS.containsKey(name)) {
				mv = new PreparedStatementAdapter(access, mv, name, desc, className, this.majorVersion);

			} else if (isStatement && STATEMENT_METHODS.containsKey(name)) {
				// Example: a class in com/mysql/jdbc/ that lists only java/sql/Statement gets a
				// MysqlStatementAdapter for executeQuery. A prepared statement in the same package
				// still gets a PreparedStatementAdapter, because that branch comes first.
				if (isMysql) {
					mv = new MysqlStatementAdapter(access, mv, name, desc, className, this.majorVersion);
				} else
					mv = new StatementAdapter(access, mv, name, desc, className, this.majorVersion);

			}
		}

		return mv;
	}
}
