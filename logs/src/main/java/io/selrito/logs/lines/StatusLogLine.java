/*
 * Records a status line holding its label, with the type fixed to STATUS; a null label throws
 * NullPointerException.
 */
package io.selrito.logs.lines;

import com.google.common.base.Preconditions;

public final class StatusLogLine extends AbstractLogLine {

	private final String label;

	public StatusLogLine(long timeMillis, String rawText, String label) {
		super(timeMillis, Type.STATUS, rawText);
		this.label = Preconditions.checkNotNull(label, "label");
	}

	public String getLabel() {
		return label;
	}

}
