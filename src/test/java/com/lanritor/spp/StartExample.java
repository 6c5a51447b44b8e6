package com.lanritor.spp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;

import com.lanritor.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Starts the app in its host, Robolectric: the Bluetooth adapter is switched on with two bonded
 * devices, the manifest's launcher activity is launched, and what its list shows is printed.
 * Run it with the README's start command; the test command leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        adapter.setName("My phone");
        Set<BluetoothDevice> bonded = new LinkedHashSet<BluetoothDevice>();
        bonded.add(MainActivityTest.device("00:11:22:33:44:01", "Laptop",
                BluetoothClass.Device.COMPUTER_LAPTOP, true));
        bonded.add(MainActivityTest.device("00:11:22:33:44:02", "Headset",
                BluetoothClass.Device.AUDIO_VIDEO_WEARABLE_HEADSET, false));
        shadowOf(adapter).setBondedDevices(bonded);

        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity activity = Robolectric.buildActivity(Class.forName(launch.getComponent()
                .getClassName()).asSubclass(Activity.class), launch).setup().get();

        ListView list = activity.findViewById(R.id.bt_spp_listView);
        System.out.println("Started " + launch.getComponent().getClassName() + "; its list shows:");
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            System.out.println("  " + MainActivityTest.texts(list.getAdapter().getView(i, null, list)));
        }
    }
}
