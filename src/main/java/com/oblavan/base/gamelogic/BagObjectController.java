/*
 * Keeps the runtime state of one bag object: a view flag, an add counter, ordered child objects
 * and puzzle pieces. Children enter through the order-based insert, and each insert clears the
 * viewed flag up the parent chain. launchActivityOrGetViewToPush picks either a view to push or an
 * activity to launch from the object's type, and marks the object read the first time.
 * writeExternal and readExternal save this state under a version int, and children are stored as
 * internalIDs resolved through the circuit's allObjects.
 */
package com.oblavan.base.gamelogic;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.oblavan.base.ActivityReceiver;
import com.oblavan.base.Settings;
import com.oblavan.base.components.imagezoom.OfflineMapGallery;
import com.oblavan.base.components.objects.BagObjectsView;
import com.oblavan.base.components.objects.HtmlObjectView;
import com.oblavan.base.components.objects.ImagePuzzleActivity;
import com.oblavan.base.components.objects.OverlayCameraObjectActivity;
import com.oblavan.base.components.riddles.DynPuzzleAnswerActivity;
import com.oblavan.base.data.BagObject;
import com.oblavan.base.data.RiddleAnswer;
import com.qualcomm.QCARSamples.VideoPlayback.VideoPlayback;

import java.io.Externalizable;
import java.io.IOException;
import java.io.NotActiveException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.util.ArrayList;

public class BagObjectController implements Externalizable {

	private static final long serialVersionUID = 1L;

	/**
	 * 0 means unseen; readStart sets it to 1 and resetViewed sets it back to 0.
	 */
	public int viewed;
	public int added;
	
	/**
	 * Kept in descending order of order; equal orders keep their insertion order.
	 */
	public ArrayList<BagObject> childObjects;
	
	public ArrayList<PuzzlePieceLocation> puzzlePieces;

	/** load cache of rewardMustOwnObjecs **/
	private ArrayList<Integer> mustOwnObjectIdsArrCache = null;
	
	
	/**
	 * The bag object this controller belongs to; most checks read its type, html and circuit.
	 */
	BagObject object;
	
	public BagObjectController(BagObject o) {
		super();
		object = o;
		defaults();
	}

	private void defaults() {
		childObjects = new ArrayList<BagObject>();
		puzzlePieces = new ArrayList<PuzzlePieceLocation>();
	}
	
	public void init() {
	
		viewed = 0;
		added = 0;
		
	}

	/**
	 * True for a type 4 object with an asset whose html is empty or contains "no_html"; type 12
	 * uses it to choose a gallery.
	 */
	public boolean isImageOnly() {
		return 
		object.type == 4
		&& object.asset != null
		&& object.asset.length() > 0
		&& (object.html.length() == 0 
				|| object.html.indexOf("no_html") >= 0);
	}
	
	
	/**
	 * Inserting a child makes this object and its ancestors unseen again.
	 */
	public void addObject(BagObject o) {
		childObjects.add(getOrderedInsertIndexOjObject(o, childObjects), o);
		resetViewed();
	}

	public void addedToBag() {
		added++;
	}
	
	public boolean isViewed()
	{
		return viewed > 0;
	}
	
	/**
	 * Returns true only on the move from unseen to seen, so callers fire OBJECT_CHANGED once
	 * rather than on every open.
	 */
	public boolean readStart() {
		boolean result = true;
		if (viewed <= 0) {
			viewed = 1;
		} 
		else
			result = false;
		return result;
	}

	/** marks this object and its parents as not viewed **/
	public void resetViewed() {
		viewed = 0;
		// Walks up through parentID until a parent id of 0 or an id the circuit controller cannot
		// find.
		if (object.parentID != 0) {
			BagObject parent = object.circuit.controller.getObjectWithId(object.parentID);
			if (parent != null)
				parent.controller.resetViewed();
		}
	}

	/**
	 * Dispatches on object.type: some types return a view for the caller to push, others launch an
	 * activity and return null. Any returned view, and most launched types, count as a read, and
	 * the first read fires OBJECT_CHANGED. Types not listed return null and are not marked read.
	 */
	public View launchActivityOrGetViewToPush(Context context) {
		View addView = null;
		Boolean read = false;
		
		if (object.type == 12) {
			// With no children this stays true, giving a gallery with an empty image list.
			boolean diaporama = true;
			for (BagObject cO : childObjects) {
				if (!cO.controller.isImageOnly())  {
					diaporama = false;
					break;
				}
			}
			if (diaporama)  {
				ArrayList<String> imageUrls = new ArrayList<String>();
				for (BagObject cO : childObjects) {
					imageUrls.add(cO.asset);
				}
				addView = new OfflineMapGallery(context, imageUrls, 0);	
			}
			else {
				addView = new BagObjectsView(context, childObjects);

			}
		}
		else if (object.type == 2 || object.type == 4) {
			addView = new HtmlObjectView(context, object);
		}
		else if (object.type == 5) {
			read = true;
			OverlayCameraObjectActivity.launch(context, object.asset, object.html.contains("camera_shot"), false);
		}
		else if (object.type == 13) {
			read = true;
			ImagePuzzleActivity.launch(this);
		}
		else if (object.type == 15 || object.type == 16) {
			RiddleAnswer answer = null;
			BagObject objectLink = null;
			
			// A type 16 piece opens the answer of the type 15 object whose puzzle JSON lists it; a
			// type 15 object uses its own referenceID.
			if (object.type == 16) {
				objectLink = object.circuit.controller.findObjectDynPuzzleContaining(object);
			
				if (objectLink != null)
					answer = object.circuit.controller.getAnswerWithId(objectLink.referenceID);
			}
			else 
				answer = object.circuit.controller.getAnswerWithId(object.referenceID);
			
			if (answer != null) {
				if (answer.type == 14) {
					
					// For type 16 the containing puzzle is marked read and fires its own event,
					// while this piece stays unread because read remains false.
					if (objectLink == null) //for 15, read the object
						read = true;
					else if (objectLink.controller.readStart())
						ActivityReceiver.fireEvent("com.oblavan.base.OBJECT_CHANGED");

					DynPuzzleAnswerActivity.launch(answer, false);
				}
				else if (answer.type == 13) {
					read = true;
					VideoPlayback.launch(answer, false);
				} 			
			}

		}
		else if (object.type == 7 || object.type == 14) {
			read = true;
	        
			if (object.type == 14) {
				ArrayList<Integer> pages = new ArrayList<Integer>();
				// html holds map image names separated by |. For "a.png|b.png" with offlineMaps
				// [b.png, c.png], pages becomes [0]; names that don't match are skipped.
				String[] maps = object.html.split("\\|");
				int nb = maps.length;
				for (int i = 0; i < nb; i++) {
					String mapImg = maps[i];
					int index = object.circuit.controller.offlineMaps.indexOf(mapImg);
					if (index >= 0) {
						pages.add(index);
					}
				}
				// The event fires only when at least one name matched.
				if (pages.size() > 0) {
					object.circuit.controller.wantedOfflineMapIndexes = pages;
					ActivityReceiver.fireEvent("com.oblavan.base.OFFLINEMAP_INDEXES_INTENT");
				}
			}

	        // Both type 7 and type 14 switch to the map screen.
	        Settings.getInstance().engineActivity.selectMap(true);
		}

		if (addView != null) {
			read = true;
		}
		// readStart runs only after read is set, so a launch that marks nothing read does not
		// change viewed.
		if (read && readStart()) {
			ActivityReceiver.fireEvent("com.oblavan.base.OBJECT_CHANGED");
		}
		
			return addView;
	}

	/**
	 * Depth-first search: this object first, then each child subtree in list order; returns null
	 * when the id is absent.
	 */
	public BagObject getObjectWithId(int objectID) {
		if (object.ID == objectID)
			return object;
		for (BagObject object : childObjects) {
			BagObject found = object.controller.getObjectWithId(objectID);
			if (found != null)
				return found;
		}
		return null;
	}

	public int childCount() {
		return childObjects.size();
	}

	public ArrayList<String> childAssets() {
		ArrayList<String> toReturn = new ArrayList<String>();
		for (BagObject object : childObjects) {
			toReturn.add(object.asset);
		}
		return toReturn;
	}
	
	private void readObject(ObjectInputStream ois)
	  throws NotActiveException, IOException, ClassNotFoundException {
		defaults();
		ois.defaultReadObject();
	}

	// inserts after the last object whose order is greater than or equal to the new one
	static public int getOrderedInsertIndexOjObject(BagObject newObject, ArrayList<BagObject> list) {
		int goodIndex = 0;
		// Scans from the end. With orders [5,3,1], a new 3 stops at the existing 3 and goes to
		// index 2; a new 6 finds no match and goes to index 0.
		int i = list.size();
		while (true) {
			int index = i-1;
			if (i <= 0) {
				break;
			}
			BagObject object = list.get(index);
			if (newObject.order <= object.order) {
				//is good index
				goodIndex = index + 1;
				break;
			}
			
			i = index;
		}
		
		return goodIndex;
	}

	public Drawable getIconDrawable() {
		Drawable drawable;
		
		// An empty icon name falls back to the jdp_icon resource.
		if (!object.icon.equals(""))
			drawable = Settings.getInstance().getDPIDrawable(object.circuit, object.icon);
		else
			drawable = Settings.getInstance().engineActivity.getResources().getDrawable(Settings.getDrawableId("jdp_icon"));
		
		return drawable;
	}
	
	public Drawable getObjectBackground() {
		Drawable bg;
		
		// With no asset, the circuit's default screen background is used.
		if (!object.asset.equals("")) 
			bg = (Drawable.createFromPath(Settings.getInstance().getFilesDirectory(object.circuit, object.asset).getPath()));
		else 
			bg = Settings.getInstance().getBackgroundScreen0(object.circuit); /* default bg */
	
		return bg;
	}
	
	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		// The layout is version, viewed, added, child count with internalIDs, object.value, piece
		// count with pieces, then type2; readExternal must read in the same order.
		out.writeInt(3); //version
		out.writeInt(viewed);
		out.writeInt(added);

		//childs
		int nb = childObjects.size();
		out.writeInt(nb);
		for (int i = 0; i < nb; i++) {
			BagObject o = childObjects.get(i);
			out.writeInt(o.internalID);
		}

		out.writeInt(object.value); //puzzle value (version 1)
		
		//puzzle
		nb = puzzlePieces.size();
		out.writeInt(nb);
		for (int i = 0; i < nb; i++) {
			PuzzlePieceLocation piece = puzzlePieces.get(i);
			piece.writeExternal(out);
		}

		out.writeInt(object.type2);
	}
	
	@Override
	public void readExternal(ObjectInput in) throws IOException,
			ClassNotFoundException {
		// The version gates the later fields: value needs at least 1, pieces at least 2, and type2
		// 3.
		int version = in.readInt();
		viewed = in.readInt();
		added = in.readInt();
		childObjects = new ArrayList<BagObject>();
		
		int nb = in.readInt();
		for (int i = 0; i < nb; i++) {
			int internalID = in.readInt();
			
			// Children are resolved by internalID, so allObjects must already be filled before
			// this controller is read.
			BagObject o = object.circuit.allObjects.get(internalID);
			childObjects.add(o);
		}
		
		if (version >= 1) 
			object.value = in.readInt(); //puzzle value
		
		//puzzle
		puzzlePieces = new ArrayList<PuzzlePieceLocation>();
		// Older streams with no pieces still get a fresh empty list.
		if (version >= 2) {
			nb = in.readInt();
			for (int i = 0; i < nb; i++) {
				PuzzlePieceLocation piece = new PuzzlePieceLocation();
				piece.readExternal(in);
				puzzlePieces.add(piece);
			}
		}

		if (version >= 3) {
			object.type2 = in.readInt();
		}
	}

	/**
	 * Matches when this object is type 15 and its answer is type 14 with JSON containing
	 * object_id":"<piece ID>"; otherwise it searches children depth-first. The closing quote stops
	 * ID 2 from matching "12" or "21", but the JSON must have no spaces around the colon.
	 */
	public BagObject findObjectDynPuzzleContaining(BagObject puzzlePiece) {

		Boolean found = false;
		
		//first, check if the object is a dyn puzzle containing the piece
		if (object.type == 15) {
			RiddleAnswer answer = object.circuit.controller.getAnswerWithId(object.referenceID);
		
			if (answer != null && answer.type == 14) {
				String json = answer.correctAnswers.get(0);
				if (json.contains("object_id\":\"" + puzzlePiece.ID + "\""))
					found = true;
			}
		}
		
		if (!found) {
			//recursive search in children
			for (BagObject object : childObjects) {
				BagObject toret = object.controller.findObjectDynPuzzleContaining(puzzlePiece);
				if (toret != null)
					return toret;
			}
			return null;
		}
		else {
			return object;
		}
	}

	public boolean isSentByAnotherPlayer() {
		// Any id above -2 counts, including -1.
		return object.fromF3PlayerId > -2;
	}

	public boolean isRemote() {
		return object.remoteDestF3RoleId != 0;
	}
	
	public boolean isRemoteOnly() {
		return object.remoteType == 1;
	}

	
	/**
	 * All three conditions must pass: every id in mustOwnObjectIds must be owned, gold must be in
	 * range, and the role must match. The id list is parsed once into the cache, so later changes
	 * to mustOwnObjectIds are not seen. Empty entries are skipped, so "3,,5" gives [3, 5].
	 */
	public boolean someRewardConditions() {
		
		boolean result = false;

		if (mustOwnObjectIdsArrCache == null) {
			mustOwnObjectIdsArrCache = new ArrayList<Integer>();
			if (object.mustOwnObjectIds != null && object.mustOwnObjectIds.length() > 0) {
				String[] ids = object.mustOwnObjectIds.split(",");
				for (String idStr : ids) {
					if (idStr.length() > 0)
						mustOwnObjectIdsArrCache.add(Integer.parseInt(idStr));
				}
			}
		}
		
		for (int objectIdNumb : mustOwnObjectIdsArrCache) {
			BagObject has = object.circuit.controller.getObjectWithId(objectIdNumb);
			if (has == null)
				return result;
		}

		// && binds tighter than ||: with no gold object this passes; otherwise the value must be
		// at least goldMin, and goldMax applies only when above 0. goldMin 10, goldMax 0, value 15
		// passes.
		if (object.circuit.controller.gold == null
				|| object.circuit.controller.gold.value >= object.goldMin
				&& (object.goldMax <= 0 || object.circuit.controller.gold.value <= object.goldMax))
		{
			//can reward for gold, even if there are no gold condition
		}
		else
			return result;

		// Passes when isFuret3() is false, no role is required, there is no current f3 player, or
		// that player's roleID equals mustBeF3RoleId.
		if ( 
				!object.circuit.controller.isFuret3()
				|| object.mustBeF3RoleId <= 0
				|| object.circuit.controller.f3Player() == null
				|| object.circuit.controller.f3Player().roleID == object.mustBeF3RoleId)
		{
			//can reward for f3 player, even if there are no role condition
		}
		else
			return result;

		result = true;
		
		return result;
	}

}
