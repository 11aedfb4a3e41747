/*
 * Runs one monitored web JVM with URL grouping, exclusions, a slow limit and a URL pattern, and
 * sends it five requests. It then starts two StandInAgent poll processes against its BTM_Port,
 * each writing to a file in the JVM's home. The process given key.props must report the Login
 * pattern. The other must report the /shop/cart/ group with its slow request's diagnosis and never
 * the excluded URLs or Login. Both processes are destroyed in the finally block even when an
 * assertion fails.
 */
package com.eg.it;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.eg.it.apps.PollingServlet;
import com.eg.it.apps.WebApp;

/** Polling job: the stand-in poller (stubs/, a process) reads the measures and diagnosis of the next snapshot. */
class PollingModeIT {

	@Test
	void pollingJob() throws Exception {
		int port = AgentJvm.freePort();
		try (AgentJvm jvm = new AgentJvm("polling").with("btmOther.props", "BTM_Port", "" + port)
				.with("btmOther.props", "BACKWARD_COMPATIBILITY_CHECK", "false")
				.with("btmOther.props", "Slow_URL_Threshold", "300").with("btmOther.props", "SQL_Exec_CutOff", "0")
				.with("btmOther.props", "Max_URL_Segments", "2")
				.with("btmOther.props", "Excluded_Patterns", "*.css,/health*")
				.with("btmOther.props", "URL_Patterns", "Login:/login*").with("config.props", "KBusinessTransTest", "true")) {
			// Passed only to the second process; it names the KBusinessTransTest test that
			// config.props turns on.
			Path key = Files.write(jvm.home().resolve("key.props"), "test=KBusinessTransTest\n".getBytes());
			String servlet = PollingServlet.class.getName();
			jvm.start(WebApp.class.getName(), "/shop/*=" + servlet, "/health/*=" + servlet, "/login=" + servlet);
			int web = WebApp.awaitPort(jvm);
			// /health/ping and /shop/main.css match Excluded_Patterns, the two carts fall into
			// /shop/cart/ under Max_URL_Segments=2, and /login falls into Login.
			for (String uri : new String[] {"/health/ping", "/shop/main.css", "/shop/cart/1", "/shop/cart/2?slow", "/login"}) {
				WebApp.call(web, "GET", uri, null);
			}
			Process auto = standIn(jvm.home(), "auto.out", port);
			Process keyTest = standIn(jvm.home(), "key.out", port, key.toString());
			try {
				String out = "auto.out";
				// FIRST_SLOW must be 600 to 999 ms, above Slow_URL_Threshold 300, so only the
				// ?slow cart counts as slow.
				assertNotNull(jvm.waitFor(out, "MEASURE /shop/cart/ ALL_URLS=2 SLOW_URLS=1 ERROR_URLS=0 STALLED_URLS=0 SQL=\\d+ "
						+ "FIRST_ALL=\\d+ FIRST_SLOW=[6-9]\\d\\d FIRST_ERROR=0 FIRST_STALLED=0\\n", 150000), jvm.output());
				// Only 1 s: the diagnosis block is expected to follow the measure line in the same
				// output.
				assertNotNull(jvm.waitFor(out, "DD SLOW /shop/cart/ /shop/cart/2 @ .*\\n +0 HTTPSERVLET [6-9]\\d\\d ms .*PollingServlet.service.*\\n(   .*\\n)*"
						+ " +0[.0-9]+ SQL \\d+ ms .*executeQuery.*\\[SELECT 1 \\| jdbc:h2:mem:polling", 1000));
				assertNotNull(jvm.waitFor("key.out", "MEASURE Login ALL_URLS=1 ", 30000));
				String all = new String(Files.readAllBytes(jvm.home().resolve(out)));
				assertFalse(all.contains("health") || all.contains("css") || all.contains("Login"), all);
			} finally {
				auto.destroy();
				keyTest.destroy();
			}
		}
	}

	/** The stand-in polling every 2 s, its output in home/&lt;out&gt;. */
	private static Process standIn(Path home, String out, int port, String... settings) throws Exception {
		// Same java binary and class path as the test; the arguments are mode, host, port and the
		// 2 s interval.
		List<String> cmd = new ArrayList<>(Arrays.asList(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", System.getProperty("java.class.path"), "com.eg.standin.StandInAgent", "poll", "127.0.0.1", "" + port, "2"));
		cmd.addAll(Arrays.asList(settings));
		return new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(home.resolve(out).toFile()).start();
	}
}
