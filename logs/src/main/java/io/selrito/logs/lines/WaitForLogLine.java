/*
 * Log line of type WAIT_FOR, carrying a locator on top of the base class's time and raw text.
 */
package io.selrito.logs.lines;

import com.google.common.base.Preconditions;

import io.selrito.logs.LoggedBy;

public final class WaitForLogLine extends AbstractLogLine {

	private final LoggedBy locator;

	public WaitForLogLine(long timeMillis, String rawText, LoggedBy locator) {
		super(timeMillis, Type.WAIT_FOR, rawText);
		// A null locator throws NullPointerException here.
		this.locator = Preconditions.checkNotNull(locator, "locator");
	}

	public LoggedBy getLocator() {
		return locator;
	}

}
