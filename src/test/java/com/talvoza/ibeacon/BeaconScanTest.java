/*
 * Feeds hand-built LE advertisements straight into the beacon screen's scan callback, then checks
 * how the screen decodes, merges, filters and logs them. openBeaconScreen grants permissions and
 * features and opens the screen from the selection screen; the connect tests reuse it. advert,
 * bytes and hex build raw advertisement bytes, and row waits for a list row by its MAC text.
 * Further tests check that the scan starts once Bluetooth is switched on, that a QR result
 * connects to the address it names, and that the name filter is saved and applied.
 */
package com.talvoza.ibeacon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.kyleduo.switchbutton.SwitchButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.time.Duration;

/** Selection screen → beacon screen: LE scan, decoding into the list, the filter dialog and CSV logging. */
@RunWith(RobolectricTestRunner.class)
public class BeaconScanTest {
    private MainActivity beacons;
    private ScanCallback scanner;

    /** Grants what the beacon screen asks for and opens it from the selection screen; returns its scan callback. */
    static MainActivity openBeaconScreen() {
        Context app = RuntimeEnvironment.getApplication();
        // Location, every Bluetooth permission, the LE feature, the GPS provider and an enabled
        // adapter are all set before the screen is built, so its start-up checks pass without
        // prompting.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        SelActivity sel = Robolectric.buildActivity(SelActivity.class).setup().get();
        Screens.click(sel, "iBeacon");
        // MainActivity is built from the intent the selection screen fired, so it gets whatever
        // extras that click adds.
        Intent open = shadowOf(sel).getNextStartedActivity();
        MainActivity beacons = Robolectric.buildActivity(MainActivity.class, open).setup().get();
        // 600 ms of looper time lets start-up work run. Callers then take the first scan callback
        // with next(), which throws if none has been registered yet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        return beacons;
    }

    @Before
    public void startScan() {
        beacons = openBeaconScreen();
        scanner = shadowOf(beacons.bluetoothLeScanner).getScanCallbacks().iterator().next();
    }

    /** An advertisement as the scanner reports it: 31 bytes of advertising data, then 31 of scan response, zero-padded. */
    static ScanResult advert(String mac, int rssi, byte[] adv, byte[] response) {
        // The scan response starts at index 31. The unused tail stays zero, and a zero length byte
        // ends ScanRecord's parsing of each half.
        byte[] record = new byte[62];
        System.arraycopy(adv, 0, record, 0, adv.length);
        System.arraycopy(response, 0, record, 31, response.length);
        return new ScanResult(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac), ScanRecord.parseFromBytes(record), rssi, 0);
    }

    /**
     * Concatenates the pieces: strings as their bytes, arrays as they are, and each Integer as one
     * byte, its low eight bits. For example, 5, 9, "DX12" gives six bytes: length 5, type 9, then
     * the four name bytes.
     */
    static byte[] bytes(Object... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Object p : parts) {
            // The count written is the string's char count, so the strings passed here are plain
            // ASCII.
            if (p instanceof String) out.write(((String) p).getBytes(), 0, ((String) p).length());
            else if (p instanceof byte[]) out.write((byte[]) p, 0, ((byte[]) p).length);
            else out.write((Integer) p);
        }
        return out.toByteArray();
    }

    static byte[] hex(String h) {
        // Spaces are dropped first, so the constants can be written in readable groups.
        return DataCovert.getStringhex(h.replace(" ", ""));
    }

    static final byte[] FLAGS = hex("02 01 06");
    /**
     * Flags, a service list, four bytes of manufacturer data and the name DX12; the test reads the
     * four bytes back as useradv 01020304 and the name as DX12.
     */
    static final byte[] DX = bytes(FLAGS, hex("03 03 A5 FD 05 FF 01 02 03 04"), 5, 9, "DX12");
    /**
     * A manufacturer record holding the 16-byte UUID, then major 000A and minor 0007, which the
     * list shows as 10 and 7.
     */
    static final byte[] IBEACON = bytes(FLAGS, hex("1A FF 4C 00 02 15 E2C56DB5DFFB48D2B060D0F5A71096E0 000A 0007 C5"));

    /**
     * Rows are matched by their 'MAC: ' address text rather than by position, waiting until the
     * list has built the wanted one; found is an array so the lambda can set it.
     */
    private View row(String mac) throws InterruptedException {
        ListView list = beacons.findViewById(R.id.dlistview);
        View[] found = new View[1];
        Screens.waitFor(() -> {
            shadowOf(list).populateItems();
            for (int i = 0; i < list.getChildCount(); i++) {
                View row = list.getChildAt(i);
                if (("MAC: " + mac).contentEquals(((TextView) row.findViewById(R.id.device_address)).getText())) found[0] = row;
            }
            return found[0] != null;
        });
        return found[0];
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void decodesBeaconFramesIntoTheList() throws Exception {
        scanner.onScanResult(1, advert("C0:00:00:00:00:01", -59, IBEACON, new byte[0]));
        // Device 02 sends a UID frame in its advertising data and a URL frame in its scan
        // response, then a TLM frame alone; all three must end up in one row.
        scanner.onScanResult(1, advert("C0:00:00:00:00:02", -70,
                bytes(FLAGS, hex("03 03 AA FE 17 16 AA FE 00 EB 00112233445566778899 AABBCCDDEEFF 0000")),
                bytes(14, 0x16, hex("AA FE 10 EB 00"), "example", 7)));
        scanner.onScanResult(1, advert("C0:00:00:00:00:02", -71,
                bytes(FLAGS, hex("11 16 AA FE 20 00 0BB8 1900 00000064 00000E10")), new byte[0]));
        // Three big-endian floats, 1, -2.5 and 1000, follow the second AB FE service-data record.
        // The row shows them with an mg suffix, and shows the 0x55 of the first record as 85%.
        byte[] acc = ByteBuffer.allocate(12).putFloat(1f).putFloat(-2.5f).putFloat(1000f).array();
        scanner.onScanResult(1, advert("C0:00:00:00:00:03", -80,
                bytes(FLAGS, hex("0A 16 AB FE 55 C0 00 00 00 00 03"), 15, 0x16, hex("AB FE"), acc), new byte[0]));
        scanner.onScanResult(1, advert("C0:00:00:00:00:04", -65, DX, new byte[0]));
        // Device 05 carries only a name and no beacon data. It is the one of six addresses that
        // gets no row, which is why the count below is 5.
        scanner.onScanResult(1, advert("C0:00:00:00:00:05", -50, bytes(FLAGS, 4, 9, "Tag"), new byte[0]));
        // Short manufacturer data is stepped over once before a URL frame.
        scanner.onScanResult(1, advert("C0:00:00:00:00:06", -75,
                bytes(FLAGS, hex("05 FF 59 00 01 02"), 14, 0x16, hex("AA FE 10 EB 00"), "example", 7), new byte[0]));

        View ib = row("C0:00:00:00:00:01");
        assertEquals("E2C56DB5DFFB48D2B060D0F5A71096E0", text(ib, R.id.ib_uuid));
        assertEquals("10", text(ib, R.id.ib_major));
        assertEquals("7", text(ib, R.id.ib_minor));
        assertEquals("-59", text(ib, R.id.ib_dist));
        // An iBeacon row keeps its UID section hidden.
        assertEquals(View.GONE, ib.findViewById(R.id.viewuid).getVisibility());

        // One address's frames arrive on separate results, so this waits for one entry with its
        // uid, url and tlm flags all set before reading its row.
        Screens.waitFor(() -> beacons.mLeDeviceListAdapter.getList().stream().anyMatch(d -> d.uid && d.url && d.tlm));
        View eddystone = row("C0:00:00:00:00:02");
        assertEquals("00112233445566778899", text(eddystone, R.id.uid_name));
        assertEquals("AABBCCDDEEFF", text(eddystone, R.id.uid_id));
        // EB in the UID frame is read as a signed byte, -21.
        assertEquals("-21", text(eddystone, R.id.uid_rssi));
        assertEquals("http://www.example.com", text(eddystone, R.id.url_link));
        // TLM 0BB8 is 3000 mV, and 1900 gives 25°C from its high byte 0x19. Count 0x64 is 100.
        // Time 0x0E10 is 3600 and shows as six minutes, so it counts tenths of a second.
        assertEquals("3000mv", text(eddystone, R.id.tlm_bat));
        assertEquals("25°C", text(eddystone, R.id.tlm_tmp));
        assertEquals("100", text(eddystone, R.id.tlm_count));
        assertEquals("0d 00:06:00", text(eddystone, R.id.tlm_time));
        // A second TLM with count 101 and temperature FF00 replaces the first; the high byte read
        // as signed gives -1°C.
        scanner.onScanResult(1, advert("C0:00:00:00:00:02", -71,
                bytes(FLAGS, hex("11 16 AA FE 20 00 0BB8 FF00 00000065 00000E10")), new byte[0]));
        // Waiting on count 101 makes sure the row below reflects the new frame and not the old
        // one.
        Screens.waitFor(() -> beacons.mLeDeviceListAdapter.getList().stream().anyMatch(d -> "101".equals(d.tlm_count)));
        assertEquals("-1°C", text(row("C0:00:00:00:00:02"), R.id.tlm_tmp));

        View sensor = row("C0:00:00:00:00:03");
        assertEquals("85%", text(sensor, R.id.batsoc));
        assertEquals("1.0mg", text(sensor, R.id.accx));
        assertEquals("-2.5mg", text(sensor, R.id.accy));
        assertEquals("1000.0mg", text(sensor, R.id.accz));

        View user = row("C0:00:00:00:00:04");
        assertEquals("DX12", text(user, R.id.device_name));
        assertEquals("01020304", text(user, R.id.useradv));

        assertEquals("http://www.example.com", text(row("C0:00:00:00:00:06"), R.id.url_link));

        // Device 02's results merged into one row, so five addresses with beacon data give five
        // rows, and the heading shows that count in brackets.
        assertEquals(5, ((ListView) beacons.findViewById(R.id.dlistview)).getAdapter().getCount());
        assertEquals(beacons.getString(R.string.devlist) + " (5)", ((TextView) beacons.findViewById(R.id.devicestv)).getText().toString());

        // After twelve seconds of looper time, the media scanner must have been told of device
        // 01's log file, named by its MAC.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12));
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains("/sdcard/C0:00:00:00:00:01.csv"));
    }

    @Test
    public void scanStartsOnceBluetoothIsTurnedOnFromThePrompt() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setBleScanAlwaysAvailable(false); // so no LE scanner while Bluetooth is off
        shadowOf(adapter).setEnabled(false);
        // Built with no intent while the adapter is off, the screen must ask for Bluetooth with
        // ACTION_REQUEST_ENABLE, started for a result.
        ActivityController<MainActivity> off = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(off.get()).getNextStartedActivityForResult().intent.getAction());

        shadowOf(adapter).setEnabled(true);
        // The screen is paused and resumed after the adapter comes on; the scan must then be
        // registered with the screen's own mLeScanCallback.
        off.pause().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertTrue(shadowOf(off.get().bluetoothLeScanner).getScanCallbacks().contains(off.get().mLeScanCallback));
    }

    @Test
    public void qrCodeConnectsToItsBeaconAndOtherTextIsIgnored() {
        // The QR scanner's answers as the beacon screen receives them (request 1120, result 1111).
        beacons.onActivityResult(1120, 1111, new Intent().putExtra("success_result", "NOT-A-MAC-12"));
        // Lower-case text without colons must be read as C0:00:00:00:00:0A; exactly one GATT link
        // to that device shows a single connect.
        beacons.onActivityResult(1120, 1111, new Intent().putExtra("success_result", "c0000000000a"));
        BluetoothDevice beacon = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("C0:00:00:00:00:0A");
        assertEquals(1, shadowOf(beacon).getBluetoothGatts().size());
    }

    @Test
    public void filterDialogIsSavedAndDropsOtherNames() throws Exception {
        beacons.findViewById(R.id.setfliter).performClick();
        android.app.AlertDialog dialog = (android.app.AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.filtername)).setText("dx");
        ((SwitchButton) dialog.findViewById(R.id.switchButton)).setChecked(true);
        // Dismissing the dialog is what stores the name and switch state in the perference
        // preferences; idling runs what the dismissal posts.
        dialog.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        SharedPreferences prefs = beacons.getSharedPreferences("perference", Context.MODE_PRIVATE);
        assertEquals("dx", prefs.getString("filterName", null));
        assertTrue(prefs.getBoolean("filteron", false));

        ScanResult other = advert("C0:00:00:00:00:09", -60, DX, new byte[0]);
        // Both adverts carry the same DX data and differ only in device name, so only the name
        // decides: lower-case dx must admit DX12 and drop Other.
        shadowOf(other.getDevice()).setName("Other");
        scanner.onScanResult(1, other);
        ScanResult named = advert("C0:00:00:00:00:04", -65, DX, new byte[0]);
        shadowOf(named.getDevice()).setName("DX12");
        scanner.onScanResult(1, named);
        row("C0:00:00:00:00:04");
        assertEquals(1, ((ListView) beacons.findViewById(R.id.dlistview)).getAdapter().getCount());
    }
}
