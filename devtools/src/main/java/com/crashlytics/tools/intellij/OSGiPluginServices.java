/*
 * Hosts an embedded Apache Felix framework for the plugin's bundles and adapts it to the
 * bootstrapper base class. createOSGi builds the framework configuration from the package list in
 * the bundle archive and a per-plugin-id cache directory under the user's home. It then starts
 * Felix, registers the shared IntelliJBridge service and constructs the instance. loadComponents
 * runs the base class's loading first, then binds the first CrashlyticsBridge service and starts
 * its updater with this object as the callback. Unload requests go through that bridge.
 * updateBootstrapper installs a new plugin file through the IDE's PluginDownloader, and
 * restartHostEnvironment asks the user to restart.
 */
package com.crashlytics.tools.intellij;

import com.crashlytics.tools.bootstrap.BootstrapException;
import com.crashlytics.tools.bootstrap.FileUpdate;
import com.crashlytics.tools.bootstrap.Update;
import com.crashlytics.tools.bootstrap.osgi.BundleArchiveProvider;
import com.crashlytics.tools.bootstrap.osgi.OsgiBootstrapper;
import com.crashlytics.tools.intellij.api.CrashlyticsBridge;
import com.crashlytics.tools.intellij.api.IntelliJBridge;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ex.ApplicationManagerEx;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.progress.util.ProgressIndicatorBase;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.updateSettings.impl.PluginDownloader;
import com.intellij.openapi.util.BuildNumber;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.felix.framework.Felix;
import org.apache.felix.framework.util.FelixConstants;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.Constants;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;

public class OSGiPluginServices extends OsgiBootstrapper implements PluginServices
{
    public static final Logger LOG = Logger.getInstance(OSGiPluginServices.class);

    /**
     * Handed to the bridge's updater in loadComponents: 45 s before its first run.
     */
    private static final long PLUGIN_UPDATER_STARTUP_DELAY_MS = 45000;
    /**
     * 1 * 60 * 60 * 1000 = 3,600,000 ms.
     */
    private static final long PLUGIN_UPDATER_INTERVAL_MS = 1 * 60 * 60 * 1000; // Once an hour

    /**
     * Archive entry that lists one host package per line; createOSGi exports these from the system
     * bundle.
     */
    private static final String EXPORTED_PACKAGES_FILENAME = "exportedPackages.txt";

    private static final String VERSION_BUNDLE_ID = "com.crashlytics.tools.intellij.core";
    /**
     * The set of bundles handed to the base class to start; it holds only the core bundle id,
     * which getComponentVersion also looks up.
     */
    private static final Set<String> BUNDLES_TO_START = Collections.singleton(VERSION_BUNDLE_ID);
    private static final String FELIX_CACHE_DIR_NAME = "felix-cache";

    private final Felix _felix;
    private final String _pluginVersion;
    private final String _pluginName;
    /**
     * Set by loadComponents when a bridge service exists and cleared by unloadComponents;
     * requestUnload treats null as consent.
     */
    private CrashlyticsBridge _crashBridge;

    /**
     * Must run after CrashlyticsPlugin has published its instance and plugin id, since the storage
     * path is built from them.
     */
    static public OSGiPluginServices createOSGi(File workingDir, String pluginVersion, String pluginName,
                                                BundleArchiveProvider archiveProvider)
            throws BundleException, IOException
    {
        Map<String, Object> config = new HashMap<String, Object>();
        // HostActivator does nothing on start or stop; it only fills the system bundle's activator
        // list.
        HostActivator activator = new HostActivator();
        List<BundleActivator> list = new LinkedList<BundleActivator>();
        list.add(activator);

        // Provide the activator and export system packages
        config.put(FelixConstants.SYSTEMBUNDLE_ACTIVATORS_PROP, list);
        String exportedPackages[] = getExportedPackages(archiveProvider.getBundleArchive());
        // Entries are joined with ", ", so ["a.b", "c.d"] gives "a.b, c.d"; with no entries the
        // extra-packages property is left unset.
        if (exportedPackages.length > 0)
        {
            StringBuffer packages = new StringBuffer(exportedPackages[0]);
            for (int i = 1; i < exportedPackages.length; i++)
            {
                packages.append(", " + exportedPackages[i]);
            }
            config.put(FelixConstants.FRAMEWORK_SYSTEMPACKAGES_EXTRA, packages.toString());
        }

        // Felix empties the storage directory on the framework's first init, so bundles cached by
        // an earlier run are not reused.
        config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);

        // App specific Felix storage
        String appSpecificDir = CrashlyticsPlugin.getInstance().getPluginId() + "/" + FELIX_CACHE_DIR_NAME;
        // With the first id on macOS this resolves to
        // ~/Library/Caches/com.crashlytics/com.crashlytics.tools.intellij/felix-cache.
        File felixFrameworkStorageFolder = new File(getAppDataFolder(), appSpecificDir);
        felixFrameworkStorageFolder.mkdirs();
        config.put(Constants.FRAMEWORK_STORAGE, felixFrameworkStorageFolder.getAbsolutePath());

        Felix felix = new Felix(config);
        // Starting the framework creates the system bundle context that the registration below
        // uses.
        felix.start();

        // Registered before any component loads, with no properties, so bundles can look up IDE
        // services through it.
        felix.getBundleContext().registerService(IntelliJBridge.class, INTELLIJ_BRIDGE, null);

        return new OSGiPluginServices(felix, workingDir, archiveProvider, pluginVersion, pluginName);
    }

    private OSGiPluginServices(Felix felix, File workingDir, BundleArchiveProvider archiveProvider, String pluginVersion, String pluginName)
            throws IOException
    {
        super(felix.getBundleContext(), workingDir, archiveProvider, BUNDLES_TO_START);
        _pluginName = pluginName;
        _pluginVersion = pluginVersion;
        _felix = felix;
    }

    private static File getAppDataFolder()
    {
        // Any os.name containing "MAC" after upper-casing takes the macOS cache path; others use a
        // dot folder, for example /home/u/.crashlytics on Linux.
        String os = System.getProperty("os.name").toUpperCase();
        String dataFile = (os.contains("MAC")) ? "Library/Caches/com.crashlytics" : ".crashlytics";

        return new File(System.getProperty("user.home"), dataFile);
    }

    public void restartHostEnvironment()
    {
        // The dialog runs later on the UI thread, so this method returns at once.
        ApplicationManager.getApplication().invokeLater(new Runnable() {
            public void run() {
                // Button index 1 (Restart) is the default; only results 0 and 1 act, and any other
                // result, such as Cancel at 2, does nothing.
                int choice = Messages.showDialog(_pluginName + " has been updated, please restart your IDE.",
                                                                _pluginName,
                    new String[]{"Shutdown", "Restart", "Cancel"}, 1, Messages.getQuestionIcon());

                if (choice == 0)
                {
                    ApplicationManagerEx.getApplicationEx().exit(true);
                }
                else if( choice == 1 )
                {
                    ApplicationManagerEx.getApplicationEx().restart();
                }

            }
        });
    }

    /**
     * Synchronized with unloadComponents and getCrashlyticsBridge, so _crashBridge changes under
     * one lock.
     */
    public synchronized void loadComponents() throws BootstrapException
    {
        super.loadComponents();

        try
        {
            Collection<ServiceReference<CrashlyticsBridge>> serviceRefs = _felix.getBundleContext().getServiceReferences(CrashlyticsBridge.class, null);
            // With several bridge services only the first reference returned is bound; with none,
            // _crashBridge is left unchanged.
            if (serviceRefs.size() > 0)
            {
                ServiceReference<CrashlyticsBridge> ref = serviceRefs.iterator().next();
                _crashBridge = _felix.getBundleContext().getService(ref);

                // Passes this object as the updater's callback, along with the plugin version and
                // the core bundle version, which is null if that bundle is missing.
                _crashBridge.initializeUpdater(this, _pluginVersion,
                    getComponentVersion(), PLUGIN_UPDATER_STARTUP_DELAY_MS, PLUGIN_UPDATER_INTERVAL_MS);
            }
        }
        catch (InvalidSyntaxException e)
        {
            // Only filter syntax errors are caught here; a BootstrapException from the base class
            // propagates.
            CrashlyticsPlugin.LOG.error("Exception binding to CrashlyticsBridge", e);
        }
    }

    public synchronized void unloadComponents() throws BootstrapException
    {
        super.unloadComponents();
        _crashBridge = null;
    }

    public boolean requestUnload()
    {
        // With no bridge bound nothing can object, so the unload is allowed.
        return _crashBridge == null || _crashBridge.requestUnload();
    }

    public void cancelUnloadRequest()
    {
        if (_crashBridge != null)
        {
            _crashBridge.cancelUnloadRequest();
        }
    }

    public void updateBootstrapper(Update update) throws BootstrapException
    {

        // Install the downloaded plugin file through IntelliJ's PluginDownloader
        FileUpdate pluginUpdate = (FileUpdate) update;

        // The local file becomes a file: URI; /tmp/p.zip gives file:/tmp/p.zip.
        String url = pluginUpdate.getUpdateFile().toURI().toString();

        try
        {
            String pluginId = CrashlyticsPlugin.getInstance().getPluginId();
            String updateVersion = update.getUpdateVersion();

            LOG.debug("Plugin is being updated with:" + pluginId + " version: " + updateVersion + " at " + url);

            PluginDownloader downloader = null;

            try
            {
                // A running IDE without this three-argument constructor raises a LinkageError such
                // as NoSuchMethodError, which selects the fallback.
                downloader = new PluginDownloader(pluginId, url, updateVersion);
            }
            catch (LinkageError e)
            {
                LOG.debug("Unsupported PluginDownloader API detected, switched to reflection-based downloader", e);

                // Fall back to the five-argument constructor via reflection
                Constructor<PluginDownloader> reflectedConstructor = PluginDownloader.class.getDeclaredConstructor(
                        String.class, String.class, String.class, String.class, BuildNumber.class);
                reflectedConstructor.setAccessible(true);

                // The fallback passes null for the third string and the build number; exceptions
                // from this reflection reach the outer catch.
                downloader = reflectedConstructor.newInstance(pluginId, url, null, updateVersion, (BuildNumber) null);
            }

            LOG.debug("Crashlytics is preparing to install...");
            boolean preparedToInstall = downloader.prepareToInstall(new ProgressIndicatorBase());

            // A false result stops the update before install is called.
            if (!preparedToInstall)
            {
                throw new BootstrapException("Bootstrapper failed to prepare install from " + url);
            }

            LOG.debug("Crashlytics is installing an update...");
            downloader.install();

            LOG.debug("Install complete");
        }
        catch (Exception e)
        {
            throw new BootstrapException("Exception while attempting to update plugin", e);
        }
        catch (LinkageError e)
        {
            // LinkageError is an Error, not an Exception, so it needs its own catch to be wrapped
            // as a BootstrapException.
            throw new BootstrapException("Error while attempting to update plugin", e);
        }
    }


    public String getComponentVersion()
    {
        String version = null;

        // Should find our component bundle and get the current version
        for (Bundle bundle : _felix.getBundleContext().getBundles())
        {
            // The first bundle whose symbolic name equals the core id wins; its version string
            // looks like "1.2.3".
            if (bundle.getSymbolicName().equals(VERSION_BUNDLE_ID))
            {
                version = bundle.getVersion().toString();
                break;
            }
        }

        // Null if the component bundle is not installed
        return version;
    }

    public synchronized CrashlyticsBridge getCrashlyticsBridge()
    {
        return _crashBridge;
    }

    public void stop()
    {
        try
        {
            // Failures are only logged; a framework stop returns at once and finishes
            // asynchronously.
            _felix.stop();
        }
        catch (BundleException e)
        {
            CrashlyticsPlugin.LOG.error("Exception stopping OSGi", e);
        }
    }

    private static class HostActivator implements BundleActivator
    {
        public void start(BundleContext bundleContext) throws Exception
        {
        }


        public void stop(BundleContext bundleContext) throws Exception
        {
        }
    }

    /**
     * Scans entries until exportedPackages.txt is found, leaving the zip stream at that entry's
     * data. Each line is trimmed and blank lines are dropped, so "  a.b \n\n c.d" gives [a.b,
     * c.d]. A missing entry throws IOException.
     */
    private static String[] getExportedPackages(InputStream archive) throws IOException
    {
        ZipInputStream zipstream = new ZipInputStream(archive);
        ZipEntry entry = null;
        boolean found = false;
        do
        {
            // getNextEntry returns null at the end of the archive, which ends the loop.
            entry = zipstream.getNextEntry();
            if (entry != null && EXPORTED_PACKAGES_FILENAME.equals(entry.getName()))
            {
                found = true;
                break;
            }
        } while (!found && entry != null);

        if (!found)
        {
            // No reader is made then, so the zip stream, and the archive under it, is closed here.
            zipstream.close();
            throw new IOException("Could not find entry for " + EXPORTED_PACKAGES_FILENAME + " in archive");
        }

        List<String> packages = new LinkedList<String>();
        BufferedReader br = null;
        try
        {
            // The reader stops at the end of the current entry and decodes with the platform
            // default charset.
            br = new BufferedReader(new InputStreamReader(zipstream));

            String line = br.readLine();
            while (line != null)
            {
                line = line.trim();
                if (line.length() > 0)
                {
                    packages.add(line);
                }
                line = br.readLine();
            }
        }
        finally
        {
            if (br != null)
            {
                // Closing the reader also closes the zip stream and the archive stream beneath it.
                br.close();
            }
        }

        CrashlyticsPlugin.LOG.debug("Crashlytics is exporting " + packages.size() + " for its plugin." );
        return packages.toArray(new String[packages.size()]);
    }
}
