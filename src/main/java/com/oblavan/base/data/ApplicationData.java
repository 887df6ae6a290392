package com.oblavan.base.data;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The library saved in basesettings.data: IDs of the owned circuits, in the order they were added.
 * Name, fields and serialVersionUID must stay as they were under com.oblavan.jeudepiste.data so
 * old settings.data files convert.
 */
public class ApplicationData implements Serializable {
	private static final long serialVersionUID = 1L;

	public ArrayList<Integer> circuitIDs = new ArrayList<Integer>();
}
