/*
 * Holds the tracing engine's configuration as static state. A single Properties map of string
 * values is seeded by loadDefaults, then overlaid by config.props and btmOther.props, and then
 * updated entry by entry from positional lists that applyAgentProps receives. The typed fields
 * (thresholds, limits, flags, pattern lists) are derived from that map by the update* methods.
 * refreshFromProps and applyOtherProps re-run those methods in bulk, so callers read getters
 * rather than the map. Per-pattern slow and stalled thresholds come from threshold.props and fall
 * back to the global thresholds. initFilePaths must run once configDir is set and before anything
 * that uses the File fields, and writePropsFile merges new values into an existing file.
 */
package com.eg.tracing;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.UUID;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * This class stores the properties and configuration parameters that are dynamically configured as well as read
 * from the properties files.
 */
public class PropsManager {
    public static final String SEPARATOR=" @ ";

    private static final int DEFAULT_LIMIT = 10;
    /**
     * Caps on how many URLs of each kind are kept per test period. The updateMax*Urls methods
     * reset them to DEFAULT_LIMIT when the value does not parse as an int, and a negative number
     * is accepted as given.
     */
    private static int maxSlowUrls = DEFAULT_LIMIT, maxErrorUrls = DEFAULT_LIMIT, maxHealthyUrls = DEFAULT_LIMIT, maxStalledUrls = DEFAULT_LIMIT;

    /**
     * Millisecond cutoffs. updateMethodCutoff falls back to 250 when the value is not numeric, and
     * updateSqlCutoff falls back to 10 through setSqlExecCutoff.
     */
    private static  double methodCutoff = 250, sqlExecCutoff = 10;
    private static boolean healthyUrlTrace = false;
    /**
     * Base directory for every props file. initFilePaths, loadConfigFile, loadThresholds and
     * removeThresholdsWithPrefix join it to a file name with File.separatorChar, so it must be set
     * before any of them runs.
     */
    public static  String configDir = "";
    /**
     * Replaced by updateComponentGuid whenever config supplies a non-empty COMPONENT_GUID.
     * Replaced by a random UUID in ensureComponentGuid while it is null or reads "none" in any
     * case.
     */
    private static  String componentGuid = "NONE"; // JVM GUID to identify an JVM uniquely

    /**
     * Holds the key of the HTTP header property which has the details of the remote host's address
     */
    private static String remoteHeaderAddress = null;
    public static int lastRequestIndex = -1, lastSeenIndex = -1;
    public static InetAddress hostAddress;

    public static boolean enableTracking = false,
                    enableSnapshot = false, enableDump = false, enableAlerts = false;

    /**
     * Also feeds maxTracePeriod through updateMaxTracePeriod. When the value fails to parse,
     * updateSlowThreshold falls back to 3000 rather than to this starting value.
     */
    private static double slowThreshold = 4000; //Millisconds
    /**
     * Milliseconds, derived from egMeasPeriod seconds times 1000. It starts at 0, so the first
     * update with any non-zero period counts as a change and triggers rescheduling.
     */
    private static long measurePeriod;
    /**
     * Set to ten times measurePeriod, and recomputed only when updateMeasurePeriod sees a changed
     * period while polling is enabled.
     */
    private static long switchoverCutoff;

    /**
     * Refilled in place by updateExcludedChars. getExcludedChars hands out this same instance, so
     * holders of it see later refills.
     */
    private static Vector excludedChars = new Vector();

    /**
     * Names of the tracked events. The last three are only counted when the agent version is 6.3 or higher.
     */
    private static final String[] TRACKED_EVENT_NAMES = new String[] {"ALL_URLS", "SLOW_URLS", "ERROR_URLS", "STALLED_URLS", "SQL" ,
                         "FIRST_ALL",  "FIRST_SLOW",  "FIRST_ERROR",  "FIRST_STALLED", "CPU_TIME", "BLOCK_TIME", "WAIT_TIME"};

    /**
     * Total number of events being monitored
     */
    private static int trackedEventCount = TRACKED_EVENT_NAMES.length -3;

    /**
     * The one store that every loader writes into and every update* method reads from. Later puts
     * replace earlier ones, so the order loadDefaults, then config.props, then btmOther.props,
     * then agent props decides which value wins.
     */
    private static final Properties params = new Properties();
    /**
     * The true here is overwritten by the static block below, which calls disableBtm. BTM
     * therefore starts disabled until setBtmEnabled or enableBtm turns it on.
     */
    private static boolean btmEnabled = true;
    /**
     * Changed only through setMaxUrlSegments. applyAgentProps and refreshFromProps pass the
     * segment setting to AgentConnector instead of writing it here.
     */
    private static int maxUrlSegments = 3;

    /**
     * Lazy time period in seconds. The default value is 180 seconds.
     */
    public static int lazyPeriodSeconds = 180;// 3 minutes
    private static long maxPojoTraceCount = 1000; // no. of POJO traces to be stored per request.
    /**
     * Starts at 1000 ms. updateMaxPojoTime replaces it with the configured seconds times 1000, and
     * uses 10000 when parsing fails.
     */
    private static long maxTraceTime = 1 * 1000; // 1 second
    /**
     * Equals maxTraceTime plus the truncated slowThreshold once updateMaxTracePeriod has run.
     * Until then it is only maxTraceTime.
     */
    private static long maxTracePeriod = maxTraceTime;
    private static long maxSqlTraceCount = 500;
    /**
     * Set only from MAX_SQL_CALL_COUNT_LIMIT in applyOtherProps. An unparsable value leaves the
     * current limit in place.
     */
    private static long maxSqlCallLimit = 100000; //Maximum number of SQL calls to capture BTM data against complex SQL
    private static long maxSqlErrorCount = 10;
    private static int maxExceptionLineCount = 10; // Max lines to be captured for the exception stack trace
    private static int maxMongoQueryLength = 1024; // Max length of MongoDB query string


    /**
     * The three exception limits are stored as non-overlapping slices. Example: agent values 5,
     * 100 and 1000 become stack 5, FQEN 100 - 5 = 95, and trace 1000 - (95 + 5) = 900.
     */
    private static long maxExceptionStackLimit = 5;
    private static long maxExceptionFqenLimit = 100;
    private static long maxExceptionTraceLimit = 1000;

    /**
     * Number of DD data entries for each request
     */
    private static int ddDataPerRequest = 100;
    /**
     * Milliseconds. It changes only through setDdCollectionTime.
     */
    private static long ddCollectionTime = 5 * 60 * 1000; // 5 minutes

    /**
     * Changed only through setDefaultThreshold; no props key feeds it.
     */
    private static double defaultThreshold = 250; // Default start threshold time

    public static final String STALLED_THRESHOLD_PERIOD_KEY = "STALLED_THRESHOLD_PERIOD";

    /**
     * Default stalled threshold in milliseconds.
     */
    private static long stalledThreshold = 60000;

    /**
     * updateMonitoringMode replaces this only when the parsed mode differs, and it resets the mode
     * to 1 on any parse failure, including a null value.
     */
    private static int monitoringMode = 1;

    //keys in Property file
    private static final String MAX_EXCE_STACK_TRACE_CAPTURE_LIMIT_KEY = "MAX_EXCE_STACK_TRACE_CAPTURE_LIMIT";

    /**
     * In addition to maximum exception traces specified in {@value #MAX_EXCEPTION_TRACE_LINE_COUNT_KEY}, we capture FQEN for each exception
     * traces. This property controls the maximum exception traces for which we capture FQEN data
     */
    private static final String MAX_EXCE_FQEN_CAPTURE_LIMIT_KEY = "MAX_EXCE_FQEN_CAPTURE_LIMIT";

    /**
     * This property controls the maximum possible exception traces for the application.
     */
    private static final String MAX_EXCE_TRACE_COUNT_LIMIT_KEY = "MAX_EXCE_TRACE_COUNT_LIMIT";

    //POJO limit
    private static final String MAX_POJO_CALL_TRACE_COUNT_KEY = "MAX_POJO_CALL_TRACE_COUNT";
    private static final String MAX_POJO_CALL_TRACE_TIME_KEY = "MAX_POJO_CALL_TRACE_TIME";
    private static final String MAX_SQL_QUERY_COUNT_KEY = "MAX_SQL_QUERY_COUNT";
    private static final String MAX_SQL_ERROR_QUERY_COUNT_KEY = "MAX_SQL_ERROR_QUERY_COUNT";

    /**
     * Controls the max SQL calls to capture SQL data during single BTM processing. The default value is 100000
     */
    private static final String MAX_SQL_CALL_COUNT_LIMIT_KEY = "MAX_SQL_CALL_COUNT_LIMIT";

    /**
     * Props keys are matched case-sensitively by Properties, so this mixed-case spelling must
     * match the file exactly. The default value set in loadDefaults is a single backslash.
     */
    private static final String CHARS_TO_EXCLUDE_KEY = "Chars_TO_Exclude";
    private static final String IGNORE_EXCEPTIONS_KEY = "IGNORE_EXCEPTIONS";
    private static final String INCLUDE_EXCEPTIONS_KEY = "INCLUDE_EXCEPTIONS";
    private static final String MAX_EXCEPTION_TRACE_LINE_COUNT_KEY = "MAX_EXCEPTION_TRACE_LINE_COUNT";
    private static final String MAX_POINTCUT_LIMIT_KEY = "MAX_POINTCUT_LIMIT";
    private static final String RECURSION_TRACE_LIMIT_KEY = "RECURSION_TRACE_LIMIT";
    private static final String SHOW_CALLGRAPH_IN_LOG_KEY = "SHOW_CALLGRAPH_IN_LOG";
    private static final String MAX_MONGODB_QUERY_LENGTH_KEY = "MAX_MONGODB_QUERY_LENGTH";

    /**
     * applyTransactionTests repeats several of these mixed-case keys as string literals when it
     * builds the reset map for the agent. Renaming a constant here means changing those literals
     * too.
     */
    private static final String MONITORING_MODE_KEY = "Monitoring_Mode";
    private static final String MAX_URL_SEGMENTS_KEY = "Max_URL_Segments";
    private static final String EXCLUDED_PATTERNS_KEY = "Excluded_Patterns";

    /**
     * Used for the key-transaction test (testType 0 in applyAgentProps). Excluded_Patterns serves
     * the auto-discover test.
     */
    private static final String MANUAL_EXCLUDED_PATTERNS_KEY = "Manual_Excluded_Patterns" ;

    //additional keys
    private static final String SLOW_URL_THRESHOLD_KEY = "Slow_URL_Threshold";
    private static final String STALLED_URL_THRESHOLD_KEY = "Stalled_URL_Threshold";
    private static final String METHOD_EXEC_CUTOFF_KEY = "Method_Exec_CutOff";
    private static final String SQL_EXEC_CUTOFF_KEY = "SQL_Exec_CutOff";

    private static final String MAX_SLOW_URLS_PER_TEST_PERIOD_KEY = "Max_Slow_URLs_Per_Test_Period";
    private static final String MAX_ERROR_URLS_PER_TEST_PERIOD_KEY = "Max_Error_URLs_Per_Test_Period";
    private static final String MAX_HEALTHY_URLS_PER_TEST_PERIOD_KEY = "Max_Healthy_URLs_Per_Test_Period";
    private static final String MAX_STALLED_URLS_PER_TEST_PERIOD_KEY = "Max_Stalled_URLs_Per_Test_Period";
    private static final String HEALTHY_URL_TRACE_KEY = "Healthy_URL_Trace";
    /**
     * The value is in seconds; updateMeasurePeriod multiplies it by 1000.
     */
    private static final String MEAS_PERIOD_KEY = "egMeasPeriod";
    /**
     * The value "None" in any case means no key patterns are configured. applyAgentProps and
     * applyUrlPatterns then switch pattern matching off in AgentConnector.
     */
    private static final String URL_PATTERNS_KEY="URL_Patterns";

    /**
     * We get IP address of the remote machine from the HTTP header based on this value
     */
    private static final String REMOTE_HEADER_ADDRESS_KEY = "REMOTE_HEADER_ADDRESS";

    private static final String  MAX_AUTO_GROUPED_URLS_KEY = "MAX_AUTO_GROUPED_URLS";
    private static final String MAX_MANUAL_GROUPED_URLS_KEY = "MAX_MANUAL_GROUPED_URLS";
    private static final int DEFAULT_GROUP_LIMIT = 50;
    /**
     * updateAutoGroupLimit and updateManualGroupLimit reset these to DEFAULT_GROUP_LIMIT for
     * values of zero or less, or for values that do not parse. A null or empty value keeps the
     * current limit.
     */
    private static int autoGroupLimit = DEFAULT_GROUP_LIMIT,manualGroupLimit = DEFAULT_GROUP_LIMIT;

    private static final String HTTP_STATUS_CODE_KEY = "HTTP_STATUS_CODE";
    private static final String HTTP_COOKIES_KEY = "HTTP_COOKIES";
    private static final String HTTP_HEADERS_KEY = "HTTP_HEADERS";

    /**
     * Parsed with Boolean.parseBoolean, so only "true" in any case turns a flag on. Anything else,
     * including null, turns it off.
     */
    private static boolean httpStatusEnabled = false, httpHeadersEnabled = false, httpCookiesEnabled = false;
    /**
     * Both lists are cleared and refilled in place by updateIgnoreExceptions and
     * updateIncludeExceptions. Lookups are exact string matches against the trimmed
     * comma-separated names.
     */
    private static ArrayList excludeExceptionList = new ArrayList();
    private static ArrayList includeExceptionList = new ArrayList();
    /**
     * updatePointcutLimit ignores values of 100 or less. A value that does not parse resets the
     * limit to 1000.
     */
    private static int pointcutLimit = 1000;
    /**
     * updateRecursionLimit takes any parsed int, with no lower bound. A value that does not parse
     * resets it to 1000.
     */
    private static int recursionLimit = 1000;
    private static boolean showCallgraph = false;

    private static final String RUM_FLAG_KEY = "RUMFLAG";
    /**
     * Decided once. rumFlagSet makes refreshFromProps read RUMFLAG only on its first call, so
     * later changes to that key have no effect.
     */
    private static boolean rumFlag = false;
    private static final String RUM_SCRIPT_KEY = "RUM_SCRIPT";
	private static final String RUM_EXCLUDE_URL_PATTERN_KEY = "Rum_Exclude_Url_Pattern";
	private static final String RUM_INCLUDE_URL_PATTERN_KEY = "Rum_Include_Url_Pattern";
    /**
     * applyOtherProps replaces this with two spaces followed by the configured RUM_SCRIPT. A
     * missing script or one that reads "none" keeps the previous value.
     */
    private static String rumScript = "  ";
    private static boolean rumFlagSet = false;
    /**
     * Both lists are rebuilt by parseUrlList on every applyOtherProps call from '|'-separated
     * patterns. They are replaced, not cleared.
     */
    private static ArrayList<String> rumExcludeUrls = new ArrayList<String>();
    private static ArrayList<String> rumIncludeUrls = new ArrayList<String>();

    private static final String TRACK_CPU_TIME_KEY = "TRACK_CPU_TIME";
    private static final String TRACK_BLOCKED_WAITED_TIME_KEY = "TRACK_BLOCKED_WAITED_TIME";
    /**
     * Only ever assigned true, in applyAgentProps, when the extended tail of the list starts with
     * something other than "-". Once set, it stays true for the life of the class.
     */
    private static boolean agentVersion63Plus = false;

    /**
     * Default list of static components' extensions that are excluded from BTM 
     * instrumentation.
     */
	private static final String STATIC_EXTENSIONS = 
					"*.ttf,*.otf,*.woff,*.woff2," +
					"*.eot,*.cff,*.afm,*.lwfn,*.ffil,*.fon,*.pfm,*.pfb,*.std,*.pro,*.xsf," +
					"*.jpg,*.jpeg,*.jpe,*.jif,*.jfif,*.jfi,*.jp2,*.j2k,*.jpf,*.jpx,*.jpm," +
					"*.jxr,*.hdp,*.wdp,*.mj2,*.webp,*.gif,*.png,*.apng,*.mng,*.tiff,*.tif," +
					"*.xbm,*.bmp,*.dib,*.svg,*.svgz,*.mpg,*.mpeg,*.mpeg2,*.avi,*.wmv," +
					"*.mov,*.rm,*.ram,*.swf,*.flv,*.ogg,*.webm,*.mp4,*.ts,*.mid,*.midi," +
					"*.rm,*.ram,*.wma,*.aac,*.wav,*.ogg,*.mp3,*.mp4,*.css,*.js,*.ico,*.cur,"+
					"/acmewatch*";
    private static final String RUM_BTM_FLAG_KEY = "RUM_BTM_FLAG";
    /**
     * Parsed with Boolean.parseBoolean in applyOtherProps. A missing or empty RUM_BTM_FLAG keeps
     * the current value.
     */
    private static boolean rumBtmFlag = false;

    // BTM starts out disabled
    static {
        // Runs during class initialisation, after the fields declared above it. It prints a
        // timestamped line to standard output and sets btmEnabled to false.
        disableBtm();
    }

    /**
     * These stay null until initFilePaths builds them from configDir. removeThresholdsWithPrefix,
     * saveThresholdDetails and saveDiscovery write through them.
     */
    public static File btmLoggingFile, btmOtherFile, configFile, customFile;
    public static File thresholdFile, autodiscoveryFile;
    public static String btmLoggingPath, btmOtherPath;
    private static String configPath, customPath, thresholdPath, autodiscoveryPath;

    /**
     * Public per-URL tables. slowUrlThresholds is cleared here when the key-transaction test is
     * disabled or URL_Patterns becomes "none".
     */
    public static Hashtable<String,String> slowUrlThresholds = new Hashtable<String,String>();
    public static Hashtable<String,String> stalledUrlThresholds = new Hashtable<String,String>();
    public static Vector slowUrlLists = new Vector();
    public static Vector stalledUrlLists = new Vector();
    /**
     * Filled from the Thresh4B> entries in threshold.props by parseAutoThresholds. Entries are
     * only put, never removed, so a reload overwrites matching patterns and leaves the others in
     * place.
     */
    private static Hashtable<String,Double> autoSlowLimits = new Hashtable<String,Double>();
    private static Hashtable<String,Double> autoStalledLimits = new Hashtable<String,Double>();

    /**
     * Filled from the Thresh4KB> entries by parseKeyThresholds, with the same put-only behaviour
     * as the auto tables.
     */
    private static Hashtable<String,Double> keySlowLimits = new Hashtable<String,Double>();
    private static Hashtable<String,Double> keyStalledLimits = new Hashtable<String,Double>();

    /** URL patterns excluded from auto-discovered transactions (Excluded_Patterns). */
    public static Collection<String> excludedPatterns = new CopyOnWriteArrayList<String>();

    /** URL patterns excluded from key transactions (Manual_Excluded_Patterns). */
    public static Collection<String> keyExcludedPatterns = new CopyOnWriteArrayList<String>();

    /** Key transactions: name to URL pattern (URL_Patterns). */
    public static Hashtable<String,String> keyTransactions = new Hashtable<String,String>();

    /**
     * Use for determining the BTM agent's mode.
     * If BTM agent is running in PUSH mode, then this property will be set to false.
     */
    public static boolean pollingEnabled = true;

    /**
     * applyOtherProps sets this from INSTRUMENTATION_LEVEL: "1" gives ONE, "2" gives TWO, and any
     * other non-empty value gives THREE. A missing value keeps the current level.
     */
    private static InstrumentationLevel instrumentationLevel = InstrumentationLevel.THREE;

    private static final String INSTRUMENTATION_LEVEL_KEY = "INSTRUMENTATION_LEVEL";

    /**
     * Everything here is static, and the private constructor prevents instances.
     */
    private PropsManager() {
    }

    /**
     * Use this method to load an initial set of configuration parameters.
     */
    static void loadDefaults() {
        try {
        // Clearing first makes a reload discard values left by earlier props files before the
        // defaults are seeded again.
        params.clear();
        params.put(MONITORING_MODE_KEY, "1");
        params.put(MAX_URL_SEGMENTS_KEY, "3");
        // Auto-discovered and key transactions both start with the same static-resource exclusion
        // list.
        params.put(EXCLUDED_PATTERNS_KEY, STATIC_EXTENSIONS);
        params.put(SLOW_URL_THRESHOLD_KEY, "4000.0");
        params.put(STALLED_URL_THRESHOLD_KEY, "60000.0");
        params.put(METHOD_EXEC_CUTOFF_KEY, "250.0");
        params.put(SQL_EXEC_CUTOFF_KEY, "10.0");
        params.put(MAX_SLOW_URLS_PER_TEST_PERIOD_KEY, "10");
        params.put(MAX_ERROR_URLS_PER_TEST_PERIOD_KEY, "10");
        params.put(MAX_STALLED_URLS_PER_TEST_PERIOD_KEY, "10");
        params.put(MAX_HEALTHY_URLS_PER_TEST_PERIOD_KEY, "10");
        params.put(HEALTHY_URL_TRACE_KEY, "false");
        params.put(MEAS_PERIOD_KEY, "300");
        params.put(MANUAL_EXCLUDED_PATTERNS_KEY, STATIC_EXTENSIONS);
        // "None" is non-empty, so updateComponentGuid adopts it as the GUID. ensureComponentGuid
        // then treats it as missing and generates a UUID.
        params.put("COMPONENT_GUID", "None");
        params.put("NODE_ID", "None");
        params.put(URL_PATTERNS_KEY, "None");
        params.put(MAX_POJO_CALL_TRACE_COUNT_KEY, "1000");
        // In seconds. updateMaxPojoTime turns "10" into 10000 ms.
        params.put(MAX_POJO_CALL_TRACE_TIME_KEY, "10");
        params.put(RECURSION_TRACE_LIMIT_KEY, "1000");
        params.put(MAX_POINTCUT_LIMIT_KEY, "1000");
        params.put(MAX_EXCEPTION_TRACE_LINE_COUNT_KEY, "10");
        params.put(INCLUDE_EXCEPTIONS_KEY, "None");
        params.put(IGNORE_EXCEPTIONS_KEY, "None");
        params.put(CHARS_TO_EXCLUDE_KEY, "\\");
        params.put(MAX_AUTO_GROUPED_URLS_KEY, DEFAULT_GROUP_LIMIT+"");
        params.put(MAX_MANUAL_GROUPED_URLS_KEY, DEFAULT_GROUP_LIMIT+"");
        params.put(MAX_SQL_QUERY_COUNT_KEY, "500");

        params.put(HTTP_STATUS_CODE_KEY, "false");
        params.put(HTTP_COOKIES_KEY, "false");
        params.put(HTTP_HEADERS_KEY, "false");

        params.put(TRACK_CPU_TIME_KEY, "false");
        params.put(TRACK_BLOCKED_WAITED_TIME_KEY, "false");
        params.put(MAX_MONGODB_QUERY_LENGTH_KEY, "1024");
        params.put(MAX_SQL_ERROR_QUERY_COUNT_KEY, "10");
        params.put(MAX_EXCE_STACK_TRACE_CAPTURE_LIMIT_KEY, "5");
        params.put(MAX_EXCE_FQEN_CAPTURE_LIMIT_KEY, "100");
        params.put(MAX_EXCE_TRACE_COUNT_LIMIT_KEY, "1000");

        // With "None", both test keys exist but read neither "true" nor "false".
        // applyTransactionTests therefore changes nothing until config supplies real values.
        params.put("BusinessTransTest","None");
        params.put("KBusinessTransTest","None");
        params.put(REMOTE_HEADER_ADDRESS_KEY, "X-Forwarded-For");

        // Constructed only for the effects of its constructor; the instance is not kept.
        new TimeZoneTracker();
        } catch (PropsReadException propsexe) {

        }

    }

    /**
     * This is to load the configuration parameters from the <b>Other properties</b> files.
     *
     * @param isPush Flag to specify whether the push mode setting should be read
     */
    static void loadBtmFile(boolean isPush) {
        int read = 0;
        boolean propsLoaded = false;
        try {
            // The config file is merged and applied first. btmOther.props is then loaded over it,
            // so its values win for any key both files share.
            loadConfigFile();
            //Load BTM other props
            try (BufferedInputStream in = new BufferedInputStream (new FileInputStream (btmOtherPath))) { params.load(in); }
            BtmLoggers.btmLog.info("Using the following parameters from file {} ",btmOtherPath);
            BtmLoggers.btmLog.info(params.toString());
            // Set only after the load succeeds, so a missing or unreadable btmOther.props skips
            // the push-mode check below.
            propsLoaded = true;
        } catch (FileNotFoundException nfe) {
            BtmLoggers.btmLog.warn(" BTM props file not found {} ", nfe);
        } catch (IOException ioe) {
            BtmLoggers.btmLog.warn(" IOException while trying to read from BTM props file {} ", ioe);
        }
        // pollingEnabled changes only when the caller asks for the push check and the file loaded.
        // Otherwise it keeps its current value.
        if(isPush & propsLoaded) {
            String push_mode = params.getProperty("PUSH_TO_AGENT_MODE");
            // Any value other than "true" in any case, including a missing key, selects polling
            // mode.
            if(push_mode!= null && push_mode.equalsIgnoreCase("true")) {
                pollingEnabled = false; //Push mode
            }else {
                pollingEnabled = true;//Polling mode
            }
        }
    }

    /**
     * Loads the config property file
     */
    static void loadConfigFile() {
        String propsFile = configDir + File.separatorChar + "config.props";
        try {
            Properties prop = new Properties();
            // A missing file raises FileNotFoundException, which is logged. In that case params,
            // the GUID and the agent config all stay as they were.
            try (BufferedInputStream in = new BufferedInputStream (new FileInputStream (propsFile))) { prop.load(in); }
            // An empty file is reported and nothing is merged, so the defaults stay in effect.
            if(prop.isEmpty()) {
                BtmLoggers.btmLog.error("{} is empty. Please download new {} file ",propsFile, "config.props");
            }else {
                BtmLoggers.btmLog.info("Using the following parameters from file {} ",propsFile);
                // putAll overwrites defaults and earlier values key by key. Keys absent from the
                // file keep their earlier values.
                params.putAll(prop);
                BtmLoggers.btmLog.info(params.toString());
                //Read the component GUID from the config file
                boolean isValid = updateComponentGuid(propsFile);
                // The order is: GUID, node id, mode reset, agent config, and finally the test
                // flags. applyTransactionTests reads the values just merged in above.
                AgentConfig.setNodeId(params.getProperty("NODE_ID"));
                BtmLoggers.btmLog.debug("Is JVM GUID valid ? {} ",isValid);
                AgentMode.resetMode();
                AgentConfig.loadConfigFromProps();
                applyTransactionTests();
            }
        } catch (FileNotFoundException nfe) {
            BtmLoggers.btmLog.warn("Config file not found {} : {} ", propsFile, nfe.getMessage());
        } catch (IOException ioe) {
            BtmLoggers.btmLog.warn("IOException while trying to read from {} : {} ", propsFile, ioe);
        }
    }

    /**
     * Use this method to enable or disable BTM engine based on the configured tests.
     * If a test is disabled, its thresholds are removed and default props are sent to the agent.
     */
    private static void applyTransactionTests() {
        //Reconfigure Transaction Flow test
        if(params.containsKey("TransactionFlowTest")) {
            // Only "true" enables runtime flags here. A "false" value does not disable them in
            // this method.
            String testStr = params.getProperty("TransactionFlowTest");
            if(testStr.equalsIgnoreCase("true")) {
                RuntimeFlags.setEnabled(true);
            }
        }
        // With neither test key present there is nothing to enable or disable. BTM keeps its
        // current state and threshold.props is left untouched.
        if(!params.containsKey("KBusinessTransTest") && !params.containsKey("BusinessTransTest")) {
            //No configuration for BTM tests
            return;
        }
        // When the key-transaction test is off, this branch clears the slow URL thresholds,
        // disables BTM, resets URL_Patterns to none, and strips the Thresh4KB> entries from
        // threshold.props.
        if(params.getProperty("KBusinessTransTest").equalsIgnoreCase("false")) {
            //Disable the Key Business Test
            slowUrlThresholds.clear();
            setBtmEnabled(false);//Disable the BTM
            // The agent is told about the reset only when the stored value was not already "none",
            // which avoids resending an unchanged value.
            if(!((String)params.get(URL_PATTERNS_KEY)).equalsIgnoreCase("none")) {
                //Reset the URL_Patterns in properties and send it to the agent
                params.setProperty(URL_PATTERNS_KEY, "none");
                HashMap map = new HashMap();
                map.put(URL_PATTERNS_KEY, "none");
                AgentConfig.sendComponentConfig(map);
            }
            BtmLoggers.btmLog.debug(" KBusinessTransTest test is disabled.");
            // Remove the key business thresholds
            removeThresholdsWithPrefix("Thresh4KB>");
        }
        // When the auto-discover test is off, this branch disables BTM and strips only the
        // Thresh4B> entries, leaving key-transaction thresholds in the file.
        if(params.getProperty("BusinessTransTest").equalsIgnoreCase("false")) {
            //Disable the Auto Discover Test
            BtmLoggers.btmLog.debug(" BusinessTransTest test is disabled.");
            setBtmEnabled(false);//Disable the BTM for auto discover test
            // Remove the auto discover thresholds
            removeThresholdsWithPrefix("Thresh4B>");
        }
        //Reset the BTM props to defaults
        if(params.getProperty("BusinessTransTest").equalsIgnoreCase("false") &&
           params.getProperty("KBusinessTransTest").equalsIgnoreCase("false")) {
            // When both tests are off, the agent receives the full default set. It matches
            // loadDefaults except for COMPONENT_GUID, NODE_ID and the two test keys, and the local
            // params keep their current values.
            HashMap oldProps = new HashMap();
            oldProps.put("Monitoring_Mode", "1");
            oldProps.put("Max_URL_Segments", "3");
            oldProps.put("Excluded_Patterns", STATIC_EXTENSIONS);
            oldProps.put("Slow_URL_Threshold", "4000.0");
            oldProps.put("Stalled_URL_Threshold", "60000.0");
            oldProps.put("Method_Exec_CutOff", "250.0");
            oldProps.put("SQL_Exec_CutOff", "10.0");
            oldProps.put("Max_Slow_URLs_Per_Test_Period", "10");
            oldProps.put("Max_Error_URLs_Per_Test_Period", "10");
            oldProps.put("Max_Stalled_URLs_Per_Test_Period", "10");
            oldProps.put("Max_Healthy_URLs_Per_Test_Period", "10");
            oldProps.put("Healthy_URL_Trace","false");
            oldProps.put("egMeasPeriod","300");
            oldProps.put("Manual_Excluded_Patterns", STATIC_EXTENSIONS);
            oldProps.put("URL_Patterns","None");
            oldProps.put("MAX_POJO_CALL_TRACE_COUNT", "1000");
            oldProps.put("MAX_POJO_CALL_TRACE_TIME", "10");
            oldProps.put("RECURSION_TRACE_LIMIT", "1000");
            oldProps.put("MAX_POINTCUT_LIMIT", "1000");
            oldProps.put("MAX_EXCEPTION_TRACE_LINE_COUNT", "10");
            oldProps.put("INCLUDE_EXCEPTIONS", "None");
            oldProps.put("IGNORE_EXCEPTIONS", "None");
            oldProps.put("Chars_TO_Exclude", "\\");
            oldProps.put(MAX_AUTO_GROUPED_URLS_KEY, DEFAULT_GROUP_LIMIT+"");
            oldProps.put(MAX_MANUAL_GROUPED_URLS_KEY, DEFAULT_GROUP_LIMIT+"");
            oldProps.put(MAX_SQL_QUERY_COUNT_KEY, "500");
            oldProps.put(HTTP_STATUS_CODE_KEY, "false");
            oldProps.put(HTTP_COOKIES_KEY, "false");
            oldProps.put(HTTP_HEADERS_KEY, "false");

            oldProps.put(TRACK_CPU_TIME_KEY, "false");
            oldProps.put(TRACK_BLOCKED_WAITED_TIME_KEY, "false");
            oldProps.put(MAX_MONGODB_QUERY_LENGTH_KEY, "1024");
            oldProps.put(MAX_SQL_ERROR_QUERY_COUNT_KEY, "10");
            oldProps.put(MAX_EXCE_STACK_TRACE_CAPTURE_LIMIT_KEY, "5");
            oldProps.put(MAX_EXCE_FQEN_CAPTURE_LIMIT_KEY, "100");
            oldProps.put(MAX_EXCE_TRACE_COUNT_LIMIT_KEY, "1000");
            oldProps.put(REMOTE_HEADER_ADDRESS_KEY, "X-Forwarded-For");

            AgentConfig.sendComponentConfig(oldProps);
        }
        // This check runs after the disable branches, so mixed settings end with BTM enabled.
        // Example: KBusinessTransTest=false and BusinessTransTest=true disables BTM at the first
        // branch and re-enables it here.
        if(params.getProperty("KBusinessTransTest").equalsIgnoreCase("true") ||
           params.getProperty("BusinessTransTest").equalsIgnoreCase("true")){
            //Either BT or KBT test is enabled
            if(!isBtmEnabled()) {
                setBtmEnabled(true);//BTM for auto discover test
            }
        }
    }

    /**
     * Reads threshold.props, drops every key that starts with the prefix, and rewrites the file. A
     * missing file is logged and nothing is written.
     */
    private static void removeThresholdsWithPrefix(String prefix) {
        String propsFile = configDir + File.separatorChar + "threshold.props";
        try {
            Properties prop = new Properties();
            try (BufferedInputStream in = new BufferedInputStream(new FileInputStream(propsFile))) { prop.load(in); }
            BtmLoggers.btmLog.info("Using the following parameters from file {} ",propsFile);
            BtmLoggers.btmLog.info(prop.toString());
            String key;
            // Iterating over a copy lets keys be removed from prop without disturbing the
            // iterator.
            Hashtable clonedProps = new Hashtable(prop);
            Iterator keys = clonedProps.keySet().iterator();
            while(keys.hasNext()) {
                key = (String) keys.next();
                //remove specific threshold type
                if(key.startsWith(prefix)) {
                    prop.remove(key);
                }
            }
            // Writes to thresholdFile, which initFilePaths built from configDir. That is the same
            // file read above only when initFilePaths ran after configDir was set.
            try (FileOutputStream out = new FileOutputStream(thresholdFile)) {
                // store rewrites the whole file with a header that names the node id. Key order
                // follows Properties iteration, not the order in the original file.
                prop.store(out, "Please, Don't edit below threshold.details for the component : "+ AgentConfig.getNodeId());
            }
        } catch (FileNotFoundException nfe) {
            BtmLoggers.btmLog.warn("Thresh file not found {} : {}", propsFile, nfe.getMessage());
        } catch (IOException ioe) {
            BtmLoggers.btmLog.warn("IOException while trying to read from {} : {}", propsFile, ioe);
        }
    }


    /**
     * Loads per-pattern thresholds from threshold.props into the auto and key tables. Each table
     * is filled only when its test is configured as "true".
     */
    public static void loadThresholds() {
        if(!params.containsKey("KBusinessTransTest") && !params.containsKey("BusinessTransTest")) {
            //No configuration for BTM tests
            return;
        }
        String propsFile = configDir + File.separatorChar + "threshold.props";
        try {
            Properties prop = new Properties();
            try (BufferedInputStream in = new BufferedInputStream (new FileInputStream (propsFile))) { prop.load(in); }
            BtmLoggers.btmLog.info("Using the following parameters from file {}",propsFile);
            BtmLoggers.btmLog.info(prop.toString());
            // The prefix selects the table: Thresh4B> entries feed the auto-discover tables and
            // Thresh4KB> entries feed the key tables.
            if(((String)params.get("BusinessTransTest")).equalsIgnoreCase("true")) {
                parseAutoThresholds(extractThresholds(prop, "Thresh4B>"));
            }
            if(((String)params.get("KBusinessTransTest")).equalsIgnoreCase("true")) {
                parseKeyThresholds(extractThresholds(prop, "Thresh4KB>"));
            }
        } catch (FileNotFoundException nfe) {
            BtmLoggers.btmLog.warn("Config file not found {} : {}", propsFile, nfe.getMessage());
        } catch (IOException ioe) {
            BtmLoggers.btmLog.warn("IOException while trying to read from {} : {}", propsFile, ioe);
        }
    }

    /**
     * Returns the entries whose key starts with the prefix, with the prefix removed from the key.
     * Example: "Thresh4B>/login" becomes "/login". The two prefixes differ at their eighth
     * character, so neither one matches the other's keys.
     */
    private static Hashtable extractThresholds(Properties prop, String expectedType) {
        Iterator keys = prop.keySet().iterator();
        String key, value;
        Hashtable thresholdTable = new Hashtable();
        while(keys.hasNext()) {
            key = (String) keys.next();
            value = (String)prop.get(key);
            if(key.startsWith(expectedType)) {
                thresholdTable.put(key.replace(expectedType, ""), value);
            }
        }
        return thresholdTable;
    }

    /**
     * Returns the number of tracked event names
     */
    public static int getEventCount() {
        // Always the full array length of 12, whatever the agent version. getTrackedEventCount
        // instead returns 9 or 12.
        return TRACKED_EVENT_NAMES.length;
    }

    /**
     * Reads the COMPONENT_GUID from the loaded params.
     *
     * @param location Properties file name used for logging
     * @return true if a GUID is present
     */
    private static boolean updateComponentGuid(String location) {
        try {
            boolean isValid = false;
            String value = params.getProperty("COMPONENT_GUID");
            // A missing or empty GUID leaves componentGuid unchanged, so an earlier GUID or "NONE"
            // stays in effect.
            if(value != null && value.length()>0) {
                componentGuid = value;
                BtmLoggers.btmLog.info("JVM is assigned with the GUID : {}", componentGuid);
                isValid = true;
            }else {
                BtmLoggers.btmLog.info("JVM GUID is not available in the {} ", location);
            }
            return isValid;
        } catch (PropsReadException propsexe) {
            return false;
        }
    }

     /**
     * Checks whether the BTM agent is operating in Polling mode or Push mode
     * @return true if the BTM agent is operating in polling mode, else returns false for push mode
     */
    public static boolean isPollingMode() {
        return pollingEnabled;
    }

    /**
     * Use this method to parse raw data and extract normal and stalled threshold values for patterns
     * related to AutoDiscover Transaction Test
     *
     * @param data Encoded form of stalled and slow thresholds ("stalled/slow") for each pattern
     */
    static void parseAutoThresholds(Hashtable data) {
        // Each value holds "stalled/slow" in milliseconds. Example: "60000/4000" splits at index 5
        // into stalled 60000 and slow 4000.
        Iterator patterns = data.keySet().iterator();
        String pattern, limits;
        Double slowLimit, stalledLimit;
        int index;
        while(patterns.hasNext()) {
            pattern = (String)patterns.next();
            limits = (String)data.get(pattern);
            index = limits.indexOf("/");
            // index must be greater than 0, so values without a slash, or with the slash first,
            // are skipped without a log message.
            if(index>0) {
                String stalled = limits.substring(0, index);//Stalled threshold limit
                String slow = limits.substring(index+1); //Slow threshold Limit
                // Both numbers are parsed before either is stored. A half-valid value such as
                // "60000/x" therefore leaves the pattern's earlier limits untouched.
                try {
                    stalledLimit = Double.parseDouble(stalled);
                    slowLimit = Double.parseDouble(slow);
                    autoSlowLimits.put(pattern, slowLimit);
                    autoStalledLimits.put(pattern, stalledLimit);
                }catch (NumberFormatException nfe) {
                    BtmLoggers.btmLog.warn("Invalid threshold for the pattern : {} & Value : {} , {} ", pattern, stalled, slow );
                    BtmLoggers.btmLog.warn(""+nfe);
                }
            }
        }
        BtmLoggers.btmLog.info("Thresholds for Auto Patterns - Slow    : {} ", autoSlowLimits);
        BtmLoggers.btmLog.info("Thresholds for Auto Patterns - Stalled : {} ", autoStalledLimits);
    }

    /**
     * Use this method to parse raw data and extract normal and stalled threshold values for patterns
     * related to Key Business Transaction Test
     *
     * @param data Encoded form of stalled and slow thresholds ("stalled/slow") for each pattern
     */
    static void parseKeyThresholds(Hashtable data) {
        // Same "stalled/slow" format and skip rules as parseAutoThresholds, but the results go
        // into the key-transaction tables.
        Iterator patterns = data.keySet().iterator();
        String pattern, limits;
        Double slowLimit, stalledLimit;
        int index;
        while(patterns.hasNext()) {
            pattern = (String)patterns.next();
            limits = (String)data.get(pattern);
            index = limits.indexOf("/");
            if(index>0) {
                String stalled = limits.substring(0, index);//Stalled threshold limit
                String slow = limits.substring(index+1); //Slow threshold Limit
                try {
                    // Both parses must succeed before either table is written, so a bad value
                    // changes neither limit.
                    stalledLimit = Double.parseDouble(stalled);
                    slowLimit = Double.parseDouble(slow);
                    keySlowLimits.put(pattern, slowLimit);
                    keyStalledLimits.put(pattern, stalledLimit);
                }catch (NumberFormatException nfe) {
                    BtmLoggers.btmLog.warn("Invalid threshold for the pattern : {}  & Value : {} , {} ", pattern, stalled, slow );
                }
            }
        }
        BtmLoggers.btmLog.info("Thresholds for Key Patterns - Slow     : {} ", keySlowLimits);
        BtmLoggers.btmLog.info("Thresholds for Key Patterns - Stalled  : {} ", keyStalledLimits);
    }

    /**
     * Applies the props received from the agent.
     *
     * @param props preferences set by the customer.
     * @param testName Name of the test
     */
    static void applyAgentProps(ArrayList props, String testName) {
        // props is positional: each index has a fixed meaning, and some indices change meaning
        // with the test type. The list is emptied before return.
        BtmLoggers.btmLog.info ("Received props from agent: {} from : {} ", props, testName);
        // testType is 1 for the auto-discover test and 0 for any other name, which is treated as
        // the key-transaction test.
        int testType = 0;
        if(testName.equals("BusinessTransTest")) {
            testType = 1;
        }
        // The size decides only whether the extended tail, from index 26 onward, is read.
        int propSize = props.size();

        //Index of the props sent only by newer agents
        int startIndex = 26;

        // The update*Prop helpers return true only when the value is accepted and differs from the
        // stored string. The matching update* call therefore runs only on a change.
        String value = (String)props.get(0);
        if (updateIntProp(MONITORING_MODE_KEY, value)) {
            updateMonitoringMode(value);
        }
        // Index 1 carries the URL segment count for the auto-discover test and the URL pattern
        // list for the key-transaction test.
        if(testType != 0) {
            value = (String)props.get(1);
            if (updateIntProp (MAX_URL_SEGMENTS_KEY, value)) {
                AgentConnector.setMaxUrlSegments(value);
            }
        }else {
            value = (String)props.get(1);
            // The stored value keeps only entries with exactly one ':'. Example:
            // "a:1,b.html,c:d:e" is stored as "a:1". AgentConnector is handed the value as
            // received.
            if (updateBooleanProp (URL_PATTERNS_KEY, filterUrlPatterns(value, true))) {
                AgentConnector.setUrlPatterns(value);
            }
            // The enabled flag is set whenever the value is non-blank, even if it did not change.
            // A blank value leaves the flag as it was.
            if(value != null && value.trim().length()>0) {
                if(value.equalsIgnoreCase("none")) {
                    //No key URL patterns are configured
                    AgentConnector.setUrlPatternsEnabled(false);
                }else {
                    AgentConnector.setUrlPatternsEnabled(true);
                }
            }
        }
        if(testType != 0) {
            value = (String)props.get(2);
            // The exclusion list is de-duplicated and blank entries are removed before comparing.
            // Auto-discover writes Excluded_Patterns and the key test writes
            // Manual_Excluded_Patterns.
            if (updateBooleanProp (EXCLUDED_PATTERNS_KEY, normalizePatternList(value))) {
                AgentConnector.setExcludedPatterns(value);
            }
        }else {
            value = (String)props.get(2);
            if (updateBooleanProp (MANUAL_EXCLUDED_PATTERNS_KEY, normalizePatternList(value))) {
                AgentConnector.setManualExcludedPatterns(value);
            }
        }
        // Indices 3 to 6 are millisecond thresholds and cutoffs, compared numerically as doubles.
        value = (String)props.get(3);
        if (updateDoubleProp (SLOW_URL_THRESHOLD_KEY, value)) {
            updateSlowThreshold(value);
        }
        value = (String)props.get(4);
        if (updateDoubleProp (STALLED_URL_THRESHOLD_KEY, value)) {
            updateStalledThreshold(value);
        }
        value = (String)props.get(5);
        if (updateDoubleProp (METHOD_EXEC_CUTOFF_KEY, value)) {
            updateMethodCutoff(value);
        }
        value = (String)props.get(6);
        if (updateDoubleProp (SQL_EXEC_CUTOFF_KEY, value)) {
            updateSqlCutoff(value);
        }
        // Indices 7 to 10 are per-period URL caps, compared as ints.
        value = (String)props.get(7);
        if (updateIntProp (MAX_SLOW_URLS_PER_TEST_PERIOD_KEY, value)) {
            updateMaxSlowUrls(value);
        }
        value = (String)props.get(8);
        if (updateIntProp (MAX_ERROR_URLS_PER_TEST_PERIOD_KEY, value)) {
            updateMaxErrorUrls(value);
        }
        value = (String)props.get(9);
        if (updateIntProp (MAX_HEALTHY_URLS_PER_TEST_PERIOD_KEY, value)) {
            updateMaxHealthyUrls(value);
        }
        value = (String)props.get(10);
        if (updateIntProp (MAX_STALLED_URLS_PER_TEST_PERIOD_KEY, value)) {
            updateMaxStalledUrls(value);
        }
        value = (String)props.get(11);
        if (updateBooleanProp (HEALTHY_URL_TRACE_KEY, value)) {
            updateHealthyTrace(value);
        }
        // Index 12 is the measure period in seconds. A change can reschedule the snapshot timer or
        // set the agent wait time, depending on the polling mode.
        value = (String)props.get(12);
        if (updateLongProp (MEAS_PERIOD_KEY, value)) {
            updateMeasurePeriod(value);
        }
        value = (String)props.get(13);
        if (updateLongProp (MAX_POJO_CALL_TRACE_COUNT_KEY, value)) {
            updateMaxPojoCount(value);
        }
        // Index 14 is the POJO trace time in seconds. A change also recomputes maxTracePeriod.
        value = (String)props.get(14);
        if (updateIntProp (MAX_POJO_CALL_TRACE_TIME_KEY, value)) {
            updateMaxPojoTime(value);
        }

        value = (String)props.get(15);
        if (updateLongProp (RECURSION_TRACE_LIMIT_KEY, value)) {
            updateRecursionLimit(value);
        }

        value = (String)props.get(16);
        if (updateLongProp (MAX_POINTCUT_LIMIT_KEY, value)) {
            updatePointcutLimit(value);
        }

        value = (String)props.get(17);
        if (updateIntProp (MAX_EXCEPTION_TRACE_LINE_COUNT_KEY, value)) {
            updateExceptionLineCount(value);
        }

        // For the exception lists, updateBooleanProp works only as a string compare-and-store; the
        // value is not parsed as a boolean.
        value = (String)props.get(18);
        if (updateBooleanProp (INCLUDE_EXCEPTIONS_KEY, value)) {
            updateIncludeExceptions(value);
        }

        value = (String)props.get(19);
        if (updateBooleanProp (IGNORE_EXCEPTIONS_KEY, value)) {
            updateIgnoreExceptions(value);
        }

        // Index 20 is a comma-separated list of characters that mark URLs to exclude.
        value = (String)props.get(20);
        if (updateBooleanProp (CHARS_TO_EXCLUDE_KEY, value)) {
            updateExcludedChars(value);
        }

        // Index 21 is the group limit: the auto limit for the auto-discover test and the manual
        // limit for the key test.
        if(testType != 0) {
            value = (String)props.get(21);
            if (updateIntProp (MAX_AUTO_GROUPED_URLS_KEY, value)) {
                updateAutoGroupLimit(value);
            }
        }else {
            value = (String)props.get(21);
            if (updateIntProp (MAX_MANUAL_GROUPED_URLS_KEY, value)) {
                updateManualGroupLimit(value);
            }
        }
        value = (String)props.get(22);
        if (updateIntProp (MAX_SQL_QUERY_COUNT_KEY, value)) {
            updateMaxSqlTraceCount(value);
        }

        //Http properties
        try {
            // Indices 23 to 25 are each wrapped in their own try, so a failure on one HTTP flag is
            // logged and the next flag is still read.
            value = (String)props.get(23);
            if (updateBooleanProp (HTTP_STATUS_CODE_KEY, value)) {
                updateHttpStatus(value);
            }
        } catch (Exception e) {
            BtmLoggers.btmLog.warn("Problem while getting value for {} , Assigning default value of \"false\" ", HTTP_STATUS_CODE_KEY);
        }

        try {
            value = (String)props.get(24);
            if (updateBooleanProp (HTTP_COOKIES_KEY, value)) {
                updateHttpCookies(value);
            }
        } catch (Exception e) {
            BtmLoggers.btmLog.warn("Problem while getting value for {} , Assigning default value of \"false\"", HTTP_COOKIES_KEY);
        }

        try {
            value = (String)props.get(25);
            if (updateBooleanProp (HTTP_HEADERS_KEY, value)) {
                updateHttpHeaders(value);
            }
        } catch (Exception e) {
            BtmLoggers.btmLog.warn("Problem while getting value for  {} , Assigning default value of \"false\" ", HTTP_HEADERS_KEY);
        }

        // The extended tail is read only when the list has at least 27 entries. Its indices run 26
        // CPU, 27 contention, 28 MongoDB length, 29 SQL errors, 30 stack, 31 FQEN, 32 trace limit
        // and 33 node id.
        if(propSize>startIndex){
            // The first of these props doubles as the agent version marker: "-" means an older agent
            try {
                value = (String)props.get(startIndex);
                // Any value other than "-" switches on the 12-event count. The same value is then
                // stored as TRACK_CPU_TIME, so a "-" is recorded as that setting's value.
                if(!value.equalsIgnoreCase("-")){
                    agentVersion63Plus = true;
                    trackedEventCount = TRACKED_EVENT_NAMES.length;
                    VersionSupport.enableVersion63Support();
                    BtmLoggers.btmLog.info("Acme Agent Version is 6.3 or higher !!!.");
                }
                if (updateBooleanProp (TRACK_CPU_TIME_KEY, value)) {
                    ThreadStatsTracker.setCpuTracking(value);
                }
            } catch (Exception e) {
                BtmLoggers.btmLog.warn("Problem while getting value for {} Assigning default value of \"false\" ", TRACK_CPU_TIME_KEY);
            }

            startIndex = startIndex + 1;
            try {
                value = (String)props.get(startIndex);
                if (updateBooleanProp (TRACK_BLOCKED_WAITED_TIME_KEY, value)) {
                    ThreadStatsTracker.setContentionTracking(value);
                }
            } catch (Exception e) {
                BtmLoggers.btmLog.warn("Problem while getting value for {} Assigning default value of \"false\" ", TRACK_BLOCKED_WAITED_TIME_KEY);
            }

            startIndex = startIndex + 1;
            try {
                value = (String)props.get(startIndex);
                if (updateIntProp (MAX_MONGODB_QUERY_LENGTH_KEY, value)) {
                    updateMongoQueryLength(value);
                }
            } catch (Exception e) {
                BtmLoggers.btmLog.warn("Problem while getting value for {} Assigning default value of \"1024\"", MAX_MONGODB_QUERY_LENGTH_KEY);
            }

            startIndex = startIndex + 1;
            // Unlike its neighbours, this read and the next three sit outside any try.
            value = (String)props.get(startIndex);
            if (updateIntProp (MAX_SQL_ERROR_QUERY_COUNT_KEY, value)) {
                updateMaxSqlErrorCount(value);
            }

            // Order matters here. The FQEN limit subtracts the stack limit, and the trace limit
            // subtracts both, so stack must be set first, then FQEN, then trace.
            startIndex = startIndex + 1;
            value = (String)props.get(startIndex);
            if (updateIntProp (MAX_EXCE_STACK_TRACE_CAPTURE_LIMIT_KEY, value)) {
                updateMaxExceptionStackLimit(value);
            }

            startIndex = startIndex + 1;
            value = (String)props.get(startIndex);
            if (updateIntProp (MAX_EXCE_FQEN_CAPTURE_LIMIT_KEY, value)) {
                updateExceptionFqenLimit(value);
            }

            startIndex = startIndex + 1;
            value = (String)props.get(startIndex);
            if (updateIntProp (MAX_EXCE_TRACE_COUNT_LIMIT_KEY, value)) {
                updateExceptionTraceLimit(value);
            }

            startIndex = startIndex + 1;
            try {
                // remove takes the node id out of the caller's list, which is cleared below
                // anyway.
                value = (String)props.remove(startIndex);
                // Compared as a string against the stored NODE_ID. AgentConfig is updated only
                // when the value differs.
                if(updateBooleanProp("NODE_ID", value)){
                    AgentConfig.setNodeId(value);
                }
            } catch (Exception e) {
                BtmLoggers.btmLog.warn("Problem while getting value for {}, Assigning default value of \"None\" ", "NODE_ID");
            }
        } else {
            // Without the extended tail, only the first 9 event names are tracked.
            BtmLoggers.btmLog.info("Acme Agent Version is less than 6.3 !!!.");
            trackedEventCount = TRACKED_EVENT_NAMES.length -3;
            VersionSupport.disableVersion63Support();
        }
        // The caller's list is emptied, so it cannot be reused after this call.
        props.clear();

    }

    /**
     * Reconfigures the BTM engine based on the props set using {@link PropsManager#applyAgentProps(ArrayList, String)} method
     */
    static void refreshFromProps() {
        // Thresholds are reloaded from threshold.props only when the compatibility check is
        // disabled or the engine runs in push mode.
        if((BtmBootstrap.isBackwardCompatibilityCheckDisabled()) || !isPollingMode()) {
            loadThresholds();
        }
        // Unlike applyAgentProps, every update here runs whether or not its value changed,
        // re-deriving the fields from params.
        updateMonitoringMode (params.getProperty(MONITORING_MODE_KEY));
        AgentConnector.setMaxUrlSegments(params.getProperty(MAX_URL_SEGMENTS_KEY));
        AgentConnector.setExcludedPatterns(params.getProperty(EXCLUDED_PATTERNS_KEY));
        // The slow threshold is set before the POJO trace time further down, so the maxTracePeriod
        // computed there uses the new slow value.
        updateSlowThreshold (params.getProperty(SLOW_URL_THRESHOLD_KEY));
        updateStalledThreshold (params.getProperty(STALLED_URL_THRESHOLD_KEY));
        updateMethodCutoff (params.getProperty(METHOD_EXEC_CUTOFF_KEY));
        updateSqlCutoff (params.getProperty(SQL_EXEC_CUTOFF_KEY));
        updateMaxSlowUrls (params.getProperty(MAX_SLOW_URLS_PER_TEST_PERIOD_KEY));
        updateMaxErrorUrls (params.getProperty(MAX_ERROR_URLS_PER_TEST_PERIOD_KEY));
        updateMaxHealthyUrls (params.getProperty(MAX_HEALTHY_URLS_PER_TEST_PERIOD_KEY));
        updateHealthyTrace(params.getProperty(HEALTHY_URL_TRACE_KEY));
        // Rescheduling still happens only when the period actually changed, because
        // updateMeasurePeriod compares against the current value.
        updateMeasurePeriod(params.getProperty(MEAS_PERIOD_KEY));

        updateMaxPojoCount(params.getProperty(MAX_POJO_CALL_TRACE_COUNT_KEY));
        updateMaxPojoTime(params.getProperty(MAX_POJO_CALL_TRACE_TIME_KEY));
        updateMaxSqlTraceCount(params.getProperty(MAX_SQL_QUERY_COUNT_KEY));
        updateMaxSqlErrorCount(params.getProperty(MAX_SQL_ERROR_QUERY_COUNT_KEY));

        updateExcludedChars(params.getProperty(CHARS_TO_EXCLUDE_KEY));
        updateRecursionLimit(params.getProperty(RECURSION_TRACE_LIMIT_KEY));
        updatePointcutLimit(params.getProperty(MAX_POINTCUT_LIMIT_KEY));
        updateExceptionLineCount(params.getProperty(MAX_EXCEPTION_TRACE_LINE_COUNT_KEY));
        updateIncludeExceptions(params.getProperty(INCLUDE_EXCEPTIONS_KEY));
        updateIgnoreExceptions(params.getProperty(IGNORE_EXCEPTIONS_KEY));

        updateAutoGroupLimit(params.getProperty(MAX_AUTO_GROUPED_URLS_KEY));

        // The same condition as above re-applies the agent config and re-reads the GUID from
        // params.
        if((BtmBootstrap.isBackwardCompatibilityCheckDisabled()) || !isPollingMode()) {
            AgentConfig.loadConfigFromProps();
            updateComponentGuid(configDir+File.separatorChar+"config.props");
        }
        // URL patterns are applied only when the key-transaction test is "true". Otherwise
        // AgentConnector keeps its current patterns.
        if(params.containsKey("KBusinessTransTest")) {
            String value = (String)params.get("KBusinessTransTest");
            if(value.equalsIgnoreCase("true")) {
                String urlPatterns = params.getProperty(URL_PATTERNS_KEY);
                applyUrlPatterns(urlPatterns);
            }
        }
        updateManualGroupLimit(params.getProperty(MAX_MANUAL_GROUPED_URLS_KEY));

        updateHttpCookies(params.getProperty(HTTP_COOKIES_KEY));
        updateHttpHeaders(params.getProperty(HTTP_HEADERS_KEY));
        updateHttpStatus(params.getProperty(HTTP_STATUS_CODE_KEY));

        updateMongoQueryLength(params.getProperty(MAX_MONGODB_QUERY_LENGTH_KEY));
        ThreadStatsTracker.setCpuTracking(params.getProperty(TRACK_CPU_TIME_KEY));
        ThreadStatsTracker.setContentionTracking(params.getProperty(TRACK_BLOCKED_WAITED_TIME_KEY));
        String rum = params.getProperty(RUM_FLAG_KEY);
        // The first call settles rumFlag: only "true" in any case sets it, and missing or any
        // other value clears it. Later calls skip this block.
        if(!rumFlagSet){
            if(rum != null && rum.length() > 0){
                if(rum.equalsIgnoreCase("true")){
                    rumFlag = true;
                    rumFlagSet = true;
                } else{
                    rumFlag = false;
                    rumFlagSet = true;
                }
            }else{
                //By default rumflag is false;
                rumFlag = false;
                rumFlagSet = true;
            }
        }
        // applyOtherProps runs last so that the custom pointcuts and exception config see the
        // fully refreshed params.
        applyOtherProps();
    }


    private static void applyUrlPatterns(String urlPatterns) {
        // Patterns are always passed on. "none" disables matching and clears the slow URL
        // thresholds, while any other non-blank value enables matching.
        try{
            AgentConnector.setUrlPatterns(urlPatterns);
            if(urlPatterns != null && urlPatterns.trim().length()>0) {
                if(urlPatterns.equalsIgnoreCase("none")) {
                    //No key URL patterns are configured
                    AgentConnector.setUrlPatternsEnabled(false);
                    // Clear all slow thresholds from monitoring
                    slowUrlThresholds.clear();
                }else {
                    AgentConnector.setUrlPatternsEnabled(true);
                }
            }
        }catch(PropsReadException e){

        }

    }

    /**
     * Use this method to apply the new props to the BTM engine.
     */
    public static void applyOtherProps() {
        // LazyTimePeriod is in seconds. A non-numeric value falls back to 180, and a missing value
        // keeps the current period.
        String period = params.getProperty("LazyTimePeriod");
        if(period != null && period.length()>0) {
            try {
                lazyPeriodSeconds = Integer.parseInt(period);
            }catch (Exception e) {
                lazyPeriodSeconds = 180; // Default 3 minutes
            }
        }

        // Boolean.parseBoolean does not throw, so a missing value keeps the flag and any value
        // other than "true" turns it off.
        String rumBtm = params.getProperty(RUM_BTM_FLAG_KEY);
        try{
            if(rumBtm != null && rumBtm.length()>0){
                rumBtmFlag = Boolean.parseBoolean(rumBtm);
            }
        } catch (Exception e) {
            BtmLoggers.btmLog.warn("Problem while getting value for {}, Assigning default value of \"false\" ",RUM_BTM_FLAG_KEY);
        }

        String level = params.getProperty(INSTRUMENTATION_LEVEL_KEY);
        if(level != null && level.length() > 0){
            if(level.equalsIgnoreCase("1")){
                instrumentationLevel = InstrumentationLevel.ONE;
            } else if(level.equalsIgnoreCase("2")){
                instrumentationLevel = InstrumentationLevel.TWO;
            } else {
                instrumentationLevel = InstrumentationLevel.THREE;
            }
            BtmLoggers.btmLog.info("Assigned Level of Instrumentation :"+instrumentationLevel);
        }

        String showCallgraphVal =  params.getProperty(SHOW_CALLGRAPH_IN_LOG_KEY);
        if(showCallgraphVal != null && showCallgraphVal.length()>0){
            if(showCallgraphVal.equalsIgnoreCase("true")){
                setShowCallgraph(true);
            }
            else{
                setShowCallgraph(false);
            }
        }

        // A value that does not parse as a long is logged and the current limit stays.
        String sqlLimit = params.getProperty(MAX_SQL_CALL_COUNT_LIMIT_KEY);
        if(sqlLimit != null && sqlLimit.trim().length()>0) {
            try {
                setMaxSqlCallLimit(Long.parseLong(sqlLimit));
                BtmLoggers.btmLog.trace("Updated Max.SQL call limit as {} ", getMaxSqlCallLimit());
            }catch (Exception e) {
                BtmLoggers.btmLog.warn("Exception occured while converting the value : {} for the property {} ", sqlLimit, MAX_SQL_CALL_COUNT_LIMIT_KEY);
            }
        }

        // A missing or empty key resets the header name to X-Forwarded-For instead of keeping the
        // previous one.
        String remoteHeader = params.getProperty(REMOTE_HEADER_ADDRESS_KEY);
        if(remoteHeader != null && remoteHeader.length()>0) {
            remoteHeaderAddress = remoteHeader;
        }else {
            remoteHeaderAddress = "X-Forwarded-For"; //Use default value
        }

        // Example: a configured "<script>" becomes "  <script>". "none" in any case, or a missing
        // key, leaves the current script.
        String rumProp = params.getProperty(RUM_SCRIPT_KEY);
        if(rumProp != null && !(rumProp.trim().equalsIgnoreCase("none"))){
            rumScript = "  " + rumProp;
        }

        // Both RUM lists are rebuilt from scratch, so removing a pattern from the props takes
        // effect on the next call.
        rumExcludeUrls = parseUrlList(params.getProperty(RUM_EXCLUDE_URL_PATTERN_KEY), RUM_EXCLUDE_URL_PATTERN_KEY );
        rumIncludeUrls = parseUrlList(params.getProperty(RUM_INCLUDE_URL_PATTERN_KEY), RUM_INCLUDE_URL_PATTERN_KEY );

        //Register the declared Custom filters in the props files
        CustomPointCutRegistry.register(params);
        // Receives the whole params map.
        ExceptionConfig.loadConfig(params);
    }

    /**
     * Initialize all files path information.
     */
    public static void initFilePaths() {
            // Builds the six props file paths and File objects under configDir. They are fixed at
            // this point, so a later change to configDir needs another call.
            try {
                //Initialize File path values
                btmLoggingPath = configDir + File.separatorChar + "btmLogging.props";
                btmLoggingFile = new File(btmLoggingPath);
                btmOtherPath = configDir + File.separatorChar + "btmOther.props";
                btmOtherFile = new File(btmOtherPath);
                configPath = configDir + File.separatorChar + "config.props";
                configFile = new File(configPath);
                customPath = configDir + File.separatorChar + "custom.props";
                customFile = new File(customPath);
                thresholdPath = configDir + File.separatorChar + "threshold.props";
                thresholdFile = new File(thresholdPath);
                autodiscoveryPath = configDir + File.separatorChar + "autodiscovery.props";
                autodiscoveryFile = new File(autodiscoveryPath);
            } catch(PropsReadException propsexe) {

            }
    }

    public static boolean isNonEmptyFile(File file){
        try{
            if(file != null) {
                // Returns true only for an existing regular file with a non-zero length. A null
                // file gives false.
                return (file.exists() && (file.isFile() && file.length() != 0));
            }
            return false;
        } catch(PropsReadException propsexe){
            return false;
        }
    }

    /**
     * A plain string compare-and-store with no boolean parsing. null returns false quietly, empty
     * returns false with a warning, and an equal string returns false. Example: stored "false" and
     * incoming "FALSE" differ, so the new value is stored and true is returned.
     */
    private static boolean updateBooleanProp(String key, String value) {
        if (value == null) {
            return false;
        }
        else if (value.length () == 0) {
            BtmLoggers.btmLog.warn("Cannot update property {} with blank value. ", key);
            return false;
        }
        else if (value.equals (params.getProperty(key))) {
            return false;
        }
        else {
            params.setProperty (key, value);
            BtmLoggers.btmLog.info("Updated param {} with : {} ", key, value);
            return true;
        }
    }

    private static boolean updateDoubleProp(String key, String value) {
        try{

            if (value == null) {
                return false;
            }
            else {
                double d = Clock.toDouble(value);
                String s = params.getProperty(key);
                if (d > -1) {
                    if (d != Clock.toDouble(s)) {
                        params.setProperty(key, value);
                        BtmLoggers.btmLog.info("Updated prop {} with : {}", key, value);
                        return true;
                    } else {
                        return false;
                    }
                } else {
                    BtmLoggers.btmLog.warn("Value from manager for prop {} : {} was invalid. Using previous value {} ", key, value, s);
                    return false;
                }
            }
        } catch(PropsReadException propsexc){
            return false;
        }
    }


    private static boolean updateLongProp(String key, String value) {
        try {
            if (value == null) {
                return false;
            }
            else {
                // Same accept, compare and store rule as updateDoubleProp, but using Clock.toLong.
                long l = Clock.toLong(value);
                String s = params.getProperty(key);
                if (l > -1) {
                    if (l != Clock.toLong(s)) {
                        params.setProperty(key, value);
                        BtmLoggers.btmLog.info("Updated prop {} with : {}", key, value);
                        return true;
                    } else {
                        return false;
                    }
                } else {
                    BtmLoggers.btmLog.warn("Value from manager for prop {} : {} was invalid. Using previous value {} ", key, value, s);
                    return false;
                }
            }
        } catch (PropsReadException propsexe) {
            return false;
        }
    }

    private static boolean updateIntProp(String key, String value) {
        if (value == null) {
            return false;
        }
        else {
            // Same rule again with Clock.toInt. This version has no exception handler around the
            // conversion.
            int i = Clock.toInt(value);
            String s = params.getProperty(key);
            if (i > -1) {
                if (i != Clock.toInt(s)) {
                    params.setProperty(key, value);
                    BtmLoggers.btmLog.info("Updated prop {} with : {}", key, value);
                    return true;
                }
                else {
                    return false;
                }
            }
            else {
                BtmLoggers.btmLog.warn("Value from manager for prop {} : {} was invalid. Using previous value {} ", key, value, s);
                return false;
            }
        }
    }

    /**
     * The following method will remove any duplicate and blank values from the comma-separated list.
     *
     * @param patterns Comma-separated list of patterns
     *
     */
    private static String normalizePatternList(String patterns) {
        // null becomes "None", and a value that reads "None" is returned as given. Otherwise blank
        // entries are dropped and exact repeats removed, keeping first-seen order. Example:
        // "a,,b,a, " becomes "a,b". Entries are not trimmed, so "a" and " a" both survive.
        if (patterns == null) {
            return "None";
        }
        else if (patterns.trim().equalsIgnoreCase("None")) {
            return patterns;
        }
        String[] p = patterns.split (",");
        StringBuffer sb = new StringBuffer ();

        // do not add same url patterns
        // even a pattern might have multiple times
        ArrayList added_urlPatterns = new ArrayList ();
        for (int i = 0; i < p.length; i++) {
            if (p[i] != null && p[i].trim ().length () > 0 && !added_urlPatterns.contains (p[i]))  {
                added_urlPatterns.add (p[i]);
                if (sb.length () == 0) {
                    sb.append (p[i]);
                }
                else {
                    sb.append (",").append (p[i]);
                }
            }
        }
        added_urlPatterns.clear ();
        added_urlPatterns = null;

        return sb.toString ();
    }


    /**
     * null stays null. For the auto-discover case, "None" is returned unchanged. Otherwise only
     * entries that pass isValidUrlPattern are kept, in order and comma-joined.
     */
    private static String filterUrlPatterns(String patterns, boolean autoDiscover) {
        if (patterns == null) {
            return null;
        }
        if (autoDiscover && patterns.trim ().equalsIgnoreCase("None")) {
            return patterns;
        }
        String[] p = patterns.split (",");
        StringBuffer sb = new StringBuffer ();
        // split gives an empty array for input made only of commas, such as ",". That input
        // returns an empty string.
        if (p.length  == 0) {
            return "";
        }
        for (int i = 0; i < p.length; i++) {
            if (isValidUrlPattern(p[i])) {
                if (sb.length () == 0) {
                    sb.append (p[i]);
                }
                else {
                    sb.append (",").append (p[i]);
                }
            }
        }
        return sb.toString ();
    }

    private static boolean isValidUrlPattern(String pattern) {
        // 58 is ':'; a valid pattern has exactly one
        int index = pattern.indexOf(58);
        if(index != -1){
            int second = pattern.substring(index+1).indexOf(58);
            if(second == -1){
                return true;
            }else{
                //Filter out patterns with more than one ":"
                return false;
            }
        }else{
            //Filter out ( no ":" in url pattern) regular file names Ex; main.html
            return false;
        }
    }

    public static void enableBtm() {
        try {
            // Each switch prints a timestamped line to standard output. setBtmEnabled changes the
            // flag without printing.
            System.out.println(new Date() + " *** BTM is ENABLED ***");
            btmEnabled = true;
        } catch(PropsReadException propsexe) {

        }
    }

    public static void disableBtm() {
        try {
            System.out.println(new Date() + " *** BTM is DISABLED ***");
            btmEnabled = false;
        } catch(PropsReadException propsexe) {

        }
    }

    /**
     * Returns the cut off value of the SQL in milliseconds.
     */
    public static double getSqlExecCutoff ()  {
        return sqlExecCutoff;
    }

    /**
     * Sets the cut off value of the SQL in milliseconds.
     */
    public static void setSqlExecCutoff (double d)   {
        sqlExecCutoff = d;
    }

    /**
     * Returns the maximum POJO traces to be captured per BTM request
     */
    public static long getMaxPojoTraceCount(){
        return maxPojoTraceCount;
    }

    /**
     * A null or empty value keeps the current limit. A value that does not parse resets it to
     * 1000, and any parsed int, negatives included, is taken.
     */
    private static void updateRecursionLimit(String value) {
        if(value != null && value.length() > 0){
            try{
                int limit = Integer.parseInt(value);
                if(limit != getRecursionLimit()){
                    recursionLimit = limit;
                }
            } catch(Exception ex){
                recursionLimit = 1000;
            }
        }
    }

    /**
     * This method updates the number of POJO traces to store per BTM request.
     *
     * @param value Value sent by the customer. The input should be unsigned number
     */
    public static void updateMaxPojoCount(String value) {
        if(value != null && value.length() > 0) {
            try {
                // Math.abs turns a signed input into a count. Example: "-500" gives 500. A value
                // that does not parse resets the count to 1000.
                long val = Math.abs(Long.parseLong(value));
                if(getMaxPojoTraceCount() != val) {
                    maxPojoTraceCount = val;
                }
            } catch (Exception e) {
                maxPojoTraceCount = 1000; //Default value
            }
        }
        BtmLoggers.btmLog.info("Max POJO Trace count is changed to {} ", getMaxPojoTraceCount());
    }

    /**
     * This method updates the maximum POJO trace time, given in seconds
     *
     * @param value Value sent by the customer. The input should be unsigned number
     */
    public static void updateMaxPojoTime(String value) {
        if(value != null && value.length() > 0) {
            try {
                // Seconds are converted to milliseconds with the sign dropped. Example: "10" gives
                // 10000. maxTracePeriod is recomputed even when the value is empty.
                long val = Math.abs(Integer.parseInt(value))*1000L; //Converting time in seconds to millis
                if(getMaxTraceTime() != val) {
                    maxTraceTime = val;
                }
            } catch (Exception e) {
                maxTraceTime = 10 * 1000; //Default is 10 seconds
            }
        }
        updateMaxTracePeriod();
    }

    /**
     * Returns Max POJO trace call period in milliseconds
     * @return Max allowed POJO trace call period in milliseconds
     */
    public static long getMaxTraceTime() {
        return maxTraceTime;
    }


    /**
     * This method updates the period in milliseconds to stop tracking POJO call tree
     */
    public static void updateMaxTracePeriod() {
        try {
            // Example: a trace time of 10000 plus a slow threshold of 4000.0 gives 14000. The
            // fractional part of slowThreshold is cut off.
            maxTracePeriod = getMaxTraceTime() + (long)slowThreshold ;
            BtmLoggers.btmLog.info("Max.Trace Period is changed to {} milliseconds", getMaxTracePeriod());
        } catch(PropsReadException propsexe) {

        }
    }

    /**
     * Returns Max trace call period in milliseconds
     * @return Max allowed trace call period in milliseconds
     */
    public static long getMaxTracePeriod() {
        return maxTracePeriod;
    }


    /**
     * Returns maximum SQL to be traced per BTM
     * @return Maximum number of SQLs to trace per BTM request
     */
    public static long getMaxSqlTraceCount(){
        return maxSqlTraceCount;
    }

    /**
     * Returns maximum error SQL to be traced per BTM
     * @return Maximum number of error SQLs to trace per BTM request
     */
    public static long getMaxSqlErrorCount(){
        return maxSqlErrorCount;
    }

    /**
     * Returns default threshold time in milliseconds
     *
     * @return Returns the default threshold time
     */
    public static double getDefaultThreshold() {
        return defaultThreshold;
    }

    /**
     * Sets the default threshold time in milliseconds
     *
     */
    public static void setDefaultThreshold(double threshold) {
        defaultThreshold = threshold;
    }

    /**
     * @param value The number of SQL traces captured for BTM operation
     */
    public static void updateMaxSqlTraceCount(String value) {
        if(value != null && value.length() > 0) {
            try {
                // The sign is dropped as for the POJO count. A value that does not parse resets
                // the count to 500.
                long val = Math.abs(Long.parseLong(value));
                if(getMaxSqlTraceCount() != val) {
                    maxSqlTraceCount = val;
                }
            } catch (Exception e) {
                maxSqlTraceCount = 500; //Default value
            }
        }
        BtmLoggers.btmLog.info("Max.SQL Trace count is changed to {} ", getMaxSqlTraceCount());
    }

    private static void updateMaxSqlErrorCount(String value) {
        if(value != null && value.length() > 0) {
            try {
                // No Math.abs here, so a negative parsed value is stored as given.
                long val = Long.parseLong(value);
                if(getMaxSqlErrorCount() != val) {
                    maxSqlErrorCount = val;
                }
            } catch (Exception e) {
                //Default error SQL traces to be captured - 10
                maxSqlErrorCount = 10;
            }
        }
        BtmLoggers.btmLog.info("Max.SQL Error Trace count is changed to {} ", getMaxSqlErrorCount());
    }

    private static void updateMaxExceptionStackLimit(String value) {
        if(value != null && value.length() > 0) {
            try {
                // Must run before the FQEN and trace updates, because both of them subtract this
                // limit.
                long val = Long.parseLong(value);
                if(getMaxExceptionStackLimit() != val) {
                    maxExceptionStackLimit = val;
                }
            } catch (Exception e) {
                //Default exception stack trace to be captured - 5
                maxExceptionStackLimit = 5;
            }
        }
        BtmLoggers.btmLog.info("Max.Exception with stack trace capture limit is changed to {} ", getMaxExceptionStackLimit());
    }

    private static void updateExceptionFqenLimit(String value) {
        if(value != null && value.length() > 0) {
            try {
                long val = Long.parseLong(value);
                // The stack slice is removed only when the input exceeds it. Example: 100 with a
                // stack limit of 5 gives 95, while 3 with a stack limit of 5 stays 3.
                if(val > getMaxExceptionStackLimit()) {
                    val = val - getMaxExceptionStackLimit();
                }
                if(getMaxExceptionFqenLimit() != val) {
                    maxExceptionFqenLimit = val;
                }
            } catch (Exception e) {
                //Default exception FQEN limit - 100
                maxExceptionFqenLimit = 100;
            }
        }
        BtmLoggers.btmLog.info("Max.Exception FQEN capture limit is changed to {} ", getMaxExceptionFqenLimit());
    }

    private static void updateExceptionTraceLimit(String value) {
        if(value != null && value.length() > 0) {
            try {
                long val = Long.parseLong(value);
                // The trace limit keeps only what is left after the FQEN and stack slices.
                // Example: 1000 - (95 + 5) = 900.
                val = val - (getMaxExceptionFqenLimit()+getMaxExceptionStackLimit());

                if(getMaxExceptionTraceLimit() != val) {
                    maxExceptionTraceLimit = val;
                }
            } catch (Exception e) {
                //Default exception trace limit - 1000
                maxExceptionTraceLimit = 1000;
            }
        }
        BtmLoggers.btmLog.info("Max.Exception trace capture limit is changed to {} ", getMaxExceptionTraceLimit());
    }

    public static long getMaxExceptionStackLimit(){
        return maxExceptionStackLimit;
    }

    public static long getMaxExceptionFqenLimit(){
        return maxExceptionFqenLimit;
    }

    public static long getMaxExceptionTraceLimit(){
        return maxExceptionTraceLimit;
    }

    public static int getMaxExceptionLineCount(){
        return maxExceptionLineCount;
    }

    private static void updateIncludeExceptions(String value){
        if(value != null && value.length()>0){
            // Names are trimmed and de-duplicated in first-seen order. Example: " A, B,A" gives
            // [A, B]. A null or empty value clears the list.
            String[] includedExceptions = value.split(",");
            if(includedExceptions != null){
                ArrayList newIncludeExceptionList = new ArrayList();
                for(int i=0;i<includedExceptions.length;i++){
                    String includeException = includedExceptions[i].trim();
                    if(!newIncludeExceptionList.contains(includeException)){
                        newIncludeExceptionList.add(includeException);
                    }
                }
                includeExceptionList.clear();
                includeExceptionList.addAll(newIncludeExceptionList);
                includedExceptions = null;
                newIncludeExceptionList = null;
            }
        }else{
            includeExceptionList.clear();
        }
    }
    private static void updateIgnoreExceptions(String value){
        if(value != null && value.length()>0){
            // Same parsing as updateIncludeExceptions, feeding the ignore list read by
            // isIgnoredException.
            String[] excludedExceptions = value.split(",");
            if(excludedExceptions != null){
                ArrayList newExcludeExceptionList = new ArrayList();
                for(int i=0;i<excludedExceptions.length;i++){
                    String excludeException = excludedExceptions[i].trim();
                    if(!newExcludeExceptionList.contains(excludeException)){
                        newExcludeExceptionList.add(excludeException);
                    }
                }
                excludeExceptionList.clear();
                excludeExceptionList.addAll(newExcludeExceptionList);
                excludedExceptions = null;
                newExcludeExceptionList = null;
            }
        }else{
            excludeExceptionList.clear();
        }
    }

    private static void updateExcludedChars(String value){
        if(value != null && value.length()>0){
            // Entries are not trimmed, and the HashSet drops both order and duplicates. A null or
            // empty value keeps the current characters, unlike the exception lists, which are
            // cleared.
            String[] chars = value.split(",");
            if(chars != null && chars.length>0){
                HashSet charSet = new HashSet();
                for(String s: chars){
                    charSet.add(s);
                }
                BtmLoggers.btmLog.info("Exclude the URLs that contanis the chars from the list {} ", charSet);
                excludedChars.clear();
                excludedChars.addAll(charSet);
                chars = null;
                charSet = null;
            }
        }

    }

    // -1 keeps all lines; other values below 10 are raised to 10
    private static void updateExceptionLineCount(String value){
        if(value != null && value.length()>0){
            try {
                // Examples: "5" becomes 10, "-1" stays -1 and "25" stays 25. Nothing changes when
                // the parsed count already equals the current value.
                int count = Integer.parseInt(value);
                if(getMaxExceptionLineCount() != count ){
                    if(count != -1 && count < 10){
                        maxExceptionLineCount = 10;
                    }else{
                        maxExceptionLineCount = count;
                    }
                }
            } catch (Exception e) {
                maxExceptionLineCount = 10; //min 10 exception lines will be captured
                BtmLoggers.btmLog.warn("[PropsManager - updateOtherProps ] parsing Exception : {} ",e);
            }
        }
        BtmLoggers.btmLog.info("Max Exception trace Line count is changed to : {}", maxExceptionLineCount);
    }

    public static int getDdDataPerRequest() {
        return ddDataPerRequest;
    }

    private static void setDdDataPerRequest(int ddDataPerRequest) {
        try {
            PropsManager.ddDataPerRequest = ddDataPerRequest;
            BtmLoggers.btmLog.info("Number of DD data for each request changed to : {} ",getDdDataPerRequest());
        } catch(PropsReadException propsexc) {

        }
    }

    public static long getDdCollectionTime() {
        return ddCollectionTime;
    }

    public static void setDdCollectionTime(long ddCollectionTime) {
        try {
            PropsManager.ddCollectionTime = ddCollectionTime;
            BtmLoggers.btmLog.info("DD data collection time is changed to : {} milliseconds", getDdCollectionTime());
        } catch(PropsReadException propsexc) {

        }
    }

    public static boolean isIgnoredException(String value){
        try{
            // An exact match against the trimmed names from IGNORE_EXCEPTIONS. With the default
            // "None", the list holds the single name "None".
            return excludeExceptionList.contains(value);
        }
        catch(PropsReadException ex){
            return false;
        }
    }

    public static boolean isIncludedException(String value){
        try{
            // An exact match against the trimmed names from INCLUDE_EXCEPTIONS.
            return includeExceptionList.contains(value);
        }
        catch(PropsReadException ex){
            return false;
        }
    }

    public static int getPointcutLimit(){
        return pointcutLimit;
    }

    private static void updatePointcutLimit(String value) {
        if(value != null && value.length() > 0){
            try{
                int limit = Integer.parseInt(value);
                int oldLimit = getPointcutLimit();
                // Only limits above 100 are taken. Example: 50 is logged and the old limit stays.
                if(limit > 100){
                    if(oldLimit != limit){
                        pointcutLimit = limit;
                    }
                }else{
                    BtmLoggers.btmLog.info("{}  is too low, setting the current value : {} ",MAX_POINTCUT_LIMIT_KEY, oldLimit);
                }
            } catch(Exception ex){
                pointcutLimit = 1000;
                BtmLoggers.btmLog.warn("Invalid {} value : {} {} ",MAX_POINTCUT_LIMIT_KEY, value, ex);
            }
        }
    }

    public static int getRecursionLimit(){
        return recursionLimit;
    }

    public static long getStalledThreshold(){
        return stalledThreshold;
    }

    private static void setStalledThreshold(long stalledThreshold) {
        try {
            PropsManager.stalledThreshold = stalledThreshold;
            BtmLoggers.btmLog.info("Stalled threshold time is changed to : {} milliseconds ", getStalledThreshold());
        } catch(PropsReadException propsexc) {

        }
    }

    public static boolean isShowCallgraph(){
        return showCallgraph;
    }

    private static void setShowCallgraph(boolean showCallgraph){
        PropsManager.showCallgraph = showCallgraph;
    }

    public static void updateHealthyTrace(String value) {
        try {
            //Meant for Healthy URL detailed monitoring
            if (value != null && value.equalsIgnoreCase("true")) {
                healthyUrlTrace = true;
                BtmLoggers.btmLog.info("Healthy URL Tracing flag set to true");
            }
            else {
                healthyUrlTrace = false;
                BtmLoggers.btmLog.info("Healthy URL Tracing flag set to false");
            }
        } catch(PropsReadException propsexc) {

        }
    }

    private static void updateMaxHealthyUrls(String value) {
        try {
            // Integer.parseInt throws NumberFormatException for null as well as for non-numeric
            // text. Both cases reset the cap to DEFAULT_LIMIT.
            maxHealthyUrls =   Integer.parseInt(value);
        }
        catch (NumberFormatException num) {
            maxHealthyUrls = DEFAULT_LIMIT; //Default Limit
        }
        BtmLoggers.btmLog.info("Maximum number of Healthy URLs  set to {} ", getMaxHealthyUrls());
    }

    public static int getMaxHealthyUrls() {
        return maxHealthyUrls;
    }

    public static int getMaxSlowUrls() {
        return maxSlowUrls;
    }

    public static int getMaxStalledUrls() {
        return maxStalledUrls;
    }

    private static void updateMaxStalledUrls(String value) {
        try {
            // Same parse-or-default rule as updateMaxHealthyUrls.
            maxStalledUrls = Integer.parseInt(value);
        }
        catch (NumberFormatException num) {
            maxStalledUrls = DEFAULT_LIMIT; //Default Limit
        }
        BtmLoggers.btmLog.info("Maximum number of stalled URLs  set to {} ", getMaxStalledUrls());
    }

    private static void updateMaxSlowUrls(String value) {
        try {
            // Same parse-or-default rule as updateMaxHealthyUrls.
            maxSlowUrls = Integer.parseInt(value);
        }
        catch (NumberFormatException num) {
            maxSlowUrls = DEFAULT_LIMIT; //Default Limit
        }
        BtmLoggers.btmLog.info("Maximum number of slow URLs  set to {} ", getMaxSlowUrls());
    }

    public static int getMaxErrorUrls() {
        return maxErrorUrls;
    }

    private static void updateMaxErrorUrls(String value) {
        try {
            // Same parse-or-default rule as updateMaxHealthyUrls.
            maxErrorUrls = Integer.parseInt (value);
        }
        catch (NumberFormatException num) {
            maxErrorUrls = DEFAULT_LIMIT; //Default Limit
        }
        BtmLoggers.btmLog.info("Maximum number of Error URLs  set to {} ", getMaxErrorUrls());
    }

    public static double getMethodCutoff() {
        return methodCutoff;
    }

    private static void updateMethodCutoff(String value) {
        try {
            // A non-numeric value resets the cutoff to 250 without logging.
            methodCutoff = Double.parseDouble (value);
            BtmLoggers.btmLog.info("Method execution cutoff parsed and set to {} milliseconds ", getMethodCutoff());
        }
        catch (NumberFormatException num) {
            methodCutoff = 250; //Default Limit
        }
    }

    public static boolean isHealthyTrace() {
        return healthyUrlTrace;
    }

    private static void updateSqlCutoff(String value) {
        try {
            // The value is routed through setSqlExecCutoff. A non-numeric value sets it to 10.
            double d = Double.parseDouble (value);
            setSqlExecCutoff (d);
            BtmLoggers.btmLog.info("SQL execution cutoff parsed and set to {} milliseconds", d);
        }
        catch (NumberFormatException num) {
            setSqlExecCutoff (10);
        }
    }

    private static void updateSlowThreshold(String value) {
        try {
            // maxTracePeriod is recomputed only after a successful parse. The 3000 fallback below
            // is stored without recomputing it.
            slowThreshold  = Double.parseDouble (value);
            updateMaxTracePeriod();
            BtmLoggers.btmLog.info("Slow_URL_Threshold parsed and set to {} milliseconds", slowThreshold);
        }
        catch (NumberFormatException num) {
            slowThreshold = 3000; //Default limit
        }
    }

    /**
     * Returns Slow URL threshold specified by the customer
     *
     * @return Returns threshold parameter that has slow threshold period
     */
    public static double getSlowThreshold() {
        return slowThreshold;
    }

    private static void updateMonitoringMode(String value) {
        int preMode = monitoringMode;
        try {
            // Any exception, null included, resets the mode to 1. The log line is written only for
            // an actual change.
            int curMode = Integer.parseInt (value);
            if (preMode != curMode) {
                monitoringMode = curMode;
                BtmLoggers.btmLog.info("Monitoring_Mode parsed and set to {} ", getMonitoringMode());
            }
        } catch(Exception exc) {
            monitoringMode = 1;
        }
    }

    public static int getMonitoringMode() {
        return monitoringMode;
    }

    private static void updateMeasurePeriod(String value) {
        long oldMeas =  measurePeriod;
        try {
            // Seconds to milliseconds. Example: "300" gives 300000. An unparsable value leaves the
            // period, cutoff and scheduler untouched.
            long meas = Long.parseLong (value) * 1000; // Converting to millseconds

            if (meas == oldMeas) {
                BtmLoggers.btmLog.info(" Both Current Measure Period and Measure Period from Acme Agent are same");
            }
            else {
                measurePeriod = meas;
                // In polling mode the snapshot taker is rescheduled and the switchover cutoff
                // becomes 10 times the period (3000000 for 300 s) before AgentConnector refreshes.
                // In push mode the period becomes the agent's maximum wait, and any running
                // snapshot timer is cancelled.
                if(pollingEnabled) {
                    SnapshotScheduler.scheduleSnapshotTaker();
                    switchoverCutoff = 10 * measurePeriod;
                    BtmLoggers.btmLog.info("Registered Agent Switchover cut off is {} milliseconds", switchoverCutoff);
                    AgentConnector.refresh();
                }else {
                    BtmLoggers.btmLog.info(" PropsManager.egMeasPeriod : {} ",measurePeriod);
                    AgentConfig.setMaxWaitTime(measurePeriod);
                    if (SnapshotScheduler.snapshotTimer != null) {
                        SnapshotScheduler.cancelSnapshotTaker();
                    }
                }
            }
        } catch(NumberFormatException exc) {

        }
    }

	public static long getMeasurePeriod() {
		return measurePeriod;
	}

    public static void updateStalledThreshold(String value) {
        try {
            // Parsed as a double and truncated. Example: "60000.9" becomes 60000. Any exception,
            // null included, resets the threshold to 60000.
            setStalledThreshold((long) Double.parseDouble(value));
            updateMaxTracePeriod();
            BtmLoggers.btmLog
                    .info("Stalled_URL_Threshold parsed and set to {} milliseconds ",
                            getStalledThreshold());
        } catch (Exception exc) {
            setStalledThreshold(60000); // This is the default one
        }
    }

    public static int getMaxUrlSegments() {
        return maxUrlSegments;
    }

    public static void setMaxUrlSegments(int maxUrlSegments) {
        PropsManager.maxUrlSegments = maxUrlSegments;
    }

    public static int getAutoGroupLimit(){
        return autoGroupLimit;
    }

    private static void updateAutoGroupLimit (String value){
        if(value != null && value.length() > 0){
            try{
                // Only positive limits are taken. Zero or a negative value resets the limit to
                // DEFAULT_GROUP_LIMIT with a warning.
                int limit = Integer.parseInt(value);
                if(limit > 0){
                    if(getAutoGroupLimit()!= limit ){
                        autoGroupLimit = limit;
                    }
                }
                else{
                    BtmLoggers.btmLog.warn("Assigned {} Value is less than zero.",MAX_AUTO_GROUPED_URLS_KEY);
                    autoGroupLimit = DEFAULT_GROUP_LIMIT;
                }
            } catch(Exception ex){
                BtmLoggers.btmLog.warn("{} Value is invalid. Assigning default Value {} ",MAX_AUTO_GROUPED_URLS_KEY,DEFAULT_GROUP_LIMIT);
                autoGroupLimit = DEFAULT_GROUP_LIMIT;
            }
        }
        BtmLoggers.btmLog.info("Assigning MAX_AUTO_GROUPED_URLS : {}",autoGroupLimit);
    }

    public static int getManualGroupLimit(){
        return manualGroupLimit;
    }

    private static void updateManualGroupLimit (String value){
        if(value != null && value.length() > 0){
            try{
                // Same rules as updateAutoGroupLimit, applied to the manual limit.
                int limit = Integer.parseInt(value);
                if(limit > 0){
                    if(getManualGroupLimit()!= limit){
                       manualGroupLimit = limit;
                    }
                }
                else{
                    BtmLoggers.btmLog.warn("Assigned {} Value is less than zero.", MAX_MANUAL_GROUPED_URLS_KEY);
                    manualGroupLimit = DEFAULT_GROUP_LIMIT;
                }
            } catch(Exception ex){
                BtmLoggers.btmLog.warn("{} Value is invalid.Assigning default Value {}",
                        MAX_MANUAL_GROUPED_URLS_KEY,DEFAULT_GROUP_LIMIT);
                manualGroupLimit = DEFAULT_GROUP_LIMIT;
            }
        }
        BtmLoggers.btmLog.info("Assinging MAX_MANUAL_GROUPED_URLS :{}",value);
    }

    private static double getKeySlowThreshold(String pattern) {
        try {
            // A pattern-specific key slow limit is used when one exists, otherwise the global
            // slowThreshold.
            Double value = keySlowLimits.get(pattern);
            if (value != null) {
                return value.doubleValue();
            }
            else {
                return getSlowThreshold();
            }
        } catch (PropsReadException prope) {
            return 0;
        }
    }

    private static double getKeyStalledThreshold(String pattern) {
        try {
            // A pattern-specific key stalled limit is used when one exists, otherwise the global
            // stalledThreshold.
            Double value = keyStalledLimits.get(pattern);
            if (value != null) {
                return value.doubleValue();
            }
            else {
                return getStalledThreshold();
            }
        } catch (PropsReadException prope) {
            return 0;
        }
    }

    private static double getAutoSlowThreshold(String pattern) {
        try {
            // The auto-discover table is checked first, falling back to slowThreshold.
            Double value = autoSlowLimits.get(pattern);
            if (value != null) {
                return value.doubleValue();
            }
            else {
                return getSlowThreshold();
            }
        } catch (PropsReadException prope) {
            return 0;
        }
    }

    private static double getAutoStalledThreshold(String pattern) {
        try {
            // The auto-discover table is checked first, falling back to stalledThreshold.
            Double value = autoStalledLimits.get(pattern);
            if (value != null) {
                return value.doubleValue();
            }
            else {
                return getStalledThreshold();
            }
        } catch (PropsReadException prope) {
            return 0;
        }
    }

    /**
     * Use this method to retrieve slow threshold of a pattern.
     *
     * @param key True if the requested URL is of key
     * @param pattern URL to check whether it is from Auto-Discover Transaction Test or Key transaction Test
     * @return Returns the slow threshold for the given URL pattern for whether it is Key URL pattern of Auto Discover pattern
     */
    public static double getSlowThresholdFor(boolean key, String pattern) {
        // The key flag selects which table is searched. Example: key=false with "/cart" missing
        // from the auto table returns the global 4000.0.
        try {
            if (key) {
                return getKeySlowThreshold(pattern);
            }
            else {
                return getAutoSlowThreshold(pattern);
            }
        } catch (PropsReadException prope) {
            return 0;
        }
    }

    /**
     * Use this method to retrieve stalled threshold of a pattern.
     *
     * @param key True if the requested URL is of key
     * @param pattern URL to check whether it is from Auto-Discover Transaction Test or Key transaction Test
     * @return Returns the stalled threshold for the given URL pattern for whether it is Key URL pattern of Auto Discover pattern
     */
    public static double getStalledThresholdFor(boolean key, String pattern) {
        // The same table choice as getSlowThresholdFor, applied to stalled limits.
        try {
            if (key) {
                return getKeyStalledThreshold(pattern);
            }
            else {
                return getAutoStalledThreshold(pattern);
            }
        } catch (PropsReadException prope) {
            return 0;
        }
    }

    /**
     * @return true if BTM engine is enabled for the http status tracking
     */
    public static boolean isHttpStatusEnabled() {
        return httpStatusEnabled;
    }

    private static void updateHttpStatus(String value) {
        try {
            // Only "true" in any case enables the capture. null or any other value disables it.
            httpStatusEnabled = Boolean.parseBoolean(value);
            if(httpStatusEnabled) {
                BtmLoggers.btmLog.info("BTM Engine will now capture Http Status code for each transactions");
            } else {
                BtmLoggers.btmLog.info("Http Status code tracking is disable for BTM Engine !!!");
            }
        } catch(PropsReadException propsexc) {

        }
    }

    /**
     * @return true if BTM engine is enabled for the http headers tracking
     */
    public static boolean isHttpHeadersEnabled() {
        return httpHeadersEnabled;
    }

    private static void updateHttpHeaders(String value) {
        // Same parseBoolean rule as updateHttpStatus.
        httpHeadersEnabled = Boolean.parseBoolean(value);
        if(httpHeadersEnabled) {
            BtmLoggers.btmLog.info("BTM Engine will now capture Http headers details for each transactions");
        }else {
            BtmLoggers.btmLog.info("Http headers details tracking is disable for BTM Engine !!!");
        }
    }

    /**
     * @return true if BTM engine is enabled for the http cookies tracking
     */
    public static boolean isHttpCookiesEnabled() {
        return httpCookiesEnabled;
    }

    private static void updateHttpCookies(String value) {
        // Same parseBoolean rule as updateHttpStatus.
        httpCookiesEnabled = Boolean.parseBoolean(value);
        if(httpCookiesEnabled) {
            BtmLoggers.btmLog.info("BTM Engine will now capture Http cookies details for each transactions");
        }else {
            BtmLoggers.btmLog.info("Http cookies details tracking is disable for BTM Engine !!!");
        }
    }

    /**
     * Returns the debug indicator from the props
     *
     * @return Returns Indicator about the debug logging of BTM parameter
     */
    static String getDebugProp() {
        try {
            // Returns the raw "Debug" string, or null when the key is absent.
            return params.getProperty("Debug");
        } catch(PropsReadException propsexc) {
            return null;
        }
    }


    /**
     * Returns the port number over which communication will happen.
     *
     * @return Port number through which the agent and BTM engine will communicate
     */
    static String getBtmPort() {
        try {
            // Returned as the raw string, so callers do any numeric parsing themselves.
            return params.getProperty("BTM_Port");
        } catch(PropsReadException propsexc) {
            return null;
        }
    }

    /**
     * Returns the IP address where agent component is located
     *
     * @return Returns the IP address of the agent
     *
     */
    static String getDesignatedAgent() {
        try {
            return params.getProperty("Designated_Agent");
        } catch(PropsReadException propsexc) {
            return null;
        }
    }

    /**
     * Sets the BTM agent status to enabled or disabled
     * When true BTM functionality is enabled
     * False BTM functionality is disabled
     * @param status
     */
    static void setBtmEnabled(boolean status) {
        // Unlike enableBtm and disableBtm, this prints nothing. applyTransactionTests uses it.
        btmEnabled = status;
    }

    /**
     * Returns if BTM agent is enabled
     * Returns true when BTM is enabled
     * Returns False when BTM is disabled
     * @return Returns either true or false
     */
    public static boolean isBtmEnabled() {
        return btmEnabled;
    }

    /**
     * The following method will return the excluded chars from queries.
     */
    public static Vector getExcludedChars(){
        // Returns the same Vector that updateExcludedChars refills, not a copy.
        return excludedChars;
    }

    /**
     * The following method will parse a '|'-separated list of URL patterns.
     *
     */
    private static ArrayList parseUrlList(String rawProp, String propkey){
        BtmLoggers.btmLog.debug("[PropsManager] UrlString for {} from props file : {}",propkey,rawProp);
        ArrayList rumProps = new ArrayList();
        try {
            // null, empty or "none" gives an empty list. Otherwise '|'-separated tokens are
            // trimmed and de-duplicated through a HashSet, so order is lost. Example: "/a | /b|/a"
            // gives /a and /b.
            if(rawProp != null && !rawProp.equalsIgnoreCase("none") && rawProp.length()>0) {
                String pattern;
                Set patternSet = new HashSet();
                StringTokenizer strTokens = new StringTokenizer(rawProp, "|");
                while (strTokens.hasMoreTokens()) {
                    pattern = strTokens.nextToken();
                    if(pattern != null && pattern.length()>0){
                        patternSet.add(pattern.trim());
                    }
                }
                if(patternSet != null && patternSet.size()>0){
                    rumProps = new ArrayList(patternSet);
                }
            }
            BtmLoggers.btmLog.debug("[PropsManager] {} of URL's   : {} ",propkey, rumProps);
        } catch(Exception exc) {
            BtmLoggers.btmLog.warn("Exception occured while parsing {} {} ", propkey, exc);
        }
        return rumProps;
    }

    public static boolean matchesRumInclude(String url){
        try{
            // An empty include list matches nothing, so this returns false.
            return matchesAnyPattern(url, rumIncludeUrls);
        } catch(PropsReadException propsexc) {
            return false;
        }
    }

    /**
     * The following method will return true if URL matches with
     * the RUM exclude patterns
     */
    public static boolean matchesRumExclude(String url){
        try{
            return matchesAnyPattern(url, rumExcludeUrls);
        } catch(PropsReadException propsexc) {
            return false;
        }
    }

    public static boolean matchesAnyPattern(String url, ArrayList urlList){
        // Stops at the first pattern that matches. Because any match breaks out of the loop, an
        // exception can only leave isMatch false.
        boolean isMatch = false;
        try {
            int length = urlList.size();
            if (length > 0) {
                for (int i = 0; i < length; i++) {
                    isMatch = Clock.matchesPattern(url, (String)urlList.get(i));
                    if (isMatch) { //Continue the matching till its true
                        break;
                    }
                }
            }
        } catch (Exception ex) {
            BtmLoggers.btmLog.warn("Exception occured while checking URL List : {} ", ex);
        }
        return isMatch;
    }

    public static boolean isRumFlag() {
        return rumFlag;
    }

    public static String getRumScript(){
        return rumScript;
    }

    static boolean isAgentVersion63Plus (){
        return agentVersion63Plus;
    }

    static int getTrackedEventCount(){
        // 12 after an extended agent list whose first extra value is not "-", and 9 after a short
        // list.
        return trackedEventCount;
    }

    public static boolean isRumBtm(){
        return rumBtmFlag;
    }

    public static int getMaxMongoQueryLength(){
        return maxMongoQueryLength;
    }

    public static String getRemoteHeaderAddress() {
        return remoteHeaderAddress;
    }

    public static void updateMongoQueryLength(String value){
        if(value != null && value.length() > 0){
            try{
                // Any parsed int is taken with no bounds. A value that does not parse resets the
                // length to 1024.
                int limit = Integer.parseInt(value);
                if(getMaxMongoQueryLength() != limit){
                    maxMongoQueryLength = limit;
                }
            } catch(Exception ex){
                maxMongoQueryLength = 1024;//Defaults to 1024 characters
            }
        }
        BtmLoggers.btmLog.info("Max.MongoDB Query Length count is changed to {} ",getMaxMongoQueryLength());
    }

    public static long getSwitchoverCutoff() {
        // Zero until a changed measure period is applied in polling mode.
        return switchoverCutoff;
    }

    public static String getProperty(String key) {
        try {
            // Returns the raw string with no conversion, or null when the key is absent.
            return params.getProperty(key);
        } catch (PropsReadException e) {
            return null;
        }
    }
    public static final String getComponentGuid(){
        return componentGuid;
    }

    static void ensureComponentGuid() {
        try {
            // Generates a UUID when the GUID is null or reads "none" in any case. The agent gets
            // the GUID and a NODE_ID of "DISCOVER_ME_" plus that UUID, while params itself is not
            // updated.
            if (componentGuid == null || componentGuid.equalsIgnoreCase("none")) {
                componentGuid = UUID.randomUUID().toString();
                HashMap map = new HashMap();
                map.put("COMPONENT_GUID", componentGuid);
                map.put("NODE_ID", "DISCOVER_ME_" + componentGuid);
                AgentConfig.sendComponentConfig(map);
            }
        } catch (PropsReadException e) {

        }
    }

    /**
     * Use this method to save configuration parameters that are discovered
     *
     * @param discoveredConfig Configuration parameters that are to be saved
     */
    public static void saveDiscovery(Hashtable discoveredConfig) {
        try {
            // An empty map is not written. Otherwise the values are merged into autodiscoveryFile,
            // keeping its existing keys.
            if(discoveredConfig.size() == 0){
                return;
            }

            writePropsFile(autodiscoveryFile, discoveredConfig, "Please, Don't edit below discovery details for the component : ", false);
        } catch (PropsReadException e) {

        }
    }

    /**
     * Use this method to save thresholds
     *
     * @param thresholds Thresholds to be saved
     */
    public static void saveThresholdDetails(HashMap thresholds) {
        // An empty map is skipped. The file is created when missing, and the write holds the class
        // lock so that concurrent threshold saves do not interleave their read-merge-write cycles.
        if(thresholds.size() == 0){
            return;
        }
        if (!ensureFileExists (thresholdFile)) {
            return;
        }
        synchronized (PropsManager.class) {
            writePropsFile(thresholdFile, thresholds, "Please, Don't edit below threshold.details for the component : ", false);
        }
    }

    public static void writePropsFile(File propsFile, Map values, String propsComment, boolean override) {
        String fileName = propsFile.getName();

        try {
            // Reads the existing file, overlays values on it, and writes the result back. A failed
            // read is logged, and the write continues from an empty set.
            OrderedProperties props = new OrderedProperties();
            FileInputStream fin = null;
            try {
                fin = new FileInputStream (propsFile);
                props.load (fin);
            } catch (Exception e) {
                BtmLoggers.btmLog.warn (" Unable to load props  from {} - (}", fileName, e);
            } finally {
                if (fin != null) {
                    try {
                        fin.close ();
                    } catch (Exception exc) {
                    }

                }
            }
            // With override set, the existing keys are discarded and the file ends up holding only
            // values.
            if(override) {
                props.clear();
            }
            props.putAll(values);
            FileOutputStream fout = null;
            try {
                fout = new FileOutputStream (propsFile);
                props.store (fout, propsComment + " " + AgentConfig.getNodeId ());
            } catch (Exception exe) {
                BtmLoggers.btmLog.warn (" Unable to store {} to {} - {} ", props, fileName, exe);
            } finally {
                if (fout != null) {
                    try {
                        fout.close ();
                    } catch (Exception exep) {
                    }
                }
            }
            // The merged copy is only a working buffer, so it is cleared after the write.
            props.clear();
        } catch (Exception e) {
            BtmLoggers.btmLog.warn ("Failure to update props on the file {} due to {} ", fileName, e);
        }
    }

    public static boolean ensureFileExists(File file) {
        try {
            // Returns true when the file exists or createNewFile runs without throwing. An
            // exception is logged and returns false.
            if (!file.exists ()) {
                file.createNewFile ();
            }
            return true;
        } catch (Exception e) {
            BtmLoggers.btmLog.warn (" Unable to create props file file {} : {} ", file, e);
            return false;
        }
    }

    public static InstrumentationLevel getInstrumentationLevel() {
        return instrumentationLevel;
    }

    public static long getMaxSqlCallLimit(){
      return maxSqlCallLimit;
    }

	private static void setMaxSqlCallLimit(long maxSqlCallLimit) {
		PropsManager.maxSqlCallLimit = maxSqlCallLimit;
	}

}
