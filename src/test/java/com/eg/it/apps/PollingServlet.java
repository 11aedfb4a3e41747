/*
 * Opens the shared in-memory polling database and runs one query. Only for the exact query string
 * slow does it sleep 600 ms, still holding the connection, before answering ok.
 */
package com.eg.it.apps;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** One H2 query per request; "?slow" then sleeps 600 ms. */
public class PollingServlet extends HttpServlet {
	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException, ServletException {
		// DB_CLOSE_DELAY=-1 keeps the database alive between requests instead of recreating it
		// each time.
		try (Connection c = DriverManager.getConnection("jdbc:h2:mem:polling;DB_CLOSE_DELAY=-1")) {
			c.createStatement().executeQuery("SELECT 1").close();
			if ("slow".equals(req.getQueryString())) {
				Thread.sleep(600);
			}
		} catch (SQLException | InterruptedException e) {
			throw new ServletException(e);
		}
		resp.getWriter().print("ok");
	}
}
