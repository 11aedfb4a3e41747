package com.eg.agent.adapter;

import java.nio.charset.Charset;

import com.eg.agent.trace.utils.TraceUtils;
import com.eg.org.objectweb.asm.Label;
import com.eg.org.objectweb.asm.MethodVisitor;
import com.eg.org.objectweb.asm.Opcodes;
import com.eg.org.objectweb.asm.Type;
import com.eg.tracing.BtmLoggers;
import com.eg.tracing.PropsManager;
import com.eg.tracing.RequestContext;

/**
 * RUM injection into the writers and streams of a response (the modes JspWriterVisitor selects):
 * 0 JspWriter.write(String,int,int); 2 PrintWriter write(String,int,int) / write(char[],int,int);
 * 3 OutputStream write(byte[],int,int) / write(byte[]); 4 print(String) of those streams;
 * 1 JspContext.getOut(); 5 PrintWriter.write(int).
 * <p>
 * A servlet or JSP entry (ParamCaptureAdapter) opens a response on its thread; once the response's
 * writer or stream has been asked for (getWriter, getOutputStream, getOut), the first chunk written
 * on that thread that holds the page's &lt;head&gt; tag (else its &lt;/body&gt;) gets
 * PropsManager.getRumScript() inserted after (before) it, when RUMFLAG is on, the response's
 * content type is HTML, no Content-Length was set, its context is known (TraceUtils.isContextPresent)
 * and its URL matches Rum_Include_Url_Pattern and not Rum_Exclude_Url_Pattern. At most once per
 * response. A write is the hot path: the injected code first asks {@link #armed()}, and only then
 * lets {@link #rewrite(Object, Object, int, int)} hand back a replacement of the chunk argument.
 * A single character (mode 5) cannot hold the tag and is written as it is.
 */
public class JspWriterAdapter extends TraceAdviceAdapter {

	/** RUM state of the response an entry serves on this thread. */
	static final class Rum {
		final Object response;
		final String url;
		final String contextPath;
		boolean opened = false;
		boolean done = false;
		boolean urlChecked = false;

		Rum(Object request, Object response) {
			this.response = response;
			this.url = String.valueOf(AdapterGlue.call(request, "getRequestURI"));
			this.contextPath = String.valueOf(AdapterGlue.call(request, "getContextPath"));
		}
	}

	private static final ThreadLocal<Rum> rums = new ThreadLocal<Rum>();

	private static final Type SELF = Type.getType(JspWriterAdapter.class);

	private final int mode;

	public JspWriterAdapter(int access, MethodVisitor mv, String name, String desc, String className, int level, int mode) {
		super(access, mv, name, desc, className, mode == 1);
		this.mode = mode;
	}

	@Override
	protected void onMethodEnter() {
		super.onMethodEnter();
		if (mode != 1 && mode != 5 && !isStatic()) {
			emitRewrite();
		}
	}

	/**
	 * if (armed()) { Object c = rewrite(this, arg1, off, len); if (c != null) { arg1 = c; off = 0;
	 * len = length of c; } } for (T, int, int) forms; (T) forms pass 0, -1 and only replace arg1.
	 */
	private void emitRewrite() {
		Type[] args = Type.getArgumentTypes(methodDesc);
		if (args.length == 0 || args[0].getSort() == Type.INT) {
			return;
		}
		boolean ranged = args.length == 3;
		Label end = new Label();
		Label keep = new Label();
		invokeStatic(SELF, getMethod("boolean armed()"));
		mv.visitJumpInsn(Opcodes.IFEQ, end);
		loadThis();
		loadArg(0);
		if (ranged) {
			loadArg(1);
			loadArg(2);
		} else {
			push(0);
			push(-1);
		}
		invokeStatic(SELF, getMethod("Object rewrite(Object, Object, int, int)"));
		dup();
		mv.visitJumpInsn(Opcodes.IFNULL, keep);
		checkCast(args[0]);
		storeArg(0);
		if (ranged) {
			push(0);
			storeArg(1);
			loadArg(0);
			if (args[0].getSort() == Type.ARRAY) {
				arrayLength();
			} else {
				invokeVirtual(args[0], getMethod("int length()"));
			}
			storeArg(2);
		}
		goTo(end);
		mv.visitLabel(keep);
		pop();
		mv.visitLabel(end);
	}

	private static com.eg.org.objectweb.asm.commons.Method getMethod(String text) {
		return com.eg.org.objectweb.asm.commons.Method.getMethod(text);
	}

	/** getOut (mode 1): nothing at entry. */
	public static Object onEnter(String c, String m, String d, Object self, Object[] args) {
		return null;
	}

	/** getOut (mode 1): the page's writer is asked for. */
	public static void onExit(Object r, Object token, Object self, Object[] args, Throwable t) {
		if (r != null) {
			registerOutput(r);
		}
	}

	// ------------------------------------------------------------------ response state

	/**
	 * An entry begins serving request/response (its URL is the page's, even when a forward
	 * writes it): the token for {@link #endResponse(Object)}.
	 */
	static Object beginResponse(Object request, Object response) {
		if (!PropsManager.isRumFlag() || request == null || response == null || rums.get() != null) {
			return null;
		}
		Rum rum = new Rum(request, response);
		rums.set(rum);
		return rum;
	}

	static void endResponse(Object token) {
		if (token != null && rums.get() == token) {
			rums.remove();
		}
	}

	/** A writer or stream of the response was handed out on this thread. */
	static void registerOutput(Object output) {
		try {
			Rum rum = rums.get();
			if (rum != null) {
				rum.opened = true;
			}
		} catch (Throwable t) {
		}
	}

	/** True while this thread's response may still get the script: the hot-path check. */
	public static boolean armed() {
		if (!PropsManager.isRumFlag()) {
			return false;
		}
		Rum rum = rums.get();
		return rum != null && rum.opened && !rum.done;
	}

	/**
	 * The chunk (String, char[] or byte[]; len -1: all of it from off) with the script inserted, or
	 * null to write it unchanged.
	 */
	public static Object rewrite(Object self, Object chunk, int off, int len) {
		if (chunk == null || !RequestContext.enterHook()) {
			return null;
		}
		try {
			Rum rum = rums.get();
			if (rum == null || rum.done) {
				return null;
			}
			String url = rum.url;
			if (!rum.urlChecked) {
				rum.urlChecked = true;
				if (!TraceUtils.isContextPresent(rum.contextPath)
						|| !PropsManager.matchesRumInclude(url) || PropsManager.matchesRumExclude(url)) {
					rum.done = true;
					return null;
				}
			}
			String contentType = TraceUtils.fetchContentType(rum.response, url);
			if (contentType == null) {
				return null; // not known yet
			}
			String script = PropsManager.getRumScript();
			if (contentType.toLowerCase().indexOf("text/html") < 0 || script == null || script.trim().length() == 0
					|| AdapterGlue.call(rum.response, "getHeader", "Content-Length") != null) {
				rum.done = true;
				return null;
			}
			Object result = insert(rum, chunk, off, len, script);
			if (result != null) {
				rum.done = true;
				BtmLoggers.btmLog.debug("RUM script injected into {} ({})", url, contentType);
			}
			return result;
		} catch (Throwable t) {
			return null;
		} finally {
			RequestContext.exitHook();
		}
	}

	private static Object insert(Rum rum, Object chunk, int off, int len, String script) {
		if (chunk instanceof String) {
			String s = (String) chunk;
			int to = len < 0 ? s.length() : Math.min(s.length(), off + len);
			if (off < 0 || off > to) {
				return null;
			}
			s = s.substring(off, to);
			int at = insertionPoint(s);
			return at < 0 ? null : s.substring(0, at) + script + s.substring(at);
		}
		if (chunk instanceof char[]) {
			char[] c = (char[]) chunk;
			int to = len < 0 ? c.length : Math.min(c.length, off + len);
			if (off < 0 || off > to) {
				return null;
			}
			String s = new String(c, off, to - off);
			int at = insertionPoint(s);
			return at < 0 ? null : (s.substring(0, at) + script + s.substring(at)).toCharArray();
		}
		if (chunk instanceof byte[]) {
			byte[] b = (byte[]) chunk;
			int to = len < 0 ? b.length : Math.min(b.length, off + len);
			if (off < 0 || off > to) {
				return null;
			}
			// the tags are ASCII: one char per byte finds them in any ASCII-compatible charset
			String s = new String(b, off, to - off, Charset.forName("ISO-8859-1"));
			int at = insertionPoint(s);
			if (at < 0) {
				return null;
			}
			Object encoding = AdapterGlue.call(rum.response, "getCharacterEncoding");
			byte[] code = script.getBytes(Charset.forName(encoding == null ? "ISO-8859-1" : encoding.toString()));
			byte[] out = new byte[to - off + code.length];
			System.arraycopy(b, off, out, 0, at);
			System.arraycopy(code, 0, out, at, code.length);
			System.arraycopy(b, off + at, out, at + code.length, to - off - at);
			return out;
		}
		return null;
	}

	/** After the &lt;head&gt; tag, else before &lt;/body&gt;; -1 when the chunk has neither. */
	static int insertionPoint(String s) {
		String lower = s.toLowerCase();
		int from = 0;
		while (true) {
			int at = lower.indexOf("<head", from);
			if (at < 0 || at + 5 >= lower.length()) {
				break;
			}
			char next = lower.charAt(at + 5);
			if (next == '>' || next == '/' || Character.isWhitespace(next)) {
				int close = lower.indexOf('>', at);
				if (close > 0) {
					return close + 1;
				}
				break;
			}
			from = at + 5;
		}
		return lower.indexOf("</body>");
	}
}
