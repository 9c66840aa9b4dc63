import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the game's online high-score server, which is not to be had: a small HTTP server
 * on this machine that speaks the protocol of HighScoreScreen (the requests that its submitScore
 * posts and the replies that its handleResponse reads). It keeps the scores submitted to it while
 * it runs, and answers a submit (action 1) and a fetch (action 2) with its table, best first, at
 * most 10 rows.
 * Run: java stubs/scoreserver/ScoreServer.java PORT
 */
public class ScoreServer {
	private final HttpServer server;
	private final List<String> names = new ArrayList<String>();
	private final List<Integer> scores = new ArrayList<Integer>();

	public ScoreServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		DataInputStream in = new DataInputStream(exchange.getRequestBody());
		int action = in.readInt();
		in.readUTF(); // outlet id
		in.readUTF(); // game code
		Map<String, String> fields = new HashMap<String, String>();
		try {
			while (true) {
				fields.put(in.readUTF(), in.readUTF());
			}
		} catch (EOFException end) {
		}
		if (action != 1 && action != 2) {
			exchange.sendResponseHeaders(400, -1);
			exchange.close();
			return;
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		synchronized (this) {
			if (action == 1) {
				int score = Integer.parseInt(fields.get("score"));
				int row = 0;
				while (row < scores.size() && scores.get(row) >= score) {
					row++;
				}
				names.add(row, fields.get("playerName"));
				scores.add(row, score);
			}
			int count = Math.min(10, scores.size());
			out.writeLong(System.currentTimeMillis());
			out.writeInt(1);
			out.writeInt(action);
			out.writeUTF(fields.containsKey("scoreGroup") ? fields.get("scoreGroup") : "");
			out.writeInt(count);
			for (int i = 0; i < count; i++) {
				out.writeUTF(names.get(i));
				out.writeUTF(String.valueOf(scores.get(i)));
			}
		}
		exchange.sendResponseHeaders(200, bytes.size());
		exchange.getResponseBody().write(bytes.toByteArray());
		exchange.close();
	}

	public static void main(String[] args) throws IOException {
		ScoreServer server = new ScoreServer(Integer.parseInt(args[0]));
		System.out.println("score server stand-in on http://localhost:" + server.port() + "/");
	}
}
