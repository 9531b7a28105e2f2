package io.selrito.logs;

import io.selrito.logs.lines.LogLine;

/**
 * A test run's log as flat lines: the header attributes, then the timestamped lines.
 */
public interface Log extends LogBase {

	/**
	 * Header attribute lines, kept apart from the timestamped lines that getLogLines returns.
	 */
	LogLine[] getAttributes();

	LogLine[] getLogLines();
}
