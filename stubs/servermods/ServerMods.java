// Stand-in for the BukkitDev ServerMods API: lists the .jar files of a folder as the files of any project and serves them.
// Run: java stubs/servermods/ServerMods.java <folder> [port]   (port defaults to 8089; listens on 127.0.0.1 only)

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Comparator;

public class ServerMods {

	public static void main(String[] args) throws IOException {
		if (args.length < 1) {
			System.err.println("Usage: java ServerMods.java <folder> [port]");
			System.exit(2);
		}
		File folder = new File(args[0]).getCanonicalFile();
		int port = args.length > 1 ? Integer.parseInt(args[1]) : 8089;
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/servermods/files", exchange -> {
			File[] jars = folder.listFiles((dir, name) -> name.endsWith(".jar"));
			if (jars == null) {
				jars = new File[0];
			}
			Arrays.sort(jars, Comparator.comparingLong(File::lastModified).thenComparing(File::getName));
			StringBuilder json = new StringBuilder("[");
			for (File jar : jars) {
				String name = jar.getName();
				String url = "http://127.0.0.1:" + port + "/files/" + URLEncoder.encode(name, StandardCharsets.UTF_8).replace("+", "%20");
				json.append(json.length() > 1 ? ",\n" : "\n");
				// Each entry has only name and downloadUrl, while entries of the real ServerMods
				// API also carry fields such as fileName, releaseType and gameVersion.
				json.append("{\"name\": ").append(quote(name.substring(0, name.length() - 4)));
				json.append(", \"downloadUrl\": ").append(quote(url)).append("}");
			}
			exchange.getResponseHeaders().set("Content-Type", "application/json");
			send(exchange, 200, json.append("\n]\n").toString().getBytes(StandardCharsets.UTF_8));
		});
		server.createContext("/files/", exchange -> {
			String name = URLDecoder.decode(exchange.getRequestURI().getRawPath().substring("/files/".length()), StandardCharsets.UTF_8);
			File file = new File(folder, name).getCanonicalFile();
			if (!folder.equals(file.getParentFile()) || !file.isFile()) {
				send(exchange, 404, "Not found\n".getBytes(StandardCharsets.UTF_8));
				return;
			}
			exchange.getResponseHeaders().set("Content-Type", "application/java-archive");
			send(exchange, 200, Files.readAllBytes(file.toPath()));
		});
		server.start();
		System.out.println("ServerMods stand-in serving " + folder + " on http://127.0.0.1:" + port + "/");
	}

	private static String quote(String s) {
		return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
		System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + status);
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
