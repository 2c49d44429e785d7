/*
 * Common part of the picker's bars: a gradient line with a pointer that the touch moves, sized by
 * the ColorBars attributes.
 */
package com.talvoza.ibeacon.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.talvoza.ibeacon.R;

abstract class ColorBar extends View {
    ColorPicker picker;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float length, thickness, pointer;

    ColorBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ColorBars);
        length = a.getDimension(R.styleable.ColorBars_bar_length, getResources().getDimension(R.dimen.bar_length));
        thickness = a.getDimension(R.styleable.ColorBars_bar_thickness, getResources().getDimension(R.dimen.bar_thickness));
        pointer = a.getDimension(R.styleable.ColorBars_bar_pointer_radius, getResources().getDimension(R.dimen.bar_pointer_radius));
        a.recycle();
    }

    abstract float position();

    abstract void moveTo(float fraction);

    abstract int endColor();

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(resolveSize((int) (length + 2 * pointer), widthMeasureSpec), (int) (2 * pointer));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float y = getHeight() / 2f;
        paint.setShader(new LinearGradient(pointer, 0, pointer + length, 0, Color.GRAY & 0x00ffffff | 0x40000000,
                endColor(), Shader.TileMode.CLAMP));
        paint.setStrokeWidth(thickness);
        canvas.drawLine(pointer, y, pointer + length, y, paint);
        paint.setShader(null);
        paint.setColor(endColor());
        canvas.drawCircle(pointer + position() * length, y, pointer, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        moveTo(Math.max(0, Math.min(1, (e.getX() - pointer) / length)));
        return true;
    }
}
