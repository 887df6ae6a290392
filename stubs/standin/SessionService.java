/*
 * Stand-in of the game server's session endpoints (multiplayer mode), not the real server. Under /session/ it keeps,
 * per session and role, the object ids sent to that role with their sender, and returns them to the players of
 * that role except their sender; no other rules. Calls (plain text):
 *   send?session=S&role=R&player=P&object=O   keeps O for role R of session S, sent by P; answers "OK"
 *   receive?session=S&role=R&player=P         one "O sender" line per object kept for R not sent by P
 *   list                                      HTML page of the sessions seen
 */
package standin;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class SessionService implements HttpHandler {
	/** "session/role" -> {object id, sender player id} pairs */
	private final Map<String, ArrayList<String[]>> sent = new LinkedHashMap<String, ArrayList<String[]>>();

	public SessionService(HttpServer http) {
		http.createContext("/session/", this);
	}

	public synchronized void handle(HttpExchange ex) throws IOException {
		String call = ex.getRequestURI().getPath().substring("/session/".length());
		Map<String, String> q = GameServer.query(ex);
		String key = q.get("session") + "/" + q.get("role");
		StringBuilder body = new StringBuilder();
		if (call.equals("send")) {
			if (!sent.containsKey(key)) sent.put(key, new ArrayList<String[]>());
			sent.get(key).add(new String[] { q.get("object"), q.get("player") });
			body.append("OK\n");
		} else if (call.equals("receive")) {
			if (sent.containsKey(key)) {
				for (String[] o : sent.get(key)) {
					if (!o[1].equals(q.get("player"))) body.append(o[0]).append(' ').append(o[1]).append('\n');
				}
			}
		} else if (call.equals("list")) {
			body.append("<html><body><ul>");
			for (Map.Entry<String, ArrayList<String[]>> e : sent.entrySet()) {
				String[] sr = e.getKey().split("/");
				body.append("<li>Session ").append(sr[0]).append(", role ").append(sr[1]).append(": ")
						.append(e.getValue().size()).append(" object(s)</li>");
			}
			body.append("</ul></body></html>");
			GameServer.reply(ex, 200, "text/html; charset=utf-8", body.toString().getBytes("UTF-8"));
			return;
		} else {
			GameServer.reply(ex, 404, "text/plain", new byte[0]);
			return;
		}
		GameServer.reply(ex, 200, "text/plain; charset=utf-8", body.toString().getBytes("UTF-8"));
	}
}
