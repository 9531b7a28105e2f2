/*
 * Checks ElaborateLogUtils on four jobs: nesting flat logs into intents and groups, saving and
 * reloading XML, flattening back to lines, and rejecting logs it cannot nest. Inline cases are
 * written to a temp test.log so they take the same LogLoader path as the real sample files.
 */
package io.selrito.logs;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import io.selrito.logs.ElaborateLog.Group;
import io.selrito.logs.ElaborateLog.Intent;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.NotImplementedException;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.MethodSource;

public class ElaborateLogUtilsTest {

	@TempDir
	File tempDir;

	/**
	 * Each call overwrites the same test.log in the per-test temp folder, so one test can build
	 * several logs in turn.
	 */
	private ElaborateLog toElaborateLog(final String text) throws IOException {

		final File file = new File(tempDir, "test.log");

		FileUtils.writeStringToFile(file, text, UTF_8);

		return ElaborateLogUtils.toElaborateLog(new LogLoader(file).getLog());
	}

	@ParameterizedTest
	@MethodSource("io.selrito.logs.LogTestUtils#logFiles")
	public void convertsAndSavesAsXML(final String name, final File logFile) throws Exception {

		final Log log = new LogLoader(logFile).getLog();

		final ElaborateLog elaborateLog = ElaborateLogUtils.toElaborateLog(log);

		// The converted log must match the flat one under LogTestUtils.assertLogEquals, and the
		// reloaded XML copy must then match the converted one.
		LogTestUtils.assertLogEquals(log, elaborateLog);

		final File xmlFile = new File(tempDir, name + ".xml");

		ElaborateLogUtils.generateXML(elaborateLog, xmlFile);

		LogTestUtils.assertLogEquals(elaborateLog, ElaborateLogUtils.loadFromXML(xmlFile));
	}

	@Test
	public void nestsGroupsAndTakesTheErrorScreenshot() throws Exception {

		// Outer never ends and Inner ends at 140. The error at 160 is followed by a blank line and
		// then its screenshot.
		final ElaborateLog log = toElaborateLog("100 beginGroup: Outer\n"
				+ "110 intent: First\n"
				+ "120 beginGroup: Inner\n"
				+ "130 intent: Second\n"
				+ "140 endGroup: Inner\n"
				+ "150 intent: Third\n"
				+ "160 error: boom\n"
				+ "\n"
				+ "170 takeScreenshot: error.png\n");

		// Only Outer sits at top level, wrapped as a single intent; Inner becomes the second of
		// Outer's three intents.
		assertEquals(1, log.getIntents().length);

		final Group outer = log.getIntents()[0].getGroup();

		assertNull(outer.getEndAtMs());

		final Intent[] outerIntents = outer.getIntents();

		assertEquals(3, outerIntents.length);
		assertEquals("First", outerIntents[0].getTitle());
		assertEquals(140L, outerIntents[1].getGroup().getEndAtMs());
		assertEquals("Second", outerIntents[1].getGroup().getIntents()[0].getTitle());
		assertEquals("Third", outerIntents[2].getTitle());

		// The error does not become a step of Third; the screenshot at 170 attaches to the error
		// instead.
		assertEquals(0, outerIntents[2].getSteps().length);
		assertEquals(170L, log.getError().getScreenshot().getTimeMillis());
		assertEquals("error.png", log.getError().getScreenshot().getFileName());
	}

	@Test
	public void keepsAnErrorThatComesBeforeAnyIntent() throws Exception {

		// An error with no intent before it still keeps its screenshot.
		assertEquals("e.png", toElaborateLog("100 error: boom\n"
				+ "\n"
				+ "110 takeScreenshot: e.png\n").getError().getScreenshot().getFileName());

		final ElaborateLog log = toElaborateLog("100 call: setUp\n"
				+ "110 error: boom\n"
				+ "\n"
				+ "120 Done.\n");

		assertEquals(120L, log.getDone().getTimeMillis());

		final File xmlFile = new File(tempDir, "log.xml");

		ElaborateLogUtils.generateXML(log, xmlFile);

		final ElaborateLog loaded = ElaborateLogUtils.loadFromXML(xmlFile);

		// This error has no screenshot, so it reloads from XML as null. Flattening gives back the
		// call, error and Done lines, three in all.
		assertNull(loaded.getError().getScreenshot());
		assertEquals("boom", loaded.getError().getTrace());
		assertEquals(3, ElaborateLogUtils.toSelritoOutLog(loaded, loaded.getRawBytes()).getLogLines().length);
	}

	@Test
	public void flattensAnAttributeWithoutValue() throws Exception {

		final File xmlFile = new File(tempDir, "log.xml");

		FileUtils.writeStringToFile(xmlFile, "<log timeMillis=\"100\"><attribute scope=\"RUN\" name=\"note\"/></log>",
				UTF_8);

		final Log log = ElaborateLogUtils.toSelritoOutLog(ElaborateLogUtils.loadFromXML(xmlFile), new byte[0]);

		// An attribute without a value flattens to its scope and quoted name only.
		assertEquals("attribute: RUN \"note\"", log.getAttributes()[0].getRawText());
	}

	@Test
	public void rejectsWhatItCannotNest() {

		// An endGroup that names a group other than the open one throws IllegalStateException. A
		// click step with no intent open throws NotImplementedException.
		assertThrows(IllegalStateException.class, () -> toElaborateLog("100 beginGroup: A\n"
				+ "110 endGroup: B\n"));

		assertThrows(NotImplementedException.class, () -> toElaborateLog("100 call: setUp\n"
				+ "110 click: By.id: x\n"));
	}
}
