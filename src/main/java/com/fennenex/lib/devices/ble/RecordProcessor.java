/*
 * Drains notifications queued by the session on its own polling thread and drives the download
 * through the session's state: record count, then last record, then backward ranges of ten and a
 * final gap scan. Each entry resets the watchdog and its fire count, so resends happen only when
 * the meter goes quiet. The thread ends when stopped is set, or when a final result or an error is
 * delivered, since those paths return from run().
 */
package com.fennenex.lib.devices.ble;

import com.fennenex.lib.AppStorage;
import com.fennenex.lib.obj.ByteChunk;

import java.util.Vector;

/**
 * Own thread to process notification data outside of the Bluetooth thread
 */
class RecordProcessor implements Runnable {
	/**
	 * Vector synchronizes each add and remove; enqueue fills it from the callback thread and run()
	 * empties it in arrival order.
	 */
	private Vector pending;
	/**
	 * Set when a newer processor replaces this one; checked only after the current batch is
	 * drained.
	 */
	boolean stopped;
	final GlucoseDeviceSession session;

	RecordProcessor(final GlucoseDeviceSession session, final EnableNotificationTask enableNotificationTask) {
		this.session = session;
		pending = new Vector();
		stopped = false;
	}

	@Override
	public void run() {
		while (!stopped) {
			try {
				Thread.sleep(10);
			}
			catch (final Exception ignored) {
			}
			if (pending.isEmpty()) {
				continue;
			}

			while (!pending.isEmpty()) {
				int len;
				int i;
				final NotificationData entry = (NotificationData) pending.remove(0);
				final String uuid = entry.uuid;
				final byte[] data = entry.data;
				if (session.watchdog != null) {
					session.watchdog.reset();
				}
				session.watchdogFires = 0;
				System.out.println("onCharacteristicChanged: " + uuid);
				System.out.println("Size: " + data.length);
				String txt = "";
				for (i = 0; i < data.length; i++) {
					txt += (data[i] & 0xFF) + " ";
				}
				System.out.println(txt);
				System.out.println("---------------------");
				AppStorage.getInstance();

				// control point
				if (session.state == GlucoseDeviceSession.STATE_READ_CONTROL_POINT) {
					// The record-count reply has four bytes with a first byte of 5 and the count
					// little-endian in bytes 2 and 3. For example, 5, 0, 0x2C, 0x01 gives 300,
					// which is capped to 50.
					if ((data.length == 4) && (data[0] == 5)) {
						// record count received
						session.maxRecords = (data[2] & 0xff) | ((data[3] & 0xff) << 8);
						if (session.maxRecords > 50) {
							session.maxRecords = 50;
						}
						session.state = GlucoseDeviceSession.STATE_READ_LAST_RECORD;
						GlucoseDeviceSession.requestLastRecord(session, session.gatt);
					}
				}
				else if (session.state == GlucoseDeviceSession.STATE_READ_LAST_RECORD) {
					if (uuid.toLowerCase().equals("00002a18-0000-1000-8000-00805f9b34fb")) {
						len = GlucoseDeviceSession.measurementLength(session, data);
						// A measurement of the expected length records the newest sequence number
						// as both start and last; a wrong length ends the download.
						if (data.length == len) {
							session.startSeqNr = GlucoseDeviceSession.parseSequenceNr(session, data);
							session.lastSeqNr = session.startSeqNr;
						}
						else {
							session.watchdog.stop();
							session.callback.onError("Invalid data length!");
							return;
						}
					}
					else if (!uuid.toLowerCase().equals("00002a34-0000-1000-8000-00805f9b34fb")) {
						// A four-byte control point reply starting with 6 ends the last-record
						// request: a third byte of 1 starts range reading, and any other value
						// ends with an error.
						if ((data.length == 4) && (data[0] == 6)) {
							if (data[2] == 1) {
								session.state = GlucoseDeviceSession.STATE_READ_ALL_RECORDS;
								// request the ten records before the last one, sequence number 0 wraps to 65535
								int from = session.startSeqNr;
								if (from == 0) {
									from = 65535;
								}
								from -= 10;
								// For startSeqNr 300 the request is 290..300 and startSeqNr
								// becomes 290; 5 gives 0..5; 0 gives 65525..0.
								if (from < 0) {
									from = 0;
								}
								System.out.println("glucoseData.size() = " + session.glucoseData.size());
								System.out.println("Reqeusting first records from: " + from + " to: " + session.startSeqNr);
								GlucoseDeviceSession.requestRecordRange(session, session.gatt, from, session.startSeqNr);
								session.startSeqNr = from;
							}
							else {
								session.watchdog.stop();
								session.callback.onError("Could not read data!");
								return;
							}
						}
					}
				}
				// glucose data
				else if (session.state == GlucoseDeviceSession.STATE_READ_ALL_RECORDS) {
					if (uuid.toLowerCase().equals("00002a18-0000-1000-8000-00805f9b34fb")) {
						len = GlucoseDeviceSession.measurementLength(session, data);
						if (data.length == len) {
							final int seqNr = GlucoseDeviceSession.parseSequenceNr(session, data);
							System.out.println("Putting sequenzNr into data: " + seqNr);
							// A repeated number overwrites the stored bytes, which also fills a
							// placeholder left by the gap scan.
							ByteChunk chunk = (ByteChunk) session.glucoseData.get(seqNr);
							if (chunk == null) {
								chunk = new ByteChunk(data, 0);
								session.glucoseData.put(seqNr, chunk);
							}
							else {
								chunk.data = data;
							}
							// Bytes 3–4 (little-endian), 5 and 6 go to makeDate; the smallest
							// result is kept for the stop test.
							final int ts = androidx.core.app.AppHelpers.makeDate(((data[3] & 0xFF) + ((data[4] & 0xFF) << 8)), data[5] & 0xFF, data[6] & 0xFF);
							if (ts < session.oldestDate) {
								session.oldestDate = ts;
								session.oldestSeqNr = seqNr;
								System.out.println("OldestDate: " + session.oldestDate + " for " + seqNr);
							}
						}
						else {
							session.watchdog.stop();
							session.callback.onError("Invalid data length!");
							return;
						}
					}
					else if (uuid.toLowerCase().equals("00002a34-0000-1000-8000-00805f9b34fb")) {
						final int seqNr = GlucoseDeviceSession.parseSequenceNr(session, data);
						System.out.println("Putting contextData into bufer for squenzNr: " + seqNr);
						// A later context for the same number replaces the earlier one.
						session.contextData.put(GlucoseDeviceSession.parseSequenceNr(session, data), data);
					}
					else if (data.length == 4) {
						if (data[0] == 6) {
							if (data[2] == 1) {
								// loop
								if ((session.startSeqNr == 0) || (session.oldestDate < session.minDate)
										|| (session.glucoseData.size() >= session.maxRecords)) {
									// Reached when sequence 0 was hit, oldestDate fell below
									// minDate, or maxRecords entries are held. This stays true
									// afterwards, since startSeqNr no longer changes, oldestDate
									// only falls and glucoseData only grows, so each later reply
									// reruns the scan.
									int i2 = session.startSeqNr;
									if (session.startSeqNr == 0) {
										// First loop! We completed requesting last records
										i2 = 1;
									}
									System.out.println("bottom vs oldestRecordSequenzNr: " + i2 + " vs " + session.oldestSeqNr);
									boolean found = false;

									// Check if we are missing a record or a context entry
									for (; i2 <= session.lastSeqNr; i2++) {
										ByteChunk chunk = (ByteChunk) session.glucoseData.get(i2);
										if (chunk == null) {
											// Placeholders count toward glucoseData.size() and
											// therefore toward the maxRecords test.
											chunk = new ByteChunk(null, 0);
											session.glucoseData.put(i2, chunk);
										}
										boolean contextExpected = false;
										if ((chunk.data != null) && ((chunk.data[0] & 0x10) != 0)) {
											contextExpected = true;
										}
										if ((chunk.data == null) || (contextExpected && (session.contextData.get(i2) == null))) {
											if (chunk.requestCount != 3) {
												chunk.requestCount++;
												System.out.println("glucoseData.size() = " + session.glucoseData.size());
												System.out.println("Reqeusting additional records from: " + i2 + " to: " + i2);
												GlucoseDeviceSession.requestRecordRange(session, session.gatt, i2, i2);
												found = true;
												break;
											}
											else {
												System.out.println("Too much requests for sequenzNr: " + i2);
											}
										}
									}
									// With no gap left, or every retry used, the watchdog stops
									// and the assembled bytes go to onData; an assembly exception
									// goes to onError. Both paths end this thread.
									if (!found) {
										System.out.println("Nothing found. We are done");
										try {
											session.watchdog.stop();
											final byte[] record = GlucoseDeviceSession.assembleRecords(session);
											session.callback.onData(record, session.device);
											return;
										}
										catch (final Exception e) {
											session.callback.onError(e.getMessage());
											return;
										}
									}
								}
								else {
									// request the ten records before the oldest requested one
									int from = session.startSeqNr;
									if (from == 0) {
										from = 65535;
									}
									from -= 10;
									if (from < 0) {
										from = 0;
									}
									System.out.println("glucoseData.size() = " + session.glucoseData.size());
									System.out.println("Reqeusting another records from: " + from + " to: " + session.startSeqNr);
									GlucoseDeviceSession.requestRecordRange(session, session.gatt, from, session.startSeqNr);
									// startSeqNr moves down after the request so the next
									// completion continues below it.
									session.startSeqNr = from;
								}
							}
							else {
								session.watchdog.stop();
								session.callback.onError("Could not read data!");
								return;
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Called from the Bluetooth callback thread; the entry is handled after run()'s next 10 ms
	 * sleep.
	 */
	public void enqueue(final NotificationData entry) {
		pending.add(entry);
	}
}
