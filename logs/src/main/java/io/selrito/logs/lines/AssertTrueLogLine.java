/*
 * Records an assert-true line with its locator, attribute name and outcome, with the type fixed to
 * ASSERT_TRUE. LogLoaderTest reads "By.id: box checked -> SUCCESS" as id box, attribute checked
 * and success true. A null locator or attribute throws.
 */
package io.selrito.logs.lines;

import com.google.common.base.Preconditions;

import io.selrito.logs.LoggedBy;

public final class AssertTrueLogLine extends AbstractLogLine {

	private final LoggedBy locator;
	private final String attribute;
	private final boolean success;

	public AssertTrueLogLine(long timeMillis, String rawText, LoggedBy locator, String attribute, boolean success) {
		super(timeMillis, Type.ASSERT_TRUE, rawText);
		this.locator = Preconditions.checkNotNull(locator, "locator");
		this.attribute = Preconditions.checkNotNull(attribute, "attribute");
		this.success = success;
	}

	public LoggedBy getLocator() {
		return locator;
	}

	public String getAttribute() {
		return attribute;
	}

	public boolean isSuccess() {
		return success;
	}

}
