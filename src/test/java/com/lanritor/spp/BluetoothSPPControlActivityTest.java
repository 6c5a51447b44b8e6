/*
 * Drives the chat screen under Robolectric, with a real SQLite file behind it. setUp enables the
 * default adapter, builds a bonded laptop peer that supports SPP, and connects it to a listening
 * shadow server socket. It stores that socket in MainActivity's static fields before any test
 * calls open. Helpers type and send text, push received bytes, and read back the message list, the
 * popup rows and the background resource, so every assertion is made on what is drawn. History is
 * written through ChatMsgDB directly, and finishing then reopening the screen checks what was
 * stored.
 */
package com.lanritor.spp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.lanritor.spp.MainActivityTest.idle;
import static com.lanritor.spp.MainActivityTest.tap;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lanritor.R;
import com.lanritor.adapter.SPPChatMsgAdapter;
import com.lanritor.db.ChatMsgDB;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * Jobs 10 to 16: the chat screen, opened as MainActivity opens it, and the background chooser.
 * What the peer sends goes into the shadow socket's input feeder; what the app sends comes out of
 * its output sink.
 */
@RunWith(RobolectricTestRunner.class)
public class BluetoothSPPControlActivityTest {
    /**
     * Mixes CJK text with ASCII, so its GBK and UTF-8 bytes differ, which the charset test checks
     * before relying on it.
     */
    private static final String TEXT = "你好 SPP";
    private BluetoothDevice peer;
    private BluetoothSocket socket;
    /**
     * open replaces this, so after a finish every check runs against a newly built screen.
     */
    private BluetoothSPPControlActivity activity;
    private ListView list;

    /** A socket whose streams cannot be had, as a phone's socket whose link is gone. */
    @Implements(BluetoothSocket.class)
    public static class NoStreams extends ShadowBluetoothSocket {
        @Implementation
        protected InputStream getInputStream() {
            // Both getters fail, so the screen hits a failure on its reading side at open and on
            // its sending side at send.
            return NoStreams.<InputStream, RuntimeException>fail();
        }

        @Implementation
        protected OutputStream getOutputStream() {
            return NoStreams.<OutputStream, RuntimeException>fail();
        }

        /** Throws the IOException that the real methods declare and the shadow's do not. */
        @SuppressWarnings("unchecked")
        private static <T, E extends Exception> T fail() throws E {
            // The cast to E is unchecked and erased at run time, so the IOException leaves the
            // method as it is, although no checked exception is declared.
            throw (E) new IOException("no stream");
        }
    }

    @Before
    public void setUp() throws Exception {
        // Turns on the shadow of the default adapter that listening and the screen both use.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // true gives the peer the SPP UUID. COMPUTER_LAPTOP is the class that the head icon of a
        // received row is checked against.
        peer = MainActivityTest.device("00:00:00:00:00:09", "Peer",
                BluetoothClass.Device.COMPUTER_LAPTOP, true);
        // Runs before any test calls open, so the static socket is already set when the screen
        // starts.
        connect();
    }

    /** The peer connects to the app's SPP server, as MainActivity's server thread sees it. */
    private void connect() throws Exception {
        // deviceConnected on the shadow server socket returns the server-side socket for peer
        // without a blocking accept.
        socket = shadowOf(BluetoothAdapter.getDefaultAdapter().listenUsingRfcommWithServiceRecord(
                "peer", MainActivity.mUuidSpp)).deviceConnected(peer);
        // Marks the socket connected; the back tests later check that confirming leaves it not
        // connected.
        socket.connect();
        MainActivity.mBluetoothSocket = socket;
        // false marks the link as incoming. The main screen's accept path sets the same value, and
        // a tap on a paired device does not.
        MainActivity.mClient = false;
    }

    private void open() {
        // setup runs create, start and resume. The peer goes in under the same extra that
        // MainActivity uses when it opens the chat.
        activity = Robolectric.buildActivity(BluetoothSPPControlActivity.class,
                new Intent().putExtra(MainActivity.EXTRA_DATA_DEVICE, peer)).setup().get();
        list = activity.findViewById(R.id.spp_listview);
    }

    private void send(String text) {
        ((EditText) activity.findViewById(R.id.sendmessage)).setText(text);
        // The click sends whatever the EditText holds, so send("") checks the path for an empty
        // message.
        activity.findViewById(R.id.btn_send).performClick();
    }

    private byte[] sent() throws Exception {
        // The sink is an InputStream over what the app wrote. Reading available() bytes drains it,
        // so each call returns only the bytes since the previous call; after sending TEXT and then
        // "second", the second call gives just the bytes of "second".
        InputStream sink = shadowOf(socket).getOutputStreamSink();
        return sink.readNBytes(sink.available());
    }

    private void receive(byte[] bytes) throws Exception {
        // The count is taken first, so the wait ends only when this message's own row appears and
        // not on an earlier one.
        int count = list.getAdapter().getCount();
        shadowOf(socket).getInputStreamFeeder().write(bytes);
        // The screen's reader thread decodes the bytes and posts a row. waitFor idles the main
        // looper until the count grows by exactly one, or fails after about five seconds.
        MainActivityTest.waitFor(() -> list.getAdapter().getCount() == count + 1);
    }

    /** Each message as "L:" (received, left) or "R:" (sent, right), its text and shown time. */
    private String rows() {
        StringBuilder sb = new StringBuilder();
        ListAdapter a = list.getAdapter();
        for (int i = 0; i < a.getCount(); i++) {
            View row = a.getView(i, null, list);
            TextView time = row.findViewById(R.id.tv_sendtime);
            // A hidden time adds nothing, so the string shows exactly which rows display their
            // time.
            sb.append(i == 0 ? "" : ", ")
                    .append(a.getItemViewType(i) == SPPChatMsgAdapter.LEFT ? "L:" : "R:")
                    .append(((TextView) row.findViewById(R.id.tv_chatcontent)).getText())
                    .append(time.getVisibility() == View.VISIBLE ? " @" + time.getText() : "");
        }
        return sb.toString();
    }

    private ListView popup() {
        // The latest popup is read after each click, so each call returns the popup that this
        // click showed.
        activity.findViewById(R.id.spp_more).performClick();
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.spp_pop_list);
    }

    /** The popup's charset rows, the marked one in brackets, then its other rows. */
    private static String items(ListView pop) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < pop.getAdapter().getCount(); i++) {
            View row = pop.getAdapter().getView(i, null, pop);
            // Only charset rows have an isSelected view; plain rows give null and are written
            // without brackets.
            View mark = row.findViewById(R.id.isSelected);
            // texts joins the TextViews of a row with "|", so a row with a single label gives just
            // that label.
            String text = MainActivityTest.texts(row);
            sb.append(i == 0 ? "" : ",")
                    .append(mark != null && mark.getVisibility() == View.VISIBLE ? "[" + text + "]" : text);
        }
        return sb.toString();
    }

    private int background() {
        // Compares the drawable resource the background was created from, so checks are made on
        // resource ids.
        return shadowOf(activity.findViewById(R.id.linear_bg).getBackground()).getCreatedFromResId();
    }

    private void store(String date, String content, int isCom, String device) {
        // A separate ChatMsgDB opens the same database file, so rows written here before open come
        // back as the screen's history.
        new ChatMsgDB(RuntimeEnvironment.getApplication()).execSQL(
                "insert into CHATMSG(DEVICE_NAME,DATE,CONTENT,ISCOM,DEVICE_CLASS) values(?,?,?,?,?)",
                new Object[] {device, date, content, isCom, -1});
    }

    private static void confirm() {
        // Checks by its message that the latest dialog is the leave confirmation before pressing
        // OK.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.back_content),
                shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idles so anything the OK handler posts has run before the caller checks isFinishing.
        idle();
    }

    @Test
    public void openShowsTheDeviceItsHistoryAndTheDefaultBackground() {
        // Three rows belong to Peer and one to Other; the Other row must stay out of Peer's list.
        store("2026-12-01 10:00:00", "hello", 0, "Peer");
        store("2026-12-01 10:02:59", "hi", 1, "Peer");
        store("2026-12-01 10:06:00", "still there?", 0, "Peer");
        store("2026-12-01 10:06:30", "other device", 0, "Other");

        open();

        assertEquals("Peer", ((TextView) activity.findViewById(R.id.spp_dev_name)).getText());
        // Rows with ISCOM 0 come out on the left and 1 on the right. The middle row shows no time,
        // while the first and third show theirs.
        assertEquals("L:hello @2026-12-01 10:00:00, R:hi, L:still there? @2026-12-01 10:06:00",
                rows());
        // With no background saved, bg_main is used.
        assertEquals(R.drawable.bg_main, background());
    }

    @Test
    public void sendWritesTheTextInTheCharsetShowsAndStoresIt() throws Exception {
        open();

        send(TEXT);
        // GBK is the charset marked by default, as the popup test shows, so the bytes must equal
        // TEXT's GBK bytes exactly.
        assertArrayEquals(TEXT.getBytes("GBK"), sent());
        send("second");
        // sent() drained the first message, so only the bytes of "second" remain to compare.
        assertArrayEquals("second".getBytes("GBK"), sent());
        // Both sends appear on the right; only the first shows a time, since the second follows at
        // once.
        assertTrue(rows().matches("R:你好 SPP @[-0-9 :]+, R:second"));
        assertEquals("", ((EditText) activity.findViewById(R.id.sendmessage)).getText().toString());

        // An empty message is refused with a toast; the count check below proves no row was added.
        send("");
        assertEquals(activity.getString(R.string.send_content_cannot_empty),
                ShadowToast.getTextOfLatestToast());
        assertEquals(2, list.getAdapter().getCount());

        // Finishing and reopening shows both messages again, so each send was also written to the
        // database.
        activity.finish();
        open();
        assertTrue(rows().matches("R:你好 SPP @[-0-9 :]+, R:second"));
    }

    @Test
    public void failedWriteGivesTheSendFailedToast() throws Exception {
        open();
        // Closing the sink makes the app's next write throw.
        shadowOf(socket).getOutputStreamSink().close();

        send(TEXT);

        assertEquals(activity.getString(R.string.send_data_failed), ShadowToast.getTextOfLatestToast());
        // After the failed write the list stays empty, so no row is added and, by the reopen
        // pattern of the other tests, nothing is kept.
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void receivedBytesAreDecodedShownWithTheDeviceHeadAndStored() throws Exception {
        open();

        // Each receive waits for its own row before the next write, so the two messages cannot
        // come back as one merged read.
        receive(TEXT.getBytes("GBK"));
        receive("over".getBytes("GBK"));

        assertTrue(rows().matches("L:你好 SPP @[-0-9 :]+, L:over"));
        ImageView head = list.getAdapter().getView(0, null, list).findViewById(R.id.iv_userhead);
        // The peer's class is COMPUTER_LAPTOP, so a received row's head is the laptop drawable.
        assertEquals(R.drawable.laptop, shadowOf(head.getDrawable()).getCreatedFromResId());
        activity.finish();
        open();
        assertTrue(rows().matches("L:你好 SPP @[-0-9 :]+, L:over"));
    }

    @Test
    public void chosenCharsetIsMarkedUsedAndKeptForTheNextVisit() throws Exception {
        open();
        ListView pop = popup();
        // Positions 0 to 3 are charsets, with GBK marked, and positions 4 and 5 are the clear and
        // background rows.
        assertEquals("[GBK],GB2312,UTF-8,US-ASCII,Clear history,Set background", items(pop));

        // Position 2 is UTF-8; the mark moves to it in the same popup.
        tap(pop, 2);
        assertEquals("GBK,GB2312,[UTF-8],US-ASCII,Clear history,Set background", items(pop));
        send(TEXT);
        assertArrayEquals(TEXT.getBytes("UTF-8"), sent());
        // Proves the test can tell the encodings apart: if the bytes were equal, the UTF-8 check
        // above would prove nothing.
        assertFalse(Arrays.equals(TEXT.getBytes("GBK"), TEXT.getBytes("UTF-8")));
        receive(TEXT.getBytes("UTF-8"));
        // The UTF-8 bytes decode back to TEXT only if the chosen charset is also used for reading.
        assertTrue(rows().endsWith("L:" + TEXT));

        activity.finish();
        open();
        // The choice survives finishing the screen, so it is kept outside the activity.
        assertEquals("GBK,GB2312,[UTF-8],US-ASCII,Clear history,Set background", items(popup()));
    }

    @Test
    public void clearEmptiesTheListAndTheStoredHistory() throws Exception {
        store("2026-12-01 10:00:00", "hello", 0, "Peer");
        // Same time but another device name; clearing Peer's history must leave this row.
        store("2026-12-01 10:00:00", "other device", 0, "Other");
        open();
        send(TEXT);
        // One stored row plus the message just sent.
        assertEquals(2, list.getAdapter().getCount());

        // Position 4 is the clear history row; it empties the list at once.
        tap(popup(), 4);
        assertEquals("", rows());

        activity.finish();
        open();
        // After reopening the list is still empty, so Peer's rows were deleted from the database
        // and not only from the list.
        assertEquals("", rows());
        // A different device named Other; its row is still stored, so the clear only touched Peer.
        peer = MainActivityTest.device("00:00:00:00:00:10", "Other", 0, false);
        open();
        assertEquals("L:other device @2026-12-01 10:00:00", rows());
    }

    @Test
    public void chosenBackgroundIsAppliedAndSaved() {
        open();
        // Position 5 is Set background; it starts the chooser for a result.
        tap(popup(), 5);
        Intent choose = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(SetSPPChatBGActivity.class.getName(), choose.getComponent().getClassName());

        SetSPPChatBGActivity chooser = Robolectric.buildActivity(SetSPPChatBGActivity.class, choose)
                .setup().get();
        GridView grid = chooser.findViewById(R.id.photo_display);
        // The chooser offers five backgrounds and marks the first while none is saved.
        assertEquals(5, grid.getAdapter().getCount());
        assertEquals(View.VISIBLE, grid.getAdapter().getView(0, null, grid)
                .findViewById(R.id.bg_isSelected).getVisibility());
        assertEquals(View.INVISIBLE, grid.getAdapter().getView(3, null, grid)
                .findViewById(R.id.bg_isSelected).getVisibility());
        // Picking position 3 finishes the chooser with result code 20 and a result intent.
        grid.performItemClick(grid.getAdapter().getView(3, null, grid), 3, 3);
        assertTrue(chooser.isFinishing());
        assertEquals(20, shadowOf(chooser).getResultCode());
        // receiveResult hands the chooser's result to the chat screen, which then applies chat_bg8
        // as the background for position 3.
        shadowOf(activity).receiveResult(choose, 20, shadowOf(chooser).getResultIntent());
        assertEquals(R.drawable.chat_bg8, background());

        activity.finish();
        open();
        // chat_bg8 is still applied after reopening, so the choice was saved.
        assertEquals(R.drawable.chat_bg8, background());
        tap(popup(), 5);
        choose = shadowOf(activity).getNextStartedActivityForResult().intent;
        chooser = Robolectric.buildActivity(SetSPPChatBGActivity.class, choose).setup().get();
        grid = chooser.findViewById(R.id.photo_display);
        // On the next visit the chooser marks the saved choice at position 3 in place of the
        // first.
        assertEquals(View.VISIBLE, grid.getAdapter().getView(3, null, grid)
                .findViewById(R.id.bg_isSelected).getVisibility());

        // The chooser's back button gives RESULT_CANCELED, and the chat screen keeps the
        // background it has.
        chooser.findViewById(R.id.spp_set_back).performClick();
        assertTrue(chooser.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(chooser).getResultCode());
        shadowOf(activity).receiveResult(choose, Activity.RESULT_CANCELED, null);
        assertEquals(R.drawable.chat_bg8, background());
    }

    @Test
    public void backButtonAndBackKeyConfirmThenCloseTheSocketAndTheScreen() throws Exception {
        open();
        activity.findViewById(R.id.btn_spp_back).performClick();
        // The click only raises the confirmation; the screen stays open until OK is pressed.
        assertFalse(activity.isFinishing());
        confirm();
        assertTrue(activity.isFinishing());
        // Confirming also closes the shared socket, not just the screen.
        assertFalse(socket.isConnected());

        // A fresh socket is needed, because confirming closed the first one.
        connect();
        open();
        // A full key press, down then up, still leaves the screen waiting for the same
        // confirmation.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse(activity.isFinishing());
        confirm();
        assertTrue(activity.isFinishing());
        assertFalse(socket.isConnected());
    }

    @Test
    public void aclDisconnectOrBluetoothTurningOffClosesTheScreen() {
        open();
        // An ACL disconnect naming the peer finishes the chat screen.
        activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, peer));
        idle();
        assertTrue(activity.isFinishing());

        open();
        // STATE_ON leaves the screen open, while STATE_TURNING_OFF below closes it.
        activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        idle();
        assertFalse(activity.isFinishing());
        activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_TURNING_OFF));
        idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    @Config(shadows = NoStreams.class)
    public void streamsThatCannotBeHadGiveToasts() throws Exception {
        open();
        // The reading side reports its failure from its own thread, so the toast is waited for.
        // The leading space is part of the expected text.
        MainActivityTest.waitFor(() -> " input stream creation failed."
                .equals(ShadowToast.getTextOfLatestToast()));

        send(TEXT);

        // The sending side fails at once on the click, and no row is added.
        assertEquals(" Output stream creation failed.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void backKeyThenCancelKeepsReceiving() throws Exception {
        open();
        // Only the down event is sent, which is enough to raise the dialog; Cancel must leave
        // reading running.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE)
                .performClick();

        // Each receive waits for its row, so these two calls would fail if the reader had stopped
        // after the cancel.
        receive("one".getBytes("GBK"));
        receive("two".getBytes("GBK"));
    }

    @Test
    public void closedScreenStopsReading() throws Exception {
        open();
        // The reader thread is taken by reflection from the activity's mManageThread field.
        Thread reader = ReflectionHelpers.getField(activity, "mManageThread");
        activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_TURNING_OFF));
        idle();
        assertTrue(activity.isFinishing());

        // Bytes that arrive after the screen closed give the blocked reader something to return
        // from.
        shadowOf(socket).getInputStreamFeeder().write("late".getBytes("GBK"));

        // The test passes only if the reader thread ends within waitFor's limit of about five
        // seconds.
        MainActivityTest.waitFor(() -> !reader.isAlive());
    }
}
