/*
 * Support screen opened from About's first item; its back button closes it.
 */
package com.talvoza.ibeacon;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

public class supActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.support);
    }

    public void butclick(View v) {
        if (v.getId() == R.id.btback) finish();
    }
}
