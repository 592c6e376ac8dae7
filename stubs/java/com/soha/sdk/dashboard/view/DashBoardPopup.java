// Stand-in for the game SDK's dashboard popup (the real SDK is not served): a plain dialog with
// the signed-in account.
package com.soha.sdk.dashboard.view;

import android.app.Activity;
import android.app.AlertDialog;

import com.soha.sdk.R;
import com.soha.sdk.SohaSDK;
import com.soha.sdk.login.model.SohaLoginResult;
import com.soha.sdk.utils.PrefUtils;

public class DashBoardPopup {
    private static final DashBoardPopup INSTANCE = new DashBoardPopup();
    private AlertDialog dialog;

    public static DashBoardPopup getInstance() {
        return INSTANCE;
    }

    public void show(Activity activity) {
        SohaLoginResult login = PrefUtils.getObject(SohaSDK.PREF_LOGIN_RESULT, SohaLoginResult.class);
        dialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.soha_dashboard)
                .setMessage(login == null ? "-" : login.getUsername() + " (" + login.getUserId() + ")")
                .show();
    }

    public void updatePopupRotateScreen(Activity activity) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            show(activity);
        }
    }
}
