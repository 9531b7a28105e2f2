/*
 * Lists the scopes an attribute or tag line can have: upload, run or step.
 */
package io.selrito.types;

public enum AttributeScope {

	UPLOAD, RUN, STEP,
}
