/*
 * The type-1 row for this phone's own adapter. It has no device; it holds the BluetoothAdapter
 * itself and an int mode that callers set and read back.
 */
package com.lanritor.list;

import android.bluetooth.BluetoothAdapter;

/**
 * 本地蓝牙适配器
 */
public class LocalDeviceItem extends ListItem {
    private BluetoothAdapter mAdapter;
    private int mMode;

    public LocalDeviceItem(BluetoothAdapter adapter) {
        super(1, null);
        this.mAdapter = adapter;
    }

    public BluetoothAdapter getAdapter() {
        return mAdapter;
    }

    public void setMode(int mode) {
        this.mMode = mode;
    }

    public int getMode() {
        return mMode;
    }
}
