/*
 * Stand-in of the game's server (not the real one): a small HTTP server on 127.0.0.1 that serves circuits from a
 * folder, for the tests and for each brand's start. The code's server URLs are pointed at baseUrl() by the caller.
 * Folder: <root>/<app>/*.xml, one circuit XML per file, under the app's search name (e.g. "alsace");
 * <root>/upload/<path>, the circuits' files and icons. Calls:
 *   circuit.php?id=N&test=T&...   the XML of circuit N
 *   upload/<path>                 that file, with its Content-Type and Content-Length
 *   search.php?app=A&query=Q[&max=M]   <circuits> holding the <circuit> elements of app A without questions,
 *       objects, roles, players or file list: "" gives all of them, "@ID<n>" / "test@ID<n>" circuit n, other text
 *       those whose title, description or author (f2_user_name) contains it (case ignored); in file name order,
 *       at most M.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class GameServer {
	public final HttpServer http;
	public final File root;

	public GameServer(File root) throws IOException {
		this.root = root;
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/circuit.php", this::circuit);
		http.createContext("/search.php", this::search);
		http.createContext("/upload/", this::upload);
		new AccountService(http);
		new SessionService(http);
		http.start();
	}

	public String baseUrl() {
		return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
	}

	public void stop() {
		http.stop(0);
	}

	public static Map<String, String> query(HttpExchange ex) throws IOException {
		Map<String, String> map = new HashMap<String, String>();
		String q = ex.getRequestURI().getRawQuery();
		if (q == null) return map;
		for (String pair : q.split("&")) {
			int eq = pair.indexOf('=');
			if (eq < 0) map.put(URLDecoder.decode(pair, "UTF-8"), "");
			else map.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		return map;
	}

	public static void reply(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}

	private void circuit(HttpExchange ex) throws IOException {
		String id = query(ex).get("id");
		for (File f : circuitFiles(null)) {
			if (read(f).getDocumentElement().getAttribute("id").equals(id)) {
				reply(ex, 200, "text/xml; charset=utf-8", Files.readAllBytes(f.toPath()));
				return;
			}
		}
		reply(ex, 404, "text/plain", ("no circuit " + id).getBytes("UTF-8"));
	}

	private void upload(HttpExchange ex) throws IOException {
		// The code asks for upload//<path> (its base URL ends in "/" and it adds another).
		String path = ex.getRequestURI().getPath().substring("/upload/".length()).replaceFirst("^/+", "");
		File f = new File(root, "upload/" + path);
		if (!f.isFile()) {
			reply(ex, 404, "text/plain", ("no file " + path).getBytes("UTF-8"));
			return;
		}
		String type = URLConnection.guessContentTypeFromName(f.getName());
		reply(ex, 200, type != null ? type : "application/octet-stream", Files.readAllBytes(f.toPath()));
	}

	private void search(HttpExchange ex) throws IOException {
		Map<String, String> q = query(ex);
		String text = q.containsKey("query") ? q.get("query").toLowerCase(Locale.ROOT) : "";
		int max = q.containsKey("max") ? Integer.parseInt(q.get("max")) : Integer.MAX_VALUE;
		String id = text.startsWith("@id") ? text.substring(3) : text.startsWith("test@id") ? text.substring(7) : null;
		try {
			Document out = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			Element list = out.createElement("circuits");
			out.appendChild(list);
			for (File f : circuitFiles(q.get("app"))) {
				if (list.getChildNodes().getLength() >= max) break;
				Element c = read(f).getDocumentElement();
				boolean match = id != null ? c.getAttribute("id").equals(id)
						: text(c, "title").contains(text) || text(c, "description").contains(text) || text(c, "f2_user_name").contains(text);
				if (!match) continue;
				for (String drop : new String[] { "questions", "starting_objects", "file_downloads", "f3roles", "f3players" }) {
					while (c.getElementsByTagName(drop).getLength() > 0) {
						Node n = c.getElementsByTagName(drop).item(0);
						n.getParentNode().removeChild(n);
					}
				}
				list.appendChild(out.importNode(c, true));
			}
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			TransformerFactory.newInstance().newTransformer().transform(new DOMSource(out), new StreamResult(body));
			reply(ex, 200, "text/xml; charset=utf-8", body.toByteArray());
		} catch (Exception e) {
			throw new IOException(e);
		}
	}

	/** The circuit files of one app, or of all apps when app is null, in file name order. */
	private List<File> circuitFiles(String app) {
		List<File> files = new ArrayList<File>();
		File[] dirs = app != null ? new File[] { new File(root, app) } : root.listFiles();
		for (File dir : dirs) {
			File[] xmls = dir.listFiles();
			if (xmls == null || dir.getName().equals("upload")) continue;
			Arrays.sort(xmls);
			for (File f : xmls) {
				if (f.getName().endsWith(".xml")) files.add(f);
			}
		}
		return files;
	}

	private static Document read(File f) throws IOException {
		try {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(f);
		} catch (Exception e) {
			throw new IOException(f + ": " + e, e);
		}
	}

	/** The text of the circuit's own child element tag, lower case ("" when absent). */
	private static String text(Element c, String tag) {
		for (Node n = c.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeName().equals(tag)) return n.getTextContent().toLowerCase(Locale.ROOT);
		}
		return "";
	}
}
