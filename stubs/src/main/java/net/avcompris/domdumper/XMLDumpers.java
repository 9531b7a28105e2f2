// Stand-in, written for this project, for the factory of XML dumpers: builds the document with the
// JDK's DOM and writes it with a Transformer when the root element is closed.
package net.avcompris.domdumper;

import java.io.File;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public abstract class XMLDumpers {

	public static Dumper newDumper(final String rootName, final File outFile, final String encoding)
			throws IOException {

		final Document document;

		try {

			document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();

		} catch (final ParserConfigurationException e) {

			throw new IOException(e);
		}

		final Element root = document.createElement(rootName);

		document.appendChild(root);

		return new ElementDumper(root, null, outFile, encoding);
	}

	private static final class ElementDumper implements Dumper {

		private final Element element;
		private final ElementDumper parent;
		private final File outFile;
		private final String encoding;

		private ElementDumper(final Element element, final ElementDumper parent, final File outFile,
				final String encoding) {

			this.element = element;
			this.parent = parent;
			this.outFile = outFile;
			this.encoding = encoding;
		}

		@Override
		public Dumper addAttribute(final String name, final String value) {

			if (value != null) {

				element.setAttribute(name, value);
			}

			return this;
		}

		@Override
		public Dumper addAttribute(final String name, final long value) {

			return addAttribute(name, Long.toString(value));
		}

		@Override
		public Dumper addElement(final String name) {

			final Element child = element.getOwnerDocument().createElement(name);

			element.appendChild(child);

			return new ElementDumper(child, this, outFile, encoding);
		}

		@Override
		public Dumper addCharacters(final String text) {

			element.appendChild(element.getOwnerDocument().createTextNode(text));

			return this;
		}

		@Override
		public Dumper close() throws IOException {

			if (parent == null) {

				try {

					final Transformer transformer = TransformerFactory.newInstance().newTransformer();

					transformer.setOutputProperty(OutputKeys.ENCODING, encoding);

					transformer.transform(new DOMSource(element.getOwnerDocument()), new StreamResult(outFile));

				} catch (final TransformerException e) {

					throw new IOException(e);
				}
			}

			return parent;
		}
	}
}
