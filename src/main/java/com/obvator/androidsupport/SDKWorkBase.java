/*
 * Defines the contract a channel implements: abstract methods for login, account switching,
 * payment, role reporting, statistics, sharing, notifications, exit and web pages, plus Activity
 * lifecycle hooks with empty default bodies. A subclass overrides only the hooks it needs;
 * SDKWork_soha overrides onNewIntent and onRequestPermissionsResult.
 */
package com.obvator.androidsupport;

import android.app.Activity;
import android.content.Intent;

/**
 * One login/payment channel. SupportActivity creates SDKWork_ + the "channelclassname" meta-data
 * by reflection, so each subclass needs a public no-argument constructor. Lifecycle calls do
 * nothing unless a channel needs them.
 */
public abstract class SDKWorkBase {

    /**
     * pullupInfo is passed through from the launch; SDKWork_soha forwards it to the game only when
     * it is non-empty.
     */
    public abstract void init(SupportActivity activity, String pullupInfo);

    public void onStart(Activity activity) {}

    public void onDestroy(Activity activity) {}

    public void onPause(Activity activity) {}

    public void onResume(Activity activity) {}

    public void onRestart(Activity activity) {}

    public void onStop(Activity activity) {}

    public void onNewIntent(Activity activity, Intent intent) {}

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {}

    public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {}

    /**
     * In SDKWork_soha, login, onLoginCancelCallBack and changeAccount all end by calling
     * showLoginView, which starts the actual sign-in.
     */
    public abstract void showLoginView(SupportActivity activity);

    public abstract void login(SupportActivity activity, String result);

    public abstract void OnLoginCallBack(SupportActivity activity, String uid, String result);

    public abstract void onLoginCancelCallBack(SupportActivity activity);

    public abstract void changeAccount(SupportActivity activity);

    /**
     * Both flags are answered by the channel itself; SDKWork_soha answers true to each.
     */
    public abstract boolean hasLogout();

    public abstract boolean hasChangeAccount();

    public abstract void pay(SupportActivity activity, String payInfo, String roleInfo);

    /**
     * payVerify receives no order data, so an implementation must keep the last payment's outcome
     * itself or read it from the activity, as SDKWork_soha does with payState and orderId.
     */
    public abstract void payVerify(SupportActivity activity);

    public abstract void submitUserInfoData(SupportActivity activity, String data, boolean isFirst);

    public abstract String GetStatisticsSDKID(SupportActivity activity);

    public abstract void RegisterStatisticsSDK(String userID);

    public abstract void LoginStatisticsSDK(String userID);

    public abstract void PostInfoStatisticsLogin(String data);

    public abstract void PostInfoStatisticsRegister(String data);

    public abstract String getTdid(SupportActivity activity);

    /**
     * In SDKWork_soha these booleans report whether the share started; false covers unparsable
     * input, a missing permission or a failed start.
     */
    public abstract boolean shareCheckCondition(SupportActivity activity, String param);

    public abstract boolean shareSetup(SupportActivity activity, String param);

    public abstract void shareShowAlert(SupportActivity activity, String title, String content);

    public abstract boolean shareSendPhoto(SupportActivity activity, String param);

    public abstract boolean shareSendWebpage(SupportActivity activity, String param);

    public abstract boolean shareSendVideo(SupportActivity activity, String param);

    public abstract boolean shareSendMusic(SupportActivity activity, String param);

    public abstract boolean ReportNotification(SupportActivity activity, String param);

    public abstract void showExitView(SupportActivity activity);

    public abstract void exit(SupportActivity activity);

    public abstract void openWebPage(SupportActivity activity, String url);

    public abstract void advanceFeatures(SupportActivity activity, String serverId);
}
