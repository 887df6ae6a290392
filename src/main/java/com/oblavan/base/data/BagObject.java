/*
 * Holds one collectable bag object of a circuit, filled either from XML or from values given in
 * code. With the parsing constructor, parseAttributes reads the object tag's attributes.
 * endElement then takes child text and creates the controller only when the object tag closes. The
 * code-built constructor creates the controller at once and does not add the object to
 * circuit.allObjects. Each instance takes the next value of the static internalIDCounter as its
 * internalID. Controller state is saved apart from default serialization, through writeControllers
 * and readControllers.
 */
package com.oblavan.base.data;

import com.oblavan.base.gamelogic.BagObjectController;

import common.utils.XMLParsable;

import java.io.IOException;
import java.io.NotActiveException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.Serializable;

import org.xml.sax.Attributes;

public class BagObject implements XMLParsable, Serializable {
	
	private static final long serialVersionUID = 1L;
	public Circuit circuit;
	public String title;
	public String shortTitle;
	public int ID;
	public String asset;
	public String icon;
	public int type;
	public int type2;
	public int referenceID;
	public int parentID;
	public int order;
	public int value;
	public int durationMin;
	public int durationMax;
	public int pointsMin;
	public int pointsMax;
	public String mustOwnObjectIds;
	public int goldMax;
	public int goldMin;
	public int fromF3PlayerId;
	public int mustBeF3RoleId;
	public int remoteDestF3RoleId;
	public int remoteType;
	public String html;
	public BagObjectController controller;
	public int internalID;
	/**
	 * Shared across all instances and advanced by every defaults() call, including the one made
	 * during deserialization.
	 */
	public static int internalIDCounter = 0;
	
	public BagObject(Circuit circuit) {
		this.circuit = circuit;
		defaults();
		// Only parsed objects are listed: objects made during play are not in the re-parsed
		// circuit that reads the save back.
		circuit.allObjects.put(internalID, this);
	}
	
	public BagObject(Circuit circuit, int type, int value, String shortTitle, String title, String html) {
		this.circuit = circuit;
		defaults();
		this.type = type;
		this.value = value;
		this.shortTitle = shortTitle;
		this.title = title;
		this.html = html;
		controller = new BagObjectController(this);
		controller.init();
	}
	
	private void defaults() {
		title = "";
		shortTitle = "";
		icon = "";
		html = "";
		asset = "";
		type = 0;
		type2 = 0;
		referenceID = 0;
		parentID = 0;
		order = 0;
		value = 0;
		durationMin = 0;
		durationMax = 0;
		pointsMin = 0;
		pointsMax = 0;
		mustOwnObjectIds = "";
		goldMax = 0;
		goldMin = 0;
		// Defaults to -2, unlike the other numeric fields, which start at 0.
		fromF3PlayerId = -2;
		mustBeF3RoleId = 0;
		remoteDestF3RoleId = 0;
		remoteType = 0;
		controller = null;
		internalID = internalIDCounter;
		internalIDCounter ++;
	}

	@Override
	public void parseAttributes(Attributes atts) {
		String s = atts.getValue("id");
		// id, type, reference_id, parent_id, order and value are required: a missing value makes
		// parseInt throw NumberFormatException.
		ID = Integer.parseInt(s);
		type = Integer.parseInt(atts.getValue("type"));
		referenceID = Integer.parseInt(atts.getValue("reference_id"));
		parentID = Integer.parseInt(atts.getValue("parent_id"));
		order = Integer.parseInt(atts.getValue("order"));
		value = Integer.parseInt(atts.getValue("value"));
		s = atts.getValue("duration_min");
		// The optional attributes keep their defaults when absent or empty.
		if (s!=null&&s.length()>0) durationMin = Integer.parseInt(s);
		s = atts.getValue("duration_max");
		if (s!=null&&s.length()>0) durationMax = Integer.parseInt(s);
		s = atts.getValue("points_min");
		if (s!=null&&s.length()>0) pointsMin = Integer.parseInt(s);
		s = atts.getValue("points_max");
		if (s!=null&&s.length()>0) pointsMax = Integer.parseInt(s);
		s = atts.getValue("gold_min");
		if (s!=null&&s.length()>0) goldMin = Integer.parseInt(s);
		s = atts.getValue("gold_max");
		if (s!=null&&s.length()>0) goldMax = Integer.parseInt(s);
		s = atts.getValue("must_own_object_ids");
		if (s!=null&&s.length()>0) mustOwnObjectIds = s;
		s = atts.getValue("role_id");
		if (s!=null&&s.length()>0) mustBeF3RoleId = Integer.parseInt(s);
		s = atts.getValue("dest_role_id");
		if (s!=null&&s.length()>0)  remoteDestF3RoleId = Integer.parseInt(s);
		s = atts.getValue("remote_type");
		if (s!=null&&s.length()>0) remoteType = Integer.parseInt(s);
		s = atts.getValue("from_player_id");
		if (s!=null&&s.length()>0) fromF3PlayerId = Integer.parseInt(s);
		s = atts.getValue("type2");
		// type2 is checked only for null, so an empty value throws NumberFormatException.
		if (s!=null) type2 = Integer.parseInt(s);
	}

	@Override
	public XMLParsable startElement(String uri, String localName, String qName, Attributes attributes) {
		// Returning null means no nested element gets its own parser.
		return null;
	}
	
	@Override
	public int endElement(String uri, String localName, String qName, String currentText) {
		if (localName.equalsIgnoreCase("title")) {
			title = currentText;
		} else if (localName.equalsIgnoreCase("short_title")) {
			shortTitle = currentText;
		} else if (localName.equalsIgnoreCase("icon")) {
			icon = currentText;
		} else if (localName.equalsIgnoreCase("html")) {
			html = currentText;
		} else if (localName.equalsIgnoreCase("asset")) {
			asset = currentText;
		}
		// Returns -1 only when the closing tag is object, after the controller is created. Every
		// other tag returns 0.
		if (localName.equalsIgnoreCase("object")) {
			controller = new BagObjectController(this);
			controller.init();
			return -1;
		}
		return 0;
	}

	private void readObject(ObjectInputStream aStream) throws NotActiveException, IOException, ClassNotFoundException {
		// Deserialization skips the constructor, so defaults() sets the values first. Fields the
		// stream carries are then overwritten, including internalID, but the shared counter has
		// still advanced.
		defaults();
		aStream.defaultReadObject();
	}

	public void readControllers(ObjectInput in) throws IOException, ClassNotFoundException {
		// Reads and discards the version int that writeControllers writes as 0. Reading and
		// writing must use the same order, and the controller must already exist.
		in.readInt();//version
		controller.readExternal(in);
	}

	public void writeControllers(ObjectOutput out) throws IOException {
		out.writeInt(0);
		controller.writeExternal(out);
	}
	
	@Override
	public String toString() {
		return "{"+super.toString()+",ID="+ID+",shortTitle="+shortTitle+"}";
	}

}
