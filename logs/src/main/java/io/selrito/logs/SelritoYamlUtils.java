/*
 * Wraps a plain object tree of Lists, Maps and scalars in the Yaml interface, lazily: each
 * navigation call wraps the child it reaches in a new adapter. Only list iteration, map lookup and
 * conversion to String, int and long are supported; every other method throws
 * NotImplementedException.
 */
package io.selrito.logs;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.collect.Lists.newArrayList;

import java.util.Date;
import java.util.List;
import java.util.Map;

import net.avcompris.commons3.yaml.Yaml;

import org.apache.commons.lang3.NotImplementedException;

public abstract class SelritoYamlUtils {

	public static Yaml bindSnakeYaml(final Object o) {

		// A null node is rejected here, so get on a missing key, which looks up null, fails with a
		// NullPointerException.
		checkNotNull(o, "o");

		return new Yaml() {

			public Iterable<Object> keys() {

				throw new NotImplementedException();
			}

			public Iterable<String> keysAsStrings() {

				throw new NotImplementedException();
			}

			@Override
			public Iterable<Yaml> items() {

				if (!(o instanceof List<?>)) {

					throw new IllegalStateException("object should be a List, but was: " + o.getClass().getName());
				}

				// A new list of freshly wrapped elements is built on every call.
				final List<Yaml> items = newArrayList();

				for (final Object i : (List<?>) o) {

					items.add(bindSnakeYaml(i));
				}

				return items;
			}

			@Override
			public boolean has(final Object key) {

				if (!(o instanceof Map<?, ?>)) {

					throw new IllegalStateException("object should be a Map, but was: " + o.getClass().getName());
				}

				return ((Map<?, ?>) o).containsKey(key);
			}

			@Override
			public Yaml get(final Object key) {

				if (!(o instanceof Map<?, ?>)) {

					throw new IllegalStateException("object should be a Map, but was: " + o.getClass().getName());
				}

				return bindSnakeYaml(((Map<?, ?>) o).get(key));
			}

			@Override
			public String asString() {

				// Accepts only Strings and Integers: an Integer 3 yields "3", while a Long or
				// Boolean throws.
				if (o instanceof String) {

					return (String) o;
				}

				if (o instanceof Integer) {

					return o.toString();
				}

				throw new NotImplementedException("o.class: " + o.getClass().getName());
			}

			@Override
			public int asInt() {

				if (o instanceof Integer) {

					return (Integer) o;
				}

				throw new NotImplementedException("o.class: " + o.getClass().getName());
			}

			@Override
			public long asLong() {

				// Accepts only a Long; an Integer value, even a small one, throws here instead of
				// widening.
				if (o instanceof Long) {

					return (Long) o;
				}

				throw new NotImplementedException("o.class: " + o.getClass().getName());
			}

			public boolean asBoolean() {

				throw new NotImplementedException();
			}

			public Date asDate() {

				throw new NotImplementedException();
			}

			public boolean isBoolean() {

				throw new NotImplementedException();
			}

			public boolean isString() {

				throw new NotImplementedException();
			}

			public boolean isInt() {

				throw new NotImplementedException();
			}

			public boolean isArray() {

				throw new NotImplementedException();
			}

			public boolean isMap() {

				throw new NotImplementedException();
			}
		};
	}

}
