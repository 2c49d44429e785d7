/*
 * Keeps one shared model of a BLE beacon's settings and builds the command packets that read and
 * change them. An SpBLE link is created with bHandler, which receives its messages on the main
 * looper. Raw data (what 2) is reassembled into 'N''O' frames by decode, then checked and split by
 * getdata. The same data is also compared with askcmd, the command last set by runask,
 * readFrameData, readFrames or readPwdAhth. Matching replies fill the public fields, and when a
 * Handler has been given through setHandler it receives every message plus notices 10, 21 and 22.
 * The builder methods only return bytes packed by DataCovert.packData; the caller sends them.
 */
package com.talvoza.ibeacon;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

public class advDevice {

	private static Context mc;
	private String TAG = "advDevice-";
	private static advDevice adv;

	// ibeacon
	public int MAJOR = 10005;
	/**
	 * These are public defaults for callers. No method in this class changes MAJOR, MINOR,
	 * distance, txpower or advinterval.
	 */
	public int MINOR = 0x4CC0;
	public int distance = 59;
	public int txpower = 0;
	public int advinterval = 0x02;
	/**
	 * Overwritten by getDeviceDetail once a device-info reply arrives.
	 */
	public int batmv = 3200;
	/**
	 * Holds the command byte of each advertising slot. The constructor seeds 0x61, 0x62 and 0x63
	 * and marks the rest 0xff for empty. Replies to query 0x10 replace it, and runask and
	 * getTypeString read it by slot index.
	 */
	public byte[] frame = new byte[7];
	/**
	 * Filled from a 3-byte reply to command 0x22, either raw in bHandler or framed through
	 * getdata.
	 */
	public byte[] Equipment_Switch = new byte[3];
	/**
	 * Names are indexed by the low nibble of a slot entry. Here index 7 is "User", but bHandler
	 * swaps in a list where 7 is "NoData" when the slot reply is exactly 6 bytes.
	 */
	public String[] frameType = { "", "Device info", "ibeacon", "UID", "URL", "", "", "User", "NoData", "" };
	public byte[] frameInfo;
	public byte[] frameIbeacon;
	public byte[] frameUID;
	public byte[] frameURL;
	public byte[] frameTLM;
	public byte[] frameACC;
	public byte[] frameUser;
	public String manu = "";
	public String chip = "";
	public String produ = "";
	public String firmw = "2.0.1";
	public String hardv = "1.1.0";
	public String mac = "";
	public BluetoothDevice device;

	private Handler mHandler;
	public SpBLE mChatService;
	public byte[] devinfoData;

	public void setHandler(Handler handler) {
		this.mHandler = handler;
	}

	// This is the Handler for BLE host here
	private final Handler bHandler = new Handler(Looper.getMainLooper()) {

		@Override
		public void handleMessage(Message msg) {

			// For what 2, obj holds the received bytes and arg1 their count. The bytes go to
			// decode for framed parsing. Separately, they are checked against askcmd as a direct
			// reply to the pending query.
			switch (msg.what) {

			case 2:

				byte[] readBuf = (byte[]) msg.obj;
				decode(readBuf, msg.arg1);
				// For the 0x10 slot query, a reply of at least 6 bytes whose second byte isn't
				// 0x78 replaces frame. Message 22 then tells the UI, and askcmd becomes -1 so
				// later packets are not taken as slot lists.
				if (askcmd == 0x10) {
					if (readBuf[1] != 0x78 && msg.arg1 >= 6) {
						frame = new byte[readBuf.length];
						for (int i = 0; i < readBuf.length; i++)
							frame[i] = readBuf[i];
						if (readBuf.length == 6)
							frameType = new String[] { "", "Device info", "ibeacon", "UID", "URL", "", "", "NoData",
									"" };
						else
							frameType = new String[] { "", "Device info", "ibeacon", "UID", "URL", "", "", "User",
									"NoData", "" };

						Log.d(TAG, "get Frame ,Size=" + readBuf.length + "  Data="
								+ DataCovert.getHexString(frame, 0, 6));
						mHandler.obtainMessage(22, 0, 0).sendToTarget();
						askcmd = -1;
					}
				}

				// A device-info reply must start with 0x30. It is kept whole and parsed by
				// getDeviceDetail.
				if (askcmd == 0x30 && readBuf[0] == 0x30) {
					devinfoData = readBuf;
					Log.d(TAG, "get device info " + DataCovert.getHexString(readBuf, 0, readBuf.length));
					getDeviceDetail();
				}
				if (askcmd == 0x22) {
					if (readBuf.length == 3) {
						Equipment_Switch[0] = readBuf[0];
						Equipment_Switch[1] = readBuf[1];
						Equipment_Switch[2] = readBuf[2];
						Log.d(TAG, "get sw " + DataCovert.getHexString(readBuf, 0, readBuf.length));

					}
				}

				// Each frame read (0x61 to 0x67) is stored only when the reply's first byte echoes
				// the command. For example, askcmd 0x63 with readBuf[0] == 0x63 fills frameUID.
				if (askcmd == 0x61 && readBuf[0] == 0x61) {
					frameInfo = readBuf;
					Log.d(TAG, "get Frame1 " + DataCovert.getHexString(readBuf, 0, readBuf.length));
				}
				if (askcmd == 0x62 && readBuf[0] == 0x62) {
					frameIbeacon = readBuf;
					Log.d(TAG, "get Frame2 " + DataCovert.getHexString(readBuf, 0, readBuf.length));
				}
				if (askcmd == 0x63 && readBuf[0] == 0x63) {
					frameUID = readBuf;
					Log.d(TAG, "get Frame3 " + DataCovert.getHexString(readBuf, 0, readBuf.length));
				}
				if (askcmd == 0x64 && readBuf[0] == 0x64) {
					frameURL = readBuf;
					Log.d(TAG, "get Frame4 " + DataCovert.getHexString(readBuf, 0, readBuf.length));
				}

				if (askcmd == 0x65 && readBuf[0] == 0x65) {
					frameTLM = readBuf;
					Log.d(TAG, "get Frame5 " + DataCovert.getHexString(readBuf, 0, readBuf.length));
				}

				if (askcmd == 0x66 && readBuf[0] == 0x66) {
					frameACC = readBuf;
					Log.d(TAG, "get Frame6 " + DataCovert.getHexString(readBuf, 0, readBuf.length));
				}
				if (askcmd == 0x67 && readBuf[0] == 0x67) {
					frameUser = readBuf;
					Log.d(TAG, "get Frame7 " + DataCovert.getHexString(readBuf, 0, readBuf.length));
				}
				break;
			case 8:
				byte[] data = (byte[]) msg.obj;
				Log.d(TAG, "" + DataCovert.getHexString(data, 0, data.length));
				break;

			default:
				break;
			}

			// Every message, including those handled above, is passed on unchanged when a Handler
			// is set.
			if (mHandler != null) {
				mHandler.obtainMessage(msg.what, msg.arg1, msg.arg2, msg.obj).sendToTarget();
			}

		}
	};

	private advDevice(Context c) {
		// SpBLE is given bHandler, so link events reach this class before the UI.
		mChatService = new SpBLE(c, bHandler);
		frame[0] = 0x61;
		frame[1] = 0x62;
		frame[2] = 0x63;
		frame[3] = (byte) 0xff;
		frame[4] = (byte) 0xff;
		frame[5] = (byte) 0xff;
		frame[6] = (byte) 0xff;

	}

	public static advDevice getInstance(Context c) {
		// Creates the single instance on first use. The Context from the first call is the one
		// kept.
		if (adv == null) {
			mc = c;
			adv = new advDevice(c);
		}
		return adv;
	}

	private void getDeviceDetail() {
		if (devinfoData == null)
			return;

		// Battery millivolts are stored little-endian in bytes 1 and 2. For example, 0x80, 0x0C
		// gives 12*256+128 = 3200.
		batmv = (devinfoData[2] & 0xff) * 256;
		batmv += (devinfoData[1] & 0xff);

		// The MAC is taken from bytes 3 to 8 in stored order, as hex pairs joined by colons.
		mac = DataCovert.getHexString(devinfoData[3]) + ":" + DataCovert.getHexString(devinfoData[4]) + ":"
				+ DataCovert.getHexString(devinfoData[5]) + ":" + DataCovert.getHexString(devinfoData[6]) + ":"
				+ DataCovert.getHexString(devinfoData[7]) + ":" + DataCovert.getHexString(devinfoData[8]);
		// Replies up to 56 bytes use the old layout, with a 5-byte manufacturer field at offset 9.
		// Longer replies widen that field to 10 bytes, which moves the chip, product, firmware and
		// hardware strings 5 bytes later.
		if (devinfoData.length <= 56) {
			manu = DataCovert.getByteString(devinfoData, 9, 5);
			chip = DataCovert.getByteString(devinfoData, 14, 12);
			produ = DataCovert.getByteString(devinfoData, 26, 10);
			firmw = DataCovert.getByteString(devinfoData, 36, 10);
			hardv = DataCovert.getByteString(devinfoData, 46, 10);
			Log.e(TAG, "old device interface  " + devinfoData.length);
		} else {
			manu = DataCovert.getByteString(devinfoData, 9, 10);
			chip = DataCovert.getByteString(devinfoData, 19, 12);
			produ = DataCovert.getByteString(devinfoData, 31, 10);
			firmw = DataCovert.getByteString(devinfoData, 41, 10);
			hardv = DataCovert.getByteString(devinfoData, 51, 10);
			Log.e(TAG, "new device interface  " + devinfoData.length);
		}

		Log.d(TAG, "  device bat " + batmv + "  " + mac + "  " + manu + "  " + chip + "  " + produ + "  " + firmw + "  "
				+ hardv);
	}

	/**
	 * Reassembly buffer for one frame. Framelen is at most 255+5 = 260, so 1024 bytes holds any
	 * frame.
	 */
	byte[] rxdata = new byte[1024];
	int rxindex = 0;
	int Framelen = 0;

	/**
	 * Works as a state machine across calls, so a frame may arrive split over several packets.
	 * headindex and head find the 'N','O' header. The 4th stored byte then sets Framelen to that
	 * length plus 5. For example, N O 0x10 0x02 d0 d1 x completes at 7 bytes, goes to getdata, and
	 * the state resets.
	 */
	private void decode(byte[] buffer, int length) {
		for (int i = 0; i < length; i++) {
			if (head == false) {
				if (headindex == 0 && buffer[i] == 'N')
					headindex++;
				else if (headindex == 1 && buffer[i] == 'O') {
					headindex = 0;
					head = true;
					Framelen = 0;
					rxindex = 0;
					rxdata[rxindex++] = 'N';
					rxdata[rxindex++] = buffer[i];
				} else {
					headindex = 0;
				}
			} else {
				rxdata[rxindex++] = buffer[i];
				if (rxindex == 4)
					Framelen = (buffer[i] & 0xff) + 5;
				else {
					if (rxindex == Framelen) {
						Log.e(TAG, "Read " + DataCovert.getHexString(rxdata, 0, rxindex));
						getdata(rxdata, Framelen);
						headindex = 0;
						rxindex = 0;
						head = false;
						Framelen = 0;
					}
				}
			}
		}
	}

	/**
	 * Frames that fail DataCovert.checkData are dropped. Otherwise the command is buf[2] and the
	 * payload is the datalen bytes starting at buf[4].
	 */
	void getdata(byte[] buf, int len) {
		if (buf[0] == 'N' && buf[1] == 'O') {
			boolean b = DataCovert.checkData(buf, len);
			Log.d(TAG, "Frame check " + b);
			if (!b)
				return;

			int datalen = buf[3] & 0xff;
			if (buf[2] == 0) {
				Log.e(TAG, "Frame Data Error ??");
			}
			if (buf[2] == 0x10) {
				// The slot-list payload is copied into frame, capped at frame's length.
				for (int i = 0; i < datalen && i < frame.length; i++) {
					frame[i] = buf[4 + i];
				}
			}

			if (buf[2] == 0x22 && datalen == 3) {
				Equipment_Switch[0] = buf[4];
				Equipment_Switch[1] = buf[5];
				Equipment_Switch[2] = buf[6];
			}

			// A one-byte reply to 0x25 sets needPWD when the byte is nonzero. Message 21 carries
			// that byte in both arg1 and arg2.
			if (buf[2] == 0x25 && datalen == 1) {
				if (buf[4] == 0) {
					needPWD = false;
				} else {
					needPWD = true;
				}
				mHandler.obtainMessage(21, buf[4] & 0xff, buf[4] & 0xff).sendToTarget();

			}

			// Each valid frame is also sent as message 10, with the command in arg1, the payload
			// length in arg2 and a copy of the payload as obj.
			if (mHandler != null) {
				int CMD = buf[2] & 0xff;
				byte[] readBuf = new byte[datalen];
				for (int i = 0; i < datalen; i++)
					readBuf[i] = buf[i + 4];
				mHandler.obtainMessage(10, CMD, datalen, readBuf).sendToTarget();

			}
		}

	}

	boolean head = false;
	int headindex = 0;

	public boolean needPWD = false;

	public int askIdx = 0;
	/**
	 * The command whose raw reply is awaited. A value of -1, which is also (byte)0xff, matches no
	 * reply byte checked in bHandler.
	 */
	private byte askcmd = 0x00;

	/**
	 * Indices above 7 return "". An entry of 0xff, or one whose low nibble is above 7, gives
	 * "NoData". For example, with the default table an entry of 0x62 gives nibble 2, "ibeacon".
	 */
	public String getTypeString(int idx) {

		String ret = "";
		if (idx > 7)
			return ret;

		if (frame[idx] == (byte) 0xff) {
			ret = "NoData";
		} else {
			idx = frame[idx] & 0x0f;
			if (idx > 7) // no data here now
				ret = "NoData";
			else
				ret = frameType[idx];
		}
		return ret;
	}

	public byte[] runask() {
		// 0 -- get frame
		// 1-7--get each frame
		// 8 -- get Equipment_Switch[ ]
		// 9 -- get device info
		byte[] data = null;
		switch (askIdx) {
		case 0:
			askcmd = 0x10;
			data = DataCovert.packData((byte) 0x10, null);
			break;

		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
			// Slots 1 to 7 send the command stored in frame[askIdx-1]. An empty slot (0xff is -1
			// as a byte) sends nothing and returns null. With the seeded frame, askIdx 2 queries
			// 0x62 while askIdx 4 returns null.
			if (frame != null) {
				if (askIdx - 1 < frame.length)
					askcmd = frame[askIdx - 1];
				else
					askcmd = -1;
				if (askcmd != -1)
					data = DataCovert.packData(askcmd, null);
			}
			break;
		case 8:
			askcmd = 0x22;
			data = DataCovert.packData((byte) 0x22, null);
			break;
		case 9:
			askcmd = 0x30;
			data = DataCovert.packData((byte) 0x30, null);
			break;
		// Any other askIdx returns null and clears askcmd.
		default:
			askcmd = -1;
		}

		return data;
	}

	public byte[] readFrameData(byte cmd) {
		// 0x61: read info frame
		// 0x62: read ibeacon frame
		// 0x63: read uid frame
		// 0x64: read url frame
		// 0x65: read tlm frame
		// 0x66: read acc frame
		// 0x67: read user define frame
		if (cmd < 0x61)
			cmd = 0x61;
		if (cmd > 0x67)
			cmd = 0x61;
		askcmd = cmd;

		return DataCovert.packData(cmd, null);
	}

	public byte[] selectFrame(int index) {

		byte[] ser = { 0x60, 0x61, 0x62, 0x63, 0x64, 0x65, 0x66 };
		// Indices above 5 fall back to 0, which sends 0x60.
		if (index > 5)
			index = 0;
		return DataCovert.packData(ser[index], null);
	}

	public byte[] setFrameType(int index) {

		byte[] ser = { (byte) 0xa0, (byte) 0xa1, (byte) 0xa2, (byte) 0xa3, (byte) 0xa4, (byte) 0xa5, (byte) 0xa6 };
		// Indices above 6 fall back to 0, which sends 0xa0.
		if (index > 6)
			index = 0;
		return DataCovert.packData(ser[index], null);
	}

	public byte[] setTriggeroff() {
		return DataCovert.packData((byte) 0xa0, null);
	}

	public byte[] setTriggeron(byte cmd, int time) {
		return DataCovert.packData((byte) 0xa1, new byte[] {});
	}

	public byte[] set0DeviceName(byte[] data) {
		return DataCovert.packData((byte) 0x71, data);
	}

	public byte[] set0advInterval(int index) {
		byte[] data = new byte[1];
		// Only the low 8 bits are sent, so 300 becomes 44. The other single-byte setters use the
		// same encoding with their own command code.
		data[0] = (byte) (index & 0xff);
		return DataCovert.packData((byte) 0x72, data);
	}

	public byte[] set0TXpower(int index) {
		byte[] data = new byte[1];
		data[0] = (byte) (index & 0xff);
		return DataCovert.packData((byte) 0x73, data);
	}

	public byte[] set1UUID(byte[] UUID) {
		return DataCovert.packData((byte) 0x74, UUID);
	}

	public byte[] set1MAJOR(int index) {
		// Sent as two big-endian bytes: 10005 (0x2715) becomes 0x27, 0x15. Bits above 16 are
		// dropped.
		return DataCovert.packData((byte) 0x75, new byte[] { (byte) (index >> 8), (byte) index });
	}

	public byte[] set1MINOR(int index) {
		return DataCovert.packData((byte) 0x76, new byte[] { (byte) (index >> 8), (byte) index });
	}

	public byte[] set1Distance(int index) {
		byte[] data = new byte[1];
		data[0] = (byte) (index & 0xff);
		return DataCovert.packData((byte) 0x77, data);
	}

	public byte[] set1advInterval(int index) {
		byte[] data = new byte[1];
		data[0] = (byte) (index & 0xff);
		return DataCovert.packData((byte) 0x78, data);
	}

	public byte[] set1TXpower(int index) {
		byte[] data = new byte[1];
		data[0] = (byte) (index & 0xff);
		return DataCovert.packData((byte) 0x79, data);
	}

	public byte[] set2NameapacID(byte[] nameapacid) {
		return DataCovert.packData((byte) 0x81, nameapacid);
	}

	public byte[] set2InstanceID(byte[] nameapacid) {
		return DataCovert.packData((byte) 0x82, nameapacid);
	}

	public byte[] set2Distance(int index) {
		byte[] data = new byte[1];
		data[0] = (byte) (index & 0xff);
		return DataCovert.packData((byte) 0x83, data);
	}

	public byte[] set2advInterval(int index) {
		byte[] data = new byte[1];
		data[0] = (byte) (index & 0xff);
		return DataCovert.packData((byte) 0x84, data);
	}

	public byte[] set2TXpower(int index) {
		byte[] data = new byte[1];
		data[0] = (byte) (index & 0xff);
		return DataCovert.packData((byte) 0x85, data);
	};

	public byte[] set3webHand(int index) {
		byte[] data = new byte[1];
		data[0] = (byte) (index & 0xff);
		return DataCovert.packData((byte) 0x86, data);
	};

	public byte[] set3webAddress(byte[] address) {
		return DataCovert.packData((byte) 0x87, address);
	};

	public byte[] set3Distance(int index) {
		byte[] data = new byte[1];
		data[0] = (byte) (index & 0xff);
		return DataCovert.packData((byte) 0x88, data);
	}

	public byte[] set3advInterval(int index) {
		byte[] data = new byte[1];
		data[0] = (byte) (index & 0xff);
		return DataCovert.packData((byte) 0x89, data);
	}

	public byte[] set3TXpower(int index) {
		byte[] data = new byte[1];
		data[0] = (byte) (index & 0xff);
		return DataCovert.packData((byte) 0x8a, data);
	};

	public byte[] set4advInterval(int index) {
		byte[] data = new byte[1];
		data[0] = (byte) (index & 0xff);
		return DataCovert.packData((byte) 0x91, data);
	}

	public byte[] set4TXpower(int index) {
		byte[] data = new byte[1];
		data[0] = (byte) (index & 0xff);
		return DataCovert.packData((byte) 0x92, data);
	};

	public byte[] set5advInterval(int index) {
		byte[] data = new byte[1];
		data[0] = (byte) (index & 0xff);
		return DataCovert.packData((byte) 0x93, data);
	}

	public byte[] set5TXpower(int index) {
		byte[] data = new byte[1];
		data[0] = (byte) (index & 0xff);
		return DataCovert.packData((byte) 0x94, data);
	};

	public byte[] set6user(byte[] userdata) {
		return DataCovert.packData((byte) 0x95, userdata);
	};

	public byte[] set6advInterval(int index) {
		byte[] data = new byte[1];
		data[0] = (byte) (index & 0xff);
		return DataCovert.packData((byte) 0x96, data);
	}

	public byte[] set6TXpower(int index) {
		byte[] data = new byte[1];
		data[0] = (byte) (index & 0xff);
		return DataCovert.packData((byte) 0x97, data);
	};

	public byte[] setProdSN(int index) {
		return DataCovert.packData((byte) 0x42, new byte[] {});
	}

	public byte[] getresetDevice() {
		return DataCovert.packData((byte) 0x44, "".getBytes());
	}

	public byte[] setuidDistance(int index) {
		byte[] data = new byte[1];
		data[0] = (byte) (index & 0xff);
		return DataCovert.packData((byte) 0x49, data);
	}

	public byte[] setDistance2(int index) {
		byte[] data = new byte[1];
		data[0] = (byte) (index & 0xff);
		return DataCovert.packData((byte) 0x52, data);
	}

	public byte[] setEquipment_Switch(byte[] data) {
		return DataCovert.packData((byte) 0x22, data);
	}

	public byte[] poweroffDevice() {
		return DataCovert.packData((byte) 0x23, null);
	}

	public byte[] restoreDevice() {

		return DataCovert.packData((byte) 0x21, null);
	}

	public byte[] setResetCode(byte[] pass) {
		return DataCovert.packData((byte) 0x24, pass);
	}

	public byte[] readFrames() {
		// Setting askcmd makes bHandler treat the raw reply as the slot list, the same as runask
		// with askIdx 0.
		askcmd = 0x10;
		return DataCovert.packData((byte) 0x10, null);
	}

	public byte[] readPwdAhth() {
		// Marks the password-status query. The framed reply then updates needPWD in getdata and
		// triggers message 21.
		askcmd = 0x25;
		return DataCovert.packData((byte) 0x25, null);
	}

	public byte[] saveConfig() {
		return DataCovert.packData((byte) 0x60, null);
	}

	/**
	 * This read and the two below leave askcmd as it was. Their replies reach callers only through
	 * the forwarded messages 2 and 10.
	 */
	public byte[] readParm() {
		return DataCovert.packData((byte) 0x34, null);
	}

	public byte[] readDevInfo() {
		return DataCovert.packData((byte) 0x35, null);
	}

	public byte[] readEddystone() {
		return DataCovert.packData((byte) 0x46, null);
	}
}
