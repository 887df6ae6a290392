package common.utils;

import org.xml.sax.Attributes;

/**
 * A node of the circuit XML that parses its own subtree, driven by CircuitXMLHandler.
 */
public interface XMLParsable {
	void parseAttributes(Attributes attributes);

	/** @return the child that takes this element's subtree (already parsed and listed), or null */
	XMLParsable startElement(String uri, String localName, String qName, Attributes attributes);

	/** @return -1 on this object's own closing tag, 0 otherwise */
	int endElement(String uri, String localName, String qName, String value);
}
