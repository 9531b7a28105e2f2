/*
 * Records a script-execution line holding the script text, with the type fixed to EXECUTE_SCRIPT;
 * a null script throws.
 */
package io.selrito.logs.lines;

import com.google.common.base.Preconditions;

public final class ExecuteScriptLogLine extends AbstractLogLine {

	private final String script;

	public ExecuteScriptLogLine(long timeMillis, String rawText, String script) {
		super(timeMillis, Type.EXECUTE_SCRIPT, rawText);
		this.script = Preconditions.checkNotNull(script, "script");
	}

	public String getScript() {
		return script;
	}

}
