/*
 * Records a pause and parses the seconds text into an int, so "5" gives 5; a null or non-numeric
 * value throws.
 */
package io.selrito.logs.lines;

import com.google.common.base.Preconditions;

public final class SleepLogLine extends AbstractLogLine {

	private final int seconds;

	public SleepLogLine(long timeMillis, String rawText, String seconds) {
		super(timeMillis, Type.SLEEP, rawText);
		this.seconds = Integer.parseInt(Preconditions.checkNotNull(seconds, "seconds"));
	}

	public int getSeconds() {
		return seconds;
	}

}
