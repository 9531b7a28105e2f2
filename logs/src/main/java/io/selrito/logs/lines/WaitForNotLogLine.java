/*
 * Log line of type WAIT_FOR_NOT, built like the WAIT_FOR line: the base class's time and raw text
 * plus a locator.
 */
package io.selrito.logs.lines;

import com.google.common.base.Preconditions;

import io.selrito.logs.LoggedBy;

public final class WaitForNotLogLine extends AbstractLogLine {

	private final LoggedBy locator;

	public WaitForNotLogLine(long timeMillis, String rawText, LoggedBy locator) {
		super(timeMillis, Type.WAIT_FOR_NOT, rawText);
		// A null locator throws NullPointerException.
		this.locator = Preconditions.checkNotNull(locator, "locator");
	}

	public LoggedBy getLocator() {
		return locator;
	}

}
