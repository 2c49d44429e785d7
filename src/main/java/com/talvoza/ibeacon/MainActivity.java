/*
 * Scans for BLE advertisers, decodes each advertisement into a LeDeviceListAdapter.deviceAdv and
 * lists it, then runs a connect, password and configuration-read sequence before opening
 * settingActivity. Scan results first pass the optional name, address and RSSI filters in
 * mLeScanCallback. ScanRecodeDatadecode then decodes each one on a worker thread and posts it back
 * to the main thread as MESSAGE_SCANDDataBack on bHandler. The same handler receives
 * connection-state, read, auth and command messages and moves the session through connect,
 * password check (askpwd, rt) and the read_config loop. Every popup shares one AlertDialog slot,
 * sdialog, and a non-null sdialog blocks new scans.
 */
package com.talvoza.ibeacon;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.kyleduo.switchbutton.SwitchButton;
import com.permissionx.guolindev.PermissionX;
import com.permissionx.guolindev.callback.ExplainReasonCallback;
import com.permissionx.guolindev.callback.ForwardToSettingsCallback;
import com.permissionx.guolindev.callback.RequestCallback;
import com.permissionx.guolindev.request.ExplainScope;
import com.permissionx.guolindev.request.ForwardScope;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class MainActivity extends AppCompatActivity {
    String TAG = "MainActivity";
    /**
     * Request code for the location settings screen opened by checkScand; onActivityResult has no
     * case for it.
     */
    private static final int REQUEST_CODE_OPEN_GPS = 2;

    /**
     * Request code for the system Bluetooth-enable prompt, which both onResume and ScanLeDevice
     * launch when the adapter is off.
     */
    private static final int REQUEST_ENABLE_BT = 1;
    /**
     * Length of one scan in milliseconds. ScanLeDevice posts mStopLeScan this long after starting,
     * so a scan ends on its own after 12 s unless it is stopped earlier.
     */
    private static final long SCAN_PERIOD = 12000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // The static context is stored first because showTextToast, updatePermission, readsetting
        // and the preference helpers read it, and checkPermission runs later in this same call.
        mcontext = this;
        final BluetoothManager bluetoothManager =
                (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();
        // Checks if Bluetooth is supported on the device.
        if (mBluetoothAdapter == null) {
            if (D)
                Log.e(TAG, "This device do not support Bluetooth");
            // With no Bluetooth adapter the activity shows a message and finishes; the return
            // keeps the rest of onCreate from using the null adapter.
            new AlertDialog.Builder(MainActivity.this).setMessage("This device do not support Bluetooth").create().show();
            finish();
            return;
        }
        // BLE support is checked on its own because an adapter can exist without the LE feature;
        // EnsureBleExist has already shown a toast when this fails.
        if (!EnsureBleExist()) {
            if (D)
                Log.e(TAG, "This device do not support BLE");
            finish();
            return;
        }

        // The shared advDevice instance is given bHandler, so its connection events arrive on this
        // activity's main-thread handler. onResume hands the handler over again after returning
        // from another screen.
        ADdevice = advDevice.getInstance(this);
        ADdevice.setHandler(bHandler);

        // The scanner is fetched here and again at each scan start, since it is null while
        // Bluetooth is off. ScanLeDevice starts and stops it with the same mLeScanCallback
        // instance, because stopScan must receive the callback the scan was started with.
        bluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();

        mLeDeviceListAdapter = new LeDeviceListAdapter(MainActivity.this, bHandler);

        dlistview = findViewById(R.id.dlistview);
        dlistview.setAdapter(mLeDeviceListAdapter);

        devicestv = findViewById(R.id.devicestv);
        // The count starts at zero. bHandler and ScanLeDevice rewrite this label from getCount()
        // as entries arrive or the list is cleared.
        devicestv.setText(getString(R.string.devlist)+" (0)");

        // The progress bar serves as the scan-running indicator. ScanLeDevice shows it on start
        // and hides it on stop or on any early exit, and onScanFailed also hides it.
        scflag = findViewById(R.id.scflag);
        scflag.setVisibility(View.INVISIBLE);

        // checkPermission fills mPermissionList and sets mPermissionOK before the first scan
        // attempt; onResume rechecks the permissions every time.
        checkPermission();

        // Saved filters are loaded after the adapter exists so the name filter can be pushed into
        // it on the next line. The MAC and RSSI filters are applied only in mLeScanCallback.
        readsetting();
        mLeDeviceListAdapter.setNameFliter(filteron, filterName);
    }

    /**
     * Returns false, after showing a long toast, when the package manager does not report
     * FEATURE_BLUETOOTH_LE.
     */
    private boolean EnsureBleExist() {
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(this, "This device does not support BLE", Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }

    /**
     * Single dispatch point for the layout's clickable views, keyed by view id: about screen,
     * filter dialog, QR scan, manual scan, or closing the activity.
     */
    public void butclick(View view) {
        if (view.getId() == R.id.aboutus || view.getId() == R.id.mabout) {
            gotoabout();
        }

        if (view.getId() == R.id.setfliter) {
            setFliter();
        }

        if (view.getId() == R.id.scand ) {
            // The QR path first asks for camera permission. The scanner's answer comes back
            // through onActivityResult with request code 1120.
            checkCamera();
        }
        if (view.getId() == R.id.mdevsc || view.getId() == R.id.scandbt) {
            // Both the menu entry and the scan button start a scan. ScanLeDevice ignores the
            // request while a dialog is open or a scan is already running.
            ScanLeDevice(true);
        }
        if (view.getId() == R.id.backico) {
            finish();
        }
    }

    /**
     * Shows the filter dialog pre-filled from the current filter fields. Nothing takes effect
     * until the dialog is dismissed; then every value is read back, applied and saved.
     */
    private void setFliter() {
        LayoutInflater mlyf = LayoutInflater.from(MainActivity.this);
        View myView = mlyf.inflate(R.layout.filter, null);

        EditText filtername = myView.findViewById(R.id.filtername);
        EditText filtermac = myView.findViewById(R.id.filtermac);

        SeekBar rssiBar = myView.findViewById(R.id.rssisb);
        TextView rssitv = myView.findViewById(R.id.rssitv);
        filtername.setText(filterName);
        filtermac.setText(filterMac);

        // The switches are kept in fields because the dismiss listener reads their state after the
        // dialog has closed.
        mChangeSb = myView.findViewById(R.id.switchButton);
        mChangeSb2 = myView.findViewById(R.id.switchButton2);
        mChangeSb3 = myView.findViewById(R.id.switchButton3);
        mChangeSb2.setBackDrawableRes(R.drawable.ioscheck);
        mChangeSb3.setBackDrawableRes(R.drawable.ioscheck);

        mChangeSb.setBackDrawableRes(R.drawable.ioscheck);
        mChangeSb.setChecked(filteron);
        mChangeSb2.setChecked(filteronmac);
        mChangeSb3.setChecked(filteronrssi);
        rssiBar.setProgress(filterRssi);
        rssitv.setText(getString(R.string.drssi)+filterRssi + "dbm");
        // Dragging the bar updates filterRssi and its label live, but the value that is applied
        // and saved is read from the bar again in onDismiss.
        rssiBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
                filterRssi = progress;
                rssitv.setText(getString(R.string.drssi)+filterRssi + "dbm");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });


        // While this dialog sits in sdialog, ScanLeDevice(true) returns without scanning.
        sdialog = new AlertDialog.Builder(MainActivity.this).setView(myView).show();
        sdialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                // Clearing sdialog frees the single dialog slot that ScanLeDevice and the other
                // popups test.
                sdialog = null;

                filterRssi = rssiBar.getProgress();
                filteron = mChangeSb.isChecked();
                filteronmac = mChangeSb2.isChecked();
                filteronrssi = mChangeSb3.isChecked();

                filterName = filtername.getText().toString();
                filterMac = filtermac.getText().toString();
                // Only the name filter is pushed into the list adapter; the MAC and RSSI filters
                // act in mLeScanCallback on later results.
                mLeDeviceListAdapter.setNameFliter(filteron, filterName);
                // Typed colons are stripped and the text is reformatted with
                // DataCovert.formatWithColon. Input with or without colons therefore ends up in
                // one form before it is compared with device.getAddress().
                filterMacv = DataCovert.formatWithColon(filterMac.replace(":",""));
                Log.e(TAG, "" + filteron + "  " + filterName);
                Log.e(TAG, "" + filteronmac + "  " + filterMac);
                Log.e(TAG, "" + filterRssi + "  " + filteronrssi);
                // Every dismissal saves, including a dialog closed by tapping outside it.
                saveFilter();
            }
        });
    }

    /**
     * Shown when the link drops after a password was written; the dialog only takes and releases
     * the sdialog slot.
     */
    private void showpwdError() {
        LayoutInflater mlyf = LayoutInflater.from(MainActivity.this);
        View myView = mlyf.inflate(R.layout.pwderror, null);

        sdialog = new AlertDialog.Builder(MainActivity.this).setView(myView).show();
        sdialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                sdialog = null;
            }
        });
    }

    /**
     * Last password typed into the input dialog; the OK button copies it into userPWD, which rt
     * sends.
     */
    String connectPWD = "";
    /**
     * True while the password dialog is open. A disconnect uses it to close that dialog and resume
     * scanning.
     */
    boolean inputpwdshow = false;

    /**
     * Asks for the device password after the device has reported that authentication is needed.
     * Any open dialog is closed and scanning stops before the prompt appears; the mode argument is
     * only logged.
     */
    private void showinputpwd(int mode) {
        if (sdialog != null) {
            sdialog.dismiss();
        }

        Log.e(TAG, "show input pwd " + mode);
        LayoutInflater mlyf = LayoutInflater.from(MainActivity.this);
        View myView = mlyf.inflate(R.layout.inputpwd, null);
        EditText pwd = myView.findViewById(R.id.pwd);

        // With no selected device, the method returns after closing the previous dialog but before
        // showing the new one, leaving only a toast.
        if(Connectdevice==null){
            showTextToast("请先选择设备");
            return;
        }
        ScanLeDevice(false);
        pwd.setText("");

        // Not cancelable, so the dialog closes only through its cancel or OK button or through a
        // dismiss issued by the disconnect handling.
        sdialog = new AlertDialog.Builder(MainActivity.this).setCancelable(false).setView(myView).show();
        inputpwdshow = true;
        Button cancel = myView.findViewById(R.id.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancel closes the dialog and drops the link if it is still connected (state 3).
                // The resulting disconnected state in bHandler then resumes scanning.
                if (sdialog != null) {
                    sdialog.dismiss();
                }
                if (ADdevice.mChatService.getConnectionState() == SpBLE.STATE_CONNECTED) {
                    ADdevice.mChatService.disconnect();
                }
            }
        });

        Button ok = myView.findViewById(R.id.ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // OK stores the typed password in userPWD, clears locktx so the next MESSAGE_READ
                // can schedule read_config, and restarts rt, whose runnable writes the password
                // and starts the configuration read.
                connectPWD = pwd.getText().toString();
                Log.e(TAG, "ok but click");
                userPWD = connectPWD;
                rt.restart();
                locktx = false;
                sdialog.dismiss();
            }
        });

        sdialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                sdialog = null;
                inputpwdshow = false;
                Log.e(TAG, "passw dialog dismiss");
            }
        });
    }

    /**
     * Guard for the progress dialog. It stays true from showreading until that dialog's dismiss
     * listener runs or the disconnect/failure handling clears it, so repeated calls show only one
     * dialog.
     */
    boolean showreading = false;
    /**
     * Labels inside the progress dialog. read_config writes to prom only while it is non-null, and
     * the dismiss listener sets prom to null.
     */
    TextView statetv, prom;

    /**
     * Shows the spinning progress dialog used from connection until the configuration read ends.
     * Callers pass 0 on connect, 1 when reading starts and 2 from the password step; the value is
     * only logged.
     */
    private void showreading(int mode) {
        if (showreading) {
            return;
        }
        if (sdialog != null) {
            sdialog.dismiss();
        }

        Log.e(TAG, "show reading " + mode);
        showreading = true;

        LayoutInflater mlyf = LayoutInflater.from(MainActivity.this);
        View myView = mlyf.inflate(R.layout.read_dataing, null);
        ImageView runico = myView.findViewById(R.id.runico);

        // rotate_anim spins the icon for as long as the dialog is shown.
        Animation animt = AnimationUtils.loadAnimation(this, R.anim.rotate_anim);
        if (animt != null)
            runico.startAnimation(animt);
        else {
            runico.setAnimation(animt);
            runico.startAnimation(animt);
        }

        statetv = myView.findViewById(R.id.state);
        prom = myView.findViewById(R.id.progress);
        // Progress starts at 0%. read_config later writes askIdx * 10, so the label climbs in
        // steps of 10%.
        prom.setText(0 + "%");
        // This dialog is cancelable. Closing it clears showreading and prom but leaves the
        // connection up.
        sdialog = new AlertDialog.Builder(MainActivity.this).setView(myView).show();
        sdialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                prom = null;
                sdialog = null;
                showreading = false;
                Log.e(TAG, "reading dialog dismiss");
            }
        });
    }

    /**
     * One shared Toast, so a new message replaces the text of the visible one instead of queueing
     * behind it.
     */
    private static Toast toast;

    /**
     * Static so code without an activity reference can show a message; it relies on mcontext
     * having been set in onCreate.
     */
    public static void showTextToast(String msg) {
        if (toast == null) {
            toast = Toast.makeText(mcontext, msg, Toast.LENGTH_LONG);
            toast.setText(msg);
        } else {
            toast.setText(msg);
        }
        toast.show();
    }

    /**
     * Requests CAMERA through PermissionX, which shows an explanation dialog or a go-to-settings
     * dialog after a denial. qrscand is opened only when the permission is granted.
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

                            Intent intent = new Intent(MainActivity.this, qrscand.class);
                            // Request code 1120 is matched in onActivityResult. A connection
                            // follows only if the scanner returns result code 1111 with a
                            // "success_result" extra.
                            startActivityForResult(intent, 1120);
                        } else {
                            Toast.makeText(MainActivity.this, "权限已拒绝", Toast.LENGTH_SHORT).show();
                        }
                    }
                });

    }

    /**
     * Handles the QR scanner result (1120) and the return from settingActivity (5). Every other
     * request code, including the Bluetooth-enable and location prompts, falls to default and is
     * ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "onActivityResult requestCode = " + requestCode + "    resultCode = " + resultCode);
        switch (requestCode) {
            case 1120:
                if (resultCode == 1111) {
                    String result = data.getStringExtra("success_result");
                    Log.e("TAG SELACT", "qc = " + data.getStringExtra("success_result"));
                    // Only a 12-character code is used. It is cut into pairs and joined with
                    // colons and upper-cased, e.g. "0123456789ab" becomes "01:23:45:67:89:AB", the
                    // form getRemoteDevice takes. Text that is not a valid hex address is ignored.
                    if (result.length() == 12) {
                        String macstr = (result.substring(0, 2) + ":" + result.substring(2, 4) + ":" + result.substring(4, 6) + ":" + result.substring(6, 8) + ":" + result.substring(8, 10) + ":" + result.substring(10, 12)).toUpperCase();
                        Connectdevice = BluetoothAdapter.checkBluetoothAddress(macstr) ? mBluetoothAdapter.getRemoteDevice(macstr) : null;
                        if (Connectdevice != null) {
                            connetDevice();
                        }
                    }
                }
                break;
            // Returning from settingActivity drops a connection that is still up, so the next
            // session begins with a fresh connect.
            case SET_DEVICE:
                if (ADdevice.mChatService != null && ADdevice.mChatService.getState() == SpBLE.STATE_CONNECTED)
                    ADdevice.mChatService.disconnect();
                break;
            default:
                break;
        }
    }


    /**
     * Decodes one ScanResult on its own thread, keeping the parsing off the main thread. When a
     * recognised part is found, it posts the filled deviceAdv to bHandler as MESSAGE_SCANDDataBack
     * with the userMode mask in arg1, and the list is updated on the main thread.
     */
    class ScanRecodeDatadecode extends Thread {
        private ScanResult result;
        /**
         * Wall-clock time in milliseconds at which the advertisement was received.
         */
        long mscandtick ;

        public ScanRecodeDatadecode(ScanResult result) {
            this.result = result;
        }

        @Override
        public void run() {
            // Turns the boot-relative receive timestamp into wall-clock time: current wall time
            // minus time since boot gives the boot moment, and the receive time is added to it.
            // For example, wall 1,000,000 ms, elapsed 50,000 ms and timestamp 49,800,000,000 ns
            // give 950,000 + 49,800 = 999,800 ms.
            mscandtick = System.currentTimeMillis() - SystemClock.elapsedRealtime() + result.getTimestampNanos() / 1000000;
            BluetoothDevice device = result.getDevice();
            byte[] scanRecord = result.getScanRecord().getBytes();
            // The device address as raw bytes, colons removed, compared below against AB FE
            // service data to recognise a battery entry.
            byte[] macs = DataCovert.getStringhex(device.getAddress().replaceAll(":",""));
            if (device.getAddress().startsWith("48:87:2D:9D:8B")) {
                Log.e(TAG, " " + DataCovert.getHexString(scanRecord, 0, scanRecord.length));
            }
            // A new record is built for every result and handed to addDevice together with the
            // mask.
            LeDeviceListAdapter.deviceAdv adv = new LeDeviceListAdapter.deviceAdv();
            adv.device = device;
            adv.rssi = result.getRssi();

            ByteBuffer wrapbuff = ByteBuffer.wrap(scanRecord).order(ByteOrder.LITTLE_ENDIAN);

            // When tick is 0, the record takes the receive time and "--" as its interval.
            // Otherwise timeinv is the gap in milliseconds, e.g. ticks 1000 then 1250 give "250".
            if (adv.tick == 0) {
                adv.tick = mscandtick;
                adv.timeinv = "--";
            } else {
                adv.timeinv = "" + (mscandtick - adv.tick);
                adv.tick = mscandtick;
            }

            // Bit mask of what was decoded, sent as arg1: 0x01 name, 0x02 iBeacon, 0x04 UID frame,
            // 0x08 URL frame, 0x10 TLM frame, 0x20 acceleration, 0x40 battery, 0x80 a device
            // carrying the A5 FD 16-bit UUID, 0x100 manufacturer data from such a device. An
            // advertiser with that UUID followed by a name yields 0x81.
            int userMode = 0;
            // Decides whether anything is posted; a record with no recognised part never reaches
            // the list.
            boolean findADV = false;
            // Set once iBeacon or AB FE / AA FE service data has been read; later manufacturer
            // entries are then not checked for iBeacon data.
            boolean baseinfo = false;
            int adatalen = 0;
            byte adatalentmp;
            // Set when a 16-bit UUID list starts with A5 FD. It changes how later name and
            // manufacturer entries are treated, so it only takes effect when the UUID entry comes
            // before them in the record.
            boolean decodeDxOpType = false;
            // Walks the AD structures of the record. Each is a length byte, a type byte and
            // length-1 payload bytes; 02 01 06, for example, is length 2, type 0x01 (flags) and
            // payload 0x06. At least three bytes must remain to start another structure.
            while (wrapbuff.remaining() > 2) {
                adatalen = wrapbuff.get();
                // The length byte is signed, so 0 and values above 127 end the walk; a zero byte
                // is also what stops the loop at zero padding after the last structure.
                if (adatalen <= 0 || wrapbuff.remaining() < adatalen) {
                    break;
                }
                byte ADflag = wrapbuff.get();
                // adatalentmp counts this structure's payload bytes not yet consumed. Each case
                // lowers it as it reads, and whatever is left is skipped after the switch.
                adatalentmp = (byte) (adatalen - 1);
                switch (ADflag) {
                    case (byte) 0x01:// FLAG
                        if (adatalentmp > 0) {
                            // The flags byte is stored and counted as consumed.
                            adv.flags = wrapbuff.get();
                            adatalentmp--;
                        }
                        break;
                    case (byte) 0x04:// 32-bit Service UUID
                    case (byte) 0x05:
                        while (adatalentmp >= 4) {
                            wrapbuff.getInt();
                            adatalentmp -= 4;
                        }
                        break;
                    case (byte) 0x02:// 16-bit Service UUID
                    case (byte) 0x03:
                    case (byte) 0x14:
                        // The UUID list is copied out in full. A5 FD as its first two bytes is the
                        // 16-bit UUID 0xFDA5 in little-endian order.
                        byte[] serviceUuidBytes = new byte[adatalentmp];
                        wrapbuff.get(serviceUuidBytes, 0, serviceUuidBytes.length);
                        while (adatalentmp >= 2) {
                            adatalentmp -= 2;
                        }
                        if(serviceUuidBytes.length >= 2 && serviceUuidBytes[0]==(byte)0xA5 &&serviceUuidBytes[1]==(byte)0xFD){
                            // The address is remembered in hashSet for the current scan. Any later
                            // record from the same device is then also marked 0x80 at the end,
                            // even if that record lacks the UUID.
                            hashSet.add(device.getAddress());
                            decodeDxOpType = true;
                        }
                        break;
                    case (byte) 0x06:// 128-bit Service UUID
                    case (byte) 0x07:
                    case (byte) 0x15:
                        // 128-bit UUIDs are skipped 16 bytes, two longs, at a time.
                        while (adatalentmp >= 16) {
                            wrapbuff.getLong();
                            wrapbuff.getLong();
                            adatalentmp -= 16;
                        }
                        break;
                    case (byte) 0x08:// Local Name
                    case (byte) 0x09:
                        // The name bytes are decoded with the platform default charset and
                        // trimmed.
                        byte[] temp = new byte[adatalentmp];
                        wrapbuff.get(temp, 0, temp.length);
                        adv.localName = new String(temp).trim();
                        Log.e(TAG, "decode name " + adv.localName);
                        // A name after the A5 FD UUID marks the entry as a dx device and alone is
                        // enough to post it. A name from any other device is posted only if some
                        // other part sets findADV.
                        if (decodeDxOpType) {
                            adv.dxDevice = true;
                            userMode |= 0x80;
                            findADV = true;
                        } else if (userMode != 0) {
                            userMode |= 0x80;
                        }
                        userMode |= 0x01;
                        adatalentmp = 0;
                        break;
                    case (byte) 0xff:// Manufacturer data
                        // The payload is always read first. For a device with the A5 FD UUID, the
                        // whole manufacturer data is kept as a space-free hex string in userAdv.
                        byte[] Namf = new byte[adatalentmp];
                        wrapbuff.get(Namf, 0, Namf.length);
                        if (decodeDxOpType) {
                            userMode |= 0x100;
                            adv.user = true;
                            adv.userAdv = DataCovert.getHexString(Namf, 0, Namf.length).replaceAll(" ", "");
                            Log.e(TAG, "USER " + adv.userAdv);
                            findADV = true;
                            adatalentmp = 0;
                            break;
                        }
                        // For other devices, only manufacturer payloads longer than 22 bytes are
                        // examined; the payload has been read either way.
                        if (adatalentmp <= 22 || wrapbuff.remaining() <= adatalentmp) {
                            adatalentmp = 0;
                            break;
                        }
                        if (!baseinfo) {
                            // iBeacon layout in the manufacturer payload: bytes 0-1 are 4C 00,
                            // byte 3 is a length of at least 21, bytes 4-19 the UUID, 20-21 major
                            // and 22-23 minor (big-endian), and 24 a signed power byte. For
                            // example major bytes 01 02 give 258, and a power byte C5 gives -59.
                            if (Namf.length >= 25 && Namf[0] == (byte) 0x4c && Namf[1] == 0x00 && (Namf[3] & 0XFF) >= 21) {
                                userMode |= 0x02;
                                adv.ibeancon = true;
                                adv.ib_uuid = DataCovert.getHexString(Namf, 4, 16).replaceAll(" ", "");
                                int mamm = (Namf[20] & 0xff) << 8 | (Namf[21] & 0xff);
                                adv.ib_major = "" + mamm;
                                mamm = (Namf[22] & 0xff) << 8 | (Namf[23] & 0xff);
                                adv.ib_minor = "" + mamm;
                                mamm = Namf[24];
                                adv.ib_dist = "" + mamm;
                                findADV = true;
                                baseinfo = true;
                            } else if (Namf[0] == (byte) 0xFD) {
                                if (Namf[1] == 0x02) {
                                }
                            }
                        }
                        adatalentmp = 0;
                        break;
                    case (byte) 0x16:
                        // service data
                        byte[] ADS = new byte[adatalentmp];
                        wrapbuff.get(ADS, 0, ADS.length);
                        // AB FE service data carries either a battery level or acceleration. When
                        // DataCovert.compareBytebuf(macs, ADS, 3) holds, byte 2 becomes batsoc,
                        // read unsigned (0-255). Otherwise a payload of at least 14 bytes yields
                        // three big-endian floats from bytes 2-13 into accv.
                        if (ADS.length >= 3 && ADS[0] == (byte) 0xAB && ADS[1] == (byte) 0xFE) {
                            // batt
                            if (DataCovert.compareBytebuf(macs, ADS, 3)) {
                                int batt = ADS[2] & 0XFF;
                                adv.batsoc = batt;
                                userMode |= 0x40;
                                findADV = true;
                            } else {
                                if (adatalentmp >= 14) {
                                    byte[] accdata = new byte[12];
                                    for (int i = 0; i < 12; i++) {
                                        accdata[i] = ADS[2 + i];
                                    }
                                    ByteBuffer wrapbuffx = ByteBuffer.wrap(accdata).order(ByteOrder.BIG_ENDIAN);
                                    adv.acc = true;
                                    adv.accv[0] = wrapbuffx.getFloat();
                                    adv.accv[1] = wrapbuffx.getFloat();
                                    adv.accv[2] = wrapbuffx.getFloat();
                                    userMode |= 0x20;
                                    findADV = true;
                                }
                            }
                            baseinfo = true;
                        }
                        // AA FE service data is a beacon frame typed by byte 2: 0x00 UID, 0x10
                        // URL, 0x20 TLM. For UID and URL frames, byte 3 is kept as a signed number
                        // string in uid_rssi or url_rssi.
                        if (ADS.length >= 4 && ADS[0] == (byte) 0xAA && ADS[1] == (byte) 0xFE) {
                            if (ADS[2] == (byte) 0x00 && ADS.length >= 20) {
                                adv.uid = true;
                                // A UID frame needs 20 bytes: 10 namespace bytes from offset 4 and
                                // 6 instance bytes from offset 14, each kept as hex without
                                // spaces.
                                adv.uid_rssi = "" + ADS[3];
                                String uns = DataCovert.getHexString(ADS, 4, 10).replaceAll(" ", "");
                                String uid = DataCovert.getHexString(ADS, 14, 6).replaceAll(" ", "");
                                adv.uid_name = uns;
                                adv.uid_id = uid;
                                userMode |= 0x04;
                                findADV = true;
                            }
                            if (ADS[2] == (byte) 0x10) {
                                adv.url = true;
                                userMode |= 0x08;
                                String[] prix = {"http://www.", "https://www.", "http://", "https://"};
                                String[] back = {".com/", ".org/", ".edu/", ".net/", ".info/", ".biz/", ".gov/", ".com", ".org", ".edu", ".net", ".info", ".biz", ".gov", ".com", ".com", ".com"};
                                adv.url_rssi = "" + ADS[3];
                                if (adatalentmp > 5) {
                                    int flagandcom = adatalentmp - 5;
                                    byte[] temx = new byte[flagandcom];
                                    for (int i = 0; i < flagandcom; i++) {
                                        temx[i] = ADS[5 + i];
                                    }

                                    // Only the last byte is tested as a suffix code. When it is 17
                                    // or more, all remaining bytes are kept as text after the
                                    // prefix.
                                    if ((temx[flagandcom - 1] & 0xff) < 17) {
                                        byte[] urez = new byte[flagandcom - 1];
                                        for (int i = 0; i < flagandcom - 1; i++) {
                                            urez[i] = temx[i];
                                        }
                                        String url = prix[ADS[4] & 0X03] + new String(urez).trim() + back[temx[flagandcom - 1] & 0X0f];
                                        adv.url_link = url;
                                    } else {
                                        String urlink = prix[ADS[4] & 0X03] + new String(temx).trim();
                                        adv.url_link = urlink;
                                    }
                                }
                                findADV = true;
                            }
                            if (ADS[2] == (byte) 0x20) {
                                adv.tlm = true;
                                userMode |= 0x10;
                                // TLM frame: byte 3 is the version. From offset 4,
                                // DataCovert.getByteInt reads 2 bytes shown with "mv", the signed
                                // high byte of an 8.8 value shown with "°C", a 4-byte count and a 4-byte value passed to
                                // getvalTime. With fewer than 12 bytes those four fields are not
                                // set.
                                int ver = ADS[3] & 0xff;
                                adv.tlm_ver = "" + ver;
                                if (adatalentmp > 4) {
                                    int len = adatalentmp - 4;
                                    byte[] temx = new byte[len];
                                    for (int i = 0; i < len; i++) {
                                        temx[i] = ADS[4 + i];
                                    }
                                    if (len >= 12) {
                                        ByteBuffer wrapbufftlm = ByteBuffer.wrap(temx).order(ByteOrder.LITTLE_ENDIAN);
                                        int bat = DataCovert.getByteInt(temx, 0, 2);
                                        adv.tlm_bat = bat + "mv";
                                        wrapbufftlm.getShort();
                                        wrapbufftlm.getShort();
                                        bat = temx[2];
                                        adv.tlm_tmp = bat + "°C";

                                        int tlm_datacount = DataCovert.getByteInt(temx, 4, 4);
                                        adv.tlm_count = "" + tlm_datacount;
                                        int tlm_tm = DataCovert.getByteInt(temx, 8, 4);
                                        adv.tlm_time = "" + DataCovert.getvalTime(tlm_tm);
                                    }
                                }
                                findADV = true;
                            }
                            baseinfo = true;
                        }

                        adatalentmp = 0;
                        break;
                }
                // Unconsumed payload is skipped. If the structure would run past the record, the
                // thread ends without posting anything.
                if (adatalentmp > 0) {
                    if (wrapbuff.position() + adatalentmp > scanRecord.length) {
                        return;
                    }
                    wrapbuff.position(wrapbuff.position() + adatalentmp);
                }
            }
            // Only records that produced something are posted. An address already seen with the A5
            // FD UUID in this scan also gets the 0x80 bit.
            if (findADV) {
                if(hashSet.contains(device.getAddress()))
                    userMode |=0x80;
                 DataLog.Write_CSV_File(String.format(Locale.US, "%tF %<tT.%<tL,%s,%s,%d\r\n", adv.tick, device.getAddress(),
                         adv.localName, adv.rssi), DataLog.getFlieName(device.getAddress()));
                 // bHandler runs on the main looper, so the adapter is touched only from the UI
                 // thread even though decoding happens here.
                 bHandler.obtainMessage(MESSAGE_SCANDDataBack, userMode, 0, adv).sendToTarget();
            }
        }
    }

    /**
     * Static so the static showTextToast can reach it; it holds the activity set in onCreate.
     */
    static Context mcontext;
    /**
     * Device chosen from the list (message 11) or from a QR code; showinputpwd refuses to run
     * without it.
     */
    BluetoothDevice Connectdevice;

    /**
     * Connects to Connectdevice through advDevice. lockconnect stays true until bHandler sees a
     * connected or disconnected state, and message 11 ignores further requests meanwhile. askIdx
     * is reset so the read sequence starts over, and an existing connection (state 3) is dropped
     * first.
     */
    private void connetDevice() {
        lockconnect = true;
        ADdevice.device = Connectdevice;
        ADdevice.askIdx = 0;
        if (ADdevice.mChatService.getState() == SpBLE.STATE_CONNECTED)
            ADdevice.mChatService.disconnect();

        ADdevice.mChatService.connect(Connectdevice, mcontext);
    }
    /**
     * Runs each time the activity comes to the front. It rechecks permissions, takes back
     * advDevice's handler, and either prompts to enable Bluetooth or checks location services. With
     * Bluetooth on, a scan is posted to start 300 ms later.
     */
    @Override
    protected void onResume() {
        if (D)
            Log.d(TAG, "-------" + "onResume" + "-------");
        super.onResume();
        updatePermission();
        ADdevice.setHandler(bHandler);

        if(mPermissionOK) {
            if (!mBluetoothAdapter.isEnabled()) {
                if (!mBluetoothAdapter.isEnabled()) {
                    if (D)
                        Log.d(TAG, "start bluetooth");
                    Intent enableIntenta = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    startActivityForResult(enableIntenta, REQUEST_ENABLE_BT);
                }
            } else {
                // The location check waits 500 ms. checkScand opens the location settings when
                // neither GPS nor network location is on.
                bHandler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        checkScand();
                    }
                }, 500);
            }
        }
        // The scan is posted only with Bluetooth on, since the enable prompt above already asks
        // for it. ScanLeDevice itself returns early without permission or while a dialog is open.
        if (mBluetoothAdapter.isEnabled())
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ScanLeDevice(true);
                }
            },300);

    }

    /**
     * Scanning stops when the activity leaves the foreground; onResume starts it again.
     */
    @Override
    protected void onPause() {
        if (D)
            Log.d(TAG, "-------" + "onPause" + "-------");

        if (mScanning)
            ScanLeDevice(false);
        super.onPause();
    }

    /**
     * Must be true for ScanLeDevice to start a scan; nothing in this class changes it.
     */
    boolean isScandBLE = true;
    String mConnectedDeviceName = "";
    /**
     * Set when the password has been written. A disconnect during reading then shows the password
     * error instead of the generic connection failure.
     */
    boolean writepassw = false;
    /**
     * Main-thread handler that receives every event posted to it, keyed by msg.what. It
     * understands the MESSAGE_ constants declared near the end of the class plus the literal codes
     * 11, 12, 121, 101 and 103.
     */
    private final Handler bHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            byte[] writeBuf;
            byte[] readBuf;
            switch (msg.what) {
                case MESSAGE_STATE_CHANGE:// connect state change
                    Log.i(TAG, "MESSAGE_STATE_CHANGE: " + msg.arg1);
                    switch (msg.arg1) {
                        // Connected: release the connect lock, clear the password flag and show
                        // the progress dialog while the device initialises.
                        case SpBLE.STATE_CONNECTED:
                            lockconnect = false;
                            writepassw = false;
                            showreading(0);
                            break;
                        // On disconnect, an open progress dialog is closed and the outcome is
                        // shown 300 ms later: the password error if a password had been written,
                        // otherwise a connection failure. delayScand then restarts scanning 2.5 s
                        // after that.
                        case SpBLE.STATE_DISCONNECTED:
                            lockconnect = false;
                            if (showreading) {
                                Log.e(TAG, "mdisconnedct");
                                if (sdialog != null) {
                                    sdialog.dismiss();
                                }
                                mHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        showreading = false;
                                        if (writepassw) {
                                            Log.e(TAG, "show pwd error");
                                            showpwdError();
                                        }
                                        else
                                            showresult(false, getString(R.string.connectfail));
                                        writepassw = false;
                                        delayScand();
                                    }
                                }, 300);
                            }

                            // A disconnect while the password dialog is open closes it and also
                            // resumes scanning.
                            if (inputpwdshow) {
                                if (sdialog != null) {
                                    sdialog.dismiss();
                                }
                                delayScand();
                            }
                            break;
                        default:
                            break;
                    }

                    break;

                case MESSAGE_WRITE:
                    writeBuf = (byte[]) msg.obj;
                    // Only the first msg.arg1 bytes of the buffer are logged.
                    Log.e(TAG, "TX > " + DataCovert.getHexString(writeBuf, 0, msg.arg1));
                    break;

                // Each reply from the device drives the next configuration request: while askIdx
                // is below 11 and nothing is pending, read_config runs 100 ms later. locktx
                // ensures that several replies schedule only one call, and read_config clears it
                // again.
                case MESSAGE_READ:
                    readBuf = (byte[]) msg.obj;
                    Log.d(TAG, "--rx " + ADdevice.askIdx);
                    if (ADdevice.askIdx < 11 && !locktx) {
                        locktx = true;
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                read_config();
                            }
                        }, 100);

                    }
                    break;
                case MESSAGE_TOAST:
                    String toast = msg.getData().getString(TOAST);
                    showTextToast(toast);
                    break;
                // A decoded advertisement is merged into the list with its userMode bits. Then the
                // adapter's kickDev runs and the count label is refreshed.
                case MESSAGE_SCANDDataBack:
                    LeDeviceListAdapter.deviceAdv adv = (LeDeviceListAdapter.deviceAdv) msg.obj;
                    mLeDeviceListAdapter.addDevice(adv, msg.arg1);
                    mLeDeviceListAdapter.kickDev();
                    mLeDeviceListAdapter.notifyDataSetChanged();
                    devicestv.setText(getString(R.string.devlist)+" (" + mLeDeviceListAdapter.getCount() + ")");

                    break;
                // Authentication reply. arg1 0 resets askIdx and locktx and restarts rt to
                // continue. Any other value sets askIdx to 11, which blocks the MESSAGE_READ path,
                // and asks the user for a password 300 ms later.
                case MESSAGE_AuthREAD:
                    Log.d(TAG, "device Auth " + msg.arg1);
                    if (sdialog != null) {
                        sdialog.dismiss();
                    }
                    if (msg.arg1 == 0) {
                        ADdevice.askIdx = 0;
                        locktx = false;
                        rt.restart();
                    } else {
                        ADdevice.askIdx = 11;
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                showinputpwd(1);
                            }
                        }, 300);
                    }
                    break;
                // Connection failure: close any dialog, clear the reading guard and, after 300 ms,
                // report failure and schedule a new scan.
                case MESSAGE_ConnectFail:
                    if (sdialog != null) {
                        sdialog.dismiss();
                    }
                    showreading = false;
                    mHandler.postDelayed(new Runnable() {
                                             @Override
                                             public void run() {
                                                 showresult(false, getString(R.string.connectfail));
                                                 writepassw = false;
                                                 delayScand();
                                             }
                                         }
                            , 300);
                    writepassw = false;

                    break;

                // Scanning stops before connecting. While a connection is already being set up,
                // the request is dropped.
                case 11:// connect to the selected device
                    ScanLeDevice(false);
                    if (lockconnect) {
                        return;
                    }
                    Connectdevice = (BluetoothDevice) msg.obj;
                    connetDevice();
                    break;

                // Reading starts only if the link is still up (state 3); showreading does nothing
                // when its dialog is already open.
                case 12:// start reading the configuration
                    if (ADdevice.mChatService.getConnectionState() == SpBLE.STATE_CONNECTED) {
                        showreading(1);
                        read_config();
                    }
                    break;
                case 121:// toast text
                    showTextToast("" + msg.obj);
                    break;

                case 101:// characteristic notification error
                    Log.e(TAG, "Characteristic Notification 异常");

                    break;

                // Once the device is ready, askIdx is reset and askpwd starts sending the
                // authentication query.
                case 103:// device initialised
                    Log.e(TAG, "device init ok ");
                    ADdevice.askIdx = 0;
                    askpwd.restart();
                    break;
            }

        }
    };

    /**
     * Sends the authentication query. It stops its timer when the link is down; otherwise it
     * writes readPwdAhth() and stops only once mChatService.write returns true, so a failed write
     * is tried again on the next run.
     */
    Timer askpwd = new Timer(100, new Runnable() {
        @Override
        public void run() {
            if(ADdevice.mChatService.getConnectionState() != SpBLE.STATE_CONNECTED){
                askpwd.stop();
                return;
            }
            byte[] txByte = ADdevice.readPwdAhth();
            ADdevice.askIdx = 0;
            if (ADdevice.mChatService.write(txByte)) {
                askpwd.stop();
            }
        }
    });

    /**
     * True from the moment a MESSAGE_READ schedules read_config until read_config runs, so several
     * replies queue only one step.
     */
    private boolean locktx = false;
    /**
     * True between connetDevice and the next connected or disconnected state; message 11 ignores
     * taps while it is set.
     */
    private boolean lockconnect = false;

    /**
     * Request code for settingActivity, matched in onActivityResult.
     */
    private static final int SET_DEVICE = 5;
    /**
     * Password that rt writes when the device needs one; replaced by whatever the user enters in
     * the password dialog.
     */
    String userPWD = "555555";
    private static final int About_activity = 6;

    /**
     * Password and read-start step. It shows the progress dialog and, if advDevice.needPWD is set,
     * writes userPWD and sets writepassw, so a following disconnect is reported as a wrong
     * password. It resets askIdx and sends message 12 after 100 ms to begin read_config, and calls
     * rt.stop() at the end of every run.
     */
    Timer rt = new Timer(250, new Runnable() {
        @Override
        public void run() {

            showreading(2);
            Log.e(TAG, "go to password");
            if (ADdevice.mChatService.getConnectionState() == SpBLE.STATE_CONNECTED) {
                if (ADdevice.needPWD) {
                    writepassw = true;
                    ADdevice.mChatService.writepwd(userPWD);
                }
                ADdevice.askIdx = 0;

                mHandler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        bHandler.obtainMessage(12, 1, -1).sendToTarget();
                    }
                }, 100);
            }
            rt.stop();
        }
    });


    /**
     * Any open dialog is closed before leaving; the about screen's result is not handled.
     */
    private void gotoabout() {
        if (sdialog != null) {
            sdialog.dismiss();
        }

        Intent us = new Intent(getApplicationContext(), aboutActivity.class);
        startActivityForResult(us, About_activity);
    }

    /**
     * Called by read_config when askIdx reaches 11. The return is handled as request code 5 in
     * onActivityResult, which drops the connection.
     */
    private void gotosetting() {
        if (sdialog != null) {
            sdialog.dismiss();
        }

        ADdevice.mChatService.getConnectionState();
        Intent mIntent = new Intent(getApplicationContext(), settingActivity.class);
        startActivityForResult(mIntent, SET_DEVICE);
    }

    /**
     * Set only at the very end of ScanLeDevice, so the early returns there leave it unchanged.
     */
    boolean mScanning = false;
    private Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Posted SCAN_PERIOD after each scan start to end that scan.
     */
    Runnable mStopLeScan = new Runnable() {

        @Override
        public void run() {
            if (D)
                Log.d(TAG, "le delay time reached");
            ScanLeDevice(false);
        }
    };

    /**
     * Starts or stops the BLE scan, keeping mScanning and the scflag indicator in step. A start
     * needs permission, Bluetooth on, no open dialog and no running scan. It then clears the list,
     * schedules mStopLeScan and scans every advertisement in low-latency mode.
     */
    private void ScanLeDevice(final boolean enable) {
        Log.e(TAG, "scandle " + enable);
        if (enable) {
            // hashSet is cleared on every start request, even one that then returns early.
            hashSet.clear();
            if(!mPermissionOK){
                scflag.setVisibility(View.INVISIBLE);
                return;
            }
            if (!mBluetoothAdapter.isEnabled()) {
                if (D)
                    Log.d(TAG, "start bluetooth");
                Intent enableIntenta = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableIntenta, REQUEST_ENABLE_BT);
                scflag.setVisibility(View.INVISIBLE);
                return;
            }
        }

        if (enable) {
            // No scan starts while a dialog occupies sdialog; delayScand closes the dialog before
            // calling here.
            if (sdialog != null) {  // a dialog is showing, do not scan
                return;
            }
            if (mScanning) {
                if (D)
                    Log.e(TAG, "the le scan is already on");
                return;
            }

            if (isScandBLE) {
                if (D)
                    Log.d(TAG, "start the le scan, on time is " + SCAN_PERIOD + "ms");

                mLeDeviceListAdapter.clear();
                mLeDeviceListAdapter.notifyDataSetChanged();
                devicestv.setText(getString(R.string.devlist)+" (" + mLeDeviceListAdapter.getCount() + ")");

                // The automatic stop is queued before the scan is started.
                mHandler.postDelayed(mStopLeScan, SCAN_PERIOD);

                ScanSettings scanSettings = new ScanSettings.Builder()
                        .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                        .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
                        .build();
                // A null filter list means every advertisement is delivered; filtering happens in
                // mLeScanCallback.
                bluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();
                bluetoothLeScanner.startScan(null, scanSettings, mLeScanCallback);
                scflag.setVisibility(View.VISIBLE);
            }
        } else {

            if (!mScanning) {
                if (D)
                    Log.e(TAG, "the le scan is already off");
                scflag.setVisibility(View.INVISIBLE);
                return;
            }
            if (D)
                Log.d(TAG, "stop the le scan");
            scflag.setVisibility(View.INVISIBLE);
            // The pending automatic stop belongs to this scan and must not end the next one.
            mHandler.removeCallbacks(mStopLeScan);
            // The same callback object given to startScan must be passed here for the scan to
            // stop.
            bluetoothLeScanner.stopScan(mLeScanCallback);
            for (LeDeviceListAdapter.deviceAdv logged : mLeDeviceListAdapter.getList())
                DataLog.RefreshFile(mcontext, DataLog.getFlieName(logged.device.getAddress()));
            System.out.println("mydevices " + hashSet);
        }
        // Reached only after a real start or stop.
        mScanning = enable;
    }


    /**
     * Applies the user filters before decoding; with all filters off, every result is decoded.
     * Otherwise a result must pass each filter that is on. Name: a case-insensitive substring of
     * device.getName(), and unnamed devices are dropped. Address: must contain filterMacv,
     * case-insensitive. RSSI: must be strictly above filterRssi, so with -90 a result at -90 is
     * dropped and one at -89 kept.
     */
    ScanCallback mLeScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            BluetoothDevice device = result.getDevice();
            if (!filteron && !filteronmac && !filteronrssi) {
                sendScanRecodeData(result);
            } else {
                String name = device.getName();
                if (filteron) {
                    if (name == null) {
                        return;
                    }
                    if (name == null || (!name.toUpperCase().contains(filterName.toUpperCase()))) {
                        return;
                    }
                }
                if (filteronmac) {
                    if (!device.getAddress().toUpperCase().contains(filterMacv.toUpperCase())) {
                        return;
                    }
                }
                if (filteronrssi) {
                    if (result.getRssi() <= filterRssi) {
                        return;
                    }
                }
                sendScanRecodeData(result);
            }
        }

        // Only logged. The scan settings set no report delay, so results arrive one at a time
        // through onScanResult.
        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            super.onBatchScanResults(results);
            Log.d(TAG, "onBatchScanResults: ");
        }

        // A scan that cannot start hides the indicator and shows the error code in a failure
        // dialog.
        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
            scflag.setVisibility(View.INVISIBLE);
            Log.d(TAG, "onScanFailed: "+errorCode);
            showresult(false,  getString(R.string.startscanderr)+errorCode );
        }
    };

    /**
     * Permissions checked by checkPermission and recounted by updatePermission; the list is filled
     * once from onCreate.
     */
    List<String> mPermissionList = new ArrayList<>();
    /**
     * True only when none of mPermissionList is denied; ScanLeDevice will not start a scan
     * otherwise.
     */
    boolean mPermissionOK=false;

    /**
     * Shows a success or error message. check picks the genasucc or genaerr layout and the
     * matching background, and the button row is hidden. The dialog holds the sdialog slot until
     * it is dismissed.
     */
    private void  showresult(boolean check,String adsstr) {
        LayoutInflater mlyf = LayoutInflater.from(MainActivity.this);
        View myView= mlyf.inflate(R.layout.genasucc, null);
        if(check!=true)
            myView= mlyf.inflate(R.layout.genaerr, null);

        sdialog = new AlertDialog.Builder(MainActivity.this).setView(myView).show();
        if(check)
            sdialog.getWindow().setBackgroundDrawableResource(R.drawable.roundstyle5b);
        else
            sdialog.getWindow().setBackgroundDrawableResource(R.drawable.roundstyle5gb);
        TextView title=myView.findViewById(R.id.title);
        View butview=myView.findViewById(R.id.butview);
        butview.setVisibility(View.GONE);

        title.setText(adsstr);
        sdialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                sdialog = null;
            }
        });
    }

    /**
     * Recounts denied permissions. mPermissionOK is true only when the count is zero, so an empty
     * list also counts as granted.
     */
    private void updatePermission(){
        int denied = 0;
        for(int i=0;i<mPermissionList.size();i++)
            if(ContextCompat.checkSelfPermission(mcontext,mPermissionList.get(i))==PackageManager.PERMISSION_DENIED)
                denied++;
        Log.e(TAG, "mPermission DENIED Count " +denied);

        if (denied > 0) {
            mPermissionOK=false;
        }else{
            mPermissionOK=true;
        }
    }
    /**
     * Builds the permission list: location and legacy Bluetooth, plus scan, advertise and connect
     * on Android 12 and later. It records whether all are granted, asks for the missing ones
     * through PermissionX, and rechecks when the user answers.
     */
    private void checkPermission(){
        mPermissionList.add(Manifest.permission.ACCESS_FINE_LOCATION);
        mPermissionList.add(Manifest.permission.BLUETOOTH);
        mPermissionList.add(Manifest.permission.BLUETOOTH_ADMIN);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            mPermissionList.add(Manifest.permission.BLUETOOTH_SCAN);
            mPermissionList.add(Manifest.permission.BLUETOOTH_ADVERTISE);
            mPermissionList.add(Manifest.permission.BLUETOOTH_CONNECT);
        }
        int denied = 0;
        for(int i=0;i<mPermissionList.size();i++){
            // Counted at once, so mPermissionOK is already correct before the request's answer
            // arrives.
            if(ContextCompat.checkSelfPermission(mcontext,mPermissionList.get(i))==PackageManager.PERMISSION_DENIED) denied++; }

        Log.e(TAG, "mPermission DENIED Count "+denied);
        if (denied>0) {
            mPermissionOK=false;
        }else {
            mPermissionOK=true;
        }

        PermissionX.init(this)
                .permissions(mPermissionList)
                .onExplainRequestReason(new ExplainReasonCallback() {
                    @Override
                    public void onExplainReason(ExplainScope scope, List<String> deniedList) {
                        scope.showRequestReasonDialog(deniedList, "蓝牙连接需要该权限", "允许");
                    }
                })
                .request(new RequestCallback() {
                             @Override
                             public void onResult(boolean allGranted, List<String > grantedList, List<String > deniedList) {

                                 if(allGranted!=true) {
                                     for(int i=0;i<deniedList.size();i++){
                                         Log.e(TAG,"  "+deniedList.get(i));
                                     }
                                 }
                                 updatePermission();
                             }
                         }
                );
    }


    /**
     * Each accepted result gets its own thread, so several decodes can run at once and their posts
     * to bHandler may arrive out of order.
     */
    private void sendScanRecodeData(ScanResult result) {
        ScanRecodeDatadecode decode = new ScanRecodeDatadecode(result);
        decode.start();
    }

    /**
     * Synchronous decoder on the calling thread. It fetches the adapter's record for the device,
     * updates its RSSI and its timing from scandtick, and fills the same advertisement fields as
     * ScanRecodeDatadecode, without the userMode mask or hashSet. If iBeacon, acceleration, UID,
     * URL or TLM data was found, it refreshes the list and its count. It returns null if a
     * structure runs past the record.
     */
    public LeDeviceListAdapter.deviceAdv parseScanRecodeData(ScanResult result) {
        BluetoothDevice device = result.getDevice();
        byte[] scanRecord = result.getScanRecord().getBytes();
        byte[] macs = DataCovert.getStringhex(device.getAddress().replaceAll(":",""));

        LeDeviceListAdapter.deviceAdv adv = mLeDeviceListAdapter.getDevice(device);
        adv.rssi = result.getRssi();

        ByteBuffer wrapbuff = ByteBuffer.wrap(scanRecord).order(ByteOrder.LITTLE_ENDIAN);

        // The interval uses the scandtick field, not the result's own timestamp.
        if (adv.tick == 0) {
            adv.tick = scandtick;
            adv.timeinv = "--";
        } else {
            adv.timeinv = "" + (scandtick - adv.tick);
            adv.tick = scandtick;
        }
        boolean updLv = false;
        int adatalen = 0;
        byte adatalentmp;
        boolean decodeDxOpType = false;
        boolean baseinfo = false;
        while (wrapbuff.remaining() > 2) {
            adatalen = wrapbuff.get();
            if (adatalen <= 0 || wrapbuff.remaining() < adatalen) {
                break;
            }
            byte ADflag = wrapbuff.get();
            adatalentmp = (byte) (adatalen - 1);

            switch (ADflag) {
                case (byte) 0x01:// FLAG
                    if (adatalentmp > 0) {
                        adv.flags = wrapbuff.get();
                        adatalentmp--;
                    }
                    break;
                case (byte) 0x04:// 32-bit Service UUID
                case (byte) 0x05:
                    while (adatalentmp >= 4) {
                        wrapbuff.getInt();
                        adatalentmp -= 4;
                    }
                    break;
                case (byte) 0x02:// 16-bit Service UUID
                case (byte) 0x03:
                case (byte) 0x14:
                    byte[] serviceUuidBytes = new byte[adatalentmp];
                    wrapbuff.get(serviceUuidBytes, 0, serviceUuidBytes.length);
                    while (adatalentmp >= 2) {
                        adatalentmp -= 2;
                    }
                    if(serviceUuidBytes.length >= 2 && serviceUuidBytes[0]==(byte)0xA5 &&serviceUuidBytes[1]==(byte)0xFD){
                        decodeDxOpType = true;
                    }

                    break;
                case (byte) 0x06:// 128-bit Service UUID
                case (byte) 0x07:
                case (byte) 0x15:
                    while (adatalentmp >= 16) {
                        wrapbuff.getLong();
                        wrapbuff.getLong();
                        adatalentmp -= 16;
                    }
                    break;
                case (byte) 0x08:// Local Name
                case (byte) 0x09:
                    byte[] temp = new byte[adatalentmp];
                    wrapbuff.get(temp, 0, temp.length);
                    adv.localName = new String(temp).trim();
                    if (decodeDxOpType) {
                        adv.dxDevice = true;
                        Log.e(TAG, "this is dx device");
                    }
                    adatalentmp = 0;
                    break;
                case (byte) 0xff:// Manufacturer data
                    // Here both checks come before reading. Shorter manufacturer data is therefore
                    // skipped whole by the step after the switch.
                    if (adatalentmp > 22 && wrapbuff.remaining() > adatalentmp) {
                        byte[] Namf = new byte[adatalentmp];
                        wrapbuff.get(Namf, 0, Namf.length);
                        if (!baseinfo) {
                            // The first long manufacturer entry decides. One starting 4C is tested
                            // for the iBeacon layout; any other ends iBeacon checks for this
                            // record.
                            if (Namf[0] == (byte) 0x4c) {
                                baseinfo = true;
                                if (Namf.length >= 25 && Namf[1] == 0x00 && (Namf[3] & 0XFF) >= 21) {
                                    adv.ibeancon = true;
                                    adv.ib_uuid = DataCovert.getHexString(Namf, 4, 16).replaceAll(" ", "");
                                    int mamm = (Namf[20] & 0xff) << 8 | (Namf[21] & 0xff);
                                    adv.ib_major = "" + mamm;
                                    mamm = (Namf[22] & 0xff) << 8 | (Namf[23] & 0xff);
                                    adv.ib_minor = "" + mamm;
                                    mamm = Namf[24];
                                    adv.ib_dist = "" + mamm;
                                    Log.d(TAG, adv.ib_uuid + "  " + adv.ib_major + "  " + adv.ib_minor + "  " + adv.ib_dist);
                                    updLv = true;
                                }
                            } else {
                                baseinfo = true;
                            }
                        }
                        adatalentmp = 0;
                    }
                    break;
                case (byte) 0x16:
                    // service data
                    byte[] ADS = new byte[adatalentmp];
                    wrapbuff.get(ADS, 0, ADS.length);
                    // Same AB FE battery and acceleration decoding as in ScanRecodeDatadecode.
                    // Only the acceleration case marks the list for refresh.
                    if (ADS.length >= 3 && ADS[0] == (byte) 0xAB && ADS[1] == (byte) 0xFE) {
                        // batt
                        if (DataCovert.compareBytebuf(macs, ADS, 3)) {
                            int batt = ADS[2] & 0XFF;
                            adv.batsoc = batt;
                        } else {
                            if (adatalentmp >= 14) {
                                byte[] accdata = new byte[12];
                                for (int i = 0; i < 12; i++) {
                                    accdata[i] = ADS[2 + i];
                                }
                                ByteBuffer wrapbuffx = ByteBuffer.wrap(accdata).order(ByteOrder.BIG_ENDIAN);
                                adv.acc = true;
                                adv.accv[0] = wrapbuffx.getFloat();
                                adv.accv[1] = wrapbuffx.getFloat();
                                adv.accv[2] = wrapbuffx.getFloat();
                                updLv = true;
                            }
                        }
                        baseinfo = true;
                    }
                    if (ADS.length >= 4 && ADS[0] == (byte) 0xAA && ADS[1] == (byte) 0xFE) {
                        if (ADS[2] == (byte) 0x00 && ADS.length >= 20) {
                            adv.uid = true;
                            adv.uid_rssi = "" + ADS[3];
                            String uns = DataCovert.getHexString(ADS, 4, 10).replaceAll(" ", "");
                            String uid = DataCovert.getHexString(ADS, 14, 6).replaceAll(" ", "");

                            adv.uid_name = uns;
                            adv.uid_id = uid;
                            updLv = true;
                        }
                        if (ADS[2] == (byte) 0x10) {
                            adv.url = true;
                            String[] prix = new String[]{"http://www.", "https://www.", "http://", "https://"};
                            String[] back = new String[]{".com/", ".org/", ".edu/", ".net/", ".info/", ".biz/", ".gov/",
                                    ".com", ".org", ".edu", ".net", ".info", ".biz", ".gov", ".com", ".com", ".com"};

                            adv.url_rssi = "" + ADS[3];
                            if (adatalentmp > 5) {
                                int flagandcom = adatalentmp - 5;
                                byte[] temx = new byte[flagandcom];
                                for (int i = 0; i < flagandcom; i++) {
                                    temx[i] = ADS[5 + i];
                                }

                                if ((temx[flagandcom - 1] & 0xff) < 17) {
                                    byte[] urez = new byte[flagandcom - 1];
                                    for (int i = 0; i < flagandcom - 1; i++) {
                                        urez[i] = temx[i];
                                    }

                                    String urlink = prix[ADS[4] & 0X03] + new String(urez).trim() + back[temx[flagandcom - 1] & 0X0f];
                                    adv.url_link = urlink;
                                } else {
                                    String urez = prix[ADS[4] & 0X03] + new String(temx).trim();
                                    adv.url_link = urez;
                                }
                            }
                            updLv = true;
                        }
                        if (ADS[2] == (byte) 0x20) {
                            adv.tlm = true;
                            int ver = ADS[3] & 0xff;
                            adv.tlm_ver = "" + ver;
                            if (adatalentmp > 4) {
                                int len = adatalentmp - 4;
                                byte[] temx = new byte[len];
                                for (int i = 0; i < len; i++) {
                                    temx[i] = ADS[4 + i];
                                }
                                Log.e(TAG, "TLM data " + DataCovert.getHexString(temx, 0, len));
                                // Shorter TLM payloads are only logged.
                                if (len >= 12) {
                                    ByteBuffer wrapbufftlm = ByteBuffer.wrap(temx).order(ByteOrder.LITTLE_ENDIAN);
                                    int bat = DataCovert.getByteInt(temx, 0, 2);
                                    adv.tlm_bat = bat + "mv";
                                    wrapbufftlm.getShort();
                                    wrapbufftlm.getShort();
                                    bat = temx[2];
                                    adv.tlm_tmp = bat + "°C";

                                    int tlm_datacount = DataCovert.getByteInt(temx, 4, 4);
                                    adv.tlm_count = "" + tlm_datacount;
                                    int tlm_tm = DataCovert.getByteInt(temx, 8, 4);
                                    adv.tlm_time = "" + DataCovert.getvalTime(tlm_tm);
                                } else {
                                    Log.e(TAG, "tlm Error " + DataCovert.getHexString(temx, 0, len));
                                }
                            }
                            updLv = true;
                        }
                        baseinfo = true;
                    }

                    adatalentmp = 0;
                    break;
            }
            if (adatalentmp > 0) {
                if (wrapbuff.position() + adatalentmp > scanRecord.length) {
                    return null;
                }
                wrapbuff.position(wrapbuff.position() + adatalentmp);
            }
        }
        // kickDev runs after every parse, whether or not anything changed.
        mLeDeviceListAdapter.kickDev();
        if (updLv) {
            mLeDeviceListAdapter.notifyDataSetChanged();
            // This label is built from the literal "Devices(" rather than R.string.devlist, unlike
            // the other count updates.
            devicestv.setText("Devices("+  mLeDeviceListAdapter.getCount()+")");}
         return adv;
     }

    /**
     * Loads the filters from the "perference" file. Defaults: empty name and address, RSSI -90 and
     * all three filters off. The key "filteronssi" must stay identical to the one in saveFilter.
     */
    private void readsetting(){
        SharedPreferences sp = mcontext.getSharedPreferences("perference", mcontext.MODE_PRIVATE);
        filterName = sp.getString("filterName", "");
        filterMac = sp.getString("filterMac", "");
        filterRssi = sp.getInt("filterRssi", -90);
        filteron = sp.getBoolean("filteron", false);
        filteronmac = sp.getBoolean("filteronmac", false);
        filteronrssi= sp.getBoolean("filteronssi", false);
        // Same normalisation as after the filter dialog, so a stored address with or without
        // colons is matched in one form.
        filterMacv = DataCovert.formatWithColon(filterMac.replace(":",""));
    }
    /**
     * Writes all six filter values with commit, which writes synchronously on the calling thread.
     */
    private void saveFilter(){
        SharedPreferences settings = getSharedPreferences("perference", MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("filterName", filterName);
        editor.putString("filterMac", filterMac);
        editor.putInt("filterRssi", filterRssi);
        editor.putBoolean("filteron", filteron);
        editor.putBoolean("filteronmac",filteronmac);
        editor.putBoolean("filteronssi",filteronrssi);
        editor.commit();
    }


    /**
     * msg.what codes for bHandler. MESSAGE_SCANDDataBack is posted by the decode threads; the rest
     * come from whatever else holds bHandler.
     */
    public static final int MESSAGE_STATE_CHANGE = 1;
    public static final int MESSAGE_READ = 2;
    public static final int MESSAGE_WRITE = 3;
    public static final int MESSAGE_DEVICE_NAME = 4;
    public static final int MESSAGE_TOAST = 5;
    public static final int MESSAGE_BatteryREAD = 8;
    public static final int MESSAGE_CMDREAD = 10;
    public static final int MESSAGE_SCANDData = 30;
    public static final int MESSAGE_SCANDDataBack = 31;
    public static final int MESSAGE_FrameREAD = 22;
    public static final int MESSAGE_AuthREAD = 21;
    /**
     * Negative, so it differs from every positive code above.
     */
    public static final int MESSAGE_ConnectFail=-1;
    public static final String DEVICE_NAME = "device_name";
    public static final String TOAST = "toast";

    /**
     * Reads a string from the same "perference" file used for the filters, returning def when the
     * key is absent.
     */
    String Load_Config(String KEY, String def) {
        SharedPreferences sp = mcontext.getSharedPreferences("perference", mcontext.MODE_PRIVATE);
        String savefig = sp.getString(KEY, def);
        return savefig;
    }

    /**
     * Saves one string to the "perference" file synchronously with commit.
     */
    void Save_config(String KEY, String config) {
        SharedPreferences settings = getSharedPreferences("perference", MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(KEY, config);
        editor.commit();
    }

    /**
     * True when either the GPS or the network location provider is enabled.
     */
    boolean gpsIsOpen(Context context) {
        LocationManager locationManager
                = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        boolean gps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean network = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        if (gps || network) {
            return true;
        }
        return false;
    }

    /**
     * Only prompts: with location off it shows a toast and opens the system location settings, but
     * it does not block scanning itself.
     */
    private void checkScand() {
        boolean gps = gpsIsOpen(mcontext);
        if (!gps) {
            showTextToast("蓝牙搜索需要开启定位服务");
            Intent scan_il = new Intent(
                    Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            startActivityForResult(scan_il, REQUEST_CODE_OPEN_GPS);
        }
    }



    /**
     * The open dialog is dismissed so its window does not outlive the activity.
     */
    @Override
    protected void onDestroy() {
        if (sdialog != null) {
            sdialog.dismiss();
        }
        super.onDestroy();
    }

    /**
     * Restarts scanning 2.5 s later, used after a failed or dropped connection; a result dialog
     * shown in the meantime is closed when the runnable fires.
     */
    private void delayScand() {
        mHandler.postDelayed(new Runnable() {
                                 @Override
                                 public void run() {
                                     if (sdialog != null) {
                                         sdialog.dismiss();
                                     }
                                     ScanLeDevice(true);
                                 }
                             }
                , 2500);
    }


    /**
     * One step of the configuration read. It clears locktx, quits unless connected, takes the next
     * request from advDevice.runask() and sets the progress label to askIdx * 10 percent. A
     * successful write advances askIdx, and the device's reply triggers the next step through
     * MESSAGE_READ; a failed write is retried after 200 ms.
     */
    private void read_config() {
        locktx = false;
        if (ADdevice.mChatService.getConnectionState() != SpBLE.STATE_CONNECTED)
            return;
        byte[] txByte = ADdevice.runask();
        if (prom != null) {
            prom.setText(ADdevice.askIdx * 10 + "%");
            if(statetv!=null)statetv.setText(getString(R.string.dmreading));
        }
        if (txByte != null) {
            if (ADdevice.mChatService.write(txByte)) {
                ADdevice.askIdx++;
            } else {
                Log.e(TAG, "delay reTry");
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        read_config();
                    }
                }, 200);
            }
        } else {
            // When runask has nothing to send, askIdx still advances, and the next step is
            // scheduled only while askIdx is below 10. Reaching exactly 11 opens the settings
            // screen: for example, askIdx 10 becomes 11 here and gotosetting runs.
            ADdevice.askIdx++;
            if (ADdevice.askIdx < 10)
            {
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        read_config();
                    }
                }, 100);
            }
            Log.d(TAG,"readIdx "+ADdevice.askIdx);
            if (ADdevice.askIdx == 11) {
                Log.e(TAG, "read finish go to next activity");
                gotosetting();
            }
        }
    }
    /**
     * Switches the if (D) debug logs on and off.
     */
    boolean D=true;
    /**
     * Shared advDevice instance whose mChatService carries the link; askIdx on it counts the steps
     * of the authentication and read sequence.
     */
    advDevice ADdevice;

    private BluetoothAdapter mBluetoothAdapter;
    BluetoothLeScanner bluetoothLeScanner;

    // scand data

    ListView dlistview;
    LeDeviceListAdapter mLeDeviceListAdapter;
    TextView devicestv;
    ProgressBar scflag;

    /**
     * The single dialog slot. Each popup stores itself here and its dismiss listener sets it back
     * to null; a non-null value keeps ScanLeDevice from starting.
     */
    AlertDialog sdialog;
    private SwitchButton mChangeSb;
    SwitchButton mChangeSb2;
    SwitchButton mChangeSb3;

    /**
     * Filter state loaded by readsetting, edited in setFliter and saved by saveFilter; filterMacv
     * is the normalised form of filterMac used for matching.
     */
    private String filterName;
    private String filterMac;
    private String filterMacv;
    private int filterRssi;
    private boolean filteron;
    private boolean filteronmac;
    private boolean filteronrssi;

    /**
     * Receive time that parseScanRecodeData uses for its interval calculation.
     */
    long scandtick ;
    /**
     * Addresses seen with the A5 FD service UUID during the current scan. Decode threads write to
     * it, so the set is synchronized; it is cleared when a scan starts and printed when the scan
     * stops.
     */
    Set<String > hashSet =Collections.synchronizedSet(new HashSet<>());
}
