/*
 * Runs one request through a SyncProtocol and reports success as a boolean, keeping the reason for
 * the last failure in lastError. send gets the URL from the protocol, posts the given entity
 * through HttpConnection and reads the reply into a growing buffer. The protocol then judges the
 * reply with isSuccess and interprets it with parseResponse, where a non-null return is an error
 * message. For streaming protocols, checkHeader and findResultEnd split off a leading result text
 * while data arrives, and processChunk consumes what follows.
 */
package com.fennenex.lib.sync.http;

import android.content.Context;

import com.fennenex.lib.AppStorage;
import com.fennenex.lib.exceptions.WrappedException;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;

public class HttpSyncClient {
    /**
     * null after a successful send; set to a message on every failure path.
     */
    private String lastError;

    public boolean send(HttpEntity entity, SyncProtocol protocol, Context context) {
        String url;
        try {
            url = protocol.buildUrl();
        } catch (Exception e) {
            e.printStackTrace();
            lastError = "Cannot encrypt URL: " + e.getMessage();
            return false;
        }
        lastError = null;
        int resultEnd = -1;
        HttpConnection httpConnection = new HttpConnection();
        String responseString = null;
        InputStream content = null;

        try {
            // Both timeouts become 30 minutes, replacing HttpConnection's defaults.
            httpConnection.setConnectTimeout(30 * 60 * 1000);
            httpConnection.setReadTimeout(30 * 60 * 1000);
            content = httpConnection.postRequest(url, entity);
            byte[] buffer = new byte[32 * 1024];
            int size = 0;
            // 0 means the header is not yet recognised; checkHeader may set 1, meaning a result
            // text follows, or -1, which ends all streaming handling for this reply; other values
            // make the header be checked again after the next read.
            int statusCode = 0;
            while (true) {
                int n = content.read(buffer, size, buffer.length - size);
                if (n > -1) {
                    size += n;
                } else {
                    break;
                }
                if (protocol.isStreaming() && statusCode > -1) {
                    if (resultEnd == -1 && statusCode != -1) {
                        if (statusCode == 1) {
                            resultEnd = protocol.findResultEnd(buffer);
                            // Once the end of the result text is found it is cut off the front and
                            // the remaining bytes shift down, so processChunk sees only data after
                            // it.
                            if (resultEnd > -1) {
                                responseString = new String(buffer, 0, resultEnd);
                                size -= resultEnd;
                                System.arraycopy(buffer, resultEnd, buffer, 0, size);
                            }
                        } else {
                            statusCode = protocol.checkHeader(buffer);
                            if (statusCode == 1) {
                                resultEnd = protocol.findResultEnd(buffer);
                                if (resultEnd > -1) {
                                    responseString = new String(buffer, 0, resultEnd);
                                    size -= resultEnd;
                                    System.arraycopy(buffer, resultEnd, buffer, 0, size);
                                }
                            }
                        }
                    }
                    // processChunk returns how many leading bytes it consumed; only those are
                    // removed, so unconsumed bytes stay at the start for the next call.
                    if (resultEnd > -1) {
                        int processedSize = protocol.processChunk(buffer, size, context);
                        if (processedSize > 0) {
                            size -= processedSize;
                            System.arraycopy(buffer, processedSize, buffer, 0, size);
                        }
                    }
                }
                // The buffer grows by 32 KB only when full, e.g. 32768 to 65536, then 98304.
                if (size == buffer.length) {
                    byte[] nextBuffer = new byte[buffer.length + 32 * 1024];
                    System.arraycopy(buffer, 0, nextBuffer, 0, size);
                    buffer = nextBuffer;
                }
            }
            // Without a separated result text, as for every non-streaming protocol, the whole body
            // becomes the response, decoded with the platform charset.
            if (resultEnd == -1) {
                responseString = new String(buffer, 0, size);
            }
        } catch (WrappedException e) {
            AppStorage.getInstance().log(e);
            e.printStackTrace();
            lastError = e.toString() + ": " + e.getMessage();
            return false;
        } catch (IOException e) {
            AppStorage.getInstance().log(e);
            e.printStackTrace();
            if (e.getMessage() != null) {
                lastError = e.toString() + ": " + e.getMessage();
            } else {
                lastError = e.toString();
            }
            return false;
        } catch (Exception e) {
            AppStorage.getInstance().log(e);
            e.printStackTrace();
            lastError = e.toString() + ": " + e.getMessage();
            return false;
        } finally {
            try {
                content.close();
            } catch (Exception e) {
            }
        }

        if (!protocol.isSuccess(responseString)) {
            // The raw response itself becomes the error text when the protocol rejects it.
            lastError = responseString;
            return false;
        }

        String result = null;
        try {
            result = protocol.parseResponse(responseString, context);
        } catch (IOException e) {
            // Only IOException from parsing becomes error text; other exceptions propagate out of
            // send.
            result = e.getClass() + ": " + e.getMessage();
        }

        // parseResponse returns null on success and an error message otherwise.
        if (result != null) {
            lastError = result;
            return false;
        }

        return true;
    }

    public String getLastError() {
        return lastError;
    }
}
