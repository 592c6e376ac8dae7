/*
 * Maps the SDKWorkBase calls onto the Soha SDK singleton and Android intents, and reports outcomes
 * to the game through sendToGame. Two fields carry state between calls: sharePackage, set by
 * shareSetup and used by the photo and link shares, and payState, set by pay and its callbacks and
 * read by payVerify. Login results are written into the activity's m_uid and m_sid, which
 * ReportNotification later sends with each notification report.
 */
package com.obvator.androidsupport;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.obvator.mobilesdk.sdk.notification.RemoteNotification;
import com.soha.sdk.LoginCallback;
import com.soha.sdk.OnPayListener;
import com.soha.sdk.SohaSDK;
import com.soha.sdk.login.model.SohaLoginResult;
import com.unity3d.player.UnityPlayer;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

import vn.shgame.sg220.R;

/**
 * The "soha" channel: sign-in, payment and tracking through the Soha game SDK, sharing through
 * Android's share intents. Results reach the game as "IPlugin.OnMessage" messages
 * "<Event>,<arg>,...".
 * Share params: shareSetup and shareCheckCondition take the package of the app to share to ("" for
 * any), shareSendPhoto an image file path, the other shares JSON {"title", "text", "url"}.
 * ReportNotification takes JSON {"vendor", "notificationId", "server", "tags"}.
 */
public class SDKWork_soha extends SDKWorkBase {
    private static final String TAG = "SDKWork_soha";

    private String sharePackage = "";
    /**
     * Moves from "none" to "pending" when pay starts, then to "success", "fail" or "maintenance"
     * when the SDK answers; nothing resets it, so payVerify repeats the last outcome.
     */
    private String payState = "none";

    private static void sendToGame(String message) {
        // Every message goes to the game object "IPlugin", method "OnMessage", as one
        // comma-separated string built from the arguments as they are.
        UnityPlayer.UnitySendMessage("IPlugin", "OnMessage", message);
    }

    @Override
    public void init(SupportActivity activity, String pullupInfo) {
        // The SDK's logout callback becomes a "Logout" message, so a sign-out started inside the
        // SDK also reaches the game.
        SohaSDK.getInstance().init(activity, () -> sendToGame("Logout"));
        // An empty or null pullupInfo sends nothing.
        if (!TextUtils.isEmpty(pullupInfo)) {
            sendToGame("PullUp," + pullupInfo);
        }
    }

    @Override
    public void onNewIntent(Activity activity, Intent intent) {
        SohaSDK.getInstance().trackingNotification(intent);
    }

    @Override
    public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        SohaSDK.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void showLoginView(SupportActivity activity) {
        SohaSDK.getInstance().login(activity, new LoginCallback() {
            @Override
            public void onSuccess(SohaLoginResult result) {
                // The user id and access token are kept on the activity before the message goes
                // out, e.g. "LoginSuccess,10001,<token>"; ReportNotification reads them later.
                activity.m_uid = result.getUserId();
                activity.m_sid = result.getAccessToken();
                sendToGame("LoginSuccess," + activity.m_uid + "," + activity.m_sid);
            }

            @Override
            public void onError() {
                sendToGame("LoginFail");
            }

            @Override
            public void onCancel() {
                sendToGame("LoginCancel");
            }
        });
    }

    @Override
    public void login(SupportActivity activity, String result) {
        // The result argument is only logged; signing in always goes through showLoginView.
        Log.i(TAG, "login " + result);
        showLoginView(activity);
    }

    @Override
    public void OnLoginCallBack(SupportActivity activity, String uid, String result) {
        // Only stores the values on the activity; nothing is sent to the SDK or the game.
        activity.result_uid = uid;
        activity.m_result = result;
    }

    // the SDK needs a signed-in user, so a cancelled game login asks again
    @Override
    public void onLoginCancelCallBack(SupportActivity activity) {
        showLoginView(activity);
    }

    @Override
    public void changeAccount(SupportActivity activity) {
        // Logs out of the SDK, then opens a fresh sign-in.
        SohaSDK.getInstance().logout(activity);
        showLoginView(activity);
    }

    @Override
    public boolean hasLogout() {
        return true;
    }

    @Override
    public boolean hasChangeAccount() {
        return true;
    }

    @Override
    public void pay(SupportActivity activity, String payInfo, String roleInfo) {
        // Set before the SDK call, so a payVerify during the payment reports "pending".
        payState = "pending";
        // A PayInfo kept on the activity wins: its extrasParams is sent as the order, and the
        // payInfo string is used only when the activity holds none.
        String orderInfo = activity.mPayInfo != null ? activity.mPayInfo.getExtrasParams() : payInfo;
        SohaSDK.getInstance().payProduct(activity, orderInfo, new OnPayListener() {
            @Override
            public void onSuccessPaymentCoin(String msg) {
                payResult(activity, "success");
            }

            @Override
            public void onFail() {
                payResult(activity, "fail");
            }

            @Override
            public void onMaintenancePayment() {
                payResult(activity, "maintenance");
            }
        });
    }

    private void payResult(SupportActivity activity, String state) {
        payState = state;
        // The game gets the activity's orderId with the state, e.g. "PayResult,<orderId>,fail";
        // payVerify later sends the same pair under "PayVerify".
        sendToGame("PayResult," + activity.orderId + "," + state);
    }

    @Override
    public void payVerify(SupportActivity activity) {
        sendToGame("PayVerify," + activity.orderId + "," + payState);
    }

    @Override
    public void submitUserInfoData(SupportActivity activity, String data, boolean isFirst) {
        try {
            // Keys are read with optString, so a missing key becomes ""; only unparsable JSON
            // stops the call, and then nothing reaches the SDK.
            JSONObject role = new JSONObject(data);
            String server = role.optString("serverID");
            String roleId = role.optString("roleID");
            String roleName = role.optString("roleName");
            String level = role.optString("roleLevel");
            SohaSDK sdk = SohaSDK.getInstance();
            // A first report logs creation before selection; every report then logs selection and
            // maps the role to the user.
            if (isFirst) {
                sdk.logCreateCharacter(activity, server, roleId, roleName, level);
            }
            sdk.logSelectCharacter(activity, server, roleId, roleName, level);
            sdk.mapUserGame(activity, server, roleId, roleName, level);
        } catch (JSONException e) {
            Log.e(TAG, "submitUserInfoData " + e);
        }
    }

    @Override
    public String GetStatisticsSDKID(SupportActivity activity) {
        return DeviceInfoUtil.getDid(activity);
    }

    @Override
    public void RegisterStatisticsSDK(String userID) {
        // Events go to the SDK as "<kind>,<value>", e.g. "register,10001".
        SohaSDK.getInstance().trackingCustomEvent("register," + userID);
    }

    @Override
    public void LoginStatisticsSDK(String userID) {
        SohaSDK.getInstance().trackingCustomEvent("login," + userID);
    }

    @Override
    public void PostInfoStatisticsLogin(String data) {
        SohaSDK.getInstance().trackingCustomEvent("login_info," + data);
    }

    @Override
    public void PostInfoStatisticsRegister(String data) {
        SohaSDK.getInstance().trackingCustomEvent("register_info," + data);
    }

    @Override
    public String getTdid(SupportActivity activity) {
        return DeviceInfoUtil.getDid(activity);
    }

    private static Intent shareIntent(String type, String packageName) {
        Intent intent = new Intent(Intent.ACTION_SEND).setType(type);
        // An empty or null package leaves the intent open to any app that handles the type.
        if (!TextUtils.isEmpty(packageName)) {
            intent.setPackage(packageName);
        }
        return intent;
    }

    private boolean startShare(SupportActivity activity, Intent intent) {
        try {
            // The chooser is started even when only one app matches; a start that throws is logged
            // and reported as false.
            activity.startActivity(Intent.createChooser(intent, null));
            return true;
        } catch (Exception e) {
            Log.e(TAG, "share " + e);
            return false;
        }
    }

    @Override
    public boolean shareCheckCondition(SupportActivity activity, String param) {
        // Uses the package passed in, not sharePackage, and asks for any activity handling a
        // plain-text send; "" checks whether any app at all can share text.
        Intent intent = shareIntent("text/plain", param);
        return !activity.getPackageManager().queryIntentActivities(intent, 0).isEmpty();
    }

    @Override
    public boolean shareSetup(SupportActivity activity, String param) {
        // Always accepts; null is stored as "" so later shares go to any app.
        sharePackage = param == null ? "" : param;
        return true;
    }

    @Override
    public void shareShowAlert(SupportActivity activity, String title, String content) {
        new AlertDialog.Builder(activity).setTitle(title).setMessage(content)
                .setPositiveButton(R.string.ok, null).show();
    }

    @Override
    public boolean shareSendPhoto(SupportActivity activity, String param) {
        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        // Without the storage permission the path is stored in
        // SupportActivity.lastSharePhotoString, a request goes out with SHARE_PHOTO_REQUEST_CODE,
        // and this call shares nothing and returns false.
        if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
            SupportActivity.lastSharePhotoString = param;
            ActivityCompat.requestPermissions(activity, new String[]{permission}, SupportActivity.SHARE_PHOTO_REQUEST_CODE);
            return false;
        }
        try {
            // The authority is the package name plus ".fileprovider" and must match a FileProvider
            // the app declares; a path it does not cover throws and ends as false.
            Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", new File(param));
            Intent intent = shareIntent("image/*", sharePackage).putExtra(Intent.EXTRA_STREAM, uri)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            return startShare(activity, intent);
        } catch (Exception e) {
            Log.e(TAG, "shareSendPhoto " + e);
            return false;
        }
    }

    private boolean shareLink(SupportActivity activity, String param) {
        try {
            JSONObject json = new JSONObject(param);
            // Text and url are joined with a space and trimmed, so {"text": "Join me", "url": "u"}
            // gives "Join me u" and a missing url leaves just "Join me".
            Intent intent = shareIntent("text/plain", sharePackage)
                    .putExtra(Intent.EXTRA_SUBJECT, json.optString("title"))
                    .putExtra(Intent.EXTRA_TEXT, (json.optString("text") + " " + json.optString("url")).trim());
            return startShare(activity, intent);
        } catch (JSONException e) {
            Log.e(TAG, "share " + e);
            return false;
        }
    }

    @Override
    public boolean shareSendWebpage(SupportActivity activity, String param) {
        // Webpage, video and music all share as plain text through shareLink; nothing but the
        // method name tells them apart.
        return shareLink(activity, param);
    }

    @Override
    public boolean shareSendVideo(SupportActivity activity, String param) {
        return shareLink(activity, param);
    }

    @Override
    public boolean shareSendMusic(SupportActivity activity, String param) {
        return shareLink(activity, param);
    }

    @Override
    public boolean ReportNotification(SupportActivity activity, String param) {
        try {
            JSONObject json = new JSONObject(param);
            // Returns true once the report is handed to RemoteNotification; its own answer arrives
            // later as "ReportNotification,<ok>,<msg>,<tags>".
            RemoteNotification.reportNotificationID(activity, activity.m_uid, activity.m_sid, json.optString("vendor"),
                    json.optString("notificationId"), json.optString("server"), json.optString("tags"),
                    (ok, msg, tags) -> sendToGame("ReportNotification," + ok + "," + msg + "," + tags));
            return true;
        } catch (JSONException e) {
            Log.e(TAG, "ReportNotification " + e);
            return false;
        }
    }

    @Override
    public void showExitView(SupportActivity activity) {
        new AlertDialog.Builder(activity).setTitle(R.string.exit_title).setMessage(R.string.exit_message)
                .setPositiveButton(R.string.ok, (dialog, which) -> exit(activity))
                .setNegativeButton(R.string.cancel, null).show();
    }

    @Override
    public void exit(SupportActivity activity) {
        activity.finish();
    }

    @Override
    public void openWebPage(SupportActivity activity, String url) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    @Override
    public void advanceFeatures(SupportActivity activity, String serverId) {
        // serverId is only logged; the dashboard opens regardless of it.
        Log.i(TAG, "advanceFeatures " + serverId);
        SohaSDK.getInstance().showDashboard(activity);
    }
}
