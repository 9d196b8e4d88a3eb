/*
 * Supplies TLS sockets that check servers with ValidatingTrustManager and enable only those of
 * TLSv1 to TLSv1.3 the platform supports. HttpConnection creates one for each request, and every
 * layered socket call probes the supported protocols again through selectProtocols.
 */
package com.fennenex.lib.sync.http;

import android.net.SSLCertificateSocketFactory;

import com.fennenex.lib.AppStorage;

import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

class TlsSocketFactory extends SSLCertificateSocketFactory {
	/**
	 * Stays null if initialisation fails, after which every socket request fails.
	 */
	private SSLContext sslContext;

	public TlsSocketFactory(HttpConnection httpConnection, int timeout) {
		super(timeout);
		try {
			sslContext = SSLContext.getInstance("TLS");
			sslContext.init(null, new TrustManager[] { new ValidatingTrustManager(this, httpConnection) }, null);
		} catch (Exception e) {
			AppStorage.getInstance().log(e.getMessage());
		}
	}

	/**
	 * Probes a throwaway socket for supported protocols and keeps, in order, those among TLSv1 to
	 * TLSv1.3; e.g. a device supporting SSLv3, TLSv1 and TLSv1.2 gets TLSv1 and TLSv1.2.
	 */
	protected String[] selectProtocols() {
		String[] supportedProtocols = null;

		{
			SSLSocket socket = null;

			try {
				SSLSocketFactory factory = sslContext.getSocketFactory();

				socket = (SSLSocket)factory.createSocket();

				// the socket knows which protocols are supported.
				supportedProtocols = socket.getSupportedProtocols();
			} catch (Exception e) {
				// fall back to TLSv1 only
				String[] protocols = new String[1];
				protocols[0] = "TLSv1";

				return protocols;
			} finally {
				if (socket != null) {
					try {
						socket.close();
					} catch (IOException e) {
					}
				}
			}
		}

		// dump the supported protocols to the log
		AppStorage.getInstance().log("Supported Protocols:");
		for (String protocol : supportedProtocols) {
			AppStorage.getInstance().log("\t" + protocol);
		}

		String[] enabledProtocols = { "TLSv1", "TLSv1.1", "TLSv1.2", "TLSv1.3" };
		AppStorage.getInstance().log("Enabled Protocols:");

		ArrayList<String> result = new ArrayList<String>();
		for (int i = 0; i < enabledProtocols.length; i++) {
			if (Arrays.asList(supportedProtocols).contains(enabledProtocols[i])) {
				result.add(enabledProtocols[i]);
			}
		}
		return result.toArray(new String[] {});
	}

	@Override
	public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
		try {
			String[] protocols = selectProtocols();
			SSLSocketFactory factory = sslContext.getSocketFactory();
			SSLSocket result = (SSLSocket)factory.createSocket(socket, host, port, autoClose);
			result.setEnabledProtocols(protocols); // set enabled protocols
			// Enables the context's default cipher suites on the layered socket.
			result.setEnabledCipherSuites(sslContext.getSocketFactory().getDefaultCipherSuites());
			return result;
		} catch (Exception e) {
			AppStorage.getInstance().log(e.getMessage());
			AppStorage.getInstance().log(e);
			// Any failure is rethrown as IOException, the only checked type this method may throw.
			throw new IOException(e.getMessage());
		}
	}

	@Override
	public Socket createSocket() throws IOException {
		// Unconnected sockets come straight from the context with its default protocols, without
		// selectProtocols.
		SSLSocketFactory factory = sslContext.getSocketFactory();
		return factory.createSocket();
	}
}
