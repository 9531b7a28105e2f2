/*
 * Records a free-text message line, with the type fixed to MESSAGE; a null text throws
 * NullPointerException.
 */
package io.selrito.logs.lines;

import com.google.common.base.Preconditions;

public final class MessageLogLine extends AbstractLogLine {

	private final String text;

	public MessageLogLine(long timeMillis, String rawText, String text) {
		super(timeMillis, Type.MESSAGE, rawText);
		this.text = Preconditions.checkNotNull(text, "text");
	}

	public String getText() {
		return text;
	}

}
