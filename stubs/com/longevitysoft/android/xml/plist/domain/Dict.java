/*
 * Stand-in for the android-xml-plist <dict>, over a dd-plist NSDictionary.
 */
package com.longevitysoft.android.xml.plist.domain;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;

import java.util.ArrayList;

public class Dict extends PListObject {
	private NSDictionary dict;

	public Dict(NSDictionary dict) {
		this.dict = dict;
	}

	/** @return the value under key, or null */
	public PListObject getConfigurationObject(String key) {
		return wrap(dict.objectForKey(key));
	}

	public PListString getConfiguration(String key) {
		return (PListString) getConfigurationObject(key);
	}

	public ArrayList<PListObject> getConfigurationArray(String key) {
		ArrayList<PListObject> list = new ArrayList<PListObject>();
		for (NSObject o : ((NSArray) dict.objectForKey(key)).getArray()) list.add(wrap(o));
		return list;
	}
}
