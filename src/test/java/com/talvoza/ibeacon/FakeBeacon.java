/*
 * Plays the beacon end of a GATT link inside Robolectric. The constructor adds a serial service
 * and a battery service to the app's newest link and reports it connected. serveUntil steps the
 * main looper; whenever the app puts a new array on the password or command characteristic, it
 * checks the password or builds a reply with answer and pushes it to the app's callback as an rx
 * notification. framed and withTrailer build the two reply layouts, and commands keeps every
 * command for the tests to inspect.
 */
package com.talvoza.ibeacon;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Intent;
import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/**
 * Test stand-in for a configurable beacon on the far side of Robolectric's GATT shadow: serial
 * service FFE0 (FFE2 commands in, FFE1 notifications out, FFE3 password in) and the battery
 * service. It answers the app's commands with the bytes such a beacon sends, and drops the link
 * on a wrong password.
 */
final class FakeBeacon {
    /**
     * Reply to command 0x10: one byte per slot. The first three are the codes answered below as
     * 0x61 to 0x63, and the other four are 0xFF.
     */
    static final byte[] FRAMES = {0x61, 0x62, 0x63, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF};
    final BluetoothGatt gatt;
    /**
     * Every array seen on FFE2, in order, including commands that get no reply.
     */
    final List<byte[]> commands = new ArrayList<>();
    final BluetoothGattCharacteristic tx, rx, pwd, battery;
    final String password;
    /**
     * Status byte in the replies to 0x24 and to 0x22 with non-zero length; tests can change it
     * before serving.
     */
    byte commandResult = 1;
    /**
     * Compared by reference: a write counts as new only when getValue returns a different array
     * object than last time.
     */
    private byte[] lastWrite, lastPassword;

    FakeBeacon(BluetoothDevice device, String password) {
        this.password = password;
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        // The newest link is the one the app just opened, so the beacon must be built after the
        // app's connect.
        gatt = gatts.get(gatts.size() - 1);
        BluetoothGattService uart = new BluetoothGattService(uuid("FFE0"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        tx = new BluetoothGattCharacteristic(uuid("FFE2"), BluetoothGattCharacteristic.PROPERTY_WRITE, 0);
        rx = new BluetoothGattCharacteristic(uuid("FFE1"), BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        // The client configuration descriptor lets the app switch on notifications for this
        // characteristic.
        rx.addDescriptor(new BluetoothGattDescriptor(SpBLE.CLIENT_UUID, 0));
        pwd = new BluetoothGattCharacteristic(uuid("FFE3"), BluetoothGattCharacteristic.PROPERTY_WRITE, 0);
        uart.addCharacteristic(tx);
        uart.addCharacteristic(rx);
        uart.addCharacteristic(pwd);
        shadowOf(gatt).addDiscoverableService(uart);
        BluetoothGattService batteryService = new BluetoothGattService(uuid("180F"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        battery = new BluetoothGattCharacteristic(uuid("2A19"), BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        battery.addDescriptor(new BluetoothGattDescriptor(SpBLE.CLIENT_UUID, 0));
        batteryService.addCharacteristic(battery);
        shadowOf(gatt).addDiscoverableService(batteryService);
        shadowOf(gatt).allowCharacteristicNotification(rx);
        // The connection is reported last, after both services are in place, so the app's
        // discovery finds them.
        shadowOf(gatt).notifyConnection(device.getAddress());
    }

    static UUID uuid(String short16) {
        // Expands a 16-bit short form into the Bluetooth base UUID, e.g. FFE0 becomes
        // 0000FFE0-0000-1000-8000-00805F9B34FB.
        return UUID.fromString("0000" + short16 + "-0000-1000-8000-00805F9B34FB");
    }

    /** A reply in the beacon's framing: 'N', 'O', command, length, data, XOR of the bytes from the command on. */
    static byte[] framed(int cmd, int... data) {
        byte[] out = new byte[data.length + 5];
        out[0] = 'N';
        out[1] = 'O';
        out[2] = (byte) cmd;
        out[3] = (byte) data.length;
        for (int i = 0; i < data.length; i++) out[4 + i] = (byte) data[i];
        // The last byte starts at zero and the loop stops before it. For example, framed(0x25, 1)
        // ends with 25 01 01 and checksum 0x25 ^ 0x01 ^ 0x01 = 0x25.
        for (int i = 2; i < out.length - 1; i++) out[out.length - 1] ^= out[i];
        return out;
    }

    static byte[] withTrailer(int cmd, byte[] body) {
        // Layout: command, body, then power at 1 m, interval step and TX power step, plus three
        // zero bytes. The 20-byte body for 0x62 gives 27 bytes.
        byte[] out = Arrays.copyOf(new byte[]{(byte) cmd}, 1 + body.length + 6);
        System.arraycopy(body, 0, out, 1, body.length);
        out[out.length - 6] = (byte) -59; // power at 1 m
        out[out.length - 5] = 5;          // interval step
        out[out.length - 4] = 3;          // TX power step
        return out;
    }

    private byte[] answer(byte[] w) {
        commands.add(w);
        // The command byte is read at index 2 of the app's write, and the length at index 3, as in
        // framed.
        switch (w[2] & 0xff) {
            // Reports 0 when this beacon's password is empty and 1 otherwise.
            case 0x25: return framed(0x25, password.isEmpty() ? 0 : 1);
            case 0x10: return FRAMES;
            case 0x61: return withTrailer(0x61, Arrays.copyOf("MyBeacon".getBytes(), 28));
            case 0x62: return withTrailer(0x62, BeaconScanTest.hex("E2C56DB5DFFB48D2B060D0F5A71096E0 000A 0007"));
            case 0x63: return withTrailer(0x63, BeaconScanTest.hex("00112233445566778899 AABBCCDDEEFF"));
            // A zero-length 0x22 gets three raw bytes; any other length gets a status reply.
            case 0x22: return w[3] == 0 ? new byte[]{1, 0, 1} : framed(0x22, commandResult);
            case 0x24: return framed(0x24, commandResult);
            case 0x30: {
                // 56 bytes, zero where unset: battery at 1-2, MAC at 3-8, maker at 9, chip at 14,
                // then short strings at 26, 36 and 46.
                byte[] info = new byte[56];
                info[0] = 0x30;
                info[1] = (byte) 0xB8; // 3000 mV, low byte first
                info[2] = 0x0B;
                System.arraycopy(BeaconScanTest.hex("C0 00 00 00 00 01"), 0, info, 3, 6);
                System.arraycopy("ACME".getBytes(), 0, info, 9, 4);
                System.arraycopy("nRF52832".getBytes(), 0, info, 14, 8);
                System.arraycopy("B1".getBytes(), 0, info, 26, 2);
                System.arraycopy("2.3.0".getBytes(), 0, info, 36, 5);
                System.arraycopy("1.2".getBytes(), 0, info, 46, 3);
                return info;
            }
            case 0x60: return framed(0x60, 1);
            // Unknown commands are recorded but get no reply.
            default: return null;
        }
    }

    /** Runs the app's main looper in 10 ms steps, answering each new write, until done holds. */
    void serveUntil(BooleanSupplier done) {
        // At most 1500 steps of 10 ms, i.e. 15 s of looper time, before the final assert fails.
        for (int i = 0; i < 1500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            byte[] p = pwd.getValue();
            if (p != null && p != lastPassword) {
                lastPassword = p;
                // The whole FFE3 value must equal the password as UTF-8; any mismatch drops the
                // link, mimicking a beacon that rejects it.
                if (!password.equals(new String(p, StandardCharsets.UTF_8))) {
                    shadowOf(gatt).notifyDisconnection(gatt.getDevice().getAddress());
                }
            }
            byte[] w = tx.getValue();
            if (w != null && w != lastWrite) {
                lastWrite = w;
                byte[] reply = answer(w);
                if (reply != null) {
                    rx.setValue(reply);
                    // The reply goes straight to the app's registered callback, as a notification
                    // from the beacon would.
                    shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, rx);
                }
            }
        }
        assertTrue(done.getAsBoolean());
    }

    /** Serves until the activity starts another one, and returns the intent it started. */
    Intent serveUntilStarted(Activity from) {
        Intent[] next = new Intent[1];
        // getNextStartedActivity consumes the intent, so the first one is kept in next so that the
        // condition stays true for serveUntil's final check.
        serveUntil(() -> next[0] != null || (next[0] = shadowOf(from).getNextStartedActivity()) != null);
        return next[0];
    }
}
