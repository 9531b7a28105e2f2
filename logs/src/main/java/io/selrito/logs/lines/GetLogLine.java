/*
 * Records navigation to a URL, with the type fixed to GET; LogLoaderTest loads goTo lines into
 * this class too.
 */
package io.selrito.logs.lines;

import com.google.common.base.Preconditions;

public final class GetLogLine extends AbstractLogLine {

	private final String url;

	public GetLogLine(long timeMillis, String rawText, String url) {
		super(timeMillis, Type.GET, rawText);
		this.url = Preconditions.checkNotNull(url, "url");
	}

	public String getUrl() {
		return url;
	}

}
