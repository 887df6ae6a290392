package com.oblavan.base.network;

import com.oblavan.base.data.BagObject;
import com.oblavan.base.data.Circuit;

import common.utils.XMLParsable;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler that builds a Circuit: each element goes to the XMLParsable on top of the stack.
 */
public class CircuitXMLHandler extends DefaultHandler {
	public Circuit circuit;
	private ArrayList<XMLParsable> stack = new ArrayList<XMLParsable>();
	private StringBuilder text = new StringBuilder();

	@Override
	public void startDocument() {
		// Saved progress finds objects again by internalID, so each parse numbers them from 0.
		BagObject.internalIDCounter = 0;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		// A parser that is not namespace aware leaves localName empty.
		String name = localName.length() > 0 ? localName : qName;
		text.setLength(0);
		if (stack.isEmpty()) {
			if (name.equals("circuit")) {
				circuit = new Circuit();
				circuit.parseAttributes(attributes);
				stack.add(circuit);
			}
			return;
		}
		XMLParsable child = stack.get(stack.size() - 1).startElement(uri, name, qName, attributes);
		if (child != null) stack.add(child);
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		text.append(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		String name = localName.length() > 0 ? localName : qName;
		String value = text.toString();
		text.setLength(0);
		if (stack.isEmpty()) return;
		if (stack.get(stack.size() - 1).endElement(uri, name, qName, value) == -1) stack.remove(stack.size() - 1);
	}
}
