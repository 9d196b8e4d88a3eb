/*
 * Defines the hooks HttpSyncClient uses for one kind of request: URL creation, success check and
 * parsing of the reply, and for streaming protocols header checks, result-end detection and
 * incremental chunk processing.
 */
package com.fennenex.lib.sync.http;

import android.content.Context;

import com.fennenex.lib.exceptions.StorageException;

import java.io.IOException;
import java.util.Calendar;

import org.apache.http.HttpEntity;

public interface SyncProtocol {
	boolean isStreaming();
	int processChunk(byte[] data, int len, Context context) throws IOException;
	String buildUrl() throws StorageException;
	HttpEntity buildEntity(Calendar dateFrom, Calendar dateTo, Context context);
	boolean isSuccess(String result);
	int checkHeader(byte[] data);
	int findResultEnd(byte[] data);
	String parseResponse(String result, Context context) throws IOException;
}
