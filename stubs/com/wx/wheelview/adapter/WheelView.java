/*
 * Stand-in for the WheelView library's view, which no registry here serves: a scrolling list of
 * items, one of them selected by a tap or by setSelection, with the listener told of each change.
 * Loop and style are kept as set; the rows draw themselves through the adapter.
 */
package com.wx.wheelview.adapter;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.List;

public class WheelView<T> extends ListView {
    public static class WheelViewStyle {
        public int holoBorderColor;
        public int textColor;
        public int selectedTextColor;
    }

    public interface OnWheelItemSelectedListener<T> {
        void onItemSelected(int position, T t);
    }

    private BaseWheelAdapter<T> wheelAdapter;
    private OnWheelItemSelectedListener<T> listener;
    private int selection = 0;
    private boolean loop;
    private WheelViewStyle style;

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setChoiceMode(CHOICE_MODE_SINGLE);
    }

    public void setWheelAdapter(BaseWheelAdapter<T> adapter) {
        wheelAdapter = adapter;
        setAdapter(adapter);
    }

    public void setLoop(boolean loop) {
        this.loop = loop;
    }

    public void setStyle(WheelViewStyle style) {
        this.style = style;
    }

    public void setClickToPosition(boolean click) {
        setOnItemClickListener(click ? new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                WheelView.this.setSelection(position);
            }
        } : null);
    }

    public void setWheelData(List<T> data) {
        wheelAdapter.setData(data);
    }

    public void setOnWheelItemSelectedListener(OnWheelItemSelectedListener<T> l) {
        listener = l;
    }

    @Override
    public void setSelection(int position) {
        selection = position;
        wheelAdapter.setCurrentPosition(position);
        setItemChecked(position, true);
        super.setSelection(position);
        if (listener != null) listener.onItemSelected(position, getSelectionItem());
    }

    public int getSelection() {
        return selection;
    }

    public T getSelectionItem() {
        return wheelAdapter.getItem(selection);
    }
}
