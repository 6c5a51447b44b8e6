/*
 * Drives the main screen under Robolectric. setUp clears MainActivity's static server thread and
 * socket, names the adapter, and bonds a laptop that has the SPP UUID and a headset that does not.
 * It leaves a phone and a desktop unbonded for searches. start builds and resumes the activity
 * with Bluetooth on or off. Tests then send system broadcasts and taps and read the list back
 * through rows, which draws each row as the list would and joins its texts. device, idle, tap,
 * texts and waitFor are static so the chat screen test can use them. The connect and accept
 * threads are awaited by polling while the main looper runs.
 */
package com.lanritor.spp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Looper;
import android.os.ParcelUuid;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanritor.R;
import com.lanritor.list.ListItem;
import com.lanritor.service.HttpService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/**
 * Jobs 1 to 9 of the main screen, with the adapter, the devices and the sockets as Robolectric's
 * shadows and the system broadcasts sent as the phone would send them.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private BluetoothAdapter adapter;
    private ShadowBluetoothAdapter bt;
    private BluetoothDevice laptop;
    private BluetoothDevice headset;
    /** Found by a search, not bonded. */
    private BluetoothDevice phone;
    private BluetoothDevice desktop;
    /**
     * Kept so the destroy test can take the activity past resume to destroy.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private ListView list;

    /** A phone whose stack cannot listen for SPP connections. */
    @Implements(BluetoothAdapter.class)
    public static class ListenFails extends ShadowBluetoothAdapter {
        @Implementation
        protected BluetoothServerSocket listenUsingRfcommWithServiceRecord(String name, UUID uuid)
                throws IOException {
            // Makes listening fail at once, so the server thread has no socket and ends by itself.
            throw new IOException("listen failed");
        }
    }

    /** A phone whose stack cannot make an RFCOMM socket. */
    @Implements(BluetoothDevice.class)
    public static class SocketFails extends ShadowBluetoothDevice {
        @Implementation
        protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
            // Fails before any connect is tried, so the failure comes from creating the socket.
            throw new IOException("socket failed");
        }
    }

    @Before
    public void setUp() {
        // The static fields are not reset with each activity, so they are cleared here; otherwise
        // a thread or socket from one test could be seen in the next.
        MainActivity.mServerThread = null;
        MainActivity.mBluetoothSocket = null;
        adapter = BluetoothAdapter.getDefaultAdapter();
        bt = shadowOf(adapter);
        adapter.setName("My phone");
        // SCAN_MODE_CONNECTABLE is the mode the local row shows as Connectable.
        bt.setScanMode(BluetoothAdapter.SCAN_MODE_CONNECTABLE);
        laptop = device("00:00:00:00:00:01", "Laptop", BluetoothClass.Device.COMPUTER_LAPTOP, true);
        headset = device("00:00:00:00:00:02", "Headset",
                BluetoothClass.Device.AUDIO_VIDEO_WEARABLE_HEADSET, false);
        // A LinkedHashSet keeps the laptop before the headset, and the expected row order depends
        // on that.
        Set<BluetoothDevice> bonded = new LinkedHashSet<BluetoothDevice>();
        bonded.add(laptop);
        bonded.add(headset);
        bt.setBondedDevices(bonded);
        phone = device("00:00:00:00:00:03", "Phone", BluetoothClass.Device.PHONE_SMART, false);
        desktop = device("00:00:00:00:00:04", "Desktop", BluetoothClass.Device.COMPUTER_DESKTOP,
                false);
        // device always bonds, so the two search targets are set back to BOND_NONE.
        shadowOf(phone).setBondState(BluetoothDevice.BOND_NONE);
        shadowOf(desktop).setBondState(BluetoothDevice.BOND_NONE);
    }

    static BluetoothDevice device(String address, String name, int deviceClass, boolean spp) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setBluetoothClass(new BluetoothClass(deviceClass));
        // Every device built here starts bonded, and only SPP devices get the UUID. The main
        // screen reads that UUID before connecting, and the headset lacks it.
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        if (spp) {
            shadowOf(device).setUuids(new ParcelUuid[] {new ParcelUuid(MainActivity.mUuidSpp)});
        }
        return device;
    }

    private void start(boolean enabled) {
        // Set before the activity is built, so creating it sees the chosen state.
        bt.setEnabled(enabled);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        list = activity.findViewById(R.id.bt_spp_listView);
        // Idles so anything posted during setup has run before the list is read.
        idle();
    }

    static void idle() {
        // Runs every task queued on the main looper, which Robolectric keeps paused until told to
        // run.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void broadcast(Intent intent) {
        // The idle lets the receiver, and anything it posts, finish before the caller's assertion.
        activity.sendBroadcast(intent);
        idle();
    }

    private void state(int state) {
        broadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, state));
    }

    private void deviceEvent(String action, BluetoothDevice device) {
        broadcast(new Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
    }

    private void bond(BluetoothDevice device, int bondState) {
        // The broadcast carries no bond-state extra, so the new state is set on the device before
        // it is sent.
        shadowOf(device).setBondState(bondState);
        deviceEvent(BluetoothDevice.ACTION_BOND_STATE_CHANGED, device);
    }

    /** The list as "type:text|text" per row, drawn as the list draws each row. */
    private String rows() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            sb.append(i == 0 ? "" : ", ").append(rowAt(i));
        }
        return sb.toString();
    }

    private String rowAt(int position) {
        // The number is the item's type, so "5:Laptop|Connecting…" tells a connecting row from the
        // paired "2:Laptop".
        return ((ListItem) list.getAdapter().getItem(position)).getType() + ":" + texts(row(position));
    }

    /**
     * Walks the view tree depth first, joining non-empty TextView texts with "|"; a view that is
     * neither a TextView nor a ViewGroup gives "".
     */
    static String texts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        StringBuilder sb = new StringBuilder();
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                String text = texts(group.getChildAt(i));
                // Blank labels are skipped, so they add no stray separators; the local row reads
                // "My phone|Connectable".
                if (!text.isEmpty()) {
                    sb.append(sb.length() == 0 ? "" : "|").append(text);
                }
            }
        }
        return sb.toString();
    }

    private View row(int position) {
        // A null convertView makes the adapter inflate a new row on each call.
        return list.getAdapter().getView(position, null, list);
    }

    static void tap(ListView view, int position) {
        // The row passed is a newly drawn one and not the child on screen; the position is given
        // as both position and id.
        view.performItemClick(view.getAdapter().getView(position, null, view), position, position);
        idle();
    }

    private static int iconOf(View row, int id) {
        // Compares the resource a drawable was created from, so icons are checked by id.
        return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** Lets the connect or accept thread finish, running what it posts to the main thread. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 500 checks, 10 ms apart, about five seconds in all, with the main looper run each
        // time so posted results arrive.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        // A last check after the loop turns a timeout into a failed assertion.
        assertTrue(done.getAsBoolean());
    }

    private BluetoothServerSocket serverSocket() {
        // Reads the listening socket from the server thread's serverSocket field by reflection.
        return ReflectionHelpers.getField(MainActivity.mServerThread, "serverSocket");
    }

    @Test
    public void startListsLocalAdapterAndBondedDevices() {
        start(true);

        // Starting the screen also starts HttpService.
        assertEquals(HttpService.class.getName(),
                shadowOf(activity).getNextStartedService().getComponent().getClassName());
        // The server thread is already running when setup returns.
        assertTrue(((Thread) MainActivity.mServerThread).isAlive());
        // Row 0 is the local adapter, type 1, then a type-0 header and the two bonded devices in
        // set order.
        assertEquals("1:My phone|Connectable, 0:Paired devices, 2:Laptop, 2:Headset", rows());
        // Bonded rows start at position 2, after the adapter row and the header.
        assertEquals(R.drawable.laptop, iconOf(row(2), R.id.pairedIcon));
        assertEquals(R.drawable.headset, iconOf(row(3), R.id.pairedIcon));
        assertEquals(View.GONE, activity.findViewById(R.id.spp_tip).getVisibility());
        assertTrue(activity.findViewById(R.id.spp_search).isEnabled());
    }

    @Test
    public void startWithBluetoothOffShowsTheTip() {
        start(false);

        assertEquals(View.VISIBLE, activity.findViewById(R.id.spp_tip).getVisibility());
        assertFalse(activity.findViewById(R.id.spp_search).isEnabled());
        // With Bluetooth off the list is hidden, and the tip and the disabled search button take
        // its place.
        assertEquals(View.INVISIBLE, list.getVisibility());
    }

    @Test
    public void toggleSwitchesBluetoothAndStateBroadcastsUpdateTheScreen() {
        start(false);
        TextView tip = activity.findViewById(R.id.spp_tip);
        View toggle = activity.findViewById(R.id.bt_spp_toggle);
        TextView text = activity.findViewById(R.id.bt_spp_text);

        // The toggle switches the adapter directly; the screen changes only when the matching
        // broadcasts arrive.
        toggle.performClick();
        assertTrue(adapter.isEnabled());
        // While Bluetooth is turning on, the tip shows the opening text and the toggle is
        // disabled.
        state(BluetoothAdapter.STATE_TURNING_ON);
        assertEquals(activity.getString(R.string.tip_open), tip.getText().toString());
        assertFalse(toggle.isEnabled());
        // STATE_ON hides the tip, turns the text green, fills the list again and starts a server
        // thread.
        state(BluetoothAdapter.STATE_ON);
        assertEquals(View.GONE, tip.getVisibility());
        assertEquals(activity.getColor(R.color.txt_green), text.getCurrentTextColor());
        assertEquals(R.drawable.bluetooth_connect, iconOf(activity.getWindow().getDecorView(),
                R.id.bt_spp_icon));
        assertEquals("1:My phone|Connectable, 0:Paired devices, 2:Laptop, 2:Headset", rows());
        assertTrue(activity.findViewById(R.id.spp_search).isEnabled());
        assertNotNull(MainActivity.mServerThread);

        toggle.performClick();
        assertFalse(adapter.isEnabled());
        // Turning off hides the list and drops the server thread before STATE_OFF arrives.
        state(BluetoothAdapter.STATE_TURNING_OFF);
        assertEquals(activity.getString(R.string.tip_close), tip.getText().toString());
        assertEquals(View.INVISIBLE, list.getVisibility());
        assertNull(MainActivity.mServerThread);
        // STATE_OFF brings back the default tip and the blue text, enables the toggle again and
        // disables search.
        state(BluetoothAdapter.STATE_OFF);
        assertEquals(activity.getString(R.string.tip), tip.getText().toString());
        assertEquals(activity.getColor(R.color.txt_blue), text.getCurrentTextColor());
        assertTrue(toggle.isEnabled());
        assertFalse(activity.findViewById(R.id.spp_search).isEnabled());
    }

    @Test
    public void searchListsEachFoundDeviceOnceAndStopCancels() {
        start(true);
        View search = activity.findViewById(R.id.spp_search);
        View stop = activity.findViewById(R.id.spp_stop);
        View progress = activity.findViewById(R.id.spp_progressBar);

        // The search button switches discovery: the second click cancels it and the third starts
        // it again.
        search.performClick();
        assertTrue(adapter.isDiscovering());
        search.performClick();
        assertFalse(adapter.isDiscovering());
        search.performClick();
        // The visibility checks follow DISCOVERY_STARTED, the broadcast the system sends when a
        // search begins.
        broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
        assertEquals(View.VISIBLE, stop.getVisibility());
        assertEquals(View.INVISIBLE, search.getVisibility());
        assertEquals(View.VISIBLE, progress.getVisibility());

        // The phone is reported twice and the bonded laptop once. Only one header and one row each
        // for the phone and the desktop are added.
        deviceEvent(BluetoothDevice.ACTION_FOUND, phone);
        deviceEvent(BluetoothDevice.ACTION_FOUND, desktop);
        deviceEvent(BluetoothDevice.ACTION_FOUND, phone);
        deviceEvent(BluetoothDevice.ACTION_FOUND, laptop);
        assertEquals("1:My phone|Connectable, 0:Paired devices, 2:Laptop, 2:Headset, "
                + "0:Devices found, 3:Phone, 3:Desktop", rows());
        // Found rows draw their icon in scanIcon: a smartphone class gives phone and a desktop
        // class gives computer.
        assertEquals(R.drawable.phone, iconOf(row(5), R.id.scanIcon));
        assertEquals(R.drawable.computer, iconOf(row(6), R.id.scanIcon));

        // Stop cancels discovery and brings search back at once; the stop button and the progress
        // bar hide only on DISCOVERY_FINISHED.
        stop.performClick();
        assertFalse(adapter.isDiscovering());
        assertEquals(View.VISIBLE, search.getVisibility());
        broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        assertEquals(View.INVISIBLE, stop.getVisibility());
        assertEquals(View.INVISIBLE, progress.getVisibility());
    }

    @Test
    public void searchWithBluetoothOffShowsTheTipAsToast() {
        start(false);
        // Both the enabled flag and the shadow's state report off before the click.
        bt.setState(BluetoothAdapter.STATE_OFF);

        activity.findViewById(R.id.spp_search).performClick();

        assertEquals(activity.getString(R.string.tip), ShadowToast.getTextOfLatestToast());
        assertFalse(adapter.isDiscovering());
    }

    @Test
    public void tapOnLocalRowAsksToBeDiscoverableAndModeChangesUpdateIt() {
        start(true);

        // Tapping row 0 asks for discoverability for 120 seconds.
        tap(list, 0);
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, request.getAction());
        assertEquals(120, request.getIntExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 0));
        // The result code is the duration the user granted, so 120 counts as success and the row
        // changes to discoverable.
        shadowOf(activity).receiveResult(request, 120, null);
        assertEquals("My phone|Connectable and discoverable", texts(row(0)));

        // Scan mode broadcasts update the row both ways, taking the new mode from EXTRA_SCAN_MODE.
        broadcast(new Intent(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_SCAN_MODE, BluetoothAdapter.SCAN_MODE_CONNECTABLE)
                .putExtra(BluetoothAdapter.EXTRA_PREVIOUS_SCAN_MODE,
                        BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE));
        assertEquals("My phone|Connectable", texts(row(0)));
        broadcast(new Intent(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_SCAN_MODE,
                        BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE)
                .putExtra(BluetoothAdapter.EXTRA_PREVIOUS_SCAN_MODE,
                        BluetoothAdapter.SCAN_MODE_CONNECTABLE));
        assertEquals("My phone|Connectable and discoverable", texts(row(0)));
        // Only the local row changed; the paired group is untouched.
        assertEquals("1:My phone|Connectable and discoverable, 0:Paired devices, 2:Laptop, "
                + "2:Headset", rows());
    }

    @Test
    public void pairingAFoundDeviceMovesItToThePairedGroup() {
        start(true);
        deviceEvent(BluetoothDevice.ACTION_FOUND, phone);
        deviceEvent(BluetoothDevice.ACTION_FOUND, desktop);

        // Lets createBond succeed on the phone's shadow.
        shadowOf(phone).setCreatedBond(true);
        // Row 5 is the phone: after the adapter, the paired header, two bonded rows and the
        // found-devices header.
        tap(list, 5);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.bond), shadowOf(dialog).getTitle().toString());
        // Confirming the dialog calls createBond, which the shadow completes at once, as the bond
        // state shows.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(BluetoothDevice.BOND_BONDED, phone.getBondState());

        // The row moves only with the broadcasts: BONDING turns the found row into type 9,
        // Pairing…
        bond(phone, BluetoothDevice.BOND_BONDING);
        assertEquals("9:Phone|Pairing…", rowAt(5));
        // BONDED shows a toast, takes the phone out of the found group and puts it first in the
        // paired group.
        bond(phone, BluetoothDevice.BOND_BONDED);
        assertEquals(activity.getString(R.string.bonded), ShadowToast.getTextOfLatestToast());
        assertEquals("1:My phone|Connectable, 0:Paired devices, 2:Phone, 2:Laptop, 2:Headset, "
                + "0:Devices found, 3:Desktop", rows());

        // A bond attempt that ends in BOND_NONE leaves the desktop in the found group as a type-3
        // row.
        bond(desktop, BluetoothDevice.BOND_BONDING);
        bond(desktop, BluetoothDevice.BOND_NONE);
        assertEquals("1:My phone|Connectable, 0:Paired devices, 2:Phone, 2:Laptop, 2:Headset, "
                + "0:Devices found, 3:Desktop", rows());
    }

    @Test
    public void moreButtonRemovesTheBondAndTheRow() {
        start(true);
        // Both bonded devices are given a created bond before the unpair clicks.
        shadowOf(laptop).setCreatedBond(true);
        shadowOf(headset).setCreatedBond(true);

        // The more button on a paired row removes the bond at once, but the row goes only when the
        // state broadcast arrives.
        row(2).findViewById(R.id.pairedmore).performClick();
        assertEquals(BluetoothDevice.BOND_NONE, laptop.getBondState());
        deviceEvent(BluetoothDevice.ACTION_BOND_STATE_CHANGED, laptop);
        assertEquals("1:My phone|Connectable, 0:Paired devices, 2:Headset", rows());

        // The headset is now at row 2; once it goes, the paired header goes with the empty group.
        row(2).findViewById(R.id.pairedmore).performClick();
        deviceEvent(BluetoothDevice.ACTION_BOND_STATE_CHANGED, headset);
        assertEquals("1:My phone|Connectable", rows());
    }

    @Test
    public void tapOnPairedSppDeviceConnectsAndOpensTheChat() throws Exception {
        start(true);
        // The later equality check depends on the app being given this same socket for the laptop
        // and the SPP UUID.
        BluetoothSocket socket = laptop.createRfcommSocketToServiceRecord(MainActivity.mUuidSpp);
        // The shadow's client socket knows no remote device; a phone's socket knows its peer.
        ReflectionHelpers.setField(socket, "mDevice", laptop);
        // Blocking connect holds the connect thread, so the type-5 connecting row can be seen.
        shadowOf(socket).blockConnect();

        tap(list, 2);
        assertEquals("5:Laptop|Connecting…", rowAt(2));
        shadowOf(socket).unblockConnect();
        // The row goes back to type 2 only when the connect thread's result reaches the main
        // thread.
        waitFor(() -> rowAt(2).startsWith("2:"));

        Intent chat = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(BluetoothSPPControlActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(laptop, chat.getParcelableExtra(MainActivity.EXTRA_DATA_DEVICE));
        // On success the socket is put in MainActivity's static field, where the chat screen finds
        // it.
        assertEquals(socket, MainActivity.mBluetoothSocket);
        assertTrue(socket.isConnected());
        assertEquals("2:Laptop", rowAt(2));
    }

    @Test
    public void failedConnectAndDeviceWithoutSppGiveToasts() throws Exception {
        start(true);
        BluetoothSocket socket = laptop.createRfcommSocketToServiceRecord(MainActivity.mUuidSpp);
        // A closed socket makes the app's connect fail.
        socket.close();

        tap(list, 2);
        waitFor(() -> activity.getString(R.string.spp_failed)
                .equals(ShadowToast.getTextOfLatestToast()));
        // After a failed connect the row goes back to type 2 and no chat is opened.
        assertEquals("2:Laptop", rowAt(2));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        // Row 3 is the headset. It has no SPP UUID, so the app refuses it with a toast and its row
        // never leaves type 2.
        tap(list, 3);
        assertEquals("Headset does not support SPP", ShadowToast.getTextOfLatestToast());
        assertEquals("2:Headset", rowAt(3));
    }

    @Test
    public void incomingConnectionOpensTheChat() throws Exception {
        start(true);
        BluetoothDevice peer = device("00:00:00:00:00:05", "Peer", BluetoothClass.Device.PHONE_SMART,
                true);

        // deviceConnected makes the shadow server socket's accept return, as when a peer connects.
        BluetoothSocket socket = shadowOf(serverSocket()).deviceConnected(peer);
        // Waits until mClient reads false, which marks an incoming link.
        waitFor(() -> !MainActivity.mClient);

        Intent chat = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(BluetoothSPPControlActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(peer, chat.getParcelableExtra(MainActivity.EXTRA_DATA_DEVICE));
        assertEquals(socket, MainActivity.mBluetoothSocket);
    }

    @Test
    public void aclDisconnectReturnsConnectingRowAndClosesTheSocket() throws Exception {
        start(true);
        BluetoothSocket socket = laptop.createRfcommSocketToServiceRecord(MainActivity.mUuidSpp);
        shadowOf(socket).blockConnect();
        tap(list, 2);
        // The test sets the static socket itself, because the blocked connect has not yet stored
        // it.
        MainActivity.mBluetoothSocket = socket;
        assertEquals("5:Laptop|Connecting…", rowAt(2));

        // An ACL disconnect for the laptop puts its row back to type 2, closes the socket and
        // clears the static field.
        deviceEvent(BluetoothDevice.ACTION_ACL_DISCONNECTED, laptop);

        assertEquals("2:Laptop", rowAt(2));
        assertFalse(socket.isConnected());
        assertNull(MainActivity.mBluetoothSocket);
        // Unblocking afterwards lets the connect thread end; its failure still gives the
        // spp_failed toast.
        shadowOf(socket).unblockConnect();
        waitFor(() -> activity.getString(R.string.spp_failed)
                .equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void destroyReleasesTheServerThreadAndItsSocket() {
        start(true);
        BluetoothServerSocket server = serverSocket();

        // Destroying the activity clears the static server thread and closes its listening socket.
        controller.destroy();

        assertNull(MainActivity.mServerThread);
        // The shadow's close does not wake a blocked accept as a phone's does, so it is read here.
        assertTrue(ReflectionHelpers.<Boolean>getField(shadowOf(server), "closed"));
    }

    @Test
    @Config(shadows = ListenFails.class)
    public void failedListenEndsTheServerThreadAndBluetoothStillTurnsOff() throws Exception {
        start(true);
        Thread server = MainActivity.mServerThread;
        // With listening failing, the server thread ends without being stopped.
        waitFor(() -> !server.isAlive());

        // Turning off must still clear the thread field and empty the list, even though the thread
        // never had a socket.
        state(BluetoothAdapter.STATE_TURNING_OFF);

        assertNull(MainActivity.mServerThread);
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    @Config(shadows = SocketFails.class)
    public void socketThatCannotBeMadeFailsTheConnect() throws Exception {
        start(true);

        // Row 2 is the laptop, whose socket creation now throws.
        tap(list, 2);

        waitFor(() -> activity.getString(R.string.spp_failed)
                .equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("2:Laptop", rowAt(2));
    }

    @Test
    public void connectResultAfterBluetoothWentOffLeavesTheListEmpty() throws Exception {
        start(true);
        BluetoothSocket socket = laptop.createRfcommSocketToServiceRecord(MainActivity.mUuidSpp);
        shadowOf(socket).blockConnect();
        tap(list, 2);

        // Bluetooth turns off while connect is blocked, which empties the list.
        state(BluetoothAdapter.STATE_TURNING_OFF);
        // Closing before unblocking makes the blocked connect fail.
        socket.close();
        shadowOf(socket).unblockConnect();

        waitFor(() -> activity.getString(R.string.spp_failed)
                .equals(ShadowToast.getTextOfLatestToast()));
        // The late failure shows its toast but must not put rows back into the emptied list.
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void recycledRowOfADeviceWithoutClassShowsAndUnpairsThatDevice() {
        start(true);
        // A device with no Bluetooth class set. The bond broadcast puts it first in the paired
        // group, at position 2.
        BluetoothDevice gadget = adapter.getRemoteDevice("00:00:00:00:00:06");
        shadowOf(gadget).setName("Gadget");
        bond(gadget, BluetoothDevice.BOND_BONDED);
        shadowOf(gadget).setCreatedBond(true);
        shadowOf(laptop).setCreatedBond(true);

        // Row 3's view, the laptop's row, is passed as convertView for position 2, so the adapter
        // must rebind it to the gadget.
        View recycled = list.getAdapter().getView(2, row(3), list);
        assertEquals("Gadget", texts(recycled));
        // A device without a class gets the question-mark icon.
        assertEquals(R.drawable.question_mark, iconOf(recycled, R.id.pairedIcon));
        // The more button on the recycled view must unpair the gadget and not the laptop whose row
        // the view was drawn for.
        recycled.findViewById(R.id.pairedmore).performClick();

        assertEquals(BluetoothDevice.BOND_NONE, gadget.getBondState());
        assertEquals(BluetoothDevice.BOND_BONDED, laptop.getBondState());
    }
}
