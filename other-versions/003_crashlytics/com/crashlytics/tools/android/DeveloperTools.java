/*
 * Command-line entry point for the Android developer tools, and holder of their shared static
 * state: the per-user data directory, the web API instance, and a replaceable logger to which
 * every static log method forwards. main configures log4j from a classpath resource.
 * processArgsSafe then switches logging to log4j with a file under the projects root and runs
 * processArgs, turning any failure into a help message and exit status -1. processArgs parses the
 * command-line options, locates the project's manifest and res folder, validates the API key read
 * from the manifest meta-data, and performs each requested action in a fixed order. Three Logger
 * implementations write to stdout/stderr, to log4j, or to several loggers at once.
 */
package com.crashlytics.tools.android;

import com.crashlytics.api.RestfulWebApi;
import com.crashlytics.api.WebApi;
import com.crashlytics.tools.android.project.AndroidProject;
import com.crashlytics.tools.android.project.AndroidProjectStructure;
import com.crashlytics.tools.android.project.DefaultAndroidProject;
import com.crashlytics.tools.android.project.DeobsUploader;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.UUID;
import java.util.regex.Pattern;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.log4j.PropertyConfigurator;

public class DeveloperTools {
  public static final String CRASHLYTICS_JAR = "crashlytics.jar";
  public static final File CRASHLYTICS_DATA_ROOT = getAppDataFolder();
  public static final String DEVELOPER_TOOLS_ROOT = "com.crashlytics.tools";
  /**
   * processArgsSafe passes this directory to configurel4jLogger, so the log file is written there
   * as crashlytics.log.
   */
  public static final File CRASHLYTICS_PROJECTS_ROOT = new File(CRASHLYTICS_DATA_ROOT, DEVELOPER_TOOLS_ROOT);
  
  static {
    // Runs during class initialization; throwing here makes loading DeveloperTools fail, so no
    // tool command can run with an unusable data root.
    if (CRASHLYTICS_DATA_ROOT.isFile()) {
      throw new RuntimeException("Crashlytics data directory at " + CRASHLYTICS_DATA_ROOT.getAbsolutePath()
          + " is not a directory");
    }

    // mkdir creates only the last path element, so on macOS the Library/Caches parent must already
    // exist or initialization fails.
    if (!CRASHLYTICS_DATA_ROOT.exists() && !CRASHLYTICS_DATA_ROOT.mkdir()) {
      throw new RuntimeException("Crashlytics data directory at " + CRASHLYTICS_DATA_ROOT.getAbsolutePath()
          + " could not be created.");
    }
  }

  /**
   * Starts as a StdOutLogger from the static block below and stays that way until setLogger
   * replaces it, as processArgsSafe does with an L4JWrappedLogger.
   */
  private static Logger customLogger;
  static 
  {
    customLogger = new StdOutLogger();
  }
  
  /**
   * The OS name is upper-cased before the check. "Mac OS X" becomes "MAC OS X", which contains
   * MAC, giving ~/Library/Caches/com.crashlytics; "Linux" gives ~/.crashlytics.
   */
  private static File getAppDataFolder()
  {
    String os = System.getProperty("os.name").toUpperCase();

    String dataFile;

    if (os.contains("MAC")) {
      dataFile = "Library/Caches/com.crashlytics";
    } else {
      dataFile = ".crashlytics";
    }

    File dataFolder = new File(System.getProperty("user.home"), dataFile);
    return dataFolder;
  }
  
  /**
   * configures our log4j default Appender and returns a logger for us to use for stuff that goes to both data dir log
   * and stdout
   */
  public static org.apache.log4j.Logger configurel4jLogger(File directory) {
    // configure crashlytics dev tools logger file appender
    String loggerHomeKey = "crashlytics.logger.home";

    // The system property is set before configure runs, so a ${crashlytics.logger.home} reference
    // in the loaded properties resolves to directory/crashlytics.log.
    System.setProperty(loggerHomeKey, new File(directory.getAbsolutePath(), "crashlytics.log").getAbsolutePath());

    Properties l4jProps = new Properties();

    try (InputStream l4jConfig = DeveloperTools.class.getClassLoader().getResourceAsStream("log4j.fileappender.properties")) {
      l4jProps.load(l4jConfig);
      PropertyConfigurator.configure(l4jProps);
    } catch (IOException e) {
      System.err.println("Logger properties could not be intialized.");
      e.printStackTrace(System.err);
    }

    return org.apache.log4j.Logger.getLogger("com.crashlytics");
  }
  
  /**
   * Null until setWebApi is called; processArgs sets it first, before any step that reads it.
   */
  private static WebApi sharedWebApi;
  protected static final String OPT_HELP = "help";
  public static final String OPT_GENERATE_RESOURCE_FILE = "generateResourceFile";
  public static final String OPT_CLEANUP_RESOURCE_FILE = "cleanupResourceFile";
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
  protected static final String MANIFEST_API_KEY = "com.crashlytics.ApiKey";
  public static final String TEST_API_KEY = "testkey";
  public static final String STRINGS_API_KEY = "@string/api_key";
  public static final String LOCAL_DATA_SUBDIR = ".data";
  
  public static WebApi getWebApi() {
    return sharedWebApi;
  }

  public static void setWebApi(WebApi api) {
    // A base URL other than the default host only produces a warning; the API is stored either
    // way.
    if (!"https://api.crashlytics.com".equals(api.getBaseApiUrl())) {
      logW("Crashlytics API host: " + api.getBaseApiUrl(), null);
    }
    
    sharedWebApi = api;
  }
  
  public static void setLogger(Logger l)
  {
    customLogger = l;
  }
  
  public static void logD(String msg)
  {
    customLogger.logD(msg);
  }
  
  public static void logI(String msg)
  {
    customLogger.logI(msg);
  }
  
  public static void logW(String msg, Throwable t)
  {
    customLogger.logW(msg, t);
  }
  
  public static void logE(String msg, Throwable t)
  {
    customLogger.logE(msg, t);
  }
  
  public static void logStackW(String msg)
  {
    // Starting at frame 3 skips the frames of Thread.getStackTrace, currentStackAsString and
    // logStackW or logStackE on a typical JVM, so the dump begins at the caller.
    logW(msg + "\n" + currentStackAsString(3), null);
  }

  public static void logStackE(String msg)
  {
      logE(msg + "\n" + currentStackAsString(3), null);
  }
  
  private static StringBuffer currentStackAsString(int frameStartIndex)
  {
      StackTraceElement[] trace = Thread.currentThread().getStackTrace();
      StringBuffer sb = new StringBuffer();
      for(int i = frameStartIndex; i < trace.length; i++)
        sb.append("\t" + trace[i] + "\n");
      return sb;
  }
  
  private static final Pattern HEX_PATTERN = Pattern.compile("[0-9a-f]+");
  /**
   * Accepts the test key and the string-resource reference as they stand. Any other key must be
   * exactly 40 characters, all in lowercase 0-9a-f: a 40-character key containing "A" fails, and
   * so does a 39-character hex key.
   */
  public static boolean isValidApiKeyFormat(String probe)
  {
    if(probe == null)
    {
      return false;
    }
    else if(probe.equals(TEST_API_KEY) || probe.equals(STRINGS_API_KEY))
    {
      logD("ApiKey is " + probe);
      return true;
    }
    else if(probe.length() == 40)
    {
      return HEX_PATTERN.matcher(probe).matches();
    }
    return false;
  }
  
  public static void main(String[] args) {
    // A missing or unreadable config is reported and skipped. processArgsSafe then configures
    // log4j again with the file-appender properties, which are applied last.
    try (InputStream l4jConfig = DeveloperTools.class.getClassLoader().getResourceAsStream("log4j.properties"))
    {
      Properties l4jProps = new Properties();
      l4jProps.load(l4jConfig);
      PropertyConfigurator.configure(l4jProps);
    } catch (Exception ex) {
      System.err.println("Logger properties could not be intialized, continuing with default logger.");
      ex.printStackTrace(System.err);
    }

    processArgsSafe(args);
  }

  public static void processArgsSafe(String[] args) {     
    // The logger is switched before processArgs runs, so every log call made while processing
    // arguments goes through log4j.
    org.apache.log4j.Logger l4jLogger = DeveloperTools.configurel4jLogger(CRASHLYTICS_PROJECTS_ROOT);
    setLogger(new L4JWrappedLogger(l4jLogger));

    try
    {
      processArgs(args);
    }
    catch (Exception e)
    {
      logE("Crashlytics Developer Tools error.", e);
      HelpFormatter formatter = new HelpFormatter();
      Options options = createOptions();
      formatter.printHelp(DeveloperTools.class.getName().toString(), options);
      // Any exception from processArgs, including an option parse error or a rejected argument,
      // ends here with the help text and status -1.
      System.exit(-1);
    }
  }
  
  public static void processArgs(String[] args) throws Exception
  {
    // Set before parsing, so the upload step's getWebApi call sees this instance.
    setWebApi(new RestfulWebApi());
    
    Options options = createOptions();

    CommandLineParser parser = new GnuParser();
    CommandLine line = parser.parse(options, args);

    StringBuilder argsStr = new StringBuilder();
    // Builds the space-separated argument list, with a trailing space, used only for the debug
    // line.
    for(String arg : args)
      argsStr.append(arg + " ");
    logD("Invoked Crashlytics Developer Tools with arguments: " + argsStr.toString());
    
    // Checked before the action check, so the help option alone is a valid invocation.
    if (line.hasOption(OPT_HELP)) {
      HelpFormatter formatter = new HelpFormatter();
      formatter.printHelp(DeveloperTools.class.getName().toString(), options);
      return;
    }

    // At least one of the four action options is required; path options alone are rejected.
    if (!line.hasOption(OPT_GENERATE_RESOURCE_FILE) && !line.hasOption(OPT_CLEANUP_RESOURCE_FILE)
        && !line.hasOption(OPT_STORE_DEOBS) && !line.hasOption(OPT_UPLOAD_DEOBS)) {
      throw new IllegalArgumentException("Required argument(s) missing.");
    }
    // Without the projectPath option the current directory is used, so the defaults become
    // ./AndroidManifest.xml and ./res.
    File projectPath = new File(line.getOptionValue(OPT_PATH, DEFAULT_PATH));
    File manifestPath;
    
    if(line.hasOption(OPT_MANIFEST_PATH)) {
      // An explicit manifest or res path is used as given and is not resolved against projectPath.
      manifestPath = new File(line.getOptionValue(OPT_MANIFEST_PATH));
    } else {
      manifestPath = new File(projectPath, "AndroidManifest.xml");
    }
    
    File resPath;
    
    if(line.hasOption(OPT_RES_PATH)) {
      resPath = new File(line.getOptionValue(OPT_RES_PATH));
    } else {
      resPath = new File(projectPath, "res");
    }

    AndroidProjectStructure structure 
      = new AndroidProjectStructure(projectPath, manifestPath, resPath);
    AndroidProject project = new DefaultAndroidProject(structure);
    String apiKey = (String) project.getManifestData().getMetaData().get(MANIFEST_API_KEY);
    // The key comes from the manifest meta-data entry named MANIFEST_API_KEY and is checked before
    // any action runs, so an invalid key aborts all of them.
    if ( apiKey == null || !isValidApiKeyFormat(apiKey)) {
      throw new IllegalArgumentException("Invalid API key: " + apiKey + ". " +
        "Check the Crashlytics plugin to make sure that the application has been added successfully! " +
        "Contact support@vendor.example for assistance.");
    }
    else
    {
      logD("apiKey is " + apiKey);
    }
    
    // Actions run in this order (generate, cleanup, store, upload), and any combination may be
    // requested together; with both generate and cleanup, cleanup runs after generation.
    if (line.hasOption(OPT_GENERATE_RESOURCE_FILE))
    {
      logI("Generating Crashlytics Resources");
      UUID id = project.updateBuildId();
      logD("Set build id to " + id);
    }

    if (line.hasOption(OPT_CLEANUP_RESOURCE_FILE))
    {
      logI("Cleaning Crashlytics Resources");
      project.removeBuildResource();
    }
    
    if (line.hasOption(OPT_STORE_DEOBS)) {
      logI("Caching deobfuscation file");
      

      File deobsFile = new File(line.getOptionValue(OPT_STORE_DEOBS));
      String obfuscator;
      String obfuscatorVer;
      
      if (line.hasOption(OPT_OBFUSCATOR) && line.hasOption(OPT_OBFUSCATOR_VERSION)) {
        obfuscator = line.getOptionValue(OPT_OBFUSCATOR);
        obfuscatorVer = line.getOptionValue(OPT_OBFUSCATOR_VERSION);
      } else {
        throw new IllegalArgumentException("storeDeobs requires obfuscator and obVer");
      }
      
      logI("Saving deobfuscation file: " + deobsFile);
      project.storeDeobfuscationFile(deobsFile, obfuscator, obfuscatorVer);
    }
    
    if (line.hasOption(OPT_UPLOAD_DEOBS)) {
      logI("Uploading deobfuscation file");
      
      boolean hasFiles = project.hasCachedDeobfuscationFiles();
      DeobsUploader uploader = new DeobsUploader(getWebApi());
      if (hasFiles) {
        boolean result = uploader.uploadDeobfuscationFiles(project, apiKey);
        if (result) {
          logI("Deobfuscation file(s) uploaded.");
        } else {
          logW("Deobfuscation file upload FAILED - check network connectivity and try again", null);
        }
      }
    }
  }


  /**
   * OptionBuilder keeps its settings in static state that create consumes and resets, so each
   * withArgName/hasArg/withDescription group must come directly before its own create call.
   */
  protected static Options createOptions() {
    Options options = new Options();

    // Options built with this constructor take no argument; they act as flags checked with
    // hasOption.
    Option buildId = new Option(OPT_GENERATE_RESOURCE_FILE, "Generate Crashlytics-required resources for the project.");
    Option deleteStrings = new Option(OPT_CLEANUP_RESOURCE_FILE, "Remove Crashlytics-generated resource files");
    
    OptionBuilder.withArgName(OPT_STORE_DEOBS_ARG);
    OptionBuilder.hasArg();
    OptionBuilder.withDescription("Store the specified deobfuscation file in preparation for upload.");
    Option saveDeobs = OptionBuilder.create(OPT_STORE_DEOBS);
    
    OptionBuilder.withArgName(OPT_OBFUSCATOR_ARG);
    OptionBuilder.hasArg();
    OptionBuilder.withDescription("Optionally specify an obfuscator vendor identifier for use with storeDeobs.");
    Option obfuscatorId = OptionBuilder.create(OPT_OBFUSCATOR);
    
    OptionBuilder.withArgName(OPT_OBFUSCATOR_VERSION_ARG);
    OptionBuilder.hasArg();
    OptionBuilder.withDescription("Optionally specify the obfuscator vendor software version for use with obfuscator.");
    Option obfuscatorVer = OptionBuilder.create(OPT_OBFUSCATOR_VERSION);
    
    Option uploadDeobs = new Option(OPT_UPLOAD_DEOBS, "Attempt to upload deobfuscation file(s) to Crashlytics servers.");
    
    OptionBuilder.withArgName(OPT_PATH_ARG);
    OptionBuilder.hasArg();
    OptionBuilder.withDescription("Path to Android project root");
    Option projectPath = OptionBuilder.create(OPT_PATH);
    
    OptionBuilder.withArgName(OPT_MANIFEST_PATH_ARG);
    OptionBuilder.hasArg();
    OptionBuilder.withDescription("Path to AndroidManifest.xml)");
    Option manifestPath = OptionBuilder.create(OPT_MANIFEST_PATH);
    
    OptionBuilder.withArgName(OPT_RES_PATH_ARG);
    OptionBuilder.hasArg();
    OptionBuilder.withDescription("Path to Android resources (res/ folder)");
    Option resPath = OptionBuilder.create(OPT_RES_PATH);
    
    
    Option verbose = new Option(OPT_VERBOSE, "Verbose command line output");
    Option quiet = new Option(OPT_QUIET, "Silent command line output");
    Option help = new Option(OPT_HELP, "Display command help.");

    options.addOption(buildId);
    options.addOption(deleteStrings);
    options.addOption(saveDeobs);
    options.addOption(obfuscatorId);
    options.addOption(obfuscatorVer);
    options.addOption(uploadDeobs);
    options.addOption(projectPath);
    options.addOption(manifestPath);
    options.addOption(quiet);
    options.addOption(resPath);
    options.addOption(verbose);
    options.addOption(help);

    return options;
  }
  
  /**
   * Implementations receive a null Throwable whenever a warning or error has no exception
   * attached.
   */
  public static interface Logger
  {
    public void logD(String msg);
    public void logI(String msg);
    public void logW(String msg, Throwable t);
    public void logE(String msg, Throwable t);
  }
  
  /**
   * Each method is synchronized on the instance, so concurrent calls through one StdOutLogger do
   * not interleave a message with a stack trace.
   */
  public static class StdOutLogger implements Logger
  {
    @Override
    public synchronized void logD(String msg)
    {
      System.out.println("[CLSLOG DEBUG] " + msg);
    }
    
    @Override
    public synchronized void logI(String msg)
    {
      System.out.println("[CLSLOG INFO] " + msg);
    }
    
    @Override
    public synchronized void logW(String msg, Throwable t)
    {
      // Warning text goes to stdout while its Throwable goes to stderr, so the two can appear
      // apart on a console.
      System.out.println("[CLSLOG WARN] " + msg);
      if(t != null)
      {
        System.err.println(t);
        t.printStackTrace();
      }
    }
    
    @Override
    public synchronized void logE(String msg, Throwable t)
    {
      System.err.println("[CLSLOG ERR] " + msg);
      if(t != null)
      {
        System.err.println(t);
        t.printStackTrace();
      }
    }
  }
  
  /**
   * Maps the four levels onto log4j debug, info, warn and error; a null Throwable is passed
   * straight to log4j.
   */
  public static class L4JWrappedLogger implements Logger
  {
    private final org.apache.log4j.Logger _logger;
    
    public L4JWrappedLogger(org.apache.log4j.Logger logger)
    {
      _logger = logger;
    }
    
    @Override
    public synchronized void logD(String msg)
    {
      _logger.debug(msg);
    }
    
    @Override
    public synchronized void logI(String msg)
    {
      _logger.info(msg);
    }
    
    @Override
    public synchronized void logW(String msg, Throwable t)
    {
      _logger.warn(msg, t);
    }
    
    @Override
    public synchronized void logE(String msg, Throwable t)
    {
      _logger.error(msg, t);
    }
  }
  
  /**
   * Logs to n loggers
   *
   */
  public static class MultiLogger implements Logger
  {
    /**
     * Holds the array as given: separate arguments produce a new varargs array, while a passed
     * array is kept by reference.
     */
    private final Logger[] _loggers;
    
    public MultiLogger(Logger... loggers)
    {
      _loggers = loggers;
    }
    
    @Override
    public synchronized void logD(String msg)
    {
      // Loggers are called in array order; with zero loggers each call does nothing, and an
      // exception from one logger stops the ones after it.
      for (Logger l : _loggers)
        l.logD(msg);
    }
    
    @Override
    public synchronized void logI(String msg)
    {
      for (Logger l : _loggers)
        l.logI(msg);
    }
    
    @Override
    public synchronized void logW(String msg, Throwable t)
    {
      for (Logger l : _loggers)
        l.logW(msg, t);
    }
    
    @Override
    public synchronized void logE(String msg, Throwable t)
    {
      for (Logger l : _loggers)
        l.logE(msg, t);
    }
  }
}
