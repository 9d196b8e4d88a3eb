/*
 * An HTTP entity that writes name/value pairs as a form-urlencoded body, name=value joined by '&'.
 * Names and string values are URL-encoded as ISO-8859-1, while a ByteNameValuePair value is
 * written as raw bytes without encoding.
 */
package com.fennenex.lib.sync;

import com.fennenex.lib.AppStorage;
import com.fennenex.lib.obj.ByteNameValuePair;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.entity.AbstractHttpEntity;

public class SyncEntity extends AbstractHttpEntity {

	/**
	 * Raw List; writeTo casts each element to NameValuePair.
	 */
	private List pairs;

	public SyncEntity(List nameValuePairs) {
		this.pairs = nameValuePairs;
	}

	private static String encode(String value) {
		try {
			// Spaces become '+' and characters outside the unreserved set become %XX escapes of
			// their ISO-8859-1 bytes.
			return URLEncoder.encode(value, "ISO-8859-1");
		} catch(final UnsupportedEncodingException e) {
			throw new IllegalArgumentException(e);
		}
	}

	public boolean isRepeatable() {
		return false;
	}

	public boolean isStreaming() {
		return false;
	}

	public long getContentLength() {
		return 0;
	}

	public InputStream getContent() {
		return null;
	}

	public void writeTo(final OutputStream outstream) throws IOException {
		if (outstream == null) {
			throw new IllegalArgumentException("Output stream may not be null");
		}
		AppStorage.getInstance().sync();
		try {
		int i = 0;
		for(Iterator it2 = pairs.iterator(); it2.hasNext(); i++) {
			NameValuePair nvp = (NameValuePair)it2.next();
			final String name = encode(nvp.getName());
			// The counter puts '&' before every pair except the first, e.g. a=1&b=2.
			if(i > 0) {
				outstream.write('&');
			}
			outstream.write(name.getBytes());
			outstream.write('=');
			if(nvp instanceof ByteNameValuePair) {
				outstream.write(((ByteNameValuePair)nvp).getByteValue());
			} else {
				outstream.write(encode(nvp.getValue()).getBytes());
			}
		}
		} finally {
			AppStorage.getInstance().unsync();
		}
	}

}
