/*
 * Replacement for the OpenUDID library (outside code): a random device id, made once and kept in the
 * SharedPreferences.
 */
package org.openudid;

import java.util.UUID;

import android.content.Context;
import android.content.SharedPreferences;

public class OpenUDID_manager
{
	private static String openUDID;

	public static void sync(Context context)
	{
		SharedPreferences prefs = context.getSharedPreferences("openudid_prefs", Context.MODE_PRIVATE);
		openUDID = prefs.getString("openudid", null);
		if (openUDID == null)
		{
			openUDID = UUID.randomUUID().toString().replace("-", "");
			prefs.edit().putString("openudid", openUDID).commit();
		}
	}

	public static String getOpenUDID()
	{
		return openUDID;
	}
}
