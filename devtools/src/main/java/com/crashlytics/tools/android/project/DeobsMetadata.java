package com.crashlytics.tools.android.project;

import com.crashlytics.tools.utils.PropertiesUtils;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * What is known of a stored mapping file: the build it belongs to and the obfuscator that made
 * it. It is kept beside the file as a properties file and sent with it as form fields.
 */
public class DeobsMetadata {
    private static final String BUILD_ID = "build_id";
    private static final String OBFUSCATOR = "obfuscator";
    private static final String OBFUSCATOR_VERSION = "obfuscator_version";

    private final Properties _properties = new Properties();

    public DeobsMetadata() {
    }

    public DeobsMetadata(String buildId, String obfuscator, String obfuscatorVersion) {
        _properties.setProperty(BUILD_ID, buildId);
        _properties.setProperty(OBFUSCATOR, obfuscator);
        _properties.setProperty(OBFUSCATOR_VERSION, obfuscatorVersion);
    }

    public void load(File metadataFile) throws IOException {
        _properties.putAll(PropertiesUtils.read(metadataFile));
    }

    public void store(File metadataFile) throws IOException {
        PropertiesUtils.write(metadataFile, _properties, "Mapping file metadata");
    }

    public Map<String, String> toMap() {
        Map<String, String> map = new HashMap<String, String>();
        for (String key : _properties.stringPropertyNames()) {
            map.put(key, _properties.getProperty(key));
        }
        return map;
    }
}
