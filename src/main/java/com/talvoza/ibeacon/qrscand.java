/*
 * QR-code scanner: takes camera frames, shows each one and decodes it with zxing; the first code
 * found goes back to the caller as result code 1111 with its text in "success_result".
 * The camera is a device that the hosts here lack: cameraFrame is its plain stand-in, the frame
 * that the camera would deliver now (null while it shows nothing).
 */
package com.talvoza.ibeacon;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

public class qrscand extends AppCompatActivity {
    static Bitmap cameraFrame;
    private Timer frames;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_q_r_code);
        frames = new Timer(200, new Runnable() {
            @Override
            public void run() {
                Bitmap frame = cameraFrame;
                if (frame == null) return;
                ((ImageView) findViewById(R.id.preview_view)).setImageBitmap(frame);
                String text = decode(frame);
                if (text != null) {
                    frames.stop();
                    setResult(1111, getIntent().putExtra("success_result", text));
                    finish();
                }
            }
        });
        frames.restart();
    }

    static String decode(Bitmap frame) {
        int w = frame.getWidth(), h = frame.getHeight();
        int[] pixels = new int[w * h];
        frame.getPixels(pixels, 0, w, 0, 0, w, h);
        try {
            return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels)))).getText();
        } catch (NotFoundException | com.google.zxing.ChecksumException | com.google.zxing.FormatException e) {
            return null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        frames.stop();
    }
}
