/*
 * Records a scoped tag name with no value, such as tag: RUN "smoke", with the type fixed to TAG. A
 * header tag takes the date header's millis as its timestamp.
 */
package io.selrito.logs.lines;

import com.google.common.base.Preconditions;

import io.selrito.types.AttributeScope;

public final class TagLogLine extends AbstractLogLine {

	private final AttributeScope scope;
	private final String name;

	public TagLogLine(long timeMillis, String rawText, AttributeScope scope, String name) {
		super(timeMillis, Type.TAG, rawText);
		this.scope = Preconditions.checkNotNull(scope, "scope");
		this.name = Preconditions.checkNotNull(name, "name");
	}

	public AttributeScope getScope() {
		return scope;
	}

	public String getName() {
		return name;
	}

}
