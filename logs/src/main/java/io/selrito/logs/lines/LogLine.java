package io.selrito.logs.lines;

/**
 * One line of a test.log: its timestamp, its kind, and its text after the timestamp.
 */
public interface LogLine {

	long getTimeMillis();

	Type getType();

	String getRawText();

	/**
	 * One constant per line class; each subclass passes its own fixed constant to AbstractLogLine.
	 */
	enum Type {

		ASSERT_ABSENT,
		ASSERT_FALSE,
		ASSERT_PRESENT,
		ASSERT_TRUE,
		ATTRIBUTE,
		BEGIN_GROUP,
		CALL,
		CLEAR,
		CLICK,
		DONE,
		END_GROUP,
		ERROR,
		EXECUTE_SCRIPT,
		EXT,
		FAILURE,
		GET,
		INTENT,
		MESSAGE,
		SEND_KEYS,
		SET_LANE,
		SET_MASKED_VARIABLE,
		SET_VARIABLE,
		SLEEP,
		STATUS,
		SUCCESS,
		TAG,
		TAKE_SCREENSHOT,
		WAIT_FOR,
		WAIT_FOR_NOT,
	}
}
