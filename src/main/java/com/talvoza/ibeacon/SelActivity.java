/*
 * Serves as a launcher screen that requests Bluetooth and location permissions at creation, asks
 * for Bluetooth to be enabled on every resume, and opens other screens from buttons. The two scan
 * buttons set connectBLE, request the camera and start qrscand. The scanned text comes back
 * through onActivityResult and goto_comdebug turns it into a colon-separated address in
 * qc_DeviceMac. For SPP, comMainActivity opens at once with that remote device. For BLE, a
 * 10-second LE scan runs, and the first result whose address equals qc_DeviceMac goes to
 * checkGO_BLE, which stops the scan and opens comMainActivity with the stored UUIDs.
 */
package com.talvoza.ibeacon;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.permissionx.guolindev.PermissionX;
import com.permissionx.guolindev.callback.ExplainReasonCallback;
import com.permissionx.guolindev.callback.ForwardToSettingsCallback;
import com.permissionx.guolindev.callback.RequestCallback;
import com.permissionx.guolindev.request.ExplainScope;
import com.permissionx.guolindev.request.ForwardScope;

import java.util.ArrayList;
import java.util.List;

public class SelActivity extends AppCompatActivity {

    TextView text1;
    int Count = 3;
    private Button mSendButton;
    EditText input;
    /**
     * Chooses the branch in goto_comdebug: true waits for an LE scan match, false opens the SPP
     * connection directly. It is set by scandble or scandspp before the QR scan starts.
     */
    boolean connectBLE = false;

    /**
     * Written only by is_MACRight when validation succeeds, for example "A1:B2:C3:D4:E5:F6". The
     * scan callback and checkGO_BLE compare device addresses to it by exact string equality, so
     * letter case matters.
     */
    String qc_DeviceMac = "";

    /**
     * Default values, replaced in checkGO_BLE by Read_LastUUID. Indices 0, 1 and 2 feed the
     * EXTRAS_UART, EXTRAS_RXI and EXTRAS_TXO extras in that order.
     */
    String[] bleUUID = new String[]{"0000FFE0-0000-1000-8000-00805F9B34FB", "0000FFE1-0000-1000-8000-00805F9B34FB", "0000FFE1-0000-1000-8000-00805F9B34FB"};
    private Toast toast = null;

    String TAG = "SelAct";

    private BluetoothAdapter mBluetoothAdapter;

    /**
     * Assigned in onCreate before checkPermission runs, because the permission checks and
     * Read_LastUUID use it as their Context.
     */
    static Context mcontext;
    private BluetoothAdapter mBtAdapter;


    String[] permissions = new String[]{
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.BLUETOOTH_ADMIN
    };
    /**
     * Filled by checkPermission and read by updatePermission, so both count denials over the same
     * set.
     */
    List<String> mPermissionList = new ArrayList<>();
    boolean mPermissionOK = false;

    /**
     * Gates ScanLeDevice(true): when false, no scan or timeout is started.
     */
    boolean isScandBLE = true;       //扫描BLE模块

    //10s
    private static final long SCAN_PERIOD = 1000 * 10;
    private static final int PERMISSION_REQUEST = 10;
    private static final int REQUEST_ENABLE_BT = 1;

    private Handler mHandler;
    boolean mScanning = false;


    /**
     * Timeout for the BLE path. If no matching device has launched the connection screen within
     * SCAN_PERIOD, it stops the scan and shows the not-found text followed by the target address.
     * ScanLeDevice removes any pending copy first, so a successful match cancels it.
     */
    Runnable mStopLeScan = new Runnable() {
        @Override
        public void run() {

            ScanLeDevice(false);
            showTextToast(getResources().getString(R.string.nofindble)+"\n"+qc_DeviceMac);
        }
    };



    /**
     * Remote device built from the scanned address; only the SPP branch passes it on, and onResume
     * clears it.
     */
    BluetoothDevice Tdevice;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_select);

        final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();


        mcontext = this;

        mHandler = new Handler();

        // Runs after mcontext is set, since the denial count inside uses it.
        checkPermission();

    }

    /**
     * Opens the device list with Mode 0 under request code 2, which onActivityResult has no case
     * for.
     */
    public void gotocomm(View v) {
        Intent intent = new Intent();
        intent.setClass(this, DeviceListActivity.class);
        intent.putExtra("Mode", 0);
        startActivityForResult(intent, 2);

    }


    public void scandble(View v) {
        connectBLE = true;
        checkCamera();

    }

    public void scandspp(View v) {
        connectBLE = false;
        checkCamera();

    }


    /**
     * Requests the camera through PermissionX, showing a reason dialog on denial and a settings
     * dialog on permanent denial. Only when everything is granted does it start qrscand with
     * request code 1120, which onActivityResult matches.
     */
    private void checkCamera() {
        PermissionX.init(this)
                .permissions(Manifest.permission.CAMERA)
                .onExplainRequestReason(new ExplainReasonCallback() {
                    @Override
                    public void onExplainReason(ExplainScope scope, List<String> deniedList) {
                        scope.showRequestReasonDialog(deniedList, "扫描二维码需要开启摄像头", "允许");
                    }
                })
                .onForwardToSettings(new ForwardToSettingsCallback() {
                    @Override
                    public void onForwardToSettings(ForwardScope scope, List<String> deniedList) {
                        scope.showForwardToSettingsDialog(deniedList, "需要在应用程序设置中手动开启", "OK");
                    }
                })
                .request(new RequestCallback() {
                    @Override
                    public void onResult(boolean allGranted, List<String> grantedList, List<String> deniedList) {
                        if (allGranted) {
                            startActivityForResult(new Intent(SelActivity.this, qrscand.class), 1120);
                        } else {
                            Toast.makeText(SelActivity.this, "权限已拒绝", Toast.LENGTH_SHORT).show();
                        }
                    }
                });

    }

    /**
     * Accepts exactly 12 hex digits in either case. Colons are inserted from the highest index
     * down so earlier insertions do not shift later positions: "A1B2C3D4E5F6" becomes
     * "A1B2C3D4E5:F6" after index 10, and finally "A1:B2:C3:D4:E5:F6". On failure qc_DeviceMac
     * keeps its previous value.
     */
    private boolean is_MACRight(String keystr) {

        if (keystr.length() != 12) {
            return false;
        }
        String textMac = "0123456789ABCDEFabcdef"; //支持的字符
        for (int i = 0; i < keystr.length(); i++) {
            if (textMac.indexOf(keystr.charAt(i)) == -1)
                return false;
        }
        StringBuffer buffer = new StringBuffer(keystr);
        buffer.insert(10, ":");
        buffer.insert(8, ":");
        buffer.insert(6, ":");
        buffer.insert(4, ":");
        buffer.insert(2, ":");

        qc_DeviceMac = buffer.toString().toUpperCase();
        return true;

    }

    /**
     * Removes colons and spaces first, so "A1:B2:C3:D4:E5:F6", "A1 B2 C3 D4 E5 F6" and
     * "A1B2C3D4E5F6" all validate. Text that fails validation returns silently with no message.
     */
    private void goto_comdebug(String qcmac) {

        Intent intent = new Intent(getApplicationContext(), comMainActivity.class);


        qcmac = qcmac.replace(":", "");
        qcmac = qcmac.replace(" ", "");

        if (!is_MACRight(qcmac)) {
            return;
        }

        Log.e("goto main", "devceMAC = "+qc_DeviceMac);

        Tdevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(qc_DeviceMac);

        // The BLE branch does not use Tdevice; the connection starts later from the scan callback
        // with the device the scan reports.
        if (connectBLE) {
            showTextToast(getResources().getString(R.string.startblesc));
            ScanLeDevice(true);


        } else {
            intent.putExtra(DeviceListActivity.EXTRAS_DEVICE, Tdevice);
            intent.putExtra(DeviceListActivity.EXTRAS_TYPE, "[SPP]");

            // Request code 5 is not handled in onActivityResult's switch.
            startActivityForResult(intent, 5);

        }

    }

    public void gotobeacon(View v) {
        Intent intent = new Intent();
        intent.setClass(this, MainActivity.class);
        startActivityForResult(intent, 2);
    }

    public void aboutus(View v) {
        Intent intent = new Intent();
        intent.setClass(this, aboutActivity.class);
        startActivityForResult(intent, 3);
    }

    /**
     * Reuses one Toast instance, so a new message replaces the text shown instead of queueing
     * behind it.
     */
    private void showTextToast(String s) {
        if (toast == null) {
            toast = Toast.makeText(getApplicationContext(), s, Toast.LENGTH_LONG);
            toast.setText(s);
        } else {
            toast.setText(s);
        }

        toast.show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Prompts on every resume while Bluetooth is off; a refusal reaches the REQUEST_ENABLE_BT
        // case, which finishes the activity.
        if (!mBluetoothAdapter.isEnabled()) {
            if (!mBluetoothAdapter.isEnabled()) {
                Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
            }
        }

        Tdevice = null;

    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_ENABLE_BT:
                // When the request to enable Bluetooth returns
                if (resultCode == Activity.RESULT_OK) {
                    Toast.makeText(this, "Bt is enabled!", Toast.LENGTH_SHORT).show();
                } else {
                    // User did not enable Bluetooth or an error occurred
                    Toast.makeText(this, "Bt is not enabled!", Toast.LENGTH_SHORT).show();
                    finish();
                }
                break;
            // The scanner signals success with result code 1111 and the text in "success_result";
            // any other code, including a cancelled scan, is ignored.
            case 1120://remote qr-scan

                if (resultCode == 1111) {
                    Log.e("TAG SELACT", "qc = " + data.getStringExtra("success_result"));
                    goto_comdebug(data.getStringExtra("success_result"));
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);

    }


    /**
     * Logs the NFC action and tag, and for an NDEF discovery logs each message while casting it
     * into an NdefMessage array.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        Log.e(TAG, "--------------NFC-------------");
        Log.e(TAG, intent.getAction() + "");
        Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        if (tag != null) {
            Log.e(TAG, "Find Tag " + tag.toString());
        }

        if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(intent.getAction())) {
            Parcelable[] rawMsgs =
                    intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);


            if (rawMsgs != null) {
                NdefMessage[] msgs = new NdefMessage[rawMsgs.length];

                for (int i = 0; i < rawMsgs.length; i++) {
                    Log.e(TAG, " msg " + i + rawMsgs[i].toString());
                    msgs[i] = (NdefMessage) rawMsgs[i];
                }
            }
        }


    }


    /**
     * Recomputes mPermissionOK from the current grant state of every entry in mPermissionList; any
     * single denial makes it false.
     */
    private void updatePermission() {
        int deniedCo = 0;
        for (int i = 0; i < mPermissionList.size(); i++) {
            if (ContextCompat.checkSelfPermission(mcontext, mPermissionList.get(i)) == PackageManager.PERMISSION_DENIED) {
                deniedCo++;
            }
        }
        Log.e(TAG, "mPermission DENIED Count " + deniedCo);
        if (deniedCo > 0) {
            mPermissionOK = false;
        } else {
            mPermissionOK = true;
        }
    }

    /**
     * Android 12 (S) and later add the runtime Bluetooth scan, advertise and connect permissions.
     * The count below sets mPermissionOK before asking. The PermissionX request completes
     * asynchronously, and its callback refreshes the flag through updatePermission.
     */
    private void checkPermission() {

        mPermissionList.add(Manifest.permission.ACCESS_FINE_LOCATION);
        mPermissionList.add(Manifest.permission.BLUETOOTH);
        mPermissionList.add(Manifest.permission.BLUETOOTH_ADMIN);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            mPermissionList.add(Manifest.permission.BLUETOOTH_SCAN);
            mPermissionList.add(Manifest.permission.BLUETOOTH_ADVERTISE);
            mPermissionList.add(Manifest.permission.BLUETOOTH_CONNECT);
        }

        int deniedCo = 0;
        for (int i = 0; i < mPermissionList.size(); i++) {
            if (ContextCompat.checkSelfPermission(mcontext, mPermissionList.get(i)) == PackageManager.PERMISSION_DENIED) {
                deniedCo++;
            }
        }
        Log.e(TAG, "mPermission DENIED Count " + deniedCo);
        if (deniedCo > 0) {
            mPermissionOK = false;
        } else {
            mPermissionOK = true;
        }

        PermissionX.init(this)
                .permissions(mPermissionList)
                .onExplainRequestReason(new ExplainReasonCallback() {
                    @Override
                    public void onExplainReason(ExplainScope scope, List<String> deniedList) {
                        String message = "Bluetooth connection requires this permission";
                        scope.showRequestReasonDialog(deniedList, message, "allow");
                    }
                })
                .request(new RequestCallback() {
                    @Override
                    public void onResult(boolean allGranted, List<String> grantedList, List<String> deniedList) {
                        if (!allGranted) {
                            for (int i = 0; i < deniedList.size(); i++) {
                                Log.e(TAG, "  " + deniedList.get(i));
                            }
                        }
                        updatePermission();

                    }
                });


    }


    /**
     * LE results arrive off the UI thread, so each one is posted to the UI thread before it is
     * compared with qc_DeviceMac and can start another activity.
     */
    private BluetoothAdapter.LeScanCallback mLeScanCallback =
            new BluetoothAdapter.LeScanCallback() {
                @Override
                public void onLeScan(final BluetoothDevice device, final int rssi, byte[] scanRecord) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if(!device.getAddress().equals(qc_DeviceMac))
                            {
                                return ;
                            }

                            device.getName();
                            Log.d("selACT", "find a ble device, name is " + device.getName() + ", addr is " + device.getAddress() + "rssi is " + String.valueOf(rssi));
                            checkGO_BLE(device);

                        }
                    });

                }
            };


    /**
     * Removes the pending timeout on every call. Starting while mScanning is true, or stopping
     * while it is false, returns after that removal, so repeated calls neither start a second scan
     * nor stop twice.
     */
    private void ScanLeDevice(boolean enable) {
        mHandler.removeCallbacks(mStopLeScan);

        if (enable) {

            if (mScanning) {
                return;
            }

            // Replaces the found-device list with a new empty one at each scan start, and arms the
            // timeout before the scan begins.
            if (isScandBLE) {
                if (bledev != null) {
                    bledev.clear();
                }
                bledev = new ArrayList<BluetoothDevice>();

                mHandler.postDelayed(mStopLeScan, SCAN_PERIOD);//10秒后停止
                mBluetoothAdapter.startLeScan(mLeScanCallback);

            }


        } else {
            if (!mScanning) {
                return;
            }

            mBluetoothAdapter.stopLeScan(mLeScanCallback);
        }

        // Updated only on the paths that reach here; the early returns leave the flag unchanged.
        mScanning = enable;

    }

    /**
     * Devices collected during the current scan, keyed by address in addDev and isfind.
     */
    List<BluetoothDevice> bledev = new ArrayList<BluetoothDevice>();

    /**
     * Returns true and appends when no entry shares the device's address; for a repeated address
     * it returns false and leaves the list unchanged.
     */
    private boolean addDev(BluetoothDevice device) {

        if (bledev.size() == 0) {
            bledev.add(device);
            return true;
        }

        for (int i = 0; i < bledev.size(); i++) {
            if (bledev.get(i).getAddress().equals(device.getAddress())) {
                return false;
            }
        }

        bledev.add(device);
        return true;

    }

    /**
     * Linear search for an exact address string; an empty list returns false.
     */
    private boolean isfind(String mac) {
        if (bledev.size() == 0) {
            return false;
        }

        for (int i = 0; i < bledev.size(); i++) {
            if (bledev.get(i).getAddress().equals(mac)) {
                return true;
            }
        }
        return false;
    }


    /**
     * Re-checks the address before building the intent, then reads the last saved UUID triple so
     * the connection screen uses the service and characteristic UUIDs chosen earlier.
     */
    private void checkGO_BLE(BluetoothDevice devs) {
        Intent intent = new Intent(getApplicationContext(), comMainActivity.class);

        final BluetoothDevice device = devs;

        // A result queued before the scan was stopped below would open the screen a second time.
        if (!mScanning || !devs.getAddress().equals(qc_DeviceMac)){
            return;
        }

        intent.putExtra(DeviceListActivity.EXTRAS_DEVICE, device);

        intent.putExtra(DeviceListActivity.EXTRAS_TYPE, "[BLE]");

        bleUUID = DeviceListActivity.Read_LastUUID(mcontext);

        intent.putExtra(DeviceListActivity.EXTRAS_UART, bleUUID[0]);
        intent.putExtra(DeviceListActivity.EXTRAS_RXI, bleUUID[1]);
        intent.putExtra(DeviceListActivity.EXTRAS_TXO, bleUUID[2]);

        // Stopping before the launch sets mScanning to false and cancels the timeout, so the stop
        // toast does not appear afterwards.
        ScanLeDevice(false);
        startActivityForResult(intent, 5);
        // With mScanning already false, this only removes the timeout callback again and returns.
        ScanLeDevice(false);
    }


}
