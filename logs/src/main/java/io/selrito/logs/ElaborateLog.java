/*
 * Describes the read-only shape of an elaborate log document as nested Java interfaces whose
 * getters are bound to XML through XPath expressions. A log holds attributes, an optional before
 * block of steps, a list of intents, and an optional done or error record. Each intent carries its
 * own steps and may have a group, which in turn lists intents, so groups and intents can nest as a
 * tree. One Step type serves both before and intent content, and most of its fields are nullable.
 * Time fields are longs read from XML attributes.
 */
package io.selrito.logs;

import io.selrito.types.AttributeScope;
import io.selrito.types.LocatorType;
import io.selrito.types.ResultType;
import io.selrito.types.StepType;

import javax.annotation.Nullable;

import net.avcompris.binding.annotation.XPath;

public interface ElaborateLog extends LogBase {

	/*
	 * <elaborateLog>
	 */

	Attribute[] getAttributes();

	@Nullable
	Before getBefore();

	Intent[] getIntents();

	@Nullable
	Done getDone();

	@Nullable
	LogError getError();

	/*
	 * <elaborateLog><attribute>
	 */

	interface Attribute {

		/**
		 * A path starting with "@" reads an XML attribute of the bound element, while a bare path
		 * such as "step" selects child elements.
		 */
		@XPath("@scope")
		AttributeScope getScope();

		@XPath("@name")
		String getName();

		@Nullable
		@XPath("@value")
		String getValue();
	}

	/*
	 * <elaborateLog><before>
	 */

	interface Before {

		@XPath("step")
		Step[] getSteps();
	}

	/*
	 * <elaborateLog><intent>
	 */

	interface Intent {

		@XPath("@timeMillis")
		long getTimeMillis();

		@XPath("@title")
		String getTitle();

		@XPath("step")
		Step[] getSteps();

		@Nullable
		@XPath("group")
		Group getGroup();

		@Nullable
		@XPath("status")
		Status getStatus();
	}

	/*
	 * <elaborateLog><intent><status>
	 */

	interface Status {

		@XPath("@statusAtMs")
		long getStatusAtMs();

		@XPath("@label")
		String getLabel();
	}

	/*
	 * <elaborateLog><intent><group>
	 */

	interface Group {

		@XPath("@name")
		String getName();

		@XPath("@beginAtMs")
		long getBeginAtMs();

		/**
		 * This is a boxed Long so that a missing endAtMs attribute can come back as null. The
		 * primitive beginAtMs has no null to signal absence.
		 */
		@Nullable
		@XPath("@endAtMs")
		Long getEndAtMs();

		@XPath("intent")
		Intent[] getIntents();
	}

	/*
	 * <elaborateLog><before|intent><step>
	 */

	interface Step {

		@XPath("@timeMillis")
		long getTimeMillis();

		@XPath("@type")
		StepType getType();

		@Nullable
		@XPath("@url")
		String getUrl();

		@Nullable
		@XPath("@fileName")
		String getFileName();

		@Nullable
		@XPath("@scope")
		AttributeScope getScope();

		@Nullable
		@XPath("@name")
		String getName();

		@Nullable
		@XPath("@value")
		String getValue();

		@Nullable
		@XPath("@script")
		String getScript();

		@Nullable
		@XPath("locator")
		Locator getLocator();

		@Nullable
		@XPath("@namespace")
		String getNamespace();

		@Nullable
		@XPath("@message")
		String getMessage();

		@Nullable
		@XPath("@resultType")
		ResultType getResultType();

		@Nullable
		@XPath("@callable")
		String getCallable();

		/**
		 * This is a boxed Integer for the same reason: the seconds attribute can be absent on a
		 * step.
		 */
		@Nullable
		@XPath("@seconds")
		Integer getSeconds();

		@Nullable
		@XPath("@label")
		String getLabel();
	}

	/*
	 * <elaborateLog><before|intent><step><locator>
	 */

	interface Locator {

		@XPath("@type")
		LocatorType getType();

		@XPath("@value")
		String getValue();
	}

	/*
	 * <elaborateLog><done>
	 */

	interface Done {

		@XPath("@timeMillis")
		long getTimeMillis();

		@XPath("@message")
		String getMessage();
	}

	/*
	 * <error>
	 */

	interface LogError {

		@XPath("@timeMillis")
		long getTimeMillis();

		/**
		 * The trace is read from the text of a child element, not from an attribute.
		 */
		@XPath("trace")
		String getTrace();

		@Nullable
		@XPath("screenshot")
		Screenshot getScreenshot();
	}

	/*
	 * <error><screenshot>
	 */

	interface Screenshot {

		@XPath("@timeMillis")
		long getTimeMillis();

		@XPath("@fileName")
		String getFileName();
	}
}
