/*
 * Serves TLS key material from a given KeyStore, reading aliases, certificates and private keys
 * directly from it and falling back to a delegate key manager when a lookup fails or finds
 * nothing. The delegate is built by a KeyManagerFactory over the same store. setKeyStore, called
 * by the constructor, sets both the store and that delegate, and every lookup relies on both.
 * Fixed client and server aliases, and a fixed server alias list, can be set to override the
 * delegate's choices; left null or blank, the delegate chooses.
 */
package de.drariren.mcard.jce.sig.delegate;

import java.net.Socket;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.X509KeyManager;

public final class KeyStoreBasedX509KeyManager implements X509KeyManager {

	/**
	 * Used for direct lookups; setKeyStore replaces it together with okm.
	 */
	private KeyStore keyStore;

	/**
	 * Fallback key manager whose factory was initialised with the same store and password.
	 */
	private X509KeyManager okm;

	private String clientAlias;

	private String serverAlias;

	private String[] serverAliases;


	public KeyStoreBasedX509KeyManager(KeyStore pKeyStore, char[] pStorePassword, String pKeyManagerFactoryAlgorithm) throws UnrecoverableKeyException, NoSuchAlgorithmException, KeyStoreException {
		setKeyStore(pKeyStore, pStorePassword, pKeyManagerFactoryAlgorithm);
	}

	@Override
	public String chooseClientAlias(String[] keyType, Principal[] issuers, Socket socket) {
		// A blank value such as "  " trims to empty and counts as unset, so the delegate chooses.
		if (clientAlias == null || clientAlias.trim().isEmpty()) {
			return okm.chooseClientAlias(keyType, issuers, socket);
		} else {
			return clientAlias;
		}

	}


	/**
	 * Convenience method to list the aliases in the keystore as a list.
	 * 
	 * @return An empty List in case of exception while retrieving the alias via the kryptoken.
	 */
	public List<String> aliases() {
		try {
			return Collections.list(keyStore.aliases());
		} catch (KeyStoreException e) {
			return Collections.emptyList();
		}
	}


	public boolean isKeyEntry(String alias) {
		try {
			return keyStore.isKeyEntry(alias);
		} catch (KeyStoreException e) {
			return false;
		}
	}


	public boolean isCertificateEntry(String alias) {
		try {
			return keyStore.isCertificateEntry(alias);
		} catch (KeyStoreException e) {
			return false;
		}
	}


	public Certificate getCertificate(String alias) {
		try {
			return keyStore.getCertificate(alias);
		} catch (KeyStoreException e) {
			return null;
		}
	}


	public String getCertificateAlias(Certificate cert) {
		try {
			return keyStore.getCertificateAlias(cert);
		} catch (KeyStoreException e) {
			return null;
		}
	}


	@Override
	public X509Certificate[] getCertificateChain(String alias) {
		Certificate[] chain;
		try {
			chain = keyStore.getCertificateChain(alias);
			// A null chain, which is returned when the alias has no entry, throws at chain.length,
			// and a non-X.509 entry throws on the cast; both cases are caught and passed to the
			// delegate.
			X509Certificate[] xchain = new X509Certificate[chain.length];
			for (int i = 0; i < chain.length; i++) {
				xchain[i] = (X509Certificate) chain[i];
			}
			return xchain;
		} catch (Exception e) {
			return okm.getCertificateChain(alias);
		}
	}


	public String getClientAlias() {
		return clientAlias;
	}


	/**
	 * Sets only the client alias; the server alias has its own setter.
	 */
	public void setAlias(String pAlias) {
		clientAlias = pAlias;
	}


	public void setKeyStore(KeyStore pKeyStore, char[] pStorePassword, String pKeyManagerFactoryAlgorithm) throws NoSuchAlgorithmException, UnrecoverableKeyException, KeyStoreException {

		keyStore = pKeyStore;

		KeyManagerFactory lKeyFactory;
		// A null or empty algorithm name selects the platform default algorithm.
		lKeyFactory = KeyManagerFactory.getInstance((pKeyManagerFactoryAlgorithm == null || pKeyManagerFactoryAlgorithm.isEmpty()) ? KeyManagerFactory.getDefaultAlgorithm() : pKeyManagerFactoryAlgorithm);

		lKeyFactory.init(pKeyStore, pStorePassword);

		// Only the first key manager from the factory is kept; the cast throws ClassCastException
		// if it is not an X509KeyManager.
		okm = (X509KeyManager) lKeyFactory.getKeyManagers()[0];

	}


	@Override
	public String chooseServerAlias(String keytype, Principal[] issuers, Socket socket) {
		if (serverAlias == null || serverAlias.trim().isEmpty()) {
			return okm.chooseServerAlias(keytype, issuers, socket);
		}
		return serverAlias;
	}


	@Override
	public String[] getClientAliases(String keytype, Principal[] issuers) {
		// Returns every alias in the store, whatever keytype and issuers ask for; the delegate is
		// asked only when the store lists none, which includes when listing fails.
		String[] aliases = aliases().toArray(new String[0]);
		if (aliases == null || aliases.length == 0) {
			return okm.getClientAliases(keytype, issuers);
		}
		return aliases;
	}


	@Override
	public PrivateKey getPrivateKey(String alias) {
		PrivateKey lKey = null;
		try {
			// The key is read with a null password; any listed exception or a null result leaves
			// lKey null and passes the lookup to the delegate.
			lKey = (PrivateKey) keyStore.getKey(alias, null);
		} catch (UnrecoverableKeyException | KeyStoreException | NoSuchAlgorithmException e) {
		}
		if (lKey == null) {
			return okm.getPrivateKey(alias);
		}
		return lKey;
	}


	@Override
	public String[] getServerAliases(String keytype, Principal[] issuers) {
		// An empty array counts as unset here, just as null does.
		if (serverAliases == null || serverAliases.length == 0) {
			return okm.getServerAliases(keytype, issuers);
		}
		return serverAliases;
	}


	public String[] getServerAliases() {
		return serverAliases;
	}


	public void setServerAliases(String[] pServerAliases) {
		serverAliases = pServerAliases;
	}


	public String getServerAlias() {
		return serverAlias;
	}


	public void setServerAlias(String pServerAlias) {
		serverAlias = pServerAlias;
	}



}
