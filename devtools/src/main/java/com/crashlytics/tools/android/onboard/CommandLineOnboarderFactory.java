/*
 * Assembles one chained onboarder from settings fixed at construction. createOnboarder puts a
 * build-script onboarder first, adds a properties onboarder only when a properties Code was
 * supplied, and ends with a manifest onboarder whose mode depends on whether the selected API key
 * differs from the current one. The build code is read once per call to feed a fresh parser, which
 * is why the method can throw IOException.
 */
package com.crashlytics.tools.android.onboard;

import com.crashlytics.tools.android.project.ManifestProvider;
import com.crashlytics.tools.utils.GradleParser;
import com.crashlytics.tools.utils.GradleTokenizer;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

public class CommandLineOnboarderFactory {
    private final Repository _repository;
    private final Code _gradleCode;
    private final ManifestProvider _manifestProvider;
    private final String _selectedApiKey;
    /**
     * When null, createOnboarder adds no properties onboarder to the chain.
     */
    private final Code _propertiesIfAuthenticated;
    /**
     * Only compared with _selectedApiKey; a null value never matches, so the manifest gets both
     * edits.
     */
    private final String _currentApiKeyIfAny;

    public CommandLineOnboarderFactory(Repository repository,
                                       Code gradleCode,
                                       Code propertiesIfAuthenticated,
                                       ManifestProvider manifestProvider,
                                       String selectedApiKey,
                                       String currentApiKeyIfAny) {

        _repository = repository;
        _gradleCode = gradleCode;
        _propertiesIfAuthenticated = propertiesIfAuthenticated;
        _manifestProvider = manifestProvider;
        _selectedApiKey = selectedApiKey;
        _currentApiKeyIfAny = currentApiKeyIfAny;
    }

    public Onboarder createOnboarder(List<Module> modules) throws IOException {
        List<Onboarder> onboarders = new LinkedList<Onboarder>();

        // The parser works on a snapshot of the build code read here, while the onboarder also
        // keeps the Code itself.
        AndroidGradleOnboarder gradleOnboarder = new AndroidGradleOnboarder(OnboardingConstants.BUILDSCRIPT_REPOSITORY, _repository, modules, new GradleParser(new GradleTokenizer(_gradleCode.getCode())), _gradleCode);
        onboarders.add(gradleOnboarder);

        if(_propertiesIfAuthenticated != null) {
            onboarders.add(new AndroidGradlePropertiesOnboarder(_repository, _propertiesIfAuthenticated));
        }

        // Equal keys mean only the internet permission is injected. _selectedApiKey must be
        // non-null, or this throws NullPointerException.
        ManifestOnboarder.OnboardType type = _selectedApiKey.equals(_currentApiKeyIfAny) ? ManifestOnboarder.OnboardType.INJECT_INTERNET_PERMISSION : ManifestOnboarder.OnboardType.INJECT_BOTH;

        onboarders.add(new ManifestOnboarder(_manifestProvider, _selectedApiKey, type));

        // Chain order is build script, then properties if present, then manifest.
        return new ChainedOnboarder(onboarders.toArray(new Onboarder[onboarders.size()]));
    }

}
