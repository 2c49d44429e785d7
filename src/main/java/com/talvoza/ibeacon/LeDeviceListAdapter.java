/*
 * Holds one record per Bluetooth device address and binds those records to list rows. Scan code
 * passes a deviceAdv plus a flag bit set to addDevice, which either appends the record or merges
 * the flagged sections into the existing entry with the same address, also timing the gap between
 * sightings. kickDev prunes entries that carry no recognized section or fail the optional name
 * filter, and getView shows each section block only when its boolean is set. Pressing a row's
 * button posts a DeviceClick message to the handler given at construction.
 */
package com.talvoza.ibeacon;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.UUID;

public class LeDeviceListAdapter extends BaseAdapter {
	/**
	 * Backing list for the adapter; getList returns this same object, so changes made through it
	 * are seen by getView and getCount.
	 */
	private ArrayList<deviceAdv> deviceAdvs;
	private LayoutInflater mInflator;
	private String TAG = "LeDeviceListAdapter";

	/**
	 * Receives the DeviceClick message posted from a row's button.
	 */
	private Handler mhandler;

	/**
	 * Name filter used only by kickDev; when on, entries whose localName does not start with
	 * filterName are pruned.
	 */
	boolean filteron = false;
	String filterName = "";

	/**
	 * Message `what` code for a row button press; arg1 is the row position and obj is the
	 * BluetoothDevice.
	 */
	public static final int DeviceClick = 0x0b;

	public LeDeviceListAdapter(Context mContext, Handler handler) {
		super();
		mhandler = handler;
		deviceAdvs = new ArrayList<deviceAdv>();
		// The context must be an Activity, because the cast fails otherwise.
		mInflator = ((Activity) mContext).getLayoutInflater();
	}

	public ArrayList<deviceAdv> getList() {
		return deviceAdvs;
	}

	/**
	 * Removes at most one entry per call, the first that is either inactive or rejected by the
	 * filter. Breaking right after remove avoids walking an index that has just shifted.
	 */
	public void kickDev() {
		for (int i = 0; i < deviceAdvs.size(); i++) {
			if (!deviceAdvs.get(i).isact()) {
				deviceAdvs.remove(i);
				break;
			} else {
				// Comparison is a case-insensitive prefix match. For example, filter "ib" keeps
				// "IBeacon01" and removes "Tag1", and a null localName is always removed while the
				// filter is on.
				if (filteron && (deviceAdvs.get(i).localName == null 
						|| !deviceAdvs.get(i).localName.toUpperCase().startsWith(filterName.toUpperCase()))) {
					deviceAdvs.remove(i);
					break;
				}
			}
		}
	}

	/**
	 * Only stores the settings; nothing is pruned until kickDev runs.
	 */
	public void setNameFliter(boolean button, String pref1) {
		filteron = button;
		filterName = pref1;
	}

	/**
	 * One device's latest advertisement data, grouped into sections that each have a boolean
	 * marking that it has been received at least once.
	 */
	public static class deviceAdv {
		boolean ibeancon = false;
		boolean uid = false;
		boolean url = false;
		boolean tlm = false;
		boolean acc = false;
		boolean user = false;
		boolean dxDevice = false;

		/**
		 * True when any section boolean is set; kickDev removes entries for which this is false.
		 */
		public boolean isact() {
			if (dxDevice)
				return true;
			if (ibeancon)
				return true;
			if (uid)
				return true;
			if (url)
				return true;
			if (tlm)
				return true;
			if (acc)
				return true;
			if (user)
				return true;
			return false;
		}

		int batsoc;
		float[] accv = new float[3];
		public BluetoothDevice device = null;
		int rssi;
		int flags = 0;
		/**
		 * Timestamp of the last sighting; 0 means none has been recorded yet, which addDevice uses
		 * to skip the interval on the first merge.
		 */
		long tick = 0;
		/**
		 * Interval between the last two sightings as text, shown in the row with an " ms" suffix.
		 */
		String timeinv;
		String localName = "N/A";
		int manufacturer;
		ArrayList<UUID> uuids = new ArrayList<UUID>();
		String ib_uuid;
		String ib_major;
		String ib_minor;
		String ib_dist;
		String uid_name;
		String uid_id;
		String uid_rssi;
		String url_link;
		String url_rssi;
		String tlm_ver;
		String tlm_bat;
		String tlm_tmp;
		String tlm_count;
		String tlm_time;
		String userAdv;
	}

	/**
	 * Matches by address and removes only the first match; when nothing matches, the list is
	 * unchanged and the failure is logged.
	 */
	public void remove(BluetoothDevice device) {
		if (deviceAdvs.size() == 0)
			return;
		for (int i = 0; i < deviceAdvs.size(); i++) {

			if (device.getAddress().equals(deviceAdvs.get(i).device.getAddress())) {
				deviceAdvs.remove(i);
				return;
			}
		}
		Log.e(TAG, "remove Device Fail " + device.getAddress());
	}

	/**
	 * Ignores its arguments, leaves the list unchanged and always returns true.
	 */
	public boolean addDevice(int flags, BluetoothDevice device, byte[] scanRecord) {

		return true;
	}

	// flags is a bit set telling which parts of adv were updated by the scan
	public boolean addDevice(deviceAdv adv, int flags) {

		// An empty list gets the same add rule as an unmatched address below, since there is
		// nothing to merge into.
		if (deviceAdvs.size() == 0) {

			// If bit 0x01 is clear, the record is added. If it is set, 0x80 must be set too. So
			// flags 0x02 adds, 0x01 does not, and 0x81 does.
			if ((flags & 0x01) == 0) {
				deviceAdvs.add(adv);
			} else {
				if ((flags & 0x80) != 0)
					deviceAdvs.add(adv);
			}
			return true;
		}

		for (int i = 0; i < deviceAdvs.size(); i++) {

			// Entries are keyed by device address; a match merges into the stored entry instead of
			// adding adv.
			if (adv.device.getAddress().equals(deviceAdvs.get(i).device.getAddress())) {

				deviceAdv item = deviceAdvs.get(i);
				// With a stored tick of 1000 and adv.tick of 1250, timeinv becomes "250" and the
				// stored tick becomes 1250; on the first merge it shows "--".
				if (deviceAdvs.get(i).tick == 0) {
					deviceAdvs.get(i).tick = adv.tick;
					deviceAdvs.get(i).timeinv = "--";
				} else {
					long tick = adv.tick - deviceAdvs.get(i).tick;
					deviceAdvs.get(i).timeinv = "" + tick;
					deviceAdvs.get(i).tick = adv.tick;
				}
				// RSSI is always refreshed; every other field is copied only when its flag bit is
				// set, so sections from earlier scans survive.
				deviceAdvs.get(i).rssi = adv.rssi;

				// Each bit copies one section and sets its boolean for good: 0x100 user, 0x40
				// battery, 0x20 acceleration, 0x04 uid, 0x08 url, 0x10 tlm, 0x02 iBeacon, 0x01
				// local name. The flags value itself is not stored in the entry.
				if ((flags & 0x100) != 0) {
					deviceAdvs.get(i).user = true;
					deviceAdvs.get(i).userAdv = adv.userAdv;
				}

				if ((flags & 0x40) != 0)
					deviceAdvs.get(i).batsoc = adv.batsoc;
				if ((flags & 0x20) != 0) {
					deviceAdvs.get(i).acc = true;
					deviceAdvs.get(i).accv[0] = adv.accv[0];
					deviceAdvs.get(i).accv[1] = adv.accv[1];
					deviceAdvs.get(i).accv[2] = adv.accv[2];
				}

				if ((flags & 0x04) != 0) {
					deviceAdvs.get(i).uid = true;
					deviceAdvs.get(i).uid_rssi = adv.uid_rssi;
					deviceAdvs.get(i).uid_name = adv.uid_name;
					deviceAdvs.get(i).uid_id = adv.uid_id;
				}

				if ((flags & 0x08) != 0) {
					deviceAdvs.get(i).url = true;
					deviceAdvs.get(i).url_rssi = adv.url_rssi;
					deviceAdvs.get(i).url_link = adv.url_link;
				}

				if ((flags & 0x10) != 0) {
					deviceAdvs.get(i).tlm = true;
					deviceAdvs.get(i).tlm_time = adv.tlm_time;
					deviceAdvs.get(i).tlm_ver = adv.tlm_ver;
					deviceAdvs.get(i).tlm_bat = adv.tlm_bat;
					deviceAdvs.get(i).tlm_tmp = adv.tlm_tmp;
					deviceAdvs.get(i).tlm_count = adv.tlm_count;
				}

				if ((flags & 0x02) != 0) {
					deviceAdvs.get(i).ibeancon = true;
					deviceAdvs.get(i).ib_dist = adv.ib_dist;
					deviceAdvs.get(i).ib_minor = adv.ib_minor;
					deviceAdvs.get(i).ib_major = adv.ib_major;
					deviceAdvs.get(i).ib_uuid = adv.ib_uuid;
				}

				if ((flags & 0x01) != 0) {
					deviceAdvs.get(i).localName = adv.localName;
				}
				return true;

			}
		}
		// Same add rule as for an empty list; the adv object itself is stored, not a copy.
		if ((flags & 0x01) == 0) {
			deviceAdvs.add(adv);
		} else {
			if ((flags & 0x80) != 0)
				deviceAdvs.add(adv);
		}
		return true;
	}

	/**
	 * Returns the entry for this address, creating and appending a blank one that holds only the
	 * device when none exists, so the caller can fill it in place.
	 */
	public deviceAdv getDevice(BluetoothDevice device) {
		if (deviceAdvs.size() == 0) {
			deviceAdv item = new deviceAdv();
			item.device = device;
			deviceAdvs.add(item);
			return deviceAdvs.get(0);
		}
		for (int i = 0; i < deviceAdvs.size(); i++) {
			if (device.getAddress().equals(deviceAdvs.get(i).device.getAddress())) {
				return deviceAdvs.get(i);
			}
		}

		deviceAdv item = new deviceAdv();
		item.device = device;
		deviceAdvs.add(item);
		return deviceAdvs.get(deviceAdvs.size() - 1);
	}

	public BluetoothDevice getDevice(int position) {
		return deviceAdvs.get(position).device;
	}

	public void clear() {
		deviceAdvs.clear();
	}

	@Override
	public int getCount() {
		return deviceAdvs.size();
	}

	@Override
	public Object getItem(int i) {
		return deviceAdvs.get(i);
	}

	@Override
	public long getItemId(int i) {
		// Uses the position as the id, so ids change when entries are removed.
		return i;
	}

	@Override
	public View getView(int pos, View view, ViewGroup viewGroup) {
		ViewHolder viewHolder;
		// Row views are recycled: the lookups run once per inflated view and are cached in the tag
		// as a ViewHolder.
		if (view == null) {
			view = mInflator.inflate(R.layout.ibeanitem, null);
			viewHolder = new ViewHolder();
			viewHolder.deviceAddress = view.findViewById(R.id.device_address);
			viewHolder.deviceName = view.findViewById(R.id.device_name);
			viewHolder.deviceRssi = view.findViewById(R.id.device_rssi);
			viewHolder.deviceInfo = view.findViewById(R.id.device_info);
			viewHolder.conbut = view.findViewById(R.id.conbut);
			viewHolder.backG = view.findViewById(R.id.backg);
			viewHolder.ibeacon = view.findViewById(R.id.viewib);
			viewHolder.uid = view.findViewById(R.id.viewuid);
			viewHolder.url = view.findViewById(R.id.viewurl);
			viewHolder.tlm = view.findViewById(R.id.viewtlm);
			viewHolder.acc = view.findViewById(R.id.viewacc);
			viewHolder.batsoc = view.findViewById(R.id.batsoc);
			viewHolder.ib_uuid = view.findViewById(R.id.ib_uuid);
			viewHolder.ib_major = view.findViewById(R.id.ib_major);
			viewHolder.ib_minor = view.findViewById(R.id.ib_minor);
			viewHolder.ib_dist = view.findViewById(R.id.ib_dist);
			viewHolder.uid_name = view.findViewById(R.id.uid_name);
			viewHolder.uid_id = view.findViewById(R.id.uid_id);
			viewHolder.uid_rssi = view.findViewById(R.id.uid_rssi);
			viewHolder.url_link = view.findViewById(R.id.url_link);
			viewHolder.url_rssi = view.findViewById(R.id.url_rssi);
			viewHolder.tlm_bat = view.findViewById(R.id.tlm_bat);
			viewHolder.tlm_tmp = view.findViewById(R.id.tlm_tmp);
			viewHolder.tlm_count = view.findViewById(R.id.tlm_count);
			viewHolder.tlm_time = view.findViewById(R.id.tlm_time);
			viewHolder.accx = view.findViewById(R.id.accx);
			viewHolder.accy = view.findViewById(R.id.accy);
			viewHolder.accz = view.findViewById(R.id.accz);
			viewHolder.user = view.findViewById(R.id.viewuser);
			viewHolder.useradv = view.findViewById(R.id.useradv);
			view.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) view.getTag();
		}

		// The listener is replaced on every bind so that a recycled row reports its current
		// position.
		viewHolder.conbut.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Log.e(TAG, "ibeacon click " + pos + "  " + deviceAdvs.get(pos).device.getAddress());
				Message msgg = mhandler.obtainMessage(DeviceClick, pos, 0, deviceAdvs.get(pos).device);
				msgg.sendToTarget();
			}
		});
		deviceAdv deviceAdv = deviceAdvs.get(pos);
		// A batsoc of 0 is shown as "--%", so a real 0% reading looks like no reading.
		if (deviceAdv.batsoc == 0)
			viewHolder.batsoc.setText("--%");
		else
			viewHolder.batsoc.setText("" + deviceAdv.batsoc + "%");
		BluetoothDevice device = deviceAdv.device;
		viewHolder.deviceName.setText(device.getName());
		viewHolder.deviceAddress.setText("MAC: " + device.getAddress());
		viewHolder.deviceRssi.setText("" + deviceAdv.rssi + "dbm");

		// Uses the entry's own flags field, which addDevice never sets from its argument.
		if (deviceAdv.flags != 0)
			viewHolder.conbut.setVisibility(View.VISIBLE);
		else
			viewHolder.conbut.setVisibility(View.INVISIBLE);

		// The advertised local name replaces the device name unless it is missing or still the
		// "N/A" default.
		if (deviceAdv.localName == null || "N/A".equals(deviceAdv.localName))
			;
		else
			viewHolder.deviceName.setText(deviceAdv.localName);
		viewHolder.deviceInfo.setText("<-> " + deviceAdv.timeinv + " ms");

		// Every section uses GONE when absent, so a recycled row does not keep another device's
		// block visible.
		if (deviceAdv.ibeancon) {
			viewHolder.ibeacon.setVisibility(View.VISIBLE);
			viewHolder.ib_uuid.setText(deviceAdv.ib_uuid);
			viewHolder.ib_major.setText(deviceAdv.ib_major);
			viewHolder.ib_minor.setText(deviceAdv.ib_minor);
			viewHolder.ib_dist.setText(deviceAdv.ib_dist);
		} else {
			viewHolder.ibeacon.setVisibility(View.GONE);
		}
		if (deviceAdv.uid) {
			viewHolder.uid.setVisibility(View.VISIBLE);
			viewHolder.uid_name.setText(deviceAdv.uid_name);
			viewHolder.uid_id.setText(deviceAdv.uid_id);
			viewHolder.uid_rssi.setText(deviceAdv.uid_rssi);
		} else {
			viewHolder.uid.setVisibility(View.GONE);
		}
		if (deviceAdv.url) {
			viewHolder.url.setVisibility(View.VISIBLE);
			viewHolder.url_link.setText(deviceAdv.url_link);
			viewHolder.url_rssi.setText(deviceAdv.url_rssi);
		} else {
			viewHolder.url.setVisibility(View.GONE);
		}
		if (deviceAdv.tlm) {
			viewHolder.tlm.setVisibility(View.VISIBLE);
			viewHolder.tlm_bat.setText(deviceAdv.tlm_bat);
			viewHolder.tlm_tmp.setText(deviceAdv.tlm_tmp);
			viewHolder.tlm_count.setText(deviceAdv.tlm_count);
			viewHolder.tlm_time.setText(deviceAdv.tlm_time);
		} else {
			viewHolder.tlm.setVisibility(View.GONE);
		}
		if (deviceAdv.acc) {
			viewHolder.acc.setVisibility(View.VISIBLE);
			// Acceleration values are shown with an "mg" suffix.
			viewHolder.accx.setText(deviceAdv.accv[0] + "mg");
			viewHolder.accy.setText(deviceAdv.accv[1] + "mg");
			viewHolder.accz.setText(deviceAdv.accv[2] + "mg");
		} else {
			viewHolder.acc.setVisibility(View.GONE);
		}
		if (deviceAdv.user) {
			viewHolder.user.setVisibility(View.VISIBLE);
			viewHolder.useradv.setText(deviceAdv.userAdv);
		} else {
			viewHolder.user.setVisibility(View.GONE);
		}

		return view;
	}

	/**
	 * Caches a row's child views so getView does not call findViewById again for recycled rows.
	 */
	static class ViewHolder {
		TextView deviceName;
		TextView deviceAddress;
		ImageView img;
		TextView deviceRssi;
		TextView deviceInfo;
		Button conbut;
		View backG;
		View ibeacon;
		View uid;
		View url;
		View tlm;
		View acc;
		View user;
		TextView batsoc;
		TextView ib_uuid;
		TextView ib_major;
		TextView ib_minor;
		TextView ib_dist;
		TextView uid_name;
		TextView uid_id;
		TextView uid_rssi;
		TextView url_link;
		TextView url_rssi;
		TextView tlm_bat;
		TextView tlm_tmp;
		TextView tlm_count;
		TextView tlm_time;
		TextView accx;
		TextView accy;
		TextView accz;
		TextView useradv;
	}
}
