/*
 * Records a lane name such as lane-2, with the type fixed to SET_LANE; a null lane throws
 * NullPointerException.
 */
package io.selrito.logs.lines;

import com.google.common.base.Preconditions;

public final class SetLaneLogLine extends AbstractLogLine {

	private final String lane;

	public SetLaneLogLine(long timeMillis, String rawText, String lane) {
		super(timeMillis, Type.SET_LANE, rawText);
		this.lane = Preconditions.checkNotNull(lane, "lane");
	}

	public String getLane() {
		return lane;
	}

}
