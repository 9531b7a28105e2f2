/*
 * Names three locator kinds: by id, by CSS selector and by XPath.
 */
package io.selrito.types;

public enum LocatorType {

	BY_ID, BY_CSS_SELECTOR, BY_XPATH,
}
