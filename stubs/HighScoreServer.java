import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the game's high-score server, answering what ScoreCanvas reads.
 * The game reaches it as its HTTP proxy (http.proxyHost/http.proxyPort), so the
 * server it names is never called; it answers each request by its path:
 * <ul>
 * <li>/hs/user.asp?imei=&amp;nick=...: "registration successful" when the nick is
 * free or already this phone's, else "alternative nick:" and a free variant;</li>
 * <li>/hs/hs.asp?imei=&amp;nick=&amp;hs=...: keeps each nick's best score and answers
 * "00", the player's rank and the top four.</li>
 * </ul>
 * Nicks travel as 4 hex digits a character, numbers as 8 hex digits.
 * Start: java -cp target/classes HighScoreServer [port], port 8088 by default.
 */
public class HighScoreServer implements HttpHandler {
	private final Map owners = new HashMap(); // nick -> IMEI
	private final Map best = new HashMap(); // nick -> best score

	public static HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", new HighScoreServer());
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8088;
		start(port);
		System.out.println("High-score server on 127.0.0.1:" + port);
	}

	public synchronized void handle(HttpExchange exchange) throws IOException {
		Map query = new HashMap();
		String q = exchange.getRequestURI().getRawQuery();
		String[] pairs = q == null ? new String[0] : q.split("&");
		for (int i = 0; i < pairs.length; i++) {
			int eq = pairs[i].indexOf('=');
			if (eq > 0) {
				query.put(pairs[i].substring(0, eq), pairs[i].substring(eq + 1));
			}
		}
		String path = exchange.getRequestURI().getPath();
		String answer;
		if (path.endsWith("/hs/user.asp")) {
			answer = register(decode((String) query.get("nick")), (String) query.get("imei"));
		} else if (path.endsWith("/hs/hs.asp")) {
			answer = rank(decode((String) query.get("nick")), Integer.parseInt((String) query.get("hs"), 16));
		} else {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		byte[] body = answer.getBytes("ISO-8859-1");
		exchange.sendResponseHeaders(200, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	private String register(String nick, String imei) {
		if (!owners.containsKey(nick) || imei.equals(owners.get(nick))) {
			owners.put(nick, imei);
			return "registration successful";
		}
		String free = nick;
		for (int n = 1; owners.containsKey(free); n++) {
			String suffix = Integer.toString(n);
			free = nick.substring(0, Math.min(nick.length(), 12 - suffix.length())) + suffix;
		}
		return "alternative nick:" + encode(free);
	}

	private String rank(String nick, int score) {
		Integer old = (Integer) best.get(nick);
		if (old == null || old.intValue() < score) {
			best.put(nick, Integer.valueOf(score));
		}
		final Map scores = best;
		List nicks = new ArrayList(best.keySet());
		Collections.sort(nicks, new Comparator() {
			public int compare(Object a, Object b) {
				return ((Integer) scores.get(b)).compareTo((Integer) scores.get(a));
			}
		});
		int mine = ((Integer) best.get(nick)).intValue();
		int rank = 1;
		for (int i = 0; i < nicks.size(); i++) {
			if (((Integer) best.get(nicks.get(i))).intValue() > mine) {
				rank++;
			}
		}
		StringBuffer answer = new StringBuffer("00").append(hex8(rank));
		for (int i = 0; i < 4; i++) {
			String name = i < nicks.size() ? (String) nicks.get(i) : "";
			String chars = encode(name);
			while (chars.length() < 48) {
				chars += "0000";
			}
			answer.append(chars).append(hex8(i < nicks.size() ? ((Integer) best.get(name)).intValue() : 0));
		}
		return answer.toString();
	}

	private static String hex8(int n) {
		String h = Integer.toHexString(n);
		while (h.length() < 8) {
			h = "0" + h;
		}
		return h;
	}

	static String encode(String s) {
		StringBuffer out = new StringBuffer();
		for (int i = 0; i < s.length() && i < 12; i++) {
			String h = Integer.toHexString(s.charAt(i));
			out.append("0000".substring(h.length())).append(h);
		}
		return out.toString();
	}

	static String decode(String hex) {
		StringBuffer out = new StringBuffer();
		for (int i = 0; i + 4 <= hex.length(); i += 4) {
			out.append((char) Integer.parseInt(hex.substring(i, i + 4), 16));
		}
		return out.toString();
	}
}
