/*
 * Sends one HTTPS POST and returns the response body stream, or throws WrappedException carrying
 * the server's error text or status. postRequest installs a TlsSocketFactory on the connection,
 * writes the entity, checks the error stream and response code, then hands back the input stream
 * for the caller to read and close. postForResponse reads that stream fully into a string.
 * Timeouts are per instance and take effect only if set before postRequest.
 */
package com.fennenex.lib.sync.http;

import com.fennenex.lib.AppStorage;
import com.fennenex.lib.exceptions.WrappedException;
import com.fennenex.lib.obj.ByteChunk;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.HttpEntity;

public class HttpConnection {
	/**
	 * Defaults in milliseconds: 2 minutes to connect, 30 minutes to read.
	 */
	private int connectTimeout = 120000;
	private int readTimeout = 1800000;

	public InputStream postRequest(String url, HttpEntity entity) throws WrappedException {
		OutputStream output = null;
		InputStream input = null;
		InputStream responseStream = null;
		
		try {
			HttpsURLConnection connection = (HttpsURLConnection) new URL(url).openConnection();

			KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
			keyStore.load(null, null);
			// The 30000 is the socket factory's handshake timeout in milliseconds, separate from
			// the connect and read timeouts set below.
			TlsSocketFactory sslSocketFactory = new TlsSocketFactory(this, 30000);
			connection.setSSLSocketFactory(sslSocketFactory);

			connection.setRequestMethod("POST");

			connection.setDoOutput(true);
			connection.setDoInput(true);
			connection.setConnectTimeout(connectTimeout);
			connection.setReadTimeout(readTimeout);
			connection.setUseCaches(false);

			output = connection.getOutputStream();
			ByteArrayOutputStream memoryBuffer = new ByteArrayOutputStream();

			AppStorage.getInstance().log("Connection created: " + entity.getClass().getName());
			// The body must be written before getResponseCode, since asking for the response code
			// sends the request and ends use of the output stream.
			entity.writeTo(output);

			output.flush();

			System.out.println("ResponseCode: " + connection.getResponseCode());

			// A non-null error stream with a non-empty body becomes the exception message; an
			// empty error body falls through to getInputStream.
			input = connection.getErrorStream();
			if (input != null) {
				ByteChunk chunk = readAll(input);
				if (chunk.length > 0) {
					AppStorage.getInstance().log("Invalid server response: " + new String(chunk.data, 0, chunk.length));
					throw new WrappedException(new String(chunk.data, 0, chunk.length));
				}
			} else {
				if (connection.getResponseCode() != 200) {
					AppStorage.getInstance().log("Invalid server response code: " + connection.getResponseCode());
					throw new WrappedException("Invalid server response code: " + connection.getResponseCode());
				}
			}
			AppStorage.getInstance().log("Response code is 200, receiving data.");
			responseStream = connection.getInputStream();

		} catch (KeyStoreException e) {
			throw new WrappedException(e);
		} catch (CertificateException e) {
			throw new WrappedException(e);
		} catch (NoSuchAlgorithmException e) {
			throw new WrappedException(e);
		} catch (Throwable t) {
			AppStorage.getInstance().log(t.getClass().getName() + " - " + t.getMessage());
			AppStorage.getInstance().log(t);
			throw new WrappedException(t.getClass().getName() + " - " + t.getMessage());
		} finally {
			try {
				output.close();
			} catch (Exception e) {
			}
			try {
				input.close();
			} catch (Exception e) {
			}
		}
		return responseStream;
	}

	/**
	 * Read all data from input stream.
	 * 
	 * @param stream
	 *            - input stream to read.
	 * @return data-chunk with data loaded from stream.
	 */
	private ByteChunk readAll(InputStream stream) throws IOException {
		byte[] buffer = new byte[2 * 1024];
		int size = 0;
		while (true) {
			// Fills the buffer from offset size and doubles it when full, e.g. 2048 to 4096, until
			// read returns -1.
			int n = stream.read(buffer, size, buffer.length - size);
			if (n > -1) {
				size += n;
			} else {
				break;
			}
			if (size == buffer.length) {
				byte[] nextBuffer = new byte[buffer.length * 2];
				System.arraycopy(buffer, 0, nextBuffer, 0, size);
				buffer = nextBuffer;
			}
		}
		// The chunk's array is usually larger than the data; only the first size bytes are valid.
		return new ByteChunk(buffer, size);
	}

	public String postForResponse(String url, HttpEntity entity) throws WrappedException, IOException {
		String responseString = null;
		InputStream content = null;
		try {
			content = postRequest(url, entity);

			ByteChunk chunk = readAll(content);
			// Decoded with the platform default charset.
			responseString = new String(chunk.data, 0, chunk.length);
		} finally {
			try {
				// content is null if postRequest threw; the guarded close ignores that.
				content.close();
			} catch (Exception e) {
			}
		}
		return responseString;
	}

	public void setConnectTimeout(int connectTimeout) {
		this.connectTimeout = connectTimeout;
	}

	public void setReadTimeout(int readTimeout) {
		this.readTimeout = readTimeout;
	}

}
