/*
 * Checks the helpers that settings pass through: port checks, whole-string wildcard matching, and
 * number parsing that gives -1 on failure. It also covers reloads that keep old values on bad
 * input, and config.props and custom.props loaded from a temporary configDir. APM measure entries
 * and the time zone name published at class load are checked too.
 */
package com.eg.tracing;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;

import org.junit.jupiter.api.Test;

import com.eg.agent.trace.utils.CustomPropsUtil;
import com.eg.agent.ux.MeasureConfig;
import com.eg.agent.ux.PropertiesHandler;

class SettingsRulesTest {

	@Test
	void portCheckAcceptsOnlyAFreePortInRange() throws Exception {
		try (ServerSocket busy = new ServerSocket(0)) {
			// A port held open counts as in use and yields a message rather than null.
			assertNotNull(Clock.validatePort(String.valueOf(busy.getLocalPort())), "in use");
		}
		int free;
		try (ServerSocket s = new ServerSocket(0)) {
			free = s.getLocalPort();
		}
		// The leading space is accepted, so the value is trimmed before it is parsed.
		assertNull(Clock.testConnection(" " + free));
		// Zero, a value past 65535, a negative, a non-number, empty and null are each refused.
		for (String bad : new String[] { "0", "65536", "-5", "abc", "", null }) {
			assertNotNull(Clock.validatePort(bad), "port " + bad);
		}
	}

	@Test
	void wildcardMatchesTheWholeString() {
		assertTrue(Clock.matches("/shop/style.css", "*.css"));
		assertTrue(Clock.matches("/acmewatch/x", "/acmewatch*"));
		assertTrue(Clock.matches("/a/b/c", "/a/*/c"));
		assertTrue(Clock.matches("/a", "*"));
		assertFalse(Clock.matches("/shop/style.css.map", "*.css"));
		assertFalse(Clock.matches("x/acmewatch", "/acmewatch*"));
		assertFalse(Clock.matches("/A", "/a"));
		assertFalse(Clock.matches(null, "*"));
		assertTrue(Clock.matchesPattern("/app/page.jsp", "/app/*.jsp"));
	}

	@Test
	void numberParsingNeverThrows() {
		assertEquals(42, Clock.toInt(" 42 "));
		assertEquals(-1, Clock.toInt("4.5"));
		assertEquals(-1, Clock.toInt(null));
		assertEquals(60000L, Clock.toLong("60000"));
		assertEquals(-1, Clock.toLong("x"));
		assertEquals(4000.0, Clock.toDouble("4000"));
		assertEquals(4000.0, Clock.toDouble("4000.0"));
		assertEquals(-1, Clock.toDouble(""));
		// A decimal text still yields a whole-millisecond stalled threshold.
		PropsManager.updateStalledThreshold("30000.0");
		assertEquals(30000L, PropsManager.getStalledThreshold());
	}

	@Test
	void badQueueSizeOnReloadKeepsTheOldValues() {
		Properties p = new Properties();
		p.setProperty("QUEUE_SIZE", "many");
		p.setProperty("DISCARDING_THRESHOLD", "x");
		// These are read before the reload so they can be compared after the bad values are
		// applied.
		int queue = DebugLogConfigurer.getQueueSize(), threshold = DebugLogConfigurer.getDiscardingThreshold();
		LogConfigurator.applyProperties(p);
		assertEquals(queue, DebugLogConfigurer.getQueueSize());
		assertEquals(threshold, DebugLogConfigurer.getDiscardingThreshold());
	}

	/** An AGENT_PORT in config.props that is not a number leaves the default port of the monitoring agent. */
	@Test
	void badAgentPortKeepsTheDefault() throws Exception {
		File dir = Files.createTempDirectory("agentport").toFile();
		try (FileWriter w = new FileWriter(new File(dir, "config.props"))) {
			w.write("AGENT_PORT=13x00\n");
		}
		// With AGENT_PORT set to 13x00 the parse fails, and the port stays 13700.
		PropsManager.configDir = dir.getPath();
		PropsManager.loadConfigFile();
		assertEquals(13700, AgentConfig.getAgentPort());
	}

	@Test
	void customPropsPointcutIsRegistered() throws Exception {
		File dir = Files.createTempDirectory("custom").toFile();
		PropsManager.configDir = dir.getPath();
		// configDir is a fresh empty folder, so load finds no custom.props and returns an empty
		// map.
		assertTrue(CustomPropsUtil.load().isEmpty(), "missing file");
		try (FileWriter w = new FileWriter(new File(dir, "custom.props"))) {
			// The key suffix ORD, upper-cased into Custom_ORD, maps to the prefix ord. The value
			// after # names the class shop/Cart, the method and the descriptor.
			w.write("POINTCUT_ORD=ord#shop/Cart:checkout:()V\n");
		}
		CustomPropsUtil.apply(CustomPropsUtil.load());
		assertTrue(CustomPointCutRegistry.containsPointCut("shop/Cart"));
		assertEquals("ord", CustomPointCutRegistry.getCustomPrefix("Custom_ORD"));
	}

	@Test
	void apmMeasureEntries() {
		Properties p = new Properties();
		p.setProperty("apm.measure.order", "shop.Cart,checkout,2,/shop/*,true");
		p.setProperty("apm.measure.bad", "shop.Cart,pay,3");
		// The order entry has five comma-separated fields and is kept; the bad one has only three
		// and is not.
		PropertiesHandler.apply(p);
		// Looking up a class name with slashes finds the entry written with dots.
		MeasureConfig mc = PropertiesHandler.findMeasure("checkout", "shop/Cart");
		assertEquals(2, mc.getMeasureType());
		assertTrue(mc.isOverwrite());
		assertNull(PropertiesHandler.findMeasure("pay", "shop.Cart"));
		String url = PropertiesHandler.normalizeUrl("/shop/cart.do?id=1 @ 12/17/2026 06:02:15 PM");
		assertEquals("/shop/cart.do", url);
		assertTrue(PropertiesHandler.urlMatches(url, mc.getUrl()));
		assertFalse(PropertiesHandler.urlMatches("/admin", mc.getUrl()));
	}

	/** A zone with daylight-saving rules publishes at class load the name in force (in winter the standard one). */
	@Test
	void timeZoneNameIsTheOneInForce() throws Exception {
		TimeZone saved = TimeZone.getDefault();
		TimeZone zone = TimeZone.getTimeZone("America/New_York");
		TimeZone.setDefault(zone);
		List<URL> path = new ArrayList<URL>();
		for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
			path.add(new File(entry).toURI().toURL());
		}
		// The loader's parent is the system loader's parent, so both classes load afresh from the
		// class path and their static initializers run after the default zone is set.
		try (URLClassLoader fresh = new URLClassLoader(path.toArray(new URL[0]), ClassLoader.getSystemClassLoader().getParent())) {
			Class.forName(TimeZoneTracker.class.getName(), true, fresh);
			Method store = Class.forName(SharedStore.class.getName(), true, fresh).getDeclaredMethod("getStore");
			store.setAccessible(true);
			// The expected short name depends on whether daylight time is in force at the moment
			// of the test.
			assertEquals(zone.getDisplayName(zone.inDaylightTime(new Date()), TimeZone.SHORT), ((Map<?, ?>) store.invoke(null)).get("TimeZone"));
		} finally {
			// Restoring the default zone keeps later tests from seeing the changed one.
			TimeZone.setDefault(saved);
		}
	}
}
