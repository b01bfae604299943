/*
 * Stand-in update server, for machines that cannot reach the real one; not part of the program.
 * A small HTTPS server on localhost that answers each GET with a version file it reads from disk at
 * that moment. Its certificate, for localhost, is made at start with keytool into a new key store,
 * whose certificate is readable without the password, so the program takes it as its trust store
 * with -Djavax.net.ssl.trustStore=<keystore>.
 * Usage: java -cp target/MIDIPlayer-stubs.jar stubs.UpdateServer <port> <version.yml> <keystore>
 */
package stubs;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public class UpdateServer {
	
	public static final String PASSWORD = "changeit";
	
	public static HttpsServer start(int port, File versionFile, File keyStore) throws Exception {
		Files.deleteIfExists(keyStore.toPath());
		// The certificate is stored unencrypted, so a trust store without password reads it
		Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
				"-J-Dkeystore.pkcs12.certProtectionAlgorithm=NONE", "-genkeypair", "-alias", "localhost",
				"-dname", "CN=localhost", "-ext", "SAN=dns:localhost", "-keyalg", "RSA", "-validity", "30",
				"-storetype", "PKCS12", "-keystore", keyStore.getPath(), "-storepass", PASSWORD).inheritIO().start();
		if(keytool.waitFor() != 0) throw new IOException("keytool failed");
		
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(KeyStore.getInstance(keyStore, PASSWORD.toCharArray()), PASSWORD.toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(keys.getKeyManagers(), null, null);
		
		HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/", exchange -> {
			byte[] body = Files.readAllBytes(versionFile.toPath());
			exchange.sendResponseHeaders(200, body.length);
			try(OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		return server;
	}
	
	public static void main(String[] args) throws Exception {
		HttpsServer server = start(Integer.parseInt(args[0]), new File(args[1]), new File(args[2]));
		System.out.println("Serving " + args[1] + " at https://localhost:" + server.getAddress().getPort() + "/version.yml?dl=1");
	}
}
