/*
 * A found-device row, always built as type 3; ListItem.setTag changes it later.
 */
package com.lanritor.list;

import android.bluetooth.BluetoothDevice;

/**
 * 搜索到的设备，type 3 可配对，9 配对中
 */
public class RemoteDeviceItem extends ListItem {

    public RemoteDeviceItem(BluetoothDevice device) {
        super(3, device);
    }
}
