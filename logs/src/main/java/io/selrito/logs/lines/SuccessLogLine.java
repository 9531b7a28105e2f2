/*
 * Records a success line holding its message, with the type fixed to SUCCESS; a null message
 * throws NullPointerException.
 */
package io.selrito.logs.lines;

import com.google.common.base.Preconditions;

public final class SuccessLogLine extends AbstractLogLine {

	private final String message;

	public SuccessLogLine(long timeMillis, String rawText, String message) {
		super(timeMillis, Type.SUCCESS, rawText);
		this.message = Preconditions.checkNotNull(message, "message");
	}

	public String getMessage() {
		return message;
	}

}
