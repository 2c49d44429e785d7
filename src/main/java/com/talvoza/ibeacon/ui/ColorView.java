/*
 * One colour pad: a round swatch of its colour, ringed when selected; a tap reports its colour.
 */
package com.talvoza.ibeacon.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.talvoza.ibeacon.R;

public class ColorView extends View {
    public interface OnColorSelectedListener {
        void onColorSelected(View view, int color);
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int color;
    private boolean selected;

    public ColorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CircleButton);
        color = a.getColor(R.styleable.CircleButton_cb_color, Color.GRAY);
        a.recycle();
    }

    public void setColor(int color) {
        this.color = color;
        invalidate();
    }

    public void setSelect(boolean select) {
        selected = select;
        invalidate();
    }

    public void setOnColorSelectedListener(final OnColorSelectedListener l) {
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                l.onColorSelected(v, color);
            }
        });
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float r = Math.min(getWidth(), getHeight()) / 2f;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, r * 0.8f, paint);
        if (selected) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(r * 0.1f);
            paint.setColor(Color.BLACK);
            canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, r * 0.95f, paint);
        }
    }
}
