/*
 * Runs a chat screen over the Bluetooth serial socket held in MainActivity.mBluetoothSocket, for
 * the device passed in the launching intent. onCreate reloads that device's saved messages from
 * the CHATMSG table. It then starts ConnectedThread, which reads the socket in the background and
 * posts each decoded chunk to MyHandler on the UI thread, where the chunk is listed and stored
 * with ISCOM 0; sendMessage writes typed text and stores it with ISCOM 1. A broadcast receiver
 * finishes the screen through handler message 2 when an ACL link drops or the adapter turns off.
 * The charset in mEncodeType governs both directions and is kept in the ENCODE preferences, while
 * the chosen background is kept in BGID.
 */
package com.lanritor.spp;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.lanritor.R;
import com.lanritor.adapter.SPPChatMsgAdapter;
import com.lanritor.adapter.SPPPopupWindowAdapter;
import com.lanritor.common.AppCommon;
import com.lanritor.common.Util;
import com.lanritor.db.ChatMsgDB;
import com.lanritor.entity.ChatMsgEntity;
import com.lanritor.list.popupwindow.CancelPair;
import com.lanritor.list.popupwindow.EncodeItem;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Launch precondition: the intent must carry a BluetoothDevice under
 * MainActivity.EXTRA_DATA_DEVICE, since onCreate calls getName on it with no null check.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class BluetoothSPPControlActivity extends Activity {
    private static final String TAG = BluetoothSPPControlActivity.class.getName();

    /**
     * Built in onCreate on the UI thread, so the messages it dispatches run there and may touch
     * views and mList.
     */
    private Handler mHandler;

    private Button mSend;
    private Button mBack;

    private TextView mDev_name;// 设备名称
    private TextView mShow_right;

    private EditText mMessageEdit;

    private ListView mListview;
    private ListView mPop_list;

    /**
     * Peer device from the intent; its name is the key for every CHATMSG query, insert and delete
     * here, so devices that share a name share one history.
     */
    private BluetoothDevice mConnectedDev;

    /**
     * Outcome of the latest write in sendMessage: true after a successful write, false after an
     * IOException.
     */
    public static boolean sendFlag = false;

    /**
     * Rows backing mAdapter; in this class the list is changed only on the UI thread, and each
     * change is followed by notifyDataSetChanged.
     */
    private List<ChatMsgEntity> mList;
    private SPPChatMsgAdapter mAdapter;
    private SPPPopupWindowAdapter mPopAdapter;

    private BluetoothAdapter mBtAdapter;

    /**
     * Reader bound to the socket that MainActivity held when onCreate ran.
     */
    private ConnectedThread mManageThread;

    /**
     * Charset name used both to decode received bytes and to encode sent text; loaded from
     * ENCODE/encode in onCreate, changed from the popup, and saved back in onPause and onDestroy.
     */
    private String mEncodeType = "GBK";

    /**
     * Loop flag for ConnectedThread.run(); cleared when the back key is confirmed and by handler
     * message 0x000.
     */
    public static boolean isRecording = false;

    /**
     * Screen width in pixels; the popup is given half of it.
     */
    private int wmWidth;
    private int wmHeight;

    /**
     * Drawable id of the background, read from BGID/resId with bg_main as the default and replaced
     * by the chooser's result.
     */
    private int mResId; // 图片ID
    private LinearLayout mLayout_bg; // 背景

    private ChatMsgDB mDb;
    /**
     * Id handed to SetSPPChatBGActivity under the extra Id and saved back as BGID/Id from its
     * result.
     */
    private int mId;

    /**
     * Turns link loss into handler message 2, which finishes the screen on the UI thread.
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                BluetoothDevice device = intent
                        .getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                // MyHandler's case 0x002 ignores the device object, so any ACL disconnect this
                // receiver gets, not only one from mConnectedDev, finishes the screen.
                mHandler.obtainMessage(2, -1, -1, device).sendToTarget();

            } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                if (state == BluetoothAdapter.STATE_TURNING_OFF) {
                    // Only STATE_TURNING_OFF reacts; other adapter states, and a missing extra
                    // read as -1, are ignored.
                    mHandler.obtainMessage(2, -1, -1, null).sendToTarget();
                }
            }
        }
    };

    /**
     * Builds the screen in a fixed order: history load, views, reader start, a connection check,
     * then receiver registration, which runs even after an early finish() so the unregister in
     * onDestroy always has a matching registration.
     */
    @SuppressLint("NewApi")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE); // 隐藏标题栏
        setContentView(R.layout.bluetooth_spp_send);

        WindowManager wm = getWindowManager();
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        int version = Build.VERSION.SDK_INT;
        // Display.getSize is used only above API 13; below that getWidth and getHeight give the
        // size, from which the popup width is derived.
        if (version > Build.VERSION_CODES.HONEYCOMB_MR2) {
            display.getSize(size); // 兼容2.2，2.3
            wmWidth = size.x;
            wmHeight = size.y;
        } else {
            wmWidth = display.getWidth();
            wmHeight = display.getHeight();
        }

        // GBK is the fallback when no encoding has been saved yet.
        SharedPreferences spf = getSharedPreferences("ENCODE", MODE_PRIVATE);
        mEncodeType = spf.getString("encode", "GBK");

        mBtAdapter = BluetoothAdapter.getDefaultAdapter();

        mDb = new ChatMsgDB(this);

        Intent intent = getIntent();
        mConnectedDev = intent
                .getParcelableExtra(MainActivity.EXTRA_DATA_DEVICE);

        mList = new ArrayList<ChatMsgEntity>();
        mAdapter = new SPPChatMsgAdapter(mList, this);
        mListview = (ListView) findViewById(R.id.spp_listview);

        // The device name is bound as a parameter rather than spliced into the SQL text.
        String sql = "select * from CHATMSG where DEVICE_NAME=?";
        String[] args = {mConnectedDev.getName()};

        Cursor cursor = mDb.query(sql, args);

        if(cursor != null) {
            while (cursor.moveToNext()) {
                ChatMsgEntity entity = new ChatMsgEntity();
                String date = cursor.getString(cursor.getColumnIndex("DATE"));
                String content = cursor.getString(cursor.getColumnIndex("CONTENT"));
                int isCom = cursor.getInt(cursor.getColumnIndex("ISCOM"));

                entity.setDate(date);
                entity.setText(content);
                entity.setDeviceClass(cursor.getInt(cursor.getColumnIndex("DEVICE_CLASS")));
                // ISCOM is 1 for rows written by sendMessage and 0 for rows written by MyHandler,
                // so a nonzero value reloads as an outgoing message (msgType false) and zero as an
                // incoming one.
                if (isCom != 0) {
                    entity.setMsgType(false);
                }
                else {
                    entity.setMsgType(true);
                }

                mList.add(entity);
                mAdapter.notifyDataSetChanged();
            }
            cursor.close();
        }

        mBack = (Button) findViewById(R.id.btn_spp_back);
        mSend = (Button) findViewById(R.id.btn_send);

        mMessageEdit = (EditText) findViewById(R.id.sendmessage);
        mDev_name = (TextView) findViewById(R.id.spp_dev_name);// 设备名称
        mShow_right = (TextView) findViewById(R.id.spp_more);// 弹出框

        mLayout_bg = (LinearLayout) findViewById(R.id.linear_bg);// 背景

        SharedPreferences shared = getSharedPreferences("BGID", MODE_PRIVATE);
        mResId = shared.getInt("resId", R.drawable.bg_main);

        mLayout_bg.setBackgroundResource(mResId);
        // An alpha of 200 out of 255 leaves the background about 78% opaque; onActivityResult
        // repeats this after a change.
        mLayout_bg.getBackground().setAlpha(200);

        String s;

        // Falls back to the plain device name when the reflective alias lookup gives null, which
        // includes the case where the lookup failed.
        if (getAliasName(mConnectedDev) != null) {
            s = getAliasName(mConnectedDev);
        } else {
            s = mConnectedDev.getName();
        }

        mDev_name.setText(s);

        mListview.setAdapter(mAdapter);
        // Jumps to the newest row; the same jump repeats after every send and receive and on taps
        // or focus on the input, so the last message stays in view.
        mListview.setSelection(mAdapter.getCount() - 1);

        mBack.setOnClickListener(new ClickEvent());
        mSend.setOnClickListener(new ClickEvent());
        mShow_right.setOnClickListener(new ClickEvent());
        mMessageEdit.setOnClickListener(new ClickEvent());

        mMessageEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View arg0, boolean arg1) {

                mListview.setSelection(mAdapter.getCount() - 1);
            }
        });

        // mHandler is created before Start() so the reader thread never posts to a null handler.
        mManageThread = new ConnectedThread();
        mHandler = new MyHandler();

        mManageThread.Start();

        // 针对Android4.0未处理服务端断开异常情况
        if(MainActivity.mBluetoothSocket != null && AppCommon.getAndroidSDKVersion() > Build.VERSION_CODES.HONEYCOMB_MR2)
        {
            // BluetoothSocket.isConnected exists from API 14, hence the version gate; a
            // client-side socket that is already disconnected closes the screen at once.
            if(!MainActivity.mBluetoothSocket.isConnected() && MainActivity.mClient)
            {
                finish();
            }
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);

        registerReceiver(receiver, filter);
    }

    /**
     * Acts only on the first back press (repeat count 0) and asks for confirmation; the method
     * returns false for every key, the menu branch included.
     */
    @SuppressLint("NewApi")
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            // Reading stops only when the back is confirmed; cancelling keeps it running.
            new AlertDialog.Builder(this)
                    .setTitle(getResources().getString(R.string.back))
                    .setMessage(getResources().getString(R.string.back_content))
                    .setIcon(R.drawable.dx_action_info)
                    .setPositiveButton(getResources().getString(R.string.sure),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface arg0, int arg1) {
                                    // Clearing the flag lets ConnectedThread.run leave its loop at
                                    // the next check.
                                    isRecording = false;

                                    try {
                                        if(MainActivity.mBluetoothSocket != null) {
                                            if (AppCommon.getAndroidSDKVersion() > Build.VERSION_CODES.HONEYCOMB_MR2) {
                                                // On API 14 and later the socket is closed when it
                                                // is connected or when this side is not the client
                                                // (mClient false); older versions lack isConnected,
                                                // so they always close it.
                                                if (MainActivity.mBluetoothSocket.isConnected() || !MainActivity.mClient) {
                                                    MainActivity.mBluetoothSocket.close();
                                                    if (MainActivity.mBtSocketClientTemp != null) {
                                                        MainActivity.mBtSocketClientTemp = null;
                                                    }
                                                }
                                            } else {
                                                MainActivity.mBluetoothSocket.close();
                                                if (MainActivity.mBtSocketClientTemp != null) {
                                                    MainActivity.mBtSocketClientTemp = null;
                                                }
                                            }
                                        }
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                    finish();
                                }
                            }).setNegativeButton(

                            getResources().getString(R.string.cancel), null)
                    .show();
        } else if (keyCode == KeyEvent.KEYCODE_MENU
                && event.getRepeatCount() == 0) {

        }
        return false;
    }

    /**
     * Builds a popup below the tapped view that lists the four encodings, with the current one
     * marked, followed by clear-history and background entries; the click handler switches on the
     * adapter's view type, treating 9 as an encoding, 10 as clear and 11 as background.
     */
    private void initPopList(View parent) {
        LayoutInflater mLayoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View view = mLayoutInflater.inflate(R.layout.spp_popup, null);

        mPop_list = (ListView) view.findViewById(R.id.spp_pop_list);

        // Half the screen width, for example 540 px on a 1080 px display, and as tall as its
        // content.
        final PopupWindow popupWindow = new PopupWindow(view, wmWidth / 2,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        // setOutsideTouchable takes effect only when a background drawable is set, so this empty
        // BitmapDrawable lets a touch outside dismiss the popup.
        popupWindow.setBackgroundDrawable(new BitmapDrawable());

        mPopAdapter = new SPPPopupWindowAdapter(this);

        EncodeItem tempItem = new EncodeItem(getResources().getString(
                R.string.gbk)); // GBK
        // The preselection compares mEncodeType with the literal charset names, while picking an
        // item stores the item's name; the gbk, gb2312, utf and us_acs strings must therefore read
        // exactly GBK, GB2312, UTF-8 and US-ASCII for both to agree and for the name to work as a
        // charset.
        if (mEncodeType.equals("GBK")) {
            tempItem.setSelected(true);
        }
        mPopAdapter.addEncodeItem(tempItem);

        tempItem = new EncodeItem(getResources().getString(R.string.gb2312));
        if (mEncodeType.equals("GB2312")) {
            tempItem.setSelected(true);
        }
        mPopAdapter.addEncodeItem(tempItem);

        tempItem = new EncodeItem(getResources().getString(R.string.utf)); // UTF-8
        if (mEncodeType.equals("UTF-8")) {
            tempItem.setSelected(true);
        }
        mPopAdapter.addEncodeItem(tempItem);

        tempItem = new EncodeItem(getResources().getString(R.string.us_acs));
        if (mEncodeType.equals("US-ASCII")) {
            tempItem.setSelected(true);
        }
        mPopAdapter.addEncodeItem(tempItem);

        CancelPair tempCancelPair = new CancelPair();
        tempCancelPair.setTag(10); // 清除记录
        mPopAdapter.addCancelItem(tempCancelPair);

        tempCancelPair = new CancelPair();
        tempCancelPair.setTag(11); // 设置背景
        mPopAdapter.addCancelItem(tempCancelPair);

        mPop_list.setAdapter(mPopAdapter);

        /*
         * 获取mShow_right在screen中的位置
         */
        int[] pLocation = new int[2];
        parent.getLocationOnScreen(pLocation);
        popupWindow.showAsDropDown(parent);

        mPop_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {

                int type = mPopAdapter.getItemViewType(position);
                switch (type) {
                    case 10: { // 清除记录
                        mList.clear();
                        mAdapter.notifyDataSetChanged();
                        // Deletes by device name, so this wipes the stored history of every device
                        // with that name, not only the rows in the open list.
                        String sql = "delete from CHATMSG where DEVICE_NAME=?";
                        Object[] args = {mConnectedDev.getName()};
                        mDb.execSQL(sql, args);
                        popupWindow.dismiss();
                    }
                    break;
                    case 11: { // 设置背景
                        SharedPreferences spf = getSharedPreferences("BGID", MODE_PRIVATE);
                        // Reads the stored Id fresh from BGID and passes it to the chooser;
                        // request code 100 is the one onActivityResult checks.
                        mId = spf.getInt("Id", 0);

                        Intent intent = new Intent(
                                BluetoothSPPControlActivity.this,
                                SetSPPChatBGActivity.class);
                        intent.putExtra("Id", mId);
                        startActivityForResult(intent, 100);
                        popupWindow.dismiss();
                    }
                    break;
                    case 9: { // 编码
                        // preItem is found by the current mEncodeType; picking the item that is
                        // already marked changes no marks but still saves the name.
                        EncodeItem preItem = (EncodeItem) mPopAdapter
                                .getEncodeItemByName(mEncodeType);
                        EncodeItem item = (EncodeItem) mPopAdapter.getItem(position);

                        if (!preItem.getName().equals(item.getName())) {
                            preItem.setSelected(false);
                            item.setSelected(true);
                            mPopAdapter.notifyDataSetChanged();
                        }

                        mEncodeType = item.getName();

                        SharedPreferences spf = getSharedPreferences("ENCODE",
                                MODE_PRIVATE);
                        SharedPreferences.Editor editor = spf.edit();
                        editor.putString("encode", mEncodeType);
                        // commit writes synchronously, so the choice is on disk before the popup
                        // closes.
                        editor.commit();

                        popupWindow.dismiss();
                    }
                    break;
                    default:
                        break;

                }

            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Accepts only the background chooser's reply, request code 100 with result code 20, which
        // carries the resId and Id extras.
        if (requestCode == 100 && resultCode == 20) {

            mResId = data.getExtras().getInt("resId");
            mId = data.getExtras().getInt("Id");

            mLayout_bg.setBackgroundResource(mResId);
            mLayout_bg.getBackground().setAlpha(200);

            // 存在SharedPreferences
            SharedPreferences spf = getSharedPreferences("BGID", MODE_PRIVATE);
            SharedPreferences.Editor editor = spf.edit();
            editor.putInt("resId", mResId);
            editor.putInt("Id", mId);
            editor.commit();
        }
        super.onActivityResult(requestCode, resultCode, data);

    }

    /**
     * Reads from MainActivity.mBluetoothSocket as long as isRecording is true and the screen is
     * not finishing. Each chunk is posted to the UI thread as message 0x001 with the byte count in
     * arg1.
     */
    class ConnectedThread extends Thread {

        /**
         * Captured in the constructor, so the thread keeps reading the socket MainActivity held at
         * that moment even if the static field changes later.
         */
        private BluetoothSocket mmSocket = null;
        private InputStream inStream = null;

        StringBuffer buffer;
        String content;

        /**
         * Pause in milliseconds after each read attempt.
         */
        private long wait;
        private Thread thread;

        /**
         * Leaves isRecording false; reading begins only through Start().
         */
        public ConnectedThread() {
            isRecording = false;
            wait = 50;

            mmSocket = MainActivity.mBluetoothSocket;
            thread = this;
        }

        /**
         * Clears the loop flag before stopping the thread.
         */
        public void Stop() {
            isRecording = false;
            thread.stop();
        }

        /**
         * Sets isRecording before starting so run() sees true on its first check; a thread that
         * has already been started is resumed instead, since starting it again would throw
         * IllegalThreadStateException.
         */
        public void Start() {
            isRecording = true;
            if (thread.getState() == Thread.State.NEW) {
                thread.start();
            } else {
                thread.resume();
            }
        }

        public void run() {
            // A finishing screen reads no more, whichever way it was closed.
            while (isRecording && !isFinishing()) {
                try {
                    // Fetched on every pass; if this fails the thread ends without posting 0x000,
                    // so isRecording keeps its value.
                    inStream = mmSocket.getInputStream();
                } catch (IOException e) {
                    // A toast needs the main thread's looper.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getApplicationContext(),
                                    " input stream creation failed.",
                                    Toast.LENGTH_SHORT).show();
                        }
                    });
                    // 停止接收
                    return;
                }

                int length = 1024;
                byte[] temp;

                if (inStream != null) {
                    try {
                        temp = new byte[length];
                        // Blocks until up to 1024 bytes arrive; a return of 0 or -1 adds nothing,
                        // and the pass only sleeps before the next one.
                        int len = inStream.read(temp, 0, length);
                        if (len > 0) {
                            buffer = new StringBuffer(1024);

                            // Each chunk is decoded on its own with the encoding current at that
                            // moment, so a change made in the popup applies from the next read; an
                            // unknown charset name throws and lands in the catch below.
                            content = new String(temp, 0, len, mEncodeType);

                            buffer.append(content);

                            // arg1 carries the byte count, for example 12 for a 12-byte read;
                            // MyHandler uses only obj.
                            mHandler.obtainMessage(0x001, len, -1,
                                    buffer.toString()).sendToTarget();
                        }
                        sleep(wait);
                    } catch (Exception e) {
                        // Any failure, a closed socket included, asks the UI thread to clear
                        // isRecording; the loop may make more passes until that message is
                        // handled.
                        e.printStackTrace();

                        Log.d(TAG, "Exception: sendEmptyMessage 00!");

                        // 停止接收
                        mHandler.sendEmptyMessage(0x000);
                    }
                }
            }
        }
    }

    /**
     * Routes clicks from the send button, the back button, the input box and the more button,
     * telling them apart by view identity.
     */
    private class ClickEvent implements View.OnClickListener {

        @SuppressLint("NewApi")
        @Override
        public void onClick(View v) {
            if (v.equals(mSend)) {
                // 立即到最后一个
                mListview.setSelection(mAdapter.getCount() - 1);

                String infoSend = mMessageEdit.getText().toString();

                sendMessage(infoSend);

                // Cleared after every send attempt, whether or not the write succeeded.
                mMessageEdit.setText("");

            } else if (v.equals(mBack)) {

                new AlertDialog.Builder(BluetoothSPPControlActivity.this)
                        .setTitle(getResources().getString(R.string.back))
                        .setMessage(
                                getResources().getString(R.string.back_content))
                        .setIcon(R.drawable.dx_action_info)
                        .setPositiveButton(
                                getResources().getString(R.string.sure),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface arg0,
                                                        int arg1) {

                                        // Unlike the back key path, this leaves isRecording set
                                        // and, on API 14 and later, closes the socket only when it
                                        // is connected; the reader loop also checks isFinishing,
                                        // so finish() ends it.
                                        try {
                                            if(MainActivity.mBluetoothSocket != null) {
                                                if (AppCommon.getAndroidSDKVersion() > Build.VERSION_CODES.HONEYCOMB_MR2) {
                                                    if (MainActivity.mBluetoothSocket.isConnected()) {
                                                        MainActivity.mBluetoothSocket.close();
                                                        if (MainActivity.mBtSocketClientTemp != null) {
                                                            MainActivity.mBtSocketClientTemp = null;
                                                        }
                                                    }
                                                } else {
                                                    MainActivity.mBluetoothSocket.close();
                                                    if (MainActivity.mBtSocketClientTemp != null) {
                                                        MainActivity.mBtSocketClientTemp = null;
                                                    }
                                                }
                                            }
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }

                                        finish();
                                    }
                                })
                        .setNegativeButton(
                                getResources().getString(R.string.cancel), null)
                        .show();
            } else if (v.equals(mMessageEdit)) {
                // 点击输入栏，listview还是自动滚动到末端，能看到最后一个item
                mListview.setSelection(mAdapter.getCount() - 1);
            } else if (v.equals(mShow_right)) {
                initPopList(v);
            }

        }

    }

    /**
     * Writes message, encoded with mEncodeType, to MainActivity.mBluetoothSocket; when non-empty
     * text is written successfully, it lists the text as outgoing and stores it with ISCOM 1 and
     * DEVICE_CLASS -1.
     */
    public void sendMessage(String message) {

        OutputStream outStream = null;

        try {
            // When the stream cannot be opened, the user sees a toast and nothing is listed or
            // stored.
            outStream = MainActivity.mBluetoothSocket.getOutputStream();
        } catch (IOException e) {
            Log.e(TAG, "ON RESUME: Output stream creation failed.", e);
            Toast.makeText(getApplicationContext(),
                    " Output stream creation failed.", Toast.LENGTH_SHORT)
                    .show();
            return;
        }

        byte[] msgBuffer = null;

        try {
            msgBuffer = message.getBytes(mEncodeType);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            Log.e("write", "Exception during write encoding GBK ", e);
        }

        try {
            // An empty message is still written, as zero bytes, before the empty-content warning
            // below.
            outStream.write(msgBuffer);

            sendFlag = true;
        } catch (IOException e) {

            sendFlag = false;

            Log.e(TAG, "ON RESUME: Exception during write.", e);

            Toast.makeText(getApplicationContext(),
                    getString(R.string.send_data_failed), Toast.LENGTH_SHORT)
                    .show();

        }

        // Only a successful write of non-empty text reaches the list and the table; msgType false
        // marks the entry as sent.
        if (message.length() > 0 && sendFlag) {

            ChatMsgEntity entity = new ChatMsgEntity();
            entity.setDate(Util.getDate());
            entity.setMsgType(false);
            entity.setText(message);
            mList.add(entity);
            mAdapter.notifyDataSetChanged();

            // 清空EditText
            mMessageEdit.setText("");

            // 滚动到最后一项
            mListview.setSelection(mAdapter.getCount() - 1);

            String sql = "insert into CHATMSG(DEVICE_NAME,DATE,CONTENT,ISCOM,DEVICE_CLASS) values(?,?,?,?,?)";
            // ISCOM 1 marks the row as sent, matching the reload rule in onCreate; -1 fills
            // DEVICE_CLASS for sent rows.
            Object[] args = {mConnectedDev.getName(), Util.getDate(),
                    message, 1, -1
            };
            mDb.execSQL(sql, args);

        } else if (message.length() <= 0 && sendFlag) {
            // Shown only when the zero-byte write itself succeeded; a failed write has already
            // shown its own toast.
            Toast.makeText(BluetoothSPPControlActivity.this,
                    getString(R.string.send_content_cannot_empty),
                    Toast.LENGTH_SHORT).show();// content cannot empty
        }

    }

    /**
     * Unregisters the receiver registered at the end of onCreate and saves the encoding again, as
     * onPause does.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        unregisterReceiver(receiver);

        SharedPreferences spf = getSharedPreferences("ENCODE", MODE_PRIVATE);
        SharedPreferences.Editor editor = spf.edit();
        editor.putString("encode", mEncodeType);
        editor.commit();
    }

    /**
     * Looks up getAliasName on BluetoothDevice by reflection at run time; failures in the lookup
     * or the call are logged and give null, which onCreate treats as no alias.
     */
    public String getAliasName(BluetoothDevice device) {
        Method method;

        String str = null;
        try {
            method = BluetoothDevice.class.getMethod("getAliasName");
            str = (String) method.invoke(device);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }

        return str;
    }

    /**
     * Handles messages on the UI thread by overriding dispatchMessage: 0x000 stops reading, 0x001
     * records a received chunk and 0x002 closes the screen.
     */
    private class MyHandler extends Handler {
        public void dispatchMessage(Message msg) {
            switch (msg.what) {
                case 0x000: {

                    // Clearing the flag ends ConnectedThread.run at its next loop check; a read
                    // that is blocked still has to return first.
                    isRecording = false;
                }
                break;

                case 0x001: {

                    String content = (String) msg.obj;

                    ChatMsgEntity entity = new ChatMsgEntity();
                    entity.setDate(Util.getDate());
                    entity.setMsgType(true);
                    entity.setText(content);

                    // The class is read from the device object for each message; a null class
                    // falls back to UNCATEGORIZED for the DEVICE_CLASS column.
                    BluetoothClass btClass = mConnectedDev.getBluetoothClass();
                    int deviceClass;

                    // A message from a device with no Bluetooth class is shown and stored as uncategorized.
                    if (btClass != null) {
                        deviceClass = btClass.getDeviceClass();
                        entity.setDeviceClass(deviceClass);
                    } else {
                        deviceClass = BluetoothClass.Device.Major.UNCATEGORIZED;
                    }

                    mList.add(entity);
                    mAdapter.notifyDataSetChanged();

                    mListview.setSelection(mAdapter.getCount() - 1);

                    String sql = "insert into CHATMSG(DEVICE_NAME,DATE,CONTENT,ISCOM,DEVICE_CLASS) values(?,?,?,?,?)";
                    // ISCOM 0 marks a received row, which onCreate reloads with msgType true.
                    Object[] args = {mConnectedDev.getName(), Util.getDate(),
                            content, 0, deviceClass
                    };
                    mDb.execSQL(sql, args);
                }
                break;

                case 0x002: {
                    // Sent by the receiver for a dropped link or an adapter that is turning off.
                    finish();
                }
            }
        }
    }

    /**
     * Saves the encoding each time the screen leaves the foreground, so the choice persists even
     * if onDestroy never runs.
     */
    @Override
    protected void onPause() {

        SharedPreferences spf = getSharedPreferences("ENCODE", MODE_PRIVATE);
        SharedPreferences.Editor editor = spf.edit();
        editor.putString("encode", mEncodeType);
        editor.commit();

        super.onPause();
    }
}
