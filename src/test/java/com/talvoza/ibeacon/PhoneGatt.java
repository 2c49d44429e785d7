package com.talvoza.ibeacon;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattDescriptor;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.ArrayList;
import java.util.List;

/**
 * Robolectric's GATT shadow reports a disconnect from inside disconnect() itself, and a descriptor
 * write from inside writeDescriptor(). Android reports both later on the callback's thread: a
 * disconnect not at all once close() has unregistered the callback, and it refuses a second
 * descriptor write while one is pending. This shadow does the same, so the app's sequences run
 * as on a phone; writtenDescriptors lists the descriptor writes it accepted.
 */
@Implements(BluetoothGatt.class)
public class PhoneGatt extends ShadowBluetoothGatt {
    @RealObject private BluetoothGatt real;
    final List<BluetoothGattDescriptor> writtenDescriptors = new ArrayList<>();
    private boolean descriptorPending;

    @Implementation
    @Override
    protected void disconnect() {
        BluetoothGattCallback callback = getGattCallback();
        boolean wasConnected = isConnected();
        setGattCallback(null);
        super.disconnect();
        setGattCallback(callback);
        if (wasConnected && callback != null) {
            new Handler(Looper.getMainLooper()).post(() -> {
                if (!isClosed()) callback.onConnectionStateChange(real, 0, 0);
            });
        }
    }

    @Implementation
    @Override
    protected boolean writeDescriptor(BluetoothGattDescriptor descriptor) {
        if (descriptorPending) return false;
        descriptorPending = true;
        writtenDescriptors.add(descriptor);
        new Handler(Looper.getMainLooper()).post(() -> {
            descriptorPending = false;
            if (!isClosed()) getGattCallback().onDescriptorWrite(real, descriptor, BluetoothGatt.GATT_SUCCESS);
        });
        return true;
    }
}
