/*
 * Prints a line for each received broadcast that carries a Bluetooth device with its previous and
 * new bond state, naming the device and showing the transition.
 */
package com.fennenex.lib.devices.ble;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.fennenex.lib.BleUtils;

import java.io.PrintStream;

class BondStateReceiver extends BroadcastReceiver {
    /**
     * The connection argument is not kept.
     */
    BondStateReceiver(BleConnection connection) {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        BluetoothDevice device = (BluetoothDevice)intent.getParcelableExtra("android.bluetooth.device.extra.DEVICE");
        // Both states default to -1 when the extra is absent; the device extra must be present,
        // since its name is read unconditionally.
        int bondState = intent.getIntExtra("android.bluetooth.device.extra.BOND_STATE", -1);
        int previousBondState = intent.getIntExtra("android.bluetooth.device.extra.PREVIOUS_BOND_STATE", -1);
        PrintStream out = System.out;
        StringBuilder message = BleUtils.newBuilder("BOND CHANGED: ");
        message.append(device.getName());
        message.append("; ");
        message.append(previousBondState);
        message.append(" -> ");
        // BleUtils.appendAndPrint receives the new state and System.out to finish the message.
        BleUtils.appendAndPrint(message, bondState, out);
    }
}
