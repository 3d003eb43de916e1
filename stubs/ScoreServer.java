// A stand-in for the game's server, which can't be had here: the JDK's own HTTP server on the port
// given on the command line. It keeps each posted result (two bytes: the player's goals, then the
// computer's) and answers, as text, with that result's place among those it holds.
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import com.sun.net.httpserver.HttpServer;

public class ScoreServer {

	public static void main(String[] args) throws Exception {
		List<Integer> margins = new ArrayList<>();
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);
		server.createContext("/", exchange -> {
			InputStream in = exchange.getRequestBody();
			int margin = in.read() - in.read();
			margins.add(margin);
			byte answer[] = ("Place " + (1 + margins.stream().filter(m -> m > margin).count()) + " of " + margins.size()).getBytes();
			exchange.sendResponseHeaders(200, answer.length);
			OutputStream out = exchange.getResponseBody();
			out.write(answer);
			out.close();
		});
		server.start();
	}
}
