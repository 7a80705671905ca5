/*
 * Stand-in for the licence server, which can't be had here: it speaks the protocol of LicenseClient over a
 * ciphered socket, HTTP and HTTPS, and always refuses licences. JDK only.
 */
package licenseserver;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.HexFormat;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * Licence-server stand-in: always refuses licences.
 */
public final class LicenseServer {

	/** The key store of the HTTPS port, made with keytool when missing; clients take it as trust store. */
	public static final Path KEYSTORE = Path.of("target", "licenseserver.p12");

	/** The password of {@link #KEYSTORE}. */
	public static final String PASSWORD = "changeit";

	/** The key string with which the client encrypts its requests (that of CipherHelper). */
	private static final String REQUEST_KEY = "ENCRYPTION_KEY_PLACEHOLDER";

	/** The key string with which the client decrypts the answers (that of CipherHelper). */
	private static final String ANSWER_KEY = "DECRYPTION_KEY_PLACEHOLDER";

	private static final String SEPARATOR = "---separator---";

	/** The counts of hellos, licence requests, revocations, confirmations, goodbyes and refusals by user|MAC. */
	private final Map<String, long[]> counts = new ConcurrentHashMap<>();

	private final SecureRandom random = new SecureRandom();

	private final ServerSocket socketServer;

	private final HttpServer httpServer;

	private final HttpsServer httpsServer;

	/**
	 * Starts the stand-in on the given ports.
	 * 
	 * @param socketPort
	 *            the port of the ciphered socket
	 * @param httpPort
	 *            the HTTP port
	 * @param httpsPort
	 *            the HTTPS port
	 * @throws Exception
	 *             if a port can't be bound or the key store can't be made
	 */
	public LicenseServer(int socketPort, int httpPort, int httpsPort) throws Exception {
		socketServer = new ServerSocket(socketPort);
		Thread acceptor = new Thread(this::acceptSockets, "license-socket");
		acceptor.setDaemon(true);
		acceptor.start();
		httpServer = HttpServer.create(new InetSocketAddress(httpPort), 0);
		httpServer.createContext("/ol", this::exchange);
		httpServer.start();
		httpsServer = HttpsServer.create(new InetSocketAddress(httpsPort), 0);
		httpsServer.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
		httpsServer.createContext("/ol", this::exchange);
		httpsServer.start();
	}

	/**
	 * Starts the stand-in on the ports of the arguments, by default 9999 (socket), 8080 (HTTP) and 8443 (HTTPS).
	 * 
	 * @param args
	 *            the socket, HTTP and HTTPS ports
	 * @throws Exception
	 *             if it can't start
	 */
	public static void main(String[] args) throws Exception {
		int[] ports = { 9999, 8080, 8443 };
		for (int i = 0; i < Math.min(args.length, ports.length); i++) {
			ports[i] = Integer.parseInt(args[i]);
		}
		new LicenseServer(ports[0], ports[1], ports[2]);
		System.out.println("Licence-server stand-in on socket " + ports[0] + ", HTTP " + ports[1] + ", HTTPS "
				+ ports[2] + "; trust store " + KEYSTORE + " (" + PASSWORD + ")");
	}

	/**
	 * Stops listening on all ports.
	 * 
	 * @throws IOException
	 *             if the socket can't be closed
	 */
	public void stop() throws IOException {
		httpServer.stop(0);
		httpsServer.stop(0);
		socketServer.close();
	}

	private static SSLContext sslContext() throws Exception {
		if (!Files.exists(KEYSTORE)) {
			Files.createDirectories(KEYSTORE.getParent());
			Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
					"-genkeypair", "-alias", "localhost", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
					"-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-storetype", "PKCS12",
					"-keystore", KEYSTORE.toString(), "-storepass", PASSWORD, "-noprompt").inheritIO().start();
			if (keytool.waitFor() != 0) {
				throw new IOException("keytool failed to make " + KEYSTORE);
			}
		}
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = Files.newInputStream(KEYSTORE)) {
			keyStore.load(in, PASSWORD.toCharArray());
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keyStore, PASSWORD.toCharArray());
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(keyManagers.getKeyManagers(), null, null);
		return context;
	}

	private void acceptSockets() {
		while (!socketServer.isClosed()) {
			try (Socket socket = socketServer.accept()) {
				socket.setSoTimeout(10000);
				socket.getOutputStream().write(answer(socket.getInputStream()));
			} catch (Exception e) {
				if (!socketServer.isClosed()) {
					e.printStackTrace();
				}
			}
		}
	}

	private void exchange(HttpExchange exchange) throws IOException {
		try {
			if (!"POST".equals(exchange.getRequestMethod())) {
				exchange.sendResponseHeaders(405, -1);
				return;
			}
			byte[] answer = answer(exchange.getRequestBody());
			exchange.sendResponseHeaders(200, answer.length);
			exchange.getResponseBody().write(answer);
		} finally {
			exchange.close();
		}
	}

	/**
	 * Reads a ciphered request up to its first carriage return and gives the ciphered answer line.
	 */
	private byte[] answer(InputStream in) throws IOException {
		StringBuilder request = new StringBuilder();
		InputStream plain = new CipherInputStream(in, rc4(Cipher.DECRYPT_MODE, REQUEST_KEY));
		for (int value = plain.read(); value != '\r' && value != -1; value = plain.read()) {
			request.append((char) value);
		}
		String line = respond(request.toString().split(SEPARATOR)) + "\r";
		return rc4(Cipher.ENCRYPT_MODE, ANSWER_KEY).update(line.getBytes(StandardCharsets.US_ASCII));
	}

	/**
	 * Answers the fields of a request: 0 the time, 1 a payload left unread, 2 the code, 3 user|MAC list.
	 */
	private String respond(String[] fields) {
		int code = Integer.parseInt(fields[2]);
		String client = fields[3];
		long[] count = counts.computeIfAbsent(client, c -> new long[6]);
		String time = Long.toString(System.currentTimeMillis());
		synchronized (count) {
			switch (code) {
			case -1:
				count[0]++;
				byte[] key = new byte[29];
				random.nextBytes(key);
				return String.join(SEPARATOR, time, "-1", HexFormat.of().formatHex(key));
			case 3:
				count[4]++;
				int bar = client.lastIndexOf('|');
				return String.join(SEPARATOR, time, "3", client.substring(0, bar), client.substring(bar + 1),
						Long.toString(count[0]), Long.toString(count[1]), Long.toString(count[2]),
						Long.toString(count[3]), Long.toString(count[4]), Long.toString(count[5]));
			default:
				count[code + 1]++;
				count[5]++;
				return String.join(SEPARATOR, time, Integer.toString(code), "REFUSED");
			}
		}
	}

	private static Cipher rc4(int mode, String key) throws IOException {
		try {
			Cipher cipher = Cipher.getInstance("RC4");
			cipher.init(mode, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "RC4"));
			return cipher;
		} catch (Exception e) {
			throw new IOException(e);
		}
	}
}
