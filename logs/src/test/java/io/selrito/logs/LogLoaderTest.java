/*
 * Checks LogLoader on a sample run folder, on inline logs in older key forms it still accepts, and
 * on input it rejects. The sample test covers header parsing, counts, quoting, masking and
 * multi-line error traces; the inline logs are written to a temp test.log first.
 */
package io.selrito.logs;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.selrito.logs.LoggedBy.LoggedById;
import io.selrito.logs.lines.AssertFalseLogLine;
import io.selrito.logs.lines.AssertTrueLogLine;
import io.selrito.logs.lines.ErrorLogLine;
import io.selrito.logs.lines.GetLogLine;
import io.selrito.logs.lines.LogLine;
import io.selrito.logs.lines.SendKeysLogLine;
import io.selrito.logs.lines.SetLaneLogLine;
import io.selrito.logs.lines.SetVariableLogLine;
import io.selrito.logs.lines.TagLogLine;
import io.selrito.types.AttributeScope;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.NotImplementedException;
import org.joda.time.DateTime;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class LogLoaderTest {

	/**
	 * A run folder named by its start time that holds a test.log.
	 */
	private static final File RUN_DIR = new File("src/test/selrito_out_samples/LoginTest/testLogin/1772442900000");

	@TempDir
	File tempDir;

	private Log load(final String text) throws IOException {

		final File file = new File(tempDir, "test.log");

		FileUtils.writeStringToFile(file, text, UTF_8);

		return new LogLoader(file).getLog();
	}

	@Test
	public void loadsARunAsFileAndAsFolder() throws Exception {

		final Log log = new LogLoader(RUN_DIR).getLog();

		// Loading the folder and loading its test.log directly must give equal logs.
		LogTestUtils.assertLogEquals(new LogLoader(new File(RUN_DIR, "test.log")).getLog(), log);

		assertEquals("1.4.2", log.getSelritoVersion());
		assertEquals(DateTime.parse("2026-03-02T09:15:00.000Z"), log.getDate());
		assertEquals("com.example.shop.LoginTest", log.getTestClassName());
		assertEquals("LoginTest", log.getTestClassSimpleName());
		assertEquals("testLogin", log.getTestMethodName());
		// timeMillis equals the number the run folder is named by.
		assertEquals(1772442900000L, log.getTimeMillis());
		assertEquals("Log in with a valid account", log.getScenario());
		// Three successes and one failure are counted, and the run is marked as in error.
		assertEquals(3, log.getSuccessCount());
		assertEquals(1, log.getFailureCount());
		assertTrue(log.isInError());
		assertTrue(log.getRawBytes().length > 0);

		assertEquals(2, log.getAttributes().length);
		// A header attribute has no timestamp of its own and carries the run's timeMillis; its raw
		// text keeps the quotes.
		assertEquals(1772442900000L, log.getAttributes()[0].getTimeMillis());
		assertEquals("attribute: RUN \"browser\" \"chromium\"", log.getAttributes()[0].getRawText());

		final LogLine[] lines = log.getLogLines();

		// Header lines are not among the 29 log lines, and the first log line comes 100 ms after
		// the run's start.
		assertEquals(29, lines.length);
		assertEquals(LogLine.Type.CALL, lines[0].getType());
		assertEquals(1772442900100L, lines[0].getTimeMillis());

		final SendKeysLogLine quoted = (SendKeysLogLine) lines[9];
		assertEquals("user", ((LoggedById) quoted.getLocator()).id);
		assertEquals("alice", quoted.getValue());

		// A masked value comes back as the "***" that was logged.
		final SendKeysLogLine masked = (SendKeysLogLine) lines[10];
		assertEquals("password", ((LoggedById) masked.getLocator()).id);
		assertEquals("***", masked.getValue());

		// The error's raw text is its first line only, while the trace joins the continuation
		// lines with newlines.
		final ErrorLogLine error = (ErrorLogLine) lines[26];
		assertEquals("error: java.lang.AssertionError: Welcome banner shown", error.getRawText());
		assertEquals("java.lang.AssertionError: Welcome banner shown\n"
				+ "\tat com.example.shop.LoginTest.testLogin(LoginTest.java:42)\n"
				+ "\tat java.base/java.lang.Thread.run(Thread.java:840)", error.getTrace());
		// The screenshot and Done close the log as its last two lines.
		assertEquals(LogLine.Type.TAKE_SCREENSHOT, lines[27].getType());
		assertEquals(LogLine.Type.DONE, lines[28].getType());
	}

	@Test
	public void readsTheFormsOnlyTheLoaderKnows() throws Exception {

		// gxVersion is read as the version and test as the scenario, and suite is skipped. goTo
		// and type become Get and SendKeys lines, and single quotes group a value that contains
		// spaces.
		final Log log = load("gxVersion: 0.9.1\n"
				+ "date: 2026-03-02T09:15:00.000Z\n"
				+ "test: Old scenario\n"
				+ "suite: Ignored\n"
				+ "tag: RUN \"smoke\"\n"
				+ "100 goTo: http://localhost/\n"
				+ "101 type: By.id: q 'a b'\n"
				+ "102 assertTrue: By.id: box checked -> SUCCESS\n"
				+ "103 assertFalse: By.id: box disabled -> FAILURE\n"
				+ "104 setLane: lane-2\n"
				+ "105 setVariable: greeting 'hello world'\n");

		assertEquals("0.9.1", log.getSelritoVersion());
		assertEquals("Old scenario", log.getScenario());

		final TagLogLine tag = (TagLogLine) log.getAttributes()[0];
		assertEquals(AttributeScope.RUN, tag.getScope());
		assertEquals("smoke", tag.getName());
		// A header tag has no timestamp, so it takes the date header's millis.
		assertEquals(log.getDate().getMillis(), tag.getTimeMillis());

		final LogLine[] lines = log.getLogLines();

		assertEquals("http://localhost/", ((GetLogLine) lines[0]).getUrl());

		final SendKeysLogLine type = (SendKeysLogLine) lines[1];
		assertEquals("q", ((LoggedById) type.getLocator()).id);
		assertEquals("a b", type.getValue());

		final AssertTrueLogLine assertTrue = (AssertTrueLogLine) lines[2];
		assertEquals("box", ((LoggedById) assertTrue.getLocator()).id);
		assertEquals("checked", assertTrue.getAttribute());
		// The word after -> gives the outcome: SUCCESS means true and FAILURE means false.
		assertTrue(assertTrue.isSuccess());

		final AssertFalseLogLine assertFalse = (AssertFalseLogLine) lines[3];
		assertEquals("disabled", assertFalse.getAttribute());
		assertFalse(assertFalse.isSuccess());

		assertEquals("lane-2", ((SetLaneLogLine) lines[4]).getLane());

		final SetVariableLogLine setVariable = (SetVariableLogLine) lines[5];
		assertEquals("greeting", setVariable.getName());
		assertEquals("hello world", setVariable.getValue());
	}

	@Test
	public void rejectsWhatItCannotRead() {

		// A missing file fails in the constructor already.
		assertThrows(FileNotFoundException.class, () -> new LogLoader(new File(tempDir, "missing.log")));

		// An unknown verb such as hover throws NotImplementedException.
		assertThrows(NotImplementedException.class, () -> load("100 hover: By.id: menu\n"));

		final RuntimeException e = assertThrows(RuntimeException.class, () -> load("noon intent: Start\n"));
		// A timestamp that is not a number fails with this exact message.
		assertEquals("Unable to parse timeMillis: noon", e.getMessage());

		// A simple name that does not match the class name is rejected with IllegalStateException.
		assertThrows(IllegalStateException.class, () -> load("testClassName: a.b.FooTest\n"
				+ "testClassSimpleName: BarTest\n"));
	}
}
