package com.eg.it.apps;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Method-level tracing (MethodLevelIT): a request calling application classes. Pricing's methods
 * are POJO nodes at INSTRUMENTATION_LEVEL=1; Checkout.submit is named by a POINTCUT_ entry;
 * Pricing.check throws an IllegalStateException and Pricing.parse an IllegalArgumentException,
 * both caught here.
 */
public class MethodServlet extends HttpServlet {

	public static class Pricing {
		public int total(int items) {
			return items * 14;
		}

		public void check(int total) {
			throw new IllegalStateException("total " + total + " too small");
		}

		public int parse(String text) {
			return Integer.parseInt(text);
		}
	}

	public static class Checkout {
		public void submit(int total) {
		}
	}

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse res) throws IOException {
		Pricing pricing = new Pricing();
		int total = pricing.total(3);
		new Checkout().submit(total);
		try {
			pricing.check(-1);
		} catch (IllegalStateException e) {
			res.getWriter().println("checked");
		}
		try {
			pricing.parse("x");
		} catch (NumberFormatException e) {
			res.getWriter().println("parsed");
		}
		res.getWriter().println("total " + total);
	}
}
