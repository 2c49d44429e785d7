/*
 * Drives the selection screen's QR flows with a real QR code painted into a camera frame. scan
 * forwards the scanner's result back to the selection screen. An SPP code opens the terminal at
 * once. A BLE code starts an old-style LE scan and opens the terminal only when the scanned
 * address is seen; the terminal then connects over GATT by itself. The tests supply a serial
 * service on that link, either working or lacking its characteristic, and check the terminal's
 * response.
 */
package com.talvoza.ibeacon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;


import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;

/** Selection screen → QR scan of a device address → terminal over SPP or, after an LE scan finds it, over BLE. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PhoneGatt.class)
public class QrScanTest {
    private SelActivity sel;
    private comMainActivity terminal;

    @Before
    public void openSelection() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.BLUETOOTH_CONNECT);
        sel = Robolectric.buildActivity(SelActivity.class).setup().get();
    }

    /** Scans a camera frame that shows the QR code of text and hands the scanner's result back to the selection screen. */
    private void scan(String button, String text) throws Exception {
        Screens.click(sel, button);
        shadowOf(Looper.getMainLooper()).idle();
        // The scanner is started for a result, and the plain started-activity record is drained,
        // so later checks see only what the selection screen starts after the result.
        ShadowActivity.IntentForResult request = shadowOf(sel).getNextStartedActivityForResult();
        shadowOf(sel).getNextStartedActivity();
        assertEquals(qrscand.class.getName(), request.intent.getComponent().getClassName());
        // The encoded matrix is painted black on white, one pixel per module cell, into a 200×200
        // bitmap.
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200);
        Bitmap frame = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 200; y++) {
            for (int x = 0; x < 200; x++) frame.setPixel(x, y, code.get(x, y) ? Color.BLACK : Color.WHITE);
        }
        // The static frame must be set before the scanner activity starts, and cleared after it
        // has decoded so that later scanner instances see no frame.
        qrscand.cameraFrame = frame;
        ActivityController<qrscand> scanner = Robolectric.buildActivity(qrscand.class, request.intent).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        qrscand.cameraFrame = null;
        ShadowActivity scanned = shadowOf(scanner.get());
        assertEquals(true, scanner.get().isFinishing());
        // The scanner's result code and intent go back to the selection screen as if it had
        // returned normally.
        shadowOf(sel).receiveResult(request.intent, scanned.getResultCode(), scanned.getResultIntent());
    }

    @Test
    public void sppCodeOpensTerminalAndBadMacIsIgnored() throws Exception {
        scan("QR SPP", "NOT-A-MAC");
        // Text that is not an address must start nothing.
        assertNull(shadowOf(sel).getNextStartedActivity());

        scan("QR SPP", "a1b2c3d4e5f6");
        Intent open = shadowOf(sel).getNextStartedActivity();
        assertEquals(comMainActivity.class.getName(), open.getComponent().getClassName());
        // Lower-case digits without colons become A1:B2:C3:D4:E5:F6, and the terminal is told it
        // is an SPP link.
        assertEquals("[SPP]", open.getStringExtra(DeviceListActivity.EXTRAS_TYPE));
        assertEquals("A1:B2:C3:D4:E5:F6", ((BluetoothDevice) open.getParcelableExtra(DeviceListActivity.EXTRAS_DEVICE)).getAddress());
    }

    /**
     * QR BLE code → the LE scan reports the module twice in quick succession → one terminal opens
     * and starts connecting; returns its GATT link.
     */
    private BluetoothGatt openBleTerminal() throws Exception {
        scan("QR BLE", "11:22:33:44:55:66");
        // A BLE code opens nothing yet; the screen first waits for the LE scan to find the
        // address.
        assertNull(shadowOf(sel).getNextStartedActivity());
        BluetoothAdapter.LeScanCallback scanner = shadowOf(BluetoothAdapter.getDefaultAdapter()).getSingleLeScanCallback();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Another device's report must not open anything.
        scanner.onLeScan(adapter.getRemoteDevice("66:55:44:33:22:11"), -60, new byte[0]);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(sel).getNextStartedActivity());
        scanner.onLeScan(adapter.getRemoteDevice("11:22:33:44:55:66"), -60, new byte[0]);
        scanner.onLeScan(adapter.getRemoteDevice("11:22:33:44:55:66"), -58, new byte[0]);
        shadowOf(Looper.getMainLooper()).idle();
        Intent open = shadowOf(sel).getNextStartedActivity();
        // The same module reported twice must open exactly one terminal. The scan must stop, and
        // the terminal is told to use the FFE0 serial service.
        assertNull(shadowOf(sel).getNextStartedActivity());
        assertEquals("[BLE]", open.getStringExtra(DeviceListActivity.EXTRAS_TYPE));
        assertEquals("0000FFE0-0000-1000-8000-00805F9B34FB", open.getStringExtra(DeviceListActivity.EXTRAS_UART));
        assertEquals(0, shadowOf(adapter).getLeScanCallbacks().size());

        // The terminal connects by itself.
        BluetoothDevice module = open.getParcelableExtra(DeviceListActivity.EXTRAS_DEVICE);
        terminal = Robolectric.buildActivity(comMainActivity.class, open).setup().get();
        // 100 ms lets the terminal start its own GATT connect; the newest link is the one it
        // opened.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        List<BluetoothGatt> gatts = shadowOf(module).getBluetoothGatts();
        return gatts.get(gatts.size() - 1);
    }

    @Test
    public void bleCodeOpensTerminalThatTalksOverGatt() throws Exception {
        BluetoothGatt gatt = openBleTerminal();
        // The module's serial service answers on FFE1.
        BluetoothGattService uart = new BluetoothGattService(FakeBeacon.uuid("FFE0"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic serial = new BluetoothGattCharacteristic(FakeBeacon.uuid("FFE1"),
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        serial.addDescriptor(new BluetoothGattDescriptor(SpBLE_Com.CLIENT_UUID, 0));
        uart.addCharacteristic(serial);
        shadowOf(gatt).addDiscoverableService(uart);
        shadowOf(gatt).allowCharacteristicNotification(serial);
        // The connection is reported only after the service exists, so the terminal's discovery
        // finds it.
        shadowOf(gatt).notifyConnection(gatt.getDevice().getAddress());
        TextView state = terminal.view1.findViewById(R.id.connectinfo);
        Screens.waitFor(() -> terminal.getString(R.string.connectOK).contentEquals(state.getText()));

        ((EditText) terminal.view1.findViewById(R.id.datain)).setText("AT");
        terminal.findViewById(R.id.txdata).performClick();
        // Pressing send writes the typed text to FFE1 as ASCII.
        assertEquals("AT", new String(serial.getValue(), StandardCharsets.US_ASCII));
        serial.setValue("OK".getBytes(StandardCharsets.US_ASCII));
        // Delivering OK as a notification must make it appear in the received text.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, serial);
        TextView received = terminal.view1.findViewById(R.id.Text1);
        Screens.waitFor(() -> received.getText().toString().contains("OK"));
    }

    @Test
    public void bleModuleWithoutItsSerialCharacteristicReportsTheNotifyFailure() throws Exception {
        BluetoothGatt gatt = openBleTerminal();
        // The service exists but has no FFE1, so enabling notifications fails and the terminal
        // must say so in a toast.
        shadowOf(gatt).addDiscoverableService(new BluetoothGattService(FakeBeacon.uuid("FFE0"), BluetoothGattService.SERVICE_TYPE_PRIMARY));
        shadowOf(gatt).notifyConnection(gatt.getDevice().getAddress());
        Screens.waitFor(() -> "Enable Notify Fail!".equals(ShadowToast.getTextOfLatestToast()));
    }
}
