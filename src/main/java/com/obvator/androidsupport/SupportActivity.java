/*
 * Hosts the Unity player and forwards game calls and Android lifecycle events to a channel SDK
 * object that is chosen at start-up. onCreate reads manifest meta-data for the voice switch, stat
 * host, login channel and channel class name. It then starts the optional voice engine, registers
 * a battery receiver and sends a start-up stat log. Last, it loads the class SDKWork_ plus the
 * channel class name by reflection and initialises it with the saved pull-up info. The lifecycle
 * callbacks call super and then hand off to that object, unless mRepeatCreate marks an instance
 * that finished itself during onCreate. The other public methods are called from the game side:
 * they delegate to the SDK object, read device or settings values, or send messages back to Unity
 * with UnityPlayer.UnitySendMessage.
 */
package com.obvator.androidsupport;

import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.WindowManager;

import androidx.annotation.NonNull;

import com.tencent.gcloud.voice.GCloudVoiceEngine;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;
import com.obvator.androidsupport.entity.PayInfo;

import java.net.URLEncoder;

import org.json.JSONObject;

public class SupportActivity extends UnityPlayerActivity{

    
    static {
		// Loads the tolua native library once, when the class is first initialised, before any
		// instance's onCreate runs.
		System.loadLibrary("tolua");
	}
    
    /**
     * Static, so all instances share it; each instance that gets past the repeat check in onCreate
     * replaces it with its own assets and passes it to native code.
     */
    private static AssetManager sAssetManager;
    /**
     * Registered and unregistered only through onPowerStateChange; it reports raw level and scale
     * to Unity instead of storing them.
     */
    private BatteryReveiver receiver = new BatteryReveiver();
    /**
     * Assigned only when onCreate registers it, so onDestroy can tell whether there is anything to
     * unregister; a duplicate that finished early leaves it null.
     */
    private BatteryReceiver batteryReceiver = null;
    public SupportActivity() {super();Log.i("Unity","SupportActivity Construct");}
    /**
     * Returned as is by getUserAccount.
     */
    public String m_uid = "";
    public String m_sid = "";
    public String m_result = "";
    /**
     * Passed as the first argument when pay builds mPayInfo.
     */
    public String result_uid = "";

    /**
     * Static, so it outlives any single instance; onRequestPermissionsResult re-sends whatever it
     * holds once the share permission is granted.
     */
    public static String lastSharePhotoString = "";

    /** The request code a channel's shareSendPhoto asks for the storage permission with. */
    static final int SHARE_PHOTO_REQUEST_CODE = 2147483629;

    /**
     * Cached percentage that only BatteryReceiver writes and GetBattery reads.
     */
    private int battery = 0;

    // 支付信息
    PayInfo mPayInfo = null;
    /**
     * Set to cpOrderID from the last pay call's order JSON; if parsing throws, it keeps the
     * previous value.
     */
    String orderId = "";

    //渠道SDK
    private SDKWorkBase sdkWork = null;

    /**
     * The order of steps matters: the duplicate check returns before sAssetManager, the battery
     * receiver or the SDK object are touched, so a finished duplicate leaves the shared static
     * state as it was.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        Log.i("Unity",hashCode() + ",SupportActivity onCreate1");

        // Wall-clock times are logged after each start-up step, so the cost of each step can be
        // read from the log.
        long startTime = System.currentTimeMillis();
        Log.i("Unity", "开始 time: " + startTime);


        super.onCreate(savedInstanceState);

        // 是否开启语音
        boolean cloudVoiceActive = true;
        // Voice stays on unless PSS-CLOUD-VOICE-ACTIVE is exactly "disable"; a missing key leaves
        // it on, and a missing meta-data bundle throws inside the try, which also leaves it on.
        try {
            String gcloudActiveTemp = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA).metaData.getString("PSS-CLOUD-VOICE-ACTIVE");
            Log.i("Unit", "PSS-CLOUD-VOICE-ACTIVE = " + gcloudActiveTemp);
            if(gcloudActiveTemp != null) {
                if(gcloudActiveTemp.equals("disable")) {
                    cloudVoiceActive = false;
                }
            }
        } catch (Exception e) {
            Log.e("Unity", e.toString());
        }
        Log.i("Unit", "cloudVoiceActive = " + cloudVoiceActive);

        // Default stat host, used unless the PSS-I2-HOST meta-data value is present.
        String hostAddr = "http://stat-host.example";
        try {
            String hostAddrTemp = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA).metaData.getString("PSS-I2-HOST");

            if(hostAddrTemp != null) {
                hostAddr = hostAddrTemp;
            }
        } catch (Exception e) {
            Log.e("Unity", e.toString());
        }
        Log.i("Unit", "PSS-I2-HOST = " + hostAddr);

        // For the ucf login channel, an instance launched with FLAG_ACTIVITY_BROUGHT_TO_FRONT
        // counts as a duplicate: it finishes before anything else is set up. Comparing from the
        // literal means a null channel cannot throw here.
        if("ucf".equals(getLoginChannel()) && (getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0){
            Log.i("SDKWork init", "onCreate with flag FLAG_ACTIVITY_BROUGHT_TO_FRONT");
            mRepeatCreate = true;
            finish();
            return;
        }

        Log.i("Unity",hashCode() + ",SupportActivity onCreate2");
        long fatherTime = System.currentTimeMillis();
        Log.i("Unity", "父类time: " +  fatherTime);

        // Each non-duplicate instance replaces the static AssetManager and hands it to native
        // code.
        sAssetManager = getAssets();
        nativeSetAssetManager(this, sAssetManager);

        long secondTime = System.currentTimeMillis();
        Log.i("Unity", "第二time: " +  secondTime);

        // 语音初始化
        if(cloudVoiceActive) {
            // Gets both the application context and this activity.
            GCloudVoiceEngine.getInstance().init(this.getApplicationContext(), this);
            long voiceTime = System.currentTimeMillis();
            Log.i("Unity", "语音time: " + voiceTime);
        }else {
            Log.i("Unity", "语音关闭");
        }

        // 监听电量
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);  
		// ACTION_BATTERY_CHANGED is a sticky broadcast, so the receiver gets the current level
		// right after registering. Until then GetBattery returns 0. onDestroy unregisters it.
		registerReceiver(batteryReceiver = new BatteryReceiver(), intentFilter);
        long broadcastTime = System.currentTimeMillis();
        Log.i("Unity", "广播time: " + broadcastTime);

        // The URL becomes host + "/stat.ashx?cmd=app_st". sendHttpLog adds "&cpsid=" itself.
        sendHttpLog(hostAddr + "/stat.ashx?cmd=app_", "st", "");
        long logTime = System.currentTimeMillis();
        Log.i("Unity", "日志time: " + logTime);

        // Reads the value stored under pullupInfo in the private "SP" preferences, or "" when
        // there is none, and passes it to the SDK object's init.
        SharedPreferences sp = this.getSharedPreferences("SP", android.content.Context.MODE_PRIVATE);
        String pullupInfo = sp.getString("pullupInfo", "");
        Log.i("SDKWork", "pullupInfo:" + pullupInfo);

        try {
            // The class is found by name: with channelclassname "Foo" it loads
            // com.obvator.androidsupport.SDKWork_Foo. That class needs an accessible no-argument
            // constructor and must extend SDKWorkBase, or the catch runs; a null name gives the
            // name SDKWork_null.
            String SDKWorkClassName = "com.obvator.androidsupport.SDKWork_" + getChannelClassName();
            Log.i("Unity", "--------- SDKWorkClassName = " + SDKWorkClassName);
            Class<?> sdkWorkClass = Class.forName(SDKWorkClassName);
            sdkWork = (SDKWorkBase)sdkWorkClass.newInstance();
        } catch (Exception e) {
            e.printStackTrace();
            // Without a channel this instance finishes, and like a repeat one its callbacks skip sdkWork.
            mRepeatCreate = true;
            // sdkWork is still null at this point, so exit only calls finish.
            exit();
            return;
        }
        // Runs only after reflection succeeded, so every later delegate call on a non-duplicate
        // instance has an SDK object.
        sdkWork.init(this, pullupInfo);
        long channelTime = System.currentTimeMillis();
        Log.i("Unity", "渠道time: " + channelTime);

    }

    /**
     * Implemented in native code; it receives this activity and its AssetManager.
     */
    private static native void nativeSetAssetManager(Context context, AssetManager assetManager);

    /**
     * The lifecycle overrides share this shape: super first, then the SDK object, unless this is a
     * finished duplicate whose sdkWork may be null.
     */
    @Override
    protected void onStart()
    {
        Log.i("SupportActivity",hashCode() + ",onStart Start!");
        super.onStart();
        if(mRepeatCreate){
            Log.i("SupportActivity", "onStart is repeat activity!");
            return;
        }
        sdkWork.onStart(this);
        Log.i("SupportActivity",hashCode() + ",onStart End!");
    }
    /**
     * The battery receiver is unregistered before the duplicate check, because a channel-load
     * failure in onCreate registers it and still sets mRepeatCreate.
     */
    @Override
    public void onDestroy()
    {
        Log.i("SupportActivity",hashCode() + ",onDestroy Start!");
        super.onDestroy();
        if (batteryReceiver != null) {
            unregisterReceiver(batteryReceiver);
        }
        if(mRepeatCreate){
            Log.i("SupportActivity", "onDestroy is repeat activity!");
            return;
        }
        sdkWork.onDestroy(this);
        Log.i("SupportActivity",hashCode() + ",onDestroy End!");
    }
    @Override
    public void onPause()
    {
        Log.i("SupportActivity",hashCode() + ",onPause Start!");
        super.onPause();
        if(mRepeatCreate){
            Log.i("SupportActivity", "onPause is repeat activity!");
            return;
        }
        sdkWork.onPause(this);
        Log.i("SupportActivity",hashCode() + ",onPause End!");
    }
    @Override
    public void onResume()
    {
        Log.i("ApplicationLifeCycle", "onResumeSupportActivity " + getIntent().getFlags());
        Log.i("SupportActivity",hashCode() + ",onResume Start!");
        super.onResume();
        if(mRepeatCreate){
            Log.i("SupportActivity", "onResume is repeat activity!");
            return;
        }
        sdkWork.onResume(this);
        Log.i("SupportActivity",hashCode() + ",onResume End!");
    }
    @Override
    public void onRestart()
    {
        Log.i("SupportActivity",hashCode() + ",onRestart Start!");
        super.onRestart();
        if(mRepeatCreate){
            Log.i("SupportActivity", "onRestart is repeat activity!");
            return;
        }
        sdkWork.onRestart(this);
        Log.i("SupportActivity",hashCode() + ",onRestart End!");
    }
    @Override
    public void onStop()
    {

        Log.i("SupportActivity",hashCode() + ",onStop Start!");
        super.onStop();
        if(mRepeatCreate){
            Log.i("SupportActivity", "onStop is repeat activity!");
            return;
        }
        sdkWork.onStop(this);
        Log.i("SupportActivity",hashCode() + ",onStop End!");
    }
    /**
     * getIntent still returns the original intent here, since setIntent is not called; the SDK
     * object receives the new one as an argument.
     */
    @Override
    public void onNewIntent(Intent intent)
    {
        Log.i("SupportActivity",hashCode() + ",onNewIntent Start!");
        super.onNewIntent(intent);
        if(mRepeatCreate){
            Log.i("SupportActivity", "onNewIntent is repeat activity!");
            return;
        }
        sdkWork.onNewIntent(this, intent);
        Log.i("SupportActivity",hashCode() + ",onNewIntent End!");
    }
    /**
     * Lets the channel SDK see results of activities it started, after super has handled them.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        Log.i("SupportActivity",hashCode() + ",onActivityResult Start!");
        super.onActivityResult(requestCode, resultCode, data);
        if(mRepeatCreate){
            Log.i("SupportActivity", "onActivityResult is repeat activity!");
            return;
        }
        sdkWork.onActivityResult(this, requestCode, resultCode, data);
        Log.i("SupportActivity",hashCode() + ",onActivityResult End!");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        Log.i("SupportActivity", "onRequestPermissionsResult, request Code:" + requestCode);
        Log.i("SupportActivity", "onRequestPermissionsResult, length:" + grantResults.length);
        // This request code is handled entirely here, without calling super or sdkWork's handler.
        // The share is retried only if the first result is granted; a denial does nothing.
        if (requestCode == SHARE_PHOTO_REQUEST_CODE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Log.i("SupportActivity", "onRequestPermissionsResult GRANTED");
                sdkWork.shareSendPhoto(this, lastSharePhotoString);
            }
        } else {
            Log.i("SupportActivity",hashCode() + ",onRequestPermissionsResult Start!");
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            if(mRepeatCreate){
                Log.i("SupportActivity", "onRestart is repeat activity!");
                return;
            }
            sdkWork.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
            Log.i("SupportActivity",hashCode() + ",onRequestPermissionsResult End!");
        }
    }


    /**
     * Returns the last cached percentage and does not query the system.
     */
    public int GetBattery(){
    	return battery;
    }

    //判断是否是安卓的重复创建界面
    public boolean mRepeatCreate = false;

    /**
     * 获取状态统计的SDK唯一识别码
     * @return
     */
    public String GetReYunSDKID(){return sdkWork.GetStatisticsSDKID(this);}

    /**
     * 获取状态统计的SDK渠道
     * @return
     */
    public String GetReYunSDKChannel(){
        // The two empty results differ: "" when the package info lookup fails, and null when the
        // channel key is missing.
        ApplicationInfo appInfo;
        try {
            appInfo = this.getPackageManager().getApplicationInfo(this.getPackageName(), PackageManager.GET_META_DATA);
        }catch (Exception e){
            e.printStackTrace();
            return "";
        }
        if(appInfo == null){
            return "";
        }
        // The "channel" key is read whatever its type, so a numeric declaration (which
        // getCpsChannel reads as an int) gives its text here too.
        Object channel = appInfo.metaData.get("channel");
        return channel == null ? null : String.valueOf(channel);
    }

    /**
     * 注册统计SDK
     * @param userID    用户ID
     */
	public void RegisterReYunSDK(String userID){
        sdkWork.RegisterStatisticsSDK(userID);
    }

    /**
     * 登录统计SDK
     * @param userID    用户ID
     */
    public void LoginReYunSDK(String userID){sdkWork.LoginStatisticsSDK(userID);}


	/**
	 * Calls should alternate between true and false: unregisterReceiver throws
	 * IllegalArgumentException for a receiver that is not registered.
	 */
	public void onPowerStateChange(boolean isRegister){
		if(isRegister){
			IntentFilter intentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
			registerReceiver(receiver, intentFilter);
		}else {
			unregisterReceiver(receiver);
		}
	}

    /**
     * 是否有平台注销功能
     * @return
     */
    public boolean hasLogout(){
        return sdkWork.hasLogout();
    }

    /**
     * 是否有平台切换账号功能
     * @return
     */
    public boolean hasChangeAccount(){
        return sdkWork.hasChangeAccount();
    }
    
    /**
     *	监听收到返回键
     */
    @Override 
    public boolean onKeyDown(int keyCode, KeyEvent event) { 
    	 // The back key shows the channel's exit view and still passes the event to super, so the
    	 // default back handling runs as well.
    	 if (keyCode == KeyEvent.KEYCODE_BACK) { 
    		 showExitView();
         } 
         return super.onKeyDown(keyCode, event);
    } 

    public void showExitView() {
        Log.i("SupportActivity","--调用 showExitView--");
        sdkWork.showExitView(this);
    }

    /**
     * Before an SDK object exists, this finishes the activity directly; after that, the channel's
     * exit flow decides what happens.
     */
    public void exit() {
        Log.i("SupportActivity","--调用 exit--");
        if (sdkWork == null) {
            finish();
            return;
        }
        sdkWork.exit(this);
    }

    public void advanceFeatures(String serverId){
        sdkWork.advanceFeatures(this, serverId);
    }
    
    public void showLoginView(){
        sdkWork.showLoginView(this);
    }

    /**
     * 登录
     * @param result
     */
    public void doLogin(String result){
        Log.i("SupportActivity","--调用 doLogin--");
        sdkWork.login(this, result);
    }


    /**
     * 账号切换按钮
     */
    public void ChangeAccount(){
        sdkWork.changeAccount(this);
    }
    
    //返回游戏账号
    public String getUserAccount(){
    	return m_uid;
    }

    /**
     * 打开网页
     * @param html
     */
    public void openWebPage(String html){
        sdkWork.openWebPage(this, html);
    }

    /**
     * 登陆回调
     * @param uid
     * @param result
     */
    public void OnLoginCallBack(String uid, String result){
        sdkWork.OnLoginCallBack(this, uid, result);
    }
    
    public void OnLoginCancelCallBack() {
        sdkWork.onLoginCancelCallBack(this);
    }

    public void doAccountActive(String time){
    }

    /**
     * 上报账号信息
     * @param data
     */
    public void PostInfoReYunLogin(String data){
        sdkWork.PostInfoStatisticsLogin(data);

    }

    public void PostInfoReYunRegister(String data){
        sdkWork.PostInfoStatisticsRegister(data);
    }

    private Integer logIndex = 0;
    private void HttpGetResponse(String input) {
        logIndex++;
        String real = input + "&index=" + logIndex;
    }

    /**
     * Returns null when the lookup fails, when the application info is null or when the key is
     * missing; onCreate then builds a class name that ends in null.
     */
    public String getChannelClassName(){
        ApplicationInfo appInfo;
        try {
            appInfo = this.getPackageManager().getApplicationInfo(this.getPackageName(), PackageManager.GET_META_DATA);
        }catch (Exception e){
            Log.i("Unity", "exception in getChannelClassName");
            e.printStackTrace();
            return null;
        }
        if(appInfo == null){
            return null;
        }
        String res = appInfo.metaData.getString("channelclassname");
        Log.i("Unity", "getChannelClassName res=" + res);
        return res;
    }

    /**
     * Bundle.getInt returns the default 0 when the key is absent or holds a value that is not an
     * int, such as a string.
     */
    public int getCpsChannel(){
        ApplicationInfo appInfo;
        try {
            appInfo = this.getPackageManager().getApplicationInfo(this.getPackageName(), PackageManager.GET_META_DATA);
        }catch (Exception e){
            e.printStackTrace();
            return 0;
        }
        if(appInfo == null){
            return 0;
        }
        return appInfo.metaData.getInt("channel", 0);
    }

    /**
     * Falls back to "yc" only when the lookup fails; a package with no loginsdkname key gives
     * null, which makes URLEncoder.encode throw inside sendHttpLog, whose catch then drops that
     * log.
     */
    public String getLoginChannel(){
        ApplicationInfo appInfo;
        try {
            appInfo = this.getPackageManager().getApplicationInfo(this.getPackageName(), PackageManager.GET_META_DATA);
        }catch (Exception e){
            e.printStackTrace();
            return "yc";
        }
        if(appInfo == null){
            return "yc";
        }
        return appInfo.metaData.getString("loginsdkname");
    }

    /**
     * 获取网络状态
     * @return
     */
    public String getNetworkType()
    {
        // Only Wi-Fi and mobile are named: mobile reports "3G" whatever its generation, and no
        // active network or any other type gives "".
        String strNetworkType = "";
        ConnectivityManager connectivityManager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null)
        {
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            if (networkInfo != null)
            {
                if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI)
                {
                    strNetworkType = "Wifi";
                }
                else if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE)
                {
                    strNetworkType = "3G";
                }
            }
        }

        return strNetworkType;
    }

    /**
     * 获取操作系统
     * @return
     */
    public String getOS()
    {
        return "Android OS " + Build.VERSION.RELEASE;
    }

    /**
     * 获取设备类型
     * @return
     */
    public String getDeviceType()
    {
        return Build.MODEL;
    }

    public String getDid(Context cxt) {
        return DeviceInfoUtil.getDid(cxt);
    }

    /**
     * 输出日志
     * @param log
     */
    public void Log(String log)
    {
    	// Sends the text to the PLog method of Unity's GameWorld object instead of logcat.
    	UnityPlayer.UnitySendMessage("GameWorld", "PLog", log);
    }

    /**
     * A missing setting is caught and reported as manual, that is false.
     */
    public boolean isAutoBrightness() {
        boolean res = false;
        try {
            if (Settings.System.getInt(getContentResolver(), "screen_brightness_mode") == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC) {
                res = true;
            }
        }catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
        return res;
    }

    /**
     * Writing system settings needs the WRITE_SETTINGS permission; without it putInt throws
     * SecurityException, which reaches the caller.
     */
    public void stopAutoBrightness() {
        Settings.System.putInt(getContentResolver(), "screen_brightness_mode", Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
    }

    public void startAutoBrightness() {
        Settings.System.putInt(getContentResolver(), "screen_brightness_mode", Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
    }

    /**
     * 得到手机当前亮度
     *
     * @return
     */
    public int getScreenBrightness() {
        // Window brightness is a 0..1 fraction scaled here to 0..255. The window default of -1
        // (follow the system) comes out as -255; the initial -1 is returned only if reading
        // throws.
        int screenBrightness = -1;
        try {
            screenBrightness = (int) (super.getWindow().getAttributes().screenBrightness * 255f);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return screenBrightness;
    }

    /**
     * 设置当前窗口亮度（0-255）
     */
    public void setScreenBrightness(final int brightness) {
        try {
            Log("set original brightness :" + brightness);
            // Posted to the UI thread, where window attributes have to be set; the catch only
            // covers posting, not errors inside run.
            runOnUiThread(new Runnable() {
				@Override
				public void run() {
					WindowManager.LayoutParams lp = SupportActivity.super.getWindow().getAttributes();
	                // Maps 0..255 onto the window's 0..1 scale; for example 128 becomes about
	                // 0.502.
	                lp.screenBrightness = Float.valueOf(brightness) * (1f / 255f);
	                SupportActivity.super.getWindow().setAttributes(lp);
				}
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取APP包名
     * @return
     */
    public String getAppPackageName()
    {
        return this.getPackageName();
    }

    /**
     * 获取设备信息
     * @return
     */
    public String getDeviceInfo(String param){
        // Matches exact key names. Any other key is searched for "hasSystemFeature;", and the rest
        // after it is the feature name: "hasSystemFeature;android.hardware.nfc" gives "true" or
        // "false". Unmatched keys and any exception, including a null param, give "".
        try {
            if (param.equals("name")) {
                return getAppPackageName();
            } else if (param.equals("model")) {
                return DeviceInfoUtil.getModel();
            } else if (param.equals("screen")) {
                return DeviceInfoUtil.getScreenWidth(this) + "*" + DeviceInfoUtil.getScreenHeight(this);
            } else if(param.equals("os")){
                return DeviceInfoUtil.getOSName() + "_" + DeviceInfoUtil.getOSVersion();
            } else if(param.equals("net")){
                return DeviceInfoUtil.GetNetworkType(this);
            } else if(param.equals("mac")){
                return DeviceInfoUtil.getMac();
            } else if(param.equals("op")){
                return DeviceInfoUtil.getOP(this);
            } else if(param.equals("did")){
                return DeviceInfoUtil.getDid(this);
            } else if(param.equals("imei")){
                return DeviceInfoUtil.getIMEI(this);
            } else if(param.equals("loc")){
                return DeviceInfoUtil.getLAC(this) + "_" +DeviceInfoUtil.getCID(this);
            } else if(param.equals("tdid")){
                return sdkWork.getTdid(this);
            }else if(param.equals("SDSize")){
                return DeviceInfoUtil.getSDCardSize() + "";
            }else if(param.equals("SySize")){
                return DeviceInfoUtil.getSystemSize() +"";
            }else {
                String key = "hasSystemFeature;";
                int index = param.indexOf(key);
                if (index != -1) {
                    String featureName = param.substring(index + key.length());
                    return getPackageManager().hasSystemFeature(featureName) + "";
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return "";
    }

    /**
     * 数据统计日志
     * @param url
     * @param action
     */
    public void sendHttpLog(String url, String action, String otherParms) {
        try {
            // The URL is url + action followed by fixed query fields, each value URL-encoded as
            // UTF-8 except the int cpsid. otherParms is appended unencoded, so a caller adding
            // fields supplies its own & and encoding. Any exception skips the whole log.
            String realUrl = url + action + "&cpsid=" + getCpsChannel() +
                    "&n=" + URLEncoder.encode(this.getAppPackageName(), "UTF-8") +
                    "&m=" + URLEncoder.encode(DeviceInfoUtil.getModel(), "UTF-8") +
                    "&s=" + URLEncoder.encode(DeviceInfoUtil.getScreenWidth(this) + "*" + DeviceInfoUtil.getScreenHeight(this), "UTF-8") +
                    "&os=" + URLEncoder.encode(DeviceInfoUtil.getOSName() + "_" + DeviceInfoUtil.getOSVersion(), "UTF-8") +
                    "&net=" + URLEncoder.encode(DeviceInfoUtil.GetNetworkType(this), "UTF-8") +
                    "&mac=" + URLEncoder.encode(DeviceInfoUtil.getMac(), "UTF-8") +
                    "&op=" + URLEncoder.encode(DeviceInfoUtil.getOP(this), "UTF-8") +
                    "&did=" + URLEncoder.encode(DeviceInfoUtil.getDid(this), "UTF-8") +
                    "&imei=" + URLEncoder.encode(DeviceInfoUtil.getIMEI(this), "UTF-8") +
                    "&lac=" + URLEncoder.encode(DeviceInfoUtil.getLAC(this) + "_" +DeviceInfoUtil.getCID(this), "UTF-8") +
                    "&ch=" + URLEncoder.encode(getLoginChannel(), "UTF-8")+
                    otherParms;
            Log("send http logs :" + realUrl);
            // The request itself is sent on the Unity side, by GameWorld's SendHttpLog.
            UnityPlayer.UnitySendMessage("GameWorld", "SendHttpLog", realUrl);
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * 上报角色信息
     * @param data
     * @param IsFirst
     */

    public void submitUserInfoData(String data,boolean IsFirst)
    {
        sdkWork.submitUserInfoData(this,data,IsFirst);
    }

    /**
     * Both JSON strings are parsed only to record mPayInfo and orderId. Missing fields become 0 or
     * "" through optInt and optString. The SDK object receives the original strings, and it is
     * called even if parsing fails.
     */
    public void pay(String payInfo, String roleInfo){
        try {
            JSONObject role = new JSONObject(roleInfo);
            JSONObject pay = new JSONObject(payInfo);
            mPayInfo = new PayInfo(result_uid,0, pay.optInt("count"),pay.optString("goodsName"),pay.optString("extrasParams"),
                    pay.optInt("amount"),role.optString("serverID"),pay.optString("cpOrderID"),"");
            orderId = pay.optString("cpOrderID");
        }
        catch (Exception e){
            e.printStackTrace();
        }
        Log.i("SupportActivity", "支付:orderInfoJson:" + payInfo + "roleInfoJson:" + roleInfo);
        sdkWork.pay(this, payInfo, roleInfo);
    }

    public void payVerify(){
        sdkWork.payVerify(this);
    }

    public boolean shareCheckCondition(String param){
        return sdkWork.shareCheckCondition(this, param);
    }

    public boolean shareSetup(String param){
        return sdkWork.shareSetup(this, param);
    }

    public void shareShowAlert(String title, String content) {
        sdkWork.shareShowAlert(this, title, content);
    }

    public boolean shareSendPhoto(String param) {
        return sdkWork.shareSendPhoto(this, param);
    }

    public boolean shareSendWebpage(String param) {
        return sdkWork.shareSendWebpage(this, param);
    }

    public boolean shareSendVideo(String param) {
        return sdkWork.shareSendVideo(this, param);
    }

    public boolean shareSendMusic(String param) {
        return sdkWork.shareSendMusic(this, param);
    }


    public boolean ReportNotification(String param) {
        return sdkWork.ReportNotification(this, param);
    }

    /**
     * Turns the boolean into 1 or 0 for the game side.
     */
    public int isRoot(){
        return YCSDKUtilityConnector.isRoot() ? 1 : 0;
    }

    public int isInstalledPackage(String name){
        return YCSDKUtilityConnector.isInstalledPackage(this, name);
    }

    public String showmeyourmoney(){
        return YCSDKUtilityConnector.showmeyourmoney(this);
    }

    public String whoisyourdaddy(){
        return YCSDKUtilityConnector.whoisyourdaddy(this);
    }

    /**
     * 复制文字到剪切板
     * @param text
     */
    public void copyText2Clipboard(final String text) {
        // Posted to the UI thread, so the clip is set after this method returns; errors are only
        // printed.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    ClipboardManager clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clipData = ClipData.newPlainText(null, text);
                    clipboardManager.setPrimaryClip(clipData);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 从剪切板读取文字
     * @return
     */
    public String getClipboard2Text() {
        // Returns the first item's text only when the primary clip is described as plain text;
        // otherwise, or on any error, it returns "".
        String text = "";
        try {
            ClipboardManager clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            if (clipboardManager.hasPrimaryClip() && clipboardManager.getPrimaryClipDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)) {
                ClipData.Item item = clipboardManager.getPrimaryClip().getItemAt(0);
                if (item.getText() != null) {
                    text = item.getText().toString();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return text;
    }

    /**
     * Sends "GetPower,level,scale" to OnMessage on Unity's IPlugin object; for example level 45 of
     * scale 50 gives "GetPower,45,50".
     */
    private class BatteryReveiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle bundle = intent.getExtras();
			int level = bundle.getInt(BatteryManager.EXTRA_LEVEL);
			int scale = bundle.getInt(BatteryManager.EXTRA_SCALE);
			UnityPlayer.UnitySendMessage("IPlugin", "OnMessage", String.format("GetPower,%s,%s",level,scale));
		}

    }
    /**
     * Converts each battery broadcast into a whole percentage; if the extras are missing, the
     * level defaults to 0 and the scale to 100.
     */
    class BatteryReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
            int current = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
            int total = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
            // Multiplying before dividing keeps integer precision: 45*100/50 gives 90, while
            // 45/50*100 would give 0.
            battery = (current * 100) / total;
            }
        }

    }
}
