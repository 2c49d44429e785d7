/*
 * Stand-in for the WheelView library's adapter, which no registry here serves: rows of mList,
 * built by bindView, with mCurrentPositon the selected row.
 */
package com.wx.wheelview.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseWheelAdapter<T> extends BaseAdapter {
    protected List<T> mList = new ArrayList<>();
    protected int mCurrentPositon = -1;

    private boolean clickable = true;

    protected abstract View bindView(int position, View convertView, ViewGroup parent);

    public void setClickable(boolean clickable) {
        this.clickable = clickable;
    }

    @Override
    public boolean isEnabled(int position) {
        return clickable;
    }

    void setData(List<T> list) {
        mList = list;
        notifyDataSetChanged();
    }

    void setCurrentPosition(int position) {
        mCurrentPositon = position;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public T getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return bindView(position, convertView, parent);
    }
}
