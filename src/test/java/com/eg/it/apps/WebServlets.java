package com.eg.it.apps;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.GenericServlet;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** Servlets and a filter the web ITs map in {@link WebApp}. */
public final class WebServlets {

	private WebServlets() {
	}

	/** GET and POST: a small HTML page (POST answers 201). */
	public static class Page extends HttpServlet {
		@Override
		protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
			resp.setContentType("text/html");
			req.getSession(true);
			resp.getWriter().println("<html><head><title>t</title></head><body>hello " + req.getMethod() + "</body></html>");
		}

		@Override
		protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
			resp.setStatus(201);
			doGet(req, resp);
		}
	}

	/** A JSON answer through the output stream. */
	public static class Json extends HttpServlet {
		@Override
		protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
			resp.setContentType("application/json");
			resp.getOutputStream().write("{\"html\":\"<head></head>\"}".getBytes("UTF-8"));
		}
	}

	/** Throws; the container must see this very exception. */
	public static class Boom extends HttpServlet {
		@Override
		protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException {
			throw new ServletException("boom-42");
		}
	}

	/** Forwards to /page.jsp. */
	public static class Forward extends HttpServlet {
		@Override
		protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
			req.getRequestDispatcher("/page.jsp").forward(req, resp);
		}
	}

	/** A plain GenericServlet. */
	public static class Generic extends GenericServlet {
		@Override
		public void service(ServletRequest req, ServletResponse res) throws IOException {
			res.setContentType("text/plain");
			res.getWriter().print("generic");
		}
	}

	/** A filter that answers by itself. */
	public static class Answering implements Filter {
		@Override
		public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException {
			res.setContentType("text/plain");
			res.getWriter().print("filtered");
		}
	}
}
