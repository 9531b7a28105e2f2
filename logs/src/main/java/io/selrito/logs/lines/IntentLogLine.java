/*
 * Records an intent line and its title, such as intent: First, with the type fixed to INTENT; a
 * null title throws.
 */
package io.selrito.logs.lines;

import com.google.common.base.Preconditions;

public final class IntentLogLine extends AbstractLogLine {

	private final String intent;

	public IntentLogLine(long timeMillis, String rawText, String intent) {
		super(timeMillis, Type.INTENT, rawText);
		this.intent = Preconditions.checkNotNull(intent, "intent");
	}

	public String getIntent() {
		return intent;
	}

}
