/*
 * Checks the update checker against a local HTTPS server that serves version.yml from the temp
 * folder. Only an entry under the configured branch that has both a name and a type, and whose
 * name differs from the running version, comes back as a version. A stopped server comes back as
 * an error instead. To trust the server's key store, the test swaps the JVM-wide default
 * HttpsURLConnection socket factory and puts the old one back at the end.
 */
package talnerix.MIDIPlayer.app;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpsServer;

import stubs.UpdateServer;
import talnerix.MIDIPlayer.config.MIDIPlayerConfigFile;

class UpdateCheckerTest {

	@TempDir
	Path dir;

	private MIDIPlayerApp app;

	/** Returns {error, version} as the callback got them. */
	private Object[] check(String yml) throws Exception {
		// Rewrites the served file before each fetch, then blocks up to 20 seconds for the
		// callback; a fetch with nothing to report leaves both slots null, which is what the new
		// Object[2] comparisons below expect.
		Files.writeString(dir.resolve("version.yml"), yml);
		CompletableFuture<Object[]> result = new CompletableFuture<>();
		new UpdateChecker(app).fetch((err, ver) -> result.complete(new Object[] { err, ver }));
		return result.get(20, TimeUnit.SECONDS);
	}

	@Test
	void reportsOnlyADifferentVersionOfTheBranch() throws Exception {
		File keyStore = dir.resolve("localhost.p12").toFile();
		// Port 0 lets the system choose a free port, which is read back from the server's address
		// when the URL is built.
		HttpsServer server = UpdateServer.start(0, dir.resolve("version.yml").toFile(), keyStore);
		TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		trust.init(KeyStore.getInstance(keyStore, UpdateServer.PASSWORD.toCharArray()));
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(null, trust.getTrustManagers(), null);
		SSLSocketFactory defaultFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
		HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
		MIDIPlayerConfigFile cf = new MIDIPlayerConfigFile(dir.resolve("config.yml").toFile());
		// Reset gives default settings, so the branch read below is the default one.
		cf.reset();
		cf.getConfig().updateChecker.url = "https://localhost:" + server.getAddress().getPort() + "/version.yml?dl=1";
		app = new MIDIPlayerApp(LaunchOptions.parse(new String[0]), cf);
		String branch = cf.getConfig().updateChecker.branch + ":\n";
		try {
			Object[] r = check(branch + "  name: 9.9.9\n  type: release\n");
			assertNull(r[0]);
			assertEquals("9.9.9 (release)", r[1].toString());
			// Three cases give neither error nor version: the running version itself, a newer name
			// under another branch, and an entry with no type.
			assertArrayEquals(new Object[2], check(branch + "  name: '" + MIDIPlayerApp.VERSION + "'\n  type: release\n"));
			assertArrayEquals(new Object[2], check("other:\n  name: 9.9.9\n  type: release\n"));
			assertArrayEquals(new Object[2], check(branch + "  name: 9.9.9\n"));
			// With the server stopped the fetch fails, so only the error slot is filled.
			server.stop(0);
			r = check("");
			assertNotNull(r[0]);
			assertNull(r[1]);
		} finally {
			// Also reached when an assertion fails before the earlier stop, so the port, the
			// socket factory and the app are released either way.
			server.stop(0);
			HttpsURLConnection.setDefaultSSLSocketFactory(defaultFactory);
			app.dispose();
		}
	}
}
