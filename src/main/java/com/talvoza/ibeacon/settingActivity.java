/*
 * Runs the settings screen for a connected beacon device as a three-page ViewPager: frame slots,
 * device actions (restore, switch panel, power off, connection password) and read-only device
 * info. All device traffic goes through the shared advDevice instance and its mChatService, and
 * replies come back as messages to bHandler on the main looper. onResume requests the frame list,
 * and message 22 refreshes it; when the user has come back from FramesetActivity with a frame id,
 * that frame's data is then requested. A frame-data reply opens FramesetActivity for the tapped
 * slot. Command results (message 10) are chosen by arg1 and lead to result dialogs, delayed
 * dismissal or a delayed finish.
 */
package com.talvoza.ibeacon;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.kyleduo.switchbutton.SwitchButton;

import java.util.ArrayList;
import java.util.List;

public class settingActivity extends AppCompatActivity {
    String TAG="settingActivity";

    /**
     * listf shows the frame slots on the first page, listd the action rows on the second and lists
     * the info rows on the third; each is fed by the adapter field with the same suffix.
     */
    ListView listf,listd,lists;
    private LeDeviceListAdapter adapterf,adapterd,adapters;

    //------page switch--------------
    private View deviceswitch;
    private View savebut;

    private SwitchButton mChangeSb;
    private View mbg;

    ViewPager viewPager;
    View view1,view2,view3;
    List<View> viewList;
    TextView title;

    /**
     * img and tvs are the three bottom tab icons and labels, indexed by page number 0 to 2, the
     * same index the ViewPager uses.
     */
    private ImageView[] img=new ImageView[3];
    private TextView[] tvs=new TextView[3];
    /**
     * Stored in pairs per page: index 2*page is the selected icon and 2*page+1 the unselected one;
     * setdisplay depends on this order.
     */
    private int[] imgres ={R.drawable.s_frameon, R.drawable.s_frameoff
            ,R.drawable.s_seton, R.drawable.s_setoff
            ,R.drawable.s_devon, R.drawable.s_devoff };
    /**
     * Written only by setdisplay; it records the last highlighted page.
     */
    private int nowpage;
    //-------------------------------


    private byte[] cmd;

    //---------service----------------
    advDevice advdevice;
    /**
     * Static so that the static showTextToast can build its toast; it is assigned in onCreate
     * before any message can arrive, and onDestroy swaps it for the application context.
     */
    static Context mcontext;
    /**
     * Request code passed to startActivityForResult and checked again in onActivityResult.
     */
    static final int Set_FrameAct=1;

    /**
     * Slot index of the last tapped non-empty frame. It starts at -1, which the frame-data branch
     * of bHandler treats as no slot to open.
     */
    int framesel=-1;
    /**
     * Set on each frame-list tap and cleared by gotoFrameset, so a frame-data reply opens the
     * editor at most once per tap and a reread that was not caused by a tap opens nothing.
     */
    boolean frameClick=false;
    /**
     * True while the switch panel replaces the pager; the back button, the back key and the save
     * button all branch on it.
     */
    boolean swpageon=false;
    /**
     * readframe and needreadframebyte are set by onActivityResult and used by the frame-list
     * refresh (message 22) to request one frame's data after returning from the editor.
     */
    boolean readframe=false;
    byte needreadframebyte=0x61;//默认读第一帧
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.deviceset);

        ((SwitchButton) findViewById(R.id.switchButton1)).setBackDrawableRes(R.drawable.ioscheck);
        ((SwitchButton) findViewById(R.id.switchButton2)).setBackDrawableRes(R.drawable.ioscheck);
        ((SwitchButton) findViewById(R.id.switchButton3)).setBackDrawableRes(R.drawable.ioscheck);

        deviceswitch=findViewById(R.id.deviceswitch);
        savebut=findViewById(R.id.savebut);

        img[0]= findViewById(R.id.icon0);
        img[1]= findViewById(R.id.icon1);
        img[2]= findViewById(R.id.icon2);

        tvs[0]= findViewById(R.id.mtv0);
        tvs[1]= findViewById(R.id.mtv1);
        tvs[2]= findViewById(R.id.mtv2);


        mbg=findViewById(R.id.mbg);
        title=findViewById(R.id.title);


        mcontext=this;
        // Shared device state: frame ids, switch states, info strings and the connection service
        // all come from this one object.
        advdevice=advDevice.getInstance(this);
        //----------------------------------------------------
        viewList=new ArrayList<View>();
        LayoutInflater mInflater=getLayoutInflater();
        mInflater=LayoutInflater.from(this);
        // The three pages come from the same layout, so each ListView must be looked up on its own
        // page root rather than on the activity.
        view1=mInflater.inflate(R.layout.settingpage, null);
        view2=mInflater.inflate(R.layout.settingpage, null);
        view3=mInflater.inflate(R.layout.settingpage, null);
        viewList.add(view1);
        viewList.add(view2);
        viewList.add(view3);


        viewPager =  findViewById(R.id.pager);
        //关联
        viewPager.setAdapter(new MyViewPagerAdapter(viewList));
        //显示索引
        viewPager.setCurrentItem(0);
        // Keeps the bottom tabs and title in step with swipes; taps on the tabs go through
        // butclick and end up here as well.
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float v, int i1) {
            }
            @Override
            public void onPageSelected(int pos) {
                Log.e(TAG,"now page "+pos);
                setdisplay(pos);
            }
            @Override
            public void onPageScrollStateChanged(int pos) {
            }
        });
        //------------------------------------------------------------
        ArrayList<String> sName=new ArrayList<>();
        ArrayList<String> sVal=new ArrayList<>();

        listf=view1.findViewById(R.id.listview);
        listd=view2.findViewById(R.id.listview);
        lists=view3.findViewById(R.id.listview);
        //----------------------------------
        adapterf = new LeDeviceListAdapter();

        ArrayList<String> namesf=new ArrayList<>();
        ArrayList<String> valsf=new ArrayList<>();

        // Slots 1 to 6 are always listed, and a seventh is listed only when advdevice.frame has at
        // least seven entries. Names and values are added in pairs so both lists stay the same
        // length, which getView needs because it reads val.get(i) for every i below name.size().
        namesf.add(getString(R.string.frame)+"1");
        namesf.add(getString(R.string.frame)+"2");
        namesf.add(getString(R.string.frame)+"3");
        namesf.add(getString(R.string.frame)+"4");
        namesf.add(getString(R.string.frame)+"5");
        namesf.add(getString(R.string.frame)+"6");

        valsf.add(advdevice.getTypeString(0));
        valsf.add(advdevice.getTypeString(1));
        valsf.add(advdevice.getTypeString(2));
        valsf.add(advdevice.getTypeString(3));
        valsf.add(advdevice.getTypeString(4));
        valsf.add(advdevice.getTypeString(5));

        if(advdevice.frame.length>=7){
            namesf.add(getString(R.string.frame)+"7");
            valsf.add(advdevice.getTypeString(6));
        }

        adapterf.seticon(true);
        adapterf.setData(namesf,valsf);
        listf.setAdapter(adapterf);

        //---------------------------------------------------------
        adapterd = new LeDeviceListAdapter();
        ArrayList<String> namesd=new ArrayList<>();
        ArrayList<String> valsd=new ArrayList<>();

        // Row order here fixes the click positions handled by the listd listener below.
        namesd.add(getString(R.string.setreset));
        namesd.add(getString(R.string.setswitch));
        namesd.add(getString(R.string.setpowoff));
        namesd.add(getString(R.string.setconpwd));

        // Empty values keep val as long as name, because these rows only show a label.
        valsd.add("");
        valsd.add("");
        valsd.add("");
        valsd.add("");

        adapterd.seticon(true);
        adapterd.setData(namesd,valsd);
        listd.setAdapter(adapterd);


        //---------------------------------------------------------
        adapters = new LeDeviceListAdapter();
        ArrayList<String> namess=new ArrayList<>();
        ArrayList<String> valss=new ArrayList<>();

        namess.add(getString(R.string.setbat));
        namess.add(getString(R.string.setmac));
        namess.add(getString(R.string.setmanu));
        namess.add(getString(R.string.setchip));
        namess.add(getString(R.string.setprodu));
        namess.add(getString(R.string.setfirmw));
        namess.add(getString(R.string.sethard));

        // Battery value is shown with a unit suffix, e.g. batmv 3000 gives "3000mv".
        valss.add(advdevice.batmv+"mv");
        valss.add(advdevice.mac);
        valss.add(advdevice.manu);
        valss.add(advdevice.chip);
        valss.add(advdevice.produ);
        valss.add(advdevice.firmw);
        valss.add(advdevice.hardv);

        // No click listener is set on lists, and this page also hides the row icon.
        adapters.seticon(false);
        adapters.setData(namess,valss);
        lists.setAdapter(adapters);


        // Positions follow the rows added above: 0 opens the restore dialog, 1 the switch panel, 2
        // the power-off dialog and 3 the password dialog. Taps are ignored while lock is set
        // during a frame-list refresh.
        listd.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                Log.i(TAG,"ditem click "+pos);
                if(lock){
                    return;
                }
                if(pos==0) {
                    showRestore();
                }
                else if (pos==1){
                    setpageShow(true);
                }
                else if (pos==2){
                    showPoweroff();
                }
                else if(pos==3){
                    showChangePWD();
                }
            }
        });
        // A slot whose frame id is -1 opens the editor at once. Otherwise the slot's data is
        // requested first, and the frame-data branch of bHandler opens the editor when the reply
        // arrives. frameClick is set before either path because gotoFrameset does nothing without
        // it.
        listf.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                Log.i(TAG,"fitem click "+pos);
                if(lock){
                    return;
                }
                frameClick=true;
                if(advdevice.frame[pos]==-1) {
                    gotoFrameset(pos);
                }
                else {
                    //设置需要读的帧ID和用户按的帧位置
                    framesel=pos;
                    // The request carries the slot's frame id from advdevice.frame, not the list
                    // position.
                    advdevice.mChatService.write(advdevice.readFrameData(advdevice.frame[pos]));
                }
            }
        });

    // Each switch is on for any non-zero entry of Equipment_Switch and off only for 0.
    if(advdevice.Equipment_Switch[0]==0){
        ((SwitchButton)findViewById(R.id.switchButton1)).setChecked(false);
    }
        else ((SwitchButton)findViewById(R.id.switchButton1)).setChecked(true);

        if(advdevice.Equipment_Switch[1]==0){
            ((SwitchButton)findViewById(R.id.switchButton2)).setChecked(false);
        }
        else ((SwitchButton)findViewById(R.id.switchButton2)).setChecked(true);

        if(advdevice.Equipment_Switch[2]==0){
            ((SwitchButton)findViewById(R.id.switchButton3)).setChecked(false);
        }
        else ((SwitchButton)findViewById(R.id.switchButton3)).setChecked(true);
        //-----------------------------------------------
        setpageShow(false);
        setdisplay(0);
    }

    /**
     * Starts FramesetActivity for one slot, passing the slot index as "frameidx". It returns early
     * while the list is locked, or when no tap is pending, and it consumes the pending tap so that
     * a second reply cannot start a second editor.
     */
    private void gotoFrameset(int framsidx){
        if(lock){
            return;
        }
        if(!frameClick){
            return;
        }
        frameClick=false;

        Intent intent = new Intent(getApplicationContext(), FramesetActivity.class);//跳转Activity
        intent.putExtra("flag","ok");
        intent.putExtra("frameidx",framsidx);
        startActivityForResult(intent,Set_FrameAct);
    }

    /**
     * Runs before onResume on return from the editor, so the flags set here are in place when
     * onResume's readFrames reply reaches message 22. readframe is reset on every return and set
     * again only when a frame id comes back.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG,"onActivityResult requestCode = " + requestCode + "    resultCode = " + resultCode);
        readframe=false;

        // Only the Set_FrameAct request with result code 0 is handled here.
        if (requestCode == Set_FrameAct&&resultCode==RESULT_CANCELED) {
            //receive setted frame data
            if(data!=null){
                // A missing "frame" extra counts as 0x61, and -1 means nothing to reread. Any
                // other value is narrowed to a byte; for example 0x63 stores 0x63 and makes the
                // next refresh request that frame.
                int sframe=data.getIntExtra("frame",0x61);
                Log.e(TAG,"need read frame "+sframe);
                if(sframe!=-1) {//有选择帧重新读取
                    needreadframebyte = (byte)sframe;
                    readframe=true;
                }
            }
        }
    }

    /**
     * Switches between the switch panel (gray background, save button) and the pager. The title is
     * set only when the panel opens; closing the panel leaves the title unchanged.
     */
    private void setpageShow(boolean show){
        if(show){
            mbg.setBackgroundResource(R.color.bgray);
            savebut.setVisibility(View.VISIBLE);

            deviceswitch.setVisibility(View.VISIBLE);
            viewPager.setVisibility(View.GONE);

            title.setText(getString(R.string.setting));
        }
        else {
            mbg.setBackgroundResource(R.color.white);
            deviceswitch.setVisibility(View.GONE);
            savebut.setVisibility(View.GONE);
            viewPager.setVisibility(View.VISIBLE);
        }
        swpageon =show;
    }

    /**
     * Positions above 2 are ignored. Every tab is first reset to gray with its odd-index icon,
     * then the chosen one gets blue and its even-index icon; for example pos 1 gives tvs[1] blue,
     * img[1] = imgres[2] and the setting title.
     */
    private void setdisplay(int pos){
        if(pos>2)return;
        nowpage=pos;

        tvs[0].setTextColor(getColor(R.color.mgray));
        tvs[1].setTextColor(getColor(R.color.mgray));
        tvs[2].setTextColor(getColor(R.color.mgray));
        img[0].setImageDrawable(getDrawable(imgres[1]));
        img[1].setImageDrawable(getDrawable(imgres[3]));
        img[2].setImageDrawable(getDrawable(imgres[5]));

        if(pos==0) {
            tvs[0].setTextColor(getColor(R.color.mblue));
            img[0].setImageDrawable(getDrawable(imgres[0]));
            title.setText(getString(R.string.frame));
        }
        if(pos==1) {
            tvs[1].setTextColor(getColor(R.color.mblue));
            img[1].setImageDrawable(getDrawable(imgres[2]));
            title.setText(getString(R.string.setting));
        }
        if(pos==2){
            tvs[2].setTextColor(getColor(R.color.mblue));
            img[2].setImageDrawable(getDrawable(imgres[4]));
            title.setText(getString(R.string.device));
        }
    }


    /**
     * Click handler with the View signature used by layout onClick attributes; branches on the
     * clicked id. Each tab button closes the switch panel before moving the pager, and back closes
     * the panel first and finishes only when the panel is already closed.
     */
    public void butclick(View v){
        Log.e(TAG,"click "+v.getId());
        if(v.getId()==R.id.setf) {//frame select
            setpageShow(false);
            viewPager.setCurrentItem(0);
        }
        if(v.getId()==R.id.sets) {//switch select
            setpageShow(false);
            viewPager.setCurrentItem(1);
        }
        if(v.getId()==R.id.setd) {//device select
            setpageShow(false);
            viewPager.setCurrentItem(2);
        }

        if(v.getId()==R.id.btback) {//返回
            if(swpageon ){
                setpageShow(false);
            }
            else finish();
        }

        // Save acts only while the panel is shown. Each checked switch sets its byte to 1 and the
        // rest stay 0, e.g. on, off, on gives {1,0,1}. The reply is handled by the arg1 34 branch
        // of message 10.
        if(v.getId()==R.id.savebut&&swpageon ){
            byte[] states=new byte[3];

            if(((SwitchButton) findViewById(R.id.switchButton1)).isChecked())
                states[0]=1;
            if(((SwitchButton) findViewById(R.id.switchButton2)).isChecked())
                states[1]=1;
            if(((SwitchButton) findViewById(R.id.switchButton3)).isChecked())
                states[2]=1;

            cmd=advdevice.setEquipment_Switch(states);
            send_cmd();
        }

    }

    //--------------------------------------
    private void send_cmd(){
        if(cmd==null)return;
        if (advdevice.mChatService.getConnectionState()==SpBLE.STATE_CONNECTED) {//已连接
            advdevice.mChatService.write(cmd);
        }
    }


    private void back_finish(){
        finish();
    }
    //-----------------------------------------------------
    private void delayFinish() {//延时finish，返回上个页面
        advdevice.mChatService.disconnect();
        if(sdialog!=null)
            sdialog.dismiss();
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, 2200);
        delayfinish=true;
    }
    /**
     * After 2.2 s closes whatever dialog is current at that moment and returns from the switch
     * panel to the pager.
     */
    private void delaydismiss(){//延时dismiss对话框
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(sdialog!=null)
                    sdialog.dismiss();
                if(swpageon) {
                    setpageShow(false);
                }
            }}, 2200);
    }
    //------------------------------
    @Override
    protected void onResume() {
        super.onResume();
        if (advdevice.mChatService.getConnectionState()!=SpBLE.STATE_CONNECTED){//未连接
            finish();
            return;
        }
        advdevice.setHandler(bHandler);
        //send read deviceinfo cmd
        advdevice.mChatService.write(advdevice.readFrames());
    }

    /**
     * A single shared toast is reused, so a new message replaces the visible text instead of
     * queuing another toast. It is made with the application context, which outlives this screen.
     */
    private static Toast toast = null;

    public static void showTextToast(String msg) {
        if (toast == null) {
            toast = Toast.makeText(mcontext.getApplicationContext(), msg, Toast.LENGTH_LONG);
            toast.setText(msg);
        } else {
            toast.setText(msg);
        }
        toast.show();
    }

//--------------------------------------------------------------------
    // Handler for messages from the device service
    private final Handler bHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1://连接状态变化
                    Log.i(TAG, "MESSAGE_STATE_CHANGE: " +msg.arg1);
                    // Connection state 0 closes the screen unless delayFinish has already
                    // scheduled the close.
                    if(msg.arg1 == SpBLE.STATE_DISCONNECTED&&delayfinish==false){
                        back_finish();
                    }
                    break;
                case 3://已发送
                    // arg1 is the number of bytes to log from the buffer.
                    Log.e(TAG,"TX > "+DataCovert.getHexString((byte[])msg.obj,0,msg.arg1));
                    break;
                case 2://已接收
                    byte[] readBuf = (byte[]) msg.obj;
                    Log.e(TAG,"RX > "+DataCovert.getHexString((byte[])msg.obj,0,msg.arg1));

                    // A first byte from 0x61 to 0x67 inclusive counts as frame data. The editor
                    // opens only when a slot was tapped and is still pending; the reread after
                    // returning from the editor leaves frameClick false, so gotoFrameset returns
                    // without opening anything.
                    if(readBuf[0]>=0x61&&readBuf[0]<=0x67){//读到某一帧数据
                        //跳转到framset页面修改数据，除了本身是-1
                        if(framesel!=-1){
                            gotoFrameset(framesel);
                        }
                    }
                    break;
                case 5:
                    // Toast text comes from the "toast" key of the message bundle.
                    settingActivity. showTextToast(msg.getData().getString("toast"));
                    break;
                case 103:
                    settingActivity. showTextToast("BLE 初始化完成");
                    Log.e(TAG,"device init ok ");
                    break;
                case 121:
                    settingActivity. showTextToast(""+msg.obj);
                    break;
                // Rebuilds only the values, in the same count and order as the names from
                // onCreate. Taps are locked during the rebuild and unlocked 100 ms later.
                case 22://刷新帧列表
                    lock=true;
                    ArrayList<String> valsf=new ArrayList<>();
                    valsf.add(advdevice.getTypeString(0));
                    valsf.add(advdevice.getTypeString(1));
                    valsf.add(advdevice.getTypeString(2));
                    valsf.add(advdevice.getTypeString(3));
                    valsf.add(advdevice.getTypeString(4));
                    valsf.add(advdevice.getTypeString(5));

                    if(advdevice.frame.length>=7){
                        valsf.add(advdevice.getTypeString(6));
                    }
                    adapterf.setDataval(valsf);
                    adapterf.notifyDataSetChanged();
                    //延时100ms去锁list
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            lock=false;
                        }
                    },100);
                    // readframe is cleared only in onActivityResult, so every later refresh
                    // repeats this read until the next return from the editor.
                    if(readframe==true){//如果为真，执行设置app读帧，返回后再读到再设置单独修改帧
                        advdevice.mChatService.write(advdevice.readFrameData(needreadframebyte));
                    }
                    break;

                // Any non-zero first byte counts as success. The result is stored in the cmdres
                // field because the delayed runnables below read it later. arg1 selects which
                // command the reply belongs to.
                case 10://设置命令结果
                    byte[] rbuf = (byte[]) msg.obj;
                    cmdres=false;
                    if(rbuf[0]!=0)cmdres=true;
                    // A successful reset closes the screen: delayFinish runs now, the success dialog
                    // appears at 500 ms and the activity finishes at 2.2 s. A failure shows the
                    // error dialog and keeps the screen open.
                    if(msg.arg1==33) {//复位设备
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if(cmdres)
                                    showsuccdl(getString(R.string.dsetresetok));
                                else showresult(cmdres,getString(R.string.ddataferror));
                            }}, 500);
                        if(cmdres)
                            delayFinish();
                    }

                    // On success, saveConfig is sent and a success dialog is shown; otherwise an
                    // error dialog is shown. In both cases delaydismiss closes the dialog 2 s
                    // later and returns to the pager.
                    if(msg.arg1==34){//应用switch修改
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if(cmdres){
                                    advdevice.mChatService.write(advdevice.saveConfig());
                                    showresult(cmdres,getString(R.string.dsetswitchok));
                                }
                                else  showresult(cmdres,getString(R.string.ddataferror));
                                delaydismiss();
                            }}, 200);
                    }
                    // Only a successful power-off closes the screen; a failure shows the error
                    // dialog and keeps the screen open.
                    if(msg.arg1==35){//关机
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if(cmdres){
                                    showsuccdl(getString(R.string.dsetpowoffok));
                                }
                                else {
                                    showresult(cmdres,getString(R.string.ddataferror));
                                }
                            }}, 200);
                        if(cmdres){
                            delayFinish();
                        }

                    }

                    // As for the switches, saveConfig is sent and success is shown only when the
                    // device accepted the new password; otherwise the error dialog is shown.
                    if(msg.arg1==36){//修改连接密码
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if(cmdres){
                                    advdevice.mChatService.write(advdevice.saveConfig());
                                    showsuccdl(getString(R.string.dsetconpwdok));
                                }
                                else showresult(cmdres,getString(R.string.ddataferror));
                            }}, 200);
                    }
                    break;
            }
        }
    };

    //--ui update----------------------------------------
    AlertDialog sdialog;
    /**
     * lock blocks list taps during a refresh, delayfinish holds off the disconnect-triggered
     * finish, and cmdres carries the last command result into the delayed runnables.
     */
    boolean lock=false;
    boolean delayfinish=false;
    boolean cmdres=false;
    /**
     * Main-looper handler used only to post delayed runnables.
     */
    Handler mHandler=new Handler(Looper.getMainLooper());

    /**
     * Mirrors the btback button: the back key closes the switch panel first and returns true so
     * the key is consumed.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            if(swpageon){
                setpageShow(false);
            }
            else finish();

            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
//----------pop lalout-----------------------------------
    private void showRestore(){
        LayoutInflater factory = LayoutInflater.from(settingActivity.this);
        final View mainview= factory.inflate(R.layout.genadl,null);

        sdialog=
                new AlertDialog.Builder(settingActivity.this)
                        .setView(mainview).show();
        Window window=sdialog.getWindow();
        window.setBackgroundDrawableResource(R.drawable.roundbg);

        final TextView title=mainview.findViewById(R.id.title);
        final EditText ed=mainview.findViewById(R.id.pwd);
        final Button okbut=mainview.findViewById(R.id.ok);
        final Button cancelbut=mainview.findViewById(R.id.cancel);
        ed.setVisibility(View.INVISIBLE);
        title.setText(getString(R.string.dsetreset));

        okbut.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                cmd=advdevice.restoreDevice();
                send_cmd();
                sdialog.dismiss();
            }
        });
        cancelbut.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                sdialog.dismiss();
            }
        });
        sdialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                sdialog =null;
            }
        });
    }

    /**
     * Same dialog as restore, but OK sends the power-off command.
     */
    private void showPoweroff(){
        LayoutInflater factory = LayoutInflater.from(settingActivity.this);
        final View mainview= factory.inflate(R.layout.genadl,null);

        sdialog=
                new AlertDialog.Builder(settingActivity.this)
                        .setView(mainview).show();
        Window window=sdialog.getWindow();
        window.setBackgroundDrawableResource(R.drawable.roundbg);

        final TextView title=mainview.findViewById(R.id.title);
        final EditText ed=mainview.findViewById(R.id.pwd);
        final Button okbut=mainview.findViewById(R.id.ok);
        final Button cancelbut=mainview.findViewById(R.id.cancel);
        ed.setVisibility(View.INVISIBLE);
        title.setText(getString(R.string.dsetpowoff));

        okbut.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                cmd=advdevice.poweroffDevice();
                send_cmd();
                sdialog.dismiss();
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                    }}, 500);
            }
        });
        cancelbut.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                sdialog.dismiss();
            }
        });
        sdialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                sdialog =null;
            }
        });
    }

    /**
     * OK accepts exactly six characters, e.g. "123456" is sent as its getBytes() bytes. "12345"
     * shows a toast and leaves the dialog open for correction.
     */
    private void showChangePWD(){
        LayoutInflater factory = LayoutInflater.from(settingActivity.this);
        final View mainview= factory.inflate(R.layout.genadl,null);

        sdialog=
                new AlertDialog.Builder(settingActivity.this)
                        .setView(mainview).show();
        Window window=sdialog.getWindow();
        window.setBackgroundDrawableResource(R.drawable.roundbg);

        final TextView title=mainview.findViewById(R.id.title);
        final EditText ed=mainview.findViewById(R.id.pwd);
        final Button okbut=mainview.findViewById(R.id.ok);
        final Button cancelbut=mainview.findViewById(R.id.cancel);
        ed.setVisibility(View.VISIBLE);
        title.setText(getString(R.string.setconpwd));

        okbut.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String pwd=ed.getText().toString();
                if(pwd.length()!=6){
                    showTextToast(getString(R.string.conpwdlenerr));
                    return;
                }
                cmd=advdevice.setResetCode(pwd.getBytes());
                send_cmd();
                sdialog.dismiss();
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                    }}, 500);
            }
        });
        cancelbut.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                sdialog.dismiss();
            }
        });
        sdialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                sdialog =null;
            }
        });
    }
    //----------------------------------------------------------------
    private void showsuccdl(String str){
        LayoutInflater factory = LayoutInflater.from(settingActivity.this);
        final View mainview= factory.inflate(R.layout.genasucc,null);
        sdialog=new AlertDialog.Builder(settingActivity.this).setView(mainview).show();
        Window window=sdialog.getWindow();
        window.setBackgroundDrawableResource(R.drawable.roundstyle5b);

        final TextView msg=mainview.findViewById(R.id.title);
        final Button okbut=mainview.findViewById(R.id.ok);

        msg.setText(str);
        okbut.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                sdialog.dismiss();
            }
        });
        sdialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                sdialog =null;
            }
        });
    }

    /**
     * res chooses the success or error layout and background. The button row is hidden, so the
     * dialog closes through delaydismiss or by being cancelled.
     */
    private void showresult(boolean res,String str){
        LayoutInflater factory = LayoutInflater.from(settingActivity.this);
        View mainview= factory.inflate(R.layout.genasucc,null);

        if(!res)
            mainview= factory.inflate(R.layout.genaerr,null);

        sdialog=new AlertDialog.Builder(settingActivity.this).setView(mainview).show();
        Window window=sdialog.getWindow();
        if(res)window.setBackgroundDrawableResource(R.drawable.roundstyle5b);
        else window.setBackgroundDrawableResource(R.drawable.roundstyle5gb);

        final TextView msg=mainview.findViewById(R.id.title);
        final View butview=mainview.findViewById(R.id.butview);
        butview.setVisibility(View.GONE);

        msg.setText(str);
        sdialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                sdialog =null;
            }
        });
    }
//------------------------------------------------------
    @Override
    protected void onDestroy() {
        if(sdialog!=null)
            sdialog.dismiss();
        if (advdevice.mChatService.getConnectionState()==SpBLE.STATE_CONNECTED) {//已连接
            advdevice.mChatService.disconnect();
        }
        // The static context must not keep this closed screen alive.
        if (mcontext == this) mcontext = getApplicationContext();

        super.onDestroy();
    }

//----------------------------------------------------
    static class ViewHolder {
        TextView Name;
        TextView Vals;
        View icon;
    }
    /**
     * name decides the row count, so val must have at least as many entries; showicon applies to
     * every row of one adapter.
     */
    private class LeDeviceListAdapter extends BaseAdapter {
        private boolean showicon=true;
        private ArrayList<String> name;
        private ArrayList<String> val;
        private LayoutInflater mInflator;

        public LeDeviceListAdapter() {
            super();
            name = new ArrayList<String>();
            val = new ArrayList<String>();
            mInflator = settingActivity.this.getLayoutInflater();
        }
        public  void seticon(boolean show){
            showicon=show;
        }

        public void setData(ArrayList<String> name,ArrayList<String> val) {
            this.name=name;
            this.val=val;
        }
        /**
         * The old list object is cleared before the reference is swapped, so the list passed in by
         * setData is emptied too.
         */
        public void setDataval( ArrayList<String> val) {
            this.val.clear();
            this.val=val;
        }

        public void clear() {
            name.clear();
            val.clear();
        }


        @Override
        public int getCount() {
            return name.size();
        }
        @Override
        public Object getItem(int i) {
            return val.get(i);
        }
        @Override
        public long getItemId(int i) {
            return i;
        }
        /**
         * A recycled row reuses its holder from the tag. The ""+ concatenation turns a null entry
         * into the text "null", e.g. when advdevice.mac is null.
         */
        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder viewHolder;
            // General ListView optimization code.
            if (view == null) {
                view = mInflator.inflate(R.layout.frameitem, null);
                viewHolder = new ViewHolder();
                viewHolder.Name = view.findViewById(R.id.name);
                viewHolder.Vals = view.findViewById(R.id.value);
                viewHolder.icon=view.findViewById(R.id.icon);
                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }

            viewHolder.Name.setText(""+name.get(i));
            viewHolder.Vals.setText(""+val.get(i));
            if(showicon){
                viewHolder.icon.setVisibility(View.VISIBLE);
            }
            else viewHolder.icon.setVisibility(View.GONE);
            return view;
        }
    }

}
