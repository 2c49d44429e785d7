/*
 * Shows a start screen with the app's version name and a button whose label counts down from 3,
 * one step per tick of a Timer built with a 1000 interval. Tapping the button stops the timer and
 * opens MainActivity. If the count reaches zero first, the timer opens SelActivity instead. Both
 * paths call finish() on this activity.
 */
package com.talvoza.ibeacon;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

public class acttitleActivity extends Activity {
	String TAG = "acttitleActivity";
	EditText input;
	/**
	 * The countdown value shown on the button. Each timer tick lowers it by one, and the switch
	 * happens at 0.
	 */
	int Count = 3;
	TextView text1;
	Timer timerout;
	private Button mSendButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		setTitle("");
		mSendButton = findViewById(R.id.button);
		mSendButton.setOnClickListener(new View.OnClickListener() {
			// The timer is stopped before leaving so the countdown callback cannot go on and start
			// SelActivity as well.
			@Override
			public void onClick(View v) {

				timerout.stop();
				Intent intent = new Intent();
				intent.setClass(acttitleActivity.this, MainActivity.class);
				startActivity(intent);
				finish();
			}
		});

		mSendButton.setText("进入应用　　" + Count);
		timerout = new Timer(1000, new Runnable() {
			@Override
			public void run() {
				Count--;
				mSendButton.setText("进入应用　　" + Count);
				// Counting from 3, the label goes 3→2→1→0. At 0 the timer starts SelActivity and
				// stops itself.
				if (Count == 0) {
					Intent intent = new Intent();
					intent.setClass(acttitleActivity.this, SelActivity.class);
					startActivity(intent);
					timerout.stop();
					finish();
				}
			}
		});
		timerout.restart();

		TextView vistv = findViewById(R.id.vistv);
		String ver = "";
		try {
			// The version name comes from the package manager. If the package lookup throws
			// NameNotFoundException, a fixed fallback message is shown instead.
			ver = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			vistv.setText(ver + "");
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			vistv.setText("无法获取版本信息");
		}

		Log.e(TAG, "Start APP");

	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	private Toast toast = null;

	private void showTextToast(String msg) {
		// One Toast is created on first use and kept in the field, so later calls only change its
		// text and show it again.
		if (toast == null) {
			toast = Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG);
			toast.setText(msg);
		} else {
			toast.setText(msg);
		}
		toast.show();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stopping here keeps the timer callback from running after the activity is gone.
		timerout.stop();
	}

	static final char[] HEX_CHAR_TABLE = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E',
			'F' };

	/**
	 * Each byte is masked to 0..255, split into high and low nibbles that index HEX_CHAR_TABLE,
	 * and followed by a space. For example, {0x0A, (byte)0xF3} with Start 0 and len 2 gives "0A F3
	 * ". Start+len must stay within buf.
	 */
	public static String getHexString(byte[] buf, int Start, int len) {
		StringBuffer sb = new StringBuffer();
		for (int i = Start; i < Start + len; i++) {
			byte b = buf[i];
			int value = b & 0xFF;
			char high = HEX_CHAR_TABLE[value >>> 4];
			char low = HEX_CHAR_TABLE[value & 0x0F];

			sb.append(high);
			sb.append(low);
			sb.append(" ");
		}

		return sb.toString();

	}
}
