package com.oblavan.base.components.portal;

import android.content.Context;

import com.oblavan.base.data.CircuitShort;

import java.util.ArrayList;

/**
 * The games of one Furet2 author: a list searched by the author's name, which shows in the search field, keeping
 * only the circuits of that author.
 */
public class UserGamesViewF2 extends GamesView {
	private final int userId;

	public UserGamesViewF2(Context context, int userId, String userName) {
		super(context, null, true, userName, true, -1, -1);
		this.userId = userId;
	}

	@Override
	public void setSearchResult(ArrayList<CircuitShort> searchResult) {
		// the name may stand in other authors' titles or descriptions too
		if (searchResult != null) {
			for (int i = searchResult.size() - 1; i >= 0; i--) {
				if (searchResult.get(i).f2_user_id != userId)
					searchResult.remove(i);
			}
		}
		super.setSearchResult(searchResult);
	}
}
