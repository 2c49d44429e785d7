/*
 * Device list: paired classic devices ([SPP]) and BLE devices found by a scan ([BLE]). A tap opens
 * comMainActivity on that device; BLE devices get the last saved service and characteristic UUIDs.
 */
package com.talvoza.ibeacon;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

public class DeviceListActivity extends AppCompatActivity {
    public static final String EXTRAS_DEVICE = "device";
    public static final String EXTRAS_TYPE = "type";
    public static final String EXTRAS_UART = "uart";
    public static final String EXTRAS_RXI = "rxi";
    public static final String EXTRAS_TXO = "txo";
    private static final long SCAN_PERIOD = 10000;

    private final List<BluetoothDevice> devices = new ArrayList<>();
    private final List<String> types = new ArrayList<>();
    private final Handler handler = new Handler();
    private BluetoothAdapter adapter;
    private BaseAdapter listAdapter;

    /** The service, RX and TX characteristic UUIDs last saved, or the serial module's defaults. */
    public static String[] Read_LastUUID(Context context) {
        SharedPreferences sp = context.getSharedPreferences("perference", MODE_PRIVATE);
        return new String[]{sp.getString("uuid_service", "0000FFE0-0000-1000-8000-00805F9B34FB"),
                sp.getString("uuid_rxi", "0000FFE1-0000-1000-8000-00805F9B34FB"),
                sp.getString("uuid_txo", "0000FFE1-0000-1000-8000-00805F9B34FB")};
    }

    private final BluetoothAdapter.LeScanCallback scanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    add(device, "[BLE]");
                }
            });
        }
    };

    private final Runnable stopScan = new Runnable() {
        @Override
        public void run() {
            adapter.stopLeScan(scanCallback);
            findViewById(R.id.progress_bar).setVisibility(View.GONE);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_devicesearch);
        adapter = BluetoothAdapter.getDefaultAdapter();
        ListView list = findViewById(R.id.lvBTDevices);
        listAdapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return devices.size();
            }

            @Override
            public Object getItem(int i) {
                return devices.get(i);
            }

            @Override
            public long getItemId(int i) {
                return i;
            }

            @Override
            public View getView(int i, View view, ViewGroup parent) {
                if (view == null) view = getLayoutInflater().inflate(R.layout.listitem_device, parent, false);
                String name = devices.get(i).getName();
                ((TextView) view.findViewById(R.id.device_name)).setText(types.get(i) + " " + (name == null ? "" : name));
                ((TextView) view.findViewById(R.id.device_address)).setText(devices.get(i).getAddress());
                return view;
            }
        };
        list.setAdapter(listAdapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int i, long id) {
                open(i);
            }
        });
        findViewById(R.id.refresh).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refresh();
            }
        });
        refresh();
    }

    private void refresh() {
        devices.clear();
        types.clear();
        for (BluetoothDevice d : adapter.getBondedDevices()) add(d, "[SPP]");
        handler.removeCallbacks(stopScan);
        adapter.stopLeScan(scanCallback);
        adapter.startLeScan(scanCallback);
        findViewById(R.id.progress_bar).setVisibility(View.VISIBLE);
        handler.postDelayed(stopScan, SCAN_PERIOD);
    }

    private void add(BluetoothDevice device, String type) {
        for (int i = 0; i < devices.size(); i++) {
            if (devices.get(i).getAddress().equals(device.getAddress()) && types.get(i).equals(type)) return;
        }
        devices.add(device);
        types.add(type);
        listAdapter.notifyDataSetChanged();
    }

    private void open(int i) {
        stopScan.run();
        handler.removeCallbacks(stopScan);
        Intent intent = new Intent(this, comMainActivity.class);
        intent.putExtra(EXTRAS_DEVICE, devices.get(i));
        intent.putExtra(EXTRAS_TYPE, types.get(i));
        String[] uuid = Read_LastUUID(this);
        intent.putExtra(EXTRAS_UART, uuid[0]);
        intent.putExtra(EXTRAS_RXI, uuid[1]);
        intent.putExtra(EXTRAS_TXO, uuid[2]);
        startActivity(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        handler.removeCallbacks(stopScan);
        adapter.stopLeScan(scanCallback);
    }
}
