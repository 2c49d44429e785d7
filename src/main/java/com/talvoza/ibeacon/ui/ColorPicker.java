/*
 * Hue wheel: a touch on the ring picks the hue; the attached saturation and opacity bars set the
 * rest of the colour. The listener hears every change of the resulting ARGB colour.
 */
package com.talvoza.ibeacon.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.talvoza.ibeacon.R;

public class ColorPicker extends View {
    public interface OnColorChangedListener {
        void onColorChanged(int color);
    }

    private final Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint center = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float radius, thickness, centerRadius;
    private float hue;
    private int color = Color.RED;
    private SaturationBar saturationBar;
    private OpacityBar opacityBar;
    private OnColorChangedListener listener;

    public ColorPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ColorPicker);
        radius = a.getDimension(R.styleable.ColorPicker_color_wheel_radius, getResources().getDimension(R.dimen.color_wheel_radius));
        thickness = a.getDimension(R.styleable.ColorPicker_color_wheel_thickness, getResources().getDimension(R.dimen.color_wheel_thickness));
        centerRadius = a.getDimension(R.styleable.ColorPicker_color_center_radius, getResources().getDimension(R.dimen.color_center_radius));
        a.recycle();
        int[] hues = new int[7];
        for (int i = 0; i < 7; i++) hues[i] = Color.HSVToColor(new float[]{(360 - 60 * i) % 360, 1, 1});
        ring.setShader(new SweepGradient(0, 0, hues, null));
        ring.setStyle(Paint.Style.STROKE);
        ring.setStrokeWidth(thickness);
    }

    public void addSaturationBar(SaturationBar bar) {
        saturationBar = bar;
        bar.picker = this;
    }

    public void addOpacityBar(OpacityBar bar) {
        opacityBar = bar;
        bar.picker = this;
    }

    public void setShowOldCenterColor(boolean show) {
    }

    public void setOnColorChangedListener(OnColorChangedListener l) {
        listener = l;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int argb) {
        float[] hsv = new float[3];
        Color.colorToHSV(argb, hsv);
        hue = hsv[0];
        if (saturationBar != null) saturationBar.saturation = hsv[1];
        if (opacityBar != null) opacityBar.opacity = Color.alpha(argb);
        update();
    }

    /** Builds the colour from the hue and the bars' values and tells the listener. */
    void update() {
        float sat = saturationBar == null ? 1 : saturationBar.saturation;
        int alpha = opacityBar == null ? 255 : opacityBar.opacity;
        color = Color.HSVToColor(alpha, new float[]{hue, sat, 1});
        invalidate();
        if (saturationBar != null) saturationBar.invalidate();
        if (opacityBar != null) opacityBar.invalidate();
        if (listener != null) listener.onColorChanged(color);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = (int) (2 * radius + thickness);
        setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.translate(getWidth() / 2f, getHeight() / 2f);
        canvas.drawCircle(0, 0, radius, ring);
        center.setColor(color);
        canvas.drawCircle(0, 0, centerRadius, center);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        float x = e.getX() - getWidth() / 2f, y = e.getY() - getHeight() / 2f;
        if (e.getAction() == MotionEvent.ACTION_DOWN && Math.hypot(x, y) < radius - thickness) return false;
        hue = (float) ((Math.toDegrees(Math.atan2(-y, x)) + 360) % 360);
        update();
        return true;
    }
}
