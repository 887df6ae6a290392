package com.oblavan.base.gamelogic;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Saved place of one piece of a type-13 image puzzle: ID is the piece's object ID, x and y the
 * piece's centre as ratios of the container image's width and height.
 */
public class PuzzlePieceLocation extends PointID implements Externalizable {

	public PuzzlePieceLocation() {
		super(0);
	}

	public PuzzlePieceLocation(int aID, double pX, double pY) {
		super(aID, pX, pY);
	}

	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeInt(0); //version
		out.writeInt(ID);
		out.writeDouble(x);
		out.writeDouble(y);
	}

	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		in.readInt(); //version
		ID = in.readInt();
		x = in.readDouble();
		y = in.readDouble();
	}
}
