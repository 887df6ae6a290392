package com.oblavan.base.components.portal;

import android.content.Context;

/**
 * The games of one Furet2 author: a list searched by the author's name, which shows in the search field.
 */
public class UserGamesViewF2 extends GamesView {

	public UserGamesViewF2(Context context, int userId, String userName) {
		super(context, null, true, userName, true, -1, -1);
	}
}
