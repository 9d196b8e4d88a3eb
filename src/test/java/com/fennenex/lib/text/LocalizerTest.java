/*
 * Robolectric tests that store a language in AppSettings2, load its table through Localizer, and
 * then check plain lookups and formatting with one and two parameters. They also check the
 * fallback for ids that the loaded table lacks.
 */
package com.fennenex.lib.text;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.fennenex.lib.AppSettings2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LocalizerTest {

	/**
	 * The language setting is written before loadLanguage so that the table for that language is
	 * the one read.
	 */
	private static Localizer load(String language) {
		Context context = RuntimeEnvironment.getApplication();
		AppSettings2.getInstance(context).setLanguage(language);
		Localizer localizer = Localizer.getInstance(context);
		localizer.loadLanguage(context);
		return localizer;
	}

	@Test
	public void englishTableLoadsAndFormatsParameters() {
		Context context = RuntimeEnvironment.getApplication();
		Localizer localizer = load("en");
		assertEquals("Statistics", localizer.getText(context, "28"));
		// each line of the table ends in CRLF; one bare LF merges two keys
		assertEquals("Std. deviation", localizer.getText(context, "163"));
		assertEquals("Minimum", localizer.getText(context, "164"));
		// formatTwo fills both parameters, here the bounds 1 and 10, into text 5169.
		assertEquals("The value must be between 1 and 10.", localizer.formatTwo(context, "5169", "1", "10"));
		assertEquals("No new values since 05.03.2024.", localizer.formatOne(context, "5312", "05.03.2024"));
		// text 1154 carries the quoted name shown as the settings row
		assertEquals("Screen reader", localizer.getQuotedName(context));
	}

	@Test
	public void missingIdFallsBackToEnglish() {
		Context context = RuntimeEnvironment.getApplication();
		Localizer localizer = load("de");
		assertEquals("Tagebuch", localizer.getText(context, "5083"));
		// With German loaded, 5083 comes from the German table, while 26 falls back to the English
		// text.
		assertEquals("Profile", localizer.getText(context, "26"));
		// An id found in neither table yields the fixed "No text found".
		assertEquals("No text found", localizer.getText(context, "99999"));
	}
}
