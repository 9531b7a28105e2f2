package io.selrito.logs;

import javax.annotation.Nullable;

import org.joda.time.DateTime;

/**
 * What a flat Log and an ElaborateLog share: the header of a test run.
 */
public interface LogBase {

	byte[] getRawBytes();

	String getSelritoVersion();

	String getDateAsString();

	/**
	 * Nullable, unlike getDateAsString; YamlLogLoader sets only the string form of the date.
	 */
	@Nullable
	DateTime getDate();

	String getTestClassName();

	String getTestClassSimpleName();

	String getTestMethodName();

	long getTimeMillis();

	@Nullable
	String getScenario();

	boolean isInError();

	int getSuccessCount();

	int getFailureCount();
}
