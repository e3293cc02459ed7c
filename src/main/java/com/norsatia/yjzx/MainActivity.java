/*
 * Bridges a Unity game to the Android platform: Unity calls ExecCmd with a command name and a JSON
 * string, and results flow back through DoCallBack to the C# proxy as a JSON object. Login,
 * logout, payment and user-data commands are posted to a main-thread Handler, while every
 * lifecycle callback is forwarded to the SDK_Interface chosen from app config in onCreate. The
 * activity also keeps one battery receiver and one signal-strength listener that report through
 * DoCallBack, runs APK downloads on a worker thread whose progress returns through
 * mDownloadHandler, and shows a fading custom splash with rotating tips until Unity sends
 * HideCustomSplash.
 */
package com.norsatia.yjzx;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.telephony.CellInfo;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthWcdma;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tencent.gcloud.voice.GCloudVoiceEngine;
import com.unity3d.player.UnityPlayerActivity;
import com.norsatia.downloaddialog.DownLoadRunnable;
import com.norsatia.downloaddialog.downloadActivity;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends UnityPlayerActivity {
	/**
	 * Set by Unity through SetProxy; until then DoCallBack only logs the result instead of
	 * delivering it.
	 */
	public static CSharpProxy mProxy = null;
	
	int m_initFlag=0;
	public static Context mContext;
	public static Activity mActivity;
	public static MainActivity mMainActivity = null; 
	TelephonyManager telephoneManager ;
	/**
	 * Created once in onCreate by CreateSDKInstance; every lifecycle override dereferences it, so
	 * it must be set before any of them run.
	 */
	static SDK_Interface sdkInterface=null;
	private static RelativeLayout mLayout=null;
	private static ImageView mImageView = null;
	private static TextView mTextView=null;
	/**
	 * Counts how many tips have been shown; ChangeTips takes it modulo the tip count to choose the
	 * next line.
	 */
	private static int mTipIndex=0;
	private static Timer mTimer = null;
	/**
	 * Loaded lazily by the first ChangeTips call and then reused for every later tick.
	 */
	private static String[] mTips=null;
	/**
	 * The worker thread of the latest non-dialog download; StartDownLoad checks isAlive on it to
	 * refuse a second concurrent download.
	 */
	private Thread mDownloadthread;
	private static final String CUSTOMUNITYSPLASHIMAGENAME = "custom_splash/splash.png";
	private static final String CUSTOMUNITYSPLASHTIPS = "custom_splash/tips.txt";
	
	long mLastStamp=0;
	int mRecvBatteryInterval=5000;
	int mLastState=-2;
	int mLastCharge=-2;
	
	@Override
	public void onCreate(Bundle bundle) {
		Logger("onCreate");
		Log.i("com.norsatia.yjzx", "myThreadID:"+Thread.currentThread().getId()+" mainThreadID:"+Looper.getMainLooper().getThread().getId());
		super.onCreate(bundle);
		// The static references are set before ShowCustomSplash and CreateSDKInstance because both
		// read mContext, and the splash attaches its layout through mActivity.
		mActivity = this;
		mContext = this;
		mMainActivity = this;
		ShowCustomSplash();		//显示自定义闪屏
		TencentBugly.InitBugly();
        
		// Must run before sdkInterface.onCreate on the next line, which would otherwise
		// dereference null.
		CreateSDKInstance();

		sdkInterface.onCreate(bundle); //执行特定SDK的生命周期
		
        //初始化语音lib
        GCloudVoiceEngine mVoiceEngine = GCloudVoiceEngine.getInstance();
        mVoiceEngine.init(getApplicationContext(), this);
	}

	@Override
	protected void onResume() {
		Logger("onResume");
		super.onResume();
		sdkInterface.onResume();
	}
	
	@Override
	protected void onPause() {
		Logger("onPause");
		super.onPause();
		sdkInterface.onPause();
	}
	
	@Override
	protected void onStop() {
		Logger("onStop");
		super.onStop();
		sdkInterface.onStop();
	}
	
	@Override
	protected void onStart() {
		Logger("onStart");
		super.onStart();
		sdkInterface.onStart();
	}
	
	@Override
	protected void onRestart() {
		Logger("onRestart");
		super.onRestart();
		sdkInterface.onRestart();
	}
	
	@Override
	protected void onDestroy() {
		Logger("onDestroy");
		// The receiver and phone listener are released before super.onDestroy; a non-null
		// mobNetworkListener implies telephoneManager was set, since StartListenMobNetwork assigns
		// both.
		if(batteryReceiver!=null)
			unregisterReceiver(batteryReceiver);
		if(mobNetworkListener!=null)
			telephoneManager.listen(mobNetworkListener, PhoneStateListener.LISTEN_NONE);
		super.onDestroy();
		sdkInterface.onDestroy();
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		Logger("onWindowFocusChanged");
		super.onWindowFocusChanged(hasFocus);
		sdkInterface.onWindowFocusChanged(hasFocus);
	}

	//Unity C# 设置委托
	public void SetProxy(CSharpProxy proxy) {
		mProxy = proxy;
	}
	
	/**
	 * Bound to the main looper, so commands posted from any thread (for example the Unity thread)
	 * reach the SDK on the UI thread; unknown what codes fall through the switch and are ignored.
	 */
	private Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case HANDLER_SPLASH_TIPS:
				ChangeTips();
				break;
			case HANDLER_LOGIN: {	//登录
					Bundle b = msg.getData();
					String jsonStr = b.getString("jsonStr");
					Login(jsonStr);
				}
				break;
			case HANDLER_LOGOUT:	//退出登录
				Bundle b = msg.getData();
				String jsonStr = b.getString("jsonStr");
				Logout(jsonStr);
				break;
			case HANDLER_PAY: {	//支付
					Bundle b2 = msg.getData();
					String jsonStr2 = b2.getString("jsonStr");
					Pay(jsonStr2);
				}
				break;
			case HANDLER_SUBUSERDATA: {	//上传角色信息
				Bundle b2 = msg.getData();
				String jsonStr2 = b2.getString("jsonStr");
				UploadUserData(jsonStr2);
			}
			break;
			}
			super.handleMessage(msg);
		}
	};
	
	private String UploadUserData(String jsonStr)
	{	
		return sdkInterface.UploadUserData(jsonStr);
	}
	
	private void Pay(String jsonStr)
	{
		sdkInterface.Pay(jsonStr);
	}
	
	private void Logout(String jsonStr)
	{
		sdkInterface.Logout(jsonStr);
	}
	
	private void Login(String jsonStr)
	{
		sdkInterface.Login(jsonStr);
	}

	private void SetUserListener()
	{
		sdkInterface.SetUserListener();
		
	}
	
	private void DoInit()
	{
		sdkInterface.DoInit();
		
	}
	
	/**
	 * Message codes for the main-thread handler; they only need to differ from each other within
	 * that handler.
	 */
	private static final int HANDLER_SPLASH_TIPS=2;		//闪屏tips
	private static final int HANDLER_LOGIN=3;			//登录
	private static final int HANDLER_LOGOUT=4;			//退出登录
	private static final int HANDLER_PAY=5;				//支付
	private static final int HANDLER_SUBUSERDATA=6;		//上传角色信息

	/**
	 * Wraps the result as {"IsSuccess":"true"|"false","JsonStr":...}, so a JSON payload arrives at
	 * C# as an escaped string inside the outer object, not as a nested object.
	 */
	public void DoCallBack(String funcName, Boolean isSuccess, String jsonStr) {
		Map<String, String> d = new HashMap<>();

		// IsSuccess为string类型
		d.put("IsSuccess", isSuccess.toString());
		d.put("JsonStr", jsonStr);
		
		// Example: DoCallBack("Battery", true, "{\"percent\":\"45\"}") sends
		// {"IsSuccess":"true","JsonStr":"{\"percent\":\"45\"}"}.
		JSONObject obj = new JSONObject(d);
		
		if (mProxy != null) {
			mProxy.Proxy(funcName, obj.toString());
		} else {
			Logger("SDK 回调:c#未设置,无法回调至C#方法：" + funcName);
		}

		
		StringBuilder logstr = new StringBuilder();
		logstr.append("SDK 回调:").append(funcName).append("--");
		// The log line is written whether or not a proxy was present.
		logstr.append((isSuccess==true)?"true":"false").append("--");
		logstr.append(obj.toString());
		
		Logger(logstr.toString());
	}
	
	public static void Logger(String str)
	{
		ToolActivity.Logger(str);
	}
	
	private static final String PLATFORMSDK="platformSDK";
	private static final String PLATFORMSDK_NONE="platformSDK_None";
	private static final String PLATFORMSDK_QYSDK="platformSDK_QYSDK";
	private static final String PLATFORMSDK_WEB="platformSDK_WebView";
	
	/**
	 * Reads the platformSDK config value; any unrecognised value lands on the default label, which
	 * shares the SDK_None branch.
	 */
	private void CreateSDKInstance()
	{
		String sdk = ToolActivity.GetAppConfig(mContext, PLATFORMSDK, PLATFORMSDK_NONE);
		switch(sdk) {
		default:
		case PLATFORMSDK_NONE:
			sdkInterface = new SDK_None();
			break;
		case PLATFORMSDK_QYSDK:
			sdkInterface = new SDK_QYSDK();
			break;
		case PLATFORMSDK_WEB:
			sdkInterface = new SDK_QYSDK();
			break;
		}
		
	}
	
	/**
	 * Entry point for Unity; any exception from the command is logged and turned into an
	 * empty-string result.
	 */
	public String ExecCmd(String funcName, String jsonStr) {
		try {
			return ExecCmd_Impl(funcName,jsonStr);
		} catch (Exception e) {
			Logger(e.toString());
		}
		return "";
	}
	
	/**
	 * Used by StartDownLoad until SetDownLoadUrl replaces it.
	 */
	private String mUrl="http://cdn.example/download/app.apk";
	private boolean mShowDownloadWindow=false;

	/**
	 * Commands with a result return it directly; all other handled commands return an empty
	 * string, and names not listed here are passed to the SDK's own ExecCmd, whose result is
	 * returned.
	 */
	public String ExecCmd_Impl(String funcName, String jsonStr) {

		Logger("SDK 调用："+funcName+"  |参数："+jsonStr+"  |Context getPackageName:"+mContext.getPackageName()
				+ "  |Activity getPackageName:"+mActivity.getPackageName()
				+ "  |线程ID:"+mActivity.getMainLooper()
				+ "  |Context getClass_getName:"+mContext.getClass().getName()
				+ "  |(Context)Activity getClass_getName:"+mActivity.getClass().getName()
				+ "  |Context toString:"+mContext.toString()
				+ "  |(Context)Activity toString"+mActivity.toString()
				); 
				
		
		switch (funcName) {
		// DoInit and SetUserListener run on the calling thread, unlike Login, Logout, Pay and
		// UploadUserData, which are posted to the main-thread handler.
		case "DoInit": {
			DoInit();
			break;
		}
		case "SetUserListener": {
			SetUserListener();
			break;
		}
		// Posting means the call returns before the SDK login actually runs; the outcome arrives
		// later through DoCallBack.
		case "Login": {
			SendHandlerMessage(HANDLER_LOGIN, jsonStr);
			break;
		}
		case "Logout":{
			SendHandlerMessage(HANDLER_LOGOUT, jsonStr);
			break;
		}
		case "Pay":{
			SendHandlerMessage(HANDLER_PAY, jsonStr);
			break;
		}
		case "UploadUserData":{
			SendHandlerMessage(HANDLER_SUBUSERDATA, jsonStr);
			break;
		}
		case "StartListenerBattery":{
			StartListenerBattery(jsonStr);
			break;
		}
		case "StartListenMobNetwork":
			StartListenMobNetwork();
			break;
		case "HideCustomSplash":{
			HideCustomSplash();
			break;
		}
		// The SDK is told to quit before the activity finishes, and the process is then killed, so
		// nothing after killProcess runs.
		case "Exit":{
			sdkInterface.ExecCmd("quit", "");
			finish();
			android.os.Process.killProcess(android.os.Process.myPid());  
			break;
		}
		case "DoRestart":{
			ToolActivity.DoRestart(jsonStr);
			break;
		}
		case "SetDownLoadUrl":{
			SetDownLoadUrl(jsonStr);
			break;
		}
		case "StartDownLoad":{
			StartDownLoad();
			break;
		}
		case "StopDownLoad":{
			StopDownLoad();
			break;
		}
		// The SDK's state string is returned to Unity as is.
		case "GetDownLoadState":{
			return GetDownLoadState(jsonStr);
		}
		case "CopyTextToClipboard":{
			ToolActivity.CopyTextToClipboard(jsonStr);
			break;
		}
		case "GetClipboardText":{
			return ToolActivity.GetClipboardText();
		}
		// Gives the platform SDK a chance to handle commands this activity does not know.
		default:
			return sdkInterface.ExecCmd(funcName, jsonStr);
		}
		return "";
	}
	
	
	private String GetDownLoadState(String jsonStr)
	{
		return sdkInterface.GetDownLoadState(jsonStr);
	}

	/**
	 * Packs the JSON into the Bundle under "jsonStr", the key every handler case reads back.
	 */
	private void SendHandlerMessage(int msgType, String jsonStr) {
		Message msg = Message.obtain();
		msg.what = msgType;
		Bundle b = new Bundle();
		b.putString("jsonStr", jsonStr);
		msg.setData(b);
		handler.sendMessage(msg);
	}

	/**
	 * Expects {"interval":"<ms>"}; if the JSON or key is missing, the previous interval (5000 by
	 * default) is kept, but a non-numeric value throws NumberFormatException out to ExecCmd, and
	 * no receiver is registered.
	 */
	private void StartListenerBattery(String jsonStr)
	{
		try {
			JSONObject res=new JSONObject(jsonStr);
			String interval=res.getString("interval");
			mRecvBatteryInterval = Integer.parseInt(interval);
		} catch (JSONException e1) {
		}
		
	     // Unregistering the old receiver first keeps at most one battery receiver registered,
	     // however often Unity calls this.
	     if(batteryReceiver!=null)
	    	 mActivity.unregisterReceiver(batteryReceiver);
	     IntentFilter intentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
	     // Each battery broadcast computes an integer percentage, e.g. level 3 of scale 5 gives
	     // 3*100/5 = 60, and level 45 of scale 100 gives 45.
	     batteryReceiver = new BroadcastReceiver()  {
	            @Override
				public void onReceive(Context arg0 , Intent intent) {

	                //目前电量
	                int current = intent.getExtras().getInt("level");
	                //总电量
	                int total =  intent.getExtras().getInt("scale");
	                //电量比例
	                int percent = current * 100 / total;

	                /* 实时监听电池状态 */
	                int status = intent.getIntExtra("status", -1);
	    			// Status and plug extras default to -1 when the intent lacks them.
	    			int chargePlug = intent.getIntExtra("plugged", -1) ;

	                // Every value is sent as a string, so C# receives "60", not 60.
	                JSONObject obj =new JSONObject();
	                try {
						obj.put("current", Integer.toString(current));
						obj.put("total", Integer.toString(total));
						obj.put("percent", Integer.toString(percent));
						obj.put("status",Integer.toString(status));
		                obj.put("chargePlug",Integer.toString(chargePlug));
		                DoCallBack("Battery",true,obj.toString());
					} catch (JSONException e) {
						DoCallBack("Battery",false,e.toString());
					}
	              

	            }

	        };
        // Because ACTION_BATTERY_CHANGED is sticky, registerReceiver returns the last battery
        // intent, which is kept in batteryStatus.
        batteryStatus = mActivity.registerReceiver(batteryReceiver , intentFilter);
	
	}
	
	/**
	 * Held so that onDestroy and a repeat StartListenerBattery can unregister it.
	 */
	BroadcastReceiver batteryReceiver;
	Intent batteryStatus;
	
	/**
	 * Reports the active connection type, a signal value and a 0-4 bar count to Unity as
	 * "MobNetWork" whenever the signal strength changes.
	 */
	public void StartListenMobNetwork()
	{
		telephoneManager = (TelephonyManager) mActivity.getSystemService(Context.TELEPHONY_SERVICE);
		final ConnectivityManager connectManager = (ConnectivityManager)mActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
		final WifiManager wifiManager = (WifiManager)mActivity.getSystemService(Context.WIFI_SERVICE);
		
		PhoneStateListener phoneStateListener = new PhoneStateListener(){
		     @Override
		     public void onSignalStrengthsChanged(SignalStrength signalStrength){
			     super.onSignalStrengthsChanged(signalStrength);
			     	
			     try{
			    	 String xType="unknow";
			    	 int geNum=0;	//信号格数 0-4
			    	 int signalLevel=0; //信号dbm数

			    	 // With no active network this is null and getType throws; the catch below
			    	 // then reports MobNetWork with false.
			    	 NetworkInfo net = connectManager.getActiveNetworkInfo();
			    	 switch (net.getType()) {
			 			case ConnectivityManager.TYPE_WIFI:
			 				xType="wifi";
			 				WifiInfo wifiInfo = wifiManager.getConnectionInfo();
			 				signalLevel = wifiInfo.getRssi();  //获取wifi信号强度 
			 				// RSSI bands: e.g. -60 dBm is not above -50 but is above -80, so it
			 				// shows 2 bars.
			 				if(signalLevel>-30)//信号良好
			 					geNum=4;
			 				else if(signalLevel>-50)
			 					geNum=3;
			 				else if(signalLevel>-80)
			 					geNum=2;
			 				else if(signalLevel>-100)
			 					geNum=1;
			 				else
			 					geNum=0;  //没信号  
			 				break;
			 				
			 			case ConnectivityManager.TYPE_MOBILE:
			 			case ConnectivityManager.TYPE_MOBILE_SUPL:
			 			case ConnectivityManager.TYPE_MOBILE_DUN:
							// The mobile subtype picks how the dBm value is obtained, and the bar
							// thresholds below are shared by all mobile subtypes.
							int type = telephoneManager.getNetworkType();  
							switch (type) {
							case TelephonyManager.NETWORK_TYPE_CDMA: // 电信2G
							case TelephonyManager.NETWORK_TYPE_GPRS: // 移动2G
							case TelephonyManager.NETWORK_TYPE_EDGE:
							case TelephonyManager.NETWORK_TYPE_IDEN:
							case TelephonyManager.NETWORK_TYPE_1xRTT:
								xType="2g";
								signalLevel=signalStrength.getGsmSignalStrength();
			                	// Example: asu 15 gives 2*15-113 = -83 dBm, which is above -90 and
			                	// so maps to 4 bars.
			                	signalLevel=2*signalLevel-113;	//asu换算为dbm
								break;
							case TelephonyManager.NETWORK_TYPE_EVDO_A: // 电信3G
							case TelephonyManager.NETWORK_TYPE_EVDO_0:
							case TelephonyManager.NETWORK_TYPE_HSDPA: // 联通3G
							case TelephonyManager.NETWORK_TYPE_HSPA:
							case TelephonyManager.NETWORK_TYPE_HSUPA:
							case TelephonyManager.NETWORK_TYPE_UMTS:
							case TelephonyManager.NETWORK_TYPE_EVDO_B:
							case TelephonyManager.NETWORK_TYPE_EHRPD:
							case TelephonyManager.NETWORK_TYPE_HSPAP:
								xType="3g";
								// The larger of the EVDO and CDMA dBm values is used.
								signalLevel=(signalStrength.getEvdoDbm()>signalStrength.getCdmaDbm())?signalStrength.getEvdoDbm():signalStrength.getCdmaDbm();	//cdma算法
			                	// -120 or an unavailable value is taken to mean no usable CDMA or
			                	// EVDO value, so the level is the dBm of the WCDMA signal instead.
			                	if(signalLevel==-120||signalLevel==CellInfo.UNAVAILABLE)		//无有效cdma值时，取WCDMA信号的dbm
			                	{
									signalLevel=signalStrength.getCellSignalStrengths(CellSignalStrengthWcdma.class).get(0).getDbm();
			                	}
			                	
								break;
							case TelephonyManager.NETWORK_TYPE_LTE: // 电信和联通4G
								xType="4g";
							
								// The LTE level is the dBm (RSRP) of the LTE signal; with no valid
								// LTE signal get(0) throws, and the catch below reports MobNetWork
								// with false.
								signalLevel=signalStrength.getCellSignalStrengths(CellSignalStrengthLte.class).get(0).getDbm();
								break;
							default:
								xType="unknow";
								// Unrecognised mobile subtypes report -999, which falls below
								// every threshold and gives 0 bars.
								signalLevel=-999;
								break;
							}		 
							
							//规定：true表示大于
							if(signalLevel>-90)				//-50~-90					4格										信号好
								geNum=4;
							else if(signalLevel>-110)		//-90~-110					3格										信号中
								geNum=3;
							else if(signalLevel>-130)		//-110~-130					2格
								geNum=2;
							else if(signalLevel>-150)		//-130~-150					1格
								geNum=1;
							else
								geNum=0;  //没信号  
							break;
						// Other connection types keep the initial "unknow", signal 0 and 0 bars.
						default:
							break;
			    	 }    			    	 

		 			
			    	 // signalStrength.toString() is included as raw text alongside the derived
			    	 // values.
			    	 JSONObject obj = new JSONObject();
		             obj.put("xType", xType);
		             obj.put("signalLevel", signalLevel);
		             obj.put("iconLevel", geNum);
		             obj.put("signalStrength", signalStrength.toString());
		             DoCallBack("MobNetWork",true,obj.toString());
			     }
			     catch(Exception e){
			    	 DoCallBack("MobNetWork",false,e.toString());
			     }
			    	 
		     }
		};
		// The previous listener is dropped first, so repeated calls leave exactly one listener.
		if(mobNetworkListener!=null)
			telephoneManager.listen(mobNetworkListener, PhoneStateListener.LISTEN_NONE);
		// Stored so onDestroy can stop it with LISTEN_NONE.
		mobNetworkListener=phoneStateListener;
		telephoneManager.listen(phoneStateListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);  
	}
	
	/**
	 * Only assigned in StartListenMobNetwork, together with telephoneManager.
	 */
	PhoneStateListener mobNetworkListener;
	
	@Override
	protected void onNewIntent(Intent intent) {
	    super.onNewIntent(intent);
	    sdkInterface.onNewIntent(intent);
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		sdkInterface.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        sdkInterface.onActivityResult(requestCode, resultCode, data);
        
    }
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	    sdkInterface.onConfigurationChanged(newConfig);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
	    super.onRestoreInstanceState(savedInstanceState);
	    sdkInterface.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);
	    sdkInterface.onSaveInstanceState(outState);
	    
	}
	
	@Override
	public void onBackPressed() {
	    // The superclass handles Back first and the SDK is notified afterwards.
	    super.onBackPressed();
	    sdkInterface.onBackPressed();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The superclass result is what the system sees; the SDK's result is ignored.
		boolean bres = super.onKeyDown(keyCode,event);
		sdkInterface.onKeyDown(keyCode,event);
		return bres;
	}
	
	/**
	 * Created without an explicit Looper, so it runs on the thread that constructs the activity;
	 * it turns download message codes into a status/progress pair, and any other code is reported
	 * as status 0 with progress 0.
	 */
	Handler mDownloadHandler=new Handler(){
	    @Override    
	    public void handleMessage(Message msg) {
	       int progress=0;	//进度
	       int status=0;	//状态，准备下载1，下载中2，完成3，停止0，失败4
	       
	       try
	       {
		       switch(msg.what)
		       {
		       case 4://停止下载
		       {
		    	 status=0;
		    	 Logger("停止下载");
		       }
		       
		       break;
		       
		       case 2://正在更新
		       {
		    	 progress= (int) msg.obj;
		    	 status=2;
		    	 Logger(String.format("正在下载:%d", progress));
		       }
		       break;
		       
		       case 8://完成更新   
		       {
		    	 progress=100;
		    	 status=3;
		    	 Logger("下载完成");
		       }
		       break;
		       
		       case 16://读错误
		    	 status=4;
		    	 Logger("下载失败");
		    	 break;
		       case 1://开始准备更新
		       {
		    	 status=1;
		    	 progress=0;
		    	 Logger("准备下载 ");
		       }
		       break;
		       }
		       
	           // Example: a "downloading" message with obj 37 sends {"progress":"37","status":"2"}
	           // as a successful DownLoadAPK callback.
	           JSONObject obj =new JSONObject();
	           obj.put("progress", Integer.toString(progress));
	           obj.put("status", Integer.toString(status));
	           DoCallBack("DownLoadAPK",true,obj.toString()); 
	       
	       }
	       catch(JSONException e)
	       {
	    	   DoCallBack("DownLoadAPK",false,e.toString()); 
	       }     
	    }
	};
	
	
	/**
	 * Expects {"url":...,"showDialog":"true"|...}; both keys are read before anything is assigned,
	 * so a missing key leaves the old settings intact and reports DownLoadAPK as failed.
	 */
	private void SetDownLoadUrl(String jsonStr)
	{
		try
		{
			JSONObject res=new JSONObject(jsonStr);
			String url=res.getString("url");
			String showDialog=res.getString("showDialog");
			// Only the exact string "true" turns on the dialog download.
			mUrl=url;
			mShowDownloadWindow=showDialog.equals("true");
		}
		catch(org.json.JSONException e)
		{
			DoCallBack("DownLoadAPK",false,e.toString()); 
		}
	}
	
	/**
	 * Either hands the URL to the download dialog activity, or runs DownLoadRunnable on a
	 * background thread that reports progress through mDownloadHandler.
	 */
	private void StartDownLoad()
	{
	       if(mShowDownloadWindow==true) //打开窗口执行下载
	       {
	  		Intent intent = new Intent (MainActivity.this, downloadActivity.class);
	   		// The URL is passed through a static setter before the activity starts, not through
	   		// the intent.
	   		downloadActivity.SetLoadUrl(mUrl);
			MainActivity.this.startActivity(intent);	
	       }
	       else
	       {
	    	    // A second start while the worker is alive is rejected with a failed callback
	    	    // carrying error "0".
	    	    if(mDownloadthread!=null&&mDownloadthread.isAlive())	//仍然为活动状态，跳过下载
	    	    {
	    	    	try
	    	    	{
	    	       	   JSONObject obj =new JSONObject();
	    	       	   obj.put("error", "0");	//仍然为活动状态，跳过下载
	    	       	   DoCallBack("DownLoadAPK",false,obj.toString());		
	    	    	}
	    	    	catch(JSONException e)
	       	    	{
	    	    		DoCallBack("DownLoadAPK",false,e.toString());
	       	    	}    
	    	    }
	    	    else
	    	    {
	    		    // The final false is the argument StopDownLoad passes as true.
	    		    mDownloadthread = new Thread(new DownLoadRunnable(this,mUrl,mDownloadHandler,false));
	    		    Logger("开始下载");
	    		    mDownloadthread.start();
	    	    }
	       }

	}
	
	private void StopDownLoad()
	{
		   // Starts a separate thread with the flag set to true and replaces mDownloadthread with
		   // it, so the isAlive check in StartDownLoad now tracks this thread.
		   mDownloadthread = new Thread(new DownLoadRunnable(this,mUrl,mDownloadHandler,true));
		   mDownloadthread.start();

	}
	
	/**
	 * True only while the splash layout is attached and not yet hidden; HideCustomSplash uses it
	 * to run at most once per shown splash.
	 */
	private boolean isCustomSplash=false;
	private void ShowCustomSplash() {
		 String isSplash= ToolActivity.GetAppConfig(mContext,"useNewSplash","false");
		 // The splash needs both the useNewSplash config set to "true" and the image asset
		 // present; otherwise nothing is added.
		 if(ToolActivity.CheckOpenAssetFile(CUSTOMUNITYSPLASHIMAGENAME)==false || isSplash.equals("true")==false)
	     {
	    	 isCustomSplash=false;
	    	 if(isSplash.equals("true")==false)
	    		 Logger("配置不启用闪屏");
	    	 else
	    		 Logger("没找到闪屏文件文件");
	    	 return;
	     }
		
		try {
			Logger("执行自定义闪屏");
			InputStream im = getAssets().open(CUSTOMUNITYSPLASHIMAGENAME);
			Bitmap bitmap = BitmapFactory.decodeStream(im);
			im.close();

			mLayout = new RelativeLayout(mContext);
			
			// The colour must be a decimal integer string; a non-numeric value throws, the catch
			// logs it, and the splash is not shown.
			String backColor=ToolActivity.GetAppConfig(mContext,"splashBackColor","-16777216");
			mLayout.setBackgroundColor(Integer.valueOf(backColor));
				
			mImageView = new ImageView(mContext);
			RelativeLayout.LayoutParams imageViewParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.MATCH_PARENT);
			
			
			String scaleType=ToolActivity.GetAppConfig(mContext,"splashScaleType","CENTER_CROP");
			// The config value must equal a ScaleType constant name such as CENTER_CROP, or
			// valueOf throws and the splash is skipped.
			mImageView.setScaleType(ImageView.ScaleType.valueOf(scaleType));
			
			mLayout.addView(mImageView, imageViewParams);

			mImageView.setImageBitmap(bitmap);

			Animation animation = GetFadeInAnimation();
			animation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation paramAnimation) {
					Logger("自定义闪屏-fadein-开始");
				}

				@Override
				public void onAnimationRepeat(Animation paramAnimation) {
				}

				@Override
				public void onAnimationEnd(Animation paramAnimation) {
					Logger("自定义闪屏-fadein-结束");
				}
			});
			mLayout.startAnimation(animation);
			mLayout.setVisibility(View.VISIBLE);

			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.MATCH_PARENT);
			// Added on top of the Unity content view, so the splash covers the game until it is
			// hidden.
			mActivity.addContentView(mLayout, params);
			isCustomSplash = true;
			
			StartPlayTips();
		} catch (Exception e) {
			Logger(e.toString());
		}
	}
	
	/**
	 * Posted to the UI thread because Unity may call it through ExecCmd from another thread.
	 */
	private void HideCustomSplash() {
		mActivity.runOnUiThread(new Runnable(){

			@Override
			public void run() {
				// Skipping here also covers a second hide call, as isCustomSplash is cleared by
				// the first.
				if (mLayout == null || mImageView == null || isCustomSplash == false) {
					isCustomSplash = false;
					Logger("跳过隐藏自定义闪屏");
					return;
				}
				isCustomSplash = false;
				Logger("隐藏自定义闪屏");

				// The layout stays in the view tree and only becomes GONE when the fade-out ends.
				Animation animation = GetFadeOutAnimation();
				animation.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation paramAnimation) {
						Logger("自定义闪屏-fadeout-开始");
					}

					@Override
					public void onAnimationRepeat(Animation paramAnimation) {
					}

					@Override
					public void onAnimationEnd(Animation paramAnimation) {
						Logger("自定义闪屏-fadeout-结束");
						mLayout.setVisibility(View.GONE);
					}
				});
				mLayout.clearAnimation();
				mLayout.startAnimation(animation);
				
				StopPlayTips();
			}});
		
	}
	
	
	/**
	 * The image waits 500 ms, then fades in over 1500 ms, so it is fully visible about 2 s after
	 * onCreate.
	 */
	private Animation GetFadeInAnimation() {
		AlphaAnimation fadeIn = new AlphaAnimation(0.0f, 1.0f);
		fadeIn.setInterpolator(new DecelerateInterpolator());
		fadeIn.setDuration(1500);
		fadeIn.setStartOffset(500);
		AnimationSet animation = new AnimationSet(false);
		animation.addAnimation(fadeIn);
		return animation;
	}
	

	/**
	 * The splash stays opaque for 1500 ms after the hide request, then fades out over 500 ms.
	 */
	private Animation GetFadeOutAnimation() {
		AlphaAnimation fadeOut = new AlphaAnimation(1.0f, 0.0f);
		fadeOut.setInterpolator(new AccelerateInterpolator());
		fadeOut.setStartOffset(1500);
		fadeOut.setDuration(500);
		AnimationSet animation = new AnimationSet(false);
		animation.addAnimation(fadeOut);
		
		return animation;
	}
	
	/**
	 * Needs the tips asset; the text view is added to mLayout, so this must run only after
	 * ShowCustomSplash has created it.
	 */
	private void StartPlayTips() {
		
		if(ToolActivity.CheckOpenAssetFile(CUSTOMUNITYSPLASHTIPS)==false)
		{
			Logger("找不到闪屏的Tips配置，跳过Tips显示");
			return;
		}

		mTextView = new TextView(mContext);
		mTextView.setGravity(Gravity.CENTER_HORIZONTAL);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_HORIZONTAL);

		// 获取高度
		WindowManager wm = (WindowManager) MainActivity.mContext.getSystemService(Context.WINDOW_SERVICE);
	    Rect rect_size = new Rect();
	    wm.getDefaultDisplay().getRectSize(rect_size);

	    int iTotalHeight=rect_size.height();
		// Places the tip near the bottom, e.g. on a 1920-pixel-high display the top margin is
		// 1820.
		params.topMargin=iTotalHeight-100;
		
		mTextView.setLayoutParams(params);
		
		mLayout.addView(mTextView);
		
		mTimer=new Timer();
		TimerTask tt = new TimerTask(){
		    @Override
		    public void run() {
		        Message msg = Message.obtain();
		        msg.what=HANDLER_SPLASH_TIPS;
		        handler.sendMessage(msg);   
		    }      
		};
		// The timer runs on its own thread, so each tick only posts HANDLER_SPLASH_TIPS and the
		// text is changed on the main thread. The first tip is shown below, so the first tick
		// comes 4 s later.
		mTimer.schedule(tt, 4*1000, 4*1000);	//4s
		
		// Runs on the main thread here, so the first tip appears straight away without waiting for
		// a tick.
		ChangeTips();
			
	}
	
	private void StopPlayTips( ) {
		if(mTimer!=null)
			mTimer.cancel();
		mTimer=null;
	}
	
	/**
	 * Called from the main thread by StartPlayTips and by the handler on every timer tick.
	 */
	private void ChangeTips()
	{
		try
		{
			// The whole asset is read into a buffer of its reported length and split on the system
			// line separator, once per process because mTips is static.
			if(mTips==null)
			{
				int length=ToolActivity.GetAssetFileLength(CUSTOMUNITYSPLASHTIPS);
				byte[] b=new byte[length];
				
				InputStream in=getAssets().open(CUSTOMUNITYSPLASHTIPS);
				new DataInputStream(in).readFully(b, 0, length);
				in.close();
						
				// Decoded with the platform default charset.
				String tips=new String(b);
				String nextLine=System.getProperty("line.separator");
				mTips=tips.split(nextLine);
			}
			mActivity.runOnUiThread(new Runnable(){

				@Override
				public void run() {
					if(mTips.length==0)
					{
						Logger("Splash Tips没有配置内容");
						return;
					}
					// With three tips, successive calls show indexes 0, 1, 2, 0 and so on.
					int currIndex=(mTipIndex)%mTips.length;
					mTextView.setText(mTips[currIndex]);
					
				}});

			// When called on the main thread, runOnUiThread has already run the runnable, so the
			// index is read before this increment.
			mTipIndex++;
			
		}		
		catch(Exception e)
		{
			Logger(e.toString());
		}
	}
}
