/*
 * Records a call line naming what was called, such as setUp, with the type fixed to CALL; a null
 * name throws.
 */
package io.selrito.logs.lines;

import com.google.common.base.Preconditions;

public final class CallLogLine extends AbstractLogLine {

	private final String callable;

	public CallLogLine(long timeMillis, String rawText, String callable) {
		super(timeMillis, Type.CALL, rawText);
		this.callable = Preconditions.checkNotNull(callable, "callable");
	}

	public String getCallable() {
		return callable;
	}

}
