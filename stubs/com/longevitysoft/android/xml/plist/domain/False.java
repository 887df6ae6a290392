/*
 * Stand-in for the android-xml-plist <false/> value.
 */
package com.longevitysoft.android.xml.plist.domain;

public class False extends PListObject {
}
