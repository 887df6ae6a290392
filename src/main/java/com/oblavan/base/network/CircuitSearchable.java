package com.oblavan.base.network;

import com.oblavan.base.data.CircuitShort;

import java.util.ArrayList;

/**
 * Receives a SearchDownloader result on the UI thread: null when the server could not be reached, an empty list
 * when nothing matched.
 */
public interface CircuitSearchable {
	void setSearchResult(ArrayList<CircuitShort> list);
}
