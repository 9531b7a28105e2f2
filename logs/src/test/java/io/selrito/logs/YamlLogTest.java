package io.selrito.logs;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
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

	@TempDir
	File tempDir;

	private ElaborateLog load(final String text) throws IOException {

		final File file = new File(tempDir, "log.yaml");

		FileUtils.writeStringToFile(file, HEADER + text, UTF_8);

		return new YamlLogLoader(file).getLog();
	}

	@ParameterizedTest
	@MethodSource("io.selrito.logs.LogTestUtils#logFiles")
	public void savesAndLoadsYAML(final String name, final File logFile) throws Exception {

		final Log log = new LogLoader(logFile).getLog();

		final ElaborateLog elaborateLog = ElaborateLogUtils.toElaborateLog(log);

		final File yamlFile = new File(tempDir, name + ".yaml");

		YamlLogDumper.generateYAML(elaborateLog, yamlFile);

		final ElaborateLog loaded = new YamlLogLoader(yamlFile).getLog();

		LogTestUtils.assertLogEquals(elaborateLog, loaded);

		assertEquals(log.getDateAsString(), loaded.getDateAsString());
	}

	@Test
	public void checksCountsNamesAndStepTypes() throws Exception {

		final String success = "      type: success\n"
				+ "      message: \"Logged in\"\n"
				+ "      result: SUCCESS\n";

		final ElaborateLog log = load(success + "successCount: 1\n");

		assertEquals(1, log.getSuccessCount());
		assertEquals("LoginTest", log.getTestClassSimpleName());

		assertThrows(IllegalStateException.class, () -> load(success + "successCount: 2\n"));

		assertThrows(NotImplementedException.class, () -> load("      type: hover\n"));

		for (final StepType type : StepType.values()) {

			assertEquals(type, StepTypes.toStepType(StepTypes.serialize(type)));
		}
	}
}
