package com.oblavan.townplayers;

import android.content.Context;

import com.oblavan.base.components.portal.GamesView;
import com.oblavan.base.data.CircuitShort;

import java.util.ArrayList;

/**
 * Join tab of the multiplayer mode: the list of sessions that the search returns, shown as a games list.
 */
public class Furet3JoinView extends GamesView {

	public Furet3JoinView(Context context, ArrayList<CircuitShort> circuitList, boolean search) {
		super(context, circuitList, search);
	}

	public Furet3JoinView(Context context, ArrayList<CircuitShort> circuitList, boolean search, String initKeyWord, boolean visibleKeyWord, int circuitLinkId, int playerId) {
		super(context, circuitList, search, initKeyWord, visibleKeyWord, circuitLinkId, playerId);
	}
}
