/*
 * Runs a single screen for the Bluetooth Serial Port Profile: it lists the local adapter, bonded
 * devices and discovery results, and opens RFCOMM links on the SPP UUID either as a server or as a
 * client. The broadcast receiver turns adapter and device events into numbered messages. The
 * main-thread handler applies those messages to the views and to the list adapter, so list edits
 * stay on the UI thread. An accept thread listens while the adapter is on, and a worker thread
 * connects when a paired row is clicked. Both paths pass the open socket to manageConnectedSocket,
 * which stores it in a static field and starts BluetoothSPPControlActivity. InitServerThread runs
 * when the adapter is on; ReleaseServerThread runs when it is turning off and in onDestroy.
 */
package com.lanritor.spp;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelUuid;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.lanritor.R;
import com.lanritor.adapter.BluetoothSPPMainAdapter;
import com.lanritor.common.AppCommon;
import com.lanritor.list.ListItem;
import com.lanritor.list.LocalDeviceItem;
import com.lanritor.list.PairedDeviceItem;
import com.lanritor.list.RemoteDeviceItem;
import com.lanritor.service.HttpService;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * 主界面
 */
public class MainActivity extends Activity {

    private static final String TAG = MainActivity.class.getName();

    /**
     * Key under which manageConnectedSocket passes the connected remote BluetoothDevice to
     * BluetoothSPPControlActivity.
     */
    public static String EXTRA_DATA_DEVICE = "BLUETOOTH_DEVICE";

    // request REQUEST_DISCOVERABLE value
    private static final int REQUEST_DISCOVERABLE = 2;

    // 蓝牙UUID
    static final String STR_SPP_UUID = "00001101-0000-1000-8000-00805F9B34FB";
    /**
     * Parsed once and reused for the server's service record, for every client RFCOMM socket, and
     * for checking which UUIDs a paired device advertises before connecting to it.
     */
    public static UUID mUuidSpp = UUID.fromString(STR_SPP_UUID);

    /**
     * 蓝牙Socket定义
     */
    public static BluetoothSocket mBluetoothSocket = null;

    /**
     * SPP Server loop thread.
     */
    public static AcceptThread mServerThread;
    /**
     * server socket.
     */
    public static BluetoothSocket mBtSocketServerTemp = null;
    /**
     * Accept thread writes mBtSocketServerTemp, and the ACL-disconnect branch clears it. Each
     * click on a paired row closes and replaces mBtSocketClientTemp on a worker thread, and
     * ConnectDevice connects it.
     */
    public static BluetoothSocket mBtSocketClientTemp = null;

    /**
     * 客户端、服务器端标记
     */
    public static boolean mClient = true;

    /**
     * 控件变量
     */
    private Button mSearch;
    private Button mStop;
    private ImageView mIcon;
    private TextView mBttext;
    private TextView mTip;
    private ToggleButton mToggle;

    /**
     * Shared by the receiver and the item listener. Each one obtains a new Message before setting
     * what and obj, because a Message belongs to the handler once it is sent and must not be
     * reused.
     */
    private Message mMsg;

    /**
     * 适配器对象
     */
    private BluetoothSPPMainAdapter mAdapter;

    /**
     * 变量
     */
    private boolean mFlag;
    /**
     * Mirror of the devices shown as paired or scanned rows. ACTION_FOUND and initItem use it to
     * skip duplicates. Codes 7 and 9 check it before looking a device up in the adapter.
     */
    private List<BluetoothDevice> mDevices;

    /**
     * 列表
     */
    private ListView mListView;
    /**
     * Set on every row click. onActivityResult casts it to LocalDeviceItem, which only holds
     * because the discoverable request is started only from a type 1 (local) row.
     */
    private ListItem mClickItem;

    /**
     * 本地蓝牙适配器
     */
    private BluetoothAdapter mBtAdapter;

    /**
     * Builds the UI and starts HttpService. It then matches the toggle and list to the adapter's
     * current state, and registers the receiver last, so broadcasts only arrive after the views
     * and the list adapter exist.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, or Android throws at runtime.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.activity_main);

        //start service
        startService(new Intent(MainActivity.this, HttpService.class));
        //find layout
        mIcon = (ImageView) findViewById(R.id.bt_spp_icon);
        mBttext = (TextView) findViewById(R.id.bt_spp_text);
        mTip = (TextView) findViewById(R.id.spp_tip);
        mToggle = (ToggleButton) findViewById(R.id.bt_spp_toggle);
        mSearch = (Button) findViewById(R.id.spp_search);
        mStop = (Button) findViewById(R.id.spp_stop);
        mListView = (ListView) findViewById(R.id.bt_spp_listView);
        // Field declared further down; codes 14 and 15 and the toggle-off click show and hide it.
        progressBar = (ProgressBar) findViewById(R.id.spp_progressBar);
        mDevices = new ArrayList<BluetoothDevice>();
        mBtAdapter = BluetoothAdapter.getDefaultAdapter();
        mAdapter = new BluetoothSPPMainAdapter(this);
        //set listener
        mToggle.setOnClickListener(new ClickListener());
        mSearch.setOnClickListener(new ClickListener());
        mStop.setOnClickListener(new ClickListener());
        // Adapter already on: fill the list and start listening now, because no STATE_ON broadcast
        // will come for a state the adapter is already in.
        if (mBtAdapter.isEnabled()) {
            if (!mToggle.isChecked()) {
                mToggle.setChecked(true);
                mTip.setVisibility(View.GONE);
                mIcon.setImageResource(R.drawable.bluetooth_connect);
                mBttext.setTextColor(getResources()
                        .getColor(R.color.txt_green));
                mSearch.setEnabled(true);
                mListView.setVisibility(View.VISIBLE);
                initItem();
                mListView.setAdapter(mAdapter);
            }
            // Called on every enabled start; InitServerThread's null check keeps it to one accept
            // thread.
            InitServerThread();
        } else {
            if (mToggle.isChecked()) {
                mToggle.setChecked(false);
            }
            mToggle.setChecked(false);
            mIcon.setImageResource(R.drawable.bluetooth);
            mBttext.setTextColor(getResources().getColor(R.color.txt_blue));
            mSearch.setEnabled(false);
            mStop.setVisibility(View.INVISIBLE);
            mListView.setVisibility(View.INVISIBLE);
            mTip.setVisibility(View.VISIBLE);
            mDevices.clear();
            mAdapter.clear();
        }
        mListView.setOnItemClickListener(new ItemListner());
        mListView.setLayoutAnimation(getListAnim());
        // Each action below maps to handler codes in the receiver: state changes to 1 to 4,
        // discovery to 14 and 15, scan mode to 5 and 6, bond state to 7 to 9, and ACL disconnect
        // to 12.
        IntentFilter filter = new IntentFilter();
        // monitor bluetooth device status
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        registerReceiver(receiver, filter);
    };
    /**
     * 状态机
     */
    Handler handler = new Handler() {
        // Codes 1 to 4 follow adapter power, 5 and 6 follow scan mode, 7 to 9 follow bond state,
        // 10 to 13 follow the SPP connect attempt, and 14 and 15 follow discovery. Created as a
        // field initializer on the main thread, so this handler runs on the main looper. Worker
        // threads therefore post here instead of touching views.
        @Override
        public void dispatchMessage(Message msg) {
            switch (msg.what) {
                // Turning on: the toggle stays disabled until code 2 or code 4 re-enables it, so
                // it cannot be clicked while the adapter changes state.
                case 1:
                    mTip.setText(getResources().getString(R.string.tip_open));
                    mToggle.setEnabled(false);
                    break;
                case 2:
                    mIcon.setImageResource(R.drawable.bluetooth_connect);
                    mBttext.setTextColor(getResources().getColor(
                            R.color.txt_green));
                    mToggle.setChecked(true);
                    mToggle.setEnabled(true);
                    mTip.setVisibility(View.GONE);
                    mListView.setVisibility(View.VISIBLE);
                    // Refill only when the adapter is empty, so an ON that comes after a list
                    // already filled in onCreate does not add the local and paired rows twice.
                    if (mAdapter.getCount() == 0) {
                        initItem();
                        mListView.setAdapter(mAdapter);
                        mListView.setLayoutAnimation(getListAnim());
                    }
                    mSearch.setEnabled(true);
                    break;
                // Turning off: the list is emptied here rather than at code 4, so no row is
                // clicked while the adapter goes down.
                case 3:
                    mToggle.setEnabled(false);
                    mToggle.setChecked(false);
                    mIcon.setImageResource(R.drawable.bluetooth);
                    mBttext.setTextColor(getResources().getColor(
                            R.color.txt_blue));
                    mListView.setVisibility(View.INVISIBLE);
                    mTip.setVisibility(View.VISIBLE);
                    mTip.setText(getResources().getString(
                            R.string.tip_close));
                    mDevices.clear();
                    mAdapter.clear();
                    mSearch.setEnabled(false);
                    mSearch.setVisibility(View.VISIBLE);
                    mStop.setVisibility(View.INVISIBLE);
                    break;
                case 4:
                    mToggle.setChecked(false);
                    mToggle.setEnabled(true);
                    mIcon.setImageResource(R.drawable.bluetooth);
                    mBttext.setTextColor(getResources().getColor(
                            R.color.txt_blue));
                    mTip.setText(getResources().getString(R.string.tip));
                    mStop.setVisibility(View.INVISIBLE);
                    mSearch.setVisibility(View.VISIBLE);
                    mSearch.setEnabled(false);
                    mDevices.clear();
                    mAdapter.clear();
                    break;
                // Relies on the local device row sitting at index 0, where initItem puts it first.
                // The row is replaced, not edited, so the adapter redraws it with the new mode.
                case 5:
                    LocalDeviceItem local = new LocalDeviceItem(
                            mBtAdapter);
                    local.setMode(BluetoothAdapter.SCAN_MODE_CONNECTABLE);
                    mAdapter.removeItem(0);
                    mAdapter.addLocalDevice(local);
                    break;
                case 6:
                    LocalDeviceItem localDiscoverable = new LocalDeviceItem(
                            mBtAdapter);
                    localDiscoverable.setMode(BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE);
                    mAdapter.removeItem(0);
                    mAdapter.addLocalDevice(localDiscoverable);
                    break;
                // Bonding finished: the scanned row for the device is dropped if there is one, and
                // the device comes back as a paired row in state 2.
                case 7:
                    PairedDeviceItem pairedItem = new PairedDeviceItem(
                            (BluetoothDevice) msg.obj, 2);
                    if (mDevices.contains(msg.obj)) {
                        int scanIndex = mAdapter.getIndexByDevice((BluetoothDevice) msg.obj);
                        if (scanIndex != -1) {
                            mAdapter.removeItem(scanIndex);
                        }
                    }
                    mAdapter.addPairedNewDevice(pairedItem);
                    break;
                // Bond removed or pairing failed. Paired rows (types 2, 4 or 5) are deleted and
                // the device leaves mDevices. A row in the bonding state (9) goes back to a scan
                // row with tag 3 at the same index, so a cancelled pairing leaves the device where
                // it was.
                case 8:
                    int type = mAdapter.getItemTypeByDevie((BluetoothDevice) msg.obj);
                    if ((type == 2) || (type == 4)
                            || (type == 5)) {
                        int paireIndex = mAdapter.getPairedIndexByDevice((BluetoothDevice) msg.obj);
                        mAdapter.removeItem(paireIndex);
                        mDevices.remove(msg.obj);
                    } else if (type == 9) {
                        RemoteDeviceItem scan = new RemoteDeviceItem(
                                (BluetoothDevice) msg.obj);
                        scan.setTag(3);
                        int bondingIndex = mAdapter.getIndexByDevice((BluetoothDevice) msg.obj);
                        mAdapter.removeItem(bondingIndex);
                        mAdapter.addScanBonding(scan, bondingIndex);
                    }
                    break;
                // Pairing in progress: the scan row is swapped in place for one tagged 9. Code 8
                // looks for that tag if pairing is then cancelled.
                case 9:
                    RemoteDeviceItem bondingItem = new RemoteDeviceItem(
                            (BluetoothDevice) msg.obj);
                    bondingItem.setTag(9);
                    if (mDevices.contains(msg.obj)) {
                        int scanIndex = mAdapter.getIndexByDevice((BluetoothDevice) msg.obj);
                        if (scanIndex != -1) {
                            mAdapter.removeItem(scanIndex);
                            mAdapter.addScanBonding(bondingItem, scanIndex);
                        }
                    }
                    break;
                // Connect started: the row is swapped at the same index for a PairedDeviceItem in
                // state 5. It is only re-added while the adapter is on, so a list cleared by code
                // 3 is not refilled with a single row.
                case 10:
                    PairedDeviceItem connectingItem = new PairedDeviceItem(
                            (BluetoothDevice) msg.obj, 5);
                    ListItem item = mAdapter.getItemByDevice((BluetoothDevice) msg.obj);
                    int connectingIndex = mAdapter.getItemIndex(item);
                    if (connectingIndex != -1) {
                        try {
                            mAdapter.removeItem(connectingIndex);
                        } catch (ArrayIndexOutOfBoundsException e) {
                            e.printStackTrace();
                        }
                        if (mBtAdapter.isEnabled()) {
                            mAdapter.addPairedConnect(connectingItem, connectingIndex);
                        }
                    }
                    break;
                case 11:
                    PairedDeviceItem connect = new PairedDeviceItem(
                            (BluetoothDevice) msg.obj, 2);
                    ListItem connectitem = mAdapter.getItemByDevice((BluetoothDevice) msg.obj);
                    int connectIndex = mAdapter.getItemIndex(connectitem);
                    // -1 when Bluetooth went off meanwhile and the list was cleared.
                    if (connectIndex != -1) {
                        mAdapter.removeItem(connectIndex);
                        mAdapter.addPairedConnect(connect, connectIndex);
                    }
                    break;
                // ACL dropped for a bonded device: its row goes back to state 2. This is skipped
                // when the adapter is off, because the list was already cleared.
                case 12:
                    if (mBtAdapter.isEnabled()) {
                        PairedDeviceItem disconnectedItem = new PairedDeviceItem(
                                (BluetoothDevice) msg.obj, 2);
                        ListItem disconnect = mAdapter.getItemByDevice((BluetoothDevice) msg.obj);
                        int disconnectIndex = mAdapter.getItemIndex(disconnect);
                        if (disconnectIndex != -1) {
                            mAdapter.removeItem(disconnectIndex);
                            mAdapter.addPairedConnect(disconnectedItem, disconnectIndex);
                        }
                    }
                    break;
                // Connect failed: the row goes back to state 2 and a toast is shown. The worker
                // thread posts this both when creating the socket fails and when connect fails.
                case 13:
                    PairedDeviceItem failedItem = new PairedDeviceItem(
                            (BluetoothDevice) msg.obj, 2);
                    ListItem failed = mAdapter.getItemByDevice((BluetoothDevice) msg.obj);
                    int failedIndex = mAdapter.getItemIndex(failed);
                    if (failedIndex != -1) {
                        mAdapter.removeItem(failedIndex);
                        mAdapter.addPairedConnect(failedItem, failedIndex);
                    }
                    Toast.makeText(MainActivity.this,
                            getResources().getString(R.string.spp_failed),
                            Toast.LENGTH_SHORT).show();
                    break;
                // Discovery running: Stop replaces Search and the progress bar shows until code
                // 15.
                case 14:
                    mStop.setVisibility(View.VISIBLE);
                    mSearch.setVisibility(View.INVISIBLE);
                    progressBar.setVisibility(View.VISIBLE);
                    break;
                case 15:
                    mStop.setVisibility(View.INVISIBLE);
                    mSearch.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.INVISIBLE);
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * 注册监听器（蓝牙打开、关闭、配对等）
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {
        // Runs on the main thread. It only builds messages and posts them, except for
        // ACTION_FOUND, which edits mDevices and the list adapter directly, and for the socket
        // cleanup on disconnect.
        @SuppressLint("NewApi")
        @Override
        public void onReceive(Context arg0, Intent intent) {
            String action = intent.getAction();
            mMsg = handler.obtainMessage();
            if ((BluetoothAdapter.ACTION_STATE_CHANGED).equals(action)) {
                // -1 matches no state below, so an intent without the extra sends nothing.
                int state = intent.getIntExtra(
                        BluetoothAdapter.EXTRA_STATE, -1);
                if (state == BluetoothAdapter.STATE_TURNING_ON) {
                    mMsg.what = 1;
                    handler.sendMessage(mMsg);
                } else if (state == BluetoothAdapter.STATE_ON) {
                    mMsg.what = 2;
                    handler.sendMessage(mMsg);
                    // create the server socket and open BluetoothSocket
                    InitServerThread();
                } else if (state == BluetoothAdapter.STATE_TURNING_OFF) {
                    mMsg.what = 3;
                    handler.sendMessage(mMsg);
                    // The server socket is closed while the adapter is still turning off, which
                    // ends the blocking accept() in AcceptThread.
                    ReleaseServerThread();
                } else if (state == BluetoothAdapter.STATE_OFF) {
                    mMsg.what = 4;
                    handler.sendMessage(mMsg);
                }
            } else if ((BluetoothAdapter.ACTION_DISCOVERY_STARTED)
                    .equals(action)) {
                mMsg.what = 14;
                handler.sendMessage(mMsg);
            } else if ((BluetoothAdapter.ACTION_DISCOVERY_FINISHED)
                    .equals(action)) {
                mMsg.what = 15;
                handler.sendMessage(mMsg);
            } else if ((BluetoothDevice.ACTION_FOUND).equals(action)) {
                // Size is taken before the add so the loop covers only the new entry. Example:
                // with 3 known devices a new one makes the loop run for index 3 only; a device
                // already present leaves size equal and the loop runs zero times.
                int size = mDevices.size();
                BluetoothDevice device = intent
                        .getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (!mDevices.contains(device))
                    mDevices.add(device);
                for (int i = size; i < mDevices.size(); i++) {
                    RemoteDeviceItem scan = new RemoteDeviceItem(mDevices.get(i));
                    scan.setTag(3);
                    mAdapter.addScanDevice(scan);
                }
                mAdapter.notifyDataSetChanged();
            } else if ((BluetoothAdapter.ACTION_SCAN_MODE_CHANGED)
                    .equals(action)) {
                // Only the two transitions between connectable and connectable-discoverable send a
                // message. Any change into or out of SCAN_MODE_NONE, or a missing extra (-1), is
                // ignored.
                int state = intent.getIntExtra(
                        BluetoothAdapter.EXTRA_SCAN_MODE, -1);
                int preState = intent.getIntExtra(
                        BluetoothAdapter.EXTRA_PREVIOUS_SCAN_MODE, -1);
                if ((state == BluetoothAdapter.SCAN_MODE_CONNECTABLE)
                        && (preState == BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE)) {
                    mMsg.what = 5;
                    handler.sendMessage(mMsg);
                } else if ((state == BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE)
                        && (preState == BluetoothAdapter.SCAN_MODE_CONNECTABLE)) {
                    mMsg.what = 6;
                    handler.sendMessage(mMsg);
                }
            } else if ((BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                    .equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // Reads the current bond state from the device itself, not from the intent's
                // EXTRA_BOND_STATE.
                switch (device.getBondState()) {
                    case BluetoothDevice.BOND_NONE:
                        mMsg.obj = device;
                        mMsg.what = 8;
                        handler.sendMessage(mMsg);
                        break;
                    case BluetoothDevice.BOND_BONDING:
                        mMsg.obj = device;
                        mMsg.what = 9;
                        handler.sendMessage(mMsg);
                        break;
                    case BluetoothDevice.BOND_BONDED:
                        Toast.makeText(MainActivity.this,
                                getString(R.string.bonded), Toast.LENGTH_SHORT)
                                .show();
                        mMsg.obj = device;
                        mMsg.what = 7;
                        handler.sendMessage(mMsg);
                        break;
                    default:
                        break;
                }
            } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                // Bonded devices get their row reset through code 12. Whatever device
                // disconnected, the shared static socket is then closed and cleared.
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
                    mMsg.obj = device;
                    mMsg.what = 12;
                    handler.sendMessage(mMsg);
                }
                // mBtSocketServerTemp is cleared only when mBluetoothSocket was set. If close()
                // throws, both fields keep their values.
                try {
                    if (mBluetoothSocket != null) {
                        mBluetoothSocket.close();
                        if (mBtSocketServerTemp != null) {
                            mBtSocketServerTemp = null;
                        }
                        mBluetoothSocket = null;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * 初始化本地设备信息
     */
    public void initLocal() {
        // Maps the adapter's scan mode onto the local row. With SCAN_MODE_NONE neither branch runs
        // and the item keeps its default mode. initItem adds this row before any paired row, which
        // codes 5 and 6 and onActivityResult depend on when they replace index 0.
        LocalDeviceItem local = new LocalDeviceItem(mBtAdapter);
        if (mBtAdapter.getScanMode() == BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE) {
            local.setMode(BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE);
        } else if (mBtAdapter.getScanMode() == BluetoothAdapter.SCAN_MODE_CONNECTABLE) {
            local.setMode(BluetoothAdapter.SCAN_MODE_CONNECTABLE);
        }
        mAdapter.addLocalDevice(local);
    }

    /**
     * 初始化历史配对设备信息
     */
    public void initPaired() {
        // Adds every entry of mDevices as a paired row in state 2. It must run before any scan
        // result lands in mDevices, as it does from initItem while the list is empty.
        for (int i = 0; i < mDevices.size(); i++) {
            PairedDeviceItem paired = new PairedDeviceItem(mDevices.get(i), 2);
            mAdapter.addPairedDevice(paired);
        }
    }

    /**
     * 初始化Item
     */
    @SuppressLint("NewApi")
    public void initItem() {
        initLocal();
        // Bonded devices are merged into mDevices without duplicates, then all of them are shown
        // by initPaired.
        Set<BluetoothDevice> set = mBtAdapter.getBondedDevices();
        for (BluetoothDevice device : set) {
            BluetoothClass pairedClass = device.getBluetoothClass();
            //如果当前手机不支持getBluetoothClass(),直接跳出循环
            if (pairedClass == null) {
                break;
            }
            if (mDevices.indexOf(device) == -1) {
                mDevices.add(device);
            }
        }
        initPaired();
    }

    /**
     * Besides unregistering the receiver and stopping discovery and the server, this turns the
     * phone's Bluetooth adapter off when the activity is destroyed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(receiver);
        if (mBtAdapter.isDiscovering()) {
            mBtAdapter.cancelDiscovery();
        }
        ReleaseServerThread();
        mBtAdapter.disable();
    }

    /**
     * 开启Server mode(服务器线程、监听)
     */
    private void InitServerThread() {
        // The null check allows a single accept thread. ReleaseServerThread sets the field back to
        // null, so the next STATE_ON starts a new thread and a new server socket.
        if (mServerThread == null) {
            mServerThread = new AcceptThread();
            mServerThread.start();
        }
    }
    /**
     * 服务器关闭(服务器线程、监听)
     */
    private void ReleaseServerThread() {
        // isDone stops the loop after the current pass, and cancel() closes the server socket so
        // that a blocked accept() throws IOException and run() returns.
        if (mServerThread != null) {
            //stop the server loop thread.
            mServerThread.isDone = true;
            //close the server socket
            mServerThread.cancel();

            // Dropped so that InitServerThread can start a fresh thread; the old one ends on its
            // own once accept() fails.
            mServerThread = null;
        }
    }

    /**
     * AcceptThread
     */
    private class AcceptThread extends Thread {
        /**
         * Stays null if listening failed, and then run() ends at once.
         */
        private final BluetoothServerSocket serverSocket;
        public boolean isDone = false;

        /**
         * Registers an SPP service record with the given service name and mUuidSpp. Security,
         * argument or I/O failures are only printed, leaving serverSocket null.
         */
        public AcceptThread() {
            // Use a temporary object that is later assigned to serverSocket,
            // because serverSocket is final
            BluetoothServerSocket tmp = null;
            try {
                tmp = mBtAdapter
                        .listenUsingRfcommWithServiceRecord("BlueSoleil_SPP",
                                mUuidSpp);
            } catch (SecurityException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            serverSocket = tmp;
        }

        /**
         * Accepts connections one after another. Each accepted socket goes to
         * manageConnectedSocket and replaces the static socket fields, and the loop goes back to
         * accept() until isDone is set or accept fails.
         */
        @Override
        public void run() {
            // Keep listening until cancelled or an exception occurs
            while (!isDone) {
                try {
                    if (serverSocket != null) {
                        // Blocks until a remote device connects or the server socket is closed.
                        mBtSocketServerTemp = serverSocket.accept();
                    } else {
                        // Listening failed, so there is nothing to accept.
                        return;
                    }
                    Log.d(TAG,"AcceptThread:BluetoothSocket established! DataLink open.");
                } catch (IOException e) {
                    Log.e(TAG,
                            "AcceptThread: server socket accept error!",
                            e);
                    return;
                }
                // If a connection was accepted, open the control page
                if (mBtSocketServerTemp != null) {
                    Log.d(TAG, "AcceptThread: open control page!");
                    manageConnectedSocket(mBtSocketServerTemp);
                    // Marks this side as the server of the link, after the control screen has been
                    // started.
                    mClient = false;

                }
            }
        }
        /**
         * Will cancel the listening socket, and cause the thread to finish
         */
        public void cancel() {
            // Close errors are ignored, because the only goal is to make accept() return.
            try {
                if (serverSocket != null) {
                    serverSocket.close();
                }
            } catch (IOException e) {
            }
        }
    }
    /**
     * 启用BluetoothControlActivity控制界面
     */
    private void manageConnectedSocket(BluetoothSocket socket) {

        // Called from the accept thread or the client worker thread, never the UI thread. The
        // socket goes into the static mBluetoothSocket, and the remote device travels to
        // BluetoothSPPControlActivity under EXTRA_DATA_DEVICE.
        mBluetoothSocket = socket;
        BluetoothDevice connectDev = socket.getRemoteDevice();

        Intent intent = new Intent(MainActivity.this,
                BluetoothSPPControlActivity.class);
        intent.putExtra(EXTRA_DATA_DEVICE, connectDev);
        startActivity(intent);
        Log.d(TAG, " BT connection established, data transfer link open.");
    }

    /**
     * 连接远程设备
     */
    @SuppressLint("NewApi")
    private boolean ConnectDevice(BluetoothDevice btDev) {
        // Connects the socket already stored in mBtSocketClientTemp, so the caller must create it
        // first. connect() blocks until it links or fails, which is why this is called from a
        // worker thread; the result is true only on success.
        boolean bRet = false;

        try {
            mBtSocketClientTemp.connect();
            bRet = true;
        } catch (IOException e) {
            e.printStackTrace();
        }

        return bRet;
    }

    /**
     * 获取远程设备别名
     */
    public String getAliasName(BluetoothDevice device) {
        // Calls BluetoothDevice.getAliasName through reflection and returns null on any reflection
        // failure. Callers then fall back to getName() or the "unknown" string.
        String name = null;
        try {
            Method method = BluetoothDevice.class.getMethod("getAliasName");
            name = (String) method.invoke(device);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
        return name;
    }

    /**
     * 监听本地设备是否可以被其它设备发现
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        // For ACTION_REQUEST_DISCOVERABLE the system returns the granted duration as the result
        // code. 120 therefore matches the 120 seconds requested in onItemClick, while a refusal
        // returns RESULT_CANCELED and changes nothing.
        if (requestCode == REQUEST_DISCOVERABLE && resultCode == 120) {
            LocalDeviceItem local = (LocalDeviceItem) mClickItem;
            local.setMode(BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE);
            mAdapter.removeItem(0);
            mAdapter.addLocalDevice(local);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private ProgressBar progressBar;

    /**
     * Discovery is cancelled whenever the screen leaves the foreground. The DISCOVERY_FINISHED
     * broadcast then sends code 15, which restores Search and hides the progress bar.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (mBtAdapter.isDiscovering()) {
            mBtAdapter.cancelDiscovery();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (mBtAdapter.isDiscovering()) {
            mBtAdapter.cancelDiscovery();
        }
    }

    /**
     * 各种监听器
     */
    class ClickListener implements View.OnClickListener {
        /**
         * One instance per button; the clicked view decides the branch.
         */
        @Override
        public void onClick(View v) {
            // Search starts or stops discovery. Only STATE_OFF shows the tip, so a click while the
            // adapter is turning on or off still reaches the discovery calls.
            if (v == mSearch) {
                if (mBtAdapter.getState() == BluetoothAdapter.STATE_OFF) {
                    Toast.makeText(MainActivity.this,
                            getString(R.string.tip), Toast.LENGTH_SHORT).show();
                } else {
                    if (mBtAdapter.isDiscovering()) {
                        mBtAdapter.cancelDiscovery();
                    } else {
                        mBtAdapter.startDiscovery();
                    }
                }
            } else if (v == mToggle) {
                // By now the click has already flipped the toggle. enable() and disable() only
                // begin the change, and the STATE_* broadcasts (codes 1 to 4) update the screen.
                // Turning off also empties the list at once.
                if (mToggle.isChecked()) {
                    mBtAdapter.enable();
                } else {
                    mBtAdapter.disable();
                    progressBar.setVisibility(ProgressBar.INVISIBLE);
                    mDevices.clear();
                    mAdapter.clear();
                }
            } else if (v == mStop) {
                // Buttons swap at once; the progress bar is hidden later by code 15 when discovery
                // actually finishes.
                mBtAdapter.cancelDiscovery();
                mSearch.setVisibility(View.VISIBLE);
                mStop.setVisibility(View.INVISIBLE);
            }
        }
    }

    class ItemListner implements AdapterView.OnItemClickListener {

        /**
         * Row types follow the casts below: 1 is the local device, 2 a paired device and 3 a scan
         * result.
         */
        @SuppressLint("NewApi")
        @Override
        public void onItemClick(AdapterView<?> arg0, View arg1, int position,
                                long arg3) {
            mMsg = handler.obtainMessage();
            // cancel discovery 取消搜索
            if (mBtAdapter.isDiscovering()) {
                // Discovery is stopped before pairing or connecting, because a running inquiry
                // slows RFCOMM connections and bonding.
                mBtAdapter.cancelDiscovery();
                setProgressBarIndeterminateVisibility(false);
            }
            mClickItem = (ListItem) mAdapter.getItem(position);
            int type = mAdapter.getItemViewType(position);
            switch (type) {
                case 1:
                    // Visibility is only requested when the adapter is connectable but not already
                    // discoverable, so tapping the row again while visible does nothing.
                    if (mBtAdapter.getScanMode() == BluetoothAdapter.SCAN_MODE_CONNECTABLE) {
                        Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
                        discoverableIntent.putExtra(
                                BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 120);
                        startActivityForResult(discoverableIntent,
                                REQUEST_DISCOVERABLE);
                    }
                    break;
                case 2:
                    final PairedDeviceItem pairedItem = (PairedDeviceItem) mClickItem;
                    final BluetoothDevice pairedDevice = pairedItem.getDevice();
                    BluetoothClass pairedClass = pairedDevice.getBluetoothClass();
                    // getUuids() returns the cached service UUIDs and may be null, in which case
                    // the list stays empty and the "no SPP" toast is shown.
                    ParcelUuid[] uuids = pairedDevice.getUuids();
                    List<UUID> list = new ArrayList<UUID>();
                    if (uuids != null) {
                        for (int i = 0; i < uuids.length; i++) {
                            list.add(uuids[i].getUuid());
                        }
                    }

                    if (list.contains(mUuidSpp)) {
                        // With no BluetoothClass available the click does nothing at all, with no
                        // toast and no state change.
                        if (pairedClass != null) {
                            mMsg.obj = pairedDevice;
                            mMsg.what = 10;
                            handler.sendMessage(mMsg);
                            // The connect runs off the UI thread because connect() blocks. The
                            // thread closes any earlier client socket, creates a new RFCOMM socket
                            // to mUuidSpp, connects it, and reports code 11 or 13 back through the
                            // handler.
                            Thread t = new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    if (mBtSocketClientTemp != null) {//如果mBtSocketClientTemp不等于空
                                        //API 13以上版本、判断是否关闭了连接
                                        if (AppCommon.getAndroidSDKVersion() > Build.VERSION_CODES.HONEYCOMB_MR2) {
                                            if (mBtSocketClientTemp.isConnected()) {
                                                try {
                                                    mBtSocketClientTemp.close();
                                                } catch (IOException e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                            //直接关闭连接
                                        } else {
                                            try {
                                                mBtSocketClientTemp.close();
                                            } catch (IOException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                        //置为空
                                        mBtSocketClientTemp = null;
                                    }

                                    // If the socket cannot be created, code 13 returns the row to
                                    // state 2 and the thread stops before ConnectDevice.
                                    try {
                                        //创建连接
                                        mBtSocketClientTemp = pairedDevice.createRfcommSocketToServiceRecord(mUuidSpp);
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                        handler.obtainMessage(13, -1, -1, pairedDevice).sendToTarget();
                                        return;
                                    }

                                    // mFlag is written from this worker thread and only read on
                                    // the next line.
                                    mFlag = ConnectDevice(pairedDevice);
                                    // 通过handler与主线程交互
                                    if (mFlag) {
                                        //启动控制界面
                                        manageConnectedSocket(mBtSocketClientTemp);
                                        // Marks this side as the client. Code 11 then sets the row
                                        // back from connecting (5) to state 2.
                                        mClient = true;
                                        handler.obtainMessage(11, -1, -1, pairedDevice).sendToTarget();
                                    } else {
                                        handler.obtainMessage(13, -1, -1, pairedDevice).sendToTarget();
                                    }
                                }
                            });
                            t.start();

                        }
                    } else {
                        // 此设备不支持SPP
                        Toast.makeText(
                                MainActivity.this,
                                getResources()
                                        .getString(
                                                R.string.no_spp_and,
                                                getAliasName(pairedDevice) != null ? getAliasName(pairedDevice)
                                                        : pairedDevice.getName()), Toast.LENGTH_SHORT).show();
                    }
                    break;
                case 3:
                    // Scan rows start pairing only after the user confirms in the dialog. The
                    // device's alias is shown, or the "unknown" string when getAliasName returns
                    // null.
                    RemoteDeviceItem scanItem = (RemoteDeviceItem) mClickItem;
                    final BluetoothDevice scanDevice = scanItem.getDevice();
                    new AlertDialog.Builder(MainActivity.this)
                            .setTitle(
                                    getResources().getString(R.string.bond))
                            .setMessage(
                                    getResources().getString(R.string.select)
                                            + " <"
                                            + (getAliasName(scanDevice) != null ? getAliasName(scanDevice) : getResources()
                                            .getString(R.string.unkown)) + "> "
                                            + getResources().getString(R.string.pair))
                            .setPositiveButton(
                                    getResources().getString(R.string.sure),
                                    new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface arg0,
                                                            int arg1) {
                                            // createBond is called through reflection, and
                                            // failures are only printed. Progress is reported by
                                            // ACTION_BOND_STATE_CHANGED and reaches the list
                                            // through codes 9, 7 and 8.
                                            try {
                                                Method createBondMethod = BluetoothDevice.class
                                                        .getMethod("createBond");
                                                createBondMethod
                                                        .invoke(scanDevice);
                                            } catch (NoSuchMethodException e) {
                                                e.printStackTrace();
                                            } catch (IllegalArgumentException e) {
                                                e.printStackTrace();
                                            } catch (IllegalAccessException e) {
                                                e.printStackTrace();
                                            } catch (InvocationTargetException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    })
                            .setNegativeButton(
                                    getResources()
                                            .getString(
                                                    R.string.cancel),
                                    null).show();
                    break;
            }
        }

    }

    /**
     * 列表动画
     */
    private LayoutAnimationController getListAnim() {
        // Each row fades in over 200 ms while sliding down over 500 ms from one row height above
        // its place. The shared-interpolator set lasts as long as its longest child, 500 ms.
        AnimationSet animSet = new AnimationSet(true);
        Animation anim;
        anim = new AlphaAnimation(0.0f, 1.0f);
        anim.setDuration(200);
        animSet.addAnimation(anim);

        anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
                -1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
        anim.setDuration(500);

        animSet.addAnimation(anim);

        // A delay of 0.5 starts each row half the set's duration after the previous one. Example:
        // rows 0, 1 and 2 start at 0, 250 and 500 ms.
        return new LayoutAnimationController(animSet, 0.5f);
    }
}
