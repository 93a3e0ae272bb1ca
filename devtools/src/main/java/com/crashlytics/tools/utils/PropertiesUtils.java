package com.crashlytics.tools.utils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.io.IOUtils;

/**
 * Properties utilities
 */
public class PropertiesUtils {

    /**
     * Same key that StandardAndroidProjectFactory reads to locate the properties file.
     */
    public static final String OPT_PROPERTIES_PATH = "properties";
    public static final String OPT_HELP = "help";

    /**
     * Read in the file as a {@link java.util.Properties} object
     *
     * @param propertiesFile location of the properties file
     * @return properties read from the file
     * @throws IOException if the file can't be read
     */
    public static Properties read(File propertiesFile) throws IOException {
        Properties propertiesFromDisk = new Properties();


        // Reads UTF-8 instead of the ISO-8859-1 that Properties uses for byte streams; a missing
        // file surfaces as FileNotFoundException, an IOException.
        InputStreamReader in = null;
        try {
            in = new InputStreamReader(new FileInputStream(propertiesFile), "UTF-8");
            propertiesFromDisk.load(in);
        } finally {
            IOUtils.closeQuietly(in);
        }

        return propertiesFromDisk;
    }

    /**
     * Write the properties out to the file
     *
     * @param propertiesFile file to write
     * @param props          properties to write
     * @param comment        comment to place at the top of the file
     * @throws IOException if the file can't be written
     */
    public static void write(File propertiesFile, Properties props, String comment) throws IOException {
        OutputStream out = null;
        try {
            out = new BufferedOutputStream(new FileOutputStream(propertiesFile));
            props.store(out, comment);
        } finally {
            IOUtils.closeQuietly(out);
        }
    }


    /**
     * Add the given properties to the supplied file, or update them where their values differ.
     * <p/>
     *
     * @param propertiesFile      file to manage
     * @param propertiesToUpdate  properties to update
     * @param commentForPropsFile a comment to place at the head of the properties file
     * @throws IOException if we can't write out to the file
     */
    public static void injectPropertyInFile(File propertiesFile, Properties propertiesToUpdate,
                                            String commentForPropsFile)
            throws IOException {
        Properties props = null;
        try {
            props = PropertiesUtils.read(propertiesFile);
        } catch (IOException io) {
            // nothing to do
        }

        // Any read failure, including a missing file, replaces the file with an empty one before
        // merging, so unparseable content is gone even if nothing is written afterwards.
        if (props == null) {
            // delete the unreadable props file
            propertiesFile.delete();
            propertiesFile.createNewFile();
            props = new Properties();
        }
        boolean changedAny = false;
        for (Map.Entry<Object, Object> e : propertiesToUpdate.entrySet()) {
            // Only new keys or differing values count as changes; e.g. putting a=1 into a file
            // already holding a=1 changes nothing.
            if (!props.containsKey(e.getKey()) || !e.getValue().equals(props.get(e.getKey()))) {
                props.put(e.getKey(), e.getValue());
                changedAny = true;
            }
        }
        // When nothing differs the file is left untouched, including its header comment.
        if (changedAny) {
            PropertiesUtils.write(propertiesFile, props, commentForPropsFile);
        }
    }


    /**
     * Process given arguments and return them as a properties object.
     * <p/>
     * If the help argument is provided then show help will return null.
     *
     * @param mainClassName what is the main class that is being called
     * @param args          aguments from the main call
     * @param options       set of options provided for the running program
     * @return new properties object or null if help was requested
     * @throws Exception if the arguments couldn't be read for some reason
     */
    public static Properties processArgs(
            String mainClassName,
            String[] args,
            Options options
    ) throws Exception {
        // Stays null when help is requested, and null is what gets returned then.
        Properties properties = null;
        try {
            // create the parser
            CommandLineParser parser = new GnuParser();
            // parse the command line arguments
            CommandLine line = parser.parse(options, args);

            if (line.hasOption(OPT_HELP)) {
                // Show help text
                HelpFormatter formatter = new HelpFormatter();
                formatter.printHelp(mainClassName, options);
            } else {
                properties = getProperties(line);
            }

            return properties;
        } catch (Exception e) {
            // Usage is printed for any parse or read failure before the exception is rethrown
            // unchanged.
            HelpFormatter formatter = new HelpFormatter();
            formatter.printHelp(mainClassName, options);
            throw e;
        }
    }

    /**
     * Get the properties associated with the provided command line
     * <p/>
     * Flags will be assumed to be true
     *
     * @param line command line to use for identifying the properties
     * @return the assumed properties for the provided command line
     */
    private static Properties getProperties(CommandLine line) throws Exception {
        //check for a properties file :)
        Properties propertiesFromDisk = new Properties();
        File propertiesFile = null;
        // An unreadable or missing file here silently yields empty properties, leaving only the
        // command-line values.
        if (line.hasOption(OPT_PROPERTIES_PATH)) {
            propertiesFile = new File(line.getOptionValue(OPT_PROPERTIES_PATH));
            try {
                propertiesFromDisk = PropertiesUtils.read(propertiesFile);
            } catch (IOException io) {
                //fall back to empty properties
                propertiesFromDisk = new Properties();
            }
        }
        // values from the command line
        Properties optionsProperties = new Properties();

        // Keys are the short option names; options given without a value are stored as "true".
        for (Option opt : line.getOptions()) {

            if (opt.getValue() != null) {
                optionsProperties.put(opt.getOpt(), opt.getValue());
            } else {
                optionsProperties.put(opt.getOpt(), "true");
            }

        }

        //add the properties from the command line, these will override the previous properties
        propertiesFromDisk.putAll(optionsProperties);
        // Command-line values override file values with the same key.
        return propertiesFromDisk;
    }

    /**
     * Return a new string version of the properties object
     *
     * @return string representation of the properties.
     */
    public static String toString(Properties properties) {
        StringBuilder argsStr = new StringBuilder();
        for (Map.Entry<Object, Object> argEntry : properties.entrySet()) {
            // Each entry becomes "\n-key value", e.g. apiKey=abc gives "\n-apiKey abc"; order
            // follows Hashtable iteration, not insertion.
            argsStr.append("\n-" + argEntry.getKey() + " " + argEntry.getValue());
        }
        return argsStr.toString();
    }
}
