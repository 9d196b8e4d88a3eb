package com.fennenex.lib.meter;

import android.nfc.INfcTag;
import android.nfc.NdefMessage;
import android.nfc.Tag;
import android.nfc.TransceiveResult;
import android.os.Bundle;
import android.os.IBinder;

/** The NFC service side of a stand-in NfcV tag: every transceive is answered by the meter. */
class FakeNfcTag implements INfcTag {

	/**
	 * The bytes the meter returns go back to the caller of transceive unchanged, so a reply must
	 * hold the status byte as well as the data.
	 */
	interface Meter {
		byte[] answer(byte[] command);
	}

	private final Meter meter;

	private FakeNfcTag(Meter meter) {
		this.meter = meter;
	}

	/**
	 * A tag with the NfcV technology (tech code 5) whose commands go to the meter. Robolectric's
	 * connect() only sets a flag, so the tag is marked connected to NfcV here for transceive.
	 */
	static Tag nfcV(byte[] id, Meter meter) {
		// The tech list {5} must stay in step with getTechList below. The cookie 1L is always
		// accepted, because isTagUpToDate answers true for any cookie.
		Tag tag = new Tag(id, new int[] { 5 }, new Bundle[] { new Bundle() }, 1, 1L, new FakeNfcTag(meter));
		tag.setConnectedTechnology(5);
		return tag;
	}

	@Override
	public TransceiveResult transceive(int handle, byte[] data, boolean raw) {
		// Every command succeeds and the raw flag is ignored. A failing tag is imitated by a meter
		// whose reply carries an error status, not by a failed result.
		return new TransceiveResult(TransceiveResult.RESULT_SUCCESS, meter.answer(data));
	}

	@Override
	public int connect(int handle, int tech) {
		return 0;
	}

	@Override
	public boolean isTagUpToDate(long cookie) {
		return true;
	}

	@Override
	public int reconnect(int handle) {
		return 0;
	}

	@Override
	public int[] getTechList(int handle) {
		return new int[] { 5 };
	}

	@Override
	public boolean isNdef(int handle) {
		return false;
	}

	@Override
	public boolean isPresent(int handle) {
		return true;
	}

	@Override
	public NdefMessage ndefRead(int handle) {
		return null;
	}

	@Override
	public int ndefWrite(int handle, NdefMessage msg) {
		return -1;
	}

	@Override
	public int ndefMakeReadOnly(int handle) {
		return -1;
	}

	@Override
	public boolean ndefIsWritable(int handle) {
		return false;
	}

	@Override
	public int formatNdef(int handle, byte[] key) {
		return -1;
	}

	@Override
	public Tag rediscover(int handle) {
		return null;
	}

	@Override
	public int setTimeout(int tech, int timeout) {
		return 0;
	}

	@Override
	public int getTimeout(int tech) {
		return 0;
	}

	@Override
	public void resetTimeouts() {
	}

	@Override
	public boolean canMakeReadOnly(int type) {
		return false;
	}

	@Override
	public int getMaxTransceiveLength(int tech) {
		return 253;
	}

	@Override
	public boolean getExtendedLengthApdusSupported() {
		return false;
	}

	@Override
	public IBinder asBinder() {
		return null;
	}
}
