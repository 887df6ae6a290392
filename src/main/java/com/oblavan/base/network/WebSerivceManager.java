/*
 * Singleton client of the account web service. Each public method builds a path with its query and
 * passes it to call. call fetches the URL on a new thread, reads the JSON reply into a map and
 * posts the map and an error string to the main thread. loginRenew is the one path that can answer
 * without a network call: with no stored account it calls the handler at once, on the caller's
 * thread.
 */
package com.oblavan.base.network;

import android.os.Handler;
import android.os.Looper;

import com.oblavan.base.LocalLoginManager;
import com.oblavan.base.Settings;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Calls of the account web service (login, ratings, played/completed notices). Each call runs on its own thread;
 * the JSON reply ({"error": message} on failure) comes back to the handler on the UI thread.
 */
public class WebSerivceManager {

	public static String serverBaseUrlString = "http://factory.studio.example/ws/";

	private static final WebSerivceManager INSTANCE = new WebSerivceManager();

	public static WebSerivceManager getInstance() {
		return INSTANCE;
	}

	public void login(String email, String password, WebServiceHandler handler) {
		call("login?email=" + URLEncoder.encode(email) + "&password=" + URLEncoder.encode(password), handler);
	}

	/**
	 * Logs in again with the stored account (the session may have expired); with no stored account it answers
	 * at once.
	 */
	public void loginRenew(WebServiceHandler handler) {
		LocalLoginManager llm = LocalLoginManager.getInstance();
		if (llm.isLoggedIn()) {
			login(llm.getEmail(), llm.getPassword(), handler);
		} else {
			// Null result and null error mean there was no account to renew.
			handler.result(null, null);
		}
	}

	public void rateQuality(float value, int circuitId, WebServiceHandler handler) {
		call("rate?kind=quality&id=" + circuitId + "&value=" + value, handler);
	}

	public void rateDifficulty(float value, int circuitId, WebServiceHandler handler) {
		call("rate?kind=difficulty&id=" + circuitId + "&value=" + value, handler);
	}

	public void gamePlayed(int id, WebServiceHandler handler) {
		call("played?id=" + id, handler);
	}

	public void gameCompleted(int id, WebServiceHandler handler) {
		call("completed?id=" + id, handler);
	}

	private void call(final String path, final WebServiceHandler handler) {
		// The handler is bound to the main looper, so the result reaches the UI thread whichever
		// thread called.
		final Handler ui = new Handler(Looper.getMainLooper());
		new Thread() {
			public void run() {
				HashMap<String, Object> map = null;
				String error;
				try {
					HttpURLConnection con = (HttpURLConnection) new URL(serverBaseUrlString + path).openConnection();
					// A status of 400 or more reads the error stream, so the server's JSON error
					// body is still parsed.
					InputStream in = con.getResponseCode() < 400 ? con.getInputStream() : con.getErrorStream();
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					byte[] buf = new byte[1024];
					for (int n; (n = in.read(buf)) > 0;) out.write(buf, 0, n);
					in.close();
					JSONObject json = new JSONObject(out.toString("UTF-8"));
					// error stays null when the reply has no "error" key, which means success.
					error = json.optString("error", null);
					map = new HashMap<String, Object>();
					for (Iterator<String> it = json.keys(); it.hasNext();) {
						String key = it.next();
						map.put(key, json.get(key));
					}
				} catch (Exception e) {
					// A network failure or a reply that is not JSON leaves map null and sends the
					// translated unreachable-server message.
					error = Settings.getString("jdp_CantReachServer");
				}
				// The results are copied into final locals so the posted Runnable can read them.
				final HashMap<String, Object> res = map;
				final String err = error;
				ui.post(new Runnable() {
					public void run() {
						handler.result(res, err);
					}
				});
			}
		}.start();
	}
}
