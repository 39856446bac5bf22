// Stand-in for the Appforge server, for runs and tests here: serves GET /clilatest and GET /jarlatest
// over HTTPS on localhost from the files of those names in RELEASE_DIR (404 when a file is not there),
// so a release is published by writing those two files. Run from the project's root:
//   java stubs/AppforgeServer.java RELEASE_DIR PORT    (port 0 picks a free one; it prints its address)

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public class AppforgeServer {

	public static void main(String[] args) throws Exception {
		final Path releaseDir = Paths.get(args[0]);
		final char[] password = "changeit".toCharArray();
		final KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream input = Files.newInputStream(Paths.get("stubs", "appforge.p12"))) {
			keyStore.load(input, password);
		}
		final KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keyStore, password);
		final SSLContext sslContext = SSLContext.getInstance("TLS");
		sslContext.init(keyManagers.getKeyManagers(), null, null);

		final HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[1])), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(sslContext));
		server.createContext("/", exchange -> {
			final String name = exchange.getRequestURI().getPath().substring(1);
			final Path file = releaseDir.resolve(name);
			if (exchange.getRequestMethod().equals("GET") && (name.equals("clilatest") || name.equals("jarlatest")) && Files.isRegularFile(file)) {
				final byte[] body = Files.readAllBytes(file);
				exchange.sendResponseHeaders(200, body.length);
				try (OutputStream output = exchange.getResponseBody()) {
					output.write(body);
				}
			} else {
				exchange.sendResponseHeaders(404, -1);
			}
			exchange.close();
		});
		server.start();
		System.out.println("https://localhost:" + server.getAddress().getPort() + "/");
	}

}
