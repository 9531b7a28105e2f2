package io.selrito.logs.lines;

import com.google.common.base.Preconditions;

public final class ErrorLogLine extends AbstractLogLine {

	/**
	 * Not final, because addLine grows the trace after construction: "boom" plus addLine("at x")
	 * gives "boom\nat x".
	 */
	private String trace;

	public ErrorLogLine(long timeMillis, String rawText, String trace) {
		super(timeMillis, Type.ERROR, rawText);
		this.trace = Preconditions.checkNotNull(trace, "trace");
	}

	public String getTrace() {
		return trace;
	}

	/**
	 * Appends one more line of the stack trace; the raw text stays the first line's.
	 */
	public void addLine(String line) {
		trace += "\n" + Preconditions.checkNotNull(line, "line");
	}

}
