package com.oblavan.base.network;

import android.os.AsyncTask;

import com.oblavan.base.AppManager;
import com.oblavan.base.data.CircuitShort;

import common.utils.Debug;

import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Searches the server's circuits of this application. Queries: free text, "" (the server's default list),
 * "@ID<n>" / "test@ID<n>" (that circuit), or a link key. The server answers
 * &lt;circuits&gt;&lt;circuit …&gt;…&lt;/circuit&gt;…&lt;/circuits&gt;, each circuit as in circuit.php but
 * without questions; each one is read by its own CircuitXMLHandler.
 */
public class SearchDownloader {
	public static String serverSearchBaseUrlString = "http://console.example/special/search.php?";

	public void searchOnThread(String query, CircuitSearchable delegate) {
		searchOnThread(query, 0, delegate);
	}

	/**
	 * max > 0 caps the number of results. The delegate gets the result on the UI thread.
	 */
	public void searchOnThread(final String query, final int max, final CircuitSearchable delegate) {
		new AsyncTask<Void, Void, ArrayList<CircuitShort>>() {
			protected ArrayList<CircuitShort> doInBackground(Void... args) {
				return search(query, max);
			}

			protected void onPostExecute(ArrayList<CircuitShort> result) {
				delegate.setSearchResult(result);
			}
		}.execute();
	}

	/**
	 * Returns null when the server cannot be reached or its answer cannot be read.
	 */
	private ArrayList<CircuitShort> search(String query, int max) {
		try {
			String urlParameters = "app=" + URLEncoder.encode(AppManager.getInstance().search_application, "UTF-8");
			urlParameters += "&query=" + URLEncoder.encode(query, "UTF-8");
			if (max > 0) urlParameters += "&max=" + max;
			InputStream in = new URL(serverSearchBaseUrlString + urlParameters).openConnection().getInputStream();
			SearchResultHandler handler = new SearchResultHandler();
			SAXParser sp = SAXParserFactory.newInstance().newSAXParser();
			sp.parse(in, handler);
			in.close();
			return handler.list;
		} catch (Exception e) {
			Debug.error("SEARCH", "" + e);
			return null;
		}
	}

	/**
	 * Hands the events of each &lt;circuit&gt; element to a fresh CircuitXMLHandler and keeps the CircuitShort of
	 * each circuit read.
	 */
	private static class SearchResultHandler extends DefaultHandler {
		ArrayList<CircuitShort> list = new ArrayList<CircuitShort>();
		private CircuitXMLHandler current;

		private static String name(String localName, String qName) {
			return localName.length() > 0 ? localName : qName;
		}

		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
			if (current == null && name(localName, qName).equals("circuit")) {
				current = new CircuitXMLHandler();
			}
			if (current != null) current.startElement(uri, localName, qName, attributes);
		}

		@Override
		public void characters(char[] ch, int start, int length) throws SAXException {
			if (current != null) current.characters(ch, start, length);
		}

		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException {
			if (current == null) return;
			current.endElement(uri, localName, qName);
			if (name(localName, qName).equals("circuit")) {
				list.add(new CircuitShort(current.circuit));
				current = null;
			}
		}
	}
}
