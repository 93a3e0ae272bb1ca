package com.crashlytics.tools.android.project;

import com.crashlytics.tools.utils.FileUtils;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Stores mapping files in the project's data folder, as &lt;buildId&gt;.zip with
 * &lt;buildId&gt;.meta beside it, which is how DeobsUploader reads them.
 */
public class DataDirDeobsManager implements DeobfuscationManager {
    private static final String DEOBS_DIR = "deobs";
    private static final String ZIP_EXTENSION = ".zip";

    private final AndroidProject _project;
    private final ResourceManager _buildIdManager;

    public DataDirDeobsManager(AndroidProject project, ResourceManager buildIdManager) {
        _project = project;
        _buildIdManager = buildIdManager;
    }

    /**
     * Stores under the build id that the resource file holds now, so a mapping file must be
     * stored after the build that generated that id.
     *
     * @throws IOException if there is no build id or the files can't be written
     */
    @Override
    public void storeDeobfuscationFile(File deobsFile, String obfuscator, String obfuscatorVersion) throws IOException {
        UUID buildId = _buildIdManager.getBuildId();
        if (buildId == null) {
            throw new IOException("No build id in " + _buildIdManager.getResourceFile()
                    + " to store the deobfuscation file under.");
        }
        File deobsDir = getDeobsDir();
        FileUtils.verifyDirectory(deobsDir);

        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(deobsDir, buildId + ZIP_EXTENSION)));
        try {
            zip.putNextEntry(new ZipEntry(deobsFile.getName()));
            FileUtils.redirect(new FileInputStream(deobsFile), zip);
            zip.closeEntry();
        } finally {
            zip.close();
        }
        new DeobsMetadata(buildId.toString(), obfuscator, obfuscatorVersion).store(new File(deobsDir, buildId + ".meta"));
    }

    @Override
    public boolean hasCachedDeobfuscationFiles() {
        return !getDeobfuscationFiles().isEmpty();
    }

    @Override
    public List<File> getDeobfuscationFiles() {
        File[] files = getDeobsDir().listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                return file.isFile() && file.getName().endsWith(ZIP_EXTENSION);
            }
        });
        if (files == null) {
            return Collections.emptyList();
        }
        List<File> sorted = new ArrayList<File>(Arrays.asList(files));
        Collections.sort(sorted);
        return sorted;
    }

    @Override
    public File getDataDirectory() {
        return _project.getDataDirectory();
    }

    private File getDeobsDir() {
        return new File(getDataDirectory(), DEOBS_DIR);
    }
}
