/*
 * Marks the end of a run's log and carries only its timestamp and text.
 */
package io.selrito.logs.lines;

public final class DoneLogLine extends AbstractLogLine {

	public DoneLogLine(long timeMillis, String rawText) {
		super(timeMillis, Type.DONE, rawText);
	}

}
