package galnofen.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import galnofen.server.GalnofenServer;
import galnofen.server.HttpsStandIn;

import java.io.File;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

/**
 * Test rule: starts the server stand-in on a free port, points the app's galnofen.endpoint
 * meta-data at it and drops the Galnofen an earlier test booted; stops the server afterwards.
 */
public class StandInServer extends ExternalResource {
	public GalnofenServer server;
	/** https.proxyHost, https.proxyPort and the default SSL socket factory before reachHttpsStandIn */
	private String[] proxy;
	private SSLSocketFactory factory;

	@Override
	protected void before() throws Exception {
		// Port 0 lets the system pick a free port; getEndpoint then carries the port actually
		// bound.
		server = new GalnofenServer(0, new File("stubs/server/settings.json"));
		Application app = RuntimeEnvironment.getApplication();
		// The endpoint is written into the package info Robolectric serves, which is where the SDK
		// reads its galnofen.endpoint meta-data.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData
				.putString("galnofen.endpoint", server.getEndpoint());
		// Galnofen keeps a static instance; left in place, a test would reuse one booted against
		// an earlier test's stopped server.
		dropGalnofen();
	}

	/** Drops the booted Galnofen, so the next start boots it anew. */
	public static void dropGalnofen() throws Exception {
		Field instance = Galnofen.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
	}

	/**
	 * Points this JVM's https at the server's https stand-in until the test ends: the proxy setting
	 * at its tunnel, and HttpsURLConnection's default SSL socket factory trusting its certificate.
	 */
	public void reachHttpsStandIn() throws Exception {
		// Saved before overwriting so after() can restore them; a null entry means the property
		// was unset and gets cleared.
		proxy = new String[] { System.getProperty("https.proxyHost"), System.getProperty("https.proxyPort") };
		factory = HttpsURLConnection.getDefaultSSLSocketFactory();
		System.setProperty("https.proxyHost", "127.0.0.1");
		System.setProperty("https.proxyPort", String.valueOf(server.https.getTunnelPort()));
		TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		trust.init(HttpsStandIn.trust);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(null, trust.getTrustManagers(), null);
		HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
	}

	@Override
	protected void after() {
		server.stop();
		// factory is only set by reachHttpsStandIn, so tests that never called it leave the JVM's
		// https settings as they were.
		if (factory != null) {
			HttpsURLConnection.setDefaultSSLSocketFactory(factory);
			String[] keys = { "https.proxyHost", "https.proxyPort" };
			for (int i = 0; i < keys.length; i++) {
				if (proxy[i] == null) {
					System.clearProperty(keys[i]);
				} else {
					System.setProperty(keys[i], proxy[i]);
				}
			}
		}
	}

	/** Boots Galnofen on the test's application and waits for the server's init reply. */
	public Galnofen boot() {
		Galnofen.boot(RuntimeEnvironment.getApplication());
		// boot returns before the init reply, so the wait ensures later calls run on an authorized
		// application.
		await(() -> Galnofen.getInstance().getGalnofenContext().isApplicationAuthorized());
		return Galnofen.getInstance();
	}

	/** Runs the main looper until done holds (at most ~5 s). */
	public static void await(BooleanSupplier done) {
		// 200 rounds of 25 ms give the ~5 s limit; each round idles the main looper so posted
		// callbacks can run.
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(25);
			} catch (InterruptedException e) {
				// An interrupt ends the wait as a test failure.
				throw new AssertionError(e);
			}
		}
		assertTrue("timed out", done.getAsBoolean());
	}
}
