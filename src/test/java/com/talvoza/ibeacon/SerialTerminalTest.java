/*
 * Robolectric tests of the classic Bluetooth serial terminal. Setup bonds a shadow HC-05 module,
 * then goes from SelActivity's device list button through DeviceListActivity to comMainActivity,
 * passing on each started Intent unchanged. Bytes reach the terminal through the shadow socket's
 * input feeder, and its writes are read back from the socket's output sink. Screens.waitFor drains
 * the main looper while the connection and reader threads work. The tests cover sending and
 * receiving with the CR/LF and hex options, the auto-send interval dialog and its preference, the
 * enable-Bluetooth prompt, the back key while Bluetooth is off, and colour frames.
 */
package com.talvoza.ibeacon;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Collections;

/** Selection screen → device list → terminal over classic serial (SPP), with the auto-send interval dialog. */
@RunWith(RobolectricTestRunner.class)
public class SerialTerminalTest {
    private BluetoothDevice module;
    private comMainActivity terminal;

    @Before
    public void openTerminalFromDeviceList() {
        ShadowBluetoothDevice.reset(); // a fresh serial socket: the shadow keeps one for all tests
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        module = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(module).setName("HC-05");
        shadowOf(adapter).setBondedDevices(Collections.singleton(module));

        // setup takes the activity through create, start and resume so that its button can be
        // clicked. The started Intent is read from the shadow rather than launched.
        SelActivity sel = Robolectric.buildActivity(SelActivity.class).setup().get();
        Screens.click(sel, sel.getString(R.string.devlist));
        Intent listIntent = shadowOf(sel).getNextStartedActivity();
        DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class, listIntent).setup().get();
        ListView devices = list.findViewById(R.id.lvBTDevices);
        // populateItems lays the adapter's rows out as child views, so getChildAt(0) exists for
        // the next lines.
        shadowOf(devices).populateItems();
        // The expected row text pairs the bonded name with the [SPP] prefix, which confirms that
        // the row about to be clicked is the module.
        assertEquals("[SPP] HC-05", ((TextView) devices.getChildAt(0).findViewById(R.id.device_name)).getText().toString());
        devices.performItemClick(devices.getChildAt(0), 0, 0);
        Intent open = shadowOf(list).getNextStartedActivity();
        ActivityController<comMainActivity> controller = Robolectric.buildActivity(comMainActivity.class, open);
        terminal = controller.setup().get();
    }

    @Test
    public void sendsAndReceivesOverSerialLink() throws Exception {
        EditText input = terminal.view1.findViewById(R.id.datain);
        input.setText("AT");
        terminal.findViewById(R.id.txdata).performClick();
        // A send before any link exists only shows the connectf toast and starts connecting. "AT"
        // is not written then: the sink later yields exactly the 4 bytes of the second send.
        assertEquals(terminal.getString(R.string.connectf), ShadowToast.getTextOfLatestToast());

        // Advancing the clock by 100 ms runs any main-looper posts that fall due within that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        TextView state = terminal.view1.findViewById(R.id.connectinfo);
        Screens.waitFor(() -> terminal.getString(R.string.connectOK).contentEquals(state.getText()));
        assertEquals("HC-05", ((TextView) terminal.findViewById(R.id.devicenam)).getText().toString());

        // The shadow keeps one socket, so this call returns the same socket the terminal connected
        // through.
        BluetoothSocket socket = module.createRfcommSocketToServiceRecord(BluetoothChatService.SPP_UUID);
        ShadowBluetoothSocket link = shadowOf(socket);
        // Eight ASCII bytes go in. The terminal's reader appends them to Text1, and the RX counter
        // reaches 8.
        link.getInputStreamFeeder().write("OK+READY".getBytes(StandardCharsets.US_ASCII));
        link.getInputStreamFeeder().flush();
        TextView received = terminal.view1.findViewById(R.id.Text1);
        Screens.waitFor(() -> received.getText().toString().contains("OK+READY"));
        assertEquals("RX: 8", ((TextView) terminal.view1.findViewById(R.id.rxcount)).getText().toString());

        ((android.widget.CheckBox) terminal.view1.findViewById(R.id.txent)).setChecked(true);
        // With txent checked, CR LF (0x0D 0x0A) follows the text, so "AT" goes out as 4 bytes.
        terminal.findViewById(R.id.txdata).performClick();
        InputStream sent = link.getOutputStreamSink();
        byte[] bytes = new byte[4];
        assertEquals(4, sent.read(bytes));
        assertEquals("AT\r\n", new String(bytes, StandardCharsets.US_ASCII));
        // The TX counter is read only after the looper has run its queued updates.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("TX: 4", ((TextView) terminal.view1.findViewById(R.id.txcount)).getText().toString());

        // Hex with an odd digit count: the lone last digit fills a last byte's high nibble.
        ((android.widget.CheckBox) terminal.view1.findViewById(R.id.txhex)).setChecked(true);
        // "4F 4B 3" drops its spaces, which gives 0x4F 0x4B and then 0x30 from the lone digit.
        // txent still adds 0D 0A, for 5 bytes in all.
        input.setText("4F 4B 3");
        terminal.findViewById(R.id.txdata).performClick();
        bytes = new byte[5];
        assertEquals(5, sent.read(bytes));
        assertArrayEquals(BeaconScanTest.hex("4F4B300D0A"), bytes);

        // A long log takes a received block longer than itself: the whole old log gives way.
        link.getInputStreamFeeder().write(new byte[1010]);
        Screens.waitFor(() -> received.getText().length() > 1000);
        byte[] block = new byte[1020];
        java.util.Arrays.fill(block, (byte) 'b');
        link.getInputStreamFeeder().write(block);
        Screens.waitFor(() -> received.getText().toString().equals(new String(block, StandardCharsets.US_ASCII)));
        terminal.finish();
    }

    @Test
    public void intervalDialogIgnoresEmptyValueAndSavesNumber() {
        TextView label = terminal.view1.findViewById(R.id.autost);
        // 50 ms is the label while no autosendtime value is stored.
        assertEquals("50 ms", label.getText().toString());
        assertNotNull(terminal.findViewById(R.id.Text1));

        // An empty entry leaves both the label and the stored preferences untouched.
        enterInterval("");
        assertEquals("50 ms", label.getText().toString());
        assertEquals(false, terminal.getSharedPreferences("perference", Context.MODE_PRIVATE).contains("autosendtime"));

        enterInterval("200");
        assertEquals("200 ms", label.getText().toString());
        assertEquals(200, terminal.getSharedPreferences("perference", Context.MODE_PRIVATE).getInt("autosendtime", 0));

        // 99999999999 is larger than the int maximum of 2147483647, so the entry is rejected and
        // the label keeps 200 ms.
        enterInterval("99999999999");
        assertEquals("200 ms", label.getText().toString());
    }

    /** Opens the interval dialog, types value and presses OK. */
    private void enterInterval(String value) {
        // ShadowAlertDialog gives the most recently created dialog. The idle at the end lets
        // updates posted by the OK handler run before the caller checks them.
        terminal.findViewById(R.id.settime).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.setvalue)).setText(value);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void bluetoothTurnedOnFromThePromptLetsTheTerminalConnect() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(false);
        // A second terminal built from the same Intent while the adapter is off. On start it asks
        // for ACTION_REQUEST_ENABLE through a start-for-result call, which the shadow captures.
        comMainActivity off = Robolectric.buildActivity(comMainActivity.class, terminal.getIntent()).setup().get();
        ShadowActivity.IntentForResult prompt = shadowOf(off).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, prompt.intent.getAction());
        // atxdata pressed while Bluetooth is off gives the same connectf toast, because no link
        // exists.
        off.findViewById(R.id.atxdata).performClick();
        assertEquals(off.getString(R.string.connectf), ShadowToast.getTextOfLatestToast());

        shadowOf(adapter).setEnabled(true);
        // The adapter is switched on before RESULT_OK arrives, as it would be after the user
        // accepts the prompt. The connect button then reaches connectOK.
        shadowOf(off).receiveResult(prompt.intent, Activity.RESULT_OK, null);
        off.findViewById(R.id.connect).performClick();
        TextView state = off.view1.findViewById(R.id.connectinfo);
        Screens.waitFor(() -> off.getString(R.string.connectOK).contentEquals(state.getText()));
    }

    @Test
    public void backTwiceClosesTheTerminalWhileBluetoothIsOff() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        comMainActivity off = Robolectric.buildActivity(comMainActivity.class, terminal.getIntent()).setup().get();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // Two BACK key-downs in a row, with no looper time between them, leave the activity
        // finishing.
        off.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        off.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(off.isFinishing());
    }

    @Test
    public void colourWheelBarsAndPadsSendColourFrames() throws Exception {
        terminal.findViewById(R.id.txdata).performClick(); // not connected yet: this connects
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        TextView state = terminal.view1.findViewById(R.id.connectinfo);
        Screens.waitFor(() -> terminal.getString(R.string.connectOK).contentEquals(state.getText()));
        // The sink is taken only once the link is up, from the one shadow socket.
        InputStream sent = shadowOf(module.createRfcommSocketToServiceRecord(BluetoothChatService.SPP_UUID)).getOutputStreamSink();

        // A touch at x = -1000 lies far left of the wheel. Each frame is 9 bytes: 4E4F3004, then
        // R, G, B and A, then a last byte. Cyan therefore carries 00 FF FF FF.
        terminal.picker.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, -1000, 0, 0));
        assertArrayEquals(BeaconScanTest.hex("4E4F3004 00FFFFFF CB"), frame(sent)); // left of the wheel: cyan
        terminal.valueBar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 0, 0, 0));
        assertArrayEquals(BeaconScanTest.hex("4E4F3004 FFFFFFFF 34"), frame(sent)); // no saturation: white
        terminal.opa.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 0, 0, 0));
        assertArrayEquals(BeaconScanTest.hex("4E4F3004 FFFFFF00 CB"), frame(sent)); // no opacity
        // Pad 6 sends its preset: 0xDD 0x83 0x18 0xFF are 221, 131, 24 and 255, the same values
        // the colortv label shows.
        terminal.Pads[6].performClick();
        assertArrayEquals(BeaconScanTest.hex("4E4F3004 DD8318FF 8D"), frame(sent));
        assertEquals("R:221 G:131 B:24 A:255", ((TextView) terminal.view2.findViewById(R.id.colortv)).getText().toString());
    }

    /**
     * read may return fewer bytes than asked, so the loop keeps reading until one whole 9-byte
     * frame has arrived.
     */
    private static byte[] frame(InputStream sent) throws Exception {
        byte[] bytes = new byte[9];
        for (int n = 0; n < 9; ) n += sent.read(bytes, n, 9 - n);
        return bytes;
    }
}
