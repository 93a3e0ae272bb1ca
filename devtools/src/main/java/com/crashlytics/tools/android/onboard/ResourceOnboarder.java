/*
 * Proposes one insertion into an Android layout XML file: a login button snippet placed at the end
 * position that an element finder reports for the RelativeLayout element. getCodeChanges works on
 * the project's real resource from the ResourceProvider and opens separate streams for
 * line-separator detection, for the XML element search and for offset conversion, since each read
 * consumes its stream. getCodeChangeDirections builds the same kind of change against a bundled
 * example layout, finding the spot by plain text search instead of parsing. Every failure in the
 * real-file path is rethrown as an OnboardException.
 */
package com.crashlytics.tools.android.onboard;

import org.apache.commons.io.IOUtils;
import com.crashlytics.tools.android.DeveloperTools;
import com.crashlytics.tools.android.project.ResourceProvider;
import com.crashlytics.tools.utils.FileUtils;
import com.crashlytics.tools.utils.xml.ElementOffsetFinder;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.stream.XMLStreamException;

import org.xml.sax.Locator;
import org.xml.sax.SAXException;

/**
 * Knows how to generate code to modify the layout file (activity_main.xml)
 */
public class ResourceOnboarder extends EmptyOnboarder {
	
	/**
	 * Element searched for in the layout; its end locator decides where the button text goes.
	 */
	private static final String LAYOUT_NODE = "RelativeLayout";
	private final ResourceProvider _resourceProvider;

	public ResourceOnboarder(ResourceProvider resourceProvider) {
		_resourceProvider = resourceProvider;
	}
	
	@Override
	public List<CodeChange> getCodeChanges() throws OnboardException {
		// Gets exactly one insertion before it is wrapped in a single CodeChange for the layout
		// file.
		List<CodeChange.BlockChange> changes = new LinkedList<>();

		InputStream xmlStream = null;
		try {
			File activityFile = _resourceProvider.getResourceFile();
			Code activityCode = _resourceProvider.getResourceCode();
			xmlStream = _resourceProvider.getResourceStream();
			// Read from its own fresh stream so that xmlStream stays unread for the parser, and so
			// the inserted lines use the file's own separator.
			String lineSep = getLineSeparator(_resourceProvider.getResourceStream());
			
			ElementOffsetFinder layoutOffset = ElementOffsetFinder
					.getElementOffset(xmlStream, LAYOUT_NODE);

			InputStream loginButtonStream = null;
			try {
				// A new stream is needed because the parser has already consumed xmlStream, and
				// the SAX locator gives only line and column, which must be turned into a
				// character offset by reading the text again.
				loginButtonStream = _resourceProvider.getResourceStream();
				
				// The leading separator makes the button start on a new line.
				String loginButton = lineSep + createLoginButton(lineSep);
				Locator layoutLocator = layoutOffset.getEndOffsetLocator();
				int loginOffset = FileUtils.locatorCharacterOffset(loginButtonStream, layoutLocator);
				changes.add(new CodeChange.Insertion(loginOffset, loginButton));
			} finally {
				IOUtils.closeQuietly(loginButtonStream);
			}
			DeveloperTools.logD("Proposed Changes:\n" + changes);
			return Collections.singletonList(
					new CodeChange(activityFile.getName(), activityCode, changes));
		} catch (IOException e) {
			throw new OnboardException(
					"Crashlytics could not read the main layout file. ", e);
		} catch (SAXException e) {
			throw new OnboardException(
					"Crashlytics could not parse the main layout file.", e);
		} catch (ParserConfigurationException e) {
			throw new OnboardException(
					"Crashlytics could not configure the parser.", e);
		} catch (XMLStreamException e) {
			throw new OnboardException(
					"Crashlytics could not parse the main layout xml.", e);
		} catch (Exception e) {
			throw new OnboardException(
					"Crashlytics could not get changes for main layout.", e);
		} finally {
			// closeQuietly accepts null, which covers a failure before xmlStream was assigned.
			IOUtils.closeQuietly(xmlStream);
		}
	}

	/**
	 * Passes the separator followed by eight spaces to the factory, which uses it for the
	 * snippet's line breaks and indentation.
	 */
	private static String createLoginButton(String lineSep) {
		return TwitterAuthCodeBlockFactory.getLoginButton(lineSep + "        ");
	}

	/**
	 * Returns the bundled example layout text from the classpath, or null when loading fails; the
	 * failure is only logged so the caller can fall back.
	 */
	private String getCodeChangeDirectionContents() {
		String mainLayoutContents = null;
		InputStream mainLayoutStream = null;
		try {
			mainLayoutStream = ResourceOnboarder.class.getClassLoader()
				.getResourceAsStream("examples/activity_main.xml.txt");
			mainLayoutContents = FileUtils.streamToString(mainLayoutStream);
		} catch (Exception e) {
			DeveloperTools.logE("Could not load example manifest: " +
					"examples/activity_main.xml.txt", e);
		} finally {
			IOUtils.closeQuietly(mainLayoutStream);
		}
		return mainLayoutContents;
	}

	@Override
	public List<CodeChange> getCodeChangeDirections() {
		String mainLayoutContents = getCodeChangeDirectionContents();
		// Without the example text, a placeholder empty change for activity_main.xml is returned
		// instead of an error.
		if (mainLayoutContents == null) {
			return Collections.singletonList(CodeChange.createEmptyChange("activity_main.xml"));
		}
		String mainActivitySearchContent = "tools:context=\".MainActivity\">";
		// Offset falls one character past the closing '>' of the matched tag: a match at index 100
		// with the 30-character search string gives 100 + 30 + 1 = 131.
		int loginButtonOffset = mainLayoutContents.indexOf(mainActivitySearchContent) +
				mainActivitySearchContent.length() + 1;
		List<CodeChange.BlockChange> changes = Collections.singletonList(
				new CodeChange.Insertion(loginButtonOffset,
						createLoginButton("\n")));
		return Collections.singletonList(
				new CodeChange("activity_main.xml", new StubCode(mainLayoutContents), changes));
	}

	/**
	 * Protected so a subclass can substitute its own separator detection; the default delegates to
	 * FileUtils.
	 */
	protected String getLineSeparator(InputStream contents) {
		return FileUtils.getLineSeparator(contents);
	}
}
