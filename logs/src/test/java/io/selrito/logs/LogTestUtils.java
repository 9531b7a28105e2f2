/*
 * Test helpers that compare parsed logs field by field with JUnit assertions and supply arguments
 * for parameterized tests from sample log files. The Log-to-ElaborateLog check asserts the fields
 * both forms share and writes the elaborate log as XML. It then converts each form into the other
 * and hands the results to the same-type comparisons, so both conversion directions are exercised.
 * The ElaborateLog comparison walks before steps, attributes, intents (recursing into groups) and
 * the done entry. The Log comparison walks attributes and log lines and relaxes raw-text equality
 * for key-typing lines.
 */
package io.selrito.logs;

import com.google.common.collect.Lists;

import io.selrito.logs.lines.LogLine;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.List;
import java.util.stream.Stream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTimeZone;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.params.provider.Arguments;

/**
 * Holds only static methods and keeps no state between calls.
 */
public abstract class LogTestUtils {

    

    /**
     * isInError must agree with whether the elaborate log carries an error. The round trips must
     * then hold: converting log must give something equal to elaborateLog, and converting
     * elaborateLog with its raw bytes must give something equal to log.
     */
    public static void assertLogEquals(Log log, ElaborateLog elaborateLog) {
        Assertions.assertEquals(log.getSelritoVersion(), elaborateLog.getSelritoVersion());
        Assertions.assertEquals(log.getTimeMillis(), elaborateLog.getTimeMillis());
        Assertions.assertEquals(log.getTestClassName(), elaborateLog.getTestClassName());
        Assertions.assertEquals(log.getTestClassSimpleName(), elaborateLog.getTestClassSimpleName());
        Assertions.assertEquals(log.getTestMethodName(), elaborateLog.getTestMethodName());
        Assertions.assertEquals(log.getTestClassName(), elaborateLog.getTestClassName());
        Assertions.assertEquals(log.getScenario(), elaborateLog.getScenario());
        Assertions.assertEquals(log.getSuccessCount(), elaborateLog.getSuccessCount());
        Assertions.assertEquals(log.getFailureCount(), elaborateLog.getFailureCount());

        Assertions.assertEquals(log.isInError(), elaborateLog.isInError());
        Assertions.assertEquals(log.isInError(), elaborateLog.getError() != null);

        // generate XML
        try {
            // Every call overwrites the same file under target. Checked exceptions are wrapped so
            // the method needs no throws clause and the test still fails with the cause attached.
            ElaborateLogUtils.generateXML(elaborateLog, new File("target", "elaborateLog.xml"));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        // simulate conversion of an elaborate log
        {
            // The converted log is passed as ref, so the isInError-versus-error consistency check
            // in the ElaborateLog comparison runs on the converted result.
            ElaborateLog convertedElaborateLog = ElaborateLogUtils.toElaborateLog(log);
            assertLogEquals(convertedElaborateLog, elaborateLog);
        }

        // simulate conversion of a log
        {
            // The original raw bytes are carried over, which matters because the Log comparison
            // asserts that both logs agree on whether their raw bytes are empty.
            Log convertedLog = ElaborateLogUtils.toSelritoOutLog(elaborateLog, elaborateLog.getRawBytes());
            assertLogEquals(log, convertedLog);
        }

    }

    /**
     * For error, before and done, null-ness is asserted to match before any fields are read. This
     * guarantees the test side is non-null whenever ref's is, so the later getter calls on test
     * cannot hit a null.
     */
    public static void assertLogEquals(ElaborateLog ref, ElaborateLog test) {

        Assertions.assertEquals(ref.getSelritoVersion(), test.getSelritoVersion());
        Assertions.assertEquals(ref.getTimeMillis(), test.getTimeMillis());
        Assertions.assertEquals(ref.getTestClassName(), test.getTestClassName());
        Assertions.assertEquals(ref.getTestClassSimpleName(), test.getTestClassSimpleName());
        Assertions.assertEquals(ref.getTestMethodName(), test.getTestMethodName());
        Assertions.assertEquals(ref.getTestClassName(), test.getTestClassName());
        Assertions.assertEquals(ref.getScenario(), test.getScenario());
        Assertions.assertEquals(ref.getSuccessCount(), test.getSuccessCount());
        Assertions.assertEquals(ref.getFailureCount(), test.getFailureCount());
        Assertions.assertEquals(ref.isInError(), test.isInError());
        // Only ref is checked for isInError matching error presence; test is tied to it through
        // the two assertions around this one.
        Assertions.assertEquals(ref.isInError(), ref.getError() != null);
        Assertions.assertEquals(ref.getError() == null, test.getError() == null);
        if (ref.getError() != null) {
            Assertions.assertEquals(ref.getError().getTimeMillis(), test.getError().getTimeMillis());
            // Tabs become four spaces and the result is trimmed, so "\tat X\n" and "    at X"
            // compare equal.
            Assertions.assertEquals(ref.getError().getTrace().replace("\t", "    ").trim(), test.getError().getTrace().replace("\t", "    ").trim());
            Assertions.assertEquals(ref.getError().getScreenshot().getTimeMillis(), test.getError().getScreenshot().getTimeMillis());
            Assertions.assertEquals(ref.getError().getScreenshot().getFileName(), test.getError().getScreenshot().getFileName());
        }

        Assertions.assertEquals(ref.getBefore() == null, test.getBefore() == null);
        if (ref.getBefore() != null) {
            assertStepsEqual(ref.getBefore().getSteps(), test.getBefore().getSteps());
        }

        // Attributes are matched by position, not by name. Scope is compared by identity, so it
        // relies on both sides holding the same instance, such as an enum constant.
        Assertions.assertEquals(ref.getAttributes().length, test.getAttributes().length);
        for (int i = 0; i < ref.getAttributes().length ; i++) {
            final ElaborateLog.Attribute refAttribute = ref.getAttributes()[i];
            final ElaborateLog.Attribute testAttribute = test.getAttributes()[i];
            Assertions.assertSame(refAttribute.getScope(), testAttribute.getScope());
            Assertions.assertEquals(refAttribute.getName(), testAttribute.getName());
            Assertions.assertEquals(refAttribute.getValue(), testAttribute.getValue());
        }

        // Intents are compared in order, and each group's nested intents are compared through
        // recursion.
        assertIntentsEqual(ref.getIntents(), test.getIntents());
        Assertions.assertEquals(ref.getDone() == null, test.getDone() == null);
        if (ref.getDone() != null) {
            Assertions.assertEquals(ref.getDone().getTimeMillis(), test.getDone().getTimeMillis());
            Assertions.assertEquals(ref.getDone().getMessage(), test.getDone().getMessage());
        }
    }

    /**
     * Step counts are asserted for every intent, but steps are compared element by element only
     * for intents that have neither a group nor a status.
     */
    private static void assertIntentsEqual(ElaborateLog.Intent[] refIntents, ElaborateLog.Intent[] testIntents) {
        Assertions.assertEquals(refIntents.length, testIntents.length);

        for (int i = 0 ; i < refIntents.length ; i++) {
            final ElaborateLog.Intent refIntent = refIntents[i];
            final ElaborateLog.Intent testIntent = testIntents[i];

            Assertions.assertEquals(refIntent.getTimeMillis(), testIntent.getTimeMillis());
            Assertions.assertEquals(refIntent.getTitle(), testIntent.getTitle());
            Assertions.assertEquals(refIntent.getSteps().length, testIntent.getSteps().length);
            // Autoboxed booleans are the cached Boolean constants, so assertSame behaves like
            // equality here.
            Assertions.assertSame(refIntent.getGroup() == null, testIntent.getGroup() == null);

            if (refIntent.getGroup() != null) {
                final ElaborateLog.Group refGroup = refIntent.getGroup();
                final ElaborateLog.Group testGroup = testIntent.getGroup();

                // Within ref itself, a group intent's title and time must equal the group's name
                // and begin time.
                Assertions.assertEquals(refIntent.getTitle(), refGroup.getName());
                Assertions.assertEquals(refIntent.getTimeMillis(), refGroup.getBeginAtMs());
                Assertions.assertEquals(refGroup.getBeginAtMs(), testGroup.getBeginAtMs());
                Assertions.assertEquals(refGroup.getEndAtMs(), testGroup.getEndAtMs());
                Assertions.assertEquals(refGroup.getName(), testGroup.getName());

                // Recursion depth follows how deeply groups nest.
                assertIntentsEqual(refGroup.getIntents(), testGroup.getIntents());


            } else if (refIntent.getStatus() != null) {
                final ElaborateLog.Status refStatus = refIntent.getStatus();
                final ElaborateLog.Status testStatus = testIntent.getStatus();
                // A status intent's title must equal its status label.
                Assertions.assertEquals(refIntent.getTitle(), refStatus.getLabel());
                Assertions.assertEquals(refStatus.getLabel(), testStatus.getLabel());

            } else {
                // regular steps

                assertStepsEqual(refIntent.getSteps(), testIntent.getSteps());
            }
        }
    }

    /**
     * Steps are paired by index; any reordering fails even if the same steps appear on both sides.
     */
    private static void assertStepsEqual(ElaborateLog.Step[] refSteps, ElaborateLog.Step[] testSteps) {
        Assertions.assertEquals(refSteps.length, testSteps.length);
        for (int j = 0; j < refSteps.length ; j++) {
            final ElaborateLog.Step refStep = refSteps[j];
            final ElaborateLog.Step testStep = testSteps[j];

            Assertions.assertEquals(refStep.getNamespace(), testStep.getNamespace());
            Assertions.assertEquals(refStep.getFileName(), testStep.getFileName());
            Assertions.assertEquals(refStep.getLabel(), testStep.getLabel());

            // Null-ness of the locator must match first, which protects the test-side getters on
            // the next lines.
            Assertions.assertEquals(refStep.getLocator() == null, testStep.getLocator() == null);
            if (refStep.getLocator() != null) {
                Assertions.assertSame(refStep.getLocator().getType(), testStep.getLocator().getType());
                Assertions.assertEquals(refStep.getLocator().getValue(), testStep.getLocator().getValue());
            }

            Assertions.assertEquals(refStep.getMessage(), testStep.getMessage());
            Assertions.assertEquals(refStep.getName(), testStep.getName());
            // Result type, scope and step type are compared by identity, like the locator type.
            Assertions.assertSame(refStep.getResultType(), testStep.getResultType());
            Assertions.assertEquals(refStep.getSeconds(), testStep.getSeconds());
            Assertions.assertSame(refStep.getScope(), testStep.getScope());
            Assertions.assertEquals(refStep.getTimeMillis(), testStep.getTimeMillis());
            Assertions.assertEquals(refStep.getScript(), testStep.getScript());
            Assertions.assertSame(refStep.getType(), testStep.getType());
            Assertions.assertEquals(refStep.getUrl(), testStep.getUrl());
            Assertions.assertEquals(refStep.getValue(), testStep.getValue());
        }
    }

    /**
     * Two sources: every directory below selrito_out_samples holding a "test.log" yields (directory
     * name, directory), and every "test-*.log" in log_samples yields (timeMillis read from the
     * file, file).
     */
    public static Stream<Arguments> logFiles() throws IOException {
        // Arguments from the nested sample directories come first, then the log_samples files.
        // Order within each group follows File.listFiles, which does not promise any ordering.
        final List<Arguments> arguments = Lists.newArrayList();

        scanLogFiles(new File("src/test/selrito_out_samples"), arguments);

        for (File logFile : new File("src/test/log_samples").listFiles(file -> file.getName().startsWith("test-") && file.getName().endsWith(".log"))) {
            final String timeMillis = extractTimeMillis(logFile);
            arguments.add(Arguments.of(timeMillis, logFile));
        }
        return arguments.stream();
    }

    /**
     * Depth-first walk. A directory containing test.log adds (its name, the directory itself), not
     * the file, and the walk still descends into its subdirectories. For example,
     * samples/a/test.log yields ("a", samples/a).
     */
    private static void scanLogFiles(File dir, Collection<Arguments> arguments) throws IOException {
        for (File file : dir.listFiles()) {
            if (file.isFile() && file.getName().equals("test.log")) {
                arguments.add(Arguments.of(dir.getName(), dir));
            } else if (file.isDirectory()) {
                scanLogFiles(file, arguments);
            }
        }
    }

    /**
     * The first line starting with "timeMillis: " wins, and the value is kept as text after the
     * first ": ". For example, "timeMillis: 1234" gives "1234". A file without such a line aborts
     * the whole argument list.
     */
    private static String extractTimeMillis(File logFile) throws IOException {
        for (String line : FileUtils.readLines(logFile, StandardCharsets.UTF_8)) {
            if (line.startsWith("timeMillis: ")) {
                return StringUtils.substringAfter(line, ": ");
            }
        }
        throw new IllegalStateException("Cannot find line: \"timeMillis: xxx\"");
    }



    /**
     * Compares two Log instances in the same way the ElaborateLog overload compares elaborate
     * logs.
     */
    public static void assertLogEquals(Log ref, Log test) {

        Assertions.assertEquals(ref.getSelritoVersion(), test.getSelritoVersion());
        Assertions.assertEquals(ref.getTimeMillis(), test.getTimeMillis());
        Assertions.assertEquals(ref.getTestClassName(), test.getTestClassName());
        Assertions.assertEquals(ref.getTestClassSimpleName(), test.getTestClassSimpleName());
        Assertions.assertEquals(ref.getTestMethodName(), test.getTestMethodName());
        Assertions.assertEquals(ref.getTestClassName(), test.getTestClassName());
        Assertions.assertEquals(ref.getScenario(), test.getScenario());
        Assertions.assertEquals(ref.getSuccessCount(), test.getSuccessCount());
        Assertions.assertEquals(ref.getFailureCount(), test.getFailureCount());

        Assertions.assertEquals(ref.isInError(), test.isInError());

        // Only the emptiness of the raw bytes is compared, not their contents.
        Assertions.assertEquals(ref.getRawBytes().length == 0, test.getRawBytes().length == 0);
        // Date-string presence must match. Dates are compared only when both parse, after both are
        // converted to UTC, so the same instant expressed in different zones counts as equal.
        Assertions.assertEquals(ref.getDateAsString() == null, test.getDateAsString() == null);
        if (ref.getDate() != null && test.getDate() != null) {
            Assertions.assertEquals(ref.getDate().withZone(DateTimeZone.UTC), test.getDate().withZone(DateTimeZone.UTC));
        }

        Assertions.assertEquals(ref.getSuccessCount(), test.getSuccessCount());
        Assertions.assertEquals(ref.getFailureCount(), test.getFailureCount());

        Assertions.assertEquals(ref.getAttributes().length, test.getAttributes().length);
        // Both lengths are asserted before the loops, so indexing into test's arrays stays in
        // bounds.
        Assertions.assertEquals(ref.getLogLines().length, test.getLogLines().length);

        for (int i = 0; i < ref.getAttributes().length ; i++) {
            assertLogLineEquals(ref.getAttributes()[i], test.getAttributes()[i]);
        }

        for (int i = 0; i < ref.getLogLines().length ; i++) {
            assertLogLineEquals(ref.getLogLines()[i], test.getLogLines()[i]);
        }
    }

    private static void assertLogLineEquals(LogLine ref, LogLine test) {
        // Lines must have the same type constant and the same concrete class.
        Assertions.assertSame(ref.getType(), test.getType());
        Assertions.assertEquals(ref.getClass(), test.getClass());
        Assertions.assertEquals(ref.getTimeMillis(), test.getTimeMillis());
        // ref's type alone decides which raw-text relaxation applies.
        assertRawTextEquals(ref.getType(), ref.getRawText(), test.getRawText());
    }

    private static void assertRawTextEquals(LogLine.Type type, String ref, String test) {

        // A ref line beginning "type:" may match a test line beginning "sendKeys:". Only the text
        // after the first colon is compared, with quotes stripped, and ref is used as the failure
        // message. For example, type:'abc' and sendKeys:"abc" both reduce to abc.
        if (ref.startsWith("type:") && test.startsWith("sendKeys:")) {
            Assertions.assertEquals(
                    StringUtils.substringAfter(ref, ":").replace("'", "").replace("\"", ""),
                    StringUtils.substringAfter(test, ":").replace("'", "").replace("\"", ""),
                    ref);

        } else if (type == LogLine.Type.SEND_KEYS) {
            // SEND_KEYS lines compare their full text with every single and double quote removed.
            Assertions.assertEquals(ref.replace("'", "").replace("\"", ""), test.replace("'", "").replace("\"", ""));

        } else {
            // Every other line type must match exactly.
            Assertions.assertEquals(ref, test);
        }
    }

}
