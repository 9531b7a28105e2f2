/*
 * Records free text under a namespace, with the type fixed to EXT. Both namespace and text are
 * required, and a null one throws NullPointerException.
 */
package io.selrito.logs.lines;

import com.google.common.base.Preconditions;

public final class ExtLogLine extends AbstractLogLine {

	private final String namespace;
	private final String text;

	public ExtLogLine(long timeMillis, String rawText, String namespace, String text) {
		super(timeMillis, Type.EXT, rawText);
		this.namespace = Preconditions.checkNotNull(namespace, "namespace");
		this.text = Preconditions.checkNotNull(text, "text");
	}

	public String getNamespace() {
		return namespace;
	}

	public String getText() {
		return text;
	}

}
