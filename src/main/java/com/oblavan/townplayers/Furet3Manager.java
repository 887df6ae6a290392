package com.oblavan.townplayers;

import android.os.Handler;
import android.os.Looper;

import com.oblavan.base.Settings;
import com.oblavan.base.data.BagObject;
import com.oblavan.base.data.Circuit;
import com.oblavan.base.data.F3Role;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Exchanges the played circuit's remote objects with the session server: the objects queued for another role are
 * sent, then the objects other players sent to this player's role are fetched and put in the bag.
 * Server calls (plain text): send?session=&role=&player=&object= and receive?session=&role=&player= whose reply
 * has one "objectId senderPlayerId" line per object; list is the sessions page.
 */
public class Furet3Manager {

	public static String serverUrlString = "http://console.example/session/";

	private static final Furet3Manager INSTANCE = new Furet3Manager();

	public static Furet3Manager getInstance() {
		return INSTANCE;
	}

	public void init() {
		final Circuit circuit = Settings.getInstance().playedCircuit;
		final ArrayList<BagObject> toSend = new ArrayList<BagObject>(circuit.controller.f3RemoteObjectsToSend);
		F3Role role = circuit.controller.f3Role();
		final int roleId = role != null ? role.ID : -1;
		final String ids = "session=" + circuit.f3SessionId + "&player=" + circuit.controller.f3PlayerId;
		final Handler ui = new Handler(Looper.getMainLooper());
		new Thread() {
			public void run() {
				final ArrayList<BagObject> sent = new ArrayList<BagObject>();
				final ArrayList<String> received = new ArrayList<String>();
				try {
					for (BagObject o : toSend) {
						get("send?" + ids + "&role=" + o.remoteDestF3RoleId + "&object=" + o.ID);
						sent.add(o);
					}
					if (roleId != -1) {
						received.addAll(get("receive?" + ids + "&role=" + roleId));
					}
				} catch (Exception e) {
					// server unreachable: what was not sent stays queued for the next riddle
				}
				ui.post(new Runnable() {
					public void run() {
						for (BagObject o : sent) {
							circuit.controller.f3SentObject(o);
						}
						ArrayList<BagObject> objects = new ArrayList<BagObject>();
						for (String line : received) {
							String[] f = line.trim().split(" ");
							BagObject o = objectWithId(circuit, Integer.parseInt(f[0]));
							if (o != null) {
								o.fromF3PlayerId = Integer.parseInt(f[1]);
								objects.add(o);
							}
						}
						circuit.controller.f3ReceivedObjects(objects);
						if (sent.size() > 0 || objects.size() > 0) {
							circuit.controller.saveWithDelay();
						}
					}
				});
			}
		}.start();
	}

	private static BagObject objectWithId(Circuit circuit, int id) {
		for (BagObject o : circuit.allObjects.values()) {
			if (o.ID == id) return o;
		}
		return null;
	}

	private static ArrayList<String> get(String call) throws Exception {
		HttpURLConnection con = (HttpURLConnection) new URL(serverUrlString + call).openConnection();
		if (con.getResponseCode() != 200) throw new Exception("HTTP " + con.getResponseCode());
		BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream(), "UTF-8"));
		ArrayList<String> lines = new ArrayList<String>();
		for (String line; (line = in.readLine()) != null;) {
			if (line.trim().length() > 0) lines.add(line);
		}
		in.close();
		return lines;
	}
}
