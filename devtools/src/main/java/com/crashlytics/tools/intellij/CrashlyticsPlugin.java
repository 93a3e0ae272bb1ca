/*
 * An IDE application component that, when initComponent runs, raises its logger to INFO, finds
 * which of two plugin ids is installed and starts an embedded OSGi host through
 * OSGiPluginServices. It passes that host the plugin directory, version, a display name and a
 * provider that reads a bundle zip from the class path. The static instance and plugin id are set
 * before the host is created, because createOSGi reads the id back through getInstance. Other code
 * then reaches the bridge service through getCrashlyticsBridge, and disposeComponent stops the
 * host.
 */
package com.crashlytics.tools.intellij;

import com.crashlytics.tools.bootstrap.osgi.BundleArchiveProvider;
import com.crashlytics.tools.intellij.api.CrashlyticsBridge;
import com.intellij.ide.plugins.IdeaPluginDescriptor;
import com.intellij.ide.plugins.PluginManager;
import com.intellij.openapi.application.ApplicationInfo;
import com.intellij.openapi.components.ApplicationComponent;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.extensions.PluginId;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;

public class CrashlyticsPlugin implements ApplicationComponent
{
    /**
     * Exactly one of these two ids is expected to be installed; if both are found, initComponent
     * logs an error and throws.
     */
    public static final String IJ_PLUGIN_ID = "com.crashlytics.tools.intellij";
    public static final String AS_PLUGIN_ID = "com.crashlytics.tools.androidstudio";

    public static final Logger LOG = Logger.getInstance(CrashlyticsPlugin.class);

    // This assumes only one CrashlyticsPlugin will be instantiated.
    private static CrashlyticsPlugin _plugin;

    /**
     * Stays null if createOSGi throws; if only loadComponents fails, it is already set.
     */
    private OSGiPluginServices _services;
    private String _pluginId;

    public static CrashlyticsPlugin getInstance()
    {
        return _plugin;
    }

    public void initComponent()
    {

        // Change the log level via reflection
        ClassLoader loggerClassLoader = LOG.getClass().getClassLoader();
        try
        {
            // The Level class comes from the logger's own class loader; the getMethod lookup below
            // must match setLevel's parameter type exactly, or initComponent throws.
            Class levelClass = loggerClassLoader.loadClass("org.apache.log4j.Level");
            Object infoLevel = levelClass.getField("INFO").get(null);
            Method setLevel = Logger.class.getMethod("setLevel", new Class[]{levelClass});
            setLevel.invoke(LOG, new Object[]{infoLevel});
        }
        catch (Exception e)
        {
            LOG.error(e);
            // A reflection failure aborts before the instance is published, so getInstance keeps
            // returning null.
            throw new RuntimeException(e);
        }

        // Must come before createOSGi, which builds its cache path from
        // getInstance().getPluginId().
        _plugin = this;
        ApplicationInfo ijInfo = ApplicationInfo.getInstance();
        String ijVersion = ijInfo.getVersionName() + " " + ijInfo.getMajorVersion() + "." + ijInfo.getMinorVersion();

        IdeaPluginDescriptor ijPlugin = PluginManager.getPlugin(PluginId.getId(IJ_PLUGIN_ID));
        IdeaPluginDescriptor asPlugin = PluginManager.getPlugin(PluginId.getId(AS_PLUGIN_ID));

        IdeaPluginDescriptor plugin = null;

        if (ijPlugin != null && asPlugin != null)
        {
            String msg =
                    "Multiple Crashlytics plugins installed. Remove either " + IJ_PLUGIN_ID + " or " + AS_PLUGIN_ID;
            LOG.error(msg);
            throw new RuntimeException(msg);
        }
        else if (ijPlugin != null)
        {
            plugin = ijPlugin;
            _pluginId = IJ_PLUGIN_ID;
        }
        else if (asPlugin != null)
        {
            plugin = asPlugin;
            _pluginId = AS_PLUGIN_ID;
        }

        // The default name is kept unless the descriptor name, lower-cased first, starts with
        // "fabric"; a name "FABRIC kit" becomes "fabric kit" and switches it.
        String pluginName = "Crashlytics";
        if (plugin.getName() != null)
        {
            if (plugin.getName().toLowerCase().startsWith("fabric"))
            {
                pluginName = "Fabric";
            }
        }

        String pluginVersion = plugin.getVersion();
        LOG.info("Crashlytics " + pluginVersion + " initialized for " + ijVersion);

        try
        {
            // Failures from either step are only logged, so IDE startup goes on;
            // getCrashlyticsBridge and disposeComponent check _services for null.
            _services = OSGiPluginServices.createOSGi(plugin.getPath(), pluginVersion, pluginName, _bundleArchiveProvider);
            _services.loadComponents();
        }
        catch (Exception e)
        {
            LOG.error(e);
        }
    }

    public CrashlyticsBridge getCrashlyticsBridge()
    {
        // Null until loadComponents has bound a CrashlyticsBridge service, and after a failed
        // OSGi startup.
        return _services == null ? null : _services.getCrashlyticsBridge();
    }

    public void disposeComponent()
    {
        // After a failed OSGi startup there is nothing to stop.
        if (_services != null) _services.stop();
    }

    public String getComponentName()
    {
        return "com.crashlytics.tools.intellij.CrashlyticsPlugin";
    }

    public String getPluginId()
    {
        return _pluginId;
    }

    /**
     * Supplies the default bundle zip from this class's loader; getResourceAsStream gives null if
     * the resource is absent, and createOSGi reads exportedPackages.txt from this stream.
     */
    private final BundleArchiveProvider _bundleArchiveProvider = new BundleArchiveProvider()
    {
        public InputStream getBundleArchive() throws IOException
        {
            InputStream archiveStream = CrashlyticsPlugin.class.getClassLoader().getResourceAsStream("bundleArchive/defaultBundles.zip");
            CrashlyticsPlugin.LOG.debug("STREAM : " + archiveStream);
            return archiveStream;
        }
    };
}
