/*
 * Parses one test.log into a Log bean: the constructor accepts either the file itself or a
 * directory holding it, and loadLog reads the file once as raw bytes and again line by line in
 * UTF-8. Lines starting with a known "key: " header fill metadata fields, and every other
 * non-blank line goes to parseLogLine, which expects "<millis> <command>: <args>" and returns the
 * matching LogLine subclass. An error line opens a block: the non-blank lines after it are
 * appended to that error until a blank line. Some headers read values set by earlier headers, so
 * header order in the file matters.
 */
package io.selrito.logs;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;
import static io.selrito.logs.Utils.tokenize;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.apache.commons.io.FileUtils.readLines;
import static org.apache.commons.lang3.StringUtils.isBlank;
import static org.apache.commons.lang3.StringUtils.substringAfter;
import static org.apache.commons.lang3.StringUtils.substringBefore;

import io.selrito.logs.lines.AssertAbsentLogLine;
import io.selrito.logs.lines.AssertFalseLogLine;
import io.selrito.logs.lines.AssertPresentLogLine;
import io.selrito.logs.lines.AssertTrueLogLine;
import io.selrito.logs.lines.AttributeLogLine;
import io.selrito.logs.lines.BeginGroupLogLine;
import io.selrito.logs.lines.CallLogLine;
import io.selrito.logs.lines.ClearLogLine;
import io.selrito.logs.lines.ClickLogLine;
import io.selrito.logs.lines.DoneLogLine;
import io.selrito.logs.lines.EndGroupLogLine;
import io.selrito.logs.lines.ErrorLogLine;
import io.selrito.logs.lines.ExecuteScriptLogLine;
import io.selrito.logs.lines.ExtLogLine;
import io.selrito.logs.lines.FailureLogLine;
import io.selrito.logs.lines.GetLogLine;
import io.selrito.logs.lines.IntentLogLine;
import io.selrito.logs.lines.LogLine;
import io.selrito.logs.lines.LogLine.Type;
import io.selrito.logs.lines.MessageLogLine;
import io.selrito.logs.lines.SendKeysLogLine;
import io.selrito.logs.lines.SetLaneLogLine;
import io.selrito.logs.lines.SetMaskedVariableLogLine;
import io.selrito.logs.lines.SetVariableLogLine;
import io.selrito.logs.lines.SleepLogLine;
import io.selrito.logs.lines.StatusLogLine;
import io.selrito.logs.lines.SuccessLogLine;
import io.selrito.logs.lines.TagLogLine;
import io.selrito.logs.lines.TakeScreenshotLogLine;
import io.selrito.logs.lines.WaitForLogLine;
import io.selrito.logs.lines.WaitForNotLogLine;
import io.selrito.types.AttributeScope;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import net.avcompris.commons3.databeans.DataBeans;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.NotImplementedException;
import org.joda.time.DateTime;

public class LogLoader {

	/**
	 * Fully populated in the constructor; getLog returns this same instance on every call.
	 */
	private final Log log;

	public LogLoader(final File logDirOrFile) throws IOException {

		checkNotNull(logDirOrFile, "logDirOrFile");

		final File testLogFile;

		// A directory is resolved to its test.log child; any other path is used as given and
		// checked by loadLog.
		if (logDirOrFile.isDirectory()) {

			testLogFile = new File(logDirOrFile, "test.log");

		} else {

			testLogFile = logDirOrFile;
		}

		log = loadLog(testLogFile);
	}

	private static Log loadLog(final File testLogFile) throws IOException {

		// Rejects both a missing path and a directory, reporting the canonical path.
		if (!testLogFile.isFile()) {

			throw new FileNotFoundException("test.log should exist and be a file: " + testLogFile.getCanonicalPath());
		}

		// The bytes are stored in the bean as read, separately from the decoded lines read below.
		final byte[] bytes = FileUtils.readFileToByteArray(testLogFile);

		// Counts and the error flag are preset, so a log with no successCount, failureCount or
		// error line still reports 0, 0 and false. DataBeans supplies the implementation, and each
		// setter returns a MutableLog, which allows the chain.
		final MutableLog log = DataBeans.instantiate(MutableLog.class) //
				.setSuccessCount(0) //
				.setFailureCount(0) //
				.setInError(false) //
				.setRawBytes(bytes) //
		;

		// Non-null only inside an error block; while set, it takes the first branch of the loop.
		ErrorLogLine currentError = null;

		for (final String line : readLines(testLogFile, UTF_8)) {

			// A blank line closes any open error block and is otherwise skipped.
			if (isBlank(line)) {

				currentError = null;

				continue;
			}

			// Tested before any header, so inside an error block even a line that looks like
			// "date: ..." or a timestamped command is appended to the error text instead of being
			// parsed.
			if (currentError != null) {
				
				currentError.addLine(line);

			} else if (line.startsWith("selritoVersion: ")
					|| line.startsWith("gxVersion: ")) {

				// Both prefixes fill the same field; substringAfter keeps everything after the
				// first ": ", so a value that itself contains ": " stays whole.
				log.setSelritoVersion(substringAfter(line, ": "));

			} else if (line.startsWith("date: ")) {

				final String dateAsString = substringAfter(line, ": ");

				log.setDateAsString(dateAsString);

				// Joda's ISO parser; a malformed date throws and aborts the whole load.
				final DateTime date = DateTime.parse(dateAsString);

				log.setDate(date);

			} else if (line.startsWith("testClassName: ")) {

				log.setTestClassName(substringAfter(line, ": "));

			} else if (line.startsWith("testClassSimpleName: ")) {

				final String testClassSimpleName = substringAfter(line, ": ");

				// Requires the testClassName header earlier in the file. Example: "a.b.MyTest"
				// with simple name "MyTest" passes, but simple name "Test" fails because ".Test"
				// is not a suffix of "a.b.MyTest".
				final String testClassName = log.getTestClassName();
				
				checkState(testClassName.endsWith("." + testClassSimpleName), //
						"testClassName should end with: ." + testClassSimpleName //
								+ ", but was: " + testClassName);

				log.setTestClassSimpleName(testClassSimpleName);

			} else if (line.startsWith("testMethodName: ")) {

				log.setTestMethodName(substringAfter(line, ": "));

			} else if (line.startsWith("timeMillis: ")) {

				final String timeMillisAsString = substringAfter(line, ": ");

				final long timeMillis;

				try {

					// Parsed as a decimal long; failure is rethrown as a RuntimeException that
					// names the text.
					timeMillis = Long.parseLong(timeMillisAsString);

				} catch (final NumberFormatException e) {

					throw new RuntimeException("Unable to parse timeMillis: " + timeMillisAsString);
				}

				log.setTimeMillis(timeMillis);

			} else if (line.startsWith("suite: ")) {

				// ignore

			} else if (line.startsWith("scenario: ")
					|| line.startsWith("test: ")) {

				// "scenario" and "test" fill the same field; if both appear, the later line wins.
				log.setScenario(substringAfter(line, ": "));

			} else if (line.startsWith("successCount: ")) {

				final String successCountAsString = substringAfter(line, ": ");

				final int successCount;

				try {

					// Replaces the preset 0; a later successCount line would replace it again.
					successCount = Integer.parseInt(successCountAsString);

				} catch (final NumberFormatException e) {

					throw new RuntimeException("Unable to parse successCount: " + successCountAsString, e);
				}

				log.setSuccessCount(successCount);

			} else if (line.startsWith("failureCount: ")) {

				final String failureCountAsString = substringAfter(line, ": ");

				final int failureCount;

				try {

					failureCount = Integer.parseInt(failureCountAsString);

				} catch (final NumberFormatException e) {

					throw new RuntimeException("Unable to parse failureCount: " + failureCountAsString, e);
				}

				log.setFailureCount(failureCount);

			} else if (line.startsWith("attribute: ")) {

				// Header form with no leading timestamp, so it is stamped with the log's date,
				// which must therefore come earlier in the file. Tokens are read by position: a
				// scope name, then two strings; fewer than three tokens throws.
				final String[] tokens = tokenize(substringAfter(line, ": "));

				log.addToAttributes(new AttributeLogLine(log.getDate().getMillis(), line, //
						AttributeScope.valueOf(tokens[0]), tokens[1], tokens[2]));

			} else if (line.startsWith("tag: ")) {

				// Same as the attribute header but with two tokens; tags are stored in the
				// attributes list as well.
				final String[] tokens = tokenize(substringAfter(line, ": "));

				log.addToAttributes(new TagLogLine(log.getDate().getMillis(), line, //
						AttributeScope.valueOf(tokens[0]), tokens[1]));

			} else {

				// Anything not matched as a header must be a timestamped command line; an unknown
				// command makes parseLogLine throw, aborting the load.
				final LogLine logLine = parseLogLine(line);

				log.addToLogLines(logLine);
				
				// One error line is enough to mark the whole log as in error and open a
				// continuation block.
				if (logLine.getType() == Type.ERROR) {
					
					log.setInError(true);
					
					// The cast depends on ERROR-typed lines being built as ErrorLogLine, which the
					// "error" branch of parseLogLine does.
					currentError = (ErrorLogLine) logLine;
				}
			}
		}

		return log;
	}

	private static LogLine parseLogLine(final String line) {

		checkNotNull(line, "line");

		// Splits at the first space: "1500 sleep: 200" gives timeMillis 1500 and rawText "sleep:
		// 200". The timestamp is passed separately, so rawText never includes it.
		final String timeMillisAsString = substringBefore(line, " ");

		final long timeMillis;

		try {

			timeMillis = Long.parseLong(timeMillisAsString);

		} catch (final NumberFormatException e) {

			throw new RuntimeException("Unable to parse timeMillis: " + timeMillisAsString);
		}

		final String rawText = substringAfter(line, " ");

		// Tested before the split because "Done." carries no ": " separator.
		if ("Done.".equals(rawText)) {

			return new DoneLogLine(timeMillis, rawText);
		}

		// Without ": " the whole rawText becomes the command and args is empty, so such a line
		// only matches a command listed below; otherwise it reaches the final throw.
		final String command = substringBefore(rawText, ": ");

		final String args = substringAfter(rawText, ": ");

		if ("beginGroup".equals(command)) {

			return new BeginGroupLogLine(timeMillis, rawText, args);

		} else if ("endGroup".equals(command)) {

			return new EndGroupLogLine(timeMillis, rawText, args);

		} else if ("status".equals(command)) {

			return new StatusLogLine(timeMillis, rawText, args);

		} else if ("intent".equals(command)) {

			return new IntentLogLine(timeMillis, rawText, args);

		} else if ("setLane".equals(command)) {

			return new SetLaneLogLine(timeMillis, rawText, args);

		} else if ("get".equals(command)
				|| "goTo".equals(command)) {

			// Reached for both "get" and "goTo", which produce the same line type.
			return new GetLogLine(timeMillis, rawText, args);

		} else if ("sendKeys".equals(command)
				|| "type".equals(command)) {

			final String locator;
			final String value;

			// Quoted form. Example: args "id:q 'abc'" has its closing quote at 9, the backward
			// search from 8 finds the opening quote at 5, the locator is args[0,4) = "id:q"
			// without the separating space, and the value is "abc".
			if (line.endsWith("'")) {

				final int index = args.lastIndexOf("'", args.length() - 2);

				locator = args.substring(0, index - 1);
				value = args.substring(index + 1, args.length() - 1);

			} else if (line.endsWith(" ***")) {

				// Masked form: the last space splits off the trailing "***", so "id:pwd ***" gives
				// locator "id:pwd" and value "***".
				final int index = args.lastIndexOf(" ", args.length());

				locator = args.substring(0, index);
				value = args.substring(index + 1);

			} else {

				// Any other ending is unsupported and throws.
				throw new NotImplementedException("line: " + line);
			}

			return new SendKeysLogLine(timeMillis, rawText, LoggedBy.parse(locator), value);

		} else if ("clear".equals(command)) {

			return new ClearLogLine(timeMillis, rawText, LoggedBy.parse(args));

		} else if ("click".equals(command)) {

			return new ClickLogLine(timeMillis, rawText, LoggedBy.parse(args));

		} else if ("executeScript".equals(command)) {

			return new ExecuteScriptLogLine(timeMillis, rawText, args);

		} else if ("call".equals(command)) {

			return new CallLogLine(timeMillis, rawText, args);

		} else if ("setVariable".equals(command)) {

			final String name;
			final String value;

			// Same quoted split as sendKeys; the unquoted form splits at the first space, so
			// "count 3 4" gives name "count" and value "3 4".
			if (line.endsWith("'")) {

				final int index = args.lastIndexOf("'", args.length() - 2);

				name = args.substring(0, index - 1);
				value = args.substring(index + 1, args.length() - 1);

			} else {

				name = substringBefore(args, " ");
				value = substringAfter(args, " ");
			}

			return new SetVariableLogLine(timeMillis, rawText, name, value);

		} else if ("setMaskedVariable".equals(command)) {

			final String name;
			final String value;

			// Parsed exactly like setVariable; only the resulting line type differs.
			if (line.endsWith("'")) {

				final int index = args.lastIndexOf("'", args.length() - 2);

				name = args.substring(0, index - 1);
				value = args.substring(index + 1, args.length() - 1);

			} else {

				name = substringBefore(args, " ");
				value = substringAfter(args, " ");
			}

			return new SetMaskedVariableLogLine(timeMillis, rawText, name, value);

		} else if ("sleep".equals(command)) {

			return new SleepLogLine(timeMillis, rawText, args);

		} else if ("waitFor".equals(command)) {

			return new WaitForLogLine(timeMillis, rawText, LoggedBy.parse(args));

		} else if ("waitForNot".equals(command)) {

			return new WaitForNotLogLine(timeMillis, rawText, LoggedBy.parse(args));

		} else if ("takeScreenshot".equals(command)) {

			return new TakeScreenshotLogLine(timeMillis, rawText, args);

		} else if ("failure".equals(command)) {

			// The suffix is mandatory and must match the command, so a "failure" line ending in "
			// -> SUCCESS" throws.
			if (!args.endsWith(" -> FAILURE")) {

				throw new NotImplementedException("args: " + args);
			}

			final int end = args.lastIndexOf(" -> ");

			// The message is everything before the last " -> ", so "a -> b -> FAILURE" keeps "a ->
			// b".
			final String message = args.substring(0, end);

			return new FailureLogLine(timeMillis, rawText, message);

		} else if ("success".equals(command)) {

			if (!args.endsWith(" -> SUCCESS")) {

				throw new NotImplementedException("args: " + args);
			}

			final int end = args.lastIndexOf(" -> ");

			final String message = args.substring(0, end);

			return new SuccessLogLine(timeMillis, rawText, message);

		} else if ("message".equals(command)) {

			return new MessageLogLine(timeMillis, rawText, args);

		} else if ("assertTrue".equals(command)) {

			// success records the outcome of the check, not the asserted value; assertFalse below
			// reads the suffix the same way.
			final boolean success;

			if (args.endsWith(" -> SUCCESS")) {

				success = true;

			} else if (args.endsWith(" -> FAILURE")) {

				success = false;

			} else {

				throw new NotImplementedException("args: " + args);
			}

			final int end = args.lastIndexOf(" -> ");

			// The attribute is the last space-separated word before the arrow. Example: in "id:box
			// visible -> SUCCESS", end is 14 and the space before it is at 6, giving locator
			// "id:box" and attribute "visible".
			final int index = args.lastIndexOf(" ", end - 1);

			final String locator = args.substring(0, index);
			final String attribute = args.substring(index + 1, end);

			return new AssertTrueLogLine(timeMillis, rawText, LoggedBy.parse(locator), attribute, success);

		} else if ("assertFalse".equals(command)) {

			final boolean success;

			if (args.endsWith(" -> SUCCESS")) {

				success = true;

			} else if (args.endsWith(" -> FAILURE")) {

				success = false;

			} else {

				throw new NotImplementedException("args: " + args);
			}

			final int end = args.lastIndexOf(" -> ");

			final int index = args.lastIndexOf(" ", end - 1);

			final String locator = args.substring(0, index);
			final String attribute = args.substring(index + 1, end);

			return new AssertFalseLogLine(timeMillis, rawText, LoggedBy.parse(locator), attribute, success);

		} else if ("assertPresent".equals(command)) {

			final boolean success;

			if (args.endsWith(" -> SUCCESS")) {

				success = true;

			} else if (args.endsWith(" -> FAILURE")) {

				success = false;

			} else {

				throw new NotImplementedException("args: " + args);
			}

			final int end = args.lastIndexOf(" -> ");

			// No attribute here: the locator is everything before the last " -> ".
			final String locator = args.substring(0, end);

			return new AssertPresentLogLine(timeMillis, rawText, LoggedBy.parse(locator), success);

		} else if ("assertAbsent".equals(command)) {

			final boolean success;

			if (args.endsWith(" -> SUCCESS")) {

				success = true;

			} else if (args.endsWith(" -> FAILURE")) {

				success = false;

			} else {

				throw new NotImplementedException("args: " + args);
			}

			final int end = args.lastIndexOf(" -> ");

			final String locator = args.substring(0, end);

			return new AssertAbsentLogLine(timeMillis, rawText, LoggedBy.parse(locator), success);

		} else if ("attribute".equals(command)) {

			// Timestamped form of the attribute header; loadLog adds the result to the log lines,
			// not to the attributes list.
			final String[] tokens = tokenize(args);

			return new AttributeLogLine(timeMillis, rawText, //
					AttributeScope.valueOf(tokens[0]), tokens[1], tokens[2]);

		} else if ("tag".equals(command)) {

			final String[] tokens = tokenize(args);

			return new TagLogLine(timeMillis, rawText, //
					AttributeScope.valueOf(tokens[0]), tokens[1]);

		} else if ("ext".equals(command)) {

			// Two positional tokens, with no scope.
			final String[] tokens = tokenize(args);

			return new ExtLogLine(timeMillis, rawText, //
					tokens[0], tokens[1]);
			
		} else if ("error".equals(command)) {
			
			// Holds only the first line of the error; loadLog appends any lines that follow.
			return new ErrorLogLine(timeMillis, rawText, //
					args);
		}

		// Reached by any command not listed above.
		throw new NotImplementedException("line: " + line);
	}

	public Log getLog() {

		return log;
	}

	/**
	 * Writable view used only while loading; DataBeans implements it, and callers of getLog see
	 * the bean typed as Log.
	 */
	private interface MutableLog extends Log {

		MutableLog setSelritoVersion(String selritoVersion);

		MutableLog setDateAsString(String dateAsString);

		MutableLog setDate(DateTime date);

		MutableLog setTestClassName(String testClassName);
		
		MutableLog setTestClassSimpleName(String testClassSimpleName);

		MutableLog setTestMethodName(String testMethodName);

		MutableLog setTimeMillis(long timeMillis);

		MutableLog setScenario(String scenario);

		MutableLog setSuccessCount(int successCount);

		MutableLog setFailureCount(int failureCount);
		
		MutableLog addToAttributes(LogLine attribute);

		MutableLog addToLogLines(LogLine logLine);
		
		MutableLog setInError(boolean inError);

		MutableLog setRawBytes(byte[] rawBytes);
	}
}
