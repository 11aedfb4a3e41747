package com.eg.it;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import com.eg.it.apps.LazyApp;

/**
 * lazy.retransform.packages: the class loads unchanged and is instrumented by the retransformation
 * after LazyTimePeriod. ClassTransformer logs "[CLASS NAME] :name ==> ..." for each class it
 * instruments (stdout or BTMDebug.log, wherever the logging sends it).
 */
class LazyRetransformIT {

	private static final String TARGET = "\\[CLASS NAME\\] :com/eg/it/apps/LazyApp\\$Target ==>";

	@Test
	void lazyClassIsInstrumentedOnlyAfterTheLazyPeriod() throws Exception {
		try (AgentJvm jvm = new AgentJvm("lazy").with("btmOther.props", "BTM_Port", "" + AgentJvm.freePort())
				.with("btmOther.props", "LazyTimePeriod", "5")
				.with("exclude.props", "include.package", "com/eg/it/apps/*")
				.with("exclude.props", "lazy.retransform.packages", "com/eg/it/apps/LazyApp$Target")) {
			jvm.start(LazyApp.class.getName(), "60000");
			assertNotNull(jvm.waitFor(AgentJvm.OUTPUT, "Target loaded", 30000), jvm.output());
			assertTrue(find(jvm, "Lazy retransformation of 1 classes", 30000), jvm.output());
			assertTrue(find(jvm, TARGET, 10000), jvm.output());
			// Once: skipped as it loaded, instrumented at the retransformation.
			assertEquals(1, count(jvm, TARGET), jvm.output());
			// The main class is not lazy: instrumented as it loaded.
			assertEquals(1, count(jvm, "\\[CLASS NAME\\] :com/eg/it/apps/LazyApp ==>"), jvm.output());
			// exclude.props keeps the agent, its libraries and JDK internals out.
			assertEquals(0, count(jvm, "\\[CLASS NAME\\] :(com/eg/(?!it/apps/)|jdk/|sun/|com/sun/)"), jvm.output());
		}
	}

	private static boolean find(AgentJvm jvm, String regex, long timeoutMs) throws Exception {
		long end = System.currentTimeMillis() + timeoutMs;
		while (count(jvm, regex) == 0) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			Thread.sleep(200);
		}
		return true;
	}

	/** Matches in the JVM's output or in its log files, whichever has more. */
	private static int count(AgentJvm jvm, String regex) throws IOException {
		StringBuilder files = new StringBuilder();
		for (String name : new String[] { "BTMLog.log", "BTMDebug.log" }) {
			Path f = jvm.home().resolve("log").resolve(name);
			if (Files.exists(f)) {
				files.append(new String(Files.readAllBytes(f), StandardCharsets.UTF_8));
			}
		}
		return Math.max(count(jvm.output(), regex), count(files.toString(), regex));
	}

	private static int count(String text, String regex) {
		int n = 0;
		for (Matcher m = Pattern.compile(regex).matcher(text); m.find();) {
			n++;
		}
		return n;
	}
}
