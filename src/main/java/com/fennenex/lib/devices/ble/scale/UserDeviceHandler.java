/*
 * Handles GATT callbacks for a device exposing the custom service ffe0. onGattReady stores the
 * connection, looks up characteristics ffe1 and ffe2, and starts a step on a new thread. Device
 * replies arrive as ffe1 notifications, which onCharacteristicChanged sorts by length and leading
 * bytes; success replies run the next step, and failures stop the timer and call onError.
 * enableNotifications writes the notification descriptors by polling the flag set in
 * onDescriptorWrite, then sends the F6 01 initialization command. The package-private fields are
 * shared with the task objects that receive this instance.
 */
package com.fennenex.lib.devices.ble.scale;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import java.util.UUID;

import com.fennenex.lib.Watchdog;
import com.fennenex.lib.bluetooth.SyncRequest;
import com.fennenex.lib.listeners.ListDataListener;
import com.fennenex.lib.listeners.ServiceCallback;
import com.fennenex.lib.listeners.Stoppable;

@TargetApi(18)
public class UserDeviceHandler implements ServiceCallback, Stoppable {
	/**
	 * STATE_ERROR lets connection loss and descriptor failures be reported only once; onGattReady
	 * moves back to STATE_READY.
	 */
	private static final int STATE_NONE = 0;
	private static final int STATE_READY = 1;
	private static final int STATE_ERROR = 2;
	
	
	/**
	 * 16-bit UUIDs 0xFFE0, 0xFFE1 and 0xFFE2 written in Bluetooth base UUID form.
	 */
	private static final String CUSTOM_SERVICE = "0000ffe0-0000-1000-8000-00805f9b34fb";
	private static final String CUSTOM_CHARACTERISTIC_1 = "0000ffe1-0000-1000-8000-00805f9b34fb";
	private static final String CUSTOM_CHARACTERISTIC_2= "0000ffe2-0000-1000-8000-00805f9b34fb";
	
	
	BluetoothGatt gatt = null;
	BluetoothGattCharacteristic commandCharacteristic;
	private BluetoothGattCharacteristic notifyCharacteristic;
	private ListDataListener callback;
	/**
	 * Stopped before most error and final callbacks so that no timeout follows them.
	 */
	Watchdog timer;
	private int state = STATE_NONE;
	private boolean descriptorWritten = false;
	boolean busy = false;
	private boolean usersLoaded = false;
	private boolean measurementStarted = false;
	/**
	 * Set from the profile-count reply; values above 127 become negative through the byte cast
	 * there.
	 */
	int userCount = 0;
	/**
	 * Eight slots of eight bytes each, with slot n at n * 8; userInitials uses three bytes per
	 * slot in the same order.
	 */
	byte[] userCodes = new byte[8 * 8];
	/**
	 * Never allocated here, yet the stored-value reply writes into it, so it must be set before
	 * that notification arrives.
	 */
	byte[] storedValue;
	SyncRequest userInfo;
	private byte[] userInitials = new byte[3 * 8];
	boolean unitSet = false;
	
	
	
	@Override
	public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
		// Only the first disconnect while not already in error is reported.
		if(newState == BluetoothGatt.STATE_DISCONNECTED && state != STATE_ERROR) {
			state = STATE_ERROR;
			if(timer != null) {
				timer.stop();
			}
			callback.onError("Connection broken: " + status);
		}
	}
	
	
	@Override
	public void onServicesDiscovered(BluetoothGatt gatt, int status) {
	}
	
	
	@Override
	public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
		if(status != BluetoothGatt.GATT_SUCCESS) {
			
			System.out.println("onDescriptorWrite error");
			if(state != STATE_ERROR) {
				if(timer != null) {
					timer.stop();
				}
				state = STATE_ERROR;
				callback.onError("Cannot write descriptor: " + status);
			}
		}
		else {
			// Polled by enableCharacteristicNotification, which waits for this flag.
			descriptorWritten = true;
			System.out.println("onDescriptorWrite success");
		}
		
	}
	
	
	@Override
	public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
		// Only logs; the session advances on notifications, not on write acknowledgements.
		System.out.println(new StringBuilder().append("onCharacteristicWrite: ").append(characteristic.getUuid()).toString());
	}
	
	
	@Override
	public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
		
		
		System.out.println(new StringBuilder().append("onCharacteristicChanged: ").append(characteristic.getUuid()).toString());
		System.out.print("Value: ");
		for(int i = 0; i < characteristic.getValue().length; i++) {
			System.out.print((characteristic.getValue()[i] & 0xff) + " : ");
		}
		System.out.println("\r\n---------------");
		
		
		// The payload layout is told apart by its length first and its leading bytes second.
		final byte response[] = characteristic.getValue();
		
		if(characteristic.getUuid().toString().equalsIgnoreCase(CUSTOM_CHARACTERISTIC_1)) {
			
			if(response.length == 2) {
				// An E0 01 reply counts as a failure only after the device confirmed the
				// measurement start.
				if((response[0] & 0xFF) == 224 && response[1] == 0x01) {
					if(measurementStarted) {
						if(timer != null) {
							timer.stop();
						}
						callback.onError("Measurement failed!");
					}
				}
			}
			else if(response.length == 3) {
				// F6 00 answers the F6 01 initialization command sent by enableNotifications (-10
				// is 0xF6).
				if((response[0] & 0xFF) == 0xF6 && response[1] == 0) {
					System.out.println("Initialization Success");
					
					runNextStep();
				}
				else {
					if(timer != null) {
						timer.stop();
					}
					callback.onError("Invalid response: Initialization");
				}
			}
			else if(response.length == 4) {
				// F7 F0 replies echo the command byte in response[2] (40 measure, 31 create, 32
				// delete, 4D unit), and response[3] is zero on success.
				if((response[0] & 0xFF) == 0xF7 && (response[1] & 0xFF) == 0xF0 && response[2] == (byte) 0x40) {
					if(response[3] == 0) {
						
						System.out.println("Start take measurement success");
						measurementStarted = true;
						// The session ends here; the reading itself arrives later as the five-byte
						// stored-value reply.
						callback.onEnd();
					}
					else {
						if(timer != null) {
							timer.stop();
						}
						System.out.println("Error login user");
						callback.onError("Error login user!");
					}
				}
				else if((response[0] & 0xFF) == 0xF7 && (response[1] & 0xFF) == 0xF0 && response[2] == (byte) 0x31) {
					if(response[3] == 0) {
						System.out.println("Create user success");
						
						// Points the user at slot 1, which the create-user task filled.
						userInfo.setLowThreshold(1);
						
						runNextStep();
					}
					else {
						if(timer != null) {
							timer.stop();
						}
						System.out.println("Create user error");
						callback.onError("Error create user!");
					}
				}
				else if((response[0] & 0xFF) == 0xF7 && (response[1] & 0xFF) == 0xF0 && response[2] == (byte) 0x32) {
					if(timer != null) {
						timer.stop();
					}
					if(response[3] == 0) {
						System.out.println("Delete user success!");
					}
					else {
						System.out.println("Error delete user!");
					}
					// both outcomes are reported through the error callback
					callback.onError(response[3] == 0 ? "Delete user success!" : "Error delete user!");
				}
				else if((response[0] & 0xFF) == 0xF7 && (response[1] & 0xFF) == 0xF0 && response[2] == (byte) 0x4D) {
					if(response[3] == 0) {
						// Marks the unit as set so the next step can go on to the measurement.
						unitSet = true;
						
						runNextStep();
					}
					else {
						if(timer != null) {
							timer.stop();
						}
						callback.onError("Error set unit!");
					}
				}
			}
			else if(response.length == 5) {
				if((response[0] & 0xFF) == 0xF7) {
					
					// F7 58 00 carries the reading in bytes 3 and 4, copied into storedValue[0..1]
					// and delivered with userInfo.
					if(response[1] == 0x58 && response[2] == 0x00) {
						System.out.println(new StringBuilder().append("Stored value: ").append(String.format("0x%02X - 0x%02X", response[3], response[4])).toString());
						storedValue[0] = response[3];
						storedValue[1] = response[4];
						if(timer != null) {
							timer.stop();
						}
						callback.onData(storedValue, userInfo);
					}
				}
			}
			else if(response.length == 6) {
				if((response[0] & 0xFF) == 0xF7 && (response[1] & 0xFF) == 0xF0 && response[2] == (byte) 0x33) {
					// response[4] holds the number of stored profiles.
					userCount = (byte) response[4];
					
					// A list is delivered here only when it is empty; with users present, the
					// profile replies build it. usersLoaded stops a second delivery.
					if(userCount == 0 && !usersLoaded) {
						usersLoaded = true;
						
						if(timer != null) {
							timer.stop();
						}
						callback.onList(new String[0]);
					}
				}
			}
			else if(response.length == 13) {
				if((response[0] & 0xFF) == 0xF7) {
					byte type = response[1];
				}
			}
			else if(response.length == 16) {
				// Profile reply: response[3] is the 1-based slot, bytes 4 to 11 the code and 12 to
				// 14 the initials. For example, slot 2 fills userCodes[8..15] and
				// userInitials[3..5].
				if((response[0] & 0xFF) == 0xF7 && response[1] == (byte) 0x34) {
					int index = response[3] - 1;
					System.out.println("UserIndex: " + index);
					int maxUsers = userCodes.length / 8;
					// Rejects slots outside the 8 that fit in userCodes, and counts that cannot
					// index them, before any array write.
					if(index < 0 || index >= maxUsers || userCount < 0 || userCount > maxUsers) {
						if(timer != null) {
							timer.stop();
						}
						callback.onError("Invalid response: User profile");
						return;
					}
					for(int i = 0; i < 3; i++) {
						userInitials[index * 3 + i] = response[12 + i];
					}
					for(int i = 0; i < 8; i++) {
						userCodes[index * 8 + i] = response[4 + i];
						System.out.print(String.format("%02X", (response[4 + i] & 0xff)) + "-");
					}
					System.out.println();
					
					// Requests the next profile until the slot number reaches userCount. With a
					// count of 3, slots 1 and 2 trigger reads and slot 3 builds the list.
					if(response[3] < userCount) {
						new Thread(new ReadNextUserTask(this, response[3])).start();
					}
					else {
						if(!usersLoaded) {
							String[] users = new String[userCount];
							for(int i = 0; i < userCount; i++) {
								// Each initial byte is cast straight to a char, so only
								// single-byte values map as expected.
								users[i] = new StringBuilder().append("")
										.append((char) userInitials[i * 3])
										.append((char) userInitials[i * 3 + 1])
										.append((char) userInitials[i * 3 + 2]).toString();
							}
							usersLoaded = true;
							
							if(timer != null) {
								timer.stop();
							}
							
							callback.onList(users);
						}
					}
				}
			}
		}
		else {
			// Notifications on ffe2 are only logged.
			System.out.println(new StringBuilder().append("CUSTOM_CHARACTERISTIC_2: ").append(response.length).toString());
		}
	}
	
	
	@Override
	public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
	}
	
	
	/**
	 * Runs the step on its own thread so the callback returns without waiting for it.
	 */
	private void runNextStep() {
		new Thread(new SessionStepTask(this)).start();
	}
	
	
	@Override
	public void stop() {
		// Reports a timeout without changing state or stopping the timer.
		callback.onError("Timeout!");
	}
	
	
	@Override
	public void onFinish() {
		// Clears the flag set when the initialization command is sent.
		busy = false;
	}
	
	
	@Override
	public void onGattReady(BluetoothGatt gatt, SyncRequest userInfo, ListDataListener userCallback) {
		this.gatt = gatt;
		this.userInfo = userInfo;
		this.callback = userCallback;
		
		// getService returns null when the service is absent, which would throw
		// NullPointerException here.
		this.commandCharacteristic = gatt.getService(UUID.fromString(CUSTOM_SERVICE)).getCharacteristic(UUID.fromString(CUSTOM_CHARACTERISTIC_1));
		this.notifyCharacteristic = gatt.getService(UUID.fromString(CUSTOM_SERVICE)).getCharacteristic(UUID.fromString(CUSTOM_CHARACTERISTIC_2));
		
		state = STATE_READY;
		// Clears the flag so an E0 01 reply is not taken as a measurement failure before the start
		// is confirmed.
		measurementStarted = false;
		
		
		
		runNextStep();
	}
	
	
	static void enableNotifications(UserDeviceHandler instance) {
		// A false result with STATE_ERROR means the failure was already reported inside
		// enableCharacteristicNotification, so it returns without a second report.
		if(!instance.enableCharacteristicNotification(instance.gatt, instance.commandCharacteristic)) {
			if(instance.state == STATE_ERROR) {
				return;
			}
			if(!instance.descriptorWritten) {
				instance.state = STATE_ERROR;
				instance.callback.onError("Can't enable notification for characteristic_1!");
				return;
			}
		}
		
		boolean enabled = true;
		
		// The second characteristic uses the same rules, but also stops the timer and blocks the
		// initialization command on failure.
		if(!instance.enableCharacteristicNotification(instance.gatt, instance.notifyCharacteristic)) {
			if(instance.state != STATE_ERROR) {
				if(!instance.descriptorWritten) {
					if(instance.timer != null) {
						instance.timer.stop();
					}
					instance.state = STATE_ERROR;
					instance.callback.onError("Can't enable notification for characteristic_2!");
					enabled = false;
				}
			}
			else {
				enabled = false;
			}
		}
		
		if(enabled) {
			// F6 01 initialization command, answered by the three-byte F6 00 reply.
			instance.commandCharacteristic.setValue(new byte[] {-10,1});
			System.out.println(new StringBuilder().append("characteristic_1: ").append(instance.gatt.writeCharacteristic(instance.commandCharacteristic)).toString());
			instance.busy = true;
		}
	}
	
	
	/**
	 * Clears usersLoaded first so the reloaded list can be delivered again.
	 */
	static void reloadUsers(UserDeviceHandler instance) {
		instance.usersLoaded = false;
		new Thread(new ReadProfilesTask(instance)).start();
	}
	
	
	/**
	 * Enables notifications locally, writes the enable value to the first descriptor, then waits
	 * up to 1000 × 10 ms for onDescriptorWrite. It returns true only if the write was confirmed
	 * while no error was set.
	 */
	private boolean enableCharacteristicNotification(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
		descriptorWritten = false;
		gatt.setCharacteristicNotification(characteristic, true);

		System.out.println(new StringBuilder().append("Characteristic descriptors count: ").append(characteristic.getDescriptors().size()).toString());
		
		// get(0) throws when the characteristic has no descriptors.
		BluetoothGattDescriptor descriptor = (BluetoothGattDescriptor) characteristic.getDescriptors().get(0);
		descriptorWritten = false;
		
		boolean success = descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
		boolean canWrite = gatt.writeDescriptor(descriptor);
		if(!success || !canWrite) {
			state = STATE_ERROR;
			callback.onError(new StringBuilder().append("Can't set descriptor for characteristic: ").append(characteristic.getUuid()).toString());
			return false;
		}

		// The loop also stops once state leaves STATE_READY, for example on disconnect or a failed
		// descriptor write.
		for(int i = 0; !descriptorWritten && state == STATE_READY && i < 1000; i++) {
			try {
				Thread.sleep(10L);
			} catch (Exception e) {
			}
		}
		
		return state != STATE_ERROR && descriptorWritten;
	}
	
}
