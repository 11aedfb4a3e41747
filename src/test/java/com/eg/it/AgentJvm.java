package com.eg.it;

import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * Launcher every *IT test uses: runs a main class in a fresh JVM that carries the agent.
 * <p>
 * The constructor makes a fresh home under {@code target/it/<name>-<n>/} with {@code conf/} (a copy
 * of the repository's conf dir, system property {@code btm.conf.dir}; this is EG_BTM_HOME) and
 * {@code log/} (EG_LOG_HOME). {@link #with(String, String, String)} overrides a key of any conf file
 * (the file is created when missing), {@link #change(String, String, String)} while the JVM runs;
 * config.props always gets {@code AGENT_PORT_ORDER}, by default
 * a freshly picked free port, so the startup probe reaches no other process ({@link #agentPort(int)}
 * sets it). {@link #start(String, String...)} starts {@code java} of the same java.home with the
 * README start command (the three --add-opens, {@code -javaagent:} from system property
 * {@code btm.agent.jar}, -DEG_BTM_HOME, -DEG_LOG_HOME, then the {@link #jvmArg(String)} arguments) and
 * the test class path (java.class.path); {@link #attachLater()} leaves the -javaagent option out, for
 * attaching with jcmd. Stdout and stderr are gathered together ({@link #output()});
 * {@link #waitFor(String, String, long)} waits for a regex in the output or in a file;
 * {@link #close()} stops the JVM.
 *
 * <pre>
 * try (AgentJvm jvm = new AgentJvm("servlet").with("btmOther.props", "BTM_Port", "" + AgentJvm.freePort())) {
 *     jvm.start(MyApp.class.getName(), "arg");
 *     assertNotNull(jvm.waitFor("log/BTMLog.log", "Transaction .* ended", 20000));
 * }
 * </pre>
 */
public final class AgentJvm implements AutoCloseable {

	/** Source name of {@link #waitFor(String, String, long)} for the JVM's stdout and stderr. */
	public static final String OUTPUT = "output";

	private final Path home;
	private final Map<String, Map<String, String>> overrides = new LinkedHashMap<>();
	private final List<String> jvmArgs = new ArrayList<>();
	private final StringBuffer output = new StringBuffer();
	private Process process;
	private boolean javaagent = true;
	private Thread reader;

	/** Creates target/it/&lt;name&gt;-&lt;n&gt;/conf (copy of btm.conf.dir) and log. */
	public AgentJvm(String name) throws IOException {
		home = Paths.get("target", "it", name + "-" + System.nanoTime()).toAbsolutePath();
		Path conf = Files.createDirectories(home.resolve("conf"));
		Files.createDirectories(home.resolve("log"));
		try (Stream<Path> files = Files.list(Paths.get(System.getProperty("btm.conf.dir", "../conf")))) {
			for (Path f : (Iterable<Path>) files::iterator) {
				Files.copy(f, conf.resolve(f.getFileName()));
			}
		}
		agentPort(freePort());
	}

	/** Sets key=value in a file of the conf dir when the JVM starts (replaces or appends the key). */
	public AgentJvm with(String file, String key, String value) {
		overrides.computeIfAbsent(file, f -> new LinkedHashMap<>()).put(key, value);
		return this;
	}

	/** AGENT_PORT_ORDER of config.props: the only port the OFFLOAD probe may try. */
	public AgentJvm agentPort(int port) {
		return with("config.props", "AGENT_PORT_ORDER", String.valueOf(port));
	}

	/** No config.props at start, as in a fresh copy of conf/: AGENT_PORT_ORDER goes to btmOther.props. */
	public AgentJvm noConfigProps(int agentPort) {
		overrides.remove("config.props");
		return with("btmOther.props", "AGENT_PORT_ORDER", String.valueOf(agentPort));
	}

	/** Extra JVM argument, placed after the agent options. */
	public AgentJvm jvmArg(String arg) {
		jvmArgs.add(arg);
		return this;
	}

	/** Starts the JVM without -javaagent (the agent is attached later, e.g. with jcmd). */
	public AgentJvm attachLater() {
		javaagent = false;
		return this;
	}

	/** Sets key=value in a file of the conf dir now (replaces or appends the key). */
	public void change(String file, String key, String value) throws IOException {
		writeKeys(home.resolve("conf").resolve(file), Collections.singletonMap(key, value));
	}

	/** Writes the overrides and starts the JVM running mainClass with args. */
	public AgentJvm start(String mainClass, String... args) throws IOException {
		for (Map.Entry<String, Map<String, String>> e : overrides.entrySet()) {
			writeKeys(home.resolve("conf").resolve(e.getKey()), e.getValue());
		}
		String agent = "-javaagent:" + System.getProperty("btm.agent.jar");
		List<String> cmd = new ArrayList<>(Arrays.asList(
				Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"--add-opens", "java.base/java.lang=ALL-UNNAMED",
				"--add-opens", "java.base/java.net=ALL-UNNAMED",
				"--add-opens", "java.base/sun.net.www.protocol.http=ALL-UNNAMED",
				agent, "-DEG_BTM_HOME=" + home.resolve("conf"), "-DEG_LOG_HOME=" + home.resolve("log")));
		if (!javaagent) {
			cmd.remove(agent);
		}
		cmd.addAll(jvmArgs);
		cmd.addAll(Arrays.asList("-cp", System.getProperty("java.class.path"), mainClass));
		cmd.addAll(Arrays.asList(args));
		process = new ProcessBuilder(cmd).directory(home.toFile()).redirectErrorStream(true).start();
		reader = new Thread(() -> {
			byte[] buf = new byte[8192];
			try (InputStream in = process.getInputStream()) {
				for (int n; (n = in.read(buf)) > 0;) {
					output.append(new String(buf, 0, n, StandardCharsets.UTF_8));
				}
			} catch (IOException ignored) {
			}
		}, "AgentJvm output");
		reader.setDaemon(true);
		reader.start();
		return this;
	}

	private static void writeKeys(Path file, Map<String, String> keys) throws IOException {
		List<String> lines = Files.exists(file) ? new ArrayList<>(Files.readAllLines(file)) : new ArrayList<>();
		for (Map.Entry<String, String> k : keys.entrySet()) {
			Pattern p = Pattern.compile("\\s*" + Pattern.quote(k.getKey()) + "\\s*[=:].*");
			String line = k.getKey() + "=" + k.getValue();
			int i = 0;
			while (i < lines.size() && !p.matcher(lines.get(i)).matches()) {
				i++;
			}
			if (i < lines.size()) {
				lines.set(i, line);
			} else {
				lines.add(line);
			}
		}
		Files.write(file, lines);
	}

	/** Home of this JVM (conf/ and log/ inside). */
	public Path home() {
		return home;
	}

	/** Stdout and stderr so far. */
	public String output() {
		return output.toString();
	}

	/** Text of a file of the conf dir, "" when it does not exist. */
	public String read(String confFile) throws IOException {
		Path f = home.resolve("conf").resolve(confFile);
		return Files.exists(f) ? new String(Files.readAllBytes(f), StandardCharsets.UTF_8) : "";
	}

	/**
	 * Waits until regex is found in {@link #OUTPUT} or in a file (path relative to {@link #home()},
	 * e.g. "log/BTMLog.log", "conf/config.props").
	 *
	 * @return the first match, null after timeoutMs
	 */
	public String waitFor(String source, String regex, long timeoutMs) throws IOException, InterruptedException {
		Pattern p = Pattern.compile(regex);
		long end = System.currentTimeMillis() + timeoutMs;
		do {
			Path f = home.resolve(source);
			String text = OUTPUT.equals(source) ? output() : Files.exists(f)
					? new String(Files.readAllBytes(f), StandardCharsets.UTF_8) : "";
			Matcher m = p.matcher(text);
			if (m.find()) {
				return m.group();
			}
			Thread.sleep(100);
		} while (System.currentTimeMillis() < end);
		return null;
	}

	/** Waits for the JVM to end; returns its exit code, or null when it still runs after timeoutMs. */
	public Integer waitForExit(long timeoutMs) throws InterruptedException {
		if (!process.waitFor(timeoutMs, TimeUnit.MILLISECONDS)) {
			return null;
		}
		reader.join(2000);
		return process.exitValue();
	}

	/** A port that was free a moment ago. */
	public static int freePort() throws IOException {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/** Stops the JVM (destroy, then destroyForcibly after 5 s). */
	@Override
	public void close() throws InterruptedException {
		if (process != null && process.isAlive()) {
			process.destroy();
			if (!process.waitFor(5, TimeUnit.SECONDS)) {
				process.destroyForcibly().waitFor(5, TimeUnit.SECONDS);
			}
		}
	}
}
