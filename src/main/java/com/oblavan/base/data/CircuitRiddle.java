/*
 * Holds one question of a circuit, parsed from a question element: parseAttributes reads its id
 * and flags, startElement builds the RiddleAnswer and BagObject children, and endElement stores
 * the texts and, on the closing question tag, creates and initialises the CircuitRiddleController.
 * writeControllers and readControllers stream that controller and then each answer's controller in
 * list order, as part of the circuit-wide stream.
 */
package com.oblavan.base.data;

import com.oblavan.base.gamelogic.CircuitRiddleController;

import common.utils.XMLParsable;

import java.io.IOException;
import java.io.NotActiveException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.Serializable;
import java.util.ArrayList;

import org.xml.sax.Attributes;

public class CircuitRiddle implements XMLParsable, Serializable {
	private static final long serialVersionUID = 1L;
	
	/** this is not saved from save/restore
	 *  reference to the controller held by this riddle
	 *  has to be assigned after Serializable deserialization 
	 *  controller has a reference here back */
    public CircuitRiddleController 			controller;
    
    /** not saved to xml, reference to circuit containing this riddle */
    public Circuit 							circuit;
    
	public String 							title;
	public String 							htmlQuestion;
	public String 							htmlAnswer;
	public ArrayList<RiddleAnswer> 			answers;
	public int 								ID;
	public int 								compulsory;
	/**
	 * Comes from the optional possible_retry attribute and stays 0 when it is absent.
	 */
	public int 								possibleRetry;
	/**
	 * tips and rewards are reset to null in parseAttributes and only become lists when their
	 * wrapper element opens.
	 */
	public ArrayList<BagObject>			    tips;
	public ArrayList<BagObject> 			rewards;

	/**
	 * Keeps the owning circuit so that BagObject children are created against the circuit rather
	 * than the riddle.
	 */
	public CircuitRiddle(Circuit c) {
		this.circuit = c;
		defaults();
	}
	
	private void defaults() {
		controller = null;
		compulsory = 0;
		possibleRetry = 0;
	}	
	
	/* (non-Javadoc)
	 * @see common.utils.XMLParsable#parseAttributes(org.xml.sax.Attributes)
	 */
	@Override
	public void parseAttributes(Attributes attributes) {
		tips = null;
		rewards = null;
		String tmp = attributes.getValue("id");
		ID = Integer.parseInt(tmp);
		// compulsory is required; a missing or non-numeric value throws NumberFormatException.
		compulsory = Integer.parseInt(attributes.getValue("compulsory"));
		tmp = attributes.getValue("possible_retry");
		if (tmp != null)
			possibleRetry = Integer.parseInt(tmp);
	}
	
	@Override
	public XMLParsable startElement(java.lang.String uri, java.lang.String localName,
            java.lang.String qName, Attributes attributes) {

		if (localName.equals("answers")) {
			answers = new ArrayList<RiddleAnswer>();
		} else if (localName.equals("tips")) {
			tips = new ArrayList<BagObject>();
		} else if (localName.equals("rewards")) {
			rewards = new ArrayList<BagObject>();
		} else if (localName.equals("object")) {
			// The object goes into rewards once a rewards element has opened, otherwise into tips;
			// if neither has opened, it is parsed and returned but kept in no list.
			BagObject q = new BagObject(circuit);
			q.parseAttributes(attributes);
			if (rewards != null)
				rewards.add(q);
			else if (tips != null)
				tips.add(q);
			return q;
		} else if (localName.equals("answer")) {
			RiddleAnswer q = new RiddleAnswer(this);
			q.parseAttributes(attributes);
			// An answers element must open before any answer, since it creates this list.
			answers.add(q);
			return q;
		} 

		return null;
	}

	@Override
	public int endElement(java.lang.String uri, java.lang.String localName,
            java.lang.String qName, String value) {
		if (localName.equalsIgnoreCase("title")) {
			title = value;
		} else if (localName.equalsIgnoreCase("html_question")) {
			htmlQuestion = value;
		} else if (localName.equalsIgnoreCase("html_answer")) {
			htmlAnswer = value;
		} else if (localName.equalsIgnoreCase("question")) {
			// The closing question tag ends this riddle's parse; the controller is built here so
			// it sees the title, texts and all answers.
			controller = new CircuitRiddleController(this);
			controller.init();
			return -1; // end document
		}

		return 0;
	}	
	
	private void readObject(ObjectInputStream ois)
            throws NotActiveException, IOException, ClassNotFoundException {
		// Resets controller, compulsory and possibleRetry before defaultReadObject fills the
		// stored fields.
		defaults();
		
		ois.defaultReadObject();
	}	
	
	public void readControllers(ObjectInput in) throws IOException, ClassNotFoundException {
		// version written by writeControllers
		in.readInt();
		
		// controller must already be set, and answers is read in list order, so the list must hold
		// the same answers in the same order as when written.
		controller.readExternal(in);
		
		int nb = answers.size();
		for (int i = 0; i < nb; i++) {
			RiddleAnswer answer = answers.get(i);
			answer.readControllers(in);
		}
		
	}	
	
	public void writeControllers(ObjectOutput out) throws IOException {
		// Version 0; readControllers reads this number but does not branch on it.
		int version = 0;
		out.writeInt(version);
		
		controller.writeExternal(out);
		
		int nb = answers.size();
		for (int i = 0; i < nb; i++) {
			RiddleAnswer answer = answers.get(i);
			answer.writeControllers(out);
		}
		
	}	
	
	@Override
	public String toString() {
		return "{" + super.toString() + "," +
				"ID=" + ID + ",title=" + title + "}";	
	}
}
