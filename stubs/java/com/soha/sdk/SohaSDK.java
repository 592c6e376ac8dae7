// Stand-in for the game SDK (sign-in, payment, tracking; the real SDK is not served).
// Sign-in answers a local test account without network (its id and name come from the system
// properties soha.userId and soha.userName), payment always answers unpaid, the product list
// comes from the game server, and tracking calls write what they track to the log.
package com.soha.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import com.soha.sdk.dashboard.view.DashBoardPopup;
import com.soha.sdk.delete_account.callback.DeleteAccountCallback;
import com.soha.sdk.login.model.SohaLoginResult;
import com.soha.sdk.network.RetrofitService;
import com.soha.sdk.payment.model.ListIap;
import com.soha.sdk.payment.model.SohaPayResult;
import com.soha.sdk.utils.PrefUtils;
import com.soha.sdk.utils.RequestPermissionCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.http.GET;

public class SohaSDK {
    public static final String PREF_LOGIN_RESULT = "PREF_LOGIN_RESULT";
    private static final String TAG = "SohaSDK";
    private static final int PERMISSION_REQUEST_CODE = 1001;
    private static final SohaSDK INSTANCE = new SohaSDK();

    private Activity activity;
    private LogoutCallback logoutCallback;
    private RequestPermissionCallback permissionCallback;
    private boolean clickNoti;

    interface ProductService {
        @GET("api/a/GET/mobile/ProductDemo")
        Call<ListIap> list();
    }

    public static SohaSDK getInstance() {
        return INSTANCE;
    }

    public SohaSDK setClickNoti(boolean clickNoti) {
        this.clickNoti = clickNoti;
        return this;
    }

    public void init(Activity activity, LogoutCallback logoutCallback) {
        this.activity = activity;
        this.logoutCallback = logoutCallback;
        Log.i(TAG, "init, opened from notification: " + clickNoti);
    }

    public void login(Activity activity, LoginCallback callback) {
        String userId = System.getProperty("soha.userId", "10001");
        SohaLoginResult result = new SohaLoginResult(userId, System.getProperty("soha.userName", "tester"), "local-token-" + userId);
        PrefUtils.putObject(PREF_LOGIN_RESULT, result);
        new Handler(Looper.getMainLooper()).post(() -> callback.onSuccess(result));
    }

    public void logout(Activity activity) {
        PrefUtils.remove(PREF_LOGIN_RESULT);
        if (logoutCallback != null) {
            logoutCallback.onLogout();
        }
    }

    public void deleteAccount(Activity activity, DeleteAccountCallback callback) {
        PrefUtils.remove(PREF_LOGIN_RESULT);
        callback.onSuccess();
    }

    public void pay(Activity activity, PayCallback callback) {
        Log.i(TAG, "pay: unpaid");
        callback.onPayCallback(new SohaPayResult(false, "unpaid"));
    }

    public void payProduct(Activity activity, String orderInfo, OnPayListener listener) {
        payProduct(activity, orderInfo, listener, null);
    }

    public void payProduct(Activity activity, String orderInfo, OnPayListener listener, String appCode) {
        Log.i(TAG, "payProduct " + orderInfo + ", app code " + appCode + ": unpaid");
        listener.onFail();
    }

    public void getListProduct(PaymentNewCallBack callback) {
        RetrofitService.create(ProductService.class).list().enqueue(new Callback<ListIap>() {
            @Override
            public void onResponse(@NonNull Call<ListIap> call, @NonNull Response<ListIap> response) {
                if (response.body() != null) {
                    callback.onSuccess(response.body());
                } else {
                    callback.onFailure();
                }
            }

            @Override
            public void onFailure(@NonNull Call<ListIap> call, @NonNull Throwable t) {
                callback.onFailure();
            }
        });
    }

    public void requestPermission(String[] permissions, RequestPermissionCallback callback) {
        permissionCallback = callback;
        ActivityCompat.requestPermissions(activity, permissions, PERMISSION_REQUEST_CODE);
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != PERMISSION_REQUEST_CODE || permissionCallback == null) {
            return;
        }
        List<String> granted = new ArrayList<>();
        List<String> denied = new ArrayList<>();
        List<String> blocked = new ArrayList<>();
        for (int i = 0; i < permissions.length; i++) {
            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                granted.add(permissions[i]);
            } else if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permissions[i])) {
                denied.add(permissions[i]);
            } else {
                blocked.add(permissions[i]);
            }
        }
        if (denied.isEmpty() && blocked.isEmpty()) {
            permissionCallback.onPermissionSuccess(requestCode, granted);
        } else {
            permissionCallback.onPermissionFail(requestCode, denied, blocked);
        }
    }

    public void showDashboard(Activity activity) {
        DashBoardPopup.getInstance().show(activity);
    }

    public void openStore() {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName())));
    }

    public String getLanguage(Context context) {
        return PrefUtils.getString(context, "language", Locale.getDefault().getLanguage());
    }

    public void setLanguage(Context context, String language) {
        PrefUtils.putString(context, "language", language);
    }

    public void logCreateCharacter(Activity activity, String areaId, String roleId, String roleName, String level) {
        Log.i(TAG, "logCreateCharacter " + areaId + "," + roleId + "," + roleName + "," + level);
    }

    public void logSelectCharacter(Activity activity, String areaId, String roleId, String roleName, String level) {
        Log.i(TAG, "logSelectCharacter " + areaId + "," + roleId + "," + roleName + "," + level);
    }

    public void mapUserGame(Activity activity, String areaId, String roleId, String roleName, String level) {
        Log.i(TAG, "mapUserGame " + areaId + "," + roleId + "," + roleName + "," + level);
    }

    public void trackingTutorial() {
        Log.i(TAG, "trackingTutorial");
    }

    public void trackingCustomEvent(String action) {
        Log.i(TAG, "trackingCustomEvent " + action);
    }

    public void trackingOpenVote() {
        Log.i(TAG, "trackingOpenVote");
    }

    public void trackingCloseVote() {
        Log.i(TAG, "trackingCloseVote");
    }

    public void trackingNotification(Intent intent) {
        Log.i(TAG, "trackingNotification " + intent.getExtras());
    }
}
