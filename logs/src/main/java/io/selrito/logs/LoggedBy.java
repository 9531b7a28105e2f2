/*
 * Represents a logged locator as one of three immutable subclasses, each holding its text in a
 * public final field. The private constructors leave the static factories as the only way to build
 * them, and parse picks the subclass from the line's prefix.
 */
package io.selrito.logs;

import static com.google.common.base.Preconditions.checkNotNull;
import static org.apache.commons.lang3.StringUtils.substringAfter;

import org.apache.commons.lang3.NotImplementedException;

/**
 * A locator as the logs write it: "By.id: login", "By.cssSelector: .menu a", "By.xpath: //a".
 */
public abstract class LoggedBy {

	public static LoggedBy id(final String id) {

		return new LoggedById(id);
	}

	public static LoggedBy cssSelector(final String cssSelector) {

		return new LoggedByCssSelector(cssSelector);
	}

	public static LoggedBy xpath(final String xpathExpression) {

		return new LoggedByXPath(xpathExpression);
	}

	/**
	 * Inverse of ElaborateLogUtils.serialize(Locator); any other text throws.
	 */
	public static LoggedBy parse(final String s) {

		// A null argument throws NullPointerException before any prefix is tested.
		checkNotNull(s, "s");

		if (s.startsWith("By.id: ")) {

			// substringAfter cuts at the first ": " only, so "By.id: a: b" keeps the id "a: b".
			return id(substringAfter(s, ": "));

		} else if (s.startsWith("By.cssSelector: ")) {

			return cssSelector(substringAfter(s, ": "));

		} else if (s.startsWith("By.xpath: ")) {

			return xpath(substringAfter(s, ": "));
		}

		// Any unknown prefix, including an empty string, ends here instead of returning null.
		throw new NotImplementedException("s: " + s);
	}

	public static final class LoggedById extends LoggedBy {

		public final String id;

		private LoggedById(final String id) {

			this.id = checkNotNull(id, "id");
		}
	}

	public static final class LoggedByCssSelector extends LoggedBy {

		public final String cssSelector;

		private LoggedByCssSelector(final String cssSelector) {

			this.cssSelector = checkNotNull(cssSelector, "cssSelector");
		}
	}

	public static final class LoggedByXPath extends LoggedBy {

		public final String xpathExpression;

		private LoggedByXPath(final String xpathExpression) {

			this.xpathExpression = checkNotNull(xpathExpression, "xpathExpression");
		}
	}
}
