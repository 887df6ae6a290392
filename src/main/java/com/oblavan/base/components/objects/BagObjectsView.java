/*
 * Shows a list of bag objects in a ListView, with a nested ArrayAdapter that builds each row from
 * a recycled or freshly inflated row layout whose ids are looked up by name through Settings. The
 * constructor hands the same list to the adapter and to the click handler, so a row position picks
 * the same object in both. A tap opens that object through the hosting activity, but only when
 * this view is clickable and the last accepted tap is older than the Settings delay.
 */
package com.oblavan.base.components.objects;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.oblavan.base.EngineFlipperActivity;
import com.oblavan.base.Settings;
import com.oblavan.base.data.BagObject;

import java.util.ArrayList;
import java.util.Date;

public class BagObjectsView extends LinearLayout implements AdapterView.OnItemClickListener {

	private class BagAdapter extends ArrayAdapter<BagObject> {

		private ArrayList<BagObject> items;

		public BagAdapter(Context context, int textViewResourceId,
				ArrayList<BagObject> items) {
			super(context, textViewResourceId, items);
			this.items = items;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses the row the list recycles; otherwise inflates a new one without a parent, and
			// the list attaches it later.
			View row = convertView;
			if (row == null) {
				LayoutInflater inflater = (LayoutInflater) getContext()
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				row = inflater.inflate(Settings.getLayoutId("jdp_bagrow"), null);
			}

			// The background is set on every call, so recycled and new rows look the same.
			Drawable background = Settings.getInstance().getBackgroundRow();
			row.setBackgroundDrawable(background);

			BagObject bagObject = items.get(position);
			// A null entry leaves the row as inflated or as its previous item left it.
			if (bagObject != null) {
				ImageView img = (ImageView) row
						.findViewById(Settings.getResourceId("jdp_icon"));
				img.setImageDrawable(bagObject.controller.getIconDrawable());

				ImageView viewed = (ImageView) row
						.findViewById(Settings.getResourceId("jdp_status"));
				// INVISIBLE hides the unviewed marker but keeps its space, so row text stays
				// aligned.
				if (bagObject.controller.isViewed())
					viewed.setVisibility(View.INVISIBLE);
				else
					viewed.setVisibility(View.VISIBLE);

				TextView topText = (TextView) row
						.findViewById(Settings.getResourceId("jdp_toptext"));
				TextView bottomText = (TextView) row
						.findViewById(Settings.getResourceId("jdp_bottomtext"));
				if (topText != null) {
					// Appending "" shows a null shortTitle as the text "null" instead of passing
					// null.
					topText.setText(bagObject.shortTitle + "");
				}

				if (bottomText != null) {
					// Only type 2 objects get a bottom line; every other type clears it, so a
					// recycled row never keeps old text.
					if (bagObject.type == 2)
						bottomText
								.setText(bagObject.circuit.controller
										.replaceGoldTags("<nbpo/> <nbpo_po/>"));
					else
						bottomText.setText("");
				}

			}
			return row;
		}
	}

	private EngineFlipperActivity activity;
	private ArrayList<BagObject> objects;

	public ListView bagListView;

	/**
	 * Time of the last accepted tap; null before the first one.
	 */
	private Date lastClick;

	/**
	 * Opens the tapped object, ignoring clicks within two seconds of the
	 * previous one.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		if (this.isClickable()) {
			boolean go = false;
			Date currentDate = new Date();

			// With a delay of D ms, a tap accepted at t blocks a tap at t+D and allows one at
			// t+D+1; rejected taps leave lastClick unchanged.
			if (lastClick == null)
				go = true;
			else if (currentDate.getTime() > lastClick.getTime() + Settings.BAGOBJECTS_DOUBLECLICK_DELAY)
				go = true;

			if (go) {
				lastClick = currentDate;

				BagObject bagObject = this.objects.get(position);
				this.activity.showObject(bagObject, true);
			}
		}
	}

	public BagObjectsView(Context context, ArrayList<BagObject> bagObjects) {
		super(context);

		if (context instanceof EngineFlipperActivity)
			this.activity = (EngineFlipperActivity) context;

		this.objects = bagObjects;
		LayoutInflater engineInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflating with this view as root attaches the children here, so findViewById below finds
		// the list.
		engineInflater.inflate(Settings.getLayoutId("jdp_bagobjects"), this);

		this.bagListView = (ListView) this.findViewById(Settings
				.getResourceId("jdp_baglistview"));
		this.bagListView.setOnItemClickListener(this);
		BagAdapter adapter = new BagAdapter(context,
				Settings.getLayoutId("jdp_bagrow"), this.objects);
		this.bagListView.setAdapter(adapter);
	}
}
