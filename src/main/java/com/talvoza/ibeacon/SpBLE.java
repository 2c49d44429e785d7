/*
 * Manages one Bluetooth LE GATT link to a UART-style peripheral: it connects, discovers services,
 * finds the data write, notify and second write characteristics, enables notifications and streams
 * outgoing bytes. Events reach the caller as Handler Messages, with the what code giving the kind:
 * 1 state, 2 received data, 3 sent data, 8 battery, 100 RSSI, 101 setup error, 103 notify enabled,
 * -1 gave up. GATT callbacks drive the state. A discovery watchdog timer retries discovery,
 * reconnects when no result has come and, after six ticks, closes the link. Outgoing data goes
 * through newWrite, which cuts it into queued chunks, then through timer-driven mwrite, which
 * sends one chunk at a time and waits for the write callback or a timeout.
 */
package com.talvoza.ibeacon;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.util.LinkedList;
import java.util.Queue;
import java.util.UUID;

/**
 * Connection state, context, handler and device identity are static, so every instance shares
 * them, and the last constructed instance's handler gets all messages.
 */
public class SpBLE {

    /**
     * Default UUIDs for the UART service and its write and notify characteristics. setUUID
     * replaces these three, and because they are static the change applies to every instance.
     */
    public static UUID UART_UUID = UUID.fromString("0000FFE0-0000-1000-8000-00805F9B34FB");
    public static UUID TX_UUID = UUID.fromString("0000FFE2-0000-1000-8000-00805F9B34FB");
    public static UUID RX_UUID = UUID.fromString("0000FFE1-0000-1000-8000-00805F9B34FB");

    /**
     * TX_UUID2 names the characteristic that writepwd uses. RX_UUID2 equals RX_UUID's default, so
     * initUUID accepts either name.
     */
    public static UUID TX_UUID2 = UUID.fromString("0000FFE3-0000-1000-8000-00805F9B34FB");
    public static UUID RX_UUID2 = UUID.fromString("0000FFE1-0000-1000-8000-00805F9B34FB");
    /**
     * These are the standard Battery Service and Battery Level characteristic, and their
     * notifications are sent on as message 8.
     */
    public static UUID Batserver_UUID = UUID.fromString("0000180F-0000-1000-8000-00805F9B34FB");
    public static UUID Batnotify_UUID = UUID.fromString("00002A19-0000-1000-8000-00805F9B34FB");
    /**
     * Client Characteristic Configuration descriptor; writing the enable-notification value to it
     * makes the peripheral send notifications.
     */
    public static UUID CLIENT_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final String ACTION_GATT_DISCONNECTING = "com.usr.bluetooth.le.ACTION_GATT_DISCONNECTING";

    /**
     * These values are stored in mConnectionState and sent as arg1 of message 1.
     */
    public static final int STATE_DISCONNECTED = 0;
    public static final int STATE_CONNECTING = 2;
    public static final int STATE_CONNECTED = 3;

    private static Context mContext = null;
    public static BluetoothAdapter mBluetoothAdapter;
    private static String mBluetoothDeviceAddress;
    private static String mBluetoothDeviceName;
    private static Handler mHandler = null;
    private BluetoothGatt gatt;

    private BluetoothAdapter adapter;
    private BluetoothDevice mdevice;
    /**
     * Counts onServicesDiscovered callbacks since the last connect(BluetoothDevice); the watchdog
     * treats zero as no reply at all.
     */
    int readSeviceCount = 0;
    /**
     * Main-looper handler, used only to delay the reconnect attempt.
     */
    Handler tHandler = new Handler(Looper.getMainLooper());
    int retryC = 0;

    Timer reqMTU = new Timer(200, new Runnable() {
        public void run() {
            if (mConnectionState != STATE_CONNECTED) {
                reqMTU.stop();

                return;
            }
            reqMTU.stop();
        }
    }
    );

    /**
     * Discovery watchdog, started at interval 1000 on connect and set to 500 by each discovery
     * callback. Each tick bumps retryCount, which counts 1 on the first tick. From the third tick
     * on, if no discovery result has come, it tears the link down and reconnects. Otherwise it
     * asks for discovery again.
     */
    Timer serivce = new Timer(500, new Runnable() {
        public void run() {
                if (retryCount++ < 6) {
                Log.e("BLE_Device ", "discoverServices -----------------------" + retryCount);
                if (gatt == null) {
                    serivce.stop();

                    return;
                }
                if (retryCount > 2 && readSeviceCount == 0) {
                    writeLine("discovering services find nothing ,re connect!");
                    reconnect();
                } else if (!gatt.discoverServices()) {
                    writeLine("Failed to start discovering services!");
                }
            } else {
                serivce.stop();
                mHandler.obtainMessage(-1, mConnectionState, 0).sendToTarget();
                disconnect();
            }

            }
    });

    /**
     * Written from GATT callbacks and read by isConnected before each queued write.
     */
    private static int mConnectionState = STATE_DISCONNECTED;
    /**
     * Tick count of the watchdog, reset only by connect(BluetoothDevice). While it is still zero,
     * onServicesDiscovered runs the full characteristic scan.
     */
    int retryCount = 0;

    /**
     * Characteristics found during discovery: tx carries data writes, passwordtx carries writepwd,
     * rx delivers notifications and batrx the battery level.
     */
    private BluetoothGattCharacteristic tx;
    private BluetoothGattCharacteristic passwordtx;
    private BluetoothGattCharacteristic rx;
    private BluetoothGattCharacteristic batrx;

    private BluetoothGattCallback callback = new BluetoothGattCallback() {

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);

            // The watchdog is armed before discovery starts, so a discovery request that never
            // answers is retried.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                writeLine("Connected!");

                mConnectionState = STATE_CONNECTED;
                mHandler.obtainMessage(1, mConnectionState, -1).sendToTarget();
                serivce.setInterval(1000);
                serivce.restart();

                if (!gatt.discoverServices()) {
                    writeLine("Failed to start discovering services!");
                } else {
                    writeLine("start discovering services!");
                }

                // Clears an in-flight flag left from an earlier link, so that mwrite is not
                // blocked.
                writing = false;

            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // A drop releases the GATT through disconnect, which also reports state 0 as
                // message 1.
                writeLine("Disconnected!");
                writing = false;
                disconnect();
            } else {
                writeLine("Connection state changed.  New state: " + newState);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            writeLine("Service discovery ");
            // Every result counts as a reply, whatever its status, and pushes the watchdog's next
            // tick to interval 500.
            readSeviceCount++;
            serivce.setInterval(500);
            serivce.restart();
            // The status is only logged, and the setup below runs whatever it is.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                writeLine("Service discovery completed!");
            } else {
                writeLine("Service discovery failed with status: " + status);
            }
            if (UART_UUID == null) {
                writeLine("uart UUID error");

                return;
            }

            writeLine("Service UUID = " + UART_UUID.toString());

            // On a discovery that comes before any watchdog tick, the full scan logs every
            // characteristic. The tx and rx it sets are replaced below when the UART service
            // exists.
            if (retryCount == 0) {
                initUUID();
            }

            // Without the UART service, characteristics come from the scan of all services. Fewer
            // than two matches, for example only tx found so the count is 1, sends message 101
            // with arg1 0 and stops.
            if (gatt.getService(UART_UUID) == null) {
                int count = initUUID();
                if (count < 2) {
                    writeLine("service error no more " + UART_UUID.toString());
                    mHandler.obtainMessage(101, 0, -1).sendToTarget();
                    return;
                }
            } else {
                tx = gatt.getService(UART_UUID).getCharacteristic(TX_UUID);
                rx = gatt.getService(UART_UUID).getCharacteristic(RX_UUID);
                passwordtx = gatt.getService(UART_UUID).getCharacteristic(TX_UUID2);
            }

            // Setup goes on only when a write characteristic exists; rx is then used for
            // notifications, and a missing rx ends the setup like a refused notification.
            if (tx != null) {
                tx.getProperties();

                // This only turns on local delivery of notifications; the descriptor write below
                // is what tells the peripheral to send them.
                if (rx == null || !gatt.setCharacteristicNotification(rx, true)) {
                    writeLine("Couldn't set notifications for RX characteristic!");

                    return;
                }

                if (rx.getDescriptor(CLIENT_UUID) != null) {
                    BluetoothGattDescriptor clientConfig = rx.getDescriptor(CLIENT_UUID);

                    clientConfig.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);

                    // A refused descriptor write sends message 101 with arg1 1 and leaves the
                    // watchdog running, so discovery will be retried.
                    if (!gatt.writeDescriptor(clientConfig)) {
                        writeLine("Couldn't write RX client descriptor value!");

                        mHandler.obtainMessage(101, 1, -1).sendToTarget();

                        return;
                    }

                    // Message 103 is sent as soon as the descriptor write has been queued, without
                    // waiting for it to complete.
                    mHandler.obtainMessage(103, 1, -1).sendToTarget();

                    if (gatt.getService(Batserver_UUID) != null) {
                        batrx = gatt.getService(Batserver_UUID).getCharacteristic(Batnotify_UUID);
                    } else {
                        batrx = null;
                    }

                    // The battery descriptor is written in onDescriptorWrite, once this write has
                    // completed: GATT takes one write at a time.
                    writeLine("characteristic init ok !");
                    // Stopping the watchdog marks setup as complete. Otherwise it is stopped only
                    // when it gives up or finds no GATT.
                    serivce.stop();
                } else {
                    writeLine("Couldn't get RX client descriptor!");

                    mHandler.obtainMessage(101, 1, -1).sendToTarget();
                }
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(gatt, descriptor, status);
            // Battery notifications are optional, and a failure here is only logged.
            if (batrx != null && rx != null && descriptor.getCharacteristic() == rx) {
                if (batrx.getDescriptor(CLIENT_UUID) != null) {
                    BluetoothGattDescriptor batclientConfig = batrx.getDescriptor(CLIENT_UUID);
                    batclientConfig.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    if (!gatt.writeDescriptor(batclientConfig)) {
                        writeLine("Couldn't write bat client descriptor value!");
                    } else {
                        writeLine("Notify Battery ok !");
                    }
                }
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

            // Only a successful write frees mwrite for the next chunk and cancels the timeout.
            // Other statuses leave writing set until writeTimeOut clears it.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                writing = false;
                writeTimeOut.stop();
            }
            else if (status == 0x101){
                //257写入失败
                Log.e("onCharacteristicWrite", "写入失败");
            }
        }

        @Override
        public void onConnectionUpdated(BluetoothGatt gatt, int interval, int latency, int timeout, int status) {

        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            super.onMtuChanged(gatt, mtu, status);

            if (status == BluetoothGatt.GATT_SUCCESS) {
                // A successful MTU change becomes the chunk size that newWrite uses.
                mMTU = mtu;
            }
            writeLine(status + " onMtuChanged " + mtu);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic mRcharacteristic) {
            super.onCharacteristicChanged(gatt, mRcharacteristic);
            // Battery-level notifications go out as message 8, all others as message 2. In both,
            // arg1 is the byte count and obj holds the bytes.
            byte[] data = mRcharacteristic.getValue();
            writeLine(mRcharacteristic.getUuid().toString() + "  RX: " + DataCovert.getHexString(data, 0, data.length));
            if (mRcharacteristic.getUuid().equals(Batnotify_UUID)) {
                mHandler.obtainMessage(8, data.length, -1, data).sendToTarget();
            } else {
                mHandler.obtainMessage(2, data.length, -1, data).sendToTarget();
            }
        }
        
        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            super.onReadRemoteRssi(gatt, rssi, status);
            // The RSSI rides in arg1 of message 100; getRSSI only starts this read.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                mHandler.obtainMessage(100, rssi, -1).sendToTarget();
            }
        }
    };

    /**
     * Once newWrite restarts it, each tick tries to send the next queued chunk. mwrite stops it
     * when the queue is empty.
     */
    Timer writeTime = new Timer(30, new Runnable() {
        public void run() {
            mwrite();

            }
    });

    /**
     * One-shot guard, restarted after each accepted queued write. If no successful write callback
     * stops it first, it clears writing so that the queue can move on.
     */
    Timer writeTimeOut = new Timer(120, new Runnable() {
        public void run() {
            writeTimeOut.stop();
            if (writing) {
                writeLine("ble Write Time out !!!!");
                writing = false;
            }

            }
    });

    /**
     * Set while a queued chunk is in flight. mwrite sends nothing more until a write callback, the
     * timeout, a new connection or disconnect clears it.
     */
    boolean writing = false;

    /**
     * Guards only the queue's add and remove; isEmpty, peek and clear run outside it.
     */
    Object lock = new Object();
    /**
     * Chunk size for newWrite. It is 20 until onMtuChanged reports a success.
     */
    int mMTU = 20;
    private Queue<byte[]> writerDataQueue = null;

    /**
     * Stores the context and handler in static fields, so a later instance redirects the messages
     * of every instance.
     */
    public SpBLE(Context c, Handler handle) {
        mContext = c;
        mHandler = handle;

        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        writerDataQueue = new LinkedList<byte[]>();

    }

    /**
     * Takes effect only for a discovery that runs after the call. TX_UUID2 and RX_UUID2 stay as
     * they are.
     */
    public void setUUID(UUID service, UUID txc, UUID rxc) {
        UART_UUID = service;
        TX_UUID = txc;
        RX_UUID = rxc;
    }

    public int getState() {
        return (mConnectionState);
    }

    /**
     * Opens a GATT link without the counter reset, the state message or the saved device that
     * connect(BluetoothDevice) provides, so reconnect does not act for this link.
     */
    public void ConnectDevice(BluetoothDevice in) {
        gatt = in.connectGatt(mContext, false, callback);
    }

    /**
     * Resolves the address through the default adapter, and a null adapter or address does
     * nothing. Like ConnectDevice, it resets no counters and does not save the device for
     * reconnect.
     */
    public void connect(String mdevicesMac, String mdeviceName, Context c) {
        mContext = c;

        if ((mBluetoothAdapter != null) && (mdevicesMac != null)) {

            final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(mdevicesMac);

            if (device == null) {
                return;
            }

            mBluetoothDeviceAddress = mdevicesMac;
            mBluetoothDeviceName = mdeviceName;
            gatt = device.connectGatt(mContext, false, callback);
        }
    }
    /**
     * Main connect path: it resets the discovery counters, reports state 2 through message 1 and
     * saves the device so that the watchdog can reconnect to it.
     */
    public void connect(BluetoothDevice mdev, Context c) {
        mContext = c;

        if (mdev == null) {
            return;
        }
        readSeviceCount = 0;
        mConnectionState = STATE_CONNECTING;
        mHandler.obtainMessage(1, mConnectionState, -1).sendToTarget();
        mBluetoothDeviceAddress = mdev.getAddress();
        mBluetoothDeviceName = mdev.getName();
        retryCount = 0;
        mdevice = mdev;
        writeLine("connect -> " + mdev.getAddress());
        retryC = 0;
        // A link still open or pending from an earlier connect is released first.
        if (gatt != null) gatt.close();
        gatt = mdev.connectGatt(mContext, false, callback);
        writing = false;
    }

    /**
     * Closes the current GATT and reopens the saved device 100 ms later on the main looper.
     * retryCount is kept, so the watchdog's six-tick limit still counts from the first connect.
     */
    private void reconnect() {
        if (mdevice == null) {
            return;
        }

        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
            gatt = null;
            writing = false;
            mConnectionState = STATE_DISCONNECTED;
            writeLine("re disconnect");
        }

        tHandler.postDelayed(new Runnable() {
            public void run() {
                gatt = mdevice.connectGatt(mContext, false, callback);
            }
        }, 100);
    }

    public static String getmBluetoothDeviceAddress() {
        return mBluetoothDeviceAddress;
    }

    public static String getmBluetoothDeviceName() {
        return mBluetoothDeviceName;
    }

    public int getConnectionState() {
        return mConnectionState;
    }

    /**
     * Starts an asynchronous RSSI read whose result arrives as message 100. The return value is
     * always 0.
     */
    public int getRSSI() {
        if (gatt == null) {
            return 0;
        }

        gatt.readRemoteRssi();

        return 0;
    }

    /**
     * Walks every characteristic of every service and logs each one. It counts a writable
     * characteristic matching TX_UUID or TX_UUID2, and a notifying or indicating one matching
     * either RX UUID. A full set gives 3. passwordtx is filled only while it is null, and this
     * method does not reset it.
     */
    private int initUUID() {
        tx = null;
        rx = null;
        String tmp = "";
        int count = 0;

        for (int i = 0; i < gatt.getServices().size(); i++) {
            writeLine("+" + gatt.getServices().get(i).getUuid().toString());

            for (int x = 0; x < gatt.getServices().get(i).getCharacteristics().size(); x++) {
                BluetoothGattCharacteristic rw = gatt.getServices().get(i).getCharacteristics().get(x);
                String puid = "" + rw.getUuid().toString();
                // UUID.toString gives lowercase hex, so the text is lowered to match the UUIDs it
                // is compared with.
                puid = puid.toLowerCase();
                int charaProp = rw.getProperties();
                if (((charaProp & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) > 0) ||
                        ((charaProp & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0)) {

                    if ((puid.equals(TX_UUID.toString())) && (tx == null)) {
                        writeLine("Find Tx " + puid);
                        tx = rw;
                        count++;
                    }
                    if ((puid.equals(TX_UUID2.toString())) && (passwordtx == null)) {
                        writeLine("Find pwd Tx " + puid);
                        passwordtx = rw;
                        count++;
                    }
                    tmp = " write";
                }

                if (((charaProp & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) ||
                        ((charaProp & BluetoothGattCharacteristic.PROPERTY_INDICATE) > 0)) {
                    if ((puid.equals(RX_UUID.toString())) || (puid.equals(RX_UUID2.toString()))) {
                        if (rx == null) {
                            writeLine("Find Rx " + puid);
                            rx = rw;
                            count++;
                        }
                    }
                    tmp = " NOTIFY";
                }
                writeLine("-" + puid + tmp);
            }
        }

        return (count);
    }

    public boolean isConnected() {
        return mConnectionState == STATE_CONNECTED;
    }

    private void writeLine(String text) {
        Log.e("BLE", text);
    }

    /**
     * Bypasses the queue and the writing flag. A true result only means Android accepted the
     * request, and the bytes are echoed as message 3. Without tx or an open GATT it returns false.
     */
    public boolean write(final byte[] data) {
        if (tx == null || gatt == null) {
            return false;
        }
        tx.setValue(data);
        if (gatt.writeCharacteristic(tx)) {
            mHandler.obtainMessage(3, data.length, -1, data).sendToTarget();
            return true;
        }
        else {
            writeLine(tx.getUuid().toString() + "  Couldn't write TX characteristic! " + DataCovert.getHexString(data, 0, data.length));
            return false;
        }

    }

    /**
     * Sends the text as UTF-8 to the second write characteristic and echoes it as message 3 on
     * success. Nothing is sent if that characteristic was not found or no GATT is open.
     */
    public void  writepwd(final String pwd){
        byte[] data = pwd.getBytes(StandardCharsets.UTF_8);
        if (passwordtx == null || gatt == null) {
            return;
        }
        writeLine(passwordtx.getUuid().toString() + " write pwd");
        passwordtx.setValue(data);
        if (gatt.writeCharacteristic(passwordtx)) {
            mHandler.obtainMessage(3, data.length, -1, data).sendToTarget();
        }
        else {
            writeLine(passwordtx.getUuid().toString() + " Couldn't write TX characteristic!");
        }
    }

    /**
     * Sends the head of the queue only when connected, with a tx and no write in flight. The chunk
     * leaves the queue only after writeCharacteristic accepts it.
     */
    public void mwrite()
    {
        if (tx == null) {
            return;
        }
        if (isConnected() == false) {
            return;
        }
        if (writerDataQueue.isEmpty() == true) {
            writeLine("tx finish");
            writeTime.stop();
            return;
        }
        if (writing) {
            return;
        }

        byte[] chunk = writerDataQueue.peek();
        tx.setValue(chunk);
        if (gatt.writeCharacteristic(tx)) {
            writing = true;
            writeTimeOut.restart();
            mHandler.obtainMessage(3, chunk.length, -1, chunk).sendToTarget();

            synchronized (lock) {
                writerDataQueue.remove();
            }

        } else {
            if (!mWriteTaskTimer.getIsTicking()) {
                mWriteTaskTimer.setInterval(100);
                mWriteTaskTimer.restart();
            }
            writeLine("Couldn't write TX characteristic!");
        }
    }

    /**
     * Cuts value into chunks of at most mMTU bytes, queues them in order and restarts the send
     * timer. With mMTU 20, a 45-byte value becomes chunks of 20, 20 and 5. The value is dropped
     * when not connected or when there is no tx.
     */
    public void newWrite(final byte[] value) {
        if (tx == null) {
            return;
        }
        if (isConnected() == false) {
            return;
        }

        if (value.length > mMTU) {
            int offset = 0, count = 0;
            byte[] chunk = null;

            while (offset < value.length) {
                if ((value.length - offset) >= mMTU) {
                    chunk = new byte[mMTU];
                    for (int x = 0; x < mMTU; x++) {
                        chunk[x] = value[offset++];
                    }
                } else {
                    chunk = new byte[value.length - offset];
                    for (int x = 0; x < chunk.length; x++) {
                        chunk[x] = value[offset++];
                    }
                }

                synchronized (lock) {
                    writerDataQueue.add(chunk);
                    count++;
                }
            }

            writeLine("TX pack = " + count);
        } else {
            // A value that fits is queued as the caller's own array, so changing it before it is
            // sent changes what is sent.
            writeLine("TX 1 pack");
            synchronized (lock) {
                writerDataQueue.add(value);
            }
        }

        writeTime.restart();
    }

    /**
     * Drops all unsent chunks; a chunk already in flight goes on.
     */
    public void clearBuf() {
        if ((writerDataQueue != null) && (writerDataQueue.isEmpty() == false)) {
             writerDataQueue.clear();
             writeLine("clearBuf");
        }
    }

    /**
     * Closes and forgets the GATT and the tx and rx handles, then reports state 0 as message 1.
     * With no open GATT it does nothing, not even send the message. passwordtx and batrx are kept.
     */
    public void disconnect() {
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
            gatt = null;
            tx = null;
            rx = null;
            writing = false;
            mConnectionState = STATE_DISCONNECTED;
            mHandler.obtainMessage(1, mConnectionState, -1).sendToTarget();
            writeLine("disconnect");
        }
    }

    /**
     * One-shot retry after a refused write: it stops itself and calls mwrite once.
     */
    private Timer mWriteTaskTimer = new Timer(50, new Runnable() {
        @Override
        public void run() {
            mWriteTaskTimer.stop();
            mwrite();
        }
    }
    );
}
