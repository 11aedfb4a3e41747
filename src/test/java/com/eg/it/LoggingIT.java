/*
 * Starts one JVM with the agent running LoggingApp and waits for three things from the shipped
 * logging configuration: the BTM banner, the system property dump in BTMDebug and a third tick. It
 * then edits btmLogging.props and samples the last tick every 500 ms. It passes only if the ticks
 * stop growing for 3 s and stop more than 50 s after launch.
 */
package com.eg.it;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import com.eg.it.apps.LoggingApp;

class LoggingIT {

	private static final Pattern TICK = Pattern.compile("tick (\\d+)");

	@Test
	void shippedConfigurationLogsAndLevelOffStopsBtmLog() throws Exception {
		try (AgentJvm jvm = new AgentJvm("logging").with("btmOther.props", "BTM_Port", "" + AgentJvm.freePort())) {
			// Taken before start, so both limits below count from launch, as the watcher's 60 s
			// schedule does.
			long started = System.currentTimeMillis();
			jvm.start(LoggingApp.class.getName());
			assertNotNull(jvm.waitFor("log/BTMLog.log", "Business Transaction Monitoring \\(BTM\\) Begins", 20000),
					jvm.output());
			assertNotNull(jvm.waitFor("log/BTMDebug.log", "System Properties Begin[\\s\\S]*java\\.home == ", 20000));
			assertNotNull(jvm.waitFor("log/BTMLog.log", "tick 3", 20000));

			Path props = jvm.home().resolve("conf/btmLogging.props");
			String text = new String(Files.readAllBytes(props), StandardCharsets.ISO_8859_1);
			// ISO-8859-1 maps each byte to one char and back, so the rest of the file is written
			// unchanged.
			Files.write(props, text.replace("LOG_LEVEL=INFO", "LOG_LEVEL=OFF").getBytes(StandardCharsets.ISO_8859_1));

			// The watcher checks every 60 s from the start: the ticks stop at its next check.
			int last = -1;
			long unchangedSince = System.currentTimeMillis();
			// Leaves after 80 s in all, or once 3 s pass with no new tick.
			while (System.currentTimeMillis() - started < 80000 && System.currentTimeMillis() - unchangedSince < 3000) {
				Thread.sleep(500);
				int now = lastTick(jvm.home().resolve("log/BTMLog.log"));
				if (now != last) {
					last = now;
					unchangedSince = System.currentTimeMillis();
				}
			}
			assertTrue(System.currentTimeMillis() - unchangedSince >= 3000, "BTMLog still grows after the check");
			// E.g. the check at 60 s stops the ticks and the loop leaves near 63 s; a stop before
			// 50 s fails here.
			assertTrue(System.currentTimeMillis() - started > 50000, "ticks stopped before the 60 s check");
		}
	}

	private static int lastTick(Path log) throws Exception {
		Matcher m = TICK.matcher(new String(Files.readAllBytes(log), StandardCharsets.UTF_8));
		int last = -1;
		// Keeps the last match, the tick written last; -1 when the log holds none.
		while (m.find()) {
			last = Integer.parseInt(m.group(1));
		}
		return last;
	}
}
