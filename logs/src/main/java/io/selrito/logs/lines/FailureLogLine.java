/*
 * Records a failure line holding its message, with the type fixed to FAILURE; a null message
 * throws NullPointerException.
 */
package io.selrito.logs.lines;

import com.google.common.base.Preconditions;

public final class FailureLogLine extends AbstractLogLine {

	private final String message;

	public FailureLogLine(long timeMillis, String rawText, String message) {
		super(timeMillis, Type.FAILURE, rawText);
		this.message = Preconditions.checkNotNull(message, "message");
	}

	public String getMessage() {
		return message;
	}

}
