/*
 * Turns a saved YAML test-run log into an ElaborateLog, and all of the work happens in the
 * constructor. It first checks the file and keeps its raw bytes. It then reads the header fields,
 * the optional error, attributes, "before" steps and "done" entry, and the intent tree, built
 * recursively by getIntents and loadStep. Every object is a mutable DataBeans bean filled through
 * chained setters. After the intents are attached, success and failure counts are tallied from
 * step results and compared with any counts stored in the file.
 */
package io.selrito.logs;

import com.avcompris.util.SnakeYAMLUtils;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import io.selrito.logs.ElaborateLog.Attribute;
import io.selrito.logs.ElaborateLog.Done;
import io.selrito.logs.ElaborateLog.Intent;
import io.selrito.logs.ElaborateLog.Locator;
import io.selrito.logs.ElaborateLog.Step;
import io.selrito.logs.ElaborateLogUtils.MutableAttribute;
import io.selrito.logs.ElaborateLogUtils.MutableBefore;
import io.selrito.logs.ElaborateLogUtils.MutableDone;
import io.selrito.logs.ElaborateLogUtils.MutableGroup;
import io.selrito.logs.ElaborateLogUtils.MutableIntent;
import io.selrito.logs.ElaborateLogUtils.MutableLocator;
import io.selrito.logs.ElaborateLogUtils.MutableLogError;
import io.selrito.logs.ElaborateLogUtils.MutableScreenshot;
import io.selrito.logs.ElaborateLogUtils.MutableStatus;
import io.selrito.logs.ElaborateLogUtils.MutableStep;
import io.selrito.types.AttributeScope;
import io.selrito.types.LocatorType;
import io.selrito.types.ResultType;
import io.selrito.types.StepType;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

import javax.annotation.Nullable;

import net.avcompris.commons3.databeans.DataBeans;
import net.avcompris.commons3.yaml.Yaml;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.NotImplementedException;
import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;

/**
 * Load logs saved in the YAML format.
 */
public class YamlLogLoader {

	/**
	 * Throws FileNotFoundException when the path is not a regular file, RuntimeException when
	 * neither class-name key exists, and IllegalStateException when a stored count disagrees with
	 * the recomputed one.
	 */
	public YamlLogLoader(final File yamlLogFile) throws IOException {

		if (!yamlLogFile.isFile()) {
			throw new FileNotFoundException("YAML file: "
					+ yamlLogFile.getCanonicalPath());
		}

		// The file is read twice, once as bytes here and once for parsing below, and the unparsed
		// bytes are later stored on the log through setRawBytes.
		final byte[] bytes = FileUtils.readFileToByteArray(yamlLogFile);

		final Yaml yaml = SelritoYamlUtils.bindSnakeYaml(SnakeYAMLUtils.loadYAML(yamlLogFile));

		final String selritoVersion = yaml.get("selritoVersion").asString();

		// The YAML loader keeps timestamps as the text written, so the date is read like the other
		// scalar fields.
		final String dateAsString = yaml.get("date").asString();

		final long timeMillis = yaml.get("timeMillis").asLong();

		final String testMethodName = yaml.get("testMethodName").asString();

		// Scenario is optional and stays null when the key is absent.
		final String scenario = yaml.has("scenario") ? yaml.get("scenario").asString() : null;

		final String testClassName;
		final String testClassSimpleName;

		// The simple name is taken from the file when present, otherwise derived from the full
		// name: "com.acme.LoginTest" gives "LoginTest", and a name with no dot is used as is. If
		// only the simple name exists, it fills both fields.
		if (yaml.has("testClassName")) {

			testClassName = yaml.get("testClassName").asString();

			if (yaml.has("testClassSimpleName")) {
				testClassSimpleName = yaml.get("testClassSimpleName").asString();

			} else if (testClassName.contains(".")) {
				testClassSimpleName = StringUtils.substringAfterLast(testClassName, ".");

			} else {
				testClassSimpleName = testClassName;
			}

		} else if (yaml.has("testClassSimpleName")) {

			testClassSimpleName = yaml.get("testClassSimpleName").asString();
			testClassName = testClassSimpleName;

		} else {
			throw new RuntimeException("testClassName and/or testClassSimpleName should be set.");
		}

		final MutableLogError error;

		// When "error" is present, all its fields are read, and its "screenshot" entry when
		// present. inError is true exactly when an error entry exists.
		if (yaml.has("error")) {

			final Yaml errorYaml = yaml.get("error");

			final Yaml screenshotYaml = errorYaml.has("screenshot") ? errorYaml.get("screenshot") : null;

			error = DataBeans.instantiate(MutableLogError.class)
					.setTimeMillis(errorYaml.get("timeMillis").asLong())
					.setTrace(errorYaml.get("trace").asString())
					.setScreenshot(screenshotYaml == null ? null
							: DataBeans.instantiate(MutableScreenshot.class)
									.setTimeMillis(screenshotYaml.get("timeMillis").asLong())
									.setFileName(screenshotYaml.get("fileName").asString()));

		} else {
			error = null;
		}

		// Both counts start at zero because computeSuccessFailures only increments them.
		final MutableElaborateLog log = DataBeans.instantiate(MutableElaborateLog.class)
				.setSuccessCount(0)
				.setFailureCount(0)
				.setInError(error != null)
				.setError(error)
				.setRawBytes(bytes);
		this.log = log;

		log.setSelritoVersion(selritoVersion);
		log.setDateAsString(dateAsString);
		log.setTimeMillis(timeMillis);
		log.setTestClassName(testClassName);
		log.setTestClassSimpleName(testClassSimpleName);
		log.setTestMethodName(testMethodName);
		log.setScenario(scenario);

		// Attributes are added in file order, a missing "value" becomes null, and the scope text
		// must be exactly UPLOAD, RUN or STEP.
		if (yaml.has("attributes")) {

			for (final Yaml attributeYaml : yaml.get("attributes").items()) {

				final Attribute attribute = DataBeans.instantiate(MutableAttribute.class)
						.setScope(toAttributeScope(attributeYaml.get("scope").asString()))
						.setName(attributeYaml.get("name").asString())
						.setValue(attributeYaml.has("value") ? attributeYaml.get("value").asString() : null);

				log.addToAttributes(attribute);
			}
		}

		// Steps under "before" go through the same loadStep as intent steps, but they are never
		// counted, because computeSuccessFailures walks only the intents.
		if (yaml.has("before")) {

			final MutableBefore before = DataBeans.instantiate(MutableBefore.class);

			log.setBefore(before);

			for (final Yaml stepYaml : yaml.get("before").items()) {

				before.addToSteps(loadStep(stepYaml));
			}
		}

		// The done entry is optional, and setDone is not called when it is absent.
		if (yaml.has("done")) {

			final Yaml doneYaml = yaml.get("done");

			final Done done = DataBeans.instantiate(MutableDone.class)
					.setTimeMillis(doneYaml.get("timeMillis").asLong())
					.setMessage(doneYaml.get("message").asString());

			log.setDone(done);
		}

		// The intents must be attached here, before computeSuccessFailures reads them back through
		// getIntents().
		log.setIntents(getIntents(yaml));

		// Stored counts are optional, and a null reference skips the matching check below.
		final Integer refSuccessCount = yaml.has("successCount") ? Integer.valueOf(yaml.get("successCount").asInt())
				: null;
		final Integer refFailureCount = yaml.has("failureCount") ? Integer.valueOf(yaml.get("failureCount").asInt())
				: null;

		computeSuccessFailures(log, log.getIntents());

		// Failures are compared before successes, so when both disagree the exception reports the
		// failure count.
		if (refFailureCount != null && log.getFailureCount() != refFailureCount.intValue()) {
			throw new IllegalStateException("failureCount: Expected: " + refFailureCount
					+ ", but was: " + log.getFailureCount());
		}
		if (refSuccessCount != null && log.getSuccessCount() != refSuccessCount.intValue()) {
			throw new IllegalStateException("successCount: Expected: " + refSuccessCount
					+ ", but was: " + log.getSuccessCount());
		}
	}

	/**
	 * Recurses into each group's nested intents and ignores any steps on the group intent itself.
	 * Each step counts only if its result type is SUCCESS or FAILURE. For example, a group holding
	 * [SUCCESS, FAILURE] plus a plain intent with [SUCCESS, MESSAGE] adds 2 successes and 1
	 * failure.
	 */
	private static void computeSuccessFailures(final MutableElaborateLog log, final Intent[] intents) {

		for (final Intent intent : intents) {

			if (intent.getGroup() != null) {

				computeSuccessFailures(log, intent.getGroup().getIntents());

			} else {

				for (final Step step : intent.getSteps()) {

					final ResultType resultType = step.getResultType();

					if (resultType == ResultType.FAILURE) {
						log.setFailureCount(log.getFailureCount() + 1);

					} else if (resultType == ResultType.SUCCESS) {
						log.setSuccessCount(log.getSuccessCount() + 1);
					}
				}
			}
		}
	}

	public ElaborateLog getLog() {
		return log;
	}

	/**
	 * Set once in the constructor and returned by getLog.
	 */
	private final ElaborateLog log;

	/**
	 * Adds chained setters to the read-only ElaborateLog view. Instances come from
	 * DataBeans.instantiate, and the field above exposes only the read-only type.
	 */
	private interface MutableElaborateLog extends ElaborateLog {

		MutableElaborateLog setSelritoVersion(String selritoVersion);

		MutableElaborateLog setDateAsString(String dateAsString);

		MutableElaborateLog setDate(@Nullable DateTime date);

		MutableElaborateLog setTestClassName(String testClassName);

		MutableElaborateLog setTestClassSimpleName(String testClassSimpleName);

		MutableElaborateLog setTestMethodName(String testMethodName);

		MutableElaborateLog setTimeMillis(long timeMillis);

		MutableElaborateLog setScenario(String scenario);

		MutableElaborateLog setSuccessCount(int successCount);

		MutableElaborateLog setFailureCount(int failureCount);

		MutableElaborateLog addToAttributes(Attribute attribute);

		MutableElaborateLog setBefore(@Nullable Before before);

		MutableElaborateLog addToIntents(Intent intent);

		MutableElaborateLog setIntents(Intent[] intents);

		MutableElaborateLog setInError(boolean inError);

		MutableElaborateLog setError(@Nullable LogError error);

		MutableElaborateLog setRawBytes(byte[] rawBytes);

		MutableElaborateLog setDone(Done done);
	}

	/**
	 * Each entry's kind is chosen by key precedence: "group" wins over "status", and an entry with
	 * neither is a plain titled intent. A group reads its children from the "intents" key of its
	 * own entry by calling this method again. No "intents" key gives an empty array, not null.
	 */
	private static Intent[] getIntents(final Yaml yaml) {

		final List<Intent> intents = Lists.newArrayList();

		if (yaml.has("intents")) {

			for (final Yaml intentYaml : yaml.get("intents").items()) {

				final MutableIntent intent;

				// A group intent takes the group name as its title and its begin time as its
				// timestamp, so it sorts and displays like the other intents.
				if (intentYaml.has("group")) {

					final String groupName = intentYaml.get("group").asString();

					final long beginAtMs = intentYaml.get("beginAtMs").asLong();
					// endAtMs is left null when the key is missing.
					final Long endAtMs = intentYaml.has("endAtMs") ? Long.valueOf(intentYaml.get("endAtMs").asLong())
							: null;

					intent = DataBeans.instantiate(MutableIntent.class)
							.setTimeMillis(beginAtMs)
							.setTitle(groupName)
							.setGroup(DataBeans.instantiate(MutableGroup.class)
									.setName(groupName)
									.setBeginAtMs(beginAtMs)
									.setEndAtMs(endAtMs)
									.setIntents(getIntents(intentYaml)));

				} else if (intentYaml.has("status")) {

					// A status intent carries no steps, only a label and the time it was set.
					final String status = intentYaml.get("status").asString();

					final long statusAtTimeMillis = intentYaml.get("statusAtMs").asLong();

					intent = DataBeans.instantiate(MutableIntent.class)
							.setTimeMillis(statusAtTimeMillis)
							.setTitle(status)
							.setStatus(DataBeans.instantiate(MutableStatus.class)
									.setLabel(status)
									.setStatusAtMs(statusAtTimeMillis));

				} else {

					final long timeMillis = intentYaml.get("timeMillis").asLong();

					final String title = intentYaml.get("title").asString();

					intent = DataBeans.instantiate(MutableIntent.class)
							.setTimeMillis(timeMillis)
							.setTitle(title);

					// A plain intent may have no "steps" key, which leaves it with no steps.
					if (intentYaml.has("steps")) {

						for (final Yaml stepYaml : intentYaml.get("steps").items()) {

							intent.addToSteps(loadStep(stepYaml));
						}
					}
				}

				intents.add(intent);
			}
		}

		return Iterables.toArray(intents, Intent.class);
	}

	/**
	 * The step type decides which further keys are read. Only the ASSERT_ABSENT, ASSERT_PRESENT,
	 * FAILURE and SUCCESS types set a result type, so only those steps change the counts.
	 */
	private static Step loadStep(final Yaml yaml) {

		final long timeMillis = yaml.get("timeMillis").asLong();

		final StepType type = StepTypes.toStepType(yaml.get("type").asString());

		final MutableStep step = DataBeans.instantiate(MutableStep.class)
				.setTimeMillis(timeMillis)
				.setType(type);

		// Several cases share the same body (locator-only steps, or name plus value), but each is
		// listed on its own so every handled type is spelled out.
		switch (type) {

		case ASSERT_ABSENT:
			step.setLocator(loadLocator(yaml.get("locator")))
					.setResultType(toResultType(yaml.get("result").asString()));
			break;

		case ASSERT_PRESENT:
			step.setLocator(loadLocator(yaml.get("locator")))
					.setResultType(toResultType(yaml.get("result").asString()));
			break;

		case ATTRIBUTE:
			step.setScope(toAttributeScope(yaml.get("scope").asString()))
					.setName(yaml.get("name").asString());
			// For ATTRIBUTE steps the value is optional, unlike EXT, SEND_KEYS and the variable
			// steps, which read "value" without a presence check.
			if (yaml.has("value")) {
				step.setValue(yaml.get("value").asString());
			}
			break;

		case CALL:
			step.setCallable(yaml.get("callable").asString());
			break;

		case CLEAR:
			step.setLocator(loadLocator(yaml.get("locator")));
			break;

		case CLICK:
			step.setLocator(loadLocator(yaml.get("locator")));
			break;

		case EXECUTE_SCRIPT:
			step.setScript(yaml.get("script").asString());
			break;

		case EXT:
			step.setNamespace(yaml.get("namespace").asString())
					.setValue(yaml.get("value").asString());
			break;

		case FAILURE:
			step.setMessage(yaml.get("message").asString())
					.setResultType(toResultType(yaml.get("result").asString()));
			break;

		case GET:
			step.setUrl(yaml.get("url").asString());
			break;

		case MESSAGE:
			step.setMessage(yaml.get("message").asString());
			break;

		case SEND_KEYS:
			step.setLocator(loadLocator(yaml.get("locator")))
					.setValue(yaml.get("value").asString());
			break;

		case SET_VARIABLE:
			step.setName(yaml.get("name").asString())
					.setValue(yaml.get("value").asString());
			break;

		case SET_MASKED_VARIABLE:
			step.setName(yaml.get("name").asString())
					.setValue(yaml.get("value").asString());
			break;

		case SLEEP:
			// The seconds value is read as an int.
			step.setSeconds(yaml.get("seconds").asInt());
			break;

		case SUCCESS:
			step.setMessage(yaml.get("message").asString())
					.setResultType(toResultType(yaml.get("result").asString()));
			break;

		case STATUS:
			step.setLabel(yaml.get("label").asString());
			break;

		case TAKE_SCREENSHOT:
			step.setFileName(yaml.get("fileName").asString());
			break;

		case WAIT_FOR:
			step.setLocator(loadLocator(yaml.get("locator")));
			break;

		case WAIT_FOR_NOT:
			step.setLocator(loadLocator(yaml.get("locator")));
			break;

		// Any step type without a case above stops the whole load with NotImplementedException.
		default:
			throw new NotImplementedException("type: " + type);
		}

		return step;
	}

	/**
	 * Matching is exact and case-sensitive, so "run" or a null input both throw
	 * NotImplementedException.
	 */
	private static AttributeScope toAttributeScope(final String scopeAsString) {

		if ("UPLOAD".equals(scopeAsString)) {
			return AttributeScope.UPLOAD;
		} else if ("RUN".equals(scopeAsString)) {
			return AttributeScope.RUN;
		} else if ("STEP".equals(scopeAsString)) {
			return AttributeScope.STEP;
		} else {
			throw new NotImplementedException("scope: " + scopeAsString);
		}
	}

	/**
	 * Only the two texts FAILURE and SUCCESS are accepted, and any other text throws.
	 */
	private static ResultType toResultType(final String resultTypeAsString) {

		if ("FAILURE".equals(resultTypeAsString)) {
			return ResultType.FAILURE;
		} else if ("SUCCESS".equals(resultTypeAsString)) {
			return ResultType.SUCCESS;
		} else {
			throw new NotImplementedException("resultType: " + resultTypeAsString);
		}
	}

	/**
	 * A locator must supply both "type" and "value"; the type text is mapped by toLocatorType.
	 */
	private static Locator loadLocator(final Yaml locatorYaml) {

		return DataBeans.instantiate(MutableLocator.class)
				.setType(toLocatorType(locatorYaml.get("type").asString()))
				.setValue(locatorYaml.get("value").asString());
	}

	/**
	 * Maps the strings used in the file to LocatorType, for example "By.cssSelector" gives
	 * BY_CSS_SELECTOR. Only three forms are accepted.
	 */
	private static LocatorType toLocatorType(final String typeAsString) {

		if ("By.id".equals(typeAsString)) {
			return LocatorType.BY_ID;
		} else if ("By.cssSelector".equals(typeAsString)) {
			return LocatorType.BY_CSS_SELECTOR;
		} else if ("By.xpath".equals(typeAsString)) {
			return LocatorType.BY_XPATH;
		} else {
			throw new NotImplementedException("type: " + typeAsString);
		}
	}
}
