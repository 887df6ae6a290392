/*
 * Holds one player's identity as read from XML and kept across Java serialization. parseAttributes
 * takes the numeric id, user_id and role_id attributes, and endElement fills the text fields as
 * each closing tag arrives. defaults() runs both in the constructor and before default
 * deserialization, so any field the stream does not carry keeps its empty or -1 value. The getters
 * turn empty strings into null, and getPickName picks the first usable label for display.
 */
package com.oblavan.base.data;

import com.oblavan.base.gamelogic.BagObjectController;

import common.utils.XMLParsable;

import java.io.IOException;
import java.io.NotActiveException;
import java.io.ObjectInputStream;
import java.io.Serializable;

import org.xml.sax.Attributes;

public class F3Player implements XMLParsable, Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Back-reference to the owning circuit; getRole reaches the circuit's controller through it.
	 */
	public Circuit circuit;
	
	public String email;
	public String name;
	public String firstname;
	public String pseudo;
	public String phone;
	
	public int ID;
	public int userID;
	public int roleID;

	public BagObjectController controller;
	public static int internalIDCounter;
	
	public F3Player(Circuit circuit) {
		super();
		this.circuit = circuit;
		defaults();
	}

	private void defaults() {	
		email = "";
		name = "";
		firstname = "";
		pseudo = "";
		phone = "";
		// -1 marks the ids as not yet parsed, because parseAttributes sets all three.
		ID = -1;
		userID = -1;
		roleID = -1;
	}

	/**
	 * Integer.parseInt throws NumberFormatException when any of the three attributes is missing or
	 * not numeric, so a malformed element fails here.
	 */
	public void parseAttributes(Attributes attributes) {
			
		String attr = attributes.getValue("id");
		ID = Integer.parseInt(attr);
		
		userID = Integer.parseInt(attributes.getValue("user_id"));
		roleID = Integer.parseInt(attributes.getValue("role_id"));
		
	}

	/**
	 * Returns null for every child element, so this object creates no nested parser.
	 */
	public XMLParsable startElement(String namespaceURI, String localName, String qName, Attributes attributes) {
		return null;
	}

	/**
	 * Tag names match case-insensitively, and unknown tags are ignored; a repeated tag overwrites
	 * the earlier value.
	 */
	public int endElement(String namespaceURI, String localName, String qName, String value) {
		if (localName.equalsIgnoreCase("name"))
			name = value;
		else if (localName.equalsIgnoreCase("email"))
			email = value;
		else if (localName.equalsIgnoreCase("firstname"))
			firstname = value;
		else if (localName.equalsIgnoreCase("pseudo"))
			pseudo = value;
		else if (localName.equalsIgnoreCase("phone"))
			phone = value;

		// Returns -1 only for the closing f3player tag and 0 for any other tag.
		return localName.equalsIgnoreCase("f3player") ? -1 : 0; 
	}
	
	private void readObject(ObjectInputStream ois)
	  throws NotActiveException, IOException, ClassNotFoundException {
		defaults();
		ois.defaultReadObject();
	}	
	
	/**
	 * Reads the role name from the circuit controller's f3Role(), not from this object's roleID.
	 */
	public String getRole() {
		return circuit.controller.f3Role().name;
	}

	/**
	 * Joins firstname and name with one space, skipping either one if it is null or empty. For
	 * example, "Ana" and "" give "Ana"; both empty give null.
	 */
	public String getName() {		
		String ret = "";
		boolean addedSomething = false;
		if (firstname != null && firstname.length() > 0) {
			if (addedSomething)
				ret += " ";
			addedSomething = true;
			ret += firstname;
		}
		if (name != null && name.length() > 0) {
			if (addedSomething)
				ret += " ";
			addedSomething = true;
			ret += name;
		}
		
		if (!addedSomething)
			ret = null;
		
		return ret;
	}
	
	public String getPseudo() {		
		return pseudo != null && pseudo.length() > 0 ? pseudo : null;
	}
	
	public String getPhone() {		
		return phone != null && phone.length() > 0 ? phone : null;
	}
	
	public String getMail() {		
		return email != null && email.length() > 0 ? email : null;
	}
	
	
	/**
	 * Uses firstname plus name; if both are empty, it falls back to pseudo, then phone, then
	 * email. Unlike getName, it returns "" rather than null when nothing is set, so callers can
	 * show the result directly.
	 */
	public String getPickName() {		
		String ret = "";
		boolean addedSomething = false;
		if (firstname != null && firstname.length() > 0) {
			if (addedSomething)
				ret += " ";
			addedSomething = true;
			ret += firstname;
		}
		if (name != null && name.length() > 0) {
			if (addedSomething)
				ret += " ";
			addedSomething = true;
			ret += name;
		}
		if (!addedSomething && pseudo != null && pseudo.length() > 0) {
			if (addedSomething)
				ret += " ";
			addedSomething = true;
			ret += pseudo;
		}
		if (!addedSomething && phone != null && phone.length() > 0) {
			if (addedSomething)
				ret += " ";
			addedSomething = true;
			ret += phone;
		}
		if (!addedSomething && email != null && email.length() > 0) {
			if (addedSomething)
				ret += " ";
			addedSomething = true;
			ret += email;
		}
		
		return ret;
	}
	
	public String toString() {
		return "{" + super.toString() + ",ID=" + ID + ",name=" + name + ",pseudo=" + pseudo + "}";

	}
}
