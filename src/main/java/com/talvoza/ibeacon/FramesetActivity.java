/*
 * Lets the user pick which advertising frame type one slot of a connected beacon broadcasts, edit
 * that type's fields, and write the result to the device. A wheel of type names drives
 * setFrameShow, which shows the matching panel and fills it through loadData and initTrigger from
 * frame bytes cached on the shared advDevice. Save runs packetcmd, which validates the inputs and
 * queues packed commands in cmds. The writeTime timer sends those commands one per tick while a
 * "writing" dialog stays open. Device replies arrive on bHandler, which advDevice receives in
 * onResume; it shows the success or error dialog and closes the activity with frame_setindex as
 * the result extra.
 */
package com.talvoza.ibeacon;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.kyleduo.switchbutton.SwitchButton;
import com.wx.wheelview.adapter.BaseWheelAdapter;
import com.wx.wheelview.adapter.WheelView;

import java.util.ArrayList;

public class FramesetActivity extends AppCompatActivity {
    String TAG="FramesetActivity";
    /**
     * Assigned in onCreate and used by the static showTextToast, so toasts are built on the most
     * recently created instance.
     */
    static Context mcontext;
    /**
     * A single Toast is reused, so a new message replaces the one on screen instead of queueing
     * behind it.
     */
    private static Toast toast;
    EditText devname,
            ib_uuid,ib_major,ib_minor,
            uid_name,uid_id,
            url_link,userdat;
    View [] frames=new View[7];// Data,iB,UID,URL,TLM,ACC,User

    /**
     * Slot of the beacon being edited, taken from the "frameidx" extra. It indexes frameselcmd and
     * is shown one-based in the title. It stays 1 when the activity is not opened with flag "ok".
     */
    int FrameIdx=1;
    View trig,basic,distancesb;
    Spinner urlhead;
    Spinner triggertype;
    TextView triggertv,triggertimetv;
    /**
     * Holds the View visibility constant taken from distanceViewDis for the panel on screen.
     * initTrigger loads the distance byte into rssisb only while this is 0 (VISIBLE).
     */
    private int distancesbVis;
    private WheelView wheelview;
    MyWheelAdapter adapter;
    private SwitchButton mChangeSb;

    SeekBar triggersb,rssisb,intervalsb,txpwsb;
    TextView rssitv,intervaltv,txpwtv,rssinfotv;
    advDevice advdevice;
    AlertDialog sdialog;
    ArrayList<String>selectstr;
    boolean read_trigerflag =false;
    boolean pageinited=false;

    Handler handler = new Handler();
    /**
     * Last wheel position chosen. Positions 0-6 follow the frames order and the final entry is
     * "NoData". packetcmd uses it to index framemode.
     */
    int wheelSelect=0;//0-7
    /**
     * Values are View visibility constants per panel (8 is GONE, 0 is VISIBLE), so the distance
     * row appears only for the iBeacon, UID and URL panels.
     */
    int[]distanceViewDis={8,0,0,0,8,8,8};
    /**
     * Indexed by FrameIdx to pick the opcode packetcmd sends first to address the slot. Indexes 6
     * and 7 share the same byte.
     */
    byte[]frameselcmd={0x11,0x12,0x13,0x14,
            0x15,0x16,0x17,0x17};
    /**
     * Indexed by wheel position to pick the opcode that sets the slot's frame type. The unsigned
     * value also becomes frame_setindex. The entry at position advdevice.frame.length is the one
     * sent for the NoData choice.
     */
    byte []framemode={0x61,0x62,0x63
            ,0x64, 0x65,0x66,0x67,(byte)0xFF};

    /**
     * Command queue filled by packetcmd. writeMaxFrame is how many entries to send, and
     * writeFrameIdx is the next one. A writeMaxFrame of 0 means nothing is pending.
     */
    byte [][]cmds;
    int writeMaxFrame=0,writeFrameIdx=0;
    /**
     * Each tick sends at most one queued command. Example: a TLM save queues slot select, mode,
     * interval, tx power, 0xA0 and 0x60, so writeMaxFrame is 6 and six successful ticks empty the
     * queue.
     */
    Timer writeTime=new Timer(200, new Runnable() {
        @Override
        public void run() {
            // With nothing pending, the timer stops itself, so it must be restarted for the next
            // save.
            if(writeMaxFrame==0||cmds==null){
                writeTime.stop();
                return;
            }
            // A null entry abandons the rest of the queue and closes the writing dialog.
            if(cmds[writeFrameIdx]==null){
                writeMaxFrame=0;
                if(sdialog!=null)sdialog.dismiss();
                return;
            }
            // The queue advances only while the connection reports state 3. In any other state the
            // tick does nothing and the same command waits.
            if (advdevice.mChatService.getConnectionState() == SpBLE.STATE_CONNECTED) {
                byte[] send = cmds[writeFrameIdx];
                // writeFrameIdx moves on only when write returns true, so a refused write is
                // retried on the next tick.
                if (advdevice.mChatService.write(send)) {
                    writeFrameIdx++;
                    // After the last command the queue is cleared. Clearing it matters because
                    // bHandler treats the 0x60 reply as success only while writeMaxFrame is 0.
                    if(writeFrameIdx>=writeMaxFrame){
                        Log.e(TAG,"TX end");
                        writeMaxFrame=0;
                        cmds=null;
                        if(sdialog!=null)sdialog.dismiss();
                    }
                }
            }
        }
    });

    //    cmd event listen
    private final Handler bHandler = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    Log.i(TAG, "MESSAGE_STATE_CHANGE: " + msg.arg1);
                    // arg1 2 only shows a toast. arg1 0 returns frame_setindex with RESULT_OK and
                    // closes the page.
                    switch (msg.arg1) {
                        case SpBLE.STATE_CONNECTING:
                            showTextToast("\u6b63\u5728\u8fde\u63a5\u8bbe\u7f6e\u5668...");
                            break;
                        case SpBLE.STATE_DISCONNECTED:
                            Intent intent =getIntent().putExtra("frame",frame_setindex);
                            setResult(RESULT_OK,intent);
                            back_finish();
                            break;
                    }
                    break;
                case 103:
                    Log.e(TAG,"device init ok ");
                    break;
                case 3:
                    // arg1 is the number of sent bytes to log from the buffer in obj.
                    Log.e(TAG,"TX > "+DataCovert.getHexString((byte[]) msg.obj,0,msg.arg1));
                    break;
                case 5:
                    Bundle data = msg.getData();
                    showTextToast(data.getString("toast"));
                    break;
                case 121:
                    showTextToast(""+msg.obj);
                    break;
                case 10:
                    // 96 is 0x60, the opcode packetcmd always queues last. Its reply counts as
                    // success only after the timer has drained the queue; then the success dialog
                    // shows and delayFinish closes the page.
                    if(msg.arg1==96&&writeMaxFrame==0){
                        showresult(true,getString(R.string.dsetsave));
                        delayFinish();
                    }
                    // The writing dialog is dismissed first, and the error dialog is posted 200
                    // later. The delay lets the old dialog's dismiss listener, which nulls
                    // sdialog, run before showresult stores the new dialog in that field.
                    if(msg.arg1==0xf1){
                        if(sdialog!=null)sdialog.dismiss();
                        bHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                showresult(false,getString(R.string.mustone));
                            }
                        },200);
                    }
                    if(msg.arg1==0xf2){
                        if(sdialog!=null)sdialog.dismiss();
                        bHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                showresult(false,getString(R.string.sameadv));
                            }
                        },200);
                    }
                    break;
                case 2:
                    byte[] buff = (byte[]) msg.obj;
                    // A two-byte reply is taken as the trigger setting only while read_trigerflag
                    // is set, which happens when the switch sends 0xA1. Type comes from the low
                    // two bits; 0 and 1 both map to spinner position 0. Example: {0x03, 0x0A}
                    // gives selection 2 and trigger time 10.
                    if(buff.length==2&&read_trigerflag) {
                            Log.e(TAG,"read Trigger ok");
                            read_trigerflag=false;
                            int type=buff[0]&0x03;
                            if(type==0x00)type=0x01;
                            type=type-1;
                            triggertype.setSelection(type);
                            // The byte is masked to 0..255; SeekBar clamps anything above its max
                            // of 100.
                            int trigtime=buff[1];trigtime&=0xFF;
                            triggersb.setProgress(trigtime);
                    }
            }
        }
    };
    /**
     * Value returned under the "frame" extra. It stays -1 until a save or for NoData; otherwise it
     * is the unsigned framemode byte, e.g. 0x62 gives 98.
     */
    int frame_setindex=-1;
    /**
     * Wheel row adapter. It recycles rows through a ViewHolder stored in the view tag, and only
     * the row at mCurrentPositon gets the highlighted background.
     */
    public class MyWheelAdapter extends BaseWheelAdapter<String> {
        private Context mContext;

        MyWheelAdapter(Context context) {
            this.mContext = context;
        }

        @Override
        protected View bindView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            View view;
            // A new row inflates the layout once and caches its TextView. A recycled row reads the
            // cached holder back from the tag.
            if (convertView == null) {
                viewHolder = new ViewHolder();
                view= LayoutInflater.from(mContext).inflate(R.layout.item_wheel, null);
                viewHolder.textView = view.findViewById(R.id.name);
                view.setTag(viewHolder);
            } else {
                view=convertView;
                viewHolder = (ViewHolder) view.getTag();
            }

            viewHolder.textView.setText(mList.get(position));
            // The background is reset on every bind because recycled rows may still carry the
            // highlight from an earlier position.
            if(position==mCurrentPositon)
                viewHolder.textView.setBackgroundResource(R.drawable.roundstyle52);
            else
                viewHolder.textView.setBackgroundColor(Color.WHITE);
            return view;
        }

        private class ViewHolder
        {
            TextView textView;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.frameset);
        
        wheelview=findViewById(R.id.wheelview);
        adapter = new MyWheelAdapter(this);
        wheelview.setWheelAdapter(adapter);
        adapter.setClickable(true);
        wheelview.setLoop(true);

        mcontext=this;
        // advdevice must be set before the wheel list is built, because the User entry depends on
        // advdevice.frame.length.
        advdevice=advDevice.getInstance(this);
        
        frames[0]=findViewById(R.id.deviceinfo);
        frames[1]=findViewById(R.id.ibeacon);
        frames[2]=findViewById(R.id.uid);
        frames[3]=findViewById(R.id.url);
        frames[4]=findViewById(R.id.tlm);
        frames[5]=findViewById(R.id.acc);
        frames[6]=findViewById(R.id.user);
        trig=findViewById(R.id.trig);
        triggertype=findViewById(R.id.triggertype);
        triggertv=findViewById(R.id.triggertv);
        triggertimetv=findViewById(R.id.triggertimetv);
        triggersb=findViewById(R.id.triggersb);triggersb.setMax(100);
        
        basic=findViewById(R.id.basic);
        distancesb=findViewById(R.id.distanceviews);

        mChangeSb = findViewById(R.id.switchButton);
        mChangeSb.setBackDrawableRes(R.drawable.ioscheck);
        ArrayAdapter<String> ssa = new ArrayAdapter<String>(this,R.layout.spinner_item,
                getResources().getStringArray(R.array.triggertype));
        triggertype.setAdapter(ssa);
        
        WheelView.WheelViewStyle style=new WheelView.WheelViewStyle();
        style.holoBorderColor=getColor(R.color.bgray);
        style.textColor=getColor(R.color.black);
        style.selectedTextColor=getColor(R.color.mblue);
        wheelview.setStyle(style);
        selectstr=new ArrayList<String>();
        selectstr.add("DeviceInfo");
        selectstr.add("ibeacon");
        selectstr.add("UID");
        selectstr.add("URL");
        selectstr.add("TLM");
        selectstr.add("ACC");
        // User is listed only when the device reports at least seven frame types. NoData is always
        // last, so its position is selectstr.size()-1.
        if(advdevice.frame.length>=7)
            selectstr.add("User");
        //以上七个是常规广播包
        selectstr.add("NoData");
        wheelview.setClickToPosition(true);
        wheelview.setWheelData(selectstr);
        // Every wheel change swaps the visible panel and reloads its fields from the cached frame
        // bytes.
        wheelview.setOnWheelItemSelectedListener(new WheelView.OnWheelItemSelectedListener() {
            @Override
            public void onItemSelected(int position, Object o) {
                Log.e(TAG," item sel "+position+"  "+o+"");
                wheelSelect=position;
                setFrameShow(position);
            }
        });
        initViewInput();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                pageinited=true;
            }
        },800);
        Intent intent =getIntent();
        // Flag "ok" opens an existing slot and preselects its current frame type. Any other flag
        // shows panel 0 with FrameIdx left at 1.
        if(intent.getStringExtra("flag").equals("ok")){
            FrameIdx =intent.getIntExtra("frameidx",0);
            Log.d(TAG,"frame index = "+ FrameIdx);
            if(FrameIdx>=0&&FrameIdx<advdevice.frame.length) {
                final int select;
                // The low nibble of the slot's frame byte minus one is the wheel position, and a
                // nibble of 0x0F maps to NoData. Example: 0x62 gives 2-1=1, which is "ibeacon".
                if(((advdevice.frame[FrameIdx]&0x0F)-1)==0x0E)select=selectstr.size()-1;
                else select = (advdevice.frame[FrameIdx]&0x0F)-1;
                Log.e(TAG, "frame sel " + DataCovert.getHexString(advdevice.frame[FrameIdx]) + "  " + select);
                // The selection is posted instead of set directly. Otherwise the panel it shows
                // would be hidden again by the loop at the end of onCreate.
                bHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        wheelview.setSelection(select);
                    }
                }, 50);
            }
        }else {
                setFrameShow(0);
        }
        ((TextView)findViewById(R.id.title)).setText(getString(R.string.frame)+(FrameIdx +1));

        // Trigger controls stay hidden until the switch is on.
        findViewById(R.id.trigview).setVisibility(View.GONE);
        mChangeSb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Turning the switch on also requests the device's current trigger setting with
                // 0xA1; case 2 of bHandler handles the reply. initTrigger calling setChecked(true)
                // fires this listener too.
                if(isChecked) {
                    findViewById(R.id.trigview).setVisibility(View.VISIBLE);
                    byte[] cmd;
                    read_trigerflag =true;
                    cmd = DataCovert.packData((byte)0xA1,null);
                    advdevice.mChatService.write(cmd);
                }else
                    findViewById(R.id.trigview).setVisibility(View.GONE);
            }
        });

        triggersb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                settrigtime(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        rssisb=findViewById(R.id.rssisb);
        rssinfotv=findViewById(R.id.rssinfotv);
        intervalsb=findViewById(R.id.intervalsb);
        txpwsb=findViewById(R.id.txpwsb);
        rssitv=findViewById(R.id.basicrssitv);
        intervaltv=findViewById(R.id.intervaltv);
        txpwtv=findViewById(R.id.txpwtv);
        rssisb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The raw progress is shown. loadData sets the range to -100..0 for the iBeacon,
                // UID and URL panels.
                rssitv.setText(progress+"db");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        intervalsb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Each step is 100 ms, so progress 7 shows "700ms".
                progress=progress*100;
                intervaltv.setText(progress+"ms");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        txpwsb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Labels are indexed directly by progress, so the seek bar must stay within 0-9.
                String []tem={
                        "-19.5dBm",
                        "-13.5dBm",
                        "-7dBm",
                        "-3.5dBm",
                        "-1dBm",
                        "+1dBm",
                        "+1.5dBm",
                        "+2.5dBm",
                        "+2.5dBm",
                        "+2.5dBm"};
                txpwtv.setText(tem[progress]);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        // These defaults fire the listeners above and fill every label before any frame data is
        // loaded.
        triggersb.setProgress(10);
        rssisb.setProgress(57);
        intervalsb.setProgress(7);
        txpwsb.setProgress(3);
        // Every panel starts hidden. In the "ok" case the posted wheel selection runs afterwards
        // and shows the chosen one.
        for(int i=0;i<frames.length;i++)frames[i].setVisibility(View.GONE);
        distancesb.setVisibility(View.GONE);
    }
    /**
     * Writes the trigger time into both the value label and the sentence built from the two string
     * resources.
     */
    private void settrigtime(int trigtime){
        triggertimetv.setText(""+trigtime);
        triggertv.setText(getString(R.string.advtiminfo)+trigtime+getString(R.string.advtiminfoend));
    }

    /**
     * Click handler for the buttons. Save starts packetcmd; back returns frame_setindex with
     * RESULT_OK without writing anything.
     */
    public void butclick(View view){
        if(view.getId()==R.id.savebut){
            Log.e(TAG,wheelSelect+"  read sel = "+wheelview.getSelection());
            packetcmd();
        }
        if(view.getId()==R.id.btback){
            Intent intent =getIntent().putExtra("frame",frame_setindex);
            setResult(RESULT_OK,intent);
            finish();
        }
    }
    //根据选择切换显示界面
    private void setFrameShow(int index) {
        int i=0;
        for(i=0;i<frames.length;i++)frames[i].setVisibility(View.GONE);
        // Positions past the panels, i.e. NoData, hide the trigger and basic rows. loadData then
        // returns early because the index exceeds advdevice.frame.length-1.
        if(index<frames.length) {
            frames[index].setVisibility(View.VISIBLE);
            trig.setVisibility(View.VISIBLE);
            basic.setVisibility(View.VISIBLE);
            distancesbVis=distanceViewDis[index];
            distancesb.setVisibility(distancesbVis);
        }
        else {
            trig.setVisibility(View.GONE);
            basic.setVisibility(View.GONE);
        }
        loadData(index);
    }
    //初始化所有控件
    private void initViewInput() {
        devname=findViewById(R.id.devname);
        ib_uuid=findViewById(R.id.ib_uuid);ib_major=findViewById(R.id.ib_major);ib_minor=findViewById(R.id.ib_minor);
        uid_name=findViewById(R.id.uid_name);uid_id=findViewById(R.id.uid_id);
        urlhead=findViewById(R.id.urlhead);url_link=findViewById(R.id.url_link);
        userdat=findViewById(R.id.userdat);
        uid_name.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                if(s.toString().trim().length()!=20){
                    uid_name.setTextColor(0xFFF30100);
                }else{
                    uid_name.setTextColor(0xFF101010);
                }
            }
        });
        uid_id.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                if(s.toString().trim().length()!=12){
                    uid_id.setTextColor(0xFFF30100);
                }else{
                    uid_id.setTextColor(0xFF101010);
                }
            }
        });
        ib_uuid.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                if(s.toString().trim().length()!=32){
                    ib_uuid.setTextColor(0xFFF30100);
                }else{
                    ib_uuid.setTextColor(0xFF101010);
                }
            }
        });
        ib_major.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                // Major and minor must fit two bytes, at most 0xFFFF (65535). An empty field keeps
                // its current colour.
                if(s.toString().trim().length()==0){
                    return;
                }else{
                    if(Integer.parseInt(s.toString().trim())>0xFFFF){
                        ib_major.setTextColor(0xFFF30100);
                    }else{
                        ib_major.setTextColor(0xFF101010);
                    }
                }
            }
        });
        ib_minor.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                if(s.toString().trim().length()==0){
                    return;
                }else{
                    if(Integer.parseInt(s.toString().trim())>0xFFFF){
                        ib_minor.setTextColor(0xFFF30100);
                    }else{
                        ib_minor.setTextColor(0xFF101010);
                    }
                }
            }
        });
        userdat.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                // User data must be whole hex byte pairs, so an empty or odd-length entry is
                // marked red.
                if(s.toString().trim().length()==0||s.toString().trim().length()%2!=0){
                    userdat.setTextColor(0xFFF30100);
                }else{
                    userdat.setTextColor(0xFF101010);
                }
            }
        });
    }
    //更新数据
    private void loadData(int index) {
        byte[] got=null;
        if(index<0)return;
        if(index>advdevice.frame.length-1)return;
        if(index==0){//data
            got=advdevice.frameInfo;
            devname.setText(""+advdevice.device.getName());
            if(got!=null&&got.length>=32) {
                Log.e(TAG, "decode " + DataCovert.getHexString(got, 0, got.length));
                // Bytes 1-28 hold the name. trim also drops NUL padding, because String.trim
                // removes every char up to U+0020.
                byte[] temp=new byte[28];
                for(int i=0;i<28;i++)temp[i]=got[i+1];
                devname.setText(new String(temp).trim());
                Log.e(TAG,"init input "+new String(temp).trim());
                // initTrigger runs after this and sets the interval from the frame's own byte, so
                // this reset only holds if that byte is 0.
                intervalsb.setProgress(0);
            }
            rssinfotv.setText("RSSI@1m");
        }
        if(index==1){//iBeacon
            got=advdevice.frameIbeacon;
            if(got!=null&&got.length>=27) {
                Log.e(TAG, "decode " + DataCovert.getHexString(got, 0, got.length));
                ib_uuid.setText(DataCovert.getHexString(got, 1, 16).replaceAll(" ", ""));
                // Major and minor are big-endian byte pairs. Example: 0x27, 0x11 gives 39*256+17 =
                // 10001.
                int dat=(got[17]&0xff)*256;dat+=(got[18]&0xff);ib_major.setText(""+dat);
                dat=(got[19]&0xff)*256;dat+=(got[20]&0xff);ib_minor.setText(""+dat);
                // The negative range lets initTrigger store the signed distance byte directly.
                rssisb.setMin(-100);
                rssisb.setMax(0);
            }
            rssinfotv.setText("RSSI@1m");
        }
        if(index==2){//uid
            got=advdevice.frameUID;
            if(got!=null&&got.length>=23) {
                Log.e(TAG, "decode " + DataCovert.getHexString(got, 0, got.length));
                // Namespace is the 10 bytes from offset 1 and instance the 6 bytes from offset 11,
                // both shown as hex without spaces.
                uid_name.setText(DataCovert.getHexString(got, 1, 10).replaceAll(" ", ""));
                uid_id.setText(DataCovert.getHexString(got, 11, 6).replaceAll(" ", ""));
                rssisb.setMin(-100);
                rssisb.setMax(0);
            }
            rssinfotv.setText("RSSI@0m");
        }
        if(index==3){//url
            got=advdevice.frameURL;
            if(got!=null&&got.length>=23) {
                Log.e(TAG, "decode " + DataCovert.getHexString(got, 0, got.length));
                // The low two bits of byte 1 choose the URL prefix, and the 17 bytes from offset 2
                // are the link text.
                urlhead.setSelection((got[1])&0x03);
                url_link.setText(DataCovert.getByteString(got, 2, 17).trim());
                rssisb.setMin(-100);
                rssisb.setMax(0);
            }
            rssinfotv.setText("RSSI@0m");
        }
        if(index==4) {//TLM
            got = advdevice.frameTLM;
            rssinfotv.setText("RSSI@1m");
        }
        if(index==5) {//acc
            got = advdevice.frameACC;
            rssinfotv.setText("RSSI@1m");
        }
        if(index==6) {//user
            got = advdevice.frameUser;
            if (got != null && got.length >= 26) {
                Log.e(TAG, "decode " + DataCovert.getHexString(got, 0, got.length));
                byte[] temp=new byte[21];
                // The 21 payload bytes from offset 1 have trailing zeros removed before being
                // shown as hex, so an all-zero payload leaves the field empty.
                System.arraycopy(got,1,temp,0,21);
                temp=DataCovert.trimTrailingZeros(temp);
                if(temp==null||temp.length<=0)
                    userdat.setText("");
                else {
                    userdat.setText(DataCovert.getHexString(temp, 0, temp.length).replaceAll(" ", ""));
                }
                Log.e(TAG,userdat.getText().toString());
                Log.e(TAG,"len "+userdat.getText().toString().length());
            }
            rssinfotv.setText("RSSI@1m");
        }
        initTrigger(got);
    }

    // the last six bytes: distance, interval, tx power, trigger flag, trigger type, trigger time
    private void initTrigger(byte[] device) {
        if(device==null)return;
        int index=device.length-6;
        if(distancesbVis==0) {
            Log.e(TAG,"distance "+(int)device[index]);
            rssisb.setProgress(device[index]);
        }
        index++;
        // Only the low four bits are used for the interval and the low three for tx power.
        intervalsb.setProgress((device[index++]&0xF));
        txpwsb.setProgress((device[index++]&0x7));
        // The index++ in this test moves index onto the type byte, so index+1 is the time byte in
        // both branches.
        if(device[index++]==0) {
            mChangeSb.setChecked(false);
            triggertype.setSelection(0);
            triggersb.setProgress((device[index+1] & 0xff));
        }else{
            mChangeSb.setChecked(true);
            // Types 0 and 1 both map to position 0, 2 to 1 and 3 to 2. This is the inverse of the
            // position+1 that packetcmd sends.
            if(device[index]==0||device[index]==1){
                triggertype.setSelection(0);
            }
            if(device[index]==2){
                triggertype.setSelection(1);
            }
            if(device[index]==3){
                triggertype.setSelection(2);
            }
            triggersb.setProgress((device[index+1] & 0xff));
        }
    }

    /**
     * Validates the active panel and builds the command queue in a fixed order: slot select, frame
     * mode, type fields, trigger setting, then 0x60. Any validation failure shows an error and
     * returns before the timer starts, so nothing is sent.
     */
    private void packetcmd() {
        String temp,temp1,temp2;
        wheelview.getSelection();
        int wheelSelect=this.wheelSelect;
        // -1 is treated as the NoData position.
        if(wheelSelect==-1)wheelSelect=advdevice.frame.length;

        Log.d(TAG, "mode idx "+wheelSelect+" "+wheelview.getSelectionItem());
        int i=0;
        cmds=new byte[12][];
        // For NoData the mode command is queued once before the slot select and again after it,
        // and the result extra becomes -1.
        if(wheelSelect==advdevice.frame.length){
            i=1;
            cmds[0]=DataCovert.packData(framemode[wheelSelect],null);
            frame_setindex=-1;
            Log.d(TAG,"set no data!");
        }else{
            frame_setindex=framemode[wheelSelect]&0xff;
        }
        //先设置位置
        cmds[i++] = DataCovert.packData(frameselcmd[FrameIdx],null);
        //在设置变种
        cmds[i++]=DataCovert.packData(framemode[wheelSelect],null);

        if(wheelSelect==0){//data
            temp=devname.getText().toString();
            if(temp==null||temp.length()==0){showresult(false,getString(R.string.ddataempty));return;}
            // The device name is cut to its first 20 characters.
            if(temp.length()>20)temp=temp.substring(0,20);
            cmds[i++]=advdevice.set0DeviceName(temp.getBytes());
            cmds[i++]=advdevice.set0advInterval(intervalsb.getProgress());
            cmds[i++]=advdevice.set0TXpower(txpwsb.getProgress());
        }
        if(wheelSelect==1){//ibeacon
            temp=ib_uuid.getText().toString();
            if(temp==null||temp.length()==0){showresult(false,getString(R.string.ddataempty));return;}
            // Spaces are ignored, so a UUID typed in groups is still accepted if it has exactly 32
            // hex digits.
            temp=temp.replaceAll(" ","");
            if(temp.length()!=32) {
                showresult(false, getString(R.string.ddataferror));
                ib_uuid.setTextColor(0xFFF30100);
                return;
            }else {
                ib_uuid.setTextColor(0xFF101010);
            }
            cmds[i++]=advdevice.set1UUID(DataCovert.getStringhex(temp));
            temp1=ib_major.getText().toString();
            if(temp1==null||temp1.length()==0){showresult(false,getString(R.string.ddataempty));return;}
            if(Integer.parseInt(ib_major.getText().toString().trim())>0xFFFF)
                return;
            cmds[i++]=advdevice.set1MAJOR(Integer.parseInt(temp1));
            temp2=ib_minor.getText().toString();
            if(temp2==null||temp2.length()==0){showresult(false,getString(R.string.ddataempty));return;}
            if(Integer.parseInt(ib_minor.getText().toString().trim())>0xFFFF)
                return;
            cmds[i++]=advdevice.set1MINOR(Integer.parseInt(temp2));
            cmds[i++]=advdevice.set1Distance(rssisb.getProgress());
            cmds[i++]=advdevice.set1advInterval(intervalsb.getProgress());
            cmds[i++]=advdevice.set1TXpower(txpwsb.getProgress());
        }
        if(wheelSelect==2){//uid
            temp=uid_name.getText().toString();
            if(temp==null||temp.length()==0){showresult(false,getString(R.string.ddataempty));return;}
            temp=temp.replaceAll(" ","");
            if(temp.length()!=20) {
                showresult(false, getString(R.string.ddataferror));
                uid_name.setTextColor(0xFFF30100);
                return;
            }else {
                uid_name.setTextColor(0xFF101010);
            }
            cmds[i++]=advdevice.set2NameapacID(DataCovert.getStringhex(temp));
            temp1=uid_id.getText().toString();
            if(temp1==null||temp1.length()==0){showresult(false,getString(R.string.ddataempty));return;}
            temp1=temp1.replaceAll(" ","");
            if(temp1.length()!=12){
                showresult(false,getString(R.string.ddataferror));
                uid_id.setTextColor(0xFFF30100);
                return;
            }else {
                uid_id.setTextColor(0xFF101010);
            }
            cmds[i++]=advdevice.set2InstanceID(DataCovert.getStringhex(temp1));
            cmds[i++]=advdevice.set2Distance(rssisb.getProgress());
            cmds[i++]=advdevice.set2advInterval(intervalsb.getProgress());
            cmds[i++]=advdevice.set2TXpower(txpwsb.getProgress());
        }
        if(wheelSelect==3){//url
            cmds[i++]=advdevice.set3webHand(urlhead.getSelectedItemPosition());
            temp=url_link.getText().toString();
            if(temp==null||temp.length()==0){showresult(false,getString(R.string.ddataempty));return;}
            // The URL body is limited to 16 characters; the prefix is sent separately from the
            // spinner.
            if(temp.length()>16) {
                showresult(false, getString(R.string.ddataferror));
                url_link.setTextColor(0xFFF30100);
                return;
            }else {
                url_link.setTextColor(0xFF101010);
            }
            cmds[i++]=advdevice.set3webAddress(temp.getBytes());
            cmds[i++]=advdevice.set3Distance(rssisb.getProgress());
            cmds[i++]=advdevice.set3advInterval(intervalsb.getProgress());
            cmds[i++]=advdevice.set3TXpower(txpwsb.getProgress());
        }
        if(wheelSelect==4){//tlm
            cmds[i++]=advdevice.set4advInterval(intervalsb.getProgress());
            cmds[i++]=advdevice.set4TXpower(txpwsb.getProgress());
        }
        if(wheelSelect==5){//acc
            cmds[i++]=advdevice.set5advInterval(intervalsb.getProgress());
            cmds[i++]=advdevice.set5TXpower(txpwsb.getProgress());
        }
        // This panel is written only when the device reports a seventh frame type.
        if(wheelSelect==6&&advdevice.frame.length>6){//user
            temp=userdat.getText().toString();
            if(temp==null||temp.length()==0){showresult(false,getString(R.string.ddataempty));return;}
            // Up to 50 hex digits are accepted here.
            if(temp.length()>50) {
                showresult(false, getString(R.string.ddataferror));
                userdat.setTextColor(0xFFF30100);
                return;
            }else {
                userdat.setTextColor(0xFF101010);
            }
            Log.e(TAG,"select user "+temp);
            cmds[i++]=advdevice.set6user(DataCovert.getStringhex(temp));
            cmds[i++]=advdevice.set6advInterval(intervalsb.getProgress());
            cmds[i++]=advdevice.set6TXpower(txpwsb.getProgress());
        }
        // NoData sends no trigger command. Otherwise a checked switch sends the type (spinner
        // position+1) and time with 0xA2, then reads them back with 0xA1; unchecked sends 0xA0.
        if(wheelSelect!=advdevice.frame.length){
            if(mChangeSb.isChecked()) {
                byte data[] = {(byte) (triggertype.getSelectedItemPosition() + 1), (byte) (triggersb.getProgress() & 0xff)};
                cmds[i++] = DataCovert.packData((byte)0xA2, data);
                cmds[i++] = DataCovert.packData((byte)0xA1, null);
            }else{
                cmds[i++]=DataCovert.packData((byte)0xA0,null);
            }
        }
        // 0x60 always ends the queue, and its reply is what bHandler treats as success.
        cmds[i++]=DataCovert.packData((byte)0x60,null);

        // The count is how many entries were filled. The longest case, iBeacon with a trigger,
        // uses 11 of the 12 slots.
        writeMaxFrame=i;
        writeFrameIdx=0;
        // The timer sends the queue; the writing dialog stays until the timer or a reply dismisses
        // it.
        writeTime.restart();
        show_writing();
    }

    private void back_finish(){
        finish();
    }
    /**
     * Waits 2000 so the success dialog stays visible, dismisses it, then after another 100
     * finishes with RESULT_CANCELED, still carrying frame_setindex.
     */
    private void delayFinish(){
        bHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(sdialog!=null)sdialog.dismiss();
                bHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent =getIntent().putExtra("frame",frame_setindex);
                        setResult(RESULT_CANCELED,intent);
                        finish();
                    }
                },100);
            }
        },2000);
    }
    @Override
    protected void onResume() {
        super.onResume();
        // Registered on every resume so device replies reach this activity's handler.
        advdevice.setHandler(bHandler);

    }
    /**
     * Reuses the shared toast, so repeated calls update its text and show it again instead of
     * stacking toasts.
     */
    public static void showTextToast (String msg) {
        if(toast==null) {
            toast = Toast.makeText(mcontext, msg, Toast.LENGTH_LONG);
            toast.setText(msg);
        }else{
            toast.setText(msg);
        }
        toast.show();
    }

    @Override
    protected void onDestroy() {
        // Dismissing here keeps an open dialog from outliving the activity's window.
        if(sdialog!=null)sdialog.dismiss();
        super.onDestroy();
    }
    /**
     * Shows a dialog with a rotating icon and the writing text; the info and progress rows are
     * hidden. Its dismiss listener nulls sdialog so later dismiss checks skip it.
     */
    private void show_writing(){
        LayoutInflater inflater = LayoutInflater.from(this);
        View sta = inflater.inflate(R.layout.read_dataing, null);
        ImageView iv=sta.findViewById(R.id.runico);
        Animation a = AnimationUtils.loadAnimation(this,R.anim.rotate_anim);
        if (null!=a)
            iv.startAnimation(a);
        else {
            iv.setAnimation(a);
            iv.startAnimation(a);
        }
        sta.findViewById(R.id.infos).setVisibility(View.GONE);
        sta.findViewById(R.id.progress).setVisibility(View.GONE);
        TextView textView = sta.findViewById(R.id.state);
        textView.setText(getString(R.string.dwriting));
        sdialog = new AlertDialog.Builder(this).setView(sta).show();
        sdialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                sdialog=null;
            }
        });
    }
    //显示写入结果
    private void showresult(boolean good,String data){
        LayoutInflater inflater = LayoutInflater.from(this);
        View view1 = inflater.inflate(R.layout.genasucc, null);
        if (!good)
            view1 = inflater.inflate(R.layout.genaerr, null);
        sdialog = new AlertDialog.Builder(this).setView(view1).show();
        if(good)
            sdialog.getWindow().setBackgroundDrawableResource(R.drawable.roundstyle5b);
        else
            sdialog.getWindow().setBackgroundDrawableResource(R.drawable.roundstyle5gb);
        TextView textView = view1.findViewById(R.id.title);
        view1.findViewById(R.id.butview).setVisibility(View.GONE);
        textView.setText(data);
        sdialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                sdialog=null;
            }
        });
    }
}
