package io.selrito.logs;

import static com.google.common.base.Preconditions.checkNotNull;

import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.List;

public abstract class Utils {

	/**
	 * Inverse of ElaborateLogUtils.inQuotes: splits at spaces, and a token that opens with a quote
	 * runs to its closing unescaped quote, with \" and \\ read back as " and \. For example,
	 * RUN "a b" "c\"d" gives RUN, a b and c"d.
	 */
	public static String[] tokenize(final String s) {

		checkNotNull(s, "s");

		final List<String> tokens = Lists.newArrayList();

		int i = 0;

		while (i < s.length()) {

			if (s.charAt(i) == ' ') {

				++i;

				continue;
			}

			// A quoted "" yields an empty token, while runs of spaces yield none. An empty input
			// gives an empty array.
			final StringBuilder token = new StringBuilder();

			if (s.charAt(i) == '"') {

				for (++i; i < s.length() && s.charAt(i) != '"'; ++i) {

					// A backslash escapes the next character. A lone backslash as the very last
					// character is kept as itself.
					if (s.charAt(i) == '\\' && i + 1 < s.length()) {

						++i;
					}

					token.append(s.charAt(i));
				}

				// With no closing quote, i goes one past the end. The outer loop then stops, and
				// the token read so far is still added.
				++i; // the closing quote

			} else {

				for (; i < s.length() && s.charAt(i) != ' '; ++i) {

					token.append(s.charAt(i));
				}
			}

			tokens.add(token.toString());
		}

		return Iterables.toArray(tokens, String.class);
	}
}
