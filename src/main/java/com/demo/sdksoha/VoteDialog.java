/*
 * Shows a full-screen vote prompt that cannot be cancelled and gates every action on network
 * connectivity. The vote button sends a vote request with the stored access token; on a "success"
 * status it opens the store, closes the dialog and notifies the clickVote callback. The later
 * button and the back key record a close event with the SDK and dismiss. While offline, each of
 * these only shows a network toast, so the dialog stays open.
 */
package com.demo.sdksoha;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.soha.sdk.SohaSDK;
import com.soha.sdk.base.BaseResponse;
import com.soha.sdk.login.model.SohaLoginResult;
import com.soha.sdk.network.RetrofitService;
import com.soha.sdk.utils.PrefUtils;
import com.soha.sdk.utils.Utils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import vn.shgame.sg220.R;

public class VoteDialog extends Dialog {
  private Button btnVote, btnLater;
  /**
   * Notified only after a successful vote, once the store has been opened and the dialog
   * dismissed.
   */
  private clickVote clickVote;
  public VoteDialog(@NonNull Context context,clickVote clickVote) {
    // The translucent full-screen theme without a title bar lets the vote layout cover the whole
    // screen.
    super(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
    this.clickVote = clickVote;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // initUI must run after setContentView, because it looks up the buttons in this layout.
    setContentView(R.layout.dialog_vote);
    initUI();
    // With the key listener consuming back, these calls ensure that only the button handlers and
    // the back handler can close the dialog.
    setCancelable(false);
    setCanceledOnTouchOutside(false);
  }

  private void initUI() {
    btnVote = findViewById(R.id.btn_vote);
    btnLater = findViewById(R.id.btn_later);
    btnVote.setOnClickListener(view -> {
      if (Utils.isOnline(getContext())){
        clickVote();
      }else {
        Toast.makeText(getContext(), getContext().getString(R.string.check_network_again), Toast.LENGTH_SHORT).show();
      }
    });
    btnLater.setOnClickListener(view -> {
      if (Utils.isOnline(getContext())){
        SohaSDK.getInstance().trackingCloseVote();
        dismiss();
      }else {
        Toast.makeText(getContext(), getContext().getString(R.string.check_network_again), Toast.LENGTH_SHORT).show();
      }
    });
    // Returning true for every key consumes all key events, so back never falls through to the
    // default cancel, even when offline.
    setOnKeyListener((dialog, keyCode, event) -> {
      if (keyCode == KeyEvent.KEYCODE_BACK) {
        if (Utils.isOnline(getContext())){
          SohaSDK.getInstance().trackingCloseVote();
          dismiss();
        }else {
          Toast.makeText(getContext(), getContext().getString(R.string.check_network_again), Toast.LENGTH_SHORT).show();
        }
      }
      return true;
    });
  }

  /**
   * Sends the vote with the token of the stored login result. A "success" status opens the store,
   * closes the dialog and notifies the caller. Any other status shows the server's message, and a
   * failed request asks to check the network.
   */
  private void clickVote() {
    // Reads the login result stored under this preference key; its access token authorises the
    // vote.
    SohaLoginResult loginResult = PrefUtils.getObject("PREF_LOGIN_RESULT", SohaLoginResult.class);
    // enqueue sends the request asynchronously, so the click returns at once and the result
    // arrives in the callback below.
    RetrofitService.create(DemoService.class).vote(loginResult.getAccessToken()).enqueue(new Callback<BaseResponse>() {
      @Override
      public void onResponse(@NonNull Call<BaseResponse> call, @NonNull Response<BaseResponse> response) {
        BaseResponse res = response.body();
        // The status must equal "success" exactly; any other value, including a different letter
        // case, takes the error branch.
        if (res != null && res.getStatus().equals("success")){
            // The store opens first, then the dialog closes, and the caller is notified last.
            SohaSDK.getInstance().openStore();
            dismiss();
            clickVote.click();
            Toast.makeText(getContext(), "VOTED", Toast.LENGTH_SHORT).show();
        }else {
          // An error status has no body: its HTTP message is shown instead.
          Toast.makeText(getContext(), res != null ? res.getMessage() : response.message(), Toast.LENGTH_SHORT).show();
        }
      }

      @Override
      public void onFailure(@NonNull Call<BaseResponse> call, @NonNull Throwable t) {
        // Only transport failures reach this branch, such as no connection or a timeout; server
        // error statuses arrive in onResponse.
        Toast.makeText(getContext(), getContext().getString(R.string.check_network_again), Toast.LENGTH_SHORT).show();
      }
    });
  }

  /**
   * Implemented by the opener of the dialog to react once a vote succeeds.
   */
  public interface clickVote {
    void click();
  }
}
