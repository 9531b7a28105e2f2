/*
 * Names the two outcomes a logged check can end with.
 */
package io.selrito.types;

public enum ResultType {

	SUCCESS, FAILURE,
}
