/*
 * Stand-in for the android-xml-plist <string> value.
 */
package com.longevitysoft.android.xml.plist.domain;

public class PListString extends PListObject {
	private String value;

	public PListString(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
