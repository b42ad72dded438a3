/*
 * Wraps an X509KeyManager so that the client side picks only one fixed alias, while key,
 * certificate and server-alias lookups pass straight to the wrapped manager.
 */
package com.hg.util;

import java.net.Socket;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509KeyManager;

public class KeyManagerWrapper implements X509KeyManager {
	private X509KeyManager delegate = null;
	private String alias = null;

	public KeyManagerWrapper(X509KeyManager inManager, String inAlias) {
		this.delegate = inManager;
		this.alias = inAlias;
	}

	/**
	 * Returns the fixed alias only when the delegate lists it as a client alias for at least one
	 * requested key type with these issuers; otherwise it returns null, meaning no client alias is
	 * chosen.
	 */
	public String chooseClientAlias(String[] keyType, Principal[] issuers,
			Socket socket) {
		boolean found = false;
		for (int i = 0; (i < keyType.length) && (!found); i++) {
			String[] aliases = this.delegate.getClientAliases(keyType[i],
					issuers);
			// Null alias lists are skipped, and the found flag ends both loops at the first match.
			if (aliases != null)
				for (int j = 0; (j < aliases.length) && (!found); j++)
					if (aliases[j].equals(this.alias)) {
						found = true;
					}
		}
		if (found) {
			return this.alias;
		}
		return null;
	}

	/**
	 * Server alias choice is not pinned, only delegated.
	 */
	public String chooseServerAlias(String keyType, Principal[] issuers,
			Socket socket) {
		return this.delegate.chooseServerAlias(keyType, issuers, socket);
	}

	public X509Certificate[] getCertificateChain(String alias) {
		return this.delegate.getCertificateChain(alias);
	}

	public String[] getClientAliases(String keyType, Principal[] issuers) {
		return this.delegate.getClientAliases(keyType, issuers);
	}

	public PrivateKey getPrivateKey(String alias) {
		return this.delegate.getPrivateKey(alias);
	}

	public String[] getServerAliases(String keyType, Principal[] issuers) {
		return this.delegate.getServerAliases(keyType, issuers);
	}
}
