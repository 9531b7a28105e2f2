/*
 * Converts between StepType constants and the camel-case names used for them in text form.
 * toStepType reads a name and serialize writes one. Both methods cover the same 25 names, so
 * serialize(toStepType(s)) returns s for any of them, and anything outside that set throws
 * NotImplementedException in either direction.
 */
package io.selrito.logs;

import io.selrito.types.StepType;

import org.apache.commons.lang3.NotImplementedException;

/**
 * Holds only static methods, and being abstract it cannot be instantiated directly.
 */
public abstract class StepTypes {

	/**
	 * Tests the name against each literal in turn with exact, case-sensitive equals, so "Click" or
	 * " click" is not recognized. A null argument matches nothing, because a literal's equals
	 * returns false for null.
	 */
	public static StepType toStepType(final String typeAsString) {
		if ("assertAbsent".equals(typeAsString)) {
			return StepType.ASSERT_ABSENT;
		}
		if ("assertFalse".equals(typeAsString)) {
			return StepType.ASSERT_FALSE;
		}
		if ("assertPresent".equals(typeAsString)) {
			return StepType.ASSERT_PRESENT;
		}
		if ("assertTrue".equals(typeAsString)) {
			return StepType.ASSERT_TRUE;
		}
		if ("attribute".equals(typeAsString)) {
			return StepType.ATTRIBUTE;
		}
		if ("call".equals(typeAsString)) {
			return StepType.CALL;
		}

		if ("clear".equals(typeAsString)) {
			return StepType.CLEAR;
		}
		if ("click".equals(typeAsString)) {
			return StepType.CLICK;
		}
		if ("executeScript".equals(typeAsString)) {
			return StepType.EXECUTE_SCRIPT;
		}
		if ("ext".equals(typeAsString)) {
			return StepType.EXT;
		}
		if ("failure".equals(typeAsString)) {
			return StepType.FAILURE;
		}
		if ("get".equals(typeAsString)) {
			return StepType.GET;
		}
		if ("message".equals(typeAsString)) {
			return StepType.MESSAGE;
		}
		if ("sendKeys".equals(typeAsString)) {
			return StepType.SEND_KEYS;
		}
		if ("setLane".equals(typeAsString)) {
			return StepType.SET_LANE;
		}
		if ("setMaskedVariable".equals(typeAsString)) {
			return StepType.SET_MASKED_VARIABLE;
		}
		if ("setVariable".equals(typeAsString)) {
			return StepType.SET_VARIABLE;
		}
		if ("sleep".equals(typeAsString)) {
			return StepType.SLEEP;
		}
		if ("status".equals(typeAsString)) {
			return StepType.STATUS;
		}
		if ("success".equals(typeAsString)) {
			return StepType.SUCCESS;
		}
		if ("switchToFrame".equals(typeAsString)) {
			return StepType.SWITCH_TO_FRAME;
		}
		if ("tag".equals(typeAsString)) {
			return StepType.TAG;
		}
		if ("takeScreenshot".equals(typeAsString)) {
			return StepType.TAKE_SCREENSHOT;
		}
		if ("waitFor".equals(typeAsString)) {
			return StepType.WAIT_FOR;
		}
		if ("waitForNot".equals(typeAsString)) {
			return StepType.WAIT_FOR_NOT;
		}
		// Reached by null or by any unknown name, and the message carries it, for example "type:
		// null".
		throw new NotImplementedException("type: " + typeAsString);
	}

	/**
	 * A null type makes the switch throw NullPointerException before any case is tried.
	 */
	public static String serialize(final StepType type) {
		switch (type) {
		case ASSERT_FALSE:
			return "assertFalse";
		case ASSERT_TRUE:
			return "assertTrue";
		case ASSERT_ABSENT:
			return "assertAbsent";
		case ASSERT_PRESENT:
			return "assertPresent";
		case ATTRIBUTE:
			return "attribute";
		case CALL:
			return "call";
		case CLEAR:
			return "clear";
		case CLICK:
			return "click";
		case EXECUTE_SCRIPT:
			return "executeScript";
		case EXT:
			return "ext";
		case FAILURE:
			return "failure";
		case GET:
			return "get";
		case MESSAGE:
			return "message";
		case SEND_KEYS:
			return "sendKeys";
		case SET_LANE:
			return "setLane";
		case SET_MASKED_VARIABLE:
			return "setMaskedVariable";
		case SET_VARIABLE:
			return "setVariable";
		case SLEEP:
			return "sleep";
		case STATUS:
			return "status";
		case SUCCESS:
			return "success";
		case SWITCH_TO_FRAME:
			return "switchToFrame";
		case TAG:
			return "tag";
		case TAKE_SCREENSHOT:
			return "takeScreenshot";
		case WAIT_FOR:
			return "waitFor";
		case WAIT_FOR_NOT:
			return "waitForNot";
		// Reached only by a StepType constant that has no case here, so a new constant needs a
		// branch added in both methods.
		default:
			throw new NotImplementedException("type: " + type);
		}
	}

}
