/*
 * Part of the galnofen SDK's server stand-in (see GalnofenServer): the way to the stand-ins of the
 * outside services whose https addresses the served libraries and the first commit fix
 * (api.twitter.com, api.weibo.com, upload.api.weibo.com, open.weibo.cn). An HTTPS listener whose
 * certificate is self-signed for exactly those host names, made by the JDK's keytool when the
 * first stand-in of a JVM starts, in a temporary folder deleted on exit; and a CONNECT tunnel, the
 * proxy Java's https.proxyHost/https.proxyPort point at, which joins a CONNECT to one of those
 * hosts to the listener and refuses any other. A JVM trusts the certificate only when told: the
 * trust store written beside the key holds it alone.
 */
package galnofen.server;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class HttpsStandIn {
	public static final List<String> HOSTS = Arrays.asList("api.twitter.com", "api.weibo.com", "upload.api.weibo.com", "open.weibo.cn");
	public static final String PASSWORD = "stand-in";

	private static KeyStore key;
	/** the certificate alone, and the file it is written to */
	public static KeyStore trust;
	public static File trustStore;

	public final HttpsServer server;
	private final ServerSocket tunnel;

	HttpsStandIn(int tunnelPort) throws IOException {
		try {
			KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			keys.init(keyStore(), PASSWORD.toCharArray());
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(keys.getKeyManagers(), null, null);
			server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
			server.setHttpsConfigurator(new HttpsConfigurator(context));
		} catch (GeneralSecurityException e) {
			throw new IOException(e);
		}
		server.start();
		tunnel = new ServerSocket(tunnelPort, 0, InetAddress.getLoopbackAddress());
		daemon(() -> {
			try {
				for (;;) {
					Socket client = tunnel.accept();
					daemon(() -> connect(client));
				}
			} catch (IOException closed) {
				// stopped
			}
		});
	}

	public int getTunnelPort() {
		return tunnel.getLocalPort();
	}

	public void stop() {
		server.stop(0);
		try {
			tunnel.close();
		} catch (IOException e) {
			// already closed
		}
	}

	/** Makes the key pair and certificate once per JVM, and the trust store beside them. */
	private static synchronized KeyStore keyStore() throws IOException, GeneralSecurityException {
		if (key == null) {
			File dir = Files.createTempDirectory("galnofen-https").toFile(), keyFile = new File(dir, "key.p12");
			dir.deleteOnExit();
			keyFile.deleteOnExit();
			StringBuilder san = new StringBuilder("san=");
			for (String host : HOSTS) {
				san.append(san.length() > 4 ? ",dns:" : "dns:").append(host);
			}
			Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(), "-genkeypair",
					"-alias", "stand-in", "-keyalg", "RSA", "-keysize", "2048", "-validity", "30", "-dname", "CN=" + HOSTS.get(0),
					"-ext", san.toString(), "-storetype", "PKCS12", "-keystore", keyFile.getPath(), "-storepass", PASSWORD)
					.redirectErrorStream(true).start();
			String said = new String(keytool.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
			try {
				if (keytool.waitFor() != 0) {
					throw new IOException("keytool: " + said);
				}
			} catch (InterruptedException e) {
				throw new IOException(e);
			}
			KeyStore made = KeyStore.getInstance("PKCS12");
			try (InputStream in = new FileInputStream(keyFile)) {
				made.load(in, PASSWORD.toCharArray());
			}
			trust = KeyStore.getInstance("PKCS12");
			trust.load(null, null);
			trust.setCertificateEntry("stand-in", made.getCertificate("stand-in"));
			trustStore = new File(dir, "trust.p12");
			trustStore.deleteOnExit();
			try (OutputStream out = new FileOutputStream(trustStore)) {
				trust.store(out, PASSWORD.toCharArray());
			}
			key = made;
		}
		return key;
	}

	/** Answers a CONNECT to one of the hosts by joining the client to the listener; refuses anything else. */
	private void connect(Socket client) {
		try (Socket c = client) {
			InputStream in = c.getInputStream();
			StringBuilder head = new StringBuilder();
			while (head.indexOf("\r\n\r\n") < 0) {
				int b = in.read();
				if (b < 0) {
					return;
				}
				head.append((char) b);
			}
			String[] request = head.toString().split("[ \r]", 3);
			OutputStream out = c.getOutputStream();
			if (!request[0].equals("CONNECT") || !HOSTS.contains(request[1].replaceFirst(":443$", ""))) {
				System.out.println("https stand-in: refused " + head.substring(0, head.indexOf("\r")));
				out.write("HTTP/1.1 502 Bad Gateway\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
				return;
			}
			try (Socket listener = new Socket(InetAddress.getLoopbackAddress(), server.getAddress().getPort())) {
				out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
				daemon(() -> {
					try (Socket l = listener) {
						in.transferTo(l.getOutputStream());
					} catch (IOException closed) {
						// either side went away
					}
				});
				listener.getInputStream().transferTo(out);
			}
		} catch (IOException closed) {
			// either side went away
		}
	}

	private static void daemon(Runnable run) {
		Thread t = new Thread(run, "https stand-in");
		t.setDaemon(true);
		t.start();
	}
}
