/*
 * Abstract base for device handlers, each carrying a fixed type set at construction. Subclasses
 * supply the naming, code and icon, turn raw bytes into a Vector of values, and build a
 * CountingTracker from those values. They also exchange data over a stream pair for a SyncRequest.
 */
package com.fennenex.lib.device;

import android.content.Context;
import android.graphics.Bitmap;

import com.fennenex.lib.bluetooth.SyncRequest;
import com.fennenex.lib.obj.CountingTracker;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

abstract public class DeviceHandler {

	private int type;

	public DeviceHandler(int type) {
		this.type = type;
	}

	public int getType() {
		return type;
	}

	abstract public String getName();
	
	abstract public String getLabel();

	abstract public int getCode();

	abstract public Bitmap getIcon(Context context);

	abstract public Vector parse(byte[] data, SyncRequest request, Context context);

	abstract public CountingTracker build(Vector values, SyncRequest request, Context context);

	abstract public byte[] transfer(InputStream inStream, OutputStream outStream, SyncRequest request) throws IOException;

}
