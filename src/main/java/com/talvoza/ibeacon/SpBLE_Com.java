/*
 * Wraps one Android BLE GATT connection to a UART-style service. It finds the TX and RX
 * characteristics, turns on RX notifications and relays events to the caller's Handler as
 * messages: what 1 means is connection state in arg1, 2 is received bytes, 3 is bytes handed to
 * the stack, 100 is RSSI, 101 is a setup failure and 103 is a notification-descriptor write
 * started. Outgoing data goes through newWrite. newWrite splits it into MTU-sized chunks on a
 * queue, and mwrite sends one chunk at a time. Each chunk waits for onCharacteristicWrite or a 500
 * ms timeout before the next is sent.
 */
package com.talvoza.ibeacon;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.util.LinkedList;
import java.util.Queue;
import java.util.UUID;

public class SpBLE_Com {
    /**
     * Static, so the Handler, Context and connection state belong to the class. A second instance
     * replaces the first one's Handler and shares its state.
     */
    private static Handler mHandler = null;
    private static Context mContext = null;
    public static BluetoothAdapter mBluetoothAdapter = null;
    private BluetoothGatt gatt = null;
    private BluetoothGattCharacteristic tx = null;
    private BluetoothGattCharacteristic rx = null;

    private static String mBluetoothDeviceAddress;
    private static String mBluetoothDeviceName;
    private static final String ACTION_GATT_DISCONNECTING = "com.usr.bluetooth.le.ACTION_GATT_DISCONNECTING";
    /**
     * These UUIDs are static and setUUID can replace them. onServicesDiscovered reads them when
     * discovery finishes, so they must be set before that point.
     */
    public static UUID UART_UUID = UUID.fromString("6E400001-B5A3-F393-E0A9-E50E24DCCA9E");
    public static UUID TX_UUID = UUID.fromString("6E400002-B5A3-F393-E0A9-E50E24DCCA9E");
    public static UUID RX_UUID = UUID.fromString("6E400003-B5A3-F393-E0A9-E50E24DCCA9E");
    /**
     * This is the standard Client Characteristic Configuration descriptor. Writing
     * ENABLE_NOTIFICATION_VALUE to it on RX makes the peer send notifications.
     */
    public static UUID CLIENT_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * These values are sent as arg1 of message 1. No code here ever assigns STATE_CONNECTING's
     * neighbour value 1.
     */
    public static final int STATE_DISCONNECTED = 0;
    public static final int STATE_CONNECTED = 3;
    public static final int STATE_CONNECTING = 2;
    private static int mConnectionState = STATE_DISCONNECTED;

    public SpBLE_Com(Context ct, Handler hd) {
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        mContext = ct;
        mHandler = hd;
        writerDataQueue = new LinkedList<>();
    }

    /**
     * This affects every instance because the fields are static. It only takes effect at the next
     * service discovery.
     */
    public void setUUID(UUID uart, UUID tx, UUID rx) {
        UART_UUID = uart;
        TX_UUID = tx;
        RX_UUID = rx;
    }

    private BluetoothAdapter adapter;

    /**
     * Unlike connect(BluetoothDevice, Context), this does not reset the MTU and write state or
     * post a state message.
     */
    public void ConnectDevice(BluetoothDevice device) {
        gatt = device.connectGatt(mContext, false, callback);
    }

    int retryC = 0;
    /**
     * Each tick checks the MTU. While connected and no MTU change has been confirmed, it lowers
     * the request by 2 and asks again, for example 512, 510, 508, down to a floor of 20. It stops
     * once mtusetOK is set or the link drops.
     */
    Timer reqMTU = new Timer(200, new Runnable() {
        @Override
        public void run() {
            if (mConnectionState != STATE_CONNECTED) {
                reqMTU.stop();
                return;
            }
            if ((!mtusetOK && (setMtu > 20))) {
                setMtu -= 2;
                if (setMtu < 20)
                    setMtu = 20;
                gatt.requestMtu(setMtu);
                writeLine("Try " + (retryC) + " requestMtu = " + setMtu);
            } else
                reqMTU.stop();
        }
    });

    /**
     * Resolves the device from the MAC through the adapter and remembers its address and name.
     * Nothing happens if the adapter or MAC is null. It does not reset the MTU or write state.
     */
    public void connect(String mac, String name, Context ct) {
        mContext = ct;
        BluetoothDevice device = null;
        if (mBluetoothAdapter == null || mac == null)
            return;
        device = mBluetoothAdapter.getRemoteDevice(mac);
        if (device == null)
            return;
        mBluetoothDeviceAddress = mac;
        mBluetoothDeviceName = name;
        gatt = device.connectGatt(mContext, false, callback);
    }

    int retryCount = 0;
    /**
     * This is the MTU size to request. connect(BluetoothDevice, Context) resets it to 512.
     */
    int setMtu = 514;
    /**
     * This is the payload size per chunk used by newWrite. It starts at 20 and is raised only by a
     * successful onMtuChanged.
     */
    int mMTU = 20;
    boolean mtusetOK = false;

    /**
     * Resets retry counters, the MTU and the write flag before connectGatt, so a reconnect starts
     * from default chunk size and a clear write gate. The result arrives later in
     * callback.onConnectionStateChange.
     */
    public void connect(BluetoothDevice device, Context ct) {
        mContext = ct;
        if (device == null)
            return;
        mConnectionState = STATE_CONNECTING;
        // Sends message 1 with arg1 = STATE_CONNECTING (2), so the UI can show progress before the
        // link is up.
        mHandler.obtainMessage(1, mConnectionState, -1).sendToTarget();
        mBluetoothDeviceAddress = device.getAddress();
        mBluetoothDeviceName = device.getName();
        retryCount = 0;
        writeLine("connect -> " + device.getAddress());
        setMtu = 512;
        mMTU = 20;
        mtusetOK = false;
        retryC = 0;
        // A link still open or pending from an earlier connect is released first.
        if (gatt != null) gatt.close();
        gatt = device.connectGatt(mContext, false, callback);
        writing = false;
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
     * The stack calls these methods on its own thread. Every result is passed to the UI side
     * through mHandler messages, not returned.
     */
    private BluetoothGattCallback callback = new BluetoothGattCallback() {
        @Override
        public void onConnectionUpdated(BluetoothGatt gatt, int interval, int latency, int timeout, int status) {
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                writeLine("Connected!");
                mConnectionState = STATE_CONNECTED;
                mHandler.obtainMessage(1, mConnectionState, -1).sendToTarget();
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                    }
                }, 200);
                if (!gatt.discoverServices()) {
                    writeLine("Failed to start discovering services!");
                } else {
                    writeLine("start discovering services!");
                }
                // Clears the write gate so a queued chunk is not blocked by a flag left over from
                // the previous link.
                writing = false;
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                writeLine("Disconnected!");
                mConnectionState = STATE_DISCONNECTED;
                mHandler.obtainMessage(1, mConnectionState, -1).sendToTarget();
                writing = false;
                // The connection was already lost. This closes the GATT object, drops tx/rx and
                // sends message 1 a second time with STATE_DISCONNECTED.
                disconnect();
            } else {
                writeLine("Connection state changed.  New state: " + newState);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            writeLine("Service discovery ");
            if (status == BluetoothGatt.GATT_SUCCESS) {
                writeLine("Service discovery completed!");
            } else {
                writeLine("Service discovery failed with status: " + status);
            }
            if (UART_UUID == null) {
                writeLine("uart UUID error");
                return;
            } else {
                writeLine(UART_UUID.toString());
            }
            // With an empty service list, the service list is printed after 50 ms and message 101
            // is sent with arg2 = 3. Discovery is not retried here.
            if (gatt.getServices().size() == 0) {
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        printfUUID(gatt);
                    }
                }, 50);
                mHandler.obtainMessage(101, 0, 3).sendToTarget();
                return;
            }
            printfUUID(gatt);
            // If the UART service is missing, message 101 is sent with arg2 = 0 and discovery is
            // repeated up to 10 times. retryCount is reset only by connect(BluetoothDevice,
            // Context).
            if (gatt.getService(UART_UUID) == null) {
                writeLine("service error");
                mHandler.obtainMessage(101, 0, 0).sendToTarget();
                if (retryCount++ < 10) {
                    if (!gatt.discoverServices()) {
                        writeLine("Failed to start discovering services!");
                    }
                }
                return;
            }
            // tx receives outgoing chunks and rx is the notifying characteristic. mwrite, newWrite
            // and Write do nothing until tx is set here.
            tx = gatt.getService(UART_UUID).getCharacteristic(TX_UUID);
            rx = gatt.getService(UART_UUID).getCharacteristic(RX_UUID);
            if (tx != null) {
                int properties = tx.getProperties();
            }
            if (rx == null || !gatt.setCharacteristicNotification(rx, true)) {
                writeLine("Couldn't set notifications for RX characteristic!");
            }
            // Enabling notifications needs both setCharacteristicNotification locally and the CCCD
            // write on the peer. The outcomes are reported as 103 for started, 101/1/1 for a write
            // refusal and 101/1/2 for a missing descriptor or a missing rx.
            if (rx != null && rx.getDescriptor(CLIENT_UUID) != null) {
                BluetoothGattDescriptor desc = rx.getDescriptor(CLIENT_UUID);
                desc.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                if (!gatt.writeDescriptor(desc)) {
                    writeLine("Couldn't write RX client descriptor value!");
                    mHandler.obtainMessage(101, 1, 1).sendToTarget();
                } else {
                    mHandler.obtainMessage(103, 1, -1).sendToTarget();
                }
            } else {
                writeLine("Couldn't get RX client descriptor!");
                mHandler.obtainMessage(101, 1, 2).sendToTarget();
            }
            writeLine("characteristic init ok !");
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            super.onMtuChanged(gatt, mtu, status);
            writeLine("onMtuChanged");
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // Subtracts the 3-byte ATT header to get the usable payload, for example mtu 247
                // gives chunks of 244. Any mtu of 20 or less is clamped to 20.
                mMTU = mtu - 3;
                if (mtu <= 20)
                    mMTU = 20;
                writeLine("MTU change success = " + mtu);
                mtusetOK = true;
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            byte[] data = characteristic.getValue();
            // Sends message 2 with the byte count in arg1 and the array itself in obj.
            mHandler.obtainMessage(2, data.length, -1, data).sendToTarget();
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            super.onReadRemoteRssi(gatt, rssi, status);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                mHandler.obtainMessage(100, rssi, -1).sendToTarget();
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            writeLine("onCharacteristicWrite " + characteristic.getValue().length + "bytes");
            // A confirmed write opens the gate, cancels the timeout and sends the next queued
            // chunk. This is what chains a multi-chunk send.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                writing = false;
                writeTimeOut.stop();
                mwrite();
            } else if (status == 257) {
                Log.e("onCharacteristicWrite", "写入失败");
            }
        }
    };

    /**
     * Always returns 0. The real value comes later as message 100 with the RSSI in arg1, and only
     * when the read succeeds.
     */
    public int getRSSI() {
        if (gatt == null)
            return 0;
        gatt.readRemoteRssi();
        return 0;
    }

    /**
     * Logs each service UUID and, under it, each characteristic UUID in lower case. It always
     * returns 0.
     */
    private int printfUUID(BluetoothGatt gatt) {
        writeLine("get service  " + gatt.getServices().size());
        for (int loop = 0; loop < gatt.getServices().size(); loop++) {
            writeLine("+" + (gatt.getServices().get(loop).getUuid().toString()));
            for (int iii = 0; iii < gatt.getServices().get(loop).getCharacteristics().size(); iii++) {
                BluetoothGattCharacteristic gatc = gatt.getServices().get(loop).getCharacteristics().get(iii);
                String itmstr = "" + gatc.getUuid().toString();
                itmstr = itmstr.toLowerCase();
                int properties = gatc.getProperties();
                writeLine("-" + itmstr);
            }
        }
        return 0;
    }

    public boolean isConnected() {
        return mConnectionState == STATE_CONNECTED;
    }

    private void writeLine(String text) {
        Log.e("BLE", text);
    }

    //直接发送,无队列
    public void Write(byte[] data) {
        // Does not touch the queue or the writing flag. Message 3 is sent only when the stack
        // accepts the write.
        if (tx == null)
            return;
        tx.setValue(data);
        if (gatt.writeCharacteristic(tx)) {
            mHandler.obtainMessage(3, data.length, -1, data).sendToTarget();
        } else {
            writeLine("Couldn't write TX characteristic!");
        }
    }

    /**
     * This is the gate that keeps only one queued chunk outstanding. It is set when a chunk is
     * accepted and cleared by a write confirmation, the timeout or a connection change. The stack's
     * thread and the app's share it and the queue, so mwrite and newWrite are synchronized.
     */
    volatile boolean writing = false;
    /**
     * Runs once 500 ms after a chunk is sent, clears a gate whose confirmation never came and
     * sends the next queued chunk.
     */
    Timer writeTimeOut = new Timer(500, new Runnable() {
        @Override
        public void run() {
            writeTimeOut.stop();
            if (writing) {
                writing = false;
                mwrite();
            }
        }
    });

    /**
     * Sends at most one chunk per call. It does nothing without tx, a connection, queued data or
     * an open gate.
     */
    public synchronized void mwrite() {
        if (tx == null)
            return;
        if (!isConnected())
            return;
        if (writerDataQueue.isEmpty())
            return;
        if (writing)
            return;
        // Uses peek, not poll, so a chunk the stack refuses stays at the head and is retried
        // unchanged. It is removed only after acceptance.
        byte[] data = writerDataQueue.peek();
        tx.setValue(data);
        if (gatt.writeCharacteristic(tx)) {
            writing = true;
            writeTimeOut.restart();
            mHandler.obtainMessage(3, data.length, -1, data).sendToTarget();
            writerDataQueue.remove();
        } else {
            // On refusal, mWriteTaskTimer is scheduled at 100 ms unless it is already pending, so
            // repeated failures do not stack retries.
            Timer temp = mWriteTaskTimer;
            if (!temp.getIsTicking()) {
                temp.setInterval(100);
                temp.restart();
            }
            writeLine("Couldn't write TX characteristic!");
        }
    }

    private Queue<byte[]> writerDataQueue = null;
    /**
     * A one-shot retry: the timer stops itself and then calls mwrite again.
     */
    private Timer mWriteTaskTimer = new Timer(10, new Runnable() {
        @Override
        public void run() {
            mWriteTaskTimer.stop();
            mwrite();
        }
    });

    /**
     * Drops data silently when tx is missing or the link is down. Otherwise the data is queued in
     * chunks and the first one is sent at once.
     */
    public synchronized void newWrite(byte[] data) {
        if (tx == null)
            return;
        if (!isConnected())
            return;
        // Splits the data into mMTU-sized pieces with any remainder last. For example, 50 bytes
        // with mMTU 20 become chunks of 20, 20 and 10, and the log shows "TX pack = 3".
        if (data.length > mMTU) {
            byte[] temp;
            int sum = 0;
            int packcount = 0;
            int index = 0;
            while (sum < data.length) {
                if (data.length - sum >= mMTU) {
                    temp = new byte[mMTU];
                    for (int i = 0; i < mMTU; i++) {
                        temp[i] = data[index];
                        index++;
                    }
                    sum += mMTU;
                } else {
                    temp = new byte[data.length - sum];
                    for (int i = 0, iMax = temp.length; i < iMax; i++) {
                        temp[i] = data[index];
                        index++;
                    }
                    sum += temp.length;
                }
                writerDataQueue.add(temp);
                packcount++;
            }
            writeLine("TX pack = " + packcount);
        } else {
            writeLine("TX 1 pack");
            writerDataQueue.add(data);
        }
        mwrite();
    }

    /**
     * This is a no-op when gatt is already null. That makes the second call, from the disconnect
     * callback after a manual disconnect, harmless. Queued chunks stay in writerDataQueue.
     */
    public void disconnect() {
        if (gatt == null)
            return;
        gatt.disconnect();
        gatt.close();
        gatt = null;
        tx = null;
        rx = null;
        mConnectionState = STATE_DISCONNECTED;
        mHandler.obtainMessage(1, mConnectionState, -1).sendToTarget();
    }
}
