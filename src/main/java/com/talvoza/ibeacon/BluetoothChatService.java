/*
 * Classic Bluetooth serial (SPP) link for comMainActivity: connects over an RFCOMM socket to the
 * serial port service, reads and writes on its own threads, and reports state changes, received
 * and sent bytes, the device name and errors to the handler under comMainActivity's codes.
 */
package com.talvoza.ibeacon;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

public class BluetoothChatService {
    static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    public static final int STATE_NONE = 0, STATE_LISTEN = 1, STATE_CONNECTING = 2, STATE_CONNECTED = 3;

    private final Handler handler;
    private int state = STATE_NONE;
    private BluetoothSocket socket;
    private OutputStream out;

    public BluetoothChatService(Context context, Handler handler) {
        this.handler = handler;
    }

    public synchronized int getState() {
        return state;
    }

    private synchronized void setState(int s) {
        state = s;
        handler.obtainMessage(comMainActivity.MESSAGE_STATE_CHANGE, s, -1).sendToTarget();
    }

    /** Ready for a connection: drops any link and waits in the listen state. */
    public synchronized void start() {
        close();
        setState(STATE_LISTEN);
    }

    public synchronized void connect(final BluetoothDevice device) {
        close();
        setState(STATE_CONNECTING);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    BluetoothSocket s = device.createRfcommSocketToServiceRecord(SPP_UUID);
                    s.connect();
                    connected(s, device);
                } catch (IOException e) {
                    fail("Unable to connect device");
                }
            }
        }).start();
    }

    private void connected(final BluetoothSocket s, BluetoothDevice device) throws IOException {
        final InputStream in = s.getInputStream();
        synchronized (this) {
            socket = s;
            out = s.getOutputStream();
        }
        Message msg = handler.obtainMessage(comMainActivity.MESSAGE_DEVICE_NAME);
        Bundle b = new Bundle();
        b.putString(comMainActivity.DEVICE_NAME, device.getName());
        msg.setData(b);
        handler.sendMessage(msg);
        setState(STATE_CONNECTED);
        byte[] buffer = new byte[1024];
        try {
            int n;
            while ((n = in.read(buffer)) >= 0) {
                if (n > 0) {
                    handler.obtainMessage(comMainActivity.MESSAGE_READ, n, -1, buffer.clone()).sendToTarget();
                }
            }
            throw new IOException("closed");
        } catch (IOException e) {
            if (socket == s) fail("Device connection was lost");
        }
    }

    public void write(byte[] data) {
        OutputStream o;
        synchronized (this) {
            if (state != STATE_CONNECTED) return;
            o = out;
        }
        try {
            o.write(data);
            handler.obtainMessage(comMainActivity.MESSAGE_WRITE, data.length, -1, data).sendToTarget();
        } catch (IOException e) {
            fail("Device connection was lost");
        }
    }

    public synchronized void stop() {
        close();
        setState(STATE_NONE);
    }

    private synchronized void fail(String text) {
        close();
        Message msg = handler.obtainMessage(comMainActivity.MESSAGE_TOAST);
        Bundle b = new Bundle();
        b.putString(comMainActivity.TOAST, text);
        msg.setData(b);
        handler.sendMessage(msg);
        setState(STATE_NONE);
    }

    private synchronized void close() {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
        socket = null;
        out = null;
    }
}
