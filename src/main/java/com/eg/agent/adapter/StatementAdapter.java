package com.eg.agent.adapter;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import com.eg.org.objectweb.asm.MethodVisitor;
import com.eg.tracing.RequestContext;

/**
 * JDBC Statement: execute, executeQuery, executeUpdate and executeBatch inside a transaction become SQL
 * nodes with QUERY (the SQL text passed to the call, else the text the statement was prepared with,
 * for executeBatch the texts added with addBatch) and CONNECTION (the connection's URL, or "-");
 * addBatch(String) keeps its text for executeBatch and close forgets the statement. Other methods
 * pass untouched.
 * <p>
 * Also holds the JDBC glue the other JDBC adapters share: the text given to
 * prepareStatement/prepareCall kept per statement for the later execute, the URL per connection,
 * and opening SQL nodes. JDBC types are reached by reflection only: the agent is loaded by
 * the boot loader, which does not see java.sql.
 */
public class StatementAdapter extends TraceAdviceAdapter {

	/** Statement -> {prepared SQL text, connection URL, batch texts}; entries go with the statement. */
	static final Map<Object, String[]> statements = Collections.synchronizedMap(new WeakHashMap<Object, String[]>());

	/** Connection -> URL. */
	static final Map<Object, String> connectionUrls = Collections.synchronizedMap(new WeakHashMap<Object, String>());

	public StatementAdapter(int access, MethodVisitor mv, String name, String desc, String className, int adapterMode) {
		super(access, mv, name, desc, className, isStatementMethod(name));
	}

	static boolean isStatementMethod(String name) {
		return name.equals("execute") || name.equals("executeQuery") || name.equals("executeUpdate") || name.equals("executeBatch")
				|| name.equals("addBatch") || name.equals("close");
	}

	private static final AdapterGlue.Hooked GLUE = new AdapterGlue.Hooked() {
		Object enter(String c, String m, String d, Object self, Object[] args) {
			if (m.equals("close")) {
				statements.remove(self);
				return null;
			}
			String[] known = statements.get(self);
			if (m.equals("addBatch")) {
				if (args.length == 1 && args[0] instanceof String) {
					if (known == null) {
						known = new String[3];
						statements.put(self, known);
					}
					known[2] = known[2] == null ? (String) args[0] : known[2] + "; " + args[0];
				}
				return null;
			}
			if (RequestContext.current() == null) {
				return null;
			}
			String query = null;
			if (args.length > 0 && args[0] instanceof String) {
				query = (String) args[0];
			} else if (known != null) {
				query = m.equals("executeBatch") && known[2] != null ? known[2] : known[0];
			}
			if (m.equals("executeBatch") && known != null) {
				// the driver empties the batch with the call
				known[2] = null;
			}
			String url = known != null && known[1] != null ? known[1] : urlOf(AdapterGlue.call(self, "getConnection"));
			return openSql(c, m, d, query, url);
		}
	};

	public static Object onEnter(String c, String m, String d, Object self, Object[] args) {
		return GLUE.runEnter(c, m, d, self, args);
	}

	public static void onExit(Object r, Object token, Object self, Object[] args, Throwable t) {
		AdapterGlue.close(token, t);
	}

	/** Opens an SQL node (AdapterGlue token), null when none or refused. */
	static Object[] openSql(String c, String m, String d, String query, String url) {
		Map details = new HashMap();
		details.put("QUERY", query == null ? "-" : query);
		details.put("CONNECTION", url == null ? "-" : url);
		return AdapterGlue.open("SQL", c, m, d, details);
	}

	/** URL of a JDBC connection (cached), from its metadata; null when it cannot be had. */
	static String urlOf(Object connection) {
		if (connection == null) {
			return null;
		}
		String url = connectionUrls.get(connection);
		if (url == null) {
			Object value = AdapterGlue.call(AdapterGlue.call(connection, "getMetaData"), "getURL");
			if (value != null) {
				url = value.toString();
				connectionUrls.put(connection, url);
			}
		}
		return url;
	}
}
