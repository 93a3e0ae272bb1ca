/*
 * Works out the manifest edits that add the internet permission and set the API key meta-data, and
 * builds example directions on a bundled sample manifest. getCodeChanges reads the parsed manifest
 * data from the provider, decides from the onboard type which edits are needed, then opens a fresh
 * manifest stream for each search, turns the XML locators into character offsets and returns one
 * CodeChange for the manifest file. Every Exception raised while computing changes is wrapped in
 * OnboardException, and the streams kept in locals are closed on every path.
 */
package com.crashlytics.tools.android.onboard;

import com.crashlytics.tools.android.DeveloperTools;
import com.crashlytics.tools.android.project.ManifestData;
import com.crashlytics.tools.android.project.ManifestProvider;
import com.crashlytics.tools.utils.FileUtils;
import com.crashlytics.tools.utils.xml.ElementOffsetFinder;
import com.crashlytics.tools.utils.xml.XmlUtils;
import com.google.common.base.Optional;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.apache.commons.io.IOUtils;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

public class ManifestOnboarder extends EmptyOnboarder {
    private final String _apiKeyToInject;
    protected final ManifestProvider _manifestProvider;
    private final OnboardType _onboardingType;

    public static enum OnboardType {INJECT_API_KEY, INJECT_INTERNET_PERMISSION, INJECT_BOTH}

    public ManifestOnboarder(ManifestProvider manifestProvider, String apiKeyToOnboard, OnboardType onboardingType) {
        _manifestProvider = manifestProvider;
        _apiKeyToInject = apiKeyToOnboard;
        _onboardingType = onboardingType;
    }

    @Override
    public List<CodeChange> getCodeChanges() throws OnboardException {
        List<CodeChange.BlockChange> changes = new LinkedList<CodeChange.BlockChange>();
        InputStream manifestSearchedForAppOffset = null;
        InputStream manifestSearchedForIndent = null;

        try {
            ManifestData manifestData = _manifestProvider.getManifestData();
            File manifestFile = _manifestProvider.getManifestFile();
            Code manifestCode = _manifestProvider.getManifestCode();

            // INJECT_API_KEY treats the permission as already present, so only the key is handled;
            // the other types check the manifest.
            boolean usesInternet = _onboardingType.equals(OnboardType.INJECT_API_KEY) || manifestData.usesPermission("android.permission.INTERNET");
            Optional<String> manifestApiKey = manifestData.getApiKey();
            // Only INJECT_INTERNET_PERMISSION leaves the key alone.
            boolean apiNeedsUpdating = !_onboardingType.equals(OnboardType.INJECT_INTERNET_PERMISSION);


            // Nothing to edit: callers still get one entry naming the file, with an empty change
            // list.
            if (usesInternet && !apiNeedsUpdating) {
                return Collections.<CodeChange>singletonList(new CodeChange(manifestFile.getName(), manifestCode, changes));
            }

            // Read in manifest file.
            XMLInputFactory factory = XMLInputFactory.newInstance();
            // This stream is consumed by the indent search; a separate stream is opened below for
            // the application offset.
            manifestSearchedForIndent = _manifestProvider.getManifestStream();
            XMLStreamReader xmlReader = factory.createXMLStreamReader(manifestSearchedForIndent);

            String fileContents = _manifestProvider.getManifestString();
            manifestSearchedForAppOffset = _manifestProvider.getManifestStream();
            // Inserted text uses the file's own separator so the edited manifest keeps consistent
            // line endings.
            String lineSep = getLineSeparator(fileContents);
            logLineSep(lineSep);

            // The application element's indent is reused for every line inserted below.
            String applicationIndent = XmlUtils.getIndent(xmlReader,lineSep,"application");

            // Gives both start and end locators of the application element, used for the
            // permission and the new meta-data.
            ElementOffsetFinder appOffset = ElementOffsetFinder.getElementOffset(manifestSearchedForAppOffset, "application");

            changes = new LinkedList<CodeChange.BlockChange>();

            if (!usesInternet) {
                // The permission is placed at the application element's start locator, preceded by
                // two line separators and the application indent.
                Locator permissionsLocator = appOffset.getStartOffsetLocator();

                // Need to re-open the manifest because the locator stream has been invalidated
                InputStream manifestSearchedForPermissions = null;
                try {
                    manifestSearchedForPermissions = _manifestProvider.getManifestStream();
                    // The locator holds a line and column, so a fresh stream is read to convert it
                    // into a character offset.
                    int permissionsOffset = FileUtils.locatorCharacterOffset(manifestSearchedForPermissions, permissionsLocator);
                    changes.add(new CodeChange.Insertion(permissionsOffset
                            , lineSep + lineSep + applicationIndent +"<uses-permission android:name=\"android.permission.INTERNET\"/>"));
                } finally {
                    IOUtils.closeQuietly(manifestSearchedForPermissions);
                }
            }

            if (apiNeedsUpdating) {
                if (manifestApiKey.isPresent()) {
                    Map<String, String> attributes = new HashMap<String, String>();
                    // Matches only the meta-data whose android:name names the API key.
                    attributes.put("android:name", "com.crashlytics.ApiKey");

                    InputStream manifestSearchedForApiKey = null;
                    try {
                        // See comment above
                        manifestSearchedForApiKey = _manifestProvider.getManifestStream();
                        ElementOffsetFinder apiKeyOffset = ElementOffsetFinder.getElementOffset(manifestSearchedForApiKey, "meta-data", attributes);
                        Locator locator = apiKeyOffset.getStartOffsetLocator();

                        // Offset is computed over fileContents itself, so it agrees with the
                        // indexOf search on the same string below.
                        int pos = FileUtils.locatorCharacterOffset(IOUtils.toInputStream(fileContents, "UTF-8"), locator);
                        // -1 means the locator could not be mapped even though the manifest data
                        // reported a key.
                        if (pos == -1) {
                            throw new RuntimeException("Unexpected: API Key was present in XML, failed");
                        }
                        // Searching from the element's start avoids matching the same text earlier
                        // in the file. Example: key "abc" with pos 500 gives startDelete at the
                        // first "abc" at or after 500 and endDelete three characters later.
                        int startDelete = fileContents.indexOf(manifestApiKey.get(), pos);
                        int endDelete = manifestApiKey.get().length() + startDelete;
                        changes.add(new CodeChange.Deletion(startDelete, endDelete));
                        // Both offsets refer to the original text, so after deleting the old value
                        // the insertion at endDelete lands where that value began, replacing it in
                        // place.
                        changes.add(new CodeChange.Insertion(endDelete, _apiKeyToInject));
                    } finally {
                        IOUtils.closeQuietly(manifestSearchedForApiKey);
                    }
                } else {
                    InputStream manifestSearchedForMetadata = null;
                    try {
                        // See comment above
                        manifestSearchedForMetadata = _manifestProvider.getManifestStream();
                        // The new meta-data line starts on a new line, indented twice with the
                        // application indent.
                        String metadataElementStr = lineSep + createMetadataElement(applicationIndent);
                        // The end locator of the application element marks where the meta-data is
                        // inserted.
                        Locator metadataLocator = appOffset.getEndOffsetLocator();
                        int metadataOffset = FileUtils.locatorCharacterOffset(manifestSearchedForMetadata, metadataLocator);
                        changes.add(new CodeChange.Insertion(metadataOffset, metadataElementStr));
                    } finally {
                        IOUtils.closeQuietly(manifestSearchedForMetadata);
                    }
                }
    		}

            DeveloperTools.logD("Proposed Changes:\n" + changes);

            // Same shape as the early return: a single CodeChange titled with the manifest file
            // name.
            return Collections.<CodeChange>singletonList(new CodeChange(manifestFile.getName(), manifestCode, changes));
        } catch (ManifestData.ManifestIOException e) {
            // The manifest-data error message is kept as is; other failures get a fixed message.
            throw new OnboardException(e.getMessage(), e);
        } catch (IOException e) {
            throw new OnboardException("Crashlytics could not read the manifest. ",e);
        } catch (SAXException e) {
            throw new OnboardException("Crashlytics could not parse the manifest.",e);
        } catch (ParserConfigurationException e) {
            throw new OnboardException("Crashlytics could not configure the parser.",e);
        } catch (XMLStreamException e) {
            throw new OnboardException("Crashlytics could not parse the manifest xml.",e);
        } catch (Exception e) {
            // Also wraps runtime failures, such as the unmapped key position above.
            throw new OnboardException("Crashlytics could not get changes for manifest.",e);
        } finally{
            // Closed here so the early return and every failure release these streams too.
            IOUtils.closeQuietly(manifestSearchedForAppOffset);
            IOUtils.closeQuietly(manifestSearchedForIndent);
        }
    }

    /**
     * Loads the sample manifest from the classpath; any exception while loading is logged and
     * leaves the result null.
     */
    public String getCodeChangeDirectionContents() {
        String manifestContents = null;
        // take in the AndroidManifest.xml file
        InputStream manifestStream = null;

        try {
           	manifestStream = ManifestOnboarder.class.getClassLoader().getResourceAsStream("examples" + "/" + "AndroidManifest.xml.txt");
           	manifestContents = FileUtils.streamToString(manifestStream);
        } catch (Exception e) {
            DeveloperTools.logE("Could not load example manifest: examples" + "/" + "AndroidManifest.xml.txt" , e);
        } finally {
            if (manifestStream != null) {
                try {
                    manifestStream.close();
                } catch (IOException e) {
                    DeveloperTools.logW("Crashlytics could not close example manifest: examples" + "/" + "AndroidManifest.xml.txt", e);
                }
            }
        }

        return manifestContents;
    }

    @Override
    public List<CodeChange> getCodeChangeDirections() {
        String manifestContents = getCodeChangeDirectionContents();

        // Without the sample, directions fall back to an empty change named after the manifest.
        if (manifestContents == null) {
            return Collections.singletonList(CodeChange.createEmptyChange("AndroidManifest.xml"));
        } else {
            List<CodeChange.BlockChange> changes = new LinkedList<CodeChange.BlockChange>();

            // The +1 skips one character after the matched text. If the text is absent, indexOf
            // gives -1 and the offset becomes the search string's length.
            String permissionSearchContent = "android:targetSdkVersion=\"15\" />";
            int permissionOffset = manifestContents.indexOf(permissionSearchContent) + permissionSearchContent.length() + 1;
            changes.add(new CodeChange.Insertion(permissionOffset, "  <uses-permission android:name=\"android.permission.INTERNET\"/>\n"));

            String apiSearchContent = "</activity>";
            // Same search rule as the permission: the meta-data goes one character past the first
            // closing activity tag.
            int apiOffset = manifestContents.indexOf(apiSearchContent) + apiSearchContent.length() + 1;
            changes.add(new CodeChange.Insertion(apiOffset, "  " + String.format("<meta-data android:name=\"com.crashlytics.ApiKey\" android:value=\"%s\"/>", _apiKeyToInject) + "\n\n"));

            // StubCode wraps the sample text, so these directions can be shown or applied without
            // writing any file.
            return Collections.singletonList(new CodeChange("AndroidManifest.xml", new StubCode(manifestContents), changes));
        }
    }

    private String createMetadataElement(String indent) {
        // The indent is applied twice, placing the element one level deeper than the application
        // element.
        return indent + indent + String.format("<meta-data android:name=\"com.crashlytics.ApiKey\" android:value=\"%s\"/>", _apiKeyToInject);
    }

    /**
     * Protected so subclasses can change how the separator is detected.
     */
    protected String getLineSeparator(String contents){
        return FileUtils.getLineSeparator(contents);
    }

    /**
     * Only logs the detected separator; the result is not used further.
     */
    private void logLineSep(String lineSep){
    	if(lineSep.equals("\r")){
    		DeveloperTools.logD("Crashlytics identified line separator: r (Mac 9 and below)");
    	} else if(lineSep.equals("\r\n")){
    		DeveloperTools.logD("Crashlytics identified line separator: rn (Windows)");
    	} else if(lineSep.equals("\n\r")){
    		DeveloperTools.logD("Crashlytics identified line separator: nr (Unexpected)");
    	} else if(lineSep.equals("\n")){
    		DeveloperTools.logD("Crashlytics identified line separator: n (Unix)");
    	} else {
    		DeveloperTools.logD("Crashlytics identified line separator: ["+lineSep+"] (Unknown)");
    	}
    }
}
