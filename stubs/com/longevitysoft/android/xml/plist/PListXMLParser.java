/*
 * Stand-in for the android-xml-plist parser (outside code no registry serves): only what Settings
 * calls. The parsing itself is done by dd-plist.
 */
package com.longevitysoft.android.xml.plist;

import com.dd.plist.PropertyListParser;
import com.longevitysoft.android.xml.plist.domain.PList;
import com.longevitysoft.android.xml.plist.domain.PListObject;

import java.io.InputStream;

public class PListXMLParser {
	private PListXMLHandler handler;

	public void setHandler(PListXMLHandler handler) {
		this.handler = handler;
	}

	public PListXMLHandler getHandler() {
		return handler;
	}

	/** Parses the stream and leaves the result in the handler's getPlist(). */
	public void parse(InputStream is) throws Exception {
		handler.plist = new PList(PListObject.wrap(PropertyListParser.parse(is)));
	}
}
