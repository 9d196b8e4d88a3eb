/*
 * Checks server certificate chains for the TLS context built in TlsSocketFactory: every
 * certificate must be within its validity period, and a non-empty chain must also pass the
 * platform's default X.509 trust manager. Client certificates are not checked.
 */
package com.fennenex.lib.sync.http;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

class ValidatingTrustManager implements X509TrustManager {
	/**
	 * null when no default X.509 trust manager could be found; server checks then fail with
	 * CertificateException.
	 */
	private final X509TrustManager systemTrustManager;

	public ValidatingTrustManager(TlsSocketFactory tlsSocketFactory, HttpConnection httpConnection) {
		systemTrustManager = findSystemTrustManager();
	}

	/**
	 * Looks up the platform's default X.509 trust manager.
	 */
	private static X509TrustManager findSystemTrustManager() {
		try {
			TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			factory.init((KeyStore) null);
			// Returns the first X.509 manager the default factory offers.
			for (TrustManager manager : factory.getTrustManagers()) {
				if (manager instanceof X509TrustManager) {
					return (X509TrustManager) manager;
				}
			}
		} catch (GeneralSecurityException e) {
		}
		return null;
	}

	@Override
	public void checkClientTrusted(X509Certificate[] cert, String authType) {
	}

	/**
	 * Accepts the chain only if every certificate is valid for the current date and the system trust store trusts it.
	 */
	@Override
	public void checkServerTrusted(X509Certificate[] cert, String authType) throws CertificateException {
		for (int i = 0; i < cert.length; i++) {
			// Throws CertificateExpiredException or CertificateNotYetValidException for a
			// certificate outside its validity period.
			cert[i].checkValidity();
		}
		if (cert.length > 0) {
			if (systemTrustManager == null) {
				throw new CertificateException("No system trust manager available");
			}
			// Path building and trust-anchor checks are left to the platform manager.
			systemTrustManager.checkServerTrusted(cert, authType);
		}
	}

	@Override
	public X509Certificate[] getAcceptedIssuers() {
		return null;
	}
}
