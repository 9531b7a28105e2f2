// Stand-in, written for this project, for the XML dumper interface that
// ElaborateLogUtils.generateXML writes through: see XMLDumpers.
package net.avcompris.domdumper;

import java.io.IOException;

public interface Dumper {

	/**
	 * A null value writes no attribute.
	 */
	Dumper addAttribute(String name, String value) throws IOException;

	Dumper addAttribute(String name, long value) throws IOException;

	/**
	 * Returns the new child element's Dumper.
	 */
	Dumper addElement(String name) throws IOException;

	Dumper addCharacters(String text) throws IOException;

	/**
	 * Returns the parent element's Dumper; closing the root writes the whole document.
	 */
	Dumper close() throws IOException;
}
