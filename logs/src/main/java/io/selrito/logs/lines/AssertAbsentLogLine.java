/*
 * Records an assert-absent line: the locator checked and whether the check passed. The type is
 * fixed to ASSERT_ABSENT, and a null locator throws NullPointerException.
 */
package io.selrito.logs.lines;

import com.google.common.base.Preconditions;

import io.selrito.logs.LoggedBy;

public final class AssertAbsentLogLine extends AbstractLogLine {

	private final LoggedBy locator;
	private final boolean success;

	public AssertAbsentLogLine(long timeMillis, String rawText, LoggedBy locator, boolean success) {
		super(timeMillis, Type.ASSERT_ABSENT, rawText);
		this.locator = Preconditions.checkNotNull(locator, "locator");
		this.success = success;
	}

	public LoggedBy getLocator() {
		return locator;
	}

	public boolean isSuccess() {
		return success;
	}

}
