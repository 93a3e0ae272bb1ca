package com.crashlytics.tools.android;

import com.crashlytics.api.RestfulWebApi;
import com.crashlytics.api.WebApi;
import com.crashlytics.tools.android.project.AndroidProject;
import com.crashlytics.tools.android.project.AndroidProjectStructure;
import com.crashlytics.tools.android.project.DefaultAndroidProject;
import com.crashlytics.tools.android.project.DeobsUploader;

import java.io.File;
import java.util.UUID;
import java.util.regex.Pattern;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.FileAppender;
import org.apache.log4j.Level;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.PropertyConfigurator;
import org.apache.log4j.RollingFileAppender;

/**
 * Main class for utilities to streamline Crashlytics integration support.

 * Currently does a variety of things:
 * <ul>
 * <li>Generate or remove Crashlytics resource files for the client application</li>
 * <li>Store and upload deobfuscation files</li>
 * </ul>
 */
public class DeveloperTools {

    public static final String CRASHLYTICS_JAR = "crashlytics.jar";
    /**
     * Static initializers run in textual order, so this is computed before the static block below
     * checks and creates the folder.
     */
    public static final File CRASHLYTICS_DATA_ROOT = getAppDataFolder();
    public static final String DEVELOPER_TOOLS_ROOT = "com.crashlytics.tools";
    /**
     * Not created here; the static block makes only the data root itself.
     */
    public static final File CRASHLYTICS_PROJECTS_ROOT = new File(CRASHLYTICS_DATA_ROOT, DEVELOPER_TOOLS_ROOT);
    /**
     * Set by the static block and again by main. customLogger's initializer further down reads it,
     * which works only because the static block comes earlier in the file.
     */
    public static org.apache.log4j.Logger l4jLogger;

    /**
     * Name that configurel4jLogger looks up so it never attaches a second file appender.
     */
    private static final String FILE_APPENDER_ID = "crashlytics.FA";
    
    public static final String LOCAL_DATA_SUBDIR = ".data";
    
    static {
    	//first, ensure that the folder exits
		if (CRASHLYTICS_DATA_ROOT.isFile()) {
			// A plain file at this path cannot hold the log or the data, so class loading fails,
			// surfacing to callers as ExceptionInInitializerError.
			throw new RuntimeException("Crashlytics data directory at " + CRASHLYTICS_DATA_ROOT.getAbsolutePath() + " is not a directory");
		} else if (!CRASHLYTICS_DATA_ROOT.exists()) {
			// mkdir creates only the last path element, so on a Mac the Library/Caches parent must
			// already exist or this throws.
			if(!CRASHLYTICS_DATA_ROOT.mkdir()) {
				throw new RuntimeException("Crashlytics data directory at " + CRASHLYTICS_DATA_ROOT.getAbsolutePath() + " could not be created.");
			}
		}
		
		//Setup the logging system
		l4jLogger = configurel4jLogger(getAppDataFolder()); 
		
    }
    
    private static File getAppDataFolder() {
    	
    	// Any os.name containing MAC, in any letter case, selects the Mac layout; every other
    	// system gets a hidden .crashlytics folder in the home directory.
    	boolean isMac = System.getProperty("os.name").toUpperCase().contains("MAC");
    	
    	String dir ;
    	if(isMac) {
    		dir = "Library/Caches/com.crashlytics";
    	} else {
    		dir = ".crashlytics";
    	}
    	
    	return new File(System.getProperty("user.home"), dir);
    }
    
    /**
     * Attaches the file appender to the root logger only once. Because the appender is looked up
     * by FILE_APPENDER_ID, a repeat call, such as the one main makes after
     * PropertyConfigurator.configure, returns the same logger without adding a duplicate.
     */
    public static org.apache.log4j.Logger configurel4jLogger(File crashlyticsDir) {
    	org.apache.log4j.Logger logger = org.apache.log4j.Logger.getRootLogger();

    	if(logger.getAppender(FILE_APPENDER_ID) == null) {
    		logger.addAppender(createFileAppender(crashlyticsDir));
    	}
    	
    	return logger;
    }
    
    /**
     * Writes crashlytics.log in the given folder at DEBUG and above, appending across runs.
     * setMaxBackupIndex(3) keeps at most three rolled-over files besides the live one.
     * activateOptions must come after every setter because it applies these settings.
     */
    private static FileAppender createFileAppender(File crashlyticsDir) {

        RollingFileAppender fa = new RollingFileAppender();
        fa.setName(FILE_APPENDER_ID);
        fa.setFile(new File(crashlyticsDir, "crashlytics.log").getAbsolutePath());
        fa.setLayout(new PatternLayout("%d{yyyy-MM-dd HH:mm:ss.SSS} [%p] (%t) %c %x - %m%n"));
        fa.setThreshold(Level.DEBUG);
        fa.setAppend(true);
        fa.clearFilters();
        fa.setMaxBackupIndex(3);
        fa.activateOptions();
        
        return fa;
    }
    
    
    
    /**
     * Null until setWebApi is called. main installs a RestfulWebApi before processArgs, which
     * reads it through getWebApi for uploads.
     */
    private static WebApi sharedWebApi;

    public static WebApi getWebApi() {
        return sharedWebApi;
    }

    public static void setWebApi(final WebApi webApi) {
        // Only a non-default host is logged, as a warning. A null webApi fails here with
        // NullPointerException before anything is stored.
        if (!WebApi.DEFAULT_BASE_API_URL.equals(webApi.getBaseApiUrl())) {
            logW("Crashlytics API host: " + webApi.getBaseApiUrl(), null);
        }

        DeveloperTools.sharedWebApi = webApi;
    }

    // =========================
    // = Singular Logging Hook =
    // =========================

    public static class StdOutLogger implements Logger {
        /**
         * Debug, info and warning lines go to standard output and errors to standard error, each
         * with a bracketed level tag. A throwable's trace always goes to standard error. Each
         * method synchronizes on this instance, so calls on one logger from different threads run
         * one at a time.
         */
        public synchronized void logD(String message) {
            System.out.println("[CLSLOG DEBUG] " + message);
        }

        public synchronized void logI(String message) {
            System.out.println("[CLSLOG INFO] " + message);
        }

        public synchronized void logW(String message, Throwable t) {
            System.out.println("[CLSLOG WARN] " + message);
            if (t != null) {
                System.err.println(t);
                t.printStackTrace();
            }
        }

        public synchronized void logE(String message, Throwable t) {
            System.err.println("[CLSLOG ERR] " + message);
            if (t != null) {
                System.err.println(t);
                t.printStackTrace();
            }
        }
    }
    
    /**
     * Adapts the Logger interface to a log4j logger and passes the throwable through so log4j
     * prints the trace. It is the initial customLogger, wrapping the root logger.
     */
    public static class L4JWrappedLogger implements Logger {
        

    	private final org.apache.log4j.Logger _logger; 
    	
        public L4JWrappedLogger(org.apache.log4j.Logger logger) {
			_logger = logger;
		}

		public synchronized void logD(String message) {
            _logger.debug(message);
        }

        public synchronized void logI(String message) {
            _logger.info(message);
        }

        public synchronized void logW(String message, Throwable t) {
        	_logger.warn(message, t);
        }

        public synchronized void logE(String message, Throwable t) {
            _logger.error(message, t);
        }
    }
    
    

    /**
     * Forwards each call to every wrapped logger in constructor order; if one logger throws, the
     * rest do not receive that message.
     */
    public static class MultiLogger implements Logger {
        private final Logger[] _loggers;

        /**
         * Keeps the varargs array as given; with no arguments every call does nothing.
         */
        public MultiLogger(Logger... loggers) {
            this._loggers = loggers;
        }

        public synchronized void logD(String message) {
            for (Logger l : _loggers) {
                l.logD(message);
            }
        }

        public synchronized void logI(String message) {
            for (Logger l : _loggers) {
                l.logI(message);
            }
        }

        public synchronized void logW(String message, Throwable t) {
            for (Logger l : _loggers) {
                l.logW(message, t);
            }
        }

        public synchronized void logE(String message, Throwable t) {
            for (Logger l : _loggers) {
                l.logE(message, t);
            }
        }
    }

    public static interface Logger {
        void logD(String message);

        void logI(String message);

        void logW(String message, Throwable t);

        void logE(String message, Throwable t);
    }

    /**
     * Initialized after the static block, so l4jLogger is already the configured root logger here.
     */
    private static Logger customLogger = new L4JWrappedLogger(l4jLogger);

    // Set a logger that should be used instead of the default logger, which writes through log4j
    public static void setLogger(final Logger logger) {
        // Every static log method below goes through this field, so passing null makes later log
        // calls throw NullPointerException.
        customLogger = logger;
    }

    public static void logD(final String message) {
        customLogger.logD(message);
    }

    public static void logI(final String message) {
        customLogger.logI(message);
    }

    public static void logW(final String message, final Throwable t) {
        customLogger.logW(message, t);
    }

    public static void logE(final String message, final Throwable t) {
        customLogger.logE(message, t);
    }

    public static void logStackW(final String message) {
        // Depth 3 skips the frames of Thread.getStackTrace, currentStackAsString and this method,
        // so the dump starts at the caller's frame.
        logW(message + "\n" + currentStackAsString(3), null);
    }

    public static void logStackE(final String message) {
        logE(message + "\n" + currentStackAsString(3), null);
    }

    /**
     * Appends the frames from index depth to the end, one per line with a leading tab; a depth at
     * or past the stack length yields an empty buffer.
     */
    private static StringBuffer currentStackAsString(int depth) {
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();

        StringBuffer buf = new StringBuffer();
        for (int i = depth; i < stackTrace.length; ++i) {
            StackTraceElement ste = stackTrace[i];

            buf.append("\t" + ste + "\n");
        }

        return buf;
    }

    // ==================
    // = Android Finaly =
    // ==================

    // manifest meta-data key holding the api key.
    protected static final String MANIFEST_API_KEY = "com.crashlytics.ApiKey";
    
    
    /**
     * Lowercase only: a key containing A-F fails.
     */
    private static final Pattern HEX_PATTERN = Pattern.compile("[0-9a-f]+");

    public static boolean isValidApiKeyFormat(final String apiKey) {
        if (apiKey == null) {
            return false;
        }

		if (apiKey.equals("testkey") || apiKey.equals("@string/api_key")) {
			DeveloperTools.logD("ApiKey is " + apiKey);
			return true;
		}

        int len = apiKey.length();
        if (len != 40) {
            return false;
        }

        // matches() requires the whole string to fit the pattern, not just a substring of it.
        return HEX_PATTERN.matcher(apiKey).matches();
    }

    
    public static void main(String[] args) {
    	// Loads log4j settings from a log4j.properties resource next to this class, then attaches
    	// the rolling file appender again, by name, so logging to the data folder continues.
    	PropertyConfigurator.configure(DeveloperTools.class.getResourceAsStream("log4j.properties"));

    	l4jLogger = configurel4jLogger(getAppDataFolder());
    	
    	setWebApi(new RestfulWebApi());
    	
    	try {
            // Any exception from parsing or from an action ends up here: it is logged, the usage
            // text is printed and the process exits with status -1.
            processArgs(args);
        } catch (Exception e) {
            logE("Crashlytics Developer Tools error." , e);
            
            HelpFormatter f = new HelpFormatter();
    		Options opts = createOptions();
    		f.printHelp(DeveloperTools.class.getName().toString(), opts);
            

            System.exit(-1);
        }

	}

    public static final String TEST_API_KEY = "testkey";
    public static final String OPT_GENERATE_RESOURCE_FILE = "generateResourceFile";
    public static final String OPT_CLEANUP_RESOURCE_FILE = "cleanupResourceFile";
    protected static final String OPT_HELP = "help";
    public static final String STRINGS_API_KEY = "@string/api_key";

    public static final String OPT_STORE_DEOBS = "storeDeobs";
    protected static final String OPT_STORE_DEOBS_ARG = "file";
    public static final String OPT_OBFUSCATOR = "obfuscator";
    protected static final String OPT_OBFUSCATOR_ARG = "obfuscatorId";
    public static final String OPT_OBFUSCATOR_VERSION = "obVer";
    protected static final String OPT_OBFUSCATOR_VERSION_ARG = "obfuscatorVersion";
    public static final String OPT_UPLOAD_DEOBS = "uploadDeobs";
    public static final String OPT_PATH = "projectPath";
    protected static final String OPT_PATH_ARG = "path";
    public static final String DEFAULT_PATH = ".";
    public static final String OPT_MANIFEST_PATH = "androidManifest";
    protected static final String OPT_MANIFEST_PATH_ARG = "androidManifestPath";
    public static final String OPT_RES_PATH = "androidRes";
    protected static final String OPT_RES_PATH_ARG = "androidResPath";
	public static final String OPT_VERBOSE = "verbose";
	public static final String OPT_QUIET = "quiet";

    public static void processArgs(String[] args) throws Exception {
        Options opts = createOptions();

        CommandLine cmd = new GnuParser().parse(opts, args);

        // Both options cast the root logger's appender named stdout, so the loaded log4j
        // configuration must define it as a ConsoleAppender. quiet is applied second, so passing
        // both options silences the console.
        if(cmd.hasOption(OPT_VERBOSE)) {
        	((ConsoleAppender)l4jLogger.getAppender("stdout")).setThreshold(Level.ALL);
        }
        
        if(cmd.hasOption(OPT_QUIET)) {
        	((ConsoleAppender)l4jLogger.getAppender("stdout")).setThreshold(Level.OFF);
        }
        
        // Echoes the raw arguments into the debug log, separated by spaces and with a trailing
        // space.
        StringBuilder cmdLine = new StringBuilder();
        for(String s : args) {
        	cmdLine.append(s + " ");
        }
		logD("Invoked Crashlytics Developer Tools with arguments: " + cmdLine.toString());
        
        
        // Help returns before any project is read, so it works outside an Android project.
        if (cmd.hasOption(OPT_HELP)) {
            HelpFormatter f = new HelpFormatter();
            f.printHelp(DeveloperTools.class.getName().toString(), opts);

            return;
        }

        // At least one of the four action options is required; path options alone are rejected.
        if (!cmd.hasOption(OPT_GENERATE_RESOURCE_FILE) && !cmd.hasOption(OPT_CLEANUP_RESOURCE_FILE)
                && !cmd.hasOption(OPT_STORE_DEOBS) && !cmd.hasOption(OPT_UPLOAD_DEOBS)) {
            throw new IllegalArgumentException("Required argument(s) missing.");
        }

        final File projectRoot = new File(cmd.getOptionValue(OPT_PATH, DEFAULT_PATH));
        
        // Explicit manifest and res paths are used as given, resolved against the working
        // directory rather than projectRoot; only the defaults sit under projectRoot.
        File androidManifest ;
        if(cmd.hasOption(OPT_MANIFEST_PATH)) {
        	androidManifest = new File(cmd.getOptionValue(OPT_MANIFEST_PATH));
        } else {
        	androidManifest = new File(projectRoot, "AndroidManifest.xml");
        }
        
        File androidRes;
        if(cmd.hasOption(OPT_RES_PATH)) {
        	androidRes = new File(cmd.getOptionValue(OPT_RES_PATH));
        } else {
        	androidRes = new File(projectRoot, "res");
        }

        final AndroidProjectStructure projectStructure = new AndroidProjectStructure(projectRoot, androidManifest, androidRes);
        
        final AndroidProject androidProject = new DefaultAndroidProject(projectStructure);

        // The key comes from manifest meta-data; a missing entry gives null and fails the check
        // below.
        final String apiKey = androidProject.getManifestData().getMetaData().get(MANIFEST_API_KEY);
        if ((apiKey == null) || !isValidApiKeyFormat(apiKey)) {
            throw new IllegalArgumentException("Invalid API key: " + apiKey
                    + ". Check the Crashlytics plugin to make sure that the application has been added successfully! Contact support@devtools.example for assistance.");
        }
        logD("apiKey is " + apiKey);

		if (cmd.hasOption(OPT_GENERATE_RESOURCE_FILE)) {
			DeveloperTools.logI("Generating Crashlytics Resources");
			UUID buildId = androidProject.updateBuildId();
			DeveloperTools.logD("Set build id to " + buildId);
		}

		if (cmd.hasOption(OPT_CLEANUP_RESOURCE_FILE)) {
			DeveloperTools.logI("Cleaning Crashlytics Resources");
			androidProject.removeBuildResource();
		}

        if (cmd.hasOption(OPT_STORE_DEOBS)) {
        	DeveloperTools.logI("Caching deobfuscation file");
            File deObsFile = new File(cmd.getOptionValue(OPT_STORE_DEOBS));

            if (cmd.hasOption(OPT_OBFUSCATOR)
                    && cmd.hasOption(OPT_OBFUSCATOR_VERSION)) {
                String deObfuscationFileType = cmd.getOptionValue(OPT_OBFUSCATOR);
                String deObfuscationFileVersion = cmd.getOptionValue(OPT_OBFUSCATOR_VERSION);

                DeveloperTools.logI("Saving deobfuscation file: " + deObsFile);

                androidProject.storeDeobfuscationFile(deObsFile, deObfuscationFileType, deObfuscationFileVersion);
            } else {
                throw new IllegalArgumentException("storeDeobs requires " + OPT_OBFUSCATOR + " and " + OPT_OBFUSCATOR_VERSION);
            }
        }

        if (cmd.hasOption(OPT_UPLOAD_DEOBS)) {
        	DeveloperTools.logI("Uploading deobfuscation file");
            
            // check presence of cached deobfuscation files
            boolean hasValidDeoFile = androidProject.hasCachedDeobfuscationFiles();

            // upload deobfuscation files only if some are cached
            DeobsUploader du = new DeobsUploader(DeveloperTools.getWebApi());
            
            // With nothing cached the upload is skipped without a message, and a failed upload is
            // only a warning, so main does not exit with an error in either case.
            if (hasValidDeoFile) {
            	if(du.uploadDeobfuscationFiles(androidProject, apiKey)) {
            		DeveloperTools.logI("Deobfuscation file(s) uploaded.");
            	} else {
            		DeveloperTools.logW("Deobfuscation file upload FAILED - check network connectivity and try again", null);
            	}
            }
        }
    }


	/**
	 * OptionBuilder keeps its settings in static state until create() consumes them, so each
	 * option is built in one chain. Calling the static methods through the returned instance is
	 * why the static-access warning is suppressed.
	 */
	protected static Options createOptions() {
		Options o = new Options();

        // Options made with the plain constructor take no argument and act as flags.
        Option generateResourceFile = new Option(OPT_GENERATE_RESOURCE_FILE, "Generate Crashlytics-required resources for the project.");
        Option removeResourceFile = new Option(OPT_CLEANUP_RESOURCE_FILE, "Remove Crashlytics-generated resource files");

        @SuppressWarnings("static-access")
        Option storeDeobsFile = 
        	OptionBuilder
        		.withArgName(OPT_STORE_DEOBS_ARG)
        		.hasArg()
        		.withDescription("Store the specified deobfuscation file in preparation for upload.")
        		.create(OPT_STORE_DEOBS);
        
        @SuppressWarnings("static-access")
        Option deobsfuscatorId = 
        	OptionBuilder
        		.withArgName(OPT_OBFUSCATOR_ARG)
        		.hasArg()
        		.withDescription("Optionally specify an obfuscator vendor identifier for use with storeDeobs.")
        		.create(OPT_OBFUSCATOR);

        @SuppressWarnings("static-access")
        Option deobsVersion = 
        	OptionBuilder
        		.withArgName(OPT_OBFUSCATOR_VERSION_ARG)
        		.hasArg()
        		.withDescription("Optionally specify the obfuscator vendor software version for use with obfuscator.")
        		.create(OPT_OBFUSCATOR_VERSION);
        
        Option uploadDeobsFile = new Option(OPT_UPLOAD_DEOBS, "Attempt to upload deobfuscation file(s) to Crashlytics servers.");

        @SuppressWarnings("static-access")
        Option platformPath = 
        	OptionBuilder
        		.withArgName(OPT_PATH_ARG)
        		.hasArg()
        		.withDescription("Path to Android project root")
        		.create(OPT_PATH);
        
        @SuppressWarnings("static-access")
        Option manifestPath = 
        	OptionBuilder
        		.withArgName(OPT_MANIFEST_PATH_ARG)
        		.hasArg()
        		.withDescription("Path to AndroidManifest.xml)")
        		.create(OPT_MANIFEST_PATH);

        @SuppressWarnings("static-access")
        Option resourcePath = 
        	OptionBuilder
        		.withArgName(OPT_RES_PATH_ARG)
        		.hasArg()
        		.withDescription("Path to Android resources (res/ folder)")
        		.create(OPT_RES_PATH);
        
        Option verbose = new Option(OPT_VERBOSE, "Verbose command line output");
        
        Option quiet = new Option(OPT_QUIET, "Silent command line output");
        
        
        Option help = new Option(OPT_HELP, "Display command help.");


        o.addOption(generateResourceFile);
        o.addOption(removeResourceFile);
        o.addOption(storeDeobsFile);
        o.addOption(deobsfuscatorId);
        o.addOption(deobsVersion);
        o.addOption(uploadDeobsFile);
        o.addOption(platformPath);
        o.addOption(manifestPath);
        o.addOption(quiet);
        o.addOption(resourcePath);
        o.addOption(verbose);
        o.addOption(help);

		return o;
	}

}
