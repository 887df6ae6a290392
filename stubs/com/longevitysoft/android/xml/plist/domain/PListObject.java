/*
 * Stand-in for the android-xml-plist value types, made from dd-plist objects: a dict gives a Dict,
 * <false/> a False, a string a PListString, anything else a plain PListObject.
 */
package com.longevitysoft.android.xml.plist.domain;

import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;

public class PListObject {
	public static PListObject wrap(NSObject o) {
		if (o == null) return null;
		if (o instanceof NSDictionary) return new Dict((NSDictionary) o);
		if (o instanceof NSNumber && ((NSNumber) o).isBoolean() && !((NSNumber) o).boolValue()) return new False();
		if (o instanceof NSString) return new PListString(((NSString) o).getContent());
		return new PListObject();
	}
}
