/*
 * Converts a flat Selrito Log of log lines into a tree-shaped ElaborateLog, saves that tree as
 * XML, loads it back, and flattens it into a Log again. toElaborateLog reads the lines once as a
 * state machine. A stack tracks open groups, and the result delegates its header fields to the
 * source Log. generateXML writes the tree recursively through a Dumper, and loadFromXML reads it
 * back through an XPath-annotated binding interface. toSelritoOutLog writes lines in the order
 * before, intents, error plus screenshot, done, which toElaborateLog needs to rebuild the same
 * tree. The nested Mutable* interfaces are created with DataBeans.instantiate, and their setters
 * return the bean so calls can be chained.
 */
package io.selrito.logs;

import static com.google.common.base.Preconditions.checkNotNull;
import static net.avcompris.binding.dom.helper.DomBinderUtils.xmlContentToJava;
import static net.avcompris.commons3.databeans.DataBeans.instantiate;

import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import io.selrito.logs.ElaborateLog.Attribute;
import io.selrito.logs.ElaborateLog.Before;
import io.selrito.logs.ElaborateLog.Done;
import io.selrito.logs.ElaborateLog.Group;
import io.selrito.logs.ElaborateLog.Intent;
import io.selrito.logs.ElaborateLog.Locator;
import io.selrito.logs.ElaborateLog.LogError;
import io.selrito.logs.ElaborateLog.Step;
import io.selrito.logs.lines.AssertAbsentLogLine;
import io.selrito.logs.lines.AssertPresentLogLine;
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
import io.selrito.logs.lines.SetMaskedVariableLogLine;
import io.selrito.logs.lines.SetVariableLogLine;
import io.selrito.logs.lines.SleepLogLine;
import io.selrito.logs.lines.StatusLogLine;
import io.selrito.logs.lines.SuccessLogLine;
import io.selrito.logs.lines.TakeScreenshotLogLine;
import io.selrito.logs.lines.WaitForLogLine;
import io.selrito.logs.lines.WaitForNotLogLine;
import io.selrito.types.AttributeScope;
import io.selrito.types.LocatorType;
import io.selrito.types.ResultType;
import io.selrito.types.StepType;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Stack;

import javax.annotation.Nullable;

import net.avcompris.binding.annotation.XPath;
import net.avcompris.domdumper.Dumper;
import net.avcompris.domdumper.XMLDumpers;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.NotImplementedException;
import org.joda.time.DateTime;

/**
 * Declared abstract and holds only static methods and nested interfaces, so callers use it without
 * creating instances.
 */
public abstract class ElaborateLogUtils {

	/**
	 * Convert a standard {@code Log} object (simple output with flat list of log
	 * lines) into a more elaborate log, closer to how Selrito understands tests,
	 * i.e. a list of intents, each one coming with its list of low-level actions,
	 * and a timeline of attributes and callable methods.
	 */
	public static ElaborateLog toElaborateLog(final Log log) {

		// Guava's checkNotNull throws a NullPointerException with the message "log" when no log is
		// given.
		checkNotNull(log, "log");

		// Log-level attributes come from log.getAttributes() and not from the line loop. ATTRIBUTE
		// lines inside the loop become steps instead.
		final Attribute[] attributes = new Attribute[log.getAttributes().length];

		for (int i = 0; i < attributes.length; ++i) {

			// Each entry must be an AttributeLogLine, or the cast throws ClassCastException.
			final AttributeLogLine logLine = (AttributeLogLine) log.getAttributes()[i];

			// Each getter reads through to the captured log line on every call instead of storing
			// the values.
			attributes[i] = new Attribute() {

				@Override
				public AttributeScope getScope() {
					return logLine.getScope();
				}

				@Override
				public String getName() {
					return logLine.getName();
				}

				@Override
				@Nullable
				public String getValue() {
					return logLine.getValue();
				}
			};
		}

		// Conversion is a state machine over the flat lines. While currentIntent is null, lines go
		// into currentBefore, except DONE, ERROR and the screenshot of an error, which need no
		// intent. Once an INTENT line is seen, every following step line is added to that intent
		// until the next INTENT or BEGIN_GROUP.
		MutableIntent currentIntent = null;
		// Created lazily on the first line that arrives with no intent open, so getBefore()
		// returns null when there is no such line.
		MutableBefore currentBefore = null;
		// Only the last DONE line is kept, because each one replaces the bean.
		MutableDone currentDone = null;
		// Once set, this stays set for the rest of the loop. Every later TAKE_SCREENSHOT line then
		// goes to the error and not to an intent. A later ERROR line replaces it.
		MutableLogError currentError = null;

		// Groups still open, innermost on top. END_GROUP must match the top, and the new top (or
		// the root) becomes the target for following INTENT and BEGIN_GROUP lines.
		final Stack<MutableGroup> nestedGroups = new Stack<MutableGroup>();

		// Top-level list of intents. getIntents() builds a new array from the list on each call.
		final Intents rootIntents = new Intents() {

			private final List<Intent> intents = Lists.newArrayList();

			@Override
			public Intents addToIntents(final Intent intent) {
				intents.add(intent);
				return this;
			}

			@Override
			public Intent[] getIntents() {
				return Iterables.toArray(intents, Intent.class);
			}
		};

		// Target list for new INTENT and group entries. It starts at the root, moves into a group
		// on BEGIN_GROUP, and moves back out on END_GROUP.
		Intents currentIntents = rootIntents;

		for (final LogLine logLine : log.getLogLines()) {

			final Type type = logLine.getType();
			final long timeMillis = logLine.getTimeMillis();

			if (type == Type.INTENT) {

				// The new intent becomes current, and every following step line is added to it.
				// END_GROUP does not clear currentIntent, so step lines after an END_GROUP still
				// go to the last intent opened before it.
				currentIntent = instantiate(MutableIntent.class)
						.setTimeMillis(timeMillis)
						.setTitle(((IntentLogLine) logLine).getIntent());

				currentIntents.addToIntents(currentIntent);

			} else if (type == Type.BEGIN_GROUP) {

				// A group is stored as an ordinary intent titled with the group name that carries
				// the group. Example: BEGIN_GROUP "login", INTENT "fill", CLICK, END_GROUP "login"
				// gives a root intent "login" whose group holds one intent "fill" with a CLICK
				// step.
				final String groupName = ((BeginGroupLogLine) logLine).getGroupName();

				final MutableGroup group = instantiate(MutableGroup.class)
						.setName(groupName)
						.setBeginAtMs(timeMillis);

				// Pushed before the wrapper intent is added, so the matching END_GROUP finds it on
				// top.
				nestedGroups.push(group);

				final MutableIntent intent = instantiate(MutableIntent.class)
						.setTimeMillis(timeMillis)
						.setTitle(groupName)
						.setGroup(group);

				// The wrapper goes into the enclosing list, which is the root or the parent group,
				// before the target moves into the new group.
				currentIntents.addToIntents(intent);

				// Clearing the current intent means a CALL or ATTRIBUTE line between BEGIN_GROUP
				// and the first INTENT inside the group goes to the before-section. Any other step
				// type there throws.
				currentIntent = null;
				currentIntents = group;

			} else if (type == Type.END_GROUP) {

				final String groupName = ((EndGroupLogLine) logLine).getGroupName();

				// Stack.peek throws EmptyStackException when END_GROUP arrives with no open group.
				final MutableGroup currentGroup = nestedGroups.peek();

				// Groups must close in the reverse order they opened. A mismatched name stops the
				// conversion with IllegalStateException. A null group name on the line throws
				// NullPointerException here.
				if (!groupName.equals(currentGroup.getName())) {
					throw new IllegalStateException("currentGroup.name: Expected: "
							+ currentGroup.getName() + ", but was: " + groupName);
				}

				// Only groups that receive an END_GROUP get an end time. Groups still open at the
				// end of the log keep a null end.
				currentGroup.setEndAtMs(timeMillis);

				nestedGroups.pop();

				// With the stack empty, new intents go back to the top-level list.
				currentIntents = nestedGroups.isEmpty() ? rootIntents : nestedGroups.peek();

			} else if (currentIntent == null && type != Type.DONE && type != Type.ERROR
					&& (type != Type.TAKE_SCREENSHOT || currentError == null)) { // not inside an Intent

				// Reached with no intent open and a line that is not DONE or ERROR. A screenshot
				// also arrives here when no error has been seen yet.
				if (currentBefore == null) {
					currentBefore = instantiate(MutableBefore.class);
				}

				// Only CALL and ATTRIBUTE lines are accepted before the first intent. For example,
				// a CLICK before any INTENT line ends in the NotImplementedException below.
				if (type == Type.CALL) {

					currentBefore.addToSteps(instantiate(MutableStep.class)
							.setType(StepType.CALL)
							.setTimeMillis(timeMillis)
							.setCallable(((CallLogLine) logLine).getCallable()));

				} else if (type == Type.ATTRIBUTE) {

					final AttributeLogLine attributeLogLine = (AttributeLogLine) logLine;

					currentBefore.addToSteps(instantiate(MutableStep.class)
							.setType(StepType.ATTRIBUTE)
							.setTimeMillis(timeMillis)
							.setScope(attributeLogLine.getScope())
							.setName(attributeLogLine.getName())
							.setValue(attributeLogLine.getValue()));

				} else {

					throw new NotImplementedException("currentIntent == null, and type: "
							+ type);
				}

			} else if (type == Type.ASSERT_ABSENT) {

				// From here on, each step branch dereferences currentIntent. The earlier branch
				// catches every case where it is null, except DONE, ERROR and a screenshot after
				// an error, which do not use it.
				final AssertAbsentLogLine assertAbsentLogLine =
						(AssertAbsentLogLine) logLine;

				// The line's boolean outcome is stored as SUCCESS or FAILURE. toSelritoOutLogLine
				// turns it back into true only for SUCCESS.
				currentIntent.addToSteps(instantiate(MutableStep.class)
						.setType(StepType.ASSERT_ABSENT)
						.setTimeMillis(timeMillis)
						.setLocator(toLocator(assertAbsentLogLine.getLocator()))
						.setResultType(
								assertAbsentLogLine.isSuccess()
										? ResultType.SUCCESS
										: ResultType.FAILURE));

			} else if (type == Type.ASSERT_PRESENT) {

				final AssertPresentLogLine assertPresentLogLine =
						(AssertPresentLogLine) logLine;

				currentIntent.addToSteps(instantiate(MutableStep.class)
						.setType(StepType.ASSERT_PRESENT)
						.setTimeMillis(timeMillis)
						.setLocator(toLocator(assertPresentLogLine.getLocator()))
						.setResultType(
								assertPresentLogLine.isSuccess()
										? ResultType.SUCCESS
										: ResultType.FAILURE));

			} else if (type == Type.ATTRIBUTE) {

				// Inside an intent, an attribute is a timed step. The log-level attributes array
				// is built separately from log.getAttributes().
				final AttributeLogLine attributeLogLine = (AttributeLogLine) logLine;

				currentIntent.addToSteps(instantiate(MutableStep.class)
						.setType(StepType.ATTRIBUTE)
						.setTimeMillis(timeMillis)
						.setScope(attributeLogLine.getScope())
						.setName(attributeLogLine.getName())
						.setValue(attributeLogLine.getValue()));

			} else if (type == Type.CALL) {

				currentIntent.addToSteps(instantiate(MutableStep.class)
						.setType(StepType.CALL)
						.setTimeMillis(timeMillis)
						.setCallable(((CallLogLine) logLine).getCallable()));

			} else if (type == Type.CLEAR) {

				currentIntent.addToSteps(instantiate(MutableStep.class)
						.setType(StepType.CLEAR)
						.setTimeMillis(timeMillis)
						.setLocator(toLocator(((ClearLogLine) logLine).getLocator())));

			} else if (type == Type.CLICK) {

				currentIntent.addToSteps(instantiate(MutableStep.class)
						.setType(StepType.CLICK)
						.setTimeMillis(timeMillis)
						.setLocator(toLocator(((ClickLogLine) logLine).getLocator())));

			} else if (type == Type.DONE) {

				// The stored message is always "Done.", whatever the DONE line holds.
				currentDone = instantiate(MutableDone.class)
						.setTimeMillis(timeMillis)
						.setMessage("Done.");

			} else if (type == Type.ERROR) {

				// Records the trace and, through the currentError check on screenshots, redirects
				// every later TAKE_SCREENSHOT line to this error.
				currentError = instantiate(MutableLogError.class)
						.setTimeMillis(timeMillis)
						.setTrace(((ErrorLogLine) logLine).getTrace());

			} else if (type == Type.EXECUTE_SCRIPT) {

				final ExecuteScriptLogLine executeScriptLogLine =
						(ExecuteScriptLogLine) logLine;

				currentIntent.addToSteps(instantiate(MutableStep.class)
						.setType(StepType.EXECUTE_SCRIPT)
						.setTimeMillis(timeMillis)
						.setScript(executeScriptLogLine.getScript()));

			} else if (type == Type.EXT) {

				final ExtLogLine extLogLine = (ExtLogLine) logLine;

				// The extension text is kept in the step's value field. toSelritoOutLogLine reads
				// it back from getValue for EXT.
				currentIntent.addToSteps(instantiate(MutableStep.class)
						.setType(StepType.EXT)
						.setTimeMillis(timeMillis)
						.setNamespace(extLogLine.getNamespace())
						.setValue(extLogLine.getText()));

			} else if (type == Type.FAILURE) {

				// FAILURE and SUCCESS steps set both the step type and a matching result type, so
				// readers can check either one.
				currentIntent.addToSteps(instantiate(MutableStep.class)
						.setType(StepType.FAILURE)
						.setTimeMillis(timeMillis)
						.setResultType(ResultType.FAILURE)
						.setMessage(((FailureLogLine) logLine).getMessage()));

			} else if (type == Type.GET) {

				currentIntent.addToSteps(instantiate(MutableStep.class)
						.setType(StepType.GET)
						.setTimeMillis(timeMillis)
						.setUrl(((GetLogLine) logLine).getUrl()));

			} else if (type == Type.MESSAGE) {

				currentIntent.addToSteps(instantiate(MutableStep.class)
						.setType(StepType.MESSAGE)
						.setTimeMillis(timeMillis)
						.setMessage(((MessageLogLine) logLine).getText()));

			} else if (type == Type.SEND_KEYS) {

				// A SEND_KEYS step keeps both the target locator and the typed value. The reverse
				// conversion uses both.
				final SendKeysLogLine sendKeysLogLine = (SendKeysLogLine) logLine;

				currentIntent.addToSteps(instantiate(MutableStep.class)
						.setType(StepType.SEND_KEYS)
						.setTimeMillis(timeMillis)
						.setLocator(toLocator(sendKeysLogLine.getLocator()))
						.setValue(sendKeysLogLine.getValue()));

			} else if (type == Type.SET_MASKED_VARIABLE) {

				// Masked and plain variable lines map to the same name and value fields and differ
				// only in step type.
				final SetMaskedVariableLogLine setMaskedVariableLogLine =
						(SetMaskedVariableLogLine) logLine;

				currentIntent.addToSteps(instantiate(MutableStep.class)
						.setType(StepType.SET_MASKED_VARIABLE)
						.setTimeMillis(timeMillis)
						.setName(setMaskedVariableLogLine.getName())
						.setValue(setMaskedVariableLogLine.getValue()));

			} else if (type == Type.SET_VARIABLE) {

				final SetVariableLogLine setVariableLogLine =
						(SetVariableLogLine) logLine;

				currentIntent.addToSteps(instantiate(MutableStep.class)
						.setType(StepType.SET_VARIABLE)
						.setTimeMillis(timeMillis)
						.setName(setVariableLogLine.getName())
						.setValue(setVariableLogLine.getValue()));

			} else if (type == Type.SLEEP) {

				// toSelritoOutLogLine turns the seconds back into text with toString, so a SLEEP
				// step needs non-null seconds to be flattened again.
				currentIntent.addToSteps(instantiate(MutableStep.class)
						.setType(StepType.SLEEP)
						.setTimeMillis(timeMillis)
						.setSeconds(((SleepLogLine) logLine).getSeconds()));

			} else if (type == Type.STATUS) {

				currentIntent.addToSteps(instantiate(MutableStep.class)
						.setType(StepType.STATUS)
						.setTimeMillis(timeMillis)
						.setLabel(((StatusLogLine) logLine).getLabel()));

			} else if (type == Type.SUCCESS) {

				currentIntent.addToSteps(instantiate(MutableStep.class)
						.setType(StepType.SUCCESS)
						.setTimeMillis(timeMillis)
						.setResultType(ResultType.SUCCESS)
						.setMessage(((SuccessLogLine) logLine).getMessage()));

			} else if (type == Type.TAKE_SCREENSHOT) {

				final String fileName = ((TakeScreenshotLogLine) logLine).getFileName();

				// A screenshot taken after an ERROR line becomes the error's screenshot instead of
				// a step. toSelritoOutLog writes the ERROR line directly followed by its
				// screenshot, so this ordering lets a round trip restore the link. Each later
				// screenshot overwrites the previous one.
				if (currentError == null) {

					// With no error seen, the screenshot is an ordinary step of the current
					// intent.
					currentIntent.addToSteps(instantiate(MutableStep.class)
							.setType(StepType.TAKE_SCREENSHOT)
							.setTimeMillis(timeMillis)
							.setFileName(fileName));

				} else {

					currentError.setScreenshot(instantiate(MutableScreenshot.class)
							.setTimeMillis(timeMillis)
							.setFileName(fileName));
				}

			} else if (type == Type.WAIT_FOR) {

				currentIntent.addToSteps(instantiate(MutableStep.class)
						.setType(StepType.WAIT_FOR)
						.setTimeMillis(timeMillis)
						.setLocator(toLocator(((WaitForLogLine) logLine).getLocator())));

			} else if (type == Type.WAIT_FOR_NOT) {

				currentIntent.addToSteps(instantiate(MutableStep.class)
						.setType(StepType.WAIT_FOR_NOT)
						.setTimeMillis(timeMillis)
						.setLocator(toLocator(((WaitForNotLogLine) logLine).getLocator())));

			} else {

				// Each LogLine type needs its own branch here and a matching case in
				// toSelritoOutLogLine, or conversion stops with this exception.
				throw new NotImplementedException("type: " + type);
			}
		}

		// Final copies are needed because the anonymous ElaborateLog below can capture only
		// effectively final locals, and the loop variables are reassigned.
		final Before before = currentBefore;
		final Done done = currentDone;
		final LogError error = currentError;

		// Header values and counts are read from the source log on each call. Only the attributes,
		// before, intents, error and done come from the conversion. isInError() follows the source
		// log, not whether an ERROR line was found.
		return new ElaborateLog() {

			@Override
			public byte[] getRawBytes() {
				return log.getRawBytes();
			}

			@Override
			public String getSelritoVersion() {
				return log.getSelritoVersion();
			}

			@Override
			public String getDateAsString() {
				return log.getDateAsString();
			}

			@Override
			public DateTime getDate() {
				return log.getDate();
			}

			@Override
			public String getTestClassName() {
				return log.getTestClassName();
			}

			@Override
			public String getTestClassSimpleName() {
				return log.getTestClassSimpleName();
			}

			@Override
			public String getTestMethodName() {
				return log.getTestMethodName();
			}

			@Override
			public long getTimeMillis() {
				return log.getTimeMillis();
			}

			@Override
			public String getScenario() {
				return log.getScenario();
			}

			@Override
			public boolean isInError() {
				return log.isInError();
			}

			@Nullable
			@Override
			public LogError getError() {
				return error;
			}

			@Override
			public int getSuccessCount() {
				return log.getSuccessCount();
			}

			@Override
			public int getFailureCount() {
				return log.getFailureCount();
			}

			@Override
			public Attribute[] getAttributes() {
				return attributes;
			}

			@Nullable
			@Override
			public Before getBefore() {
				return before;
			}

			@Override
			public Intent[] getIntents() {
				// Returns a new array of the top-level intents. Group contents are reached through
				// each intent's group.
				return rootIntents.getIntents();
			}

			@Override
			public ElaborateLog.Done getDone() {
				return done;
			}
		};
	}

	/**
	 * Maps the three LoggedBy subclasses to a LocatorType plus its string. Any other subclass
	 * throws. toLoggedBy does the inverse.
	 */
	private static Locator toLocator(final LoggedBy loggedBy) {

		checkNotNull(loggedBy, "loggedBy");

		if (loggedBy instanceof LoggedBy.LoggedById) {

			return instantiate(MutableLocator.class)
					.setType(LocatorType.BY_ID)
					.setValue(((LoggedBy.LoggedById) loggedBy).id);

		} else if (loggedBy instanceof LoggedBy.LoggedByCssSelector) {

			return instantiate(MutableLocator.class)
					.setType(LocatorType.BY_CSS_SELECTOR)
					.setValue(((LoggedBy.LoggedByCssSelector) loggedBy).cssSelector);

		} else if (loggedBy instanceof LoggedBy.LoggedByXPath) {

			return instantiate(MutableLocator.class)
					.setType(LocatorType.BY_XPATH)
					.setValue(((LoggedBy.LoggedByXPath) loggedBy).xpathExpression);

		} else {

			throw new NotImplementedException("loggedBy: " + loggedBy);
		}
	}

	/**
	 * Two shapes of intent: one with a group, whose sub-intents live in the group, and one with
	 * steps. dumpIntents writes only the group of an intent that has one, never its steps.
	 */
	public interface MutableIntent extends ElaborateLog.Intent {

		MutableIntent setTimeMillis(final long timeMillis);

		MutableIntent setTitle(final String title);

		MutableIntent addToSteps(final Step step);

		MutableIntent setGroup(@Nullable final Group group);
	}

	/**
	 * Common add-and-list contract for the top-level list and for groups, so the conversion loop
	 * can add to either through currentIntents.
	 */
	public interface Intents {

		Intents addToIntents(final Intent intent);

		Intent[] getIntents();
	}

	/**
	 * A group both describes its time span and acts as the Intents target for the intents nested
	 * in it.
	 */
	public interface MutableGroup extends ElaborateLog.Group, Intents {

		MutableGroup setName(String name);

		MutableGroup setBeginAtMs(long beginAtMs);

		/**
		 * Null while the group has no END_GROUP line. generateXML and dumpAsSelritoOutLogLines then
		 * omit the end.
		 */
		MutableGroup setEndAtMs(@Nullable Long endAtMs);

		MutableGroup setIntents(Intent[] intents);

		@Override
		MutableGroup addToIntents(Intent intent);
	}

	/**
	 * Holds the CALL and ATTRIBUTE steps logged before the first intent.
	 */
	public interface MutableBefore extends ElaborateLog.Before {

		MutableBefore addToSteps(Step step);
	}

	/**
	 * One setter per possible step field. Each step type fills only the fields its branch sets and
	 * leaves the others null. dumpSteps and toSelritoOutLogLine read them back by type.
	 */
	public interface MutableStep extends ElaborateLog.Step {

		MutableStep setTimeMillis(long timeMillis);

		MutableStep setType(StepType type);

		MutableStep setUrl(@Nullable String url);

		MutableStep setFileName(@Nullable String fileName);

		MutableStep setNamespace(@Nullable String namespace);

		MutableStep setScope(@Nullable AttributeScope scope);

		MutableStep setScript(@Nullable String script);

		MutableStep setName(@Nullable String name);

		MutableStep setValue(@Nullable String value);

		MutableStep setLocator(@Nullable Locator locator);

		MutableStep setMessage(@Nullable String message);

		MutableStep setResultType(@Nullable ResultType resultType);

		MutableStep setCallable(@Nullable String callable);

		MutableStep setSeconds(@Nullable Integer seconds);

		MutableStep setLabel(@Nullable String label);
	}

	public interface MutableDone extends ElaborateLog.Done {

		MutableDone setTimeMillis(long timeMillis);

		MutableDone setMessage(String message);
	}

	/**
	 * The screenshot is the one taken right after the ERROR line. The trace is the ERROR line's
	 * text.
	 */
	public interface MutableLogError extends ElaborateLog.LogError {

		MutableLogError setTimeMillis(long timeMillis);

		MutableLogError setTrace(String trace);

		MutableLogError setScreenshot(ElaborateLog.Screenshot screenshot);
	}

	public interface MutableScreenshot extends ElaborateLog.Screenshot {

		MutableScreenshot setTimeMillis(long timeMillis);

		MutableScreenshot setFileName(String fileName);
	}

	/**
	 * Pairs a LocatorType with the id, CSS selector or XPath expression it applies to.
	 */
	public interface MutableLocator extends ElaborateLog.Locator {

		MutableLocator setType(LocatorType type);

		MutableLocator setValue(String value);
	}

	/**
	 * Binds the root element written by generateXML. Each XPath reads the attribute or child
	 * element of the same name that generateXML writes.
	 */
	private interface ElaborateLogBinding {

		@XPath("@selritoVersion")
		String getSelritoVersion();

		@XPath("@date")
		String getDateAsString();

		@XPath("@testClassName")
		String getTestClassName();

		@XPath("@testClassSimpleName")
		String getTestClassSimpleName();

		@XPath("@testMethodName")
		String getTestMethodName();

		@XPath("@timeMillis")
		long getTimeMillis();

		@Nullable
		@XPath("@scenario")
		String getScenario();

		/**
		 * Checked by loadFromXML before getSuccessCount, so a missing attribute gives 0 instead of
		 * unboxing null.
		 */
		boolean isNullSuccessCount();

		@Nullable
		@XPath("@successCount")
		Integer getSuccessCount();

		/**
		 * Same role as isNullSuccessCount, for the failure count.
		 */
		boolean isNullFailureCount();

		@Nullable
		@XPath("@failureCount")
		Integer getFailureCount();

		@XPath("attribute")
		Attribute[] getAttributes();

		@Nullable
		@XPath("before")
		Before getBefore();

		@XPath("intent")
		Intent[] getIntents();

		@Nullable
		@XPath("done")
		Done getDone();

		boolean isNullError();

		@Nullable
		@XPath("error")
		LogError getError();
	}

	public interface MutableAttribute extends ElaborateLog.Attribute {

		MutableAttribute setScope(AttributeScope scope);

		MutableAttribute setName(String name);

		MutableAttribute setValue(@Nullable String value);
	}

	/**
	 * Generate an XML version of a {@link ElaborateLog}, at <code>xmlOutFile</code>
	 * location.
	 */
	public static void generateXML(final ElaborateLog log, final File xmlOutFile)
			throws IOException {

		// Root element "log" carries the header values as attributes, and the file is written in
		// UTF-8.
		final Dumper dumper = XMLDumpers.newDumper("log", xmlOutFile, "UTF-8")
				.addAttribute("selritoVersion", log.getSelritoVersion())
				.addAttribute("date", log.getDateAsString())
				.addAttribute("timeMillis", log.getTimeMillis())
				.addAttribute("testClassName", log.getTestClassName())
				.addAttribute("testClassSimpleName", log.getTestClassSimpleName())
				.addAttribute("testMethodName", log.getTestMethodName())
				.addAttribute("scenario", log.getScenario())
				.addAttribute("failureCount", log.getFailureCount())
				.addAttribute("successCount", log.getSuccessCount());

		// Each attribute's scope must be non-null, because its enum name is written.
		for (final Attribute attribute : log.getAttributes()) {

			dumper.addElement("attribute")
					.addAttribute("scope", attribute.getScope().name())
					.addAttribute("name", attribute.getName())
					.addAttribute("value", attribute.getValue());
		}

		// Written only when present, matching the nullable before binding in loadFromXML.
		if (log.getBefore() != null) {

			final Dumper beforeDumper = dumper.addElement("before");

			dumpSteps(beforeDumper, log.getBefore().getSteps());
		}

		// Top-level intents are written in order. Nested groups are handled by recursion in
		// dumpIntents.
		dumpIntents(dumper, log.getIntents());

		// The error element is written only when isInError() is true and there is an error; its
		// screenshot only when it has one.
		if (log.isInError() && log.getError() != null) {

			final LogError error = log.getError();

			final Dumper errorDumper = dumper.addElement("error")
					.addAttribute("timeMillis", error.getTimeMillis());

			if (error.getScreenshot() != null) {
				errorDumper.addElement("screenshot")
						.addAttribute("timeMillis", error.getScreenshot().getTimeMillis())
						.addAttribute("fileName", error.getScreenshot().getFileName());
			}

			// The trace goes in as element text instead of an attribute, which keeps multi-line
			// stack traces intact.
			errorDumper.addElement("trace")
					.addCharacters(error.getTrace());
		}

		// Written last, after the error element, when the log has a done marker.
		if (log.getDone() != null) {

			final Done done = log.getDone();

			dumper.addElement("done")
					.addAttribute("timeMillis", done.getTimeMillis())
					.addAttribute("message", done.getMessage());
		}

		// Closing the dumper ends the XML document, so it must come after every element has been
		// added.
		dumper.close();
	}

	/**
	 * Recurses through groups, giving nested intent, group, intent elements. Example: a group
	 * intent "login" holding intent "fill" is written as intent, then group name="login", then
	 * intent title="fill" with its steps.
	 */
	private static void dumpIntents(final Dumper dumper, final Intent[] intents)
			throws IOException {

		for (final Intent intent : intents) {

			final Dumper intentDumper = dumper.addElement("intent")
					.addAttribute("timeMillis", intent.getTimeMillis())
					.addAttribute("title", intent.getTitle());

			if (intent.getGroup() != null) {

				final Group group = intent.getGroup();

				// The group element repeats the wrapping intent's title next to the group name and
				// begin time.
				final Dumper groupDumper = intentDumper.addElement("group")
						.addAttribute("name", group.getName())
						.addAttribute("beginAtMs", group.getBeginAtMs())
						.addAttribute("title", intent.getTitle());

				// The end time is written only for groups that were closed. The cast unboxes the
				// Long only after the null check.
				if (group.getEndAtMs() != null) {
					groupDumper.addAttribute("endAtMs", (long) group.getEndAtMs());
				}

				dumpIntents(groupDumper, group.getIntents());

			} else {

				dumpSteps(intentDumper, intent.getSteps());
			}
		}
	}

	private static void dumpSteps(final Dumper dumper, final Step[] steps)
			throws IOException {

		for (final Step step : steps) {

			// Every optional step field is passed as an attribute, null or not. Scope and result
			// type are converted to their enum names only when present.
			final Dumper stepDumper = dumper.addElement("step")
					.addAttribute("type", step.getType().name())
					.addAttribute("callable", step.getCallable())
					.addAttribute("fileName", step.getFileName())
					.addAttribute("label", step.getLabel())
					.addAttribute("message", step.getMessage())
					.addAttribute("name", step.getName())
					.addAttribute("namespace", step.getNamespace())
					.addAttribute("script", step.getScript())
					.addAttribute("timeMillis", step.getTimeMillis())
					.addAttribute("url", step.getUrl())
					.addAttribute("value", step.getValue())
					.addAttribute("scope", step.getScope() == null
							? null
							: step.getScope().name())
					.addAttribute("resultType", step.getResultType() == null
							? null
							: step.getResultType().name());

			// Seconds are written only when set, because the int cast would throw on a null
			// Integer.
			if (step.getSeconds() != null) {

				stepDumper.addAttribute("seconds", (int) step.getSeconds());
			}

			// The locator is written as a child element with its type name and value, not as step
			// attributes.
			if (step.getLocator() != null) {

				final Locator locator = step.getLocator();

				stepDumper.addElement("locator")
						.addAttribute("type", locator.getType().name())
						.addAttribute("value", locator.getValue());
			}
		}
	}

	/**
	 * Load an {@code ElaborateLog} object, from an XML file, saved, for instance,
	 * with {@link #generateXML(ElaborateLog, File)}. Byte array retrieved with
	 * {@code getRawBytes()} is the content of the file itself.
	 */
	public static ElaborateLog loadFromXML(final File xmlFile) throws IOException {

		// The binding reads values from the parsed file through the ElaborateLogBinding XPath
		// annotations.
		final ElaborateLogBinding binding = xmlContentToJava(xmlFile,
				ElaborateLogBinding.class);

		// The file is read a second time as plain bytes, so getRawBytes() returns exactly what is
		// on disk.
		final byte[] rawBytes = FileUtils.readFileToByteArray(xmlFile);

		return new ElaborateLog() {

			@Override
			public byte[] getRawBytes() {
				return rawBytes;
			}

			@Override
			public String getSelritoVersion() {
				return binding.getSelritoVersion();
			}

			@Override
			public String getDateAsString() {
				return binding.getDateAsString();
			}

			@Nullable
			@Override
			public DateTime getDate() {
				// Always null for a loaded log. Only the date string from the XML is available.
				return null;
			}

			@Override
			public String getTestClassName() {
				return binding.getTestClassName();
			}

			@Override
			public String getTestClassSimpleName() {
				return binding.getTestClassSimpleName();
			}

			@Override
			public String getTestMethodName() {
				return binding.getTestMethodName();
			}

			@Override
			public long getTimeMillis() {
				return binding.getTimeMillis();
			}

			@Override
			public String getScenario() {
				return binding.getScenario();
			}

			@Override
			public boolean isInError() {
				// Derived from the presence of an error element. Because generateXML writes that
				// element only for a log in error with an error, this holds for its files.
				return binding.getError() != null;
			}

			@Override
			public int getSuccessCount() {
				// A missing successCount attribute reads as 0. For example, a file without it
				// reports 0 instead of failing.
				return binding.isNullSuccessCount() ? 0 : binding.getSuccessCount();
			}

			@Override
			public int getFailureCount() {
				return binding.isNullFailureCount() ? 0 : binding.getFailureCount();
			}

			@Override
			public Attribute[] getAttributes() {
				return binding.getAttributes();
			}

			@Nullable
			@Override
			public Before getBefore() {
				return binding.getBefore();
			}

			@Override
			public Intent[] getIntents() {
				return binding.getIntents();
			}

			@Nullable
			@Override
			public Done getDone() {
				return binding.getDone();
			}

			@Nullable
			@Override
			public LogError getError() {
				return binding.getError();
			}
		};
	}

	/**
	 * Inverse of the group handling in toElaborateLog. A group intent becomes BEGIN_GROUP, then
	 * its sub-intents recursively, then END_GROUP if its end is known. A plain intent becomes an
	 * INTENT line followed by its steps. The group intent's own time and title are not written,
	 * because toElaborateLog rebuilds them from the group.
	 */
	private static void dumpAsSelritoOutLogLines(final Intent intent,
			final Collection<LogLine> logLines) {

		final Group group = intent.getGroup();

		if (group != null) {

			// Uses the group's begin time and name, which toElaborateLog turns back into the
			// wrapper intent's time and title.
			logLines.add(new BeginGroupLogLine(group.getBeginAtMs(), "", group.getName()));

			for (Intent subIntent : group.getIntents()) {
				dumpAsSelritoOutLogLines(subIntent, logLines);
			}

			// Without a recorded end, no END_GROUP is written, so re-reading leaves the group open
			// on the stack.
			if (group.getEndAtMs() != null) {

				logLines.add(new EndGroupLogLine(group.getEndAtMs(), "", group.getName()));
			}

		} else {

			logLines.add(new IntentLogLine(intent.getTimeMillis(), "", intent.getTitle()));

			for (final Step step : intent.getSteps()) {

				logLines.add(toSelritoOutLogLine(step));
			}
		}
	}

	/**
	 * Inverse of toLocator. Each LocatorType maps to the LoggedBy factory of the same kind.
	 */
	private static LoggedBy toLoggedBy(final Locator locator) {

		switch (locator.getType()) {
		case BY_ID:
			return LoggedBy.id(locator.getValue());
		case BY_CSS_SELECTOR:
			return LoggedBy.cssSelector(locator.getValue());
		case BY_XPATH:
			return LoggedBy.xpath(locator.getValue());
		default:
			throw new NotImplementedException("locator.type: " + locator.getType());
		}
	}

	/**
	 * Must mirror the step branches of toElaborateLog field by field. For example, EXT reads the
	 * namespace and value, and the assert lines get true only when the result type is SUCCESS, so
	 * a null result type gives false.
	 */
	private static LogLine toSelritoOutLogLine(final Step step) {

		switch (step.getType()) {
		case ASSERT_ABSENT:
			return new AssertAbsentLogLine(step.getTimeMillis(), "", toLoggedBy(step.getLocator()), step.getResultType() == ResultType.SUCCESS);
		case ASSERT_PRESENT:
			return new AssertPresentLogLine(step.getTimeMillis(), "", toLoggedBy(step.getLocator()), step.getResultType() == ResultType.SUCCESS);
		case ATTRIBUTE:
			return new AttributeLogLine(step.getTimeMillis(), "", step.getScope(), step.getName(), step.getValue());
		case CALL:
			return new CallLogLine(step.getTimeMillis(), "", step.getCallable());
		case CLEAR:
			return new ClearLogLine(step.getTimeMillis(), "", toLoggedBy(step.getLocator()));
		case CLICK:
			return new ClickLogLine(step.getTimeMillis(), "", toLoggedBy(step.getLocator()));
		case EXECUTE_SCRIPT:
			return new ExecuteScriptLogLine(step.getTimeMillis(), "", step.getScript());
		case EXT:
			return new ExtLogLine(step.getTimeMillis(), "", step.getNamespace(), step.getValue());
		case FAILURE:
			return new FailureLogLine(step.getTimeMillis(), "", step.getMessage());
		case GET:
			return new GetLogLine(step.getTimeMillis(), "", step.getUrl());
		case MESSAGE:
			return new MessageLogLine(step.getTimeMillis(), "", step.getMessage());
		case SEND_KEYS:
			return new SendKeysLogLine(step.getTimeMillis(), "", toLoggedBy(step.getLocator()), step.getValue());
		case SET_MASKED_VARIABLE:
			return new SetMaskedVariableLogLine(step.getTimeMillis(), "", step.getName(), step.getValue());
		case SET_VARIABLE:
			return new SetVariableLogLine(step.getTimeMillis(), "", step.getName(), step.getValue());
		case SLEEP:
			return new SleepLogLine(step.getTimeMillis(), "", step.getSeconds().toString());
		case STATUS:
			return new StatusLogLine(step.getTimeMillis(), "", step.getLabel());
		case SUCCESS:
			return new SuccessLogLine(step.getTimeMillis(), "", step.getMessage());
		case TAKE_SCREENSHOT:
			return new TakeScreenshotLogLine(step.getTimeMillis(), "", step.getFileName());
		case WAIT_FOR:
			return new WaitForLogLine(step.getTimeMillis(), "", toLoggedBy(step.getLocator()));
		case WAIT_FOR_NOT:
			return new WaitForNotLogLine(step.getTimeMillis(), "", toLoggedBy(step.getLocator()));
		default:
			throw new NotImplementedException("step.type: " + step.getType());
		}
	}

	/**
	 * Convert an {@code ElaborateLog} instance into a normal Selrito
	 * Log object. <code>rawBytes</code> is taken as byte content of the
	 * {@code Log} wrapper object.
	 */
	public static Log toSelritoOutLog(final ElaborateLog log, final byte[] rawBytes) {

		// A single run time serves as the log's time and as the time of every attribute line,
		// because an Attribute carries no time of its own.
		final long runAtMs = log.getTimeMillis();

		final List<LogLine> attributeLogLines = Lists.newArrayList();

		for (final Attribute attribute : log.getAttributes()) {

			attributeLogLines.add(new AttributeLogLine(runAtMs, "",
					attribute.getScope(), attribute.getName(), attribute.getValue()));
		}

		final List<LogLine> logLines = Lists.newArrayList();

		// Before steps are emitted ahead of any INTENT line. On re-reading, toElaborateLog sees
		// them with no intent open and puts them back into the before-section, which accepts only
		// CALL and ATTRIBUTE steps.
		if (log.getBefore() != null) {
			for (final Step step : log.getBefore().getSteps()) {
				logLines.add(toSelritoOutLogLine(step));
			}
		}

		// Intents are flattened in order, with groups expanded recursively into begin and end
		// lines.
		for (final Intent intent : log.getIntents()) {

			dumpAsSelritoOutLogLines(intent, logLines);
		}

		final LogError error = log.getError();

		if (error != null) {

			// The error is written after all intents and before DONE. The order is before,
			// intents, error plus screenshot, done.
			logLines.add(new ErrorLogLine(error.getTimeMillis(), "", error.getTrace()));

			// The screenshot line, if any, must follow the ERROR line directly so toElaborateLog
			// attaches it to the error again.
			if (error.getScreenshot() != null) {
				logLines.add(new TakeScreenshotLogLine(
						error.getScreenshot().getTimeMillis(), "",
						error.getScreenshot().getFileName()));
			}
		}

		final Done done = log.getDone();

		if (done != null) {

			// Added last, so on re-reading it is the final DONE and the one toElaborateLog keeps.
			logLines.add(new DoneLogLine(done.getTimeMillis(), done.getMessage()));
		}

		// The caller's rawBytes are returned as the Log's raw content. They are not rebuilt from
		// the lines.
		return new Log() {

			@Override
			public byte[] getRawBytes() {
				return rawBytes;
			}

			@Override
			public String getSelritoVersion() {
				return log.getSelritoVersion();
			}

			@Override
			public String getDateAsString() {
				return log.getDateAsString();
			}

			@Override
			public String getTestClassName() {
				return log.getTestClassName();
			}

			@Override
			public String getTestClassSimpleName() {
				return log.getTestClassSimpleName();
			}

			@Override
			public String getTestMethodName() {
				return log.getTestMethodName();
			}

			@Override
			public long getTimeMillis() {
				return runAtMs;
			}

			@Nullable
			@Override
			public String getScenario() {
				return log.getScenario();
			}

			@Override
			public boolean isInError() {
				return log.isInError();
			}

			@Override
			public int getSuccessCount() {
				return log.getSuccessCount();
			}

			@Override
			public int getFailureCount() {
				return log.getFailureCount();
			}

			@Override
			public DateTime getDate() {
				return log.getDate();
			}

			@Override
			public LogLine[] getAttributes() {
				// Builds a new array from the list on each call. getLogLines below does the same.
				return Iterables.toArray(attributeLogLines, LogLine.class);
			}

			@Override
			public LogLine[] getLogLines() {
				return Iterables.toArray(logLines, LogLine.class);
			}
		};
	}
}
