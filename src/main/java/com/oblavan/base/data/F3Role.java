/*
 * Describes one role read from XML: parseAttributes takes the numeric id and need_smartphone
 * attributes, and endElement fills avatar and name. It returns -1 when the f3role element closes.
 * defaults() runs in the constructor and again before default deserialization, so fields missing
 * from the stream keep empty or -1 values.
 */
package com.oblavan.base.data;

import common.utils.XMLParsable;

import java.io.IOException;
import java.io.NotActiveException;
import java.io.ObjectInputStream;
import java.io.Serializable;

import org.xml.sax.Attributes;

public class F3Role implements XMLParsable, Serializable {

	private static final long serialVersionUID = 1L;

	public Circuit circuit;
	
	public String avatar;
	public String name;
	
	public int ID;
	public int needSmartphone;

	public F3Role(Circuit circuit) {
		super();
		this.circuit = circuit;
		defaults();
	}

	private void defaults() {	
		avatar = "";
		name = "";
		ID = -1;
		needSmartphone = 0;
	}

	public void parseAttributes(Attributes attributes) {
			
		String attr = attributes.getValue("id");
		ID = Integer.parseInt(attr);
		
		// Parsed as an int rather than a boolean; a missing attribute makes parseInt throw.
		needSmartphone = Integer.parseInt(attributes.getValue("need_smartphone"));
		
	}

	public XMLParsable startElement(String namespaceURI, String localName, String qName, Attributes attributes) {
		return null;
	}

	/**
	 * Tag names match case-insensitively; any other tag leaves the fields unchanged.
	 */
	public int endElement(String namespaceURI, String localName, String qName, String value) {
		if (localName.equalsIgnoreCase("avatar"))
			avatar = value;
		else if (localName.equalsIgnoreCase("name"))
			name = value;

		return localName.equalsIgnoreCase("f3role") ? -1 : 0; 
	}
	
	private void readObject(ObjectInputStream ois)
	  throws NotActiveException, IOException, ClassNotFoundException {
		defaults();
		ois.defaultReadObject();
	}
	
	public String toString() {
		return "{" + super.toString() + ",ID=" + ID + ",name=" + name + "}";

	}
}
