/*
 * Stand-in for the android-xml-plist document: its root element.
 */
package com.longevitysoft.android.xml.plist.domain;

public class PList {
	private PListObject root;

	public PList(PListObject root) {
		this.root = root;
	}

	public PListObject getRootElement() {
		return root;
	}
}
