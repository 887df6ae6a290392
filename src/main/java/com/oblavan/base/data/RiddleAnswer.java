/*
 * Holds one answer of a circuit riddle, built by SAX-style callbacks and saved by Java
 * serialization. parseAttributes reads the numeric fields and registers the answer in the
 * circuit's allAnswers by ID, which other classes use to find it later. endElement collects the
 * title, description, correct answers and choices, then creates and initializes the
 * RiddleAnswerController once the answer element closes. The controller's state is saved
 * separately through writeControllers and readControllers.
 */
package com.oblavan.base.data;

import com.oblavan.base.gamelogic.RiddleAnswerController;

import common.utils.XMLParsable;

import java.io.IOException;
import java.io.NotActiveException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xml.sax.Attributes;

public class RiddleAnswer implements XMLParsable, Serializable {

	private static final long serialVersionUID = 1L;

	public CircuitRiddle circuitRiddle;
	/**
	 * Filled in document order from each correct_answer tag; for type 14, canShowDynPuzzlePieces
	 * reads entry 0 as JSON.
	 */
	public ArrayList<String> correctAnswers;
	public ArrayList<String> choices;
	
	public String title;
	public String description;

	public int ID;
	public int type;
	public int pointsReward;
	public int maxAttempts;
	
	public RiddleAnswerController controller;
	
	public RiddleAnswer(CircuitRiddle circuitRiddle) {
		super();
		this.circuitRiddle = circuitRiddle;
		defaults();
	}

	private void defaults() {	
		title = "";
		description = "";
		correctAnswers = new ArrayList<String>();
		choices = new ArrayList<String>();
		controller = null;
	}

	public void parseAttributes(Attributes attributes) {			
		String attr = attributes.getValue("id");
		ID = Integer.parseInt(attr);
		
		type = Integer.parseInt(attributes.getValue("type"));
		maxAttempts = Integer.parseInt(attributes.getValue("max_attempts"));
		pointsReward = Integer.parseInt(attributes.getValue("points_reward"));
		// Registration happens when the opening tag is parsed, before the child elements are read,
		// so the map entry exists even while title and lists are still empty.
		circuitRiddle.circuit.allAnswers.put(ID, this);
	}

	public XMLParsable startElement(String namespaceURI, String localName, String qName, Attributes attributes) {
		return null;
	}

	public int endElement(String namespaceURI, String localName, String qName, String value) {
		if (localName.equalsIgnoreCase("title"))
			title = value;
		else if (localName.equalsIgnoreCase("correct_answer"))
			correctAnswers.add(value);
		else if (localName.equalsIgnoreCase("choice"))
			choices.add(value);
		else if (localName.equalsIgnoreCase("description"))
			description = value;
		
		// The controller is created only at the closing answer tag, after every child element has
		// filled the lists it may read in init().
		if (localName.equalsIgnoreCase("answer")) {
			controller = new RiddleAnswerController(this);;
			controller.init();
		}
		
		return localName.equalsIgnoreCase("answer") ? -1 : 0; 
	}
	
	private void readObject(ObjectInputStream ois)
	  throws NotActiveException, IOException, ClassNotFoundException {
		defaults();
		ois.defaultReadObject();
	}
	

	/**
	 * Reads and discards the version int that writeControllers writes, then delegates. The calls
	 * must mirror writeControllers exactly, and controller must already exist.
	 */
	public void readControllers(ObjectInput in) throws IOException, ClassNotFoundException {
		in.readInt();//version
		controller.readExternal(in);
	}

	public void writeControllers(ObjectOutput out) throws IOException {
		out.writeInt(0);//version
		controller.writeExternal(out);
	}
	
	public String toString() {
		return "{" + super.toString() + ",ID=" + ID + ",title=" + title + "}";

	}

	/**
	 * Applies only to type 14; every other type returns false. It walks the pieces array in the
	 * JSON of the first correct answer and returns true at the first piece whose object_id is "-1"
	 * or whose object the circuit controller finds. For ids "1","-1","2", when object 1 is not
	 * found, the "-1" entry yields true. A JSON or number parse error is swallowed and gives
	 * false.
	 */
	public boolean canShowDynPuzzlePieces() {

		boolean result = true;
		
		if (type == 14) {
			//jsonStr :
			/*dyn_puzzle
			{"pieces":
				[{"object_id":"1","piece_id":0},
				{"object_id":"-1","piece_id":0},
				{"object_id":"2","piece_id":0}]
				,"type":"3"}
			*/
			
			String jsonStr = correctAnswers.get(0);

			try {	
				
				JSONObject jsonObj = new JSONObject(jsonStr);
				JSONArray jsonPieces = jsonObj.getJSONArray("pieces");
			    
				for(int i = 0 ; i < jsonPieces.length() ; i++){
					String objectIdStr = jsonPieces.getJSONObject(i).getString("object_id");

					if (objectIdStr.equals("-1")) 
						return result;
					
					BagObject object = circuitRiddle.circuit.controller.getObjectWithId(Integer.parseInt(objectIdStr));
					if (object != null) //the player owns the object of this piece
						return result;
					
				}

			} catch (Exception e) {
			}
		}

		return false;
	}
	
}
