package com.talvoza.ibeacon;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * Robolectric's GATT shadow reports a disconnect from inside disconnect() itself; Android reports
 * it later on the callback's thread, and not at all once close() has unregistered the callback.
 * This shadow does the same, so the app's disconnect-then-close sequence runs as on a phone.
 */
@Implements(BluetoothGatt.class)
public class AsyncDisconnectGatt extends ShadowBluetoothGatt {
    @RealObject private BluetoothGatt real;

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
}
