/*
 * Holds one parameter value the player fills in, built from a riddle answer. It stores a name, a
 * shown value, a kind (0 text, 1 image), a default value2 and an extra param0. The constructor
 * derives value2 from the kind. updateWithAnswer refreshes only param0, captured copies value2
 * into value, and getEntryText stays empty until value differs from value2. Fields are written by
 * hand behind a leading format number that readExternal checks.
 */
package com.oblavan.base.gamelogic;

import com.oblavan.base.data.RiddleAnswer;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class UserParameter implements Externalizable {

	private static final long serialVersionUID = 1L;
	
	public String name;
	public String value;
	public int type; // 0 text 1 image
	public String value2;
	public String param0;
	
	public UserParameter() {
		
	}
	
	public UserParameter(RiddleAnswer answer) {
		// The name is the first correct answer, so the list must hold at least one entry or get(0)
		// throws.
		this.name = answer.correctAnswers.get(0);
		this.value = answer.controller.getDescriptionFromIndex(2);
		String tmp = answer.controller.getDescriptionFromIndex(0);
		// -1 stays when description 0 is neither "text" nor "image", and value2 is then left null;
		// description 0 must not be null, since equals is called on it.
		this.type = -1;
		if (tmp.equals("text")) {
			type = 0;
			this.value2 = this.value;
			if (this.value2 == null) this.value2 = "";
		} else if (tmp.equals("image")) {
			type = 1;
			value2 = "userparams/"+name+".png";
		}
		// With an image, a missing value falls back to the file path, e.g. name "avatar" gives
		// "userparams/avatar.png".
		if (this.value == null) this.value = this.value2;
		this.param0 = answer.controller.getDescriptionFromIndex(1);
		if (param0 == null) this.param0 = "";
	}
	
	public void updateWithAnswer(RiddleAnswer answer) {
		this.param0 = answer.controller.getDescriptionFromIndex(1);
		if (param0 == null) this.param0 = "";
	}
	
	public void captured() {
		this.value = value2;
	}
	
	public boolean isText() {
		return type == 0;
	}
	
	public boolean isImage() {
		return type == 1;
	}
	
	public String getEntryText() {
		// A value that still equals the default value2 counts as nothing entered, so an empty
		// string is returned.
		return (value.equals(value2)) ? "" : value;
	}
	
	public void writeExternal(ObjectOutput out) throws IOException {
		// Format number 1 tells readExternal that value2 follows type.
		out.writeInt(1);
		out.writeUTF(name);
		out.writeUTF(value);
		out.writeUTF(param0);
		out.writeInt(type);
		out.writeUTF(value2);
	}
	
	public void readExternal(ObjectInput in) throws IOException,
	ClassNotFoundException {
		// leading version written by writeExternal; value2 since version 1
		int version = in.readInt();
		name = in.readUTF();
		value = in.readUTF();
		param0 = in.readUTF();
		type = in.readInt();
		// version 0 has no value2: as the constructor makes it, an image's path or a text's value
		if (version >= 1) value2 = in.readUTF();
		else value2 = isImage() ? "userparams/"+name+".png" : value;
	}
	
}
