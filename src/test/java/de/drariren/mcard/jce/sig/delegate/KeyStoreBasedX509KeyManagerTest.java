/*
 * Checks that setAlias on KeyStoreBasedX509KeyManager decides which client certificate a TLS
 * server receives. A PKCS12 store with two self-signed RSA entries supplies both the client's keys
 * and the server's keys. handshake runs a loopback TLS exchange that requires client auth and
 * returns the certificate the server saw.
 */
package de.drariren.mcard.jce.sig.delegate;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.InetAddress;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.junit.jupiter.api.Test;

class KeyStoreBasedX509KeyManagerTest {

	private static final char[] PASSWORD = "secret".toCharArray();

	/** Trusts every peer, so that the server takes whichever certificate the client shows. */
	private static final TrustManager[] TRUST_ALL = { new X509TrustManager() {
		@Override
		public void checkClientTrusted(X509Certificate[] chain, String authType) {
		}

		@Override
		public void checkServerTrusted(X509Certificate[] chain, String authType) {
		}

		@Override
		public X509Certificate[] getAcceptedIssuers() {
			return new X509Certificate[0];
		}
	} };

	@Test
	void aliasChoosesTheClientCertificateTheServerSees() throws Exception {
		KeyStore store = KeyStore.getInstance("PKCS12");
		// Loading from a null stream gives an empty, initialized store; setKeyEntry fails on a
		// store that was never loaded.
		store.load(null, null);
		for (String alias : new String[] { "first", "second" }) {
			KeyPair keys = TestKeys.rsaKeyPair();
			store.setKeyEntry(alias, keys.getPrivate(), PASSWORD, new Certificate[] { TestKeys.certificate(keys, alias) });
		}
		KeyStoreBasedX509KeyManager keyManager = new KeyStoreBasedX509KeyManager(store, PASSWORD, null);

		// without an alias the wrapped manager chooses one of the keys; the alias then picks the other
		String chosen = store.getCertificateAlias(handshake(keyManager, store));
		// Choosing the alias the first handshake did not use means the second check can only pass
		// if setAlias took effect.
		String other = "first".equals(chosen) ? "second" : "first";
		keyManager.setAlias(other);
		assertEquals(store.getCertificate(other), handshake(keyManager, store));
	}

	/** Runs a TLS handshake on loopback whose server needs client auth; returns the client's certificate. */
	private static Certificate handshake(KeyStoreBasedX509KeyManager clientKeys, KeyStore serverStore) throws Exception {
		KeyManagerFactory serverKeys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		// The server uses the same store and password, so it presents one of the two entries as
		// its own certificate.
		serverKeys.init(serverStore, PASSWORD);
		SSLContext server = SSLContext.getInstance("TLS");
		server.init(serverKeys.getKeyManagers(), TRUST_ALL, null);
		SSLContext client = SSLContext.getInstance("TLS");
		client.init(new KeyManager[] { clientKeys }, TRUST_ALL, null);

		ExecutorService executor = Executors.newSingleThreadExecutor();
		// Port 0 lets the system pick a free port, and a backlog of 1 suffices for the single
		// client.
		try (SSLServerSocket serverSocket = (SSLServerSocket) server.getServerSocketFactory().createServerSocket(0, 1,
				InetAddress.getLoopbackAddress())) {
			serverSocket.setNeedClientAuth(true);
			// The accept and the server handshake run on the executor so the client handshake can
			// run on this thread; both sides must progress at once or each blocks.
			Future<Certificate> seen = executor.submit(() -> {
				try (SSLSocket socket = (SSLSocket) serverSocket.accept()) {
					socket.startHandshake();
					return socket.getSession().getPeerCertificates()[0];
				}
			});
			try (SSLSocket socket = (SSLSocket) client.getSocketFactory().createSocket(serverSocket.getInetAddress(),
					serverSocket.getLocalPort())) {
				socket.startHandshake();
			}
			// The timeout ends the test with TimeoutException instead of hanging when the server
			// side never completes.
			return seen.get(30, TimeUnit.SECONDS);
		} finally {
			executor.shutdownNow();
		}
	}

}
