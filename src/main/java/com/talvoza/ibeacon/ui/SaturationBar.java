/*
 * Bar from grey to the picker's full hue: the touched position sets the saturation, 0 to 1.
 */
package com.talvoza.ibeacon.ui;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;

public class SaturationBar extends ColorBar {
    float saturation = 1;

    public SaturationBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSaturation(float saturation) {
        this.saturation = saturation;
        if (picker != null) picker.update();
    }

    @Override
    float position() {
        return saturation;
    }

    @Override
    void moveTo(float fraction) {
        setSaturation(fraction);
    }

    @Override
    int endColor() {
        float[] hsv = new float[3];
        Color.colorToHSV(picker == null ? Color.RED : picker.getColor(), hsv);
        return Color.HSVToColor(new float[]{hsv[0], 1, 1});
    }
}
