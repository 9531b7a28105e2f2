/*
 * Stores the timestamp, the fixed Type and the text after the timestamp that every concrete line
 * passes up. type and rawText must be non-null, while timeMillis is taken as given, including zero
 * or negative values.
 */
package io.selrito.logs.lines;

import com.google.common.base.Preconditions;

public abstract class AbstractLogLine implements LogLine {

	private final long timeMillis;
	private final Type type;
	private final String rawText;

	protected AbstractLogLine(long timeMillis, Type type, String rawText) {
		this.timeMillis = timeMillis;
		this.type = Preconditions.checkNotNull(type, "type");
		this.rawText = Preconditions.checkNotNull(rawText, "rawText");
	}

	@Override
	public long getTimeMillis() {
		return timeMillis;
	}

	@Override
	public Type getType() {
		return type;
	}

	@Override
	public String getRawText() {
		return rawText;
	}

}
