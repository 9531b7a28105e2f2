/*
 * Records the close of a named group, with the type fixed to END_GROUP; its name must match the
 * group that is open.
 */
package io.selrito.logs.lines;

import com.google.common.base.Preconditions;

public final class EndGroupLogLine extends AbstractLogLine {

	private final String groupName;

	public EndGroupLogLine(long timeMillis, String rawText, String groupName) {
		super(timeMillis, Type.END_GROUP, rawText);
		this.groupName = Preconditions.checkNotNull(groupName, "groupName");
	}

	public String getGroupName() {
		return groupName;
	}

}
