/*
 * Records a clear action on a logged locator, with the type fixed to CLEAR; a null locator throws
 * NullPointerException.
 */
package io.selrito.logs.lines;

import com.google.common.base.Preconditions;

import io.selrito.logs.LoggedBy;

public final class ClearLogLine extends AbstractLogLine {

	private final LoggedBy locator;

	public ClearLogLine(long timeMillis, String rawText, LoggedBy locator) {
		super(timeMillis, Type.CLEAR, rawText);
		this.locator = Preconditions.checkNotNull(locator, "locator");
	}

	public LoggedBy getLocator() {
		return locator;
	}

}
