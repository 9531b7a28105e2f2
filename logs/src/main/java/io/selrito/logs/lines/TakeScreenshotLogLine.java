/*
 * Log line of type TAKE_SCREENSHOT, adding a file name to the time and raw text kept by the base
 * class.
 */
package io.selrito.logs.lines;

import com.google.common.base.Preconditions;

public final class TakeScreenshotLogLine extends AbstractLogLine {

	private final String fileName;

	public TakeScreenshotLogLine(long timeMillis, String rawText, String fileName) {
		super(timeMillis, Type.TAKE_SCREENSHOT, rawText);
		// A null file name throws NullPointerException with message fileName.
		this.fileName = Preconditions.checkNotNull(fileName, "fileName");
	}

	public String getFileName() {
		return fileName;
	}

}
