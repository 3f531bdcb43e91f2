/*
 * Callbacks a host receives while searching for and picking Bluetooth devices.
 */
package com.norlavo.hcm.Interfaces;

import android.bluetooth.BluetoothDevice;

public interface BluetoothTools {
    void finishLoading();
    void deviceFound(BluetoothDevice device);
    void deviceSelected(int position);
}
