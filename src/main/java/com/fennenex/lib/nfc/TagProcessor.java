package com.fennenex.lib.nfc;

import android.content.Intent;

import com.fennenex.lib.bluetooth.SyncRequest;
import com.fennenex.lib.device.DeviceHandler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Base for devices read from an NFC tag: the data comes from the intent, not from a stream.
 */
public abstract class TagProcessor extends DeviceHandler {
	
	public TagProcessor(int type) {
		super(type);
	}
	
	/***
	 * NFC tags are read from the intent, so there is no stream transfer.
	 */
	@Override
	public byte[] transfer(InputStream is, OutputStream os,
			SyncRequest requestParams) {
		return null;
	}

	/**
	 * An IOException here is reported through the listener's onFailure.
	 */
	public abstract byte[] parseIntent(Intent i,SyncRequest requestParams) throws IOException;
}
