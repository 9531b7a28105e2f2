/*
 * Records a variable name and value, with the type fixed to SET_MASKED_VARIABLE. Both must be
 * non-null, and the value is kept exactly as passed, with no masking applied here.
 */
package io.selrito.logs.lines;

import com.google.common.base.Preconditions;

public final class SetMaskedVariableLogLine extends AbstractLogLine {

	private final String name;
	private final String value;

	public SetMaskedVariableLogLine(long timeMillis, String rawText, String name, String value) {
		super(timeMillis, Type.SET_MASKED_VARIABLE, rawText);
		this.name = Preconditions.checkNotNull(name, "name");
		this.value = Preconditions.checkNotNull(value, "value");
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

}
