/*
 * Bar from transparent to the picker's colour: the touched position sets the opacity, 0 to 255.
 */
package com.talvoza.ibeacon.ui;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;

public class OpacityBar extends ColorBar {
    int opacity = 255;

    public OpacityBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOpacity(int opacity) {
        this.opacity = opacity;
        if (picker != null) picker.update();
    }

    @Override
    float position() {
        return opacity / 255f;
    }

    @Override
    void moveTo(float fraction) {
        setOpacity(Math.round(fraction * 255));
    }

    @Override
    int endColor() {
        return (picker == null ? Color.RED : picker.getColor()) | 0xff000000;
    }
}
