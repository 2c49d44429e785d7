/*
 * Drives the beacon screen's connect flow against a FakeBeacon. connect lists one iBeacon advert,
 * clicks its row's connect button and wraps the newest GATT link. enterPassword serves that link
 * until the password dialog shows, then submits the given text. Each test starts connected to a
 * beacon whose password is 123456. It then enters a wrong or the right password; the right one
 * must open the settings screen with the beacon's replies decoded into the shared advDevice
 * instance.
 */
package com.talvoza.ibeacon;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

/** Beacon screen → connect to a listed beacon, the password dialog, reading its configuration → settings screen. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PhoneGatt.class)
public class BeaconConnectTest {
    private MainActivity beacons;
    private FakeBeacon beacon;

    /** Lists a beacon on the beacon screen, taps its connect button and brings the link up; returns the beacon. */
    static FakeBeacon connect(MainActivity beacons, String password) throws InterruptedException {
        // Results go straight into the app's own scan callback, the first one the shadow scanner
        // holds; the screen has already registered it while opening.
        ScanCallback scanner = shadowOf(beacons.bluetoothLeScanner).getScanCallbacks().iterator().next();
        ScanResult result = BeaconScanTest.advert("C0:00:00:00:00:01", -59, BeaconScanTest.IBEACON, new byte[0]);
        BluetoothDevice device = result.getDevice();
        scanner.onScanResult(1, result);
        ListView list = beacons.findViewById(R.id.dlistview);
        // populateItems makes the ListView build its rows, so getChildCount follows what the
        // adapter holds.
        Screens.waitFor(() -> {
            shadowOf(list).populateItems();
            return list.getChildCount() == 1;
        });
        View connect = list.getChildAt(0).findViewById(R.id.conbut);
        // An iBeacon row must show its connect button; the click makes the app open a GATT link to
        // the device.
        assertEquals(View.VISIBLE, connect.getVisibility());
        connect.performClick();
        Screens.waitFor(() -> !shadowOf(device).getBluetoothGatts().isEmpty());
        // FakeBeacon takes the device's newest GATT link, so it can only be built after the click
        // has produced that link.
        return new FakeBeacon(device, password);
    }

    static void enterPassword(FakeBeacon beacon, String text) {
        // The dialog comes after exchanges over the link, so the beacon is served until a showing
        // dialog has the pwd field.
        beacon.serveUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.pwd) != null);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.pwd)).setText(text);
        dialog.findViewById(R.id.ok).performClick();
    }

    @Before
    public void openBeaconScreen() throws InterruptedException {
        beacons = BeaconScanTest.openBeaconScreen();
        beacon = connect(beacons, "123456");
    }

    @Test
    public void wrongPasswordShowsError() {
        // 000000 differs from the beacon's 123456, so FakeBeacon drops the link once it sees the
        // text on FFE3; the app must then show Wrong password.
        enterPassword(beacon, "000000");
        beacon.serveUntil(() -> ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && Screens.withText(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), "Wrong password") != null);
    }

    @Test
    public void passwordReadsConfigurationThenOpensSettings() {
        enterPassword(beacon, "123456");
        Intent next = beacon.serveUntilStarted(beacons);
        assertEquals(settingActivity.class.getName(), next.getComponent().getClassName());
        advDevice device = advDevice.getInstance(beacons);
        // These come from FakeBeacon's replies: B8 0B in the 0x30 block gives 3000 mV, and
        // frameIbeacon[0] equals the 0x62 held in the second slot of FRAMES.
        assertEquals(3000, device.batmv);
        assertEquals("C0:00:00:00:00:01", device.mac);
        assertEquals("ACME", device.manu);
        assertEquals("2.3.0", device.firmw);
        assertEquals(0x62, device.frameIbeacon[0]);
        assertEquals(1, device.Equipment_Switch[0]);
        assertEquals(0, device.Equipment_Switch[1]);
        // Battery notifications are switched on after the serial ones, one descriptor write at a time.
        PhoneGatt link = Shadow.extract(beacon.gatt);
        // PhoneGatt records only the writes it accepts and refuses one while another is pending.
        // Getting exactly these two entries in this order means the app waited for the first
        // callback before writing the second.
        assertEquals(Arrays.asList(beacon.rx.getDescriptor(SpBLE.CLIENT_UUID), beacon.battery.getDescriptor(SpBLE.CLIENT_UUID)),
                link.writtenDescriptors);
    }
}
