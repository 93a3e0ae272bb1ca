/*
 * Parses the manifest once in createManifest, then the constructor walks the DOM and fills every
 * field, so the getters only return stored values. The children and first helpers look only at
 * direct children. String and icon references are resolved against res files at construction time,
 * reusing the manifest's DocumentBuilder.
 */
package com.crashlytics.tools.android.project;

import com.google.common.base.Optional;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * ManifestData read once from a manifest. Class names are made whole against the package, as
 * Android does (".Main" and "Main" both give package.Main). "@string/..." values and the launcher
 * icon are looked up in the res folder.
 */
public class DefaultManifestData implements ManifestData {
    private static final String ANDROID_NAME = "android:name";
    /**
     * isLauncher needs this action and the category below inside the same intent-filter.
     */
    private static final String ACTION_MAIN = "android.intent.action.MAIN";
    private static final String CATEGORY_LAUNCHER = "android.intent.category.LAUNCHER";

    private final String _packageName;
    private final Integer _versionCode;
    private final String _versionName;
    private final Set<String> _permissions = new HashSet<String>();
    private final Set<String> _services = new HashSet<String>();
    /**
     * Holds only meta-data entries with a non-empty android:value; getMetaData returns this table
     * itself, so a caller's edits change it.
     */
    private final Hashtable<String, String> _metaData = new Hashtable<String, String>();
    private final String _applicationClass;
    private final String _applicationName;
    private final String _mainActivity;
    private final File _launcherIcon;

    /**
     * @throws ManifestIOException if the manifest can't be read or parsed
     */
    public static ManifestData createManifest(ManifestProvider provider, File resDir) throws IOException {
        // Starts null so the finally block closes only a stream that was actually opened; if
        // getManifestStream throws, there is nothing to close.
        InputStream stream = null;
        try {
            stream = provider.getManifestStream();
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Turns off external entity resolution for this builder; the same builder parses
            // values files in resolveString, so those parses get the same settings.
            factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            DocumentBuilder builder = factory.newDocumentBuilder();
            return new DefaultManifestData(builder.parse(stream), resDir, builder);
        } catch (IOException e) {
            throw new ManifestIOException("Crashlytics could not read " + provider.getManifestFile(), e);
        } catch (SAXException e) {
            throw new ManifestIOException("Crashlytics could not parse " + provider.getManifestFile(), e);
        } catch (ParserConfigurationException e) {
            throw new ManifestIOException("Crashlytics could not configure the manifest parser.", e);
        } finally {
            if (stream != null) stream.close();
        }
    }

    private DefaultManifestData(Document manifest, File resDir, DocumentBuilder builder) {
        Element root = manifest.getDocumentElement();
        _packageName = emptyToNull(root.getAttribute("package"));
        String versionCode = emptyToNull(root.getAttribute("android:versionCode"));
        // Surrounding spaces are trimmed, so " 12 " gives 12. A non-numeric code throws
        // NumberFormatException, which is not one of the types caught in createManifest, so it
        // leaves unwrapped.
        _versionCode = versionCode == null ? null : Integer.valueOf(versionCode.trim());
        _versionName = resolveString(emptyToNull(root.getAttribute("android:versionName")), resDir, builder);

        // The factory is not namespace-aware by default, so getAttribute matches the literal
        // qualified name and the attribute must carry the android prefix. An absent android:name
        // adds "" to the set.
        for (Element permission : children(root, "uses-permission")) {
            _permissions.add(permission.getAttribute(ANDROID_NAME));
        }

        // Only the first application element is read. Without one, the class, label and icon are
        // null, and no meta-data, services or main activity are recorded.
        Element application = first(root, "application");
        String mainActivity = null;
        if (application != null) {
            _applicationClass = className(emptyToNull(application.getAttribute(ANDROID_NAME)));
            _applicationName = resolveString(emptyToNull(application.getAttribute("android:label")), resDir, builder);
            _launcherIcon = resolveFile(emptyToNull(application.getAttribute("android:icon")), resDir);
            for (Element metaData : children(application, "meta-data")) {
                String value = emptyToNull(metaData.getAttribute("android:value"));
                if (value != null) {
                    _metaData.put(metaData.getAttribute(ANDROID_NAME), value);
                }
            }
            // Stored fully qualified, so declaresService needs the full name; with package com.a,
            // ".Svc" is stored as com.a.Svc.
            for (Element service : children(application, "service")) {
                _services.add(className(service.getAttribute(ANDROID_NAME)));
            }
            for (Element activity : children(application, "activity")) {
                // The first launcher activity in document order wins; later ones are skipped.
                if (mainActivity == null && isLauncher(activity)) {
                    mainActivity = className(activity.getAttribute(ANDROID_NAME));
                }
            }
        } else {
            _applicationClass = null;
            _applicationName = null;
            _launcherIcon = null;
        }
        _mainActivity = mainActivity;
    }

    /**
     * True only when a single intent-filter has both the MAIN action and the LAUNCHER category;
     * MAIN in one filter and LAUNCHER in another gives false.
     */
    private static boolean isLauncher(Element activity) {
        for (Element filter : children(activity, "intent-filter")) {
            boolean main = false;
            boolean launcher = false;
            for (Element action : children(filter, "action")) {
                main |= ACTION_MAIN.equals(action.getAttribute(ANDROID_NAME));
            }
            for (Element category : children(filter, "category")) {
                launcher |= CATEGORY_LAUNCHER.equals(category.getAttribute(ANDROID_NAME));
            }
            if (main && launcher) return true;
        }
        return false;
    }

    /**
     * With package com.a: ".Main" and "Main" both give com.a.Main, "x.Main" is kept, and a null
     * name or package leaves the name as written.
     */
    private String className(String name) {
        if (name == null || _packageName == null) return name;
        if (name.startsWith(".")) return _packageName + name;
        return name.contains(".") ? name : _packageName + "." + name;
    }

    /**
     * "@string/name" is looked up in res/values*&#47;*.xml; a value that can't be found stays as
     * written.
     */
    private static String resolveString(String value, File resDir, DocumentBuilder builder) {
        if (value == null || !value.startsWith("@string/")) return value;
        String name = value.substring("@string/".length());
        // resourceFiles returns a HashSet, so when a name is defined in several folders, such as
        // values and values-fr, which text is returned is not fixed.
        for (File valuesFile : resourceFiles(resDir, "values")) {
            if (!valuesFile.getName().endsWith(".xml")) continue;
            try {
                // Each values file is parsed again for every string resolved; nothing is cached
                // between lookups.
                for (Element string : children(builder.parse(valuesFile).getDocumentElement(), "string")) {
                    if (name.equals(string.getAttribute("name"))) {
                        return string.getTextContent();
                    }
                }
            } catch (Exception e) {
                // An unreadable values file is passed over.
            }
        }
        return value;
    }

    /**
     * "@drawable/name" or "@mipmap/name" gives the largest res/&lt;type&gt;*&#47;name.* file, or
     * null when there is none.
     */
    private static File resolveFile(String value, File resDir) {
        // Needs the "@type/name" form; a value without a slash gives null.
        if (value == null || !value.startsWith("@") || !value.contains("/")) return null;
        // "@mipmap/ic_launcher" splits into type "mipmap" and name "ic_launcher".
        String type = value.substring(1, value.indexOf('/'));
        String name = value.substring(value.indexOf('/') + 1);
        File largest = null;
        for (File file : resourceFiles(resDir, type)) {
            String fileName = file.getName();
            // Matches the exact name or the name plus an extension, so "ic_launcher.png" matches
            // but "ic_launcher_round.png" does not.
            boolean matches = fileName.equals(name) || fileName.startsWith(name + ".");
            // Keeps the file with the most bytes. On a tie the first one seen stays, and HashSet
            // order decides which that is.
            if (matches && (largest == null || file.length() > largest.length())) {
                largest = file;
            }
        }
        return largest;
    }

    /**
     * Folder names match the type exactly or with a qualifier suffix, so "drawable" and
     * "drawable-hdpi" match but "drawables" does not. Only files one level down are collected, and
     * a missing resDir makes listFiles return null, giving an empty set.
     */
    private static Set<File> resourceFiles(File resDir, final String type) {
        Set<File> files = new HashSet<File>();
        File[] dirs = resDir.listFiles(new FileFilter() {
            @Override
            public boolean accept(File dir) {
                return dir.isDirectory() && (dir.getName().equals(type) || dir.getName().startsWith(type + "-"));
            }
        });
        if (dirs == null) return files;
        for (File dir : dirs) {
            File[] inDir = dir.listFiles();
            if (inDir != null) {
                for (File file : inDir) files.add(file);
            }
        }
        return files;
    }

    /**
     * Only direct children are returned; matching elements nested deeper are not.
     */
    private static List<Element> children(Element parent, String tagName) {
        List<Element> elements = new ArrayList<Element>();
        NodeList nodes = parent.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            if (nodes.item(i) instanceof Element && tagName.equals(((Element) nodes.item(i)).getTagName())) {
                elements.add((Element) nodes.item(i));
            }
        }
        return elements;
    }

    private static Element first(Element parent, String tagName) {
        List<Element> elements = children(parent, tagName);
        return elements.isEmpty() ? null : elements.get(0);
    }

    /**
     * DOM getAttribute returns "" for an absent attribute, so this makes absent and empty the same
     * null.
     */
    private static String emptyToNull(String value) {
        return value == null || value.isEmpty() ? null : value;
    }

    @Override
    public Integer getVersionCodeOrNull() {
        return _versionCode;
    }

    @Override
    public String getVersionName() {
        return _versionName;
    }

    @Override
    public boolean declaresService(String className) {
        return _services.contains(className);
    }

    @Override
    public String getMainActivity() {
        return _mainActivity;
    }

    @Override
    public String getApplicationClass() {
        return _applicationClass;
    }

    @Override
    public Hashtable<String, String> getMetaData() {
        return _metaData;
    }

    @Override
    public String getApplicationName() {
        return _applicationName;
    }

    @Override
    public boolean usesPermission(String permission) {
        return _permissions.contains(permission);
    }

    @Override
    public String getPackageName() {
        return _packageName;
    }

    @Override
    public File getLauncherIcon() {
        return _launcherIcon;
    }

    /**
     * An absent or empty key gives Optional.absent, since empty meta-data values are never stored.
     */
    @Override
    public Optional<String> getApiKey() {
        return Optional.fromNullable(_metaData.get(METADATA_API_KEY));
    }
}
