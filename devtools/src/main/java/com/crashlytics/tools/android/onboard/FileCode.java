/*
 * Applies edits to a file through an in-memory buffer. start() loads the file and resets the
 * tracking state; delete and insert take offsets in the original text and shift them by the net
 * change so far; complete() writes the buffer back over the file. Edits must arrive in
 * non-decreasing start order, which CodeChange's sorted list gives. getCode reads the file from
 * disk, so it never shows edits still pending in the buffer.
 */
package com.crashlytics.tools.android.onboard;

import com.crashlytics.tools.android.DeveloperTools;
import com.crashlytics.tools.utils.FileUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.apache.commons.io.IOUtils;

/**
 * This is the code For a particular file that needs to be onboarded to Crashlytics.
 */
public class FileCode implements Code {
    /**
     * Stays null until start(); calling delete or insert before then throws NullPointerException.
     */
    private StringBuffer _codeBuffer;
    /**
     * Start of the last edit; any edit starting before it is rejected.
     */
    private int _minimumChangeAllowedAt;
    /**
     * Characters inserted minus characters deleted so far, used to map original offsets to buffer
     * indexes.
     */
    private int _currentOffset;
    private File _targetFile;

    /**
     * Constructor that takes in the file to onboard.
     */
    public FileCode(File targetFile) {
        _targetFile = targetFile;
        _codeBuffer = null;
        _minimumChangeAllowedAt = 0;
        _currentOffset = 0;
    }

    @Override
    public String getCode() {
        try {
            return FileUtils.fileToString(_targetFile);
        } catch (IOException e) {
            throw new RuntimeException("Crashlytics could not convert file to string.");
        }
    }

    @Override
    public void delete(int start, int numCharsDeleting) {
        DeveloperTools.logD("deleting from" + start + " to " + (numCharsDeleting + start));
        if(start < _minimumChangeAllowedAt) {
            throw new RuntimeException("Code can only be manipulated in increasing order.");
        }

        // Example: after deleting 3 characters at 10, the offset is -3, so an edit at original
        // position 20 touches buffer index 17.
        _codeBuffer.delete(start + _currentOffset, start + numCharsDeleting + _currentOffset);
        _minimumChangeAllowedAt = start;
        _currentOffset -= numCharsDeleting;
    }

    @Override
    public void insert(int start, String text) {
        DeveloperTools.logD("inserting at" + start + " the text:" + text);
        if(start < _minimumChangeAllowedAt) {
            throw new RuntimeException("Code can only be manipulated in increasing order.");
        }

        _codeBuffer.insert(start + _currentOffset, text);
        int numCharsAdded = text.length();
        // Equal starts are allowed; a second insert at the same position lands after the first,
        // since the offset already counts the first text.
        _minimumChangeAllowedAt = start;
        _currentOffset += numCharsAdded;
    }

    @Override
    public void start() {
        try {
            _codeBuffer = new StringBuffer(FileUtils.fileToString(_targetFile));
        } catch (IOException e) {
            throw new RuntimeException("File not found", e);
        }
        // Resetting lets the same object run another pass after complete().
        _minimumChangeAllowedAt = 0;
        _currentOffset = 0;
    }

    @Override
    public void complete() throws CodeModificationException {
        FileWriter writer = null;
        try {
            // FileWriter truncates the file and encodes with the platform default charset.
            writer = new FileWriter(_targetFile);
            writer.write(_codeBuffer.toString());
            // Closed here too, so a failure to flush is thrown rather than swallowed below.
            writer.close();
        } catch (IOException e) {
            throw new CodeModificationException("Crashlytics could not write to file", e);
        } finally {
            IOUtils.closeQuietly(writer);
        }
    }
}
