/*
 * Records a variable assignment, with the type fixed to SET_VARIABLE. A quoted value such as
 * 'hello world' arrives without its quotes, and a null name or value throws.
 */
package io.selrito.logs.lines;

import com.google.common.base.Preconditions;

public final class SetVariableLogLine extends AbstractLogLine {

	private final String name;
	private final String value;

	public SetVariableLogLine(long timeMillis, String rawText, String name, String value) {
		super(timeMillis, Type.SET_VARIABLE, rawText);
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
