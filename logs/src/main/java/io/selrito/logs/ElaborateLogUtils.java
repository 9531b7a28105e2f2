/*
 * Converts a Selrito test log between three forms: a flat Log of typed LogLines, an ElaborateLog
 * tree (log attributes, steps before the first intent, intents nested in groups or carrying a
 * status, an error and a done marker), and an XML file. toElaborateLog walks the lines once and
 * keeps a few cursors (current intent, the list new intents go to, a stack of open groups, the
 * current error) to build the tree. generateXML writes the tree recursively through a Dumper, and
 * loadFromXML reads it back through an XPath-annotated binding. toSelritoOutLog flattens a tree
 * into lines again, in the order toElaborateLog expects. The Mutable* interfaces are beans made by
 * DataBeans.instantiate whose setters return the bean, so they can be chained.
 */
package io.selrito.logs;

import static com.google.common.base.Preconditions.checkNotNull;
import static net.avcompris.commons3.databeans.DataBeans.instantiate;
import static org.apache.commons.io.FileUtils.readFileToByteArray;
import static org.apache.commons.lang3.StringUtils.split;

import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import io.selrito.logs.ElaborateLog.Attribute;
import io.selrito.logs.ElaborateLog.Before;
import io.selrito.logs.ElaborateLog.Done;
import io.selrito.logs.ElaborateLog.Group;
import io.selrito.logs.ElaborateLog.Intent;
import io.selrito.logs.ElaborateLog.Locator;
import io.selrito.logs.ElaborateLog.LogError;
import io.selrito.logs.ElaborateLog.Screenshot;
import io.selrito.logs.ElaborateLog.Status;
import io.selrito.logs.ElaborateLog.Step;
import io.selrito.logs.LoggedBy.LoggedByCssSelector;
import io.selrito.logs.LoggedBy.LoggedById;
import io.selrito.logs.LoggedBy.LoggedByXPath;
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
import net.avcompris.binding.dom.helper.DomBinderUtils;
import net.avcompris.domdumper.Dumper;
import net.avcompris.domdumper.XMLDumpers;

import org.apache.commons.lang3.NotImplementedException;
import org.joda.time.DateTime;

/**
 * Has only static members; being abstract, it cannot be instantiated directly.
 */
public abstract class ElaborateLogUtils {

	/**
	 * Builds the tree in one pass over log.getLogLines(), in order. Metadata getters of the result
	 * delegate to the source log on each call, while before, done, error and intents are built
	 * once here. Unknown line types throw NotImplementedException, a mismatched END_GROUP throws
	 * IllegalStateException, and a null log fails in checkNotNull.
	 */
	public static ElaborateLog toElaborateLog(final Log log) {

		checkNotNull(log, "log");

		// Each element is an anonymous view that reads its AttributeLogLine on every getter call
		// rather than copying the values out.
		final ElaborateLog.Attribute[] attributes = new ElaborateLog.Attribute[log.getAttributes().length];

		for (int i = 0; i < attributes.length; ++i) {

			// Every entry of getAttributes() must be an AttributeLogLine, otherwise this cast
			// throws ClassCastException.
			final AttributeLogLine logLine = (AttributeLogLine) log.getAttributes()[i];

			attributes[i] = new ElaborateLog.Attribute() {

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

		// Intent that receives step lines. It is null before the first INTENT line and right after
		// each BEGIN_GROUP; while it is null, only CALL and ATTRIBUTE lines are accepted, and they
		// go to the before section.
		MutableIntent currentIntent = null;

		// Created lazily by the first line that needs it, so getBefore() returns null when no step
		// came before an intent.
		MutableBefore currentBefore = null;

		// Each DONE line replaces this, so the last one wins.
		ElaborateLog.Done currentDone = null;

		// Once an ERROR line is seen, later TAKE_SCREENSHOT lines attach to the error instead of
		// becoming steps; a later ERROR line replaces it, screenshot included.
		MutableLogError currentError = null;

		// Open groups with the innermost on top; END_GROUP checks its name against the top and
		// uses the stack to find the list to return to.
		final Stack<MutableGroup> nestedGroups = new Stack<MutableGroup>();

		// Top-level intent list. getIntents copies it into a new array on each call, so callers of
		// the returned log's getIntents get a fresh array each time.
		final Intents rootIntents = new Intents() {

			private final List<ElaborateLog.Intent> intents = Lists.newArrayList();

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

		// Receives new intents from INTENT, BEGIN_GROUP and STATUS lines. It points either at
		// rootIntents or at the innermost open group.
		Intents currentIntents = rootIntents;

		// Dispatch below is ordered: INTENT, group and status lines are handled first, then the
		// "no current intent" case, and only then step types that need currentIntent. Moving a
		// step type above the null check would make it dereference a null intent. DONE, ERROR and
		// the screenshot of an error need no intent, so they skip the null check.
		for (final LogLine logLine : log.getLogLines()) {

			final Type type = logLine.getType();

			final long timeMillis = logLine.getTimeMillis();

			// The new intent becomes current, so every step line up to the next INTENT or
			// BEGIN_GROUP is added to it.
			if (type == Type.INTENT) {

				currentIntent = instantiate(MutableIntent.class)

						.setTimeMillis(timeMillis)

						.setTitle(((IntentLogLine) logLine).getIntent());

				currentIntents.addToIntents(currentIntent);

			} else if (type == Type.BEGIN_GROUP) {

				// A group is represented by a wrapper intent titled with the group name. The
				// wrapper goes into the enclosing list, and the group itself then becomes the list
				// that receives the following intents.
				final String groupName = ((BeginGroupLogLine) logLine).getGroupName();

				final MutableGroup group = instantiate(MutableGroup.class)

						.setName(groupName)

						.setBeginAtMs(timeMillis);

				nestedGroups.push(group);

				final MutableIntent intent = instantiate(MutableIntent.class)

						.setTimeMillis(timeMillis)

						.setTitle(groupName)

						.setGroup(group);

				currentIntents.addToIntents(intent);

				// Reset so that steps after BEGIN_GROUP are not added to the intent that preceded
				// the group.
				currentIntent = null;

				currentIntents = group;

			} else if (type == Type.END_GROUP) {

				final String groupName = ((EndGroupLogLine) logLine).getGroupName();

				// peek throws EmptyStackException when an END_GROUP arrives with no open group.
				final MutableGroup currentGroup = nestedGroups.peek();

				// Groups must close in reverse order of opening: for example, BEGIN_GROUP "login"
				// followed by END_GROUP "logout" throws here.
				if (!groupName.equals(currentGroup.getName())) {

					throw new IllegalStateException("currentGroup.name: Expected: " + currentGroup.getName()
							+ ", but was: " + groupName);
				}

				// A group that is never closed keeps a null endAtMs, which generateXML omits and
				// dumpAsSelritoOutLogLines turns into a missing END_GROUP line.
				currentGroup.setEndAtMs(timeMillis);

				nestedGroups.pop();

				// currentIntent is left as it is. Step lines between END_GROUP and the next INTENT
				// therefore go to the last intent opened inside the group, or to before if there
				// was none.
				currentIntents = nestedGroups.isEmpty() ? rootIntents : nestedGroups.peek();

			} else if (type == Type.STATUS) {

				final String label = ((StatusLogLine) logLine).getLabel();

				// A status becomes a standalone intent titled with its label. It is not made
				// current, so following steps still go to the previous intent.
				final MutableIntent intent = instantiate(MutableIntent.class)

						.setTimeMillis(timeMillis)

						.setTitle(label)

						.setStatus(instantiate(MutableStatus.class)

								.setStatusAtMs(timeMillis)

								.setLabel(label)

						);

				currentIntents.addToIntents(intent);

			} else if (currentIntent == null && type != Type.DONE && type != Type.ERROR
					&& (type != Type.TAKE_SCREENSHOT || currentError == null)) {

				// First line that arrives with no open intent creates the before section.
				if (currentBefore == null) {

					currentBefore = instantiate(MutableBefore.class);
				}

				if (type == Type.CALL) {

					currentBefore.addToSteps(instantiate(MutableStep.class)

							.setType(StepType.CALL)

							.setTimeMillis(timeMillis)

							.setCallable(((CallLogLine) logLine).getCallable())
					);

				} else if (type == Type.ATTRIBUTE) {

					final AttributeLogLine attributeLogLine = (AttributeLogLine) logLine;

					currentBefore.addToSteps(instantiate(MutableStep.class)

							.setType(StepType.ATTRIBUTE)

							.setTimeMillis(timeMillis)

							.setScope(attributeLogLine.getScope())
							.setName(attributeLogLine.getName())
							.setValue(attributeLogLine.getValue())
					);

				} else {

					// Any other step type arriving with no open intent, for example a CLICK before
					// the first INTENT, is rejected.
					throw new NotImplementedException("currentIntent == null, and type: " + type);
				}

			} else if (type == Type.ASSERT_ABSENT) {

				// isSuccess becomes the SUCCESS or FAILURE result type. toLocator throws for a
				// LoggedBy subtype it does not know.
				final AssertAbsentLogLine assertAbsentLogLine = (AssertAbsentLogLine) logLine;

				currentIntent.addToSteps(instantiate(MutableStep.class)

						.setType(StepType.ASSERT_ABSENT)

						.setTimeMillis(timeMillis)

						.setLocator(toLocator(assertAbsentLogLine.getLocator()))
						.setResultType(assertAbsentLogLine.isSuccess() ? ResultType.SUCCESS : ResultType.FAILURE)
				);

			} else if (type == Type.ASSERT_PRESENT) {

				final AssertPresentLogLine assertPresentLogLine = (AssertPresentLogLine) logLine;

				currentIntent.addToSteps(instantiate(MutableStep.class)

						.setType(StepType.ASSERT_PRESENT)

						.setTimeMillis(timeMillis)

						.setLocator(toLocator(assertPresentLogLine.getLocator()))
						.setResultType(assertPresentLogLine.isSuccess() ? ResultType.SUCCESS : ResultType.FAILURE)
				);

			} else if (type == Type.ATTRIBUTE) {

				// ATTRIBUTE lines inside an intent become steps; log-level attributes come only
				// from log.getAttributes().
				final AttributeLogLine attributeLogLine = (AttributeLogLine) logLine;

				currentIntent.addToSteps(instantiate(MutableStep.class)

						.setType(StepType.ATTRIBUTE)

						.setTimeMillis(timeMillis)

						.setScope(attributeLogLine.getScope())
						.setName(attributeLogLine.getName())
						.setValue(attributeLogLine.getValue())
				);

			} else if (type == Type.CALL) {

				currentIntent.addToSteps(instantiate(MutableStep.class)

						.setType(StepType.CALL)

						.setTimeMillis(timeMillis)

						.setCallable(((CallLogLine) logLine).getCallable())
				);

			} else if (type == Type.CLEAR) {

				currentIntent.addToSteps(instantiate(MutableStep.class)

						.setType(StepType.CLEAR)

						.setTimeMillis(timeMillis)

						.setLocator(toLocator(((ClearLogLine) logLine).getLocator()))
				);

			} else if (type == Type.CLICK) {

				currentIntent.addToSteps(instantiate(MutableStep.class)

						.setType(StepType.CLICK)

						.setTimeMillis(timeMillis)

						.setLocator(toLocator(((ClickLogLine) logLine).getLocator()))
				);

			} else if (type == Type.DONE) {

				// The message is always "Done.", whatever the DONE line carries.
				currentDone = instantiate(MutableDone.class)

						.setTimeMillis(timeMillis)

						.setMessage("Done.");

			} else if (type == Type.ERROR) {

				// The whole trace is kept; toSelritoOutLog later uses its first line as the raw
				// text.
				currentError = instantiate(MutableLogError.class)

						.setTimeMillis(timeMillis)

						.setTrace(((ErrorLogLine) logLine).getTrace());

			} else if (type == Type.EXECUTE_SCRIPT) {

				final ExecuteScriptLogLine executeScriptLogLine = (ExecuteScriptLogLine) logLine;

				currentIntent.addToSteps(instantiate(MutableStep.class)

						.setType(StepType.EXECUTE_SCRIPT)

						.setTimeMillis(timeMillis)

						.setScript(executeScriptLogLine.getScript())
				);

			} else if (type == Type.EXT) {

				// The ext text is stored in the step's value field, which is where
				// toSelritoOutLogLine reads it back from.
				final ExtLogLine extLogLine = (ExtLogLine) logLine;

				currentIntent.addToSteps(instantiate(MutableStep.class)

						.setType(StepType.EXT)

						.setTimeMillis(timeMillis)

						.setNamespace(extLogLine.getNamespace())
						.setValue(extLogLine.getText())
				);

			} else if (type == Type.FAILURE) {

				// Result type is fixed to FAILURE here, as SUCCESS lines fix it to SUCCESS.
				currentIntent.addToSteps(instantiate(MutableStep.class)

						.setType(StepType.FAILURE)

						.setTimeMillis(timeMillis)

						.setResultType(ResultType.FAILURE)
						.setMessage(((FailureLogLine) logLine).getMessage())
				);

			} else if (type == Type.GET) {

				currentIntent.addToSteps(instantiate(MutableStep.class)

						.setType(StepType.GET)

						.setTimeMillis(timeMillis)

						.setUrl(((GetLogLine) logLine).getUrl())
				);

			} else if (type == Type.MESSAGE) {

				currentIntent.addToSteps(instantiate(MutableStep.class)

						.setType(StepType.MESSAGE)

						.setTimeMillis(timeMillis)

						.setMessage(((MessageLogLine) logLine).getText())
				);

			} else if (type == Type.SEND_KEYS) {

				final SendKeysLogLine sendKeysLogLine = (SendKeysLogLine) logLine;

				currentIntent.addToSteps(instantiate(MutableStep.class)

						.setType(StepType.SEND_KEYS)

						.setTimeMillis(timeMillis)

						.setLocator(toLocator(sendKeysLogLine.getLocator()))
						.setValue(sendKeysLogLine.getValue())
				);

			} else if (type == Type.SET_MASKED_VARIABLE) {

				final SetMaskedVariableLogLine setMaskedVariableLogLine = (SetMaskedVariableLogLine) logLine;

				currentIntent.addToSteps(instantiate(MutableStep.class)

						.setType(StepType.SET_MASKED_VARIABLE)

						.setTimeMillis(timeMillis)

						.setName(setMaskedVariableLogLine.getName())
						.setValue(setMaskedVariableLogLine.getValue())
				);

			} else if (type == Type.SET_VARIABLE) {

				final SetVariableLogLine setVariableLogLine = (SetVariableLogLine) logLine;

				currentIntent.addToSteps(instantiate(MutableStep.class)

						.setType(StepType.SET_VARIABLE)

						.setTimeMillis(timeMillis)

						.setName(setVariableLogLine.getName())
						.setValue(setVariableLogLine.getValue())
				);

			} else if (type == Type.SLEEP) {

				// Seconds are stored as an Integer; toSelritoOutLogLine calls toString on it, so
				// this field must be set for SLEEP steps.
				currentIntent.addToSteps(instantiate(MutableStep.class)

						.setType(StepType.SLEEP)

						.setTimeMillis(timeMillis)

						.setSeconds(((SleepLogLine) logLine).getSeconds())
				);

			} else if (type == Type.SUCCESS) {

				currentIntent.addToSteps(instantiate(MutableStep.class)

						.setType(StepType.SUCCESS)

						.setTimeMillis(timeMillis)

						.setResultType(ResultType.SUCCESS)
						.setMessage(((SuccessLogLine) logLine).getMessage())
				);

			} else if (type == Type.TAKE_SCREENSHOT) {

				final TakeScreenshotLogLine takeScreenshotLogLine = (TakeScreenshotLogLine) logLine;

				final String fileName = takeScreenshotLogLine.getFileName();

				// This branch can be reached with currentIntent null only when currentError is
				// set, because the earlier null-intent branch lets through only screenshots that
				// follow an error.
				if (currentError == null) {

					currentIntent.addToSteps(instantiate(MutableStep.class)

							.setType(StepType.TAKE_SCREENSHOT)

							.setTimeMillis(timeMillis)

							.setFileName(fileName)
					);

				} else {

					// Replaces any earlier error screenshot, so the last screenshot after the
					// error is the one kept.
					currentError.setScreenshot(instantiate(MutableScreenshot.class)

							.setTimeMillis(timeMillis)

							.setFileName(fileName)
					);
				}

			} else if (type == Type.WAIT_FOR) {

				currentIntent.addToSteps(instantiate(MutableStep.class)

						.setType(StepType.WAIT_FOR)

						.setTimeMillis(timeMillis)

						.setLocator(toLocator(((WaitForLogLine) logLine).getLocator()))
				);

			} else if (type == Type.WAIT_FOR_NOT) {

				currentIntent.addToSteps(instantiate(MutableStep.class)

						.setType(StepType.WAIT_FOR_NOT)

						.setTimeMillis(timeMillis)

						.setLocator(toLocator(((WaitForNotLogLine) logLine).getLocator()))
				);

			} else {

				// Reached for line types with no branch above, including those that need no
				// intent.
				throw new NotImplementedException("type: " + type);
			}
		}

		// Copied into final locals so that the anonymous class below can capture them; the loop
		// variables are reassigned, so they cannot be captured.
		final ElaborateLog.Before before = currentBefore;

		final ElaborateLog.Done done = currentDone;

		final ElaborateLog.LogError error = currentError;

		// isInError and the counts come from the source log, not from whether an ERROR line was
		// seen.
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

			@Override
			@Nullable
			public ElaborateLog.LogError getError() {
				// Null when no ERROR line was present.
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
			public ElaborateLog.Attribute[] getAttributes() {
				return attributes;
			}

			@Override
			@Nullable
			public ElaborateLog.Before getBefore() {
				return before;
			}

			@Override
			public Intent[] getIntents() {
				return rootIntents.getIntents();
			}

			@Override
			public ElaborateLog.Done getDone() {
				return done;
			}
		};
	}

	/**
	 * Maps the three LoggedBy subclasses to a locator type and value, with toLoggedBy as the
	 * inverse. Any other subclass throws NotImplementedException, and null fails in checkNotNull.
	 */
	private static Locator toLocator(final LoggedBy loggedBy) {

		checkNotNull(loggedBy, "loggedBy");

		if (loggedBy instanceof LoggedById) {

			return instantiate(MutableLocator.class)

					.setType(LocatorType.BY_ID)

					.setValue(((LoggedById) loggedBy).id);
		}

		if (loggedBy instanceof LoggedByCssSelector) {

			return instantiate(MutableLocator.class)

					.setType(LocatorType.BY_CSS_SELECTOR)

					.setValue(((LoggedByCssSelector) loggedBy).cssSelector);
		}

		if (loggedBy instanceof LoggedByXPath) {

			return instantiate(MutableLocator.class)

					.setType(LocatorType.BY_XPATH)

					.setValue(((LoggedByXPath) loggedBy).xpathExpression);
		}

		throw new NotImplementedException("loggedBy: " + loggedBy);
	}

	/**
	 * Builder view of an intent. dumpIntents and dumpAsSelritoOutLogLines treat an intent with a
	 * group as a group, otherwise one with a status as a status, and otherwise as a list of steps.
	 */
	public static interface MutableIntent extends Intent {

		MutableIntent setTimeMillis(long timeMillis);

		MutableIntent setTitle(String title);

		MutableIntent addToSteps(Step step);

		MutableIntent setGroup(@Nullable Group group);

		MutableIntent setStatus(@Nullable Status status);
	}

	/**
	 * Common sink for the root list and for MutableGroup, so toElaborateLog can add to whichever
	 * is current through one reference.
	 */
	public static interface Intents {

		Intents addToIntents(Intent intent);

		Intent[] getIntents();
	}

	/**
	 * A group is both a Group and an intent list, so it can stand in for currentIntents while it
	 * is open.
	 */
	public static interface MutableGroup extends Group, Intents {

		MutableGroup setName(String name);

		MutableGroup setBeginAtMs(long beginAtMs);

		/**
		 * Nullable because a group without a matching END_GROUP never gets an end time.
		 */
		MutableGroup setEndAtMs(@Nullable Long endAtMs);

		MutableGroup setIntents(Intent[] intents);

		@Override
		MutableGroup addToIntents(Intent intent);
	}

	public static interface MutableStatus extends Status {

		MutableStatus setStatusAtMs(long statusAtMs);

		MutableStatus setLabel(String label);
	}

	public static interface MutableBefore extends Before {

		MutableBefore addToSteps(Step step);
	}

	/**
	 * One bean shape for every step type; each branch of toElaborateLog sets only the fields its
	 * type uses.
	 */
	public static interface MutableStep extends Step {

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

	public static interface MutableDone extends Done {

		MutableDone setTimeMillis(long timeMillis);

		MutableDone setMessage(String message);
	}

	public static interface MutableLogError extends LogError {

		MutableLogError setTimeMillis(long timeMillis);

		MutableLogError setTrace(String trace);

		MutableLogError setScreenshot(ElaborateLog.Screenshot screenshot);
	}

	public static interface MutableScreenshot extends Screenshot {

		MutableScreenshot setTimeMillis(long timeMillis);

		MutableScreenshot setFileName(String fileName);
	}

	public static interface MutableLocator extends Locator {

		MutableLocator setType(LocatorType type);

		MutableLocator setValue(String value);
	}

	/**
	 * Read by DomBinderUtils.xmlContentToJava from the root element that generateXML writes, so
	 * each XPath here must match an attribute or child name written there. loadFromXML checks the
	 * isNull methods before unboxing, so a missing count reads as 0.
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

		boolean isNullSuccessCount();

		@Nullable
		@XPath("@successCount")
		Integer getSuccessCount();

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

	public static interface MutableAttribute extends Attribute {

		MutableAttribute setScope(AttributeScope scope);

		MutableAttribute setName(String name);

		MutableAttribute setValue(@Nullable String value);
	}

	/**
	 * Writes a UTF-8 "log" element carrying the metadata, then the attributes, before, intents,
	 * error and done, in that order. The date is written only as its string form, which is why
	 * loadFromXML returns a null getDate.
	 */
	public static void generateXML(final ElaborateLog log, final File xmlOutFile) throws IOException {

		final Dumper dumper = XMLDumpers.newDumper("log", xmlOutFile, "UTF-8")

				.addAttribute("selritoVersion", log.getSelritoVersion())
				.addAttribute("date", log.getDateAsString())
				.addAttribute("timeMillis", log.getTimeMillis())
				.addAttribute("testClassName", log.getTestClassName())
				.addAttribute("testClassSimpleName", log.getTestClassSimpleName())
				.addAttribute("testMethodName", log.getTestMethodName())
				.addAttribute("scenario", log.getScenario())
				.addAttribute("failureCount", log.getFailureCount())
				.addAttribute("successCount", log.getSuccessCount())

		;

		for (final Attribute attribute : log.getAttributes()) {

			dumper

					.addElement("attribute")

					.addAttribute("scope", attribute.getScope().name())
					.addAttribute("name", attribute.getName())
					.addAttribute("value", attribute.getValue())
			;
		}

		if (log.getBefore() != null) {

			final Dumper beforeDumper = dumper

					.addElement("before")
			;

			dumpSteps(beforeDumper, log.getBefore().getSteps());
		}

		dumpIntents(dumper, log.getIntents());

		// The error is written when isInError is true and there is one; its screenshot only when
		// it has one.
		if (log.isInError() && log.getError() != null) {

			final LogError error = log.getError();

			final Dumper errorDumper = dumper

					.addElement("error")

					.addAttribute("timeMillis", error.getTimeMillis());

			// The screenshot element goes inside error, ahead of the trace.
			if (error.getScreenshot() != null) {

				errorDumper

						.addElement("screenshot")

						.addAttribute("timeMillis", error.getScreenshot().getTimeMillis())
						.addAttribute("fileName", error.getScreenshot().getFileName());
			}

			errorDumper

					.addElement("trace").addCharacters(error.getTrace())

					;
		}

		if (log.getDone() != null) {

			final Done done = log.getDone();

			dumper

					.addElement("done")

					.addAttribute("timeMillis", done.getTimeMillis())
					.addAttribute("message", done.getMessage())

					;
		}

		// Closing flushes and ends the document; if an exception is thrown earlier, this line is
		// not reached.
		dumper.close();
	}

	/**
	 * Writes one "intent" element per intent and recurses into group intents, so the XML nesting
	 * follows the group nesting. For example, a group "login" holding one intent gives intent >
	 * group > intent.
	 */
	private static void dumpIntents(final Dumper dumper, final Intent[] intents) throws IOException {

		for (final Intent intent : intents) {

			final Dumper intentDumper = dumper

					.addElement("intent")

					.addAttribute("timeMillis", intent.getTimeMillis())
					.addAttribute("title", intent.getTitle());

			if (intent.getGroup() != null) {

				final Group group = intent.getGroup();

				final Dumper groupDumper = intentDumper

						.addElement("group")

						.addAttribute("name", group.getName())
						.addAttribute("beginAtMs", group.getBeginAtMs())
						.addAttribute("title", intent.getTitle());

				// endAtMs is omitted for unclosed groups.
				if (group.getEndAtMs() != null) {

					groupDumper.addAttribute("endAtMs", group.getEndAtMs().longValue());
				}

				dumpIntents(groupDumper, group.getIntents());

			} else if (intent.getStatus() != null) {

				final Status status = intent.getStatus();

				intentDumper

						.addElement("status")
						.addAttribute("statusAtMs", status.getStatusAtMs())
						.addAttribute("label", status.getLabel());

			} else {

				dumpSteps(intentDumper, intent.getSteps());
			}
		}
	}

	/**
	 * Writes every scalar step field as an attribute, then adds seconds and a child locator
	 * element only when they are present.
	 */
	private static void dumpSteps(final Dumper dumper, final Step[] steps) throws IOException {

		for (final Step step : steps) {

			final Dumper stepDumper = dumper

					.addElement("step")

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

					.addAttribute("scope", step.getScope() == null ? null : step.getScope().name())
					.addAttribute("resultType", step.getResultType() == null ? null : step.getResultType().name())
			;

			if (step.getSeconds() != null) {

				stepDumper.addAttribute("seconds", step.getSeconds().intValue());
			}

			if (step.getLocator() != null) {

				final Locator locator = step.getLocator();

				stepDumper

						.addElement("locator")

						.addAttribute("type", locator.getType().name())
						.addAttribute("value", locator.getValue());
			}
		}
	}

	/**
	 * Binds the file through ElaborateLogBinding and also reads the whole file again as raw bytes.
	 * getDate is always null, and isInError is true exactly when an error element is present.
	 * Array getters return what the binding returns.
	 */
	public static ElaborateLog loadFromXML(final File xmlFile) throws IOException {

		final ElaborateLogBinding binding = DomBinderUtils.xmlContentToJava(xmlFile, ElaborateLogBinding.class);

		final byte[] rawBytes = readFileToByteArray(xmlFile);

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

			@Override
			@Nullable
			public DateTime getDate() {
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
				return binding.getError() != null;
			}

			@Override
			public int getSuccessCount() {
				// An absent successCount attribute reads as 0.
				return binding.isNullSuccessCount() ? 0 : binding.getSuccessCount().intValue();
			}

			@Override
			public int getFailureCount() {
				return binding.isNullFailureCount() ? 0 : binding.getFailureCount().intValue();
			}

			@Override
			public Attribute[] getAttributes() {
				return binding.getAttributes();
			}

			@Override
			@Nullable
			public Before getBefore() {
				return binding.getBefore();
			}

			@Override
			public Intent[] getIntents() {
				return binding.getIntents();
			}

			@Override
			@Nullable
			public Done getDone() {
				return binding.getDone();
			}

			@Override
			@Nullable
			public LogError getError() {
				return binding.getError();
			}
		};
	}

	/**
	 * Recursive inverse of the grouping done in toElaborateLog. A group emits BEGIN_GROUP, its
	 * sub-intents and END_GROUP; a status emits one STATUS line; a plain intent emits INTENT
	 * followed by its steps. For example, group "login" holding intent "fill" with a click gives
	 * beginGroup: login, intent: fill, click: ..., endGroup: login.
	 */
	private static void dumpAsSelritoOutLogLines(final Intent intent, final Collection<LogLine> logLines) {

		final Group group = intent.getGroup();
		final Status status = intent.getStatus();

		if (group != null) {

			logLines.add(new BeginGroupLogLine(group.getBeginAtMs(),
					"beginGroup: " + group.getName(),
					group.getName()));

			for (final Intent subIntent : group.getIntents()) {

				dumpAsSelritoOutLogLines(subIntent, logLines);
			}

			// END_GROUP is emitted only when the group had one, so an unclosed group stays
			// unclosed after a round trip.
			if (group.getEndAtMs() != null) {

				logLines.add(new EndGroupLogLine(group.getEndAtMs(),
						"endGroup: " + group.getName(),
						group.getName()));
			}

		} else if (status != null) {

			logLines.add(new StatusLogLine(status.getStatusAtMs(),
					"status: " + status.getLabel(),
					status.getLabel()));

		} else {

			logLines.add(new IntentLogLine(intent.getTimeMillis(),
					"intent: " + intent.getTitle(),
					intent.getTitle()));

			for (final Step step : intent.getSteps()) {

				logLines.add(toSelritoOutLogLine(step));
			}
		}
	}

	/**
	 * Inverse of toLocator: BY_ID, BY_CSS_SELECTOR and BY_XPATH map back to the matching LoggedBy
	 * factory.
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
	 * Text form used in raw lines: for example, a BY_ID locator "user" gives "By.id: user".
	 */
	private static String serialize(final Locator locator) {

		switch (locator.getType()) {
		case BY_ID:
			return "By.id: " + locator.getValue();
		case BY_CSS_SELECTOR:
			return "By.cssSelector: " + locator.getValue();
		case BY_XPATH:
			return "By.xpath: " + locator.getValue();
		default:
			throw new NotImplementedException("locator.type: " + locator.getType());
		}
	}

	/**
	 * Backslashes are doubled before quotes are escaped; in the other order, the backslash added
	 * for a quote would be doubled too. Example: a"b\c gives "a\"b\\c". s must be non-null.
	 */
	private static String inQuotes(final String s) {

		return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	/**
	 * The text of an attribute line; an attribute without a value is written without it.
	 */
	private static String attributeRawText(final AttributeScope scope, final String name, @Nullable final String value) {

		// Example: name env with value prod gives attribute: <scope> "env" "prod", where the scope
		// appears in its string form.
		return "attribute: " + scope + " " + inQuotes(name) + (value == null ? "" : " " + inQuotes(value));
	}

	/**
	 * One case per StepType, building the line that toElaborateLog would turn back into this step.
	 * Raw text is a type prefix plus the fields. Locator cases need a non-null locator, because
	 * serialize and toLoggedBy dereference it.
	 */
	private static LogLine toSelritoOutLogLine(final Step step) {

		switch (step.getType()) {
		case ASSERT_ABSENT:
			return new AssertAbsentLogLine(step.getTimeMillis(),
					"assertAbsent: " + serialize(step.getLocator()) + " -> " + step.getResultType(),
					toLoggedBy(step.getLocator()),
					step.getResultType() == ResultType.SUCCESS);
		case ASSERT_PRESENT:
			return new AssertPresentLogLine(step.getTimeMillis(),
					"assertPresent: " + serialize(step.getLocator()) + " -> " + step.getResultType(),
					toLoggedBy(step.getLocator()),
					step.getResultType() == ResultType.SUCCESS);
		case ATTRIBUTE:
			return new AttributeLogLine(step.getTimeMillis(),
					attributeRawText(step.getScope(), step.getName(), step.getValue()),
					step.getScope(), step.getName(), step.getValue());
		case CALL:
			return new CallLogLine(step.getTimeMillis(),
					"call: " + step.getCallable(),
					step.getCallable());
		case CLEAR:
			return new ClearLogLine(step.getTimeMillis(),
					"clear: " + serialize(step.getLocator()),
					toLoggedBy(step.getLocator()));
		case CLICK:
			return new ClickLogLine(step.getTimeMillis(),
					"click: " + serialize(step.getLocator()),
					toLoggedBy(step.getLocator()));
		case EXECUTE_SCRIPT:
			return new ExecuteScriptLogLine(step.getTimeMillis(),
					"executeScript: " + step.getScript(),
					step.getScript());
		case EXT:
			return new ExtLogLine(step.getTimeMillis(),
					"ext: " + inQuotes(step.getNamespace()) + " " + inQuotes(step.getValue()),
					step.getNamespace(),
					step.getValue());
		case FAILURE:
			return new FailureLogLine(step.getTimeMillis(),
					"failure: " + step.getMessage() + " -> " + step.getResultType(),
					step.getMessage()
			);
		case GET:
			return new GetLogLine(step.getTimeMillis(),
					"get: " + step.getUrl(),
					step.getUrl());
		case MESSAGE:
			return new MessageLogLine(step.getTimeMillis(),
					"message: " + step.getMessage(),
					step.getMessage());
		case SEND_KEYS:
			return new SendKeysLogLine(step.getTimeMillis(),
					"sendKeys: " + serialize(step.getLocator()) + " " + inQuotes(step.getValue()),
					toLoggedBy(step.getLocator()),
					step.getValue());
		case SET_MASKED_VARIABLE:
			// Name and value are joined with a space and not quoted, unlike the attribute and ext
			// cases.
			return new SetMaskedVariableLogLine(step.getTimeMillis(),
					"setMaskedVariable: " + step.getName() + " " + step.getValue(),
					step.getName(),
					step.getValue());
		case SET_VARIABLE:
			return new SetVariableLogLine(step.getTimeMillis(),
					"setVariable: " + step.getName() + " " + step.getValue(),
					step.getName(),
					step.getValue());
		case SLEEP:
			// getSeconds must be non-null here, because toString is called on it.
			return new SleepLogLine(step.getTimeMillis(),
					"sleep: " + step.getSeconds(),
					step.getSeconds().toString());
		case SUCCESS:
			return new SuccessLogLine(step.getTimeMillis(),
					"success: " + step.getMessage() + " -> " + ResultType.SUCCESS,
					step.getMessage());
		case TAKE_SCREENSHOT:
			return new TakeScreenshotLogLine(step.getTimeMillis(),
					"takeScreenshot: " + step.getFileName(),
					step.getFileName());
		case WAIT_FOR:
			return new WaitForLogLine(step.getTimeMillis(),
					"waitFor: " + serialize(step.getLocator()),
					toLoggedBy(step.getLocator()));
		case WAIT_FOR_NOT:
			return new WaitForNotLogLine(step.getTimeMillis(),
					"waitForNot: " + serialize(step.getLocator()),
					toLoggedBy(step.getLocator()));
		default:
			throw new NotImplementedException("step.type: " + step.getType());
		}
	}

	/**
	 * Flattens the tree back into log lines: attributes first, then before steps, intents, the
	 * error with its screenshot if it has one, and finally done. This is the order toElaborateLog
	 * expects, so the error screenshot again attaches to the error.
	 */
	public static Log toSelritoOutLog(final ElaborateLog log, final byte[] rawBytes) {

		// The run start time is reused as the timestamp of every attribute line, since tree
		// attributes carry no time; it is also what the returned log reports as getTimeMillis.
		final long runAtMs = log.getTimeMillis();

		// Attribute lines are kept apart because Log exposes them through getAttributes, which is
		// where toElaborateLog reads them from.
		final List<LogLine> attributeLogLines = Lists.newArrayList();

		for (final Attribute attribute : log.getAttributes()) {

			attributeLogLines.add(new AttributeLogLine(runAtMs,
					attributeRawText(attribute.getScope(), attribute.getName(), attribute.getValue()),
					attribute.getScope(), attribute.getName(), attribute.getValue()));
		}

		final List<LogLine> logLines = Lists.newArrayList();

		if (log.getBefore() != null) {

			for (final Step step : log.getBefore().getSteps()) {

				logLines.add(toSelritoOutLogLine(step));
			}
		}

		for (final Intent intent : log.getIntents()) {

			dumpAsSelritoOutLogLines(intent, logLines);
		}

		final LogError error = log.getError();

		if (error != null) {

			final String trace = error.getTrace();

			// Only the first line of the trace goes into the raw text, while the full trace is
			// kept on the line. StringUtils.split drops empty tokens, so leading newlines are
			// skipped; an empty trace yields an empty array, which index 0 cannot read.
			final String firstLine = split(trace, "\n")[0];

			logLines.add(new ErrorLogLine(error.getTimeMillis(),
					"error: " + firstLine,
					trace));

			// The screenshot line, if any, must follow the error line so that, when parsed again,
			// it attaches to the error and not to an intent.
			if (error.getScreenshot() != null) {

				final String fileName = error.getScreenshot().getFileName();

				logLines.add(new TakeScreenshotLogLine(error.getScreenshot().getTimeMillis(),
						"takeScreenshot: " + fileName,
						fileName));
			}
		}

		final Done done = log.getDone();

		if (done != null) {

			// The message comes from the tree; for trees built by toElaborateLog, it is "Done.".
			logLines.add(new DoneLogLine(done.getTimeMillis(),
					done.getMessage()));
		}

		// Metadata is delegated to the tree, rawBytes comes from the caller, and each array getter
		// copies its list into a new array on every call.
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

				return Iterables.toArray(attributeLogLines, LogLine.class);
			}

			@Override
			public LogLine[] getLogLines() {

				return Iterables.toArray(logLines, LogLine.class);
			}
		};
	}
}
