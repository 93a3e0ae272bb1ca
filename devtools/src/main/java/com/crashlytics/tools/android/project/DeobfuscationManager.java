package com.crashlytics.tools.android.project;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * Keeps mapping files, stored under the build id they belong to, until they are uploaded.
 */
public interface DeobfuscationManager {
    void storeDeobfuscationFile(File deobsFile, String obfuscator, String obfuscatorVersion) throws IOException;

    boolean hasCachedDeobfuscationFiles();

    /**
     * The stored files waiting for upload; each has its metadata beside it.
     */
    List<File> getDeobfuscationFiles();

    File getDataDirectory();
}
