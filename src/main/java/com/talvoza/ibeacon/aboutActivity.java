/*
 * Shows a fixed list of seven links, each with an icon. A tap on the first opens supActivity; a
 * tap on any other opens a web page in an external viewer. The list is filled once in onCreate
 * through the inner adapter, whose item positions select both the icon and the action.
 */
package com.talvoza.ibeacon;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

public class aboutActivity extends AppCompatActivity {
    private static Toast toast;
    String TAG = "settingActivity";
    Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Static so showTextToast can build a Toast without an instance. It holds the last created
     * aboutActivity until that one is destroyed, then the application context.
     */
    static Context mcontext;
    ListView listf;
    aboutListAdapter adapterf;
    advDevice advdevice;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.aboutus);
        mcontext = this;
        listf = findViewById(R.id.listview);
        adapterf = new aboutListAdapter();
        ArrayList<String> names = new ArrayList<String>();
        ArrayList<String> values = new ArrayList<String>();
        names.add(getString(R.string.absup));
        names.add(getString(R.string.abgwb));
        names.add(getString(R.string.abdl));
        names.add(getString(R.string.abyout));
        names.add(getString(R.string.abalbb));
        names.add(getString(R.string.absmt));
        names.add(getString(R.string.absmtlora));
        // The value column is blank for every row; it must have the same length as names, because
        // getView reads both at the same index.
        values.add("");
        values.add("");
        values.add("");
        values.add("");
        values.add("");
        values.add("");
        values.add("");
        // With icons on, getView indexes imgres by row position, so the list can have no more rows
        // than imgres has entries.
        adapterf.seticon(true);
        adapterf.setData(names, values);
        listf.setAdapter(adapterf);
        listf.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions follow the order the strings were added above. Reordering that list
                // without changing these cases would send taps to the wrong target.
                switch (position) {
                    case 0:
                        gotosuport();
                        break;
                    case 1:
                        gotoweb("http://en.vendor.example/");
                        break;
                    case 2:
                        gotoweb("http://en.vendor.example/EN/zlxz/lymk.html");
                        break;
                    case 3:
                        gotoweb("https://www.youtube.com/@vendor-example");
                        break;
                    case 4:
                        gotoweb("https://vendor-example.en.alibaba.com/");
                        break;
                    case 5:
                        gotoweb("https://www.aliexpress.com/store/1000000000");
                        break;
                    case 6:
                        gotoweb("https://www.amazon.com/s?k=VENDOREXAMPLE");
                        break;
                }
            }
        });
    }

    /**
     * Request code 1 is passed, but this activity does not override onActivityResult.
     */
    private void gotosuport() {
        startActivityForResult(new Intent(getApplicationContext(), supActivity.class), 1);
    }

    /**
     * Opens the link with ACTION_VIEW, so whichever installed app handles the URI scheme shows it.
     */
    private void gotoweb(String web) {
        Uri uri = Uri.parse(web);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);
    }


    /**
     * Finishes the activity only for the view with id btback. Any other view does nothing.
     */
    public void butclick(View v) {
        switch (v.getId()) {
            case R.id.btback:
                finish();
                break;
        }
    }

    static class ViewHolder {
        TextView Name;
        TextView Vals;
        View icon;
        ImageView img;
    }

    /**
     * Holds the references passed to setData, not copies, so changes made through it reach the
     * caller's lists.
     */
    private class aboutListAdapter extends BaseAdapter {
        private ArrayList<String> name;
        private ArrayList<String> val;
        /**
         * Drawables indexed by row: position 0 gets quesion, 1 webs, and so on. The last two
         * entries are never reached with seven rows.
         */
        private int[] imgres = {R.drawable.quesion, R.drawable.webs, R.drawable.down, R.drawable.youtbe, R.drawable.ali,R.drawable.smt,R.drawable.amz,R.drawable.smt,R.drawable.smt};
        private LayoutInflater mInflator;
        private boolean showicon = true;

        public void seticon(boolean show) {
            showicon = show;
        }

        public aboutListAdapter() {
            super();
            name = new ArrayList<String>();
            val = new ArrayList<String>();
            mInflator = aboutActivity.this.getLayoutInflater();
        }

        public void setData(ArrayList<String> Name, ArrayList<String> Val) {
            name = Name;
            val = Val;
        }

        /**
         * Empties the old value list in place, which also affects any other holder of that list,
         * and then switches to the new one.
         */
        public void setDataval(ArrayList<String> Val) {
            val.clear();
            val = Val;
        }

        /**
         * Empties both lists in place. After setData these are the lists built in onCreate.
         */
        public void clear() {
            name.clear();
            val.clear();
        }

        @Override
        public int getCount() {
            return name.size();
        }

        /**
         * Returns the value text, not the name, for the row.
         */
        @Override
        public Object getItem(int i) {
            return val.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder viewHolder;
            // General ListView optimization code.
            if (view == null) {
                view = mInflator.inflate(R.layout.aboutitem, null);
                viewHolder = new ViewHolder();
                viewHolder.Name = view.findViewById(R.id.name);
                viewHolder.Vals = view.findViewById(R.id.value);
                viewHolder.icon = view.findViewById(R.id.icon);
                viewHolder.img = view.findViewById(R.id.img);
                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }
            viewHolder.Name.setText("" + name.get(i));
            viewHolder.Vals.setText("" + val.get(i));
            // GONE removes the icon's space from the row layout, unlike INVISIBLE.
            if (showicon) {
                viewHolder.icon.setVisibility(View.VISIBLE);
                viewHolder.img.setImageDrawable(getDrawable(imgres[i]));
            } else {
                viewHolder.icon.setVisibility(View.GONE);
            }
            return view;
        }
    }

    /**
     * Reuses one Toast across calls, so a new message replaces the text on screen instead of
     * queueing another toast. mcontext must already be set by onCreate.
     */
    public static void showTextToast(String msg) {
        if (toast == null) {
            toast = Toast.makeText(mcontext, msg, Toast.LENGTH_LONG);
            toast.setText(msg);
        } else {
            toast.setText(msg);
        }
        toast.show();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes the activity directly and consumes the key.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        // The static context must not keep this closed screen alive.
        if (mcontext == this) mcontext = getApplicationContext();
        super.onDestroy();
    }
}
