/*
 * Stand-in of the account web service (not the real one), under /ws/ of the stand-in game server: a login succeeds
 * for an account it was given (addAccount, or its sign-up page) and fails with a message otherwise; ratings are
 * averaged per kind and circuit and counted; played/completed notices are recorded. Replies are JSON.
 */
package standin;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class AccountService implements HttpHandler {
	private static final Map<HttpServer, AccountService> ALL = new WeakHashMap<HttpServer, AccountService>();

	public final Map<String, String> accounts = new HashMap<String, String>();
	public final Map<String, int[]> ratings = new HashMap<String, int[]>();
	public final Set<Integer> played = new HashSet<Integer>();
	public final Set<Integer> completed = new HashSet<Integer>();

	public AccountService(HttpServer http) {
		http.createContext("/ws/", this);
		synchronized (ALL) { ALL.put(http, this); }
	}

	public static AccountService of(GameServer server) {
		synchronized (ALL) { return ALL.get(server.http); }
	}

	public synchronized void addAccount(String email, String password) {
		accounts.put(email, password);
	}

	public void handle(HttpExchange ex) throws IOException {
		String call = ex.getRequestURI().getPath().substring(4);
		Map<String, String> q = GameServer.query(ex);
		String json = "{}";
		int code = 200;
		synchronized (this) {
			if (call.equals("login")) {
				if (!q.containsKey("password") || !q.get("password").equals(accounts.get(q.get("email")))) {
					code = 403;
					json = "{\"error\":\"Wrong email or password\"}";
				}
			} else if (call.equals("rate")) {
				String key = q.get("kind") + q.get("id");
				int[] sumCount = ratings.containsKey(key) ? ratings.get(key) : new int[2];
				sumCount[0] += Math.round(Float.parseFloat(q.get("value")));
				sumCount[1]++;
				ratings.put(key, sumCount);
				json = "{\"rating\":" + sumCount[0] / sumCount[1] + ",\"ratingsCount\":" + sumCount[1] + "}";
			} else if (call.equals("played")) {
				played.add(Integer.valueOf(q.get("id")));
			} else if (call.equals("completed")) {
				completed.add(Integer.valueOf(q.get("id")));
			} else if (call.equals("signup")) {
				String page = "<form>Email <input name=email> Password <input name=password type=password> <input type=submit></form>";
				if (q.containsKey("email")) {
					accounts.put(q.get("email"), q.get("password"));
					page = "Account created";
				}
				GameServer.reply(ex, 200, "text/html; charset=utf-8", ("<html><body>" + page + "</body></html>").getBytes("UTF-8"));
				return;
			} else {
				code = 404;
				json = "{\"error\":\"Unknown call\"}";
			}
		}
		GameServer.reply(ex, code, "application/json", json.getBytes("UTF-8"));
	}
}
