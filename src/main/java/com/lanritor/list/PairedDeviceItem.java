/*
 * A bonded-device row whose type is passed in by the caller, unlike the other rows.
 */
package com.lanritor.list;

import android.bluetooth.BluetoothDevice;

/**
 * 已配对设备，type 2 已配对，5 连接中
 */
public class PairedDeviceItem extends ListItem {

    public PairedDeviceItem(BluetoothDevice device, int type) {
        super(type, device);
    }
}
