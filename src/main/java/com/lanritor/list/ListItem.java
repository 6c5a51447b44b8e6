package com.lanritor.list;

import android.bluetooth.BluetoothDevice;

/**
 * A row of the main list. Types: 0 group tag, 1 local adapter, 2 paired, 3 found, 5 connecting,
 * 9 bonding. Rows are equal only to themselves, so two group tags never count as one.
 */
public class ListItem {
    private int mType;
    private BluetoothDevice mDevice;

    public ListItem(int type, BluetoothDevice device) {
        this.mType = type;
        this.mDevice = device;
    }

    public int getType() {
        return mType;
    }

    public void setTag(int type) {
        this.mType = type;
    }

    /**
     * Null for rows with no device.
     */
    public BluetoothDevice getDevice() {
        return mDevice;
    }
}
