/*
 * Stores one map marker and turns it into an overlay item colored by the solved state of its
 * riddle. Serialization writes only the answer's ID, and readExternal resolves it through the
 * static restoredCircuit. That circuit must be set, with allAnswers filled, before any annotation
 * is read.
 */
package com.oblavan.base.gamelogic;

import com.oblavan.base.data.Circuit;
import com.oblavan.base.data.CircuitRiddle;
import com.oblavan.base.data.RiddleAnswer;
import com.oblavan.base.mapoverlay.AnnotationOverlayItem;
import com.google.android.maps.GeoPoint;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class MapAnnotation implements Externalizable {

	private static final long serialVersionUID = 1L;

	/**
	 * Static and shared by all instances, so it must point at the circuit being restored before
	 * deserialization starts.
	 */
	public static Circuit restoredCircuit;

	public double latitude;
	public double longitude;
	public String title;
	public String subTitle;
	public int type;
	public RiddleAnswer answer;
	
	public MapAnnotation() {
		super();
		latitude = 0.0;
		longitude = 0.0;
		title = "";
		subTitle = "";
		type = 0;
		answer = null;
	}
	
	/**
	 * With no answer the marker is blue and riddleID is -1. Otherwise solved 0 is blue, 2 is
	 * green, 1 is orange and any other value is red.
	 */
	public AnnotationOverlayItem getOverlayItem() {

		int type = AnnotationOverlayItem.OVERLAY_ITEM_BLUE;
		int riddleID = -1;
		if (answer != null) {
			riddleID = answer.circuitRiddle.ID;
			if (answer.circuitRiddle.controller.solved == 0) {
				type = AnnotationOverlayItem.OVERLAY_ITEM_BLUE;
			}
			else if (answer.circuitRiddle.controller.solved == 2) {
				type = AnnotationOverlayItem.OVERLAY_ITEM_GREEN;
			}
			else if (answer.circuitRiddle.controller.solved == 1) {
				type = AnnotationOverlayItem.OVERLAY_ITEM_ORANGE;
			}
			else {
				type = AnnotationOverlayItem.OVERLAY_ITEM_RED;
			}
		}

		
		
		// GeoPoint takes integer microdegrees, and the cast truncates toward zero: 45.5 becomes
		// 45500000.
		GeoPoint point = new GeoPoint((int)(latitude * 1e6), (int)(longitude * 1e6));
		return new AnnotationOverlayItem(point, title, subTitle, type, riddleID);
	}

	public boolean isForRiddle(CircuitRiddle riddle) {
		return answer != null && answer.circuitRiddle == riddle;
	}
	
	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeInt(0);//version
		out.writeDouble(latitude);
		out.writeDouble(longitude);
		out.writeUTF(title);
		out.writeUTF(subTitle);
		out.writeInt(type);
		// -1 stands for no answer; readExternal maps any negative id back to null.
		if (answer != null) {
			out.writeInt(answer.ID);
		}
		else
			out.writeInt(-1);
	}
	
	@Override
	public void readExternal(ObjectInput in) throws IOException,
			ClassNotFoundException {
		// The version is read only to keep the stream aligned.
		in.readInt();//version
		latitude = in.readDouble();
		longitude = in.readDouble();
		title = in.readUTF();
		subTitle = in.readUTF();
		type = in.readInt();
		int answerID = in.readInt();
		if (answerID >= 0)
			answer = restoredCircuit.allAnswers.get(answerID);
		else
			answer = null;
	}
	
}
