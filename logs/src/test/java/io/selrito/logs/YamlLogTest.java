/*
 * Checks that logs survive the trip to YAML and back, and that the YAML loader enforces its own
 * rules. Each test writes its files under tempDir. Real log files from LogTestUtils are read as
 * text logs, turned into ElaborateLogs, dumped with YamlLogDumper and loaded again with
 * YamlLogLoader, then compared. Hand-written logs check that free text keeps its colons, hashes,
 * quotes and backslashes. Short YAML fragments check the success count, an unknown step type and
 * the StepTypes mapping.
 */
package io.selrito.logs;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import io.selrito.types.StepType;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.NotImplementedException;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.MethodSource;

public class YamlLogTest {

	/**
	 * The prefix stops inside the first step of the first intent. Text appended by load must
	 * therefore go on with that step's keys, indented by six spaces, or start top-level keys at
	 * column zero. It has no testClassSimpleName, so the test at 130 depends on the loader
	 * deriving "LoginTest" from testClassName.
	 */
	private static final String HEADER = "selritoVersion: 1.4.2\n"
			+ "date: 2026-03-02T09:15:00.000Z\n"
			+ "testClassName: com.example.shop.LoginTest\n"
			+ "testMethodName: testLogin\n"
			+ "timeMillis: 1772442900000\n"
			+ "intents:\n"
			+ "  - timeMillis: 1772442900100\n"
			+ "    title: \"Log in\"\n"
			+ "    steps:\n"
			+ "    - timeMillis: 1772442900200\n";

	/**
	 * JUnit gives each test method a fresh directory, so the fixed names log.yaml and log.xml
	 * never clash between tests.
	 */
	@TempDir
	File tempDir;

	/**
	 * Overwrites log.yaml with HEADER plus text and parses it, so any exception from the loader
	 * reaches the caller.
	 */
	private ElaborateLog load(final String text) throws IOException {

		final File file = new File(tempDir, "log.yaml");

		FileUtils.writeStringToFile(file, HEADER + text, UTF_8);

		return new YamlLogLoader(file).getLog();
	}

	/**
	 * Each case is a (name, file) pair. The text log is converted, dumped to name.yaml and loaded
	 * back.
	 */
	@ParameterizedTest
	@MethodSource("io.selrito.logs.LogTestUtils#logFiles")
	public void savesAndLoadsYAML(final String name, final File logFile) throws Exception {

		final Log log = new LogLoader(logFile).getLog();

		final ElaborateLog elaborateLog = ElaborateLogUtils.toElaborateLog(log);

		final File yamlFile = new File(tempDir, name + ".yaml");

		YamlLogDumper.generateYAML(elaborateLog, yamlFile);

		final ElaborateLog loaded = new YamlLogLoader(yamlFile).getLog();

		LogTestUtils.assertLogEquals(elaborateLog, loaded);

		// The date is compared as text with the source Log, so the loaded log must give back the
		// same string form.
		assertEquals(log.getDateAsString(), loaded.getDateAsString());
	}

	@Test
	public void quotesFreeText() throws Exception {

		final File logFile = new File(tempDir, "test.log");

		// The values hold ": ", " #", quotes and a backslash, which would break plain YAML
		// scalars, so the dumper has to quote or escape them. In the attribute line the text log's
		// \" becomes a plain quote, which gives the value checked at 92.
		FileUtils.writeStringToFile(logFile, "selritoVersion: 2.0\n"
				+ "date: 2026-03-02T09:15:00.000Z\n"
				+ "testClassName: com.example.shop.LoginTest\n"
				+ "testClassSimpleName: LoginTest\n"
				+ "testMethodName: testLogin\n"
				+ "timeMillis: 1772442900000\n"
				+ "scenario: Log in: #1\n"
				+ "attribute: RUN \"note: #1\" \"a: b \\\"c\\\" 'd'\"\n"
				+ "1772442900100 beginGroup: Form: #1\n"
				+ "1772442900200 intent: Check\n"
				+ "1772442900300 executeScript: return /\\d+/.test(document.title);\n"
				+ "1772442900400 endGroup: Form: #1\n"
				+ "1772442900500 status: Checked: #1\n"
				+ "1772442900600 error: boom\n"
				+ "\n"
				+ "1772442900700 Done.\n", UTF_8);

		final ElaborateLog loaded = toYamlAndBack(ElaborateLogUtils.toElaborateLog(new LogLoader(logFile).getLog()));

		assertEquals("2.0", loaded.getSelritoVersion());
		assertEquals("Log in: #1", loaded.getScenario());
		assertEquals("note: #1", loaded.getAttributes()[0].getName());
		assertEquals("a: b \"c\" 'd'", loaded.getAttributes()[0].getValue());
		// The beginGroup and endGroup lines make intents[0] a group whose nested intent "Check"
		// holds the script step. The status after endGroup belongs to intents[1].
		assertEquals("Form: #1", loaded.getIntents()[0].getGroup().getName());
		assertEquals("return /\\d+/.test(document.title);",
				loaded.getIntents()[0].getGroup().getIntents()[0].getSteps()[0].getScript());
		assertEquals("Checked: #1", loaded.getIntents()[1].getStatus().getLabel());
		// The error line names no screenshot, so the screenshot must come back as null rather than
		// empty text.
		assertNull(loaded.getError().getScreenshot());

		final File xmlFile = new File(tempDir, "log.xml");

		// A second source, XML, with an attribute that has no value and a done message containing
		// ": #1".
		FileUtils.writeStringToFile(xmlFile, "<log selritoVersion=\"1.4.2\" date=\"2026-03-02T09:15:00.000Z\""
				+ " timeMillis=\"1772442900000\" testClassName=\"a.B\" testClassSimpleName=\"B\" testMethodName=\"m\">"
				+ "<attribute scope=\"RUN\" name=\"note\"/><done timeMillis=\"1772442900100\" message=\"Done: #1\"/></log>",
				UTF_8);

		final ElaborateLog fromXML = ElaborateLogUtils.loadFromXML(xmlFile);

		LogTestUtils.assertLogEquals(fromXML, toYamlAndBack(fromXML));
	}

	/**
	 * Reuses log.yaml, so it overwrites whatever load or an earlier call wrote there.
	 */
	private ElaborateLog toYamlAndBack(final ElaborateLog log) throws IOException {

		final File yamlFile = new File(tempDir, "log.yaml");

		YamlLogDumper.generateYAML(log, yamlFile);

		return new YamlLogLoader(yamlFile).getLog();
	}

	@Test
	public void checksCountsNamesAndStepTypes() throws Exception {

		final String success = "      type: success\n"
				+ "      message: \"Logged in\"\n"
				+ "      result: SUCCESS\n";

		final ElaborateLog log = load(success + "successCount: 1\n");

		assertEquals(1, log.getSuccessCount());
		assertEquals("LoginTest", log.getTestClassSimpleName());

		// Declares two successes when there is one success step, so the loader must reject the
		// count.
		assertThrows(IllegalStateException.class, () -> load(success + "successCount: 2\n"));

		// A step type the loader does not handle must fail with NotImplementedException, not be
		// skipped.
		assertThrows(NotImplementedException.class, () -> load("      type: hover\n"));

		// Every StepType must come back from its serialized form unchanged.
		for (final StepType type : StepType.values()) {

			assertEquals(type, StepTypes.toStepType(StepTypes.serialize(type)));
		}
	}
}
