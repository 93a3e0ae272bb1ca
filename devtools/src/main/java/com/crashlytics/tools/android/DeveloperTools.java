package com.crashlytics.tools.android;

import com.crashlytics.api.AppRelease;
import com.crashlytics.api.RestfulWebApi;
import com.crashlytics.api.WebApi;
import com.crashlytics.api.ota.ReleaseNotes;
import com.crashlytics.tools.android.onboard.CodeChange;
import com.crashlytics.tools.android.onboard.ManifestOnboarder;
import com.crashlytics.tools.android.project.AndroidBuildHandler;
import com.crashlytics.tools.android.project.AndroidProject;
import com.crashlytics.tools.android.project.DataDirDeobsManager;
import com.crashlytics.tools.android.project.DefaultAndroidBuildHandler;
import com.crashlytics.tools.android.project.DeobfuscationManager;
import com.crashlytics.tools.android.project.DeobsUploader;
import com.crashlytics.tools.android.project.DistributionUploader;
import com.crashlytics.tools.android.project.ManifestFileProvider;
import com.crashlytics.tools.android.project.ResourceUpdateData;
import com.crashlytics.tools.android.project.StandardAndroidProjectFactory;
import com.crashlytics.tools.android.project.XmlBuildIdManager;
import com.crashlytics.tools.utils.ApkUtils;
import com.crashlytics.tools.utils.FileUtils;
import com.crashlytics.tools.utils.PropertiesUtils;
import com.google.common.base.Optional;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.regex.Pattern;

import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.log4j.PropertyConfigurator;

/**
 * Crashlytics Developer Tools.
 * 
 */
public class DeveloperTools {
  
  public static final String CRASHLYTICS_JAR = "crashlytics.jar";
  
  /**
   * Unchecked, so it can leave processProperties without a throws clause. processArgs rethrows it
   * instead of exiting the process, so the calling build sees the failure as an exception.
   */
  public static class PluginException extends RuntimeException {

    public PluginException(String message) {
      super(message);
    }
    
    public PluginException(String message, Exception parent) {
      super(message, parent);
    }
    
  }
  
  /**
   * Raised when parsing or key checks fail and the androidLibrary flag was passed. Like
   * PluginException, processArgs rethrows it rather than calling System.exit.
   */
  public static class AndroidLibraryExecutionException extends RuntimeException {

    public AndroidLibraryExecutionException(String message, Exception parent) {
      super(message, parent);
    }

    public AndroidLibraryExecutionException(String message) {
      super(message);
    }

  }
  
  /**
   * Static fields initialise in textual order, so this is set before the static block below checks
   * and creates it.
   */
  public static final File CRASHLYTICS_DATA_ROOT = getAppDataFolder();
  public static final String DEVELOPER_TOOLS_ROOT = "com.crashlytics.tools";
  public static final File CRASHLYTICS_PROJECTS_ROOT = new File(CRASHLYTICS_DATA_ROOT,DEVELOPER_TOOLS_ROOT);

  private static final String CRASHLYTICS_FAILED_DEOBS_UPLOAD_REASON = "had a problem "
    + "uploading the deobs file. "
    + "Please check network connectivity and try again.";
  private static final String CRASHLYTICS_FAILED_DIST_UPLOAD_REASON = "had a problem "
    + "uploading the distribution. "
    + "Please check network connectivity and try again.";

  public static final String STANDARD_LOGGER = "log4j.standard.properties";
  public static final String COMMAND_LINE_LOGGER = "log4j.commandline.properties";
  
	private static Logger customLogger;//starts as StdOutLogger
	
	private static final StandardAndroidProjectFactory PROJECT_FACTORY = new StandardAndroidProjectFactory();
	
  private static final String BASE_API_URL_PROP = "crashlytics.webApiUrl";
  private static final long BUILD_EVENT_TIMEOUT_MILLIS = 30000;

  protected static final String OPT_HELP = "help";
	/** Command argument to generate resource file */
	public static final String OPT_GENERATE_RESOURCE_FILE = "generateResourceFile";
	/** Command argument to cleanup strings file */
  public static final String OPT_CLEANUP_RESOURCE_FILE = "cleanupResourceFile";
	/** Command argument to notify a build event. */
	public static final String OPT_NOTIFY_BUILD_EVENT = "buildEvent";
	/** Command argument to save a deobfuscation file. */
	public static final String OPT_STORE_DEOBS = "storeDeobs";
  protected static final String OPT_STORE_DEOBS_ARG = "file";
	/** Command option to upload a distribution. */
	public static final String OPT_UPLOAD_DIST = "uploadDist";
  protected static final String OPT_UPLOAD_DIST_ARG = "file";
	/** Command argument for the Crashlytics build secret */
	public static final String OPT_BUILD_SECRET = "apiSecret";
  protected static final String OPT_BUILD_SECRET_ARG = "key";
	/** Command argument to notify that the application uses an obfuscator. */
	public static final String OPT_OBFUSCATING = "obfuscating";
	/** Command argument for the obfuscator vendor identifier. */
	public static final String OPT_OBFUSCATOR = "obfuscator";
  protected static final String OPT_OBFUSCATOR_ARG = "obfuscatorId";
	/** Command argument for the obfuscator version. */
	public static final String OPT_OBFUSCATOR_VERSION = "obVer";
  protected static final String OPT_OBFUSCATOR_VERSION_ARG = "obfuscatorVersion";
	/** Command option to upload (stored) deobfuscation file(s). */
	public static final String OPT_UPLOAD_DEOBS = "uploadDeobs";
	
	/** Path to the root of the Android project. (Contains AndroidManifest.xml and res/) */
	public static final String OPT_PATH = "projectPath";
  protected static final String OPT_PATH_ARG = "path";
	public static final String DEFAULT_PATH = ".";
	/** [Optional] Path to the AndroidManifest.xml file. Overrides canonical location (&lt;projectPath&gt;/AndroidManifest.xml) */
	public static final String OPT_MANIFEST_PATH = "androidManifest";
  protected static final String OPT_MANIFEST_PATH_ARG = "androidManifestPath";
  /** [Optional] Path to the res/ folder. Overrides canonical location (&lt;projectPath&gt;/res) */
  public static final String OPT_RES_PATH = "androidRes";
  protected static final String OPT_RES_PATH_ARG = "androidResPath";
  /** [Optional] Path to the current resource file. Overrides the path relative to the res/ folder **/
  public static final String OPT_RES_FILE = "resFile";
  /** [Optional] Path to the assets/ folder. Overrides canonical location (&lt;projectPath&gt;/assets) */
  public static final String OPT_ASSETS_PATH = "androidAssets";
  protected static final String OPT_ASSETS_PATH_ARG = "androidAssetsPath";
	/** [Optional] Package name for the Android Project in case it differs from the package in the AndroidManifest.xml. */
	public static final String OPT_RENAMED_PACKAGE = "renamedPackage";
	/** [Optional] */
	public static final String OPT_ANDROID_LIBRARY = "androidLibrary";
	/** [Optional] */
	public static final String OPT_VERBOSE = "verbose";
	/** [Optional] If true, suppress standard out **/
	public static final String OPT_QUIET = "quiet";
	/** [Optional] */
	public static final String OPT_RESOURCE_CHECK = "resourceCheck";
	/** Command argument to notify a build event. */
	public static final String OPT_BUILD_EVENT = "buildEvent";
	/** Command argument to notify a build tool id. */
	public static final String OPT_TOOL_ID = "tool";
	/** Command argument to notify a build tool version. */
	public static final String OPT_TOOL_VERSION = "version";
	/** Command argument to set whether the manifest can be modified during the build. */
	public static final String OPT_INJECTABLE_MANIFEST = "injectableManifest";
	/** Command argument for the Api key injected into the manifest. */
	public static final String OPT_API_KEY = "apiKey";
	/** Command argument to pass the Crashlytics modules enabled with this build. */
	public static final String OPT_MODULES_ENABLED = "modulesEnabled";
  /** [Optional] Beta testers given access to the uploaded distribution, separated by commas. */
  public static final String OPT_BETA_EMAILS = "betaDistributionEmails";
  /** [Optional] Tester groups given access to the uploaded distribution, separated by commas. */
  public static final String OPT_BETA_GROUP_ALIASES = "betaDistributionGroupAliases";
  /** [Optional] Release notes of the uploaded distribution. */
  public static final String OPT_BETA_RELEASE_NOTES = "betaDistributionReleaseNotes";
  public static final String OPT_BETA_EMAILS_FILE = "betaDistributionEmailsFilePath";
  public static final String OPT_BETA_GROUP_ALIASES_FILE = "betaDistributionGroupAliasesFilePath";
  public static final String OPT_BETA_RELEASE_NOTES_FILE = "betaDistributionReleaseNotesFilePath";
  /** [Optional] "false" uploads the distribution without telling its testers. */
  public static final String OPT_BETA_NOTIFICATIONS = "betaDistributionNotifications";
  /** Command argument to throw an exception if the deobfuscation upload attempt did not succeed */
  public static final String OPT_REQUIRE_UPLOAD_SUCCESS = "requireUploadSuccess";
	private static String[] VALID_COMMANDS = {
		OPT_GENERATE_RESOURCE_FILE,
		OPT_CLEANUP_RESOURCE_FILE,
		OPT_STORE_DEOBS,
		OPT_UPLOAD_DEOBS,
		OPT_UPLOAD_DIST
	};
	
	/**
	 * One or more zeros, e.g. "0" or "000". It is checked before the format test because forty
	 * zeros would also pass isValidApiKeyFormat.
	 */
	private static final String OPEN_SOURCE_API_KEY_PATTERN = "^0[0]*$"; // Matches ApiKeys made only of zeros.

	/** Name for the ApiKey constant in the AndroidManifest.xml */
	protected static final String MANIFEST_API_KEY = "com.crashlytics.ApiKey";
	
	/** Test Api Key. **/
	public static final String TEST_API_KEY = "testkey";
	
	/** String resource Api Key. **/
	public static final String STRINGS_API_KEY = "@string/api_key";
	
	public static final String LOCAL_DATA_SUBDIR = ".data";
	
	/**
	 * Static constructor that makes sure the Crashlytics data directory exists.
	 */
	static {
		// An existing regular file at this path is an error. mkdir creates only the last path
		// element, so on macOS ~/Library/Caches must already exist.
		if(CRASHLYTICS_DATA_ROOT.isFile()) {
			throw new RuntimeException("Crashlytics data directory at "+CRASHLYTICS_DATA_ROOT.getAbsolutePath()+" is not a directory");
		} else if(!CRASHLYTICS_DATA_ROOT.exists() && !CRASHLYTICS_DATA_ROOT.mkdir()) {
			throw new RuntimeException("Crashlytics data directory at "+CRASHLYTICS_DATA_ROOT.getAbsolutePath()+" could not be created.");
		}
		//start with standard out only.
		customLogger = new StdOutLogger();
	}
	
	/**
	 * The match ignores case on os.name, so "Mac OS X" gives ~/Library/Caches/com.crashlytics and
	 * every other system gives ~/.crashlytics.
	 */
	private static File getAppDataFolder() {
		String os = System.getProperty("os.name").toUpperCase();
		String dataFile = os.contains("MAC") ? "Library/Caches/com.crashlytics" : ".crashlytics";
		return new File(System.getProperty("user.home"), dataFile);
	}
	
	/**
	 * Configure a log4j logger using <code>log4j.standard.properties</code> from classpath.
	 * @param outputDirectory directory for logging
	 */
	public static org.apache.log4j.Logger configureCrashlyticsLogger(File outputDirectory){
	  return configureCrashlyticsLogger(outputDirectory, STANDARD_LOGGER);
	}
	
	/**
	 * Configure a log4j logger from classpath.
	 * @param outputDirectory directory for logging
	 * @param logConfigurationPath classpath resource name.
	 */
	public static org.apache.log4j.Logger configureCrashlyticsLogger(File outputDirectory, String logConfigurationPath) {
		//still must configure l4j
		//set a log path
		System.setProperty("crashlytics.logger.home", new File(outputDirectory.getAbsolutePath(),"crashlytics.log").getAbsolutePath());
		//configure the logger
		Properties l4jProps = new Properties();
		try (InputStream l4jConfig = DeveloperTools.class.getClassLoader().getResourceAsStream(logConfigurationPath)) {
			l4jProps.load(l4jConfig);
			PropertyConfigurator.configure(l4jProps);
		} catch (IOException e) {
			// A configuration that cannot be read is reported on stderr and the run continues with
			// whatever log4j setup already exists.
			System.err.println("Logger properties could not be intialized.");
			e.printStackTrace(System.err);
		}
		return org.apache.log4j.Logger.getLogger("com.crashlytics");
	}

	private static WebApi sharedWebApi;
	
	public static WebApi getWebApi() {
		return sharedWebApi;
	}
	
	public static void setWebApi(WebApi api) {
		/* Log statement to alert developers using nonstandard API */
		if (!WebApi.DEFAULT_BASE_API_URL.equals(api.getBaseApiUrl())) {
			logW("Crashlytics API host: " + api.getBaseApiUrl(), null);
		}
		sharedWebApi = api;
	}
	
	public static void setLogger(Logger l) {
		customLogger = l;
	}
	
	public static void logD(String msg) {
		customLogger.logD(msg);
	}
	public static void logI(String msg) {
		customLogger.logI(msg);
	}
	public static void logW(String msg, Throwable t) {
		customLogger.logW(msg,t);
	}
	public static void logE(String msg, Throwable t) {
		customLogger.logE(msg,t);
	}

	public static void logStackW(String msg) {
		// Index 3 skips getStackTrace, currentStackAsString and this method, so on usual VMs the
		// dump starts at the caller.
		logW(msg+"\n"+currentStackAsString(3), null);
	}
	
	public static void logStackE(String msg) {
		logE(msg+"\n"+currentStackAsString(3), null);
	}

	/**
	 * Each frame becomes one tab-indented line. An index past the end of the trace yields an empty
	 * buffer.
	 */
	private static StringBuffer currentStackAsString(int frameStartIndex) {
		StackTraceElement[] trace = Thread.currentThread().getStackTrace();
		StringBuffer sb = new StringBuffer();
		for (int i = frameStartIndex; i < trace.length; i++) {
			sb.append("\t"+trace[i]+"\n");
		}
		return sb;
	}

	/**
	 * Lowercase only: a key with A-F fails the format checks below.
	 */
	private static final Pattern HEX_PATTERN = Pattern.compile("[0-9a-f]+");	
	/**
	 * Check the ApiKey for validity.
	 */
	public static boolean isValidApiKeyFormat(String probe) {
		// verify that it is not null
		if (probe == null) return false;
		
		// These two placeholder values are accepted without the 40-character hex rule.
		if (probe.equals(TEST_API_KEY) || probe.equals(STRINGS_API_KEY)) {
			logD("ApiKey is " + probe);
			return true;
		}
		
		// verify valid length
		if (probe.length() != 40) return false;
		// verify characters are hex
		return HEX_PATTERN.matcher(probe).matches();
	}

	/**
	 * A build secret must be exactly 64 lowercase hex characters. There is no placeholder
	 * exception as there is for the API key.
	 */
	public static boolean isValidBuildSecretFormat(String probe) {
		// verify that it is not null
		if (probe == null) return false;
		// verify valid length
		if (probe.length() != 64) return false;
		// verify characters are hex
		return HEX_PATTERN.matcher(probe).matches();
	}

	/**
	 * Command-line entry. It differs from processArgs(String[]) only in the log4j configuration
	 * resource it loads.
	 */
	public static void main(String[] args) {
		processArgs(args, COMMAND_LINE_LOGGER);
	}
	
	public static void processArgs(String[] args) {
		processArgs(args, STANDARD_LOGGER);
	}

  private static void processArgs(String[] args, String loggerPath) {
    // Installed first so that every later log call, including the host warning in setWebApi, goes
    // through log4j.
    setLogger(new L4JWrappedLogger(configureCrashlyticsLogger(CRASHLYTICS_PROJECTS_ROOT, loggerPath)));
    
		try {
		  Options options = createOptions();
		  
		  // The system property crashlytics.webApiUrl overrides the default API host.
		  String baseApiUrl = System.getProperty(BASE_API_URL_PROP, WebApi.DEFAULT_BASE_API_URL);
		  setWebApi(new RestfulWebApi(baseApiUrl));
		  
		  Properties properties = PropertiesUtils.processArgs(DeveloperTools.class.getName(), args, options);
		  // A null result ends the run quietly, before any command runs.
		  if(properties == null)
		    return;

		  processProperties(properties);
		}catch (AndroidLibraryExecutionException androidLibraryException) {	
			throw androidLibraryException;
		} catch (PluginException ex) {
			throw ex;
		}catch(Exception e) {
			logE("Crashlytics Developer Tools error.",e);
			System.exit(-1);
		}
	}

  /**
   * The steps run in a fixed order: key checks, resource check, generate, cleanup, store deobs,
   * upload deobs, upload dist, build event. A throw at any step skips all later steps.
   */
  private static void processProperties(Properties properties) throws Exception {
    // Print out the properties for debugging
    logD("Invoked Crashlytics Developer Tools with arguments: " + PropertiesUtils.toString(properties));

    // Determine if `crashlytics.jar` was invoked with a "real" command
    boolean hasAtLeastOneValidCommand = false;
    for (String validCommand : VALID_COMMANDS) {
      hasAtLeastOneValidCommand |= properties.containsKey(validCommand);
    }
    if (!hasAtLeastOneValidCommand) {
      throw new IllegalArgumentException("Required argument(s) missing.");
    }
    
    if(properties.containsKey(OPT_TOOL_ID)) {
      sharedWebApi.setToolId(properties.getProperty(OPT_TOOL_ID));
      // A tool version is sent only when a tool id is also given.
      if(properties.containsKey(OPT_TOOL_VERSION))
        sharedWebApi.setToolVersion(properties.getProperty(OPT_TOOL_VERSION));
    } else {
      // These values come from the jar manifest and are null when the class is not loaded from a
      // jar carrying Implementation-Title and Implementation-Version.
      Package packageInfo = DeveloperTools.class.getPackage();
      sharedWebApi.setToolId(packageInfo.getImplementationTitle());
      sharedWebApi.setToolVersion(packageInfo.getImplementationVersion());
    }
    
    sharedWebApi.setOperatingSystem(System.getProperty("os.name"));

    AndroidProject project;
    try {
      // Extract information about the Android project structure
      project = PROJECT_FACTORY.create(properties);
    } catch (IllegalArgumentException e) {
      String illegalParseMessage = "Crashlytics could not parse the Android Project structure.";
      // With the androidLibrary flag a parse failure becomes AndroidLibraryExecutionException.
      // Otherwise the IllegalArgumentException is rethrown with a longer message, and the cause is
      // kept either way.
      if(properties.containsKey(OPT_ANDROID_LIBRARY)) {
        illegalParseMessage += "\n" +
        "It looks like Crashlytics is being applied to your Android Library! Just remove\n" +
        "apply plugin: 'Crashlytics'\n" +
        "from your library project. If you're looking for Library support, please contact " +
        "support@crashlytics.com";
        throw new AndroidLibraryExecutionException(illegalParseMessage, e);
      } else {
        illegalParseMessage += " \nContact support@crashlytics.com for assistance.";
        throw new IllegalArgumentException(illegalParseMessage, e);
      }
    }
    
    DeobfuscationManager deobsManager = new DataDirDeobsManager(
        project,
        XmlBuildIdManager.createManager(project.getResourceFile())
        );

    // Handle all build scripts
    AndroidBuildHandler buildHandler = new DefaultAndroidBuildHandler(sharedWebApi, project);

    // Parse out some useful variables for future use
    String apiKey = project.getApiKey();
    // May be null. It only changes the text of the resource-check failure message.
    String packageName = project.getPackageName();

    // If we have an empty (all zero) ApiKey...
    if (apiKey != null && apiKey.matches(OPEN_SOURCE_API_KEY_PATTERN)) {
      logD("Crashlytics API key is empty. To enable real-time crash reporting with Crashlytics, visit http://www.crashlytics.com.");
      return; // Gracefully exit without an error.
    }
    
    // If we have a bogus ApiKey...
    else if (apiKey == null || !isValidApiKeyFormat(apiKey)) {
      String illegalApiKeyMessage = "Crashlytics found an invalid API key: " + apiKey + ". " + "\n";
      if(properties.containsKey(OPT_ANDROID_LIBRARY)) {
        illegalApiKeyMessage += "It looks like Crashlytics is being applied to your Android Library! Just remove\n" +
          "apply plugin: 'Crashlytics'\n" +
          "from your library project. If you're looking for Library support, please contact " +
          "support@crashlytics.com";
        throw new AndroidLibraryExecutionException(illegalApiKeyMessage);
      } else {
        illegalApiKeyMessage += "Check the Crashlytics plugin to make sure that the application has been added successfully! \n" +
          "Contact support@crashlytics.com for assistance.";
        throw new IllegalArgumentException(illegalApiKeyMessage);
      }
    }
    
    // If we have a valid ApiKey...
    else {
      logD("apiKey is " + apiKey);
      // If the build secret is present and in the wrong format OR if we are attempting to upload a dist and the build secret is missing...
      String buildSecret = project.getBuildSecret();
      // A secret is mandatory only for uploadDist, but any secret that is present must be
      // well-formed even when no upload is requested.
      boolean buildSecretRequired = properties.containsKey(OPT_UPLOAD_DIST);
      if ((buildSecret == null && buildSecretRequired) || (buildSecret != null && !isValidBuildSecretFormat(buildSecret))) {
        throw new IllegalArgumentException("Invalid secret API key"
          + ". \nCheck the Crashlytics plugin to make sure that the application has been added successfully! \nContact support@crashlytics.com for assistance.");
      }
      
      // Check for resource.
      if(properties.containsKey(OPT_RESOURCE_CHECK)) {
        logD("Checking for Resource");
        File resourceFile = project.getResourceFile();
        if(!resourceFile.exists()) {
          String failMessage;
          if(packageName != null) {
            failMessage =
              "Your team has updated " + packageName + " to include real-time crash reporting with Crashlytics.\n" +
              "Confirm you're part of this team and set up Android Studio here:\n" +
              "https://crashlytics.com/register/" + apiKey + "/android/" + packageName;
          } else {
            failMessage =
              "Your team has updated this project to include real-time crash reporting with Crashlytics.\n" +
              "Confirm you're part of this team and set up Android Studio here:\n" +
              "https://crashlytics.com";
          }
          logD(failMessage);
          throw new PluginException(failMessage);
        }
      }
  
      // If we were invoked to generate the build resource...
      if (properties.containsKey(OPT_GENERATE_RESOURCE_FILE)) {
        // Handle the apiKey injection
        if(properties.containsKey(OPT_INJECTABLE_MANIFEST) && properties.containsKey(OPT_API_KEY)) {
          logD("Generating crashlytics resources with injected API key");
          Optional<String> manifestApiKey = project.getManifestData().getApiKey();
          if(!manifestApiKey.isPresent() || !project.getApiKey().equals(project.getManifestData().getApiKey().get())) {
            ManifestOnboarder onboarder = new ManifestOnboarder(
                new ManifestFileProvider(project.getManifestFile()),
                apiKey,
                ManifestOnboarder.OnboardType.INJECT_API_KEY
                );
            List<CodeChange> manifestChanges = onboarder.getCodeChanges();
            
            // Changes are applied in the order the onboarder returns them.
            for (CodeChange change : manifestChanges) {
              logD("Applying changes: "+change);
              change.applyChange();
            }
          }
        } else {
          logD("Generating crashlytics resources");
        }
        // Generate resource file.
        ResourceUpdateData updatedResources = buildHandler.updateBuildResources();
        logD("Set build id to " + updatedResources.getBuildId());
      }
      
      // If we were invoked to cleanup the strings file...
      if(properties.containsKey(OPT_CLEANUP_RESOURCE_FILE)) {
        logD("Cleaning crashlytics resources");
        buildHandler.cleanBuildResources();
      }
      
      // If we were invoked to store a deobfuscation file, do so if this app
      // reports that it is obfuscating.
      if (properties.containsKey(OPT_OBFUSCATING) && properties.containsKey(OPT_STORE_DEOBS)) {
        logD("Caching deobfuscation file");
        File deobsFile = new File(properties.getProperty(OPT_STORE_DEOBS));
        if (!properties.containsKey(OPT_OBFUSCATOR) || !properties.containsKey(OPT_OBFUSCATOR_VERSION))
          throw new IllegalArgumentException(OPT_STORE_DEOBS+" requires "+OPT_OBFUSCATOR+" and "+OPT_OBFUSCATOR_VERSION);
        else if (deobsFile.exists()) {
          String obfuscator = properties.getProperty(OPT_OBFUSCATOR);
          String obfuscatorVer = properties.getProperty(OPT_OBFUSCATOR_VERSION);
          logD("Saving deobfuscation file: " + deobsFile);
          deobsManager.storeDeobfuscationFile(deobsFile, obfuscator, obfuscatorVer);
        } else {
          logD("Crashlytics detected deobfuscation, but did not find a mapping file at " + deobsFile);
        }
      }
      
      // If we were invoked to upload a deobfuscation file, do so if this app
      // reports that it has one to upload.
      if (properties.containsKey(OPT_UPLOAD_DEOBS)) {
        logD("Uploading deobfuscation file");
        // With no cached files nothing is uploaded and nothing fails.
        boolean hasDeobsFile = deobsManager.hasCachedDeobfuscationFiles();
        DeobsUploader deobsUploader = new DeobsUploader(getWebApi());
        if(hasDeobsFile) {
          // Without requireUploadSuccess, both a false result and an exception only produce a
          // warning and the run continues.
          boolean requireUploadSuccess = properties.containsKey(OPT_REQUIRE_UPLOAD_SUCCESS);
          try {
            boolean clsSucceeded = deobsUploader.uploadDeobfuscationFiles(deobsManager, apiKey);
            if(clsSucceeded) {
              logD("Deobfuscation file(s) uploaded.");
            } else {
              logW("Crashlytics "+CRASHLYTICS_FAILED_DEOBS_UPLOAD_REASON+"..", null);
              if(requireUploadSuccess)
                throw new PluginException("Crashlytics halted compilation because it "+CRASHLYTICS_FAILED_DEOBS_UPLOAD_REASON+"..");
            }
          } catch(Exception e) {
            logW("Crashlytics "+CRASHLYTICS_FAILED_DEOBS_UPLOAD_REASON,e);
            if(requireUploadSuccess)
              throw new PluginException("Crashlytics halted compilation because it "+CRASHLYTICS_FAILED_DEOBS_UPLOAD_REASON,e);
          }
        } else {
          logD("Crashlytics found no deobfuscation files.");
        }
      }
      
      // The earlier secret check guarantees buildSecret is non-null and well-formed here.
      if(properties.containsKey(OPT_UPLOAD_DIST)) {
        String path = properties.getProperty(OPT_UPLOAD_DIST);
        logD("Uploading distribution at" + path);

        DistributionUploader distUploader = new DistributionUploader(getWebApi());
        
        try {
          // Unlike the deobs upload, any distribution failure always halts the build. A false
          // result is rethrown wrapped by the catch below.
          boolean notify = !"false".equalsIgnoreCase(properties.getProperty(OPT_BETA_NOTIFICATIONS));
          boolean clsSucceeded = distUploader.uploadDistribution(path, apiKey, buildSecret, notify)
              && handOnBetaDistribution(properties, new File(path), apiKey, buildSecret);
          if(clsSucceeded) {
             logD("Distribution uploaded.");
           } else {
               logW("Crashlytics "+CRASHLYTICS_FAILED_DIST_UPLOAD_REASON+"..", null);
               throw new PluginException("Crashlytics halted compilation because it "+CRASHLYTICS_FAILED_DIST_UPLOAD_REASON+"..");
           }
        } catch(Exception e) {
          logW("Crashlytics "+CRASHLYTICS_FAILED_DIST_UPLOAD_REASON,e);
          throw new PluginException("Crashlytics halted compilation because it "+CRASHLYTICS_FAILED_DIST_UPLOAD_REASON,e);
        }
      }

      // If we were invoked with a build event, notify the build handler
      if(properties.containsKey(OPT_BUILD_EVENT)) {
        buildHandler.notifyBuildEvent();
        // A build host may end the JVM, or close the class loader of this tool, as soon as the
        // run returns, so the event is given time to reach the server first.
        if (sharedWebApi instanceof RestfulWebApi) {
          ((RestfulWebApi) sharedWebApi).awaitBuildEvents(BUILD_EVENT_TIMEOUT_MILLIS);
        }
      }
    }
  }
	
  /**
   * Gives the uploaded release's testers and groups access and sets its notes, from the beta
   * distribution options and the files they name.
   *
   * @return false if the server refused a change
   */
  private static boolean handOnBetaDistribution(Properties properties, File apk, String apiKey, String buildSecret)
      throws Exception {
    List<String> emails = listOption(properties, OPT_BETA_EMAILS, OPT_BETA_EMAILS_FILE);
    List<String> groupAliases = listOption(properties, OPT_BETA_GROUP_ALIASES, OPT_BETA_GROUP_ALIASES_FILE);
    String notes = properties.getProperty(OPT_BETA_RELEASE_NOTES);
    if (notes == null && properties.containsKey(OPT_BETA_RELEASE_NOTES_FILE)) {
      notes = FileUtils.fileToString(new File(properties.getProperty(OPT_BETA_RELEASE_NOTES_FILE)));
    }
    AppRelease release = ApkUtils.readBuildPropertiesFromApk(apk);
    boolean succeeded = true;
    if (!emails.isEmpty() || !groupAliases.isEmpty()) {
      succeeded = getWebApi().updateAccess(apiKey, buildSecret, release.getPackageName(), release.getVersionName(),
          release.getVersionCode(), emails, groupAliases, WebApi.AccessChange.ENABLE, false);
    }
    if (succeeded && notes != null) {
      succeeded = getWebApi().setReleaseNotes(apiKey, buildSecret, release.getPackageName(), release.getVersionName(),
          release.getVersionCode(), new ReleaseNotes(notes));
    }
    return succeeded;
  }

  /**
   * The values of the option and of the file the file option names, separated by commas, white
   * space or lines.
   */
  private static List<String> listOption(Properties properties, String option, String fileOption) throws IOException {
    String values = properties.getProperty(option, "");
    if (properties.containsKey(fileOption)) {
      values += "," + FileUtils.fileToString(new File(properties.getProperty(fileOption)));
    }
    List<String> list = new ArrayList<String>();
    for (String value : values.split("[,\\s]+")) {
      if (!value.isEmpty()) list.add(value);
    }
    return list;
  }

	/**
	 * Create the Options object that defines all valid command line options.
	 * 
	 */
	protected static Options createOptions() {
	  // OptionBuilder keeps its settings in static state that create() consumes and resets. Each
	  // withArgName/hasArg/withDescription group must be followed by its own create() before the
	  // next group begins, or its settings attach to the wrong option.
	  Options options = new Options();
    
    @SuppressWarnings("static-access")
    Option buildId
      = new Option(OPT_GENERATE_RESOURCE_FILE,
        "Generate Crashlytics-required resources for the project.");
    @SuppressWarnings("static-access")
    Option deleteStrings
      = new Option(OPT_CLEANUP_RESOURCE_FILE,
        "Remove Crashlytics-generated resource files");
    
    OptionBuilder.withArgName(OPT_STORE_DEOBS_ARG);
    OptionBuilder.hasArg();
    OptionBuilder.withDescription(
      "Store the specified deobfuscation file in preparation for upload."
      );
    @SuppressWarnings("static-access")
    Option saveDeobs = OptionBuilder.create(OPT_STORE_DEOBS);
    
    @SuppressWarnings("static-access")
    Option obfuscating
      = new Option(OPT_OBFUSCATING,
        "This build included obfuscation."
        );
   
    OptionBuilder.withArgName(OPT_OBFUSCATOR_ARG);
    OptionBuilder.hasArg();
    OptionBuilder.withDescription(
      "Optionally specify an obfuscator vendor identifier for use with "+OPT_STORE_DEOBS+"."
      );
    @SuppressWarnings("static-access")
    Option obfuscatorId = OptionBuilder.create(OPT_OBFUSCATOR);

    OptionBuilder.withArgName(OPT_OBFUSCATOR_VERSION_ARG);
    OptionBuilder.hasArg();
    OptionBuilder.withDescription(
      "Optionally specify the obfuscator vendor software version for use with "+OPT_OBFUSCATOR+"."
      );
    @SuppressWarnings("static-access")
    Option obfuscatorVer = OptionBuilder.create(OPT_OBFUSCATOR_VERSION);
    
    @SuppressWarnings("static-access")
    Option uploadDeobs
      = new Option(OPT_UPLOAD_DEOBS,
        "Attempt to upload deobfuscation file(s) to Crashlytics servers.");
    
    // This option is created without a description.
    OptionBuilder.withArgName(OPT_UPLOAD_DIST_ARG);
    OptionBuilder.hasArg();
    @SuppressWarnings("static-access")
    Option uploadDist = OptionBuilder.create(OPT_UPLOAD_DIST);
    
    //configuration option to find the android project
    OptionBuilder.withArgName(OPT_PATH_ARG);
    OptionBuilder.hasArg();
    OptionBuilder.withDescription(
      "Path to Android project root"
      );
    @SuppressWarnings("static-access")
    Option projectPath = OptionBuilder.create(OPT_PATH);
    
    //configuration option for the manifest location
    OptionBuilder.withArgName(OPT_MANIFEST_PATH_ARG);
    OptionBuilder.hasArg();
    OptionBuilder.withDescription(
      "Path to AndroidManifest.xml)"
      );
    @SuppressWarnings("static-access")
    Option manifestPath = OptionBuilder.create(OPT_MANIFEST_PATH);
    
    OptionBuilder.withArgName(OPT_RES_PATH_ARG);
    OptionBuilder.hasArg();
    OptionBuilder.withDescription(
      "Path to Android resources (res/ folder)"
      );
    @SuppressWarnings("static-access")
    Option resPath = OptionBuilder.create(OPT_RES_PATH);
    
    OptionBuilder.withArgName("resFilearg");
    OptionBuilder.hasArg();
    OptionBuilder.withDescription(
      "Override path to current resource file (Instead of using a file relative of the res/ path)"
      );
    @SuppressWarnings("static-access")
    Option resFile = OptionBuilder.create(OPT_RES_FILE);
    
    OptionBuilder.withArgName(OPT_ASSETS_PATH_ARG);
    OptionBuilder.hasArg();
    OptionBuilder.withDescription(
      "Path to Android assets (assets/ folder)"
      );
    @SuppressWarnings("static-access")
    Option assetsPath = OptionBuilder.create(OPT_ASSETS_PATH);

    OptionBuilder.withArgName(OPT_BUILD_SECRET_ARG);
    OptionBuilder.hasArg();
    OptionBuilder.withDescription("API Secret for the project");
    @SuppressWarnings("static-access")
    Option buildSecret = OptionBuilder.create(OPT_BUILD_SECRET);
    
    Option androidLibrary = new Option(OPT_ANDROID_LIBRARY, "Call came from an Android Library build");
    Option verbose = new Option(OPT_VERBOSE, "Verbose command line output");
    Option quiet = new Option(OPT_QUIET, "Silent command line output");
    Option help = new Option(OPT_HELP, "Display command help.");
    Option check = new Option(OPT_RESOURCE_CHECK, "Check if a resource file already exists.");
    
    OptionBuilder.withArgName("toolarg");
    OptionBuilder.hasArg();
    OptionBuilder.withDescription("Name of the build tool");
    @SuppressWarnings("static-access")
    Option toolName = OptionBuilder.create(OPT_TOOL_ID);
    
    OptionBuilder.withArgName("versionarg");
    OptionBuilder.hasArg();
    OptionBuilder.withDescription("Version of the build tool");
    @SuppressWarnings("static-access")
    Option toolVersion = OptionBuilder.create(OPT_TOOL_VERSION);
    
    OptionBuilder.withArgName("propertiesarg");
    OptionBuilder.hasArg();
    OptionBuilder.withDescription("Properties file that overrides the input properties");
    @SuppressWarnings("static-access")
    Option propertiesPath = OptionBuilder.create(PropertiesUtils.OPT_PROPERTIES_PATH);
    
    // OPT_BUILD_EVENT and OPT_NOTIFY_BUILD_EVENT are the same string, so this one option serves
    // both.
    Option buildEvent = new Option(OPT_BUILD_EVENT, "Notify Crashlytics that a build event has occurred");
    
    Option requireUploadSuccess = new Option(OPT_REQUIRE_UPLOAD_SUCCESS, "Throw an exception if the deobfuscation upload was not successful");
    Option injectableManifest = new Option(OPT_INJECTABLE_MANIFEST, "If the manifest is in a build folder and can be modified during the build.");
    
    OptionBuilder.withArgName("apiKeyarg");
    OptionBuilder.hasArg();
    OptionBuilder.withDescription("If the Manifest is injectable, this api key will be added to it.");
    @SuppressWarnings("static-access")
    Option apiKey = OptionBuilder.create(OPT_API_KEY);
    
    OptionBuilder.withArgName("renamedPackagearg");
    OptionBuilder.hasArg();
    OptionBuilder.withDescription("Package name to override the original project package found in the Manifest");
    @SuppressWarnings("static-access")
    Option renamedPackage = OptionBuilder.create(OPT_RENAMED_PACKAGE);
    
    options.addOption(buildId);
    options.addOption(androidLibrary);
    options.addOption(deleteStrings);
    
    options.addOption(saveDeobs);
    options.addOption(obfuscating);
    options.addOption(obfuscatorId);
    options.addOption(obfuscatorVer);
    options.addOption(uploadDeobs);
    options.addOption(uploadDist);
    
    options.addOption(projectPath);
    options.addOption(manifestPath);
    
    options.addOption(quiet);
    options.addOption(resFile);
      
    options.addOption(resPath);

    options.addOption(assetsPath);
    
    options.addOption(buildSecret);

    options.addOption(verbose);
    options.addOption(help);
    
    options.addOption(check);

    options.addOption(requireUploadSuccess);
    options.addOption(toolName);
    options.addOption(toolVersion);
    options.addOption(buildEvent);
    options.addOption(propertiesPath);
    options.addOption(injectableManifest);
    options.addOption(apiKey);
    options.addOption(renamedPackage);
    
    for (String betaOption : new String[] {OPT_BETA_EMAILS, OPT_BETA_GROUP_ALIASES, OPT_BETA_RELEASE_NOTES,
        OPT_BETA_EMAILS_FILE, OPT_BETA_GROUP_ALIASES_FILE, OPT_BETA_RELEASE_NOTES_FILE, OPT_BETA_NOTIFICATIONS}) {
      OptionBuilder.withArgName("value");
      OptionBuilder.hasArg();
      OptionBuilder.withDescription("Beta distribution: " + betaOption + " for the -" + OPT_UPLOAD_DIST + " release");
      options.addOption(OptionBuilder.create(betaOption));
    }
    
    return options;
	}
	
	/**
	 * Fans each call out to every wrapped logger in array order. Calls on one instance are
	 * serialised.
	 */
	public static class MultiLogger implements Logger {
		private final Logger[] _loggers;

		public MultiLogger(Logger... loggers) {
			// The varargs array is stored as passed. An empty array makes every call a no-op.
			this._loggers = loggers;
		}

		public synchronized void logD(String msg) {
			for(Logger l : _loggers) l.logD(msg);
		}

		public synchronized void logI(String msg) {
			for(Logger l : _loggers) l.logI(msg);
		}

		public synchronized void logW(String msg, Throwable t) {
			for(Logger l : _loggers) l.logW(msg, t);
		}

		public synchronized void logE(String msg, Throwable t) {
			for(Logger l : _loggers) l.logE(msg, t);
		}
	}
	
	public static interface Logger {
		void logD(String msg);
		void logI(String msg);
		void logW(String msg, Throwable t);
		void logE(String msg, Throwable t);
	}

	/**
	 * Proxy to route the custom logger toward a log4j logger passed on construction.
	 *
	 */
	public static class L4JWrappedLogger implements Logger {
		/**
		 * Warnings and errors pass the Throwable straight to log4j, which accepts null.
		 */
		private final org.apache.log4j.Logger _logger;
		
		public L4JWrappedLogger(org.apache.log4j.Logger logger) {
			this._logger = logger;
		}
		
		public synchronized void logD(String msg) {
			_logger.debug(msg);
		}

		public synchronized void logI(String msg) {
			_logger.info(msg);
		}

		public synchronized void logW(String msg, Throwable t) {
			_logger.warn(msg,t);
		}

		public synchronized void logE(String msg, Throwable t) {
			_logger.error(msg,t);
		}
	}
	
	/**
	 * Default console logger.
	 *
	 */
	public static class StdOutLogger implements Logger {
		public synchronized void logD(String msg) {
			System.out.println("[CLSLOG DEBUG] "+msg);
		}

		public synchronized void logI(String msg) {
			System.out.println("[CLSLOG INFO] "+msg);
		}

		public synchronized void logW(String msg, Throwable t) {
			System.out.println("[CLSLOG WARN] "+msg);
			if(t != null) {
				System.err.println(t);
				t.printStackTrace();
			}
		}

		public synchronized void logE(String msg, Throwable t) {
			System.err.println("[CLSLOG ERR] "+msg);
			if(t != null) {
				System.err.println(t);
				t.printStackTrace();
			}
		}
	}
}
