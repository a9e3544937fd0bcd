/*
 * Stand-in for the portal's sign-in server, in memory on a loopback port; the JVM's proxy
 * setting (http.proxyHost=127.0.0.1, http.proxyPort=its port) sends the app's URLs here.
 */
package portal;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

public class PortalServer {
	private final HttpServer server;
	private final SecureRandom random = new SecureRandom();
	/** from+key → {uid, username, touxiang} */
	private final Map<String, String[]> users = new HashMap<>();
	/** phone → the code the last SMS to it held */
	private final Map<String, String> sent = new HashMap<>();

	public PortalServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	public synchronized String sentCode(String phone) {
		return sent.get(phone);
	}

	/** a registered user; avatar: the user uploaded a head image */
	public synchronized String addUser(String from, String key, String username, boolean avatar) {
		String uid = String.valueOf(users.size() + 1);
		users.put(from + key, new String[] {uid, username, avatar ? "1" : "0"});
		return uid;
	}

	private synchronized void handle(HttpExchange ex) throws IOException {
		Map<String, String> q = new HashMap<>();
		String raw = ex.getRequestURI().getRawQuery();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			String[] kv = pair.split("=", 2);
			q.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
		}
		String path = ex.getRequestURI().getPath();
		String body = "{\"uid\":\"0\"}";
		if (path.equals("/ajnapi/rodomcode.php")) {
			String url = "http://" + ex.getRequestHeaders().getFirst("Host") + "/ajnapi/sms.php?code=";
			body = "{\"url\":\"" + url + "\",\"code\":\"" + (100000 + random.nextInt(900000)) + "\"}";
		} else if (path.equals("/ajnapi/sms.php")) {
			String phone = q.getOrDefault("phone", "");
			boolean ok = phone.matches("\\d{11}");
			if (ok) {
				sent.put(phone, q.get("code"));
			}
			body = "{\"succ\":\"" + (ok ? 1 : 0) + "\"}";
		} else if ("exrlogin".equals(q.get("a")) || "exrusernametest".equals(q.get("a"))
				&& users.values().stream().noneMatch(u -> u[1].equals(q.get("username")))) {
			if (q.get("a").equals("exrusernametest")) {
				addUser(q.get("from"), q.get("key"), q.get("username"), false);
			}
			String[] u = users.get(q.get("from") + q.get("key"));
			if (u != null) {
				body = "{\"uid\":\"" + u[0] + "\",\"username\":\"" + u[1].replace("\\", "\\\\")
						.replace("\"", "\\\"") + "\",\"touxiang\":\"" + u[2] + "\"}";
			}
		}
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.sendResponseHeaders(200, bytes.length);
		ex.getResponseBody().write(bytes);
		ex.close();
	}
}
