/*
 * Records keys typed into a logged locator, with the type fixed to SEND_KEYS. The value is stored
 * as logged, so a masked entry stays "***". LogLoaderTest also maps type lines here.
 */
package io.selrito.logs.lines;

import com.google.common.base.Preconditions;

import io.selrito.logs.LoggedBy;

public final class SendKeysLogLine extends AbstractLogLine {

	private final LoggedBy locator;
	private final String value;

	public SendKeysLogLine(long timeMillis, String rawText, LoggedBy locator, String value) {
		super(timeMillis, Type.SEND_KEYS, rawText);
		this.locator = Preconditions.checkNotNull(locator, "locator");
		this.value = Preconditions.checkNotNull(value, "value");
	}

	public LoggedBy getLocator() {
		return locator;
	}

	public String getValue() {
		return value;
	}

}
