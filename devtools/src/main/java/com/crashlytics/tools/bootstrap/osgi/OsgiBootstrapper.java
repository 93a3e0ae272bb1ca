package com.crashlytics.tools.bootstrap.osgi;

import com.crashlytics.tools.bootstrap.BootstrapException;
import com.crashlytics.tools.bootstrap.Update;
import com.intellij.openapi.diagnostic.Logger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;

/**
 * Installs the bundles (.jar entries) of an archive into an OSGi framework, starts those named,
 * and unloads them again. The host decides how an update is installed and how it restarts.
 */
public abstract class OsgiBootstrapper
{
    private static final Logger LOG = Logger.getInstance(OsgiBootstrapper.class);

    private final BundleContext _context;
    private final File _workingDir;
    private final BundleArchiveProvider _archiveProvider;
    private final Set<String> _bundlesToStart;
    private final List<Bundle> _installed = new ArrayList<Bundle>();

    protected OsgiBootstrapper(BundleContext context, File workingDir, BundleArchiveProvider archiveProvider,
                               Set<String> bundlesToStart)
    {
        _context = context;
        _workingDir = workingDir;
        _archiveProvider = archiveProvider;
        _bundlesToStart = bundlesToStart;
    }

    /**
     * Hands a downloaded update to the host to install.
     */
    public abstract void updateBootstrapper(Update update) throws BootstrapException;

    /**
     * Asks the host to restart, so that an installed update takes effect.
     */
    public abstract void restartHostEnvironment();

    /**
     * @return false if the loaded components refuse to be unloaded now
     */
    public abstract boolean requestUnload();

    public abstract void cancelUnloadRequest();

    /**
     * @return the version of the main component bundle, or null when it isn't installed
     */
    public abstract String getComponentVersion();

    public synchronized void loadComponents() throws BootstrapException
    {
        try
        {
            ZipInputStream archive = new ZipInputStream(_archiveProvider.getBundleArchive());
            try
            {
                for (ZipEntry entry; (entry = archive.getNextEntry()) != null; )
                {
                    if (entry.getName().endsWith(".jar"))
                    {
                        // Each bundle is named by where it would sit in the working folder.
                        String location = new File(_workingDir, entry.getName()).toURI().toString();
                        Bundle bundle = _context.installBundle(location, new ByteArrayInputStream(readEntry(archive)));
                        _installed.add(bundle);
                        LOG.info("Installed bundle " + bundle.getSymbolicName() + " " + bundle.getVersion());
                    }
                }
            }
            finally
            {
                archive.close();
            }
            for (Bundle bundle : _installed)
            {
                if (_bundlesToStart.contains(bundle.getSymbolicName()))
                {
                    bundle.start();
                    LOG.info("Started bundle " + bundle.getSymbolicName());
                }
            }
        }
        catch (IOException e)
        {
            throw new BootstrapException("Could not read the bundle archive", e);
        }
        catch (BundleException e)
        {
            throw new BootstrapException("Could not load the bundles", e);
        }
    }

    /**
     * Uninstalls the loaded bundles, once the components agree to it.
     */
    public synchronized void unloadComponents() throws BootstrapException
    {
        if (!requestUnload())
        {
            throw new BootstrapException("The components refused to unload");
        }
        try
        {
            for (Bundle bundle : _installed)
            {
                bundle.uninstall();
                LOG.info("Uninstalled bundle " + bundle.getSymbolicName());
            }
            _installed.clear();
        }
        catch (BundleException e)
        {
            cancelUnloadRequest();
            throw new BootstrapException("Could not unload the bundles", e);
        }
    }

    private static byte[] readEntry(ZipInputStream archive) throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = archive.read(buffer)) != -1; )
        {
            bytes.write(buffer, 0, n);
        }
        return bytes.toByteArray();
    }
}
