/*
 * Writes an ElaborateLog as YAML text. The public generateYAML opens the target file as UTF-8 and
 * hands a PrintWriter to the private overload, which prints the header, attributes, before steps,
 * intents, error, counts and done block in that fixed order. Steps and intents go through
 * dumpSteps and the recursive dumpIntents, which pass down an indent string that grows with each
 * level. The dumpIfNotNull overloads leave out absent optional fields and quote text through
 * escape.
 */
package io.selrito.logs;

import com.google.common.base.Charsets;
import com.google.common.base.Preconditions;

import io.selrito.types.AttributeScope;
import io.selrito.types.LocatorType;
import io.selrito.types.ResultType;
import io.selrito.types.StepType;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Writer;

import javax.annotation.Nullable;

import org.apache.commons.lang3.NotImplementedException;
import org.apache.commons.lang3.StringUtils;

public class YamlLogDumper {
	/**
	 * A null file is rejected up front with NullPointerException, while the log is not checked
	 * here and is first dereferenced in the private overload.
	 */
	public static void generateYAML(final ElaborateLog log, final File yamlOutFile) throws IOException {
		Preconditions.checkNotNull(yamlOutFile, "yamlOutFile");

		// The three streams close in reverse order when the block ends, which flushes the buffered
		// text, and opening creates or truncates the file. PrintWriter does not throw IOException
		// on writes, so a failure while printing shows only through its checkError.
		try (OutputStream os = new FileOutputStream(yamlOutFile);
				Writer writer = new OutputStreamWriter(os, Charsets.UTF_8);
				PrintWriter pw = new PrintWriter(writer)) {
			generateYAML(pw, log);
		}
	}

	private static void generateYAML(final PrintWriter pw, final ElaborateLog log) {
		// The names and the date are printed without quoting; the version and the free texts below
		// go through escape, like step fields.
		pw.println("selritoVersion: " + escape(log.getSelritoVersion()));
		pw.println("date: " + log.getDateAsString());
		pw.println("testClassName: " + log.getTestClassName());
		pw.println("testClassSimpleName: " + log.getTestClassSimpleName());
		pw.println("testMethodName: " + log.getTestMethodName());
		pw.println("timeMillis: " + log.getTimeMillis());

		// The scenario is optional and left out when null. Other values passed to escape must be
		// non-null, because escape calls contains on its argument.
		if (log.getScenario() != null) {
			pw.println("scenario: " + escape(log.getScenario()));
		}

		if (log.getAttributes().length != 0) {
			pw.println("attributes:");
			for (ElaborateLog.Attribute attribute : log.getAttributes()) {
				pw.println("  - scope: " + attribute.getScope());
				pw.println("    name: " + escape(attribute.getName()));
				dumpIfNotNull(pw, "    ", "value", attribute.getValue());
			}

		}

		if (log.getBefore() != null) {
			pw.println("before:");
			dumpSteps(pw, "  ", log.getBefore().getSteps());
		}

		if (log.getIntents().length != 0) {
			pw.println();
			pw.println("intents:");
			dumpIntents(pw, "  ", log.getIntents());
		}

		// The error block is written when isInError is true and there is an error; its screenshot
		// only when it has one.
		if (log.isInError() && log.getError() != null) {
			ElaborateLog.LogError error = log.getError();
			pw.println();
			pw.println("error:");
			pw.println("    timeMillis: " + error.getTimeMillis());
			if (error.getScreenshot() != null) {
				pw.println("    screenshot:");
				pw.println("        timeMillis: " + error.getScreenshot().getTimeMillis());
				pw.println("        fileName: " + error.getScreenshot().getFileName());
			}
			// The trace is written as a YAML literal block, with every line indented eight spaces
			// so that it stays inside the block.
			pw.println("    trace: |");
			// Preserving all tokens keeps empty lines. For example, "a\n\nb" prints three lines
			// with a blank middle one, and a trailing newline yields a final empty line.
			for (String line : StringUtils.splitByWholeSeparatorPreserveAllTokens(error.getTrace(), "\n")) {
				pw.println("        " + line);
			}
		}

		// The counts are written in every case, framed by blank lines.
		pw.println();
		pw.println("successCount: " + log.getSuccessCount());
		pw.println("failureCount: " + log.getFailureCount());
		pw.println();

		if (log.getDone() != null) {
			pw.println("done:");
			pw.println("  timeMillis: " + log.getDone().getTimeMillis());
			// The done message goes through escape, so it must be non-null whenever done is
			// present.
			pw.println("  message: " + escape(log.getDone().getMessage()));
		}
	}

	private static void dumpIfNotNull(final PrintWriter pw,
			final String indent,
			final String propertyName,
			final @Nullable String value) {
		if (value != null) {
			pw.println(indent + propertyName + ": " + escape(value));
		}
	}

	/**
	 * This overload and the numeric and enum ones below print the value unquoted by string
	 * concatenation, and omit the property when it is null.
	 */
	private static void dumpIfNotNull(final PrintWriter pw,
			final String indent,
			final String propertyName,
			final @Nullable Integer value) {
		if (value != null) {
			pw.println(indent + propertyName + ": " + value);
		}
	}

	private static void dumpIfNotNull(final PrintWriter pw,
			final String indent,
			final String propertyName,
			final @Nullable Long value) {
		if (value != null) {
			pw.println(indent + propertyName + ": " + value);
		}
	}

	private static void dumpIfNotNull(final PrintWriter pw,
			final String indent,
			final String propertyName,
			final @Nullable AttributeScope value) {
		if (value != null) {
			pw.println(indent + propertyName + ": " + value);
		}
	}

	private static void dumpIfNotNull(final PrintWriter pw,
			final String indent,
			final String propertyName,
			final @Nullable ResultType value) {
		if (value != null) {
			pw.println(indent + propertyName + ": " + value);
		}
	}

	private static void dumpIfNotNull(final PrintWriter pw,
			final String indent,
			final String propertyName,
			final @Nullable ElaborateLog.Locator locator) {
		// Always writes the key locator, whatever propertyName holds, with type and value nested
		// four spaces deeper.
		if (locator != null) {
			pw.println(indent + "locator:");
			final String typeAsString;

			if (locator.getType() == LocatorType.BY_ID) {
				typeAsString = "By.id";
			} else if (locator.getType() == LocatorType.BY_CSS_SELECTOR) {
				typeAsString = "By.cssSelector";
			} else if (locator.getType() == LocatorType.BY_XPATH) {
				typeAsString = "By.xpath";
			} else {
				// Any other LocatorType throws, including null, and the message carries the
				// locator object's class name.
				throw new NotImplementedException("locator.class: " + locator.getClass().getName());
			}

			pw.println(indent + "    type: " + typeAsString);
			pw.println(indent + "    value: " + escape(locator.getValue()));
		}
	}

	private static void dumpSteps(final PrintWriter pw,
			final String indent,
			final ElaborateLog.Step[] steps) {
		// Each step is preceded by a blank line and opens a list item with its serialized type,
		// which throws for a StepType that StepTypes cannot name. Its fields follow two spaces
		// deeper in a fixed order, and null ones are left out.
		for (ElaborateLog.Step step : steps) {
			pw.println();
			final StepType type = step.getType();
			pw.println(indent + "- type: " + StepTypes.serialize(type));
			dumpIfNotNull(pw, indent + "  ", "callable", step.getCallable());
			dumpIfNotNull(pw, indent + "  ", "fileName", step.getFileName());
			dumpIfNotNull(pw, indent + "  ", "label", step.getLabel());
			dumpIfNotNull(pw, indent + "  ", "locator", step.getLocator());
			dumpIfNotNull(pw, indent + "  ", "message", step.getMessage());
			dumpIfNotNull(pw, indent + "  ", "name", step.getName());
			dumpIfNotNull(pw, indent + "  ", "namespace", step.getNamespace());
			dumpIfNotNull(pw, indent + "  ", "result", step.getResultType());
			dumpIfNotNull(pw, indent + "  ", "seconds", step.getSeconds());
			dumpIfNotNull(pw, indent + "  ", "scope", step.getScope());
			dumpIfNotNull(pw, indent + "  ", "timeMillis", step.getTimeMillis());
			dumpIfNotNull(pw, indent + "  ", "script", step.getScript());
			dumpIfNotNull(pw, indent + "  ", "url", step.getUrl());
			dumpIfNotNull(pw, indent + "  ", "value", step.getValue());
		}
	}

	/**
	 * Double quotes are used when the text holds none, with backslashes escaped, otherwise single
	 * quotes, where a single quote is written twice. Newlines are not escaped.
	 */
	private static String escape(final String s) {
		// For example, the text a\b comes out as "a\\b", and the text say "it's" comes out as 'say
		// "it''s"'.
		if (!s.contains("\"")) {
			return '"' + s.replace("\\", "\\\\") + '"';
		}
		return '\'' + s.replace("'", "''") + '\'';
	}

	private static void dumpIntents(final PrintWriter pw,
			final String indent,
			final ElaborateLog.Intent[] intents) {
		// Each intent is printed as one of three kinds, tested in order: a group wins over a
		// status, and an intent with neither is printed with its time, title and steps.
		for (ElaborateLog.Intent intent : intents) {
			pw.println();
			final ElaborateLog.Group group = intent.getGroup();
			final ElaborateLog.Status status = intent.getStatus();
			if (group != null) {
				pw.println(indent + "- beginAtMs: " + group.getBeginAtMs());
				dumpIfNotNull(pw, indent + "  ", "endAtMs", group.getEndAtMs());
				pw.println(indent + "  group: " + escape(group.getName()));

				if (group.getIntents().length != 0) {
					pw.println(indent + "  intents:");
					// The recursion nests a group's intents four spaces deeper. With the top-level
					// indent of two spaces, a nested item's dash is preceded by six spaces.
					dumpIntents(pw, indent + "    ", group.getIntents());
				}

			} else if (status != null) {
				pw.println(indent + "- statusAtMs: " + status.getStatusAtMs());
				pw.println(indent + "  status: " + escape(status.getLabel()));
			} else {
				pw.println(indent + "- timeMillis: " + intent.getTimeMillis());
				pw.println(indent + "  title: " + escape(intent.getTitle()));

				if (intent.getSteps().length != 0) {
					pw.println(indent + "  steps:");
					// Steps use the intent's indent plus two spaces, so their list items line up
					// under the steps key, a layout that YAML accepts.
					dumpSteps(pw, indent + "  ", intent.getSteps());
				}
			}

		}
	}
}
