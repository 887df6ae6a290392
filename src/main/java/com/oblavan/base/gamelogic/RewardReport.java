package com.oblavan.base.gamelogic;

import com.oblavan.base.data.BagObject;
import com.oblavan.base.data.CircuitRiddle;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * What adding one or more objects to the bag gave: gold, kept objects, annotations, unlocks and
 * parents brought back into view. Reports are summed by CircuitRiddleController.addRewardReport.
 */
public class RewardReport {
	public int gold;
	public int objects;
	public int annotations;
	public int unlocks;
	public int resetViews;
	public CircuitRiddle unlockedRiddle;
	public ArrayList<BagObject> objectsList = new ArrayList<BagObject>();
	/** gold received per sending player (FURET3), in arrival order **/
	public Map<String, Integer> goldByPlayerId = new LinkedHashMap<String, Integer>();
}
