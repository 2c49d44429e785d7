/*
 * Runs a serial terminal screen for one Bluetooth device chosen earlier, over classic SPP through
 * BluetoothChatService or over BLE through SpBLE_Com, depending on the type tag in the launching
 * intent. Both transports post their events to mHandler on the main looper; the handler updates
 * the connection label, the byte counters, the RSSI text and the received-data view. Outgoing data
 * comes from the text box, typed as plain GBK text or as hex, or from the color picker and pads as
 * a framed color command. Several Timer objects drive a one-shot delayed connect, a byte-rate
 * display, repeated auto-sending and RSSI polling. The auto-send interval and other values are
 * kept in the "perference" SharedPreferences file through static helpers that rely on mcontext.
 */
package com.talvoza.ibeacon;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.ViewPager;

import com.talvoza.ibeacon.ui.ColorPicker;
import com.talvoza.ibeacon.ui.ColorView;
import com.talvoza.ibeacon.ui.OpacityBar;
import com.talvoza.ibeacon.ui.SaturationBar;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class comMainActivity extends Activity
{
    /**
     * Message codes the two transport services put in msg.what. The handler also handles the raw
     * codes 100, 101 and 103 from the BLE service.
     */
    public static final int MESSAGE_STATE_CHANGE = 1;
    public static final int MESSAGE_READ = 2;
    public static final int MESSAGE_WRITE = 3;
    public static final int MESSAGE_DEVICE_NAME = 4;
    public static final int MESSAGE_TOAST = 5;
    public static final String DEVICE_NAME = "device_name";
    public static final String TOAST = "toast";
    private static final int REQUEST_CONNECT_DEVICE = 1;
    private static final int REQUEST_ENABLE_BT = 2;
    /**
     * Maps a nibble value from 0 to 15 to its uppercase hex digit, for use by getHexString.
     */
    static final char[] HEX_CHAR_TABLE = {'0', '1', '2', '3','4', '5', '6', '7','8', '9', 'A', 'B','C', 'D', 'E', 'F'};

    private String mConnectedDeviceName = null;

    private BluetoothAdapter mBluetoothAdapter = null;
    /**
     * Created in setupChat only once Bluetooth is enabled, so it stays null until onStart finds
     * the adapter on or the user enables it.
     */
    private BluetoothChatService mChatService = null;

    String TAG = "com-main";
   TextView ttx,trx,sptx,sprx;
   ScrollView mScrollView;
   TextView msg_Text;
   LinearLayout mLayout;
   ListView mRFID_list;
   /**
    * CountT refreshes the byte rates, autoSent repeats sendMessage, delayStart starts the first
    * connect and RSSI polls signal strength; all are built in onCreate.
    */
   Timer CountT,autoSent,delayStart,RSSI;
   /**
    * Static so the static preference helpers can reach a Context; it is set in onCreate, so those
    * helpers must not run before an instance is created.
    */
   static Context mcontext;

   Button Connentbut;
   BluetoothDevice mdevice;
   TextView btinf;

   /**
    * txs and rxs count bytes in the current 500 ms window and are zeroed by updatecount; txcount
    * and rxcount are running totals cleared only by the clear button.
    */
   int txs=0,rxs=0,txcount=0,rxcount=0;

   DialogWrapper wrapper;    // 为当前的Dialog 创建一个对象

    /**
     * A single Toast is reused so that quick repeated messages replace the text instead of
     * queueing new toasts.
     */
    private Toast toast = null;//在当前的界面避免重复创建多个toast

    /**
     * Bound to the main looper, so the services can post from their own threads while every UI
     * change here runs on the UI thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            byte[] Txb;
            switch (msg.what) {
                case MESSAGE_STATE_CHANGE:
                    Log.i(TAG, "MESSAGE_STATE_CHANGE: " + msg.arg1);
                    switch (msg.arg1) {
                        // For SPP, the connected state means the link is ready. For BLE, the
                        // label stays at "connecting" and the button is not changed here; that
                        // happens when message 103 arrives.
                        case BluetoothChatService.STATE_CONNECTED:
                            if(BLEON==false){
                               Connentbut.setText(getString(R.string.discon));
                               ((TextView) view1.findViewById(R.id.connectinfo)).setText(getString(R.string.connectOK));
                            }else{
                                ((TextView) view1.findViewById(R.id.connectinfo)).setText(getString(R.string.connecting));
                            }
                            ((TextView) findViewById(R.id.devicenam)).setText(mdevice.getName());
                            break;
                        case BluetoothChatService.STATE_CONNECTING:
                            ((TextView) view1.findViewById(R.id.connectinfo)).setText(getString(R.string.connecting));
                            break;
                        case BluetoothChatService.STATE_LISTEN:
                        // On losing the link, RSSI polling stops, the info line goes back to the
                        // address text without a number, and any running auto-send is stopped so
                        // it does not keep writing to a dead link.
                        case BluetoothChatService.STATE_NONE:
                            ((TextView) view1.findViewById(R.id.connectinfo)).setText(getString(R.string.disconnect));
                            Connentbut.setText(getString(R.string.reconnect));
                             RSSI.stop();
                            btinf.setText(DeviceInfo); //clear rssi info
                            StopAutosend();
                            break;
                    }
                    break;
                case MESSAGE_WRITE:
                    byte[] writeBuf = (byte[]) msg.obj;
                    // arg1 carries the byte count; it is added both to the total and to the rate
                    // window that updatecount reads.
                    txcount+=msg.arg1;
                    txs+=msg.arg1;
                    ttx.setText("TX: "+txcount);
                    break;
                // BLE-ready event: it starts RSSI polling and switches the button and label to the
                // connected state, which the BLE branch of state 3 leaves unchanged.
                case 103:
                    if(BLEON){
                        RSSI.restart();
                        Connentbut.setText(getString(R.string.discon));
                         ((TextView) view1.findViewById(R.id.connectinfo)).setText(getString(R.string.connectOK));
                      }
                    ((TextView) findViewById(R.id.devicenam)).setText(mdevice.getName());
                    break;
                case MESSAGE_READ:
                    Txb = (byte[]) msg.obj;
                    rxcount+=msg.arg1;
                    rxs+=msg.arg1;
                    trx.setText("RX: "+rxcount);
                         // Only the first arg1 bytes of the buffer are shown, so a reused buffer
                         // longer than the payload is cut to the payload length.
                         Display_Data(Txb, msg.arg1, false);
                    break;
                case MESSAGE_DEVICE_NAME:
                    // save the connected device's name
                    mConnectedDeviceName = msg.getData().getString(DEVICE_NAME);
                    break;
                case MESSAGE_TOAST:
                    showTextToast(msg.getData().getString(TOAST));
                    break;
              case 101://error msg from ble service, retry the connection a few times
                  // connectCount is compared before it is incremented, so values 0 to 3 pass and
                  // at most four BLE reconnects are scheduled over the life of the activity. Each
                  // retry disconnects first and calls reconnectBLE 600 ms later.
                  if((connectCount++)<4){
                      if(BLEON){
                          mBLE_Service.disconnect();
                          mHandler.postDelayed(new Runnable(){ @Override public void run() {   reconnectBLE();} },600);
                      }
                  }
                  switch (msg.arg1){
                      case 0:
                          showTextToast("Service Error");
                          String[] ErrMs={"Unfind Serv ","Notif Fail","RXClient Err","GetServ Null"};
                          // arg2 picks a short error label from ErrMs; values of 4 or more fall
                          // back to the generic text.
                          if(msg.arg2<4){
                              ((TextView) view1.findViewById(R.id.connectinfo)).setText(ErrMs[msg.arg2]);
                          }else{ ((TextView) view1.findViewById(R.id.connectinfo)).setText("Service Error");}
                          break;
                      case 1:
                          showTextToast("Enable Notify Fail!");
                          ((TextView) view1.findViewById(R.id.connectinfo)).setText("EN NotifyFail!");
                          break;
                   }
                  break;
                case 100:
                    // arg1 is added after the saved address and transport text; the code comment
                    // calls it RSSI.
                    btinf.setText(DeviceInfo+" "+msg.arg1); //update rssi info
                    break;
            }
        }
    };

    int connectCount=0;
    /**
     * Bumps a launch counter stored under "CountNum" and returns the new value. Once the new value
     * passes 10 it shows a message and finishes the activity; for example, a stored 10 is written
     * as 11 and closes the screen.
     */
    int getRunclyc(){
        SharedPreferences preferences = mcontext.getSharedPreferences("perference",MODE_PRIVATE);
        int count = preferences.getInt("CountNum", 0);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt ("CountNum", (count + 1));
        editor.commit();
        if((count + 1)>10){
            showTextToast("\u8d85\u8fc7\u6d4b\u8bd5\u6b21\u6570\uff0c\u8bf7\u91cd\u65b0\u5b89\u88c5app!");
            finish();
        }
        return (count + 1);
    }

//================================= layout UI =====================================
SpBLE_Com mBLE_Service; //BLE service APIs
/**
 * Set once in onCreate from the intent and used everywhere to pick which transport gets writes and
 * state checks.
 */
boolean BLEON;//flag:  ble device on or off the phone
String UART_UUID,TXO_UUID,RXI_UUID,BT_Type,DeviceInfo;
UUID sevice,txo,rxi;

List<View> viewList;
View view1,view2,view3,view4;
ViewPager viewPager;
TextView colortv;
ColorPicker picker;
SaturationBar valueBar;
OpacityBar opa;
ColorView[] Pads;
TextView[]  vind=new TextView[4];
View[]      viewInd=new View[4];
/**
 * ARGB values for the ten color pads; index i is the starting color of Pads[i].
 */
int[] Pcolors={0xffff0000,0xff00ff00,0xff0000ff,0xffffff00,0xffff00ff,0xff00ffff,0xffdd8318,0xff646464,0xffff624e,0xff51bdc9};

/**
 * Inflates both page layouts, but only view1 is put into the ViewPager; view2 is used to find the
 * color picker, bars and pads.
 */
void initialViews() {
    getLayoutInflater();
    LayoutInflater mLi = LayoutInflater.from(this);

            view1 = mLi.inflate(R.layout.page0_main, null);
            view2 = mLi.inflate(R.layout.page1_main, null);

    viewList = new ArrayList<View>();// 将要分页显示的View装入数组中
    viewList.add(view1);

    viewPager = findViewById(R.id.pager);
    viewPager.setAdapter(new MyViewPagerAdapter(viewList));
    viewPager.setCurrentItem(0);

      colortv=view2.findViewById(R.id.colortv);
      picker = view2.findViewById(R.id.picker);
      valueBar = view2.findViewById(R.id.valuebar);
      opa = view2.findViewById(R.id.opac);

      picker.addSaturationBar(valueBar);
      picker.addOpacityBar(opa);
      picker.setShowOldCenterColor(false);
      // Starting color 0xff202020 shows as R:32 G:32 B:32 A:255 once the listener reports it.
      picker.setColor(0xff202020);
      valueBar.setSaturation(1.0f);
      opa.setOpacity(255);
      colortv.setText("");
    picker.setOnColorChangedListener(new ColorPicker.OnColorChangedListener() {
        // 监听颜色拾取事件
        @Override
        public void onColorChanged(int mcolor) {
            // A picker change clears every pad highlight, shows the channels as decimal and sends
            // the color right away, so dragging the picker sends a frame for each change reported.
            disablePad();
            // Channels are taken from the ARGB int by shift and mask; for example, 0xff102030
            // gives R:16 G:32 B:48 A:255.
            colortv.setText("R:"+(mcolor>>16 & 0xff)+" G:"+(mcolor >>8 & 0xff)+" B:"+(mcolor >>0 & 0xff)+" A:"+(mcolor >>24 & 0xff));
            sendColor(mcolor);
        }
    });

      Pads=new ColorView[10];
      Pads[0] = view2.findViewById(R.id.colorv11);
      Pads[1] = view2.findViewById(R.id.colorv12);
      Pads[2] = view2.findViewById(R.id.colorv13);
      Pads[3] = view2.findViewById(R.id.colorv14);
      Pads[4] = view2.findViewById(R.id.colorv15);
      Pads[5] = view2.findViewById(R.id.colorv21);
      Pads[6] = view2.findViewById(R.id.colorv22);
      Pads[7] = view2.findViewById(R.id.colorv23);
      Pads[8] = view2.findViewById(R.id.colorv24);
      Pads[9] = view2.findViewById(R.id.colorv25);

    for (int i = 0; i < Pads.length; i++) {
        Pads[i].setColor(Pcolors[i]);
        // All pads share the one listener, which tells them apart by the view passed to it.
        Pads[i].setOnColorSelectedListener(mcolorSel);
        Pads[i].setSelect(false);
    }
}

/**
 * On a pad tap, every pad is cleared first so only the tapped one stays highlighted, then its
 * color is shown and sent like a picker change.
 */
ColorView.OnColorSelectedListener mcolorSel = new ColorView.OnColorSelectedListener() {
    @Override
    public void onColorSelected(View cv,int selectedColor) {
       disablePad();
       ((ColorView)cv).setSelect(true);
       colortv.setText("R:"+(selectedColor>>16 & 0xff)+" G:"+(selectedColor >>8 & 0xff)+" B:"+(selectedColor >>0 & 0xff)+" A:"+(selectedColor >>24 & 0xff));
       sendColor (selectedColor);
    }
};

void disablePad(){
 for(int i=0;i<Pads.length ;i++){
     Pads[i].setSelect(false);
 }
}
/**
 * Builds a nine-byte frame: 'N', 'O', '0', the length 4, then red, green, blue and alpha, and last
 * a checksum, and hands it to the active transport. Worked example for 0xff102030: 0x30 ^ 0x04 =
 * 0x34, ^ 0x10 = 0x24, ^ 0x20 = 0x04, ^ 0x30 = 0x34, ^ 0xFF = 0xCB, so the last byte is 0xCB.
 */
void sendColor(int ccor){
    byte bcc=0;
    byte[] mcmd={(byte)'N',(byte)'O',(byte)'0',(byte) 4,(byte)(0xFF&(ccor>>16)),(byte)(0xFF&(ccor>>8)),(byte)(0xFF&(ccor>>0)),(byte)(0xFF&(ccor>>24)),0};
    // The checksum starts from the '0' byte, so 'N' and 'O' are not part of it.
    bcc=mcmd[2];
    // checksum: '0' xor length byte and the four color bytes
    for(int i=0;i<5;i++){bcc=(byte)(bcc^mcmd[i+3]);}
    mcmd[mcmd.length-1]=bcc;
    if(BLEON==false)
    {  mChatService.write(mcmd); }
    else{  mBLE_Service.Write(mcmd); }
}
//=================================
    public void mbackk(View view) {
       this.finish();
    }
//===================end of layout UI ================================================


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main2);
        // mcontext is set before Read_Atime runs further down, which needs it.
        mcontext=this;
        final Intent intent = getIntent();
        //display info of blue tooth
        initialViews();
        btinf =findViewById(R.id.info);
        mdevice = intent.getParcelableExtra(DeviceListActivity.EXTRAS_DEVICE);

        BT_Type = intent.getStringExtra(DeviceListActivity.EXTRAS_TYPE);

       // The "[BLE]" tag selects BLE mode, which needs the UART, TXO and RXI UUID extras as valid
       // UUID strings. Any other tag selects SPP.
       if (BT_Type.equals("[BLE]") || BT_Type=="[BLE]"){
            BLEON=true;
           UART_UUID=intent.getStringExtra(DeviceListActivity.EXTRAS_UART);
           TXO_UUID=intent.getStringExtra(DeviceListActivity.EXTRAS_TXO);
           RXI_UUID=intent.getStringExtra(DeviceListActivity.EXTRAS_RXI);
           sevice=  UUID.fromString(UART_UUID);
           txo=     UUID.fromString(TXO_UUID);
           rxi=     UUID.fromString(RXI_UUID);
           btinf.setText("  "+mdevice.getAddress()+"   BLE");
           // DeviceInfo keeps the base info text so that RSSI updates and disconnects can rebuild
           // the line from it.
           DeviceInfo="  "+mdevice.getAddress()+"   BLE";
       }
        else {
           BLEON=false;
           btinf.setText("  "+mdevice.getAddress()+"   SPP");
           DeviceInfo="  "+mdevice.getAddress()+"   SPP";
           }

       ((TextView) findViewById(R.id.devicenam)).setText(mdevice.getName());
       msg_Text=view1.findViewById(R.id.Text1);

        mcontext=this;
        mLayout = view1.findViewById(R.id.layout);
        mScrollView = view1.findViewById(R.id.sv);
        Connentbut=view1.findViewById(R.id.connect);
        sptx= view1.findViewById(R.id.txspeed);
        sprx= view1.findViewById(R.id.rxspeed);
        ttx= view1.findViewById(R.id.txcount);
        trx= view1.findViewById(R.id.rxcount);
        ttx.setText("TX: 0");
        trx.setText("RX: 0");

        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    // finish() alone does not stop this method, so the return keeps the timers and services below
    // from being set up without an adapter.
    if (mBluetoothAdapter == null) {
            // 如果 mBluetoothAdapter 为空, 那么该设备不支持蓝牙
            finish();
            return;
        }

        // The BLE service is created in both modes; Try_Connect and the RSSI task only use it when
        // BLEON is set.
        mBLE_Service = new SpBLE_Com(this,mHandler);

        // One-shot: 100 ms after creation it runs Try_Connect once and then stops itself, which
        // delays the first connect a little.
        delayStart = new Timer(100,new Runnable(){
            @Override
            public void run() {
                Try_Connect();
                delayStart.stop();
            }
        } );
        delayStart.restart();

        // Fires every 500 ms; updatecount doubles the window counts to show bytes per second.
        CountT = new Timer(500,new Runnable() {
            @Override
            public void run() {
                updatecount();
            }
        });
        CountT.restart();

      // Built with a 50 ms interval but stopped at once; the user's saved interval is applied when
      // auto-send is switched on.
      autoSent = new Timer(50,new Runnable() {
            @Override
            public void run() {
               sendMessage(null);
            }
      });
      autoSent.stop();
       // Reads the saved interval, 50 ms when nothing was stored, and shows it in the auto-send
       // label.
       autosendtime=Read_Atime();
       ((TextView)view1.findViewById(R.id.autost)).setText(autosendtime+" ms");

        // Polls signal strength every 1.5 s once started; message 103 starts it and disconnects
        // stop it.
        RSSI = new Timer(1500,new Runnable() { @Override         public void run() { if(mBLE_Service!=null)mBLE_Service.getRSSI(); }});
        RSSI.stop();
        ((Button)view1.findViewById(R.id.atxdata)).setText(getResources().getText(R.string.autos));
  }

  /**
   * Works as a connect/disconnect toggle for the current transport: state 3 (connected) leads to a
   * disconnect, any other state to a connect. It does nothing while the device or the matching
   * service is null.
   */
  void Try_Connect(){
      if(mdevice==null)return;
      if(BLEON){
          if(mBLE_Service==null)return;
          if (mBLE_Service.getConnectionState() == SpBLE_Com.STATE_CONNECTED) {
              mBLE_Service.disconnect();
          }else{
              // The BLE UUIDs are set and any half-open link is dropped before each new connect
              // attempt.
              mBLE_Service.setUUID(sevice,txo,rxi);
              mBLE_Service.disconnect();
              mBLE_Service.connect(mdevice,this);
          }
      }else{
          if(mChatService==null)return;
          if (mChatService.getState() == BluetoothChatService.STATE_CONNECTED) {
              mChatService.stop();
          }else{ mChatService.connect(mdevice); }
      }
  }
  /**
   * Used by the delayed BLE retry: it reconnects without setting the UUIDs again, since
   * Try_Connect already set them.
   */
  void reconnectBLE(){
      if(mdevice==null)return;
      if (mBLE_Service.getConnectionState() == SpBLE_Com.STATE_CONNECTED) {
          mBLE_Service.disconnect();
      }else{
          mBLE_Service.connect(mdevice,this);
      }
  }
    public void onclick(View view) {
        switch (view.getId()) {
            // 如果 txdata 被点击了, 那么从 mEdiText 中读取字符串, 发送消息
            case R.id.txdata:
                sendMessage(null);
                break;
            case R.id.atxdata:
                // Auto-send needs a live link on the active transport; otherwise it shows the
                // connect-first message and leaves the timer as it is.
                if(BLEON)
                {if(mBLE_Service.getConnectionState() != SpBLE_Com.STATE_CONNECTED) {showTextToast(getString(R.string.connectf)); return; }
                }else{
                    if(mChatService==null || mChatService.getState() != BluetoothChatService.STATE_CONNECTED) {showTextToast(getString(R.string.connectf)); return; }
                }
                if (autoSent.getIsTicking()==true){
                    autoSent.stop();
                    ((Button)view1.findViewById(R.id.atxdata)).setText(getString(R.string.autos));
                }
                else{
                    // An interval of 0 is treated as "not set": a message is shown and the
                    // settings dialog opens instead of starting the timer.
                    if(autosendtime==0) //if time =0 set it here, no start action.
                    {   showTextToast(getString(R.string.psetautos));//"please set auto send time,then send"
                        SendSeting(getString(R.string.setautos),String.valueOf(autosendtime) );
                        return;
                    }
                   autoSent.setInterval(autosendtime);
                   autoSent.restart();
                   ((Button)view1.findViewById(R.id.atxdata)).setText(getString(R.string.stopsend));
                }
                break;
            case R.id.connect:
                Try_Connect();
                 break;
            case R.id.mback:
                act_end();
                break;
            case R.id.mclear:
                // Clears the totals and the log but not txs and rxs, so the rate display is not
                // affected.
                txcount=0; rxcount=0;
                ttx.setText("TX: "+txcount);
                trx.setText("RX: "+rxcount);
                msg_Text.setText("");
                break;
            case R.id.settime:
                // Auto-send is stopped before the dialog opens, so a new interval is never applied
                // to a running timer.
                if (autoSent.getIsTicking()==true){
                    autoSent.stop();
                    ((Button)view1.findViewById(R.id.atxdata)).setText(getResources().getText(R.string.autos));
                }
                SendSeting(getString(R.string.setautos),String.valueOf(autosendtime) );
                break;
           default:
               break;
                }
    }

    /**
     * Safe to call when auto-send is idle; it only changes the button text if the timer was
     * running.
     */
    private void StopAutosend(){
        if (autoSent.getIsTicking()==true){
            autoSent.stop();
            ((Button)view1.findViewById(R.id.atxdata)).setText(getString(R.string.autos));
        }
    }


    int autosendtime=50;
    /**
     * Stores the auto-send interval in the shared "perference" file that Read_Atime reads at
     * start-up.
     */
    static void Save_Atime(int mset){
        SharedPreferences preferences = mcontext.getSharedPreferences("perference",MODE_PRIVATE);
         SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("autosendtime",mset);
        editor.commit();
    }
    static int Read_Atime(){
        SharedPreferences preferences = mcontext.getSharedPreferences("perference",MODE_PRIVATE);
        return preferences.getInt("autosendtime",50);
    }

 /**
  * Returns the value it stored so callers can save and use a value in one expression. Read_config
  * returns an empty string for a name that was never saved.
  */
 static   String Save_config(String sname,String sval){
        SharedPreferences preferences = mcontext.getSharedPreferences("perference",MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(sname, sval);//存入数据
        editor.commit();//提交数据
        return sval;
    }

    static String Read_config(String sname){
        SharedPreferences preferences = mcontext.getSharedPreferences("perference",MODE_PRIVATE);
        return preferences.getString(sname,"");
    }

    /**
     * The toast is first made with the application context, so the reused instance does not depend
     * on this activity's window.
     */
    private void showTextToast(String msg) {
        if (toast == null) {
            toast = Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG);
            toast.setText(msg);//换种方式实现Toast 不重复显示
        }else {
            toast.setText(msg);
        }
        toast.show();
    }

    private long exittime=0;
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) { //on Back key down
        if(keyCode == KeyEvent.KEYCODE_BACK)
        {
            // Back key: a first press, or one more than 1200 ms after the last prompt, only shows
            // a hint and records the time. A second press within 1200 ms goes to act_end. The key
            // is consumed either way.
            if( (System.currentTimeMillis()- exittime)>1200){
                showTextToast(getString(R.string.clickaganstr));
                exittime=System.currentTimeMillis();
            }
            else act_end();

            return true;
        }
        return super.onKeyDown(keyCode,event);
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.e(TAG, "++ ON START ++");
        // If Bluetooth is off, the enable request is started and setupChat is not called here, so
        // mChatService stays null until onActivityResult sees Bluetooth turned on.
        if (!mBluetoothAdapter.isEnabled()) { //请求用户打开蓝牙
            Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableIntent, REQUEST_ENABLE_BT); // 如果蓝牙没有打开,获得用户授权,打开蓝牙
        } else {
            if (mChatService == null) setupChat(); // 如果蓝牙已经打开, 那么开始聊天
        }
    }

    /**
     * Asks for confirmation before closing only when the SPP service reports state 3; otherwise it
     * finishes right away. Cancel just closes the dialog.
     */
    private void act_end(){
        if(mChatService!=null && mChatService.getState()== BluetoothChatService.STATE_CONNECTED){
            new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.waring))
                    .setIcon(android.R.drawable.ic_menu_info_details)
                    .setMessage(getString(R.string.checkexit))
                    .setPositiveButton(getString(R.string.disconnect), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int i) {
                            finish();
                        }
                    }).setNegativeButton(getString(R.string.canled), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int i) {
                }
            }).show();}
         else finish();
    }

    /**
     * Bluetooth was off at start and the user has turned it on from the prompt: the SPP service
     * that onStart could not create is created now, and onResume starts it.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_ENABLE_BT && resultCode == RESULT_OK && mChatService == null) setupChat();
    }

    private void setupChat() {
        Log.d(TAG, "setupConnect()");              //在onStart() 后, onResume()之前被调用
        mChatService = new BluetoothChatService(this, mHandler);  // 初始化BluetoothChatService
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Both services are shut down whichever transport was in use, and auto-send, the rate
        // display and the RSSI poll are stopped so their timers stop.
        if (mChatService != null) mChatService.stop();
        if(mBLE_Service!=null)mBLE_Service.disconnect();
        StopAutosend();
        CountT.stop();
        RSSI.stop();
        Log.e(TAG, "--- ON DESTROY ---");
    }


    @Override
    public synchronized void onResume() {
        super.onResume();
        Log.e(TAG, "+ ON RESUME +");
        if (mChatService != null) {
            // State 0 means the SPP service is idle, so it is started again on each resume;
            // services in other states are left alone.
            if (mChatService.getState() == BluetoothChatService.STATE_NONE) {
                mChatService.start(); // 开始蓝牙服务
            }
        }
    }
    private final Handler tHandler = new Handler();
    private Runnable mScrollToBottom = new Runnable() {
        public void run() {
            // Scrolls so the bottom of the content lines up with the bottom of the viewport; for
            // example, 1400 px of content in a 600 px view scrolls to 800. Content shorter than
            // the view is not scrolled.
            int off = mLayout.getMeasuredHeight() - mScrollView.getHeight();
            if (off > 0) {
                mScrollView.scrollTo(0, off);
            }
        }
    };
    /**
     * Keeps the log text bounded: once it is longer than 1000 characters, as many leading
     * characters as the new message has (at most all of them) are dropped before appending, so the
     * length stays about the same as it scrolls.
     */
    public void show_data(String msg) {
         if (msg_Text.getText().toString().length()>1000){
            String str =msg_Text.getText().toString().substring(Math.min(msg.length(),msg_Text.getText().toString().length()),msg_Text.getText().toString().length());
            msg_Text.setText(str);
         }
         msg_Text.append(msg);
         // The scroll is posted to the main-thread queue instead of run here, so it happens after
         // the append call has returned.
         tHandler.post(mScrollToBottom);
       }

    void Add_Sended(String str){
        show_data("<font color='red'>" +str+ "</font>");
      }

  void Add_Readed(String str){
      show_data("<font color='blue'>" +str+ "</font>");
  }

    /**
     * The TX or RX hex checkbox, chosen by isTx, decides the format: hex with a space after each
     * byte, or a GBK-decoded string. Only msgsize bytes from offset 0 are used.
     */
    void Display_Data(byte[] mb,int msgsize,boolean isTx){
        String readMessage0;
        CheckBox mCheckBox;
         if(isTx)
              mCheckBox= ((CheckBox) view1.findViewById(R.id.txhex));
         else
              mCheckBox= ((CheckBox) view1.findViewById(R.id.rxhex));

          if (mCheckBox.isChecked()){
              try {
                  readMessage0 = getHexString(mb, 0, msgsize);
              } catch (UnsupportedEncodingException e) {
                  throw new RuntimeException("Unsupported   encoding   type.");
              }
          } else{
              try {
                  readMessage0 = new String(mb, 0, msgsize, "GBK");
              } catch (UnsupportedEncodingException e) { throw new RuntimeException("Unsupported   encoding   type.");   }
          }
        show_data(readMessage0);
    }

    /**
     * Sends the input box contents over the active transport, and is also the auto-send timer's
     * task. It returns early with a toast when the link is not in state 3, and silently when the
     * box is empty.
     */
    public void sendMessage(View v) {
        if(BLEON==false)//SPP
        {// 当一个发送按钮被点击时, 如果没有连接, 那么弹出Toast 表示操作失败
           if (mChatService==null || mChatService.getState() != BluetoothChatService.STATE_CONNECTED) {
                 showTextToast(getString(R.string.connectf));
                 return;
              }
        }else{//Ble
          if(mBLE_Service.getConnectionState() != SpBLE_Com.STATE_CONNECTED) {
              showTextToast(getString(R.string.connectf));
              return;
          }
        }
        EditText mEdiText1 =((EditText) view1.findViewById(R.id.datain));
        String message = mEdiText1.getText().toString();
        if (message==null) { return;}
        // The hex path uses this spaceless copy, while the text path keeps the original spaces.
        String message0 =message.replaceAll(" ","");
        if(message.equals("")){ return; }
        boolean tchaech=((CheckBox) view1.findViewById(R.id.txent)).isChecked();
        if (message.length() > 0) {
            byte[] send = null;
            CheckBox mCheckBox =((CheckBox) view1.findViewById(R.id.txhex));
            // In hex mode "48 49" becomes {0x48, 0x49}; in text mode the GBK bytes of the typed
            // string are sent.
            if (mCheckBox.isChecked()) {
                send =getStringhex( message0);
                   }
            else {
                try{
                    send = message.getBytes("GBK");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                   }
                }
            // When the line-ending box is ticked, CR LF is added, so the hex input "48 49" goes
            // out as {0x48, 0x49, 0x0D, 0x0A}.
            if(tchaech){
                byte[] m=new byte[send.length+2];
                System.arraycopy(send,0,m,0,send.length);
                byte[] bb={'\r','\n'};
                System.arraycopy(bb,0,m,send.length,2);
                send=m;
            }
            if(BLEON==false)
            {  mChatService.write(send); }//SPP
            else{  mBLE_Service.Write(send); }//Ble
        }
    }

    /**
     * Each byte is masked to 0 to 255 and written as two uppercase digits plus a space; for
     * example, {0x0A, (byte)0xFF} gives "0A FF ". The declared exception is never thrown by the
     * loop.
     */
    public static String getHexString(byte[] b,int offset,int len) throws UnsupportedEncodingException {
        StringBuffer sb = new StringBuffer();
        for (int i = offset; i < offset+len; i++) {
            int bt = b[i]&0xff;
            sb.append(HEX_CHAR_TABLE[bt>>>4]);
            sb.append(HEX_CHAR_TABLE[bt&0xf]);
            sb.append(" ");
        }
        return sb.toString();
    }

   // 十六进制字符串转byte 数组
    public byte[] getStringhex( String mString) {
        // Spaces are removed first, so hex digit pairs join up across the spaces in the input.
        mString=mString.replaceAll(" ","");
        char[] temp = mString.toCharArray();
        // The output size is half the character count after spaces are removed, rounded up so a
        // lone last digit fills the high nibble of a last byte ("ABC" gives {0xAB, 0xC0});
        // non-hex characters are skipped without filling a byte, so they leave zero bytes at the end.
        byte[] bb=new byte[(temp.length+1)/2];
        int starttime=0;
        byte tt=0;
        int g=0;

        for (int h=0;h<temp.length;h++) {
            // Accepts only '0' to '9', 'A' to 'F' and 'a' to 'f'. The first digit of a pair fills
            // the high nibble and the second the low nibble, then the index moves on; "1A2b" gives
            // {0x1A, 0x2B}.
            if((temp[h]&0xff)>0x2F &&(temp[h]&0xff)<0x3A || (temp[h]&0xff)>0x40 &&(temp[h]&0xff)<0x47 || (temp[h]&0xff)>0x60 &&(temp[h]&0xff)<0x67 )
            {
                if(g==0){
                    g=1;
                    tt=(byte)(getASCvalue(temp[h])*16);
                    bb[starttime]|=tt ;
                }else{
                    tt=getASCvalue(temp[h]);
                    bb[starttime]|=tt ;
                    g=0;
                    starttime++;
                }
            }
            else
            {
                if((temp[h]&0xFF)==' '&& g!=0){
                    g=0;
                    starttime++;
                }
            }
        }

       return bb;
    }

    /**
     * Shows a dialog with OName filled in. On OK, an entry of one to nine digits is parsed as the
     * new interval in ms (anything else is ignored), applied to the stopped auto-send timer
     * without restarting it, shown in the label and saved. An entry of 0 leaves the timer stopped
     * and is saved as 0, which the auto-send button then treats as unset.
     */
    private void SendSeting(String title,String OName) {
        View tView = LayoutInflater.from(this).
                inflate(R.layout.add_editsen,null);
        wrapper=new DialogWrapper(tView);
        wrapper.setnametext(OName);
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setView(tView)
                .setPositiveButton(getString(R.string.butok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int i) {
                        EditText nameField = wrapper.getTitleField();
                        String nname = nameField.getText().toString();
                        Log.d("UI", "autosendtime: "+nname);

                        if(nname!=null&&nname.matches("[0-9]{1,9}")){
                            autosendtime=Integer.valueOf(nname); //string to I
                            Log.d("UI", "this is number "+nname);
                            if(autosendtime!=0){
                            autoSent.stop();
                            autoSent.setInterval(autosendtime);
                            ((TextView)view1.findViewById(R.id.autost)).setText(autosendtime+" ms");
                            }else{
                                autoSent.stop();
                                autosendtime=0;
                                ((TextView)view1.findViewById(R.id.autost)).setText(autosendtime+" ms");
                            }
                            Save_Atime(autosendtime);
                        }
                        Log.d("UI", "Dialog finish !");
                    }
                }).setNegativeButton(getString(R.string.canled), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }) .show();
    }

  /**
   * Called every 500 ms, so doubling the window count gives bytes per second; for example, 120
   * bytes received in one window shows "RX: 240B/s". Both windows are then reset.
   */
  private void updatecount(){
     sptx.setText("TX: "+txs*2+"B/s");
     sprx.setText("RX: "+rxs*2+"B/s");
      txs=0; rxs=0;
    }
     // 将char 转为16进制的byte 值
    public static byte getASCvalue( char i ) {
        // Maps one hex digit character, in either case, to its value from 0 to 15. Any other
        // character gives 0; getStringhex filters its input before calling this.
        byte g=0;
        switch (i) {
            case 0x30:
                g = 0; break;
            case 0x31:
                g = 1;break;
            case 0x32:
                g = 2;break;
            case 0x33:
                g = 3;break;
            case 0x34:
                g = 4;break;
            case 0x35:
                g = 5;break;
            case 0x36:
                g = 6;break;
            case 0x37:
                g = 7;break;
            case 0x38:
                g = 8;break;
            case 0x39:
                g = 9;break;
            case 0x41:
            case 0x61:
                g = 10;break;
            case 0x42:
            case 0x62:
                g = 11;break;
            case 0x43:
            case 0x63:
                g = 12;break;
            case 0x44:
            case 0x64:
                g = 13;break;
            case 0x45:
            case 0x65:
                g = 14;break;
            case 0x46:
            case 0x66:
                g = 15;break;
            default:
                break;
        }
        return g;
    }

   }
