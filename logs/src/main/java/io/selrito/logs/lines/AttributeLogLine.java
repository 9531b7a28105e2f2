/*
 * Records a scoped name and an optional value, with the type fixed to ATTRIBUTE; scope and name
 * must be non-null.
 */
package io.selrito.logs.lines;

import com.google.common.base.Preconditions;

import io.selrito.types.AttributeScope;

import javax.annotation.Nullable;

public final class AttributeLogLine extends AbstractLogLine {

	private final AttributeScope scope;
	private final String name;
	private final String value;

	public AttributeLogLine(long timeMillis, String rawText, AttributeScope scope, String name, @Nullable String value) {
		super(timeMillis, Type.ATTRIBUTE, rawText);
		this.scope = Preconditions.checkNotNull(scope, "scope");
		this.name = Preconditions.checkNotNull(name, "name");
		// Only value may be null, for an attribute written with a name alone, which flattens back
		// to text such as attribute: RUN "note".
		this.value = value;
	}

	public AttributeScope getScope() {
		return scope;
	}

	public String getName() {
		return name;
	}

	@Nullable
	public String getValue() {
		return value;
	}

}
