package com.eg.agent;

import com.eg.agent.trace.utils.CustomPropsUtil;
import com.eg.agent.ux.PropertiesHandler;
import com.eg.tracing.BtmLoggers;
import com.eg.tracing.PropsManager;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * Loads the list of classes to be included and excluded from instrumentation
 * from the exclude.props file.
 * 
 */
public class ClassFilterLists {

	/**
	 * List of classes excluded from instrumentation.
	 */
	static ArrayList<String> excludedClasses;

	/**
	 * List of class-prefixes which, when a class-name starts with, the class will
	 * be excluded from monitoring.
	 */
	static ArrayList<String> excludedPackagePrefixes;

	/**
	 * List of class-prefixes which, when a class-name starts with, the class will
	 * be excluded from the monitoring of the POJO framework.
	 */
	static ArrayList<String> excludedPojoPrefixes;

	/**
	 * List of class-patterns (part of the class name) which, when matched, the
	 * class will be excluded from monitoring.
	 */
	static ArrayList<String> excludedPatterns;

	/**
	 * List of class-patterns which, when matched, the class will be filtered for
	 * monitoring later, after retransformation.
	 */
	static ArrayList<String> lazyPatterns;

	/**
	 * List of class-prefixes which are included for monitoring even when they
	 * are otherwise excluded.
	 */
	static ArrayList<String> includedPackages;

	// List of class-names that are included for monitoring.
	static ArrayList<String> includedClasses;
	/**
	 * Entries are taken as written and used as prefixes. loadConfig also copies each one into
	 * excludedPojoPrefixes.
	 */
	static ArrayList<String> jdbcDriverPrefixes;

	static {
		try {
			// Empty lists make every check report "no match" until loadConfig replaces them.
			excludedClasses = new ArrayList();

			excludedPackagePrefixes = new ArrayList();
			excludedPojoPrefixes = new ArrayList();
			excludedPatterns = new ArrayList();
			lazyPatterns = new ArrayList();
			includedPackages = new ArrayList();
			includedClasses = new ArrayList();
			jdbcDriverPrefixes = new ArrayList();

		} catch (ConfigException cfe) {
			// Exception - ignored
		}
	}

	/**
	 * Loads the class configuration from the exclude.props file.
	 */
	public static void loadConfig() {
		Properties config = new Properties();

		// If the property is also unset, concatenation produces the path "null/exclude.props".
		if (PropsManager.configDir == null || PropsManager.configDir.length() == 0) {
			PropsManager.configDir = System.getProperty("EG_BTM_HOME");
		}

		try {
			// A missing or unreadable file leaves config empty. Every property is then null, and
			// every list below is replaced with an empty one.
			try (BufferedInputStream in = new BufferedInputStream(new FileInputStream(PropsManager.configDir+"/exclude.props"))) { config.load(in); }
		} catch (FileNotFoundException fnf) {
			BtmLoggers.debugLog.warn("[PROPERTIES] : {} " ,PropsManager.configDir + "/exclude.props is not available");
		} catch (IOException io) {
			BtmLoggers.debugLog.warn("[PROPERTIES] : {} " ,PropsManager.configDir + "/exclude.props is not available");
		}

		if (config != null) {
			String exclude_class = config.getProperty("exclude.class");
			String exclude_package_startswith = config.getProperty("exclude.package.STARTSWITH");
			String exclude_pojo_package_startswith = config.getProperty("exclude.pojo");
			String exclude_package_contains = config.getProperty("exclude.package.CONTAINS");

			String lazyList = config.getProperty("lazy.retransform.packages");
			String include_package = config.getProperty("include.package");
			String include_class = config.getProperty("include.class");
			String jdbc_classes = config.getProperty("jdbc.driver.STARTSWITH");

			excludedClasses = parseList(exclude_class, false);

			excludedPackagePrefixes = parseList(exclude_package_startswith, true);

			excludedPojoPrefixes = parseList(exclude_pojo_package_startswith, true);
			excludedPatterns = parsePatterns(exclude_package_contains);
			lazyPatterns = parseLazyList(lazyList);
			includedPackages = parseList(include_package, true);
			includedClasses = parseList(include_class, false);
			jdbcDriverPrefixes = parseList(jdbc_classes, false);

			// Every JDBC driver prefix is also excluded from POJO instrumentation, without adding
			// duplicates.
			for (int i = 0; i < jdbcDriverPrefixes.size(); i++) {
				String driverName = jdbcDriverPrefixes.get(i);
				if (!excludedPojoPrefixes.contains(driverName)) {
					excludedPojoPrefixes.add(driverName);
				}
			}

			// Both handlers run after the lists are rebuilt. CustomPropsUtil runs even when the
			// file was missing.
			PropertiesHandler.apply(config);

		}

		
		CustomPropsUtil.apply(CustomPropsUtil.load());

		BtmLoggers.debugLog.info(" ExcludeClassList        \t: {} " , excludedClasses );
		BtmLoggers.debugLog.info(" IncludeClassList        \t: {} " , includedClasses);
		BtmLoggers.debugLog.info(" ExcludePackageList \t\t: {} " , excludedPackagePrefixes);
		BtmLoggers.debugLog.info(" IncludePackageList \t\t: {} " , includedPackages);
		BtmLoggers.debugLog.info(" ExcludePojoList    \t\t: {} " , excludedPojoPrefixes);
		BtmLoggers.debugLog.info(" ExcludePatternList \t\t: {} " , excludedPatterns);
		BtmLoggers.debugLog.info(" LazyList           \t\t: {} " , lazyPatterns);
		BtmLoggers.debugLog.info(" jdbcClassList           \t: {} " , jdbcDriverPrefixes);
	}

	/**
	 * Returns the count of number of classes excluded from instrumentation.
	 */
	public static int excludedClassCount() {
		// Returns -1 only for a null list, which keeps it distinct from an empty one.
		int classCount = -1;
		if (excludedClasses != null) {
			classCount = excludedClasses.size();
		}
		return classCount;
	}

	/**
	 * Returns the count of number of classes excluded from the POJO framework.
	 */
	public static int excludedPojoCount() {
		int pojoCount = -1;
		if (excludedPojoPrefixes != null) {
			pojoCount = excludedPojoPrefixes.size();
		}
		return pojoCount;
	}

	/**
	 * Checks whether the specified class needs to be excluded from the POJO
	 * framework.
	 * 
	 * @param className the class needs to be checked.
	 * 
	 * @return <tt>true</tt> if the class is excluded from the POJO framework;
	 *         <tt>false</tt> otherwise.
	 */
	public static boolean isPojoExcluded(String className) {
		boolean isExcluded = false;
		for (int i = 0; i < excludedPojoPrefixes.size(); i++) {
			if (className.startsWith(excludedPojoPrefixes.get(i))) {
				isExcluded = true;
				break;
			}
		}
		return isExcluded;
	}

	/**
	 * Checks whether the specified class needs to be excluded from Monitoring.
	 * 
	 * @param className the class needs to be checked.
	 * 
	 * @return <tt>true</tt> if the class is excluded from Monitoring; <tt>false</tt>
	 *         otherwise.
	 */
	public static boolean isExcluded(String className) {
		boolean excluded = false;
		int i;

		if (className == null) {
			return true;
		}

		className = className.replace(".", "/");

		if (excludedClasses.contains(className)) {
			return true;

		}

		if (includedClasses.contains(className)) {
			return false;
		}

		boolean isPackageExcluded = false;
		for (i = 0; i < excludedPackagePrefixes.size(); i++) {
			if (className.startsWith(excludedPackagePrefixes.get(i))) {
				isPackageExcluded = true;
				break;
			}
		}

		String pattern;
		boolean isPatternExcluded = false;
		for (i = 0; i < excludedPatterns.size(); i++) {
			pattern = excludedPatterns.get(i);
			if (className.startsWith(pattern) || className.indexOf("/" + pattern) > 0) {
				isPatternExcluded = true;
				break;
			}
		}

		if (isPackageExcluded || isPatternExcluded) {

			excluded = true;
			for (i = 0; i < includedPackages.size(); i++) {
				if (className.startsWith(includedPackages.get(i))) {
					return false;
				}
			}
		}

		return excluded;
	}

	/**
	 * Checks whether the specified class is a jdbc class.
	 * 
	 * @param className the class needs to be checked.
	 * 
	 * @return <tt>true</tt> if the class is a jdbc class; <tt>false</tt> otherwise.
	 */
	static boolean isJdbcClass(String className) {

		try {
			boolean isJdbcExcluded = false;
			for (int i = 0; i < jdbcDriverPrefixes.size(); i++) {
				if (className.startsWith(jdbcDriverPrefixes.get(i))) {
					isJdbcExcluded = true;
					break;
				}
			}

			return isJdbcExcluded;
		} catch (ConfigException cfe) {
			return false;
		}

	}

	static ArrayList<String> getExcludedPatterns() {
		return excludedPatterns;
	}

	static ArrayList<String> getExcludedPackages() {
		return excludedPackagePrefixes;
	}

	static ArrayList<String> getExcludedClasses() {
		return excludedClasses;
	}

	/**
	 * Checks whether the class needs to be later retransformed.
	 * 
	 * @param className The class needs to be checked.
	 * 
	 * @return <tt>true</tt> if the class needs to be retransformed; <tt>false</tt>
	 *         otherwise.
	 */
	static boolean isLazyRetransform(String className) {
		return isLazyRetransform(className, lazyPatterns);
	}

	/**
	 * The same check against the given patterns (LazyInstrumentationThread, once it has emptied
	 * lazyPatterns).
	 */
	static boolean isLazyRetransform(String className, ArrayList<String> lazyPatterns) {
		// Four pattern shapes come from parseLazyList. "/x/" means the name contains it past index
		// 0, "/x" is a suffix, "x/" is a prefix, and anything else must equal the name exactly.
		// The first match ends the scan.
		try {
			boolean retransform = false;
			String pattern;

			int size = lazyPatterns.size();
			for (int i = 0; i < size; i++) {
				pattern = lazyPatterns.get(i);
				if (pattern.startsWith("/")) {
					if (pattern.endsWith("/") && className.indexOf(pattern) > 0) {
						retransform = true;
					} else if (className.endsWith(pattern)) {
						retransform = true;
					}
				} else if (pattern.endsWith("/")) {
					if (className.startsWith(pattern)) {
						retransform = true;
					}
				} else if (className.equals(pattern)) {
					retransform = true;
				}
				if (retransform) {
					break;
				}
			}

			return retransform;
		} catch (ConfigException cfe) {
			return false;
		}
	}

	/**
	 * Parses the value for class-names (with or without starts-with),
	 * package-names, and pojo-package-names and adds each name in a sequential
	 * order to a list.
	 * 
	 * @param list
	 *            The value for class-names (with or without starts-with),
	 *            package-names, and pojo-package-names.
	 * @param isWildCard
	 *            <tt>true</tt> if only entries ending with "/*" are taken, as
	 *            prefixes; <tt>false</tt> if every entry is taken as it is.
	 * 
	 * @return the {@link ArrayList} containing the class-names (with or
	 *         without starts-with), package-names, and pojo-package-names.
	 */
	private static ArrayList<String> parseList(String list, boolean isWildCard) {
		// Tokens are split on '|' and deduplicated through a HashSet. The resulting order follows
		// the set, not the property value.
		ArrayList<String> tempList = new ArrayList();

		if (list != null && list.length() > 0) {
			Set<String> tempSet = new HashSet<String>();
			StringTokenizer tokenizer = new StringTokenizer(list, "|");
			String token = null;
			String temp = null;
			int length = 0;

			if (isWildCard) {
				while (tokenizer.hasMoreTokens()) {
					token = tokenizer.nextToken();
					if (token != null && token.length() > 0) {
						temp = token.trim();
						length = temp.length();

						if (length > 2) {
							if (temp.endsWith("/*")) {
								tempSet.add(temp.substring(0, length - 1));
							}
						}
					}
				}
			} else {
				while (tokenizer.hasMoreTokens()) {
					token = tokenizer.nextToken();
					if (token != null && token.length() > 0) {
						tempSet.add(token.trim());
					}
				}
			}

			if (tempSet != null && tempSet.size() > 0) {
				tempList = new ArrayList<String>(tempSet);
			}
		}
		return tempList;
	}

	/**
	 * Parses the value for class-patterns and adds each pattern in a sequential
	 * order to a list.
	 * 
	 * @param list
	 *            The value for class-patterns.
	 * 
	 * @return the {@link ArrayList} containing the class-patterns.
	 */
	private static ArrayList<String> parsePatterns(String list) {
		ArrayList<String> tempList = new ArrayList();

		if (list != null && list.length() > 0) {
			StringTokenizer tokenizer = new StringTokenizer(list, "|");
			Set<String> tempSet = new HashSet<String>();

			String token = null;
			String temp = null;
			int length = 0;

			while (tokenizer.hasMoreTokens()) {
				token = tokenizer.nextToken();
				if (token != null && token.length() > 0) {
					temp = token.trim();
					length = temp.length();

					if (length > 4) {
						if (temp.startsWith("*/") && temp.endsWith("/*")) {
							tempSet.add(temp.substring(2, length - 1));
						}
					}
				}
			}

			if (tempSet != null && tempSet.size() > 0) {
				tempList = new ArrayList<String>(tempSet);
			}
		}
		return tempList;
	}

	/**
	 * Parses the value for class-patterns and class-names and adds each pattern or
	 * class name in a sequential order to a list.
	 * 
	 * @param list
	 *            The value for class-patterns and class-names.
	 * 
	 * @return the {@link ArrayList} containing the class-patterns and class-names.
	 */
	private static ArrayList<String> parseLazyList(String list) {
		ArrayList<String> tempList = new ArrayList();

		if (list != null && list.length() > 0) {
			Set<String> tempSet = new HashSet<String>();

			StringTokenizer tokenizer = new StringTokenizer(list, "|");
			String token = null;
			String temp = null;
			int c1, c2;

			while (tokenizer.hasMoreTokens()) {
				token = tokenizer.nextToken();
				if (token != null && token.length() > 0) {
					temp = token.trim();
					c1 = temp.indexOf("*/");
					c2 = temp.lastIndexOf("/*");

					if (c1 < 0 && c2 < 0) {
						tempSet.add(temp);
					} else if (c1 >= 0 && c2 > 0) {
						tempSet.add(temp.substring(c1 + 1, c2 + 1));
					} else if (c1 >= 0) {
						tempSet.add(temp.substring(c1 + 1));
					} else if (c2 > 0) {
						tempSet.add(temp.substring(0, c2 + 1));
					}
				}
			}

			// Converting Set<String> to ArrayList<String>
			if (tempSet != null && tempSet.size() > 0) {
				tempList = new ArrayList<String>(tempSet);
			}
		}
		return tempList;
	}

	/**
	 * Checks whether specified class needs to be excluded from BTM agent
	 * instrumentation.
	 * 
	 * @param className the class needs to be checked.
	 * 
	 * @return <tt>true</tt> if the class needs to be excluded; <tt>false</tt> otherwise.
	 */
	static boolean shouldExcludeClass(String className) {
		// Requires an exact excluded name that sits under no included package and is not
		// explicitly included. Unlike isExcluded, dots are not converted here, so callers pass
		// slash-separated names.
		boolean exclude = false;
		if (excludedClasses.contains(className) && isNotIncluded(className)) {
			exclude = notExplicitlyIncluded(className);
		}
		return exclude;
	}

	/**
	 * Checks whether the specified class package prefix is excluded from BTM agent
	 * instrumentation.
	 * 
	 * @param className the class needs to be checked.
	 * 
	 * @return <tt>true</tt> if the class package prefix is excluded; <tt>false</tt>
	 *         otherwise.
	 */
	static boolean isExcludedPackage(String className) {
		try {
			boolean exclude = false;
			// The first matching excluded prefix decides; later prefixes are not consulted.
			for (int i = 0; i < excludedPackagePrefixes.size(); i++) {
				if (className.startsWith(excludedPackagePrefixes.get(i))) {
					if (isNotIncluded(className)) {
						exclude = notExplicitlyIncluded(className);
					}
					break;
				}
			}
			return exclude;
		} catch (ConfigException cfe) {
			return false;
		}
	}

	/**
	 * Checks whether the specified class lies outside all included packages.
	 * 
	 * @param className the class needs to be checked.
	 * 
	 * @return <tt>true</tt> if the class does not start with any included package
	 *         prefix; <tt>false</tt> otherwise.
	 */
	static boolean isNotIncluded(String className) {
		// With no included packages configured, every class counts as not included.
		boolean exclude = true;
		for (int i = 0; i < includedPackages.size(); i++) {
			if (className.startsWith(includedPackages.get(i))) {
				exclude = false;
				break;
			}
		}
		return exclude;
	}

	/**
	 * Checks whether the specified class is not in the list of explicitly
	 * included classes.
	 * 
	 * @param className the class needs to be checked.
	 * 
	 * @return <tt>true</tt> if the class is not included; <tt>false</tt> otherwise.
	 */
	static boolean notExplicitlyIncluded(String className) {
		boolean include = true;
		if (includedClasses.contains(className)) {
			include = false;
		}
		return include;
	}

	/**
	 * Checks whether the specified class name pattern is explicitly excluded.
	 * 
	 * @param className the class needs to be checked.
	 * 
	 * @return <tt>true</tt> if the class matches an excluded pattern; <tt>false</tt>
	 *         otherwise.
	 */
	static boolean isExcludedPattern(String className) {
		try {
			boolean exclude = false;
			for (int i = 0; i < excludedPatterns.size(); i++) {
				String pattern = excludedPatterns.get(i);

				// Uses the same start-or-after-slash matching as isExcluded, stopping at the first
				// matching pattern.
				if (className.startsWith(pattern) || className.indexOf("/" + pattern) > 0) {
					if (isNotIncluded(className)) {
						exclude = notExplicitlyIncluded(className);
					}
					break;
				}
			}

			return exclude;
		} catch (ConfigException cfe) {
			return false;
		}
	}

}
