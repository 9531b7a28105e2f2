/*
 * Records the opening of a named group, with the type fixed to BEGIN_GROUP; a later endGroup must
 * name the same group.
 */
package io.selrito.logs.lines;

import com.google.common.base.Preconditions;

public final class BeginGroupLogLine extends AbstractLogLine {

	private final String groupName;

	public BeginGroupLogLine(long timeMillis, String rawText, String groupName) {
		super(timeMillis, Type.BEGIN_GROUP, rawText);
		this.groupName = Preconditions.checkNotNull(groupName, "groupName");
	}

	public String getGroupName() {
		return groupName;
	}

}
