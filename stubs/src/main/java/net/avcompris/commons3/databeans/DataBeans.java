// Stand-in, written for this project, for the data beans factory: a java.lang.reflect.Proxy of the
// given interface that holds one value per property, set by setX, appended to by addToX and read by
// getX or isX.
package net.avcompris.commons3.databeans;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

public abstract class DataBeans {

	public static <T> T instantiate(final Class<T> clazz) {

		return clazz.cast(Proxy.newProxyInstance(clazz.getClassLoader(), new Class<?>[] { clazz },
				new Bean(clazz)));
	}

	private static final class Bean implements InvocationHandler {

		private final Class<?> clazz;

		private final Map<String, Object> values = new HashMap<String, Object>();

		private Bean(final Class<?> clazz) {

			this.clazz = clazz;
		}

		@Override
		public Object invoke(final Object proxy, final Method method, final Object[] args) throws Throwable {

			final String name = method.getName();

			if (method.getDeclaringClass() == Object.class) {

				return "equals".equals(name) ? proxy == args[0] : method.invoke(this, args);
			}

			if (name.startsWith("set") && args != null && args.length == 1) {

				values.put(name.substring(3), args[0]);

				return method.getReturnType() == void.class ? null : proxy;
			}

			if (name.startsWith("addTo") && args != null && args.length == 1) {

				final String property = name.substring(5);

				final Object array = get(property, clazz.getMethod("get" + property).getReturnType());

				final int length = Array.getLength(array);

				final Object appended = Array.newInstance(array.getClass().getComponentType(), length + 1);

				System.arraycopy(array, 0, appended, 0, length);

				Array.set(appended, length, args[0]);

				values.put(property, appended);

				return method.getReturnType() == void.class ? null : proxy;
			}

			if (name.startsWith("get") && args == null) {

				return get(name.substring(3), method.getReturnType());
			}

			if (name.startsWith("is") && args == null) {

				return get(name.substring(2), method.getReturnType());
			}

			throw new UnsupportedOperationException(method.toString());
		}

		/**
		 * The value set, or, never set: an empty array, the primitive's default, or null.
		 */
		private Object get(final String property, final Class<?> type) {

			final Object value = values.get(property);

			if (value != null) {

				return value;

			} else if (type.isArray()) {

				return Array.newInstance(type.getComponentType(), 0);

			} else if (type.isPrimitive()) {

				return Array.get(Array.newInstance(type, 1), 0);
			}

			return null;
		}
	}
}
