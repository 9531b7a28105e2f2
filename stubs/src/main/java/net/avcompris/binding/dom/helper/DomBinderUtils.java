// Stand-in, written for this project, for the DOM binder: parses an XML file with the JDK's DOM and
// returns a java.lang.reflect.Proxy of the given interface bound to the document element, each
// getter evaluating its @XPath with javax.xml.xpath relative to its element.
package net.avcompris.binding.dom.helper;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import net.avcompris.binding.annotation.XPath;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public abstract class DomBinderUtils {

	public static <T> T xmlContentToJava(final File xmlFile, final Class<T> clazz) throws IOException {

		final Node root;

		try {

			root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(xmlFile).getDocumentElement();

		} catch (final ParserConfigurationException | SAXException e) {

			throw new IOException("Cannot parse: " + xmlFile.getCanonicalPath(), e);
		}

		return bind(root, clazz);
	}

	private static <T> T bind(final Node node, final Class<T> clazz) {

		return clazz.cast(Proxy.newProxyInstance(clazz.getClassLoader(), new Class<?>[] { clazz },
				new Binding(node, clazz)));
	}

	private static final class Binding implements InvocationHandler {

		private final Node node;

		private final Class<?> clazz;

		private Binding(final Node node, final Class<?> clazz) {

			this.node = node;
			this.clazz = clazz;
		}

		@Override
		public Object invoke(final Object proxy, final Method method, final Object[] args) throws Throwable {

			final String name = method.getName();

			if (method.getDeclaringClass() == Object.class) {

				return "equals".equals(name) ? proxy == args[0] : method.invoke(this, args);
			}

			if (name.startsWith("isNull") && method.getAnnotation(XPath.class) == null) {

				return select(clazz.getMethod("get" + name.substring(6))).getLength() == 0;
			}

			final NodeList nodes = select(method);

			final Class<?> type = method.getReturnType();

			if (type.isArray()) {

				final Object array = Array.newInstance(type.getComponentType(), nodes.getLength());

				for (int i = 0; i < nodes.getLength(); ++i) {

					Array.set(array, i, bind(nodes.item(i), type.getComponentType()));
				}

				return array;
			}

			final Node first = nodes.item(0);

			if (first == null) {

				return null;

			} else if (type.isInterface()) {

				return bind(first, type);
			}

			final String text = first.getTextContent();

			if (type == String.class) {

				return text;

			} else if (type == long.class || type == Long.class) {

				return Long.parseLong(text);

			} else if (type == int.class || type == Integer.class) {

				return Integer.parseInt(text);

			} else if (type.isEnum()) {

				return valueOf(type, text);
			}

			throw new UnsupportedOperationException(method.toString());
		}

		private NodeList select(final Method method) throws XPathExpressionException {

			final XPath xpath = method.getAnnotation(XPath.class);

			if (xpath == null) {

				throw new UnsupportedOperationException("No @XPath on: " + method);
			}

			return (NodeList) XPathFactory.newInstance().newXPath().evaluate(xpath.value(), node,
					XPathConstants.NODESET);
		}
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static Object valueOf(final Class<?> enumType, final String text) {

		return Enum.valueOf((Class) enumType, text);
	}
}
