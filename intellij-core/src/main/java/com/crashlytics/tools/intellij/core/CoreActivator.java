package com.crashlytics.tools.intellij.core;

import com.crashlytics.tools.intellij.api.CrashlyticsBridge;
import com.crashlytics.tools.intellij.api.IntelliJBridge;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * Starts the core bundle: registers its CrashlyticsBridge, built on the IntelliJBridge that the
 * host registered before loading the bundles.
 */
public class CoreActivator implements BundleActivator
{
    private CoreBridge _bridge;

    public void start(BundleContext context) throws Exception
    {
        IntelliJBridge intelliJ = context.getService(context.getServiceReference(IntelliJBridge.class));
        _bridge = new CoreBridge(intelliJ);
        context.registerService(CrashlyticsBridge.class, _bridge, null);
        intelliJ.getIntelliJLogger().info("Core bundle started; CrashlyticsBridge registered");
    }

    public void stop(BundleContext context) throws Exception
    {
        _bridge.requestUnload();
    }
}
