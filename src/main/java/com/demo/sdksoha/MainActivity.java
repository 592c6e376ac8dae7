/*
 * A demo screen that drives the SohaSDK and SohaAds libraries. It starts a login as soon as it is
 * created, and on success it fills the user labels, fetches the coin balance, checks the vote
 * state and loads a server list. The server picker, the character picker and the payment screens
 * are swapped into one shared container, whose wrapper view llFragment is shown or hidden by hand.
 * No transaction uses the back stack, so onBackPressed removes a visible payment fragment itself.
 * The login result, the chosen area and role, the cached coin and the ad counter are fields shared
 * by the click handlers, the callbacks and relabelScreen.
 */
package com.demo.sdksoha;

import android.Manifest;
import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.demo.sdksoha.character.CharacterFragment;
import com.demo.sdksoha.model.AreaObject;
import com.demo.sdksoha.model.RolesObject;
import com.demo.sdksoha.payment.PaymentExtFragment;
import com.demo.sdksoha.payment.PaymentFragment;
import com.demo.sdksoha.server.ServerPickerFragment;
import com.demo.sdksoha.task.GetServerTask;
import com.example.sohaads.SohaAds;
import com.example.sohaads.ads.callback.AdsCallbackForGame;
import com.soha.sdk.LoginCallback;
import com.soha.sdk.LogoutCallback;
import com.soha.sdk.PayCallback;
import com.soha.sdk.SohaSDK;
import com.soha.sdk.base.BaseResponse;
import com.soha.sdk.dashboard.view.DashBoardPopup;
import com.soha.sdk.delete_account.callback.DeleteAccountCallback;
import com.soha.sdk.login.model.SohaLoginResult;
import com.soha.sdk.network.RetrofitService;
import com.soha.sdk.payment.model.SohaPayResult;
import com.soha.sdk.utils.LocaleManager;
import com.soha.sdk.utils.PrefUtils;
import com.soha.sdk.utils.SohaPopup;
import com.soha.sdk.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.angmarch.views.NiceSpinner;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import vn.shgame.sg220.R;

public class MainActivity extends AppCompatActivity {
    static final String TAG = MainActivity.class.getSimpleName();
    // UI
    private Button btnLogin, btnPayment,btnVote, btnLogout, btnTutorial, btnLevelUp, btnDelAcc, btnExtPayment;
    private Button btnNotiGame, btnShowAds, btnDashboard;
    private Button btnRotate;
    private TextView tvUserName, tvUserId, tvUserCoin, tv_check_ads, tvLevel;
    private ImageView ivUserAvatar;
    private View llFragment;
    private Button btnRequestPermission1;
    private Button btnRequestPermission2;
    private PaymentFragment paymentFragment;
    private PaymentExtFragment paymentExtFragment;
    /**
     * Set by onLogin's success callback and cleared on logout; getCoin and checkHaveVote read it,
     * and relabelScreen treats null as "not logged in" and shows placeholders.
     */
    private SohaLoginResult loginResult;
    /**
     * Null after logout, so relabelScreen shows the dots placeholder instead of a stale balance.
     */
    private String coin;
    private DialogSelectServer dialog;
    private TextView edtcustomEvent;
    private Button btnCustomEvent;
    /**
     * Set together with areaObject only in selectCharacter; btnLevelUp checks only areaObject for
     * null and relies on roles having been set in the same call.
     */
    private RolesObject roles;
    private AreaObject areaObject;
    /**
     * Count of rewarded ads completed since the last logout; raised in showAds' reward callback
     * and reset to 0 in logoutCallback.
     */
    private int coinAds = 0;
    private LogoutCallback logoutCallback;

    private NiceSpinner nsLanguage;
    /**
     * Spinner entries whose order (0 en, 1 vi, 2 zh) must match the item listener's switch and the
     * index chosen from getLanguage.
     */
    private List<String> dataset;
    /**
     * Level of the role shown at selection time; btnLevelUp reads and updates the role object
     * itself, not this field.
     */
    int level = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A window feature must be requested before setContentView, which is why this comes first,
        // ahead of the fullscreen flag and the layout.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_main);
        llFragment = findViewById(R.id.llFragment);
        tvLevel = findViewById(R.id.tv_check_level);
        btnLevelUp = findViewById(R.id.btnLevelUp);
        ivUserAvatar = findViewById(R.id.ivUserAvatar);

        tv_check_ads = findViewById(R.id.tv_check_ads);
        // Shows the counter at its start value of 0 next to the localized label.
        tv_check_ads.setText(getString(R.string.main_check_ads)+ " "+coinAds);
        tvUserName = findViewById(R.id.tvUserName);
        tvUserId = findViewById(R.id.tvUserId);
        tvUserCoin = findViewById(R.id.tvUserCoin);
        btnLogin = findViewById(R.id.btnLogin);
        btnPayment = findViewById(R.id.btnPayment);
        // Payment and logout stay hidden until the login callback succeeds.
        btnPayment.setVisibility(View.GONE);
        btnVote = findViewById(R.id.btnVote);
        btnLogout = findViewById(R.id.btnLogout);
        btnLogout.setVisibility(View.GONE);
        btnTutorial = findViewById(R.id.btn_tutorial);
        btnRequestPermission1 = findViewById(R.id.btnRequestPermission1);
        btnRequestPermission2 = findViewById(R.id.btnRequestPermission2);
        btnShowAds = findViewById(R.id.btn_showAds);
        btnNotiGame = findViewById(R.id.btn_noti_game);
        btnDashboard = findViewById(R.id.btnDashboard);
        nsLanguage = findViewById(R.id.ns_language);
        btnRotate = findViewById(R.id.btnRotate);
        edtcustomEvent = findViewById(R.id.edt_customEvent);
        btnCustomEvent = findViewById(R.id.btn_customEvent);
        btnDelAcc = findViewById(R.id.btn_del_acc);
        btnExtPayment = findViewById(R.id.btnExtPayment);

        // Does nothing until selectCharacter has set areaObject and roles, then the
        // chosen role is levelled. For example, role level 4 shows "level : 5", stores 5 back
        // into that role so the next tap sends 6, and passes every value to mapUserGame as a
        // string.
        btnLevelUp.setOnClickListener(v->{
            if (areaObject == null) {
                return;
            }
            int areaId = areaObject.getAreaId();
            int roleId = roles.getRoleId();
            String roleName = roles.getRoleName();
            int roleLevel =roles.getRoleLevel();
            int numberLevel = roleLevel+ 1;
            tvLevel.setText("level : "+numberLevel);

            roles.setRoleLevel(numberLevel);
            SohaSDK.getInstance().mapUserGame(this,areaId+"",roleId+"",roleName+"",numberLevel+"");
        });

        // Flips relative to the current orientation: anything that is not landscape, portrait
        // included, is switched to landscape.
        btnRotate.setOnClickListener(v -> {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
        });

        // Older payment flow run straight through the SDK; its result callback ignores the
        // outcome.
        findViewById(R.id.btnOldPayment).setOnClickListener(view -> SohaSDK.getInstance()
                .pay(this, new PayCallback() {
                    @Override
                    public void onPayCallback(SohaPayResult result) {

                    }
                }));

        // Login starts as soon as the screen is created; the login button only starts it again.
        onLogin();

        // Each permission button asks the SDK for one permission, with callbacks that ignore the
        // result; onRequestPermissionsResult passes the system's answer on to the SDK.
        btnRequestPermission1.setOnClickListener(view -> {
            String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
            SohaSDK.getInstance()
                    .requestPermission(permissions, new com.soha.sdk.utils.RequestPermissionCallback() {
                        @Override
                        public void onPermissionFail(int requestCode, List<String> listPermissionDeny,
                                                     List<String> listPermissionBlock) {

                        }

                        @Override
                        public void onPermissionSuccess(int requestCode, List<String> listPermissionGrant) {

                        }
                    });
        });

        btnRequestPermission2.setOnClickListener(view -> {
            String[] permissions = {Manifest.permission.RECORD_AUDIO};
            SohaSDK.getInstance()
                    .requestPermission(permissions, new com.soha.sdk.utils.RequestPermissionCallback() {
                        @Override
                        public void onPermissionFail(int requestCode, List<String> listPermissionDeny,
                                                     List<String> listPermissionBlock) {

                        }

                        @Override
                        public void onPermissionSuccess(int requestCode, List<String> listPermissionGrant) {

                        }
                    });
        });

        // On logout, clears the user, coin and ad counter and starts a new login right away.
        // If a payment screen is open, it is closed through onBackPressed, which removes only the
        // visible one.
        logoutCallback = new LogoutCallback() {
            @Override
            public void onLogout() {
                coinAds = 0;
                tv_check_ads.setText(getString(R.string.main_check_ads)+ " "+coinAds);
                loginResult = null;
                coin = null;
                onLogin();
                btnLogin.setVisibility(View.VISIBLE);
                btnPayment.setVisibility(View.GONE);
                btnLogout.setVisibility(View.GONE);
                tvUserId.setText("");
                tvUserName.setText("");
                tvUserCoin.setText("");

                if (paymentFragment != null && paymentFragment.isVisible()) {
                    onBackPressed();
                }else if(paymentExtFragment != null && paymentExtFragment.isVisible()){
                    onBackPressed();
                }
            }
        };
        // Ads are loaded up front so that showAds can play a rewarded video later.
        SohaAds.getInstance().loadAds(this);

        btnShowAds.setOnClickListener(view -> showAds());
        // "action_notification_game_push" is the extra both generateNotification methods put on
        // the tap intent. When it is absent, the flag is false.
        boolean notificationGameClick = getIntent().getBooleanExtra("action_notification_game_push", false);
        // Tells the SDK whether this launch came from a game notification and hands it
        // logoutCallback. onLogout only asks the SDK to log out, and the screen is reset in that
        // callback.
        SohaSDK.getInstance().setClickNoti(notificationGameClick).init(this, logoutCallback);

        btnLogin.setOnClickListener(v -> onLogin());

        btnPayment.setOnClickListener(v -> onPayment());

        btnExtPayment.setOnClickListener(v -> onPaymentExt());

        btnLogout.setOnClickListener(v -> onLogout());

        btnDashboard.setOnClickListener(view -> SohaSDK.getInstance().showDashboard(this));

        // Posts a local test notification whose tap reopens the app with the push extra set.
        btnNotiGame.setOnClickListener(view -> {
            String text = "click notification push log: daily_push_noiti";
            generateNotification("notification Game", text);

        });

        btnTutorial.setOnClickListener(view -> {
            SohaSDK.getInstance().trackingTutorial();
        });

        // Entries are built in the current locale; relabelScreen rebuilds them after a language
        // change.
        dataset = new LinkedList<>(Arrays.asList(getString(R.string.language_en), getString(R.string.language_vn), getString(R.string.language_zh)));
        nsLanguage.attachDataSource(dataset);
        String language = SohaSDK.getInstance().getLanguage(this);
        // Any code other than "en" or "vi" selects the third entry, zh.
        if (language.equals("en")) {
            nsLanguage.setSelectedIndex(0);
        } else if (language.equals("vi")) {
            nsLanguage.setSelectedIndex(1);
        } else {
            nsLanguage.setSelectedIndex(2);
        }
        // Each choice stores the language in the SDK and then relabels the visible texts in place
        // rather than recreating the activity.
        nsLanguage.setOnSpinnerItemSelectedListener((parent, view, position, id) -> {
            switch (position) {
                case 0:
                    SohaSDK.getInstance().setLanguage(this, "en");
                    relabelScreen();
                    break;
                case 1:
                    SohaSDK.getInstance().setLanguage(this, "vi");
                    relabelScreen();
                    break;
                case 2:
                    SohaSDK.getInstance().setLanguage(this, "zh");
                    relabelScreen();
                    break;
                default:
                    break;
            }
        });

        btnVote.setOnClickListener(view -> vote());

        // Empty text is rejected with a toast; otherwise the event is tracked and the field is
        // cleared for the next one.
        btnCustomEvent.setOnClickListener(view -> {
            String action = edtcustomEvent.getText().toString();
            if (action.isEmpty()) {
                Toast.makeText(this, "Action must not empty", Toast.LENGTH_SHORT).show();
            } else {
                SohaSDK.getInstance().trackingCustomEvent(action);
                edtcustomEvent.setText("");
            }
        });

        // On success a fresh login is started; on failure the SDK's message is only logged.
        btnDelAcc.setOnClickListener(view -> {
            SohaSDK.getInstance().deleteAccount(this, new DeleteAccountCallback() {
                @Override
                public void onSuccess() {
                    onLogin();
                }

                @Override
                public void onFail(String s) {
                    Log.i(TAG, "DeleteAccountCallback: " + s);
                }
            });
        });
    }

    /**
     * Tracks the opening before the dialog shows; the dialog's click callback hides the vote
     * button for the rest of this screen's life.
     */
    private void vote() {
        SohaSDK.getInstance().trackingOpenVote();
        new VoteDialog(this, new VoteDialog.clickVote() {
            @Override
            public void click() {
                btnVote.setVisibility(View.GONE);
            }
        }).show();
    }

    /**
     * With no connection, only a toast is shown and no ad is requested.
     */
    private void showAds() {
        if (!Utils.isOnline(this)) {
            Toast.makeText(this, getString(R.string.please_check_connect_internet), Toast.LENGTH_SHORT).show();
        } else {
            SohaAds.getInstance().showAdsRewardedVideoWithAdsId(new AdsCallbackForGame() {
                @Override
                public void onLoadSuccess() {

                }

                @Override
                public void onRewardedSuccess() {
                    // Each completed reward adds 1 to coinAds; for example, 2 becomes 3 and the
                    // label reads the localized text plus " 3".
                    Toast.makeText(MainActivity.this, MainActivity.this.getResources().getString(com.soha.sdk.R.string.reward), Toast.LENGTH_SHORT).show();
                    coinAds += 1;
                    tv_check_ads.setText(MainActivity.this.getString(R.string.main_check_ads)+" "+coinAds);
                }

                @Override
                public void onNotCompleted() {

                }

                @Override
                public void onLoadFailAllAds(String id) {
                    Toast.makeText(MainActivity.this, "Fail All ", Toast.LENGTH_SHORT).show();
                }

            }, MainActivity.this, "Test");
        }
    }

    /**
     * Redraws texts after setLanguage. Button labels come from a context re-localized by
     * LocaleManager, while the user labels use the activity's own getText. User id and name fall
     * back to dots when loginResult is null, and the coin line does the same when coin is null or
     * empty.
     */
    private void relabelScreen() {
        Context context = LocaleManager.getInstance().setLocale(this);
        Resources resources = context.getResources();
        btnLogin.setText(resources.getText(R.string.main_activity_login));
        btnPayment.setText(resources.getText(R.string.main_activity_payment));
        btnNotiGame.setText(resources.getText(R.string.main_activity_notification));
        btnLogout.setText(resources.getText(R.string.main_activity_logout));
        btnRotate.setText(resources.getText(R.string.main_activity_rotate));
        btnTutorial.setText(resources.getText(R.string.main_activity_tutorial));

        if (loginResult != null) {
            tvUserId.setText(getText(R.string.main_user_id) + " " + loginResult.getUserId());
            tvUserName.setText(getText(R.string.main_user_name) + " " + loginResult.getUsername());
        } else {
            tvUserId.setText(getText(R.string.main_user_id) + "......");
            tvUserName.setText(getText(R.string.main_user_name) + "......");
        }

        if (!TextUtils.isEmpty(coin)) {
            tvUserCoin.setText(getText(R.string.main_user_coin) + " " + coin);
        } else {
            tvUserCoin.setText(getText(R.string.main_user_coin) + "......");
        }

        // The old list is emptied and a new one attached so the language names appear in the new
        // locale. The selection is then set again from the stored language, with the same en, vi,
        // other mapping as onCreate.
        dataset.clear();
        dataset = new LinkedList<>(Arrays.asList(getString(R.string.language_en), getString(R.string.language_vn), getString(R.string.language_zh)));
        nsLanguage.attachDataSource(dataset);
        String language = SohaSDK.getInstance().getLanguage(this);
        if (language.equals("en")) {
            nsLanguage.setSelectedIndex(0);
        } else if (language.equals("vi")) {
            nsLanguage.setSelectedIndex(1);
        } else {
            nsLanguage.setSelectedIndex(2);
        }
    }

    /**
     * The notification intent carries CLEAR_TOP and SINGLE_TOP, so a tap while this activity is on
     * top arrives here instead of onCreate. The push flag is therefore read again, and a missing
     * extra resets it to false, before the intent goes to the SDK's notification tracking.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.e("SplashActivity", "SplashActivity onCreate MainActivity");
        boolean notificationGameClick = intent.getBooleanExtra("action_notification_game_push", false);
        SohaSDK.getInstance().setClickNoti(notificationGameClick);
        SohaSDK.getInstance().trackingNotification(intent);
    }

    /**
     * Wraps the base context so resources resolve in the saved language from the very first
     * inflation.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleManager.getInstance().setLocale(newBase));
    }

    /**
     * Puts one constant key and value into the saved bundle before the superclass writes its own
     * state.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
        super.onSaveInstanceState(outState);
    }

    /**
     * Starts the SDK login flow; it is called from onCreate, the login button, logoutCallback and
     * a successful account deletion.
     */
    public void onLogin() {


        SohaSDK.getInstance().login(this, new LoginCallback() {
            @Override
            public void onSuccess(SohaLoginResult sohaLoginResult) {
                // Stored first, because getCoin and checkHaveVote below read this field.
                MainActivity.this.loginResult = sohaLoginResult;
                Log.d(TAG, "onSuccess: accessToken received");
                Log.d(TAG, "onSuccess: userID: " + sohaLoginResult.getUserId());
                btnLogin.setVisibility(View.GONE);
                btnPayment.setVisibility(View.VISIBLE);
                btnLogout.setVisibility(View.VISIBLE);

                // Avatar loading is skipped for a null or empty URL, which leaves the previous
                // image in place.
                if(!TextUtils.isEmpty(sohaLoginResult.getAvatar())){
                    Glide.with(MainActivity.this).load(sohaLoginResult.getAvatar()).apply(new RequestOptions().centerCrop()).into(ivUserAvatar);
                }

                tvUserId.setText(getText(R.string.main_user_id) + " " + sohaLoginResult.getUserId());
                tvUserName.setText(getText(R.string.main_user_name) + " " + sohaLoginResult.getUsername());

                getCoin();

                getListServer();
                checkHaveVote();
                // A per-user preference keyed by the user id decides vote visibility at once; the
                // asynchronous checkHaveVote response can still change it later if the server
                // reports success.
                boolean bonusVote = PrefUtils.getBoolean(MainActivity.this, String.valueOf(sohaLoginResult.getUserId()), false);
                if (bonusVote){
                    btnVote.setVisibility(View.GONE);
                }else {
                    btnVote.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onError() {
                Log.d(TAG, "onError");
            }

            @Override
            public void onCancel() {
                // Cancelling login goes through onBackPressed, which hides llFragment and falls
                // back to default back handling unless a payment fragment is visible.
                MainActivity.this.onBackPressed();
                Log.d(TAG, "onCancel");
            }
        });
    }

    /**
     * Caches the coin string so relabelScreen can redraw it after a language change.
     */
    public void getCoin() {
        // The callback receives the coin string and shows it under the localized label.
        new GetUserCoin(loginResult, new GetUserCoin.GetCoinCallback() {
            @Override
            public void getCoinResult(String s) {
                MainActivity.this.coin = s;
                tvUserCoin.setText(getText(R.string.main_user_coin) + " " + s);
            }
        }).execute();
    }

    /**
     * Needs a connection; without one it shows a toast and no fragment. Each call puts a new
     * PaymentFragment into the container in place of whatever was there, and the field keeps it so
     * onBackPressed and logoutCallback can find and remove it.
     */
    private void onPayment() {

        if (!Utils.isOnline(this)) {
            Utils.showToast(this, getString(R.string.please_check_connect_internet));
            return;
        }

        llFragment.setVisibility(View.VISIBLE);

        paymentFragment = new PaymentFragment();
        getSupportFragmentManager().beginTransaction()
                .replace(com.soha.sdk.R.id.container, paymentFragment)
                .commit();
    }

    /**
     * Same steps as onPayment but with the external payment fragment, which is tracked in its own
     * field.
     */
    private void onPaymentExt() {

        if (!Utils.isOnline(this)) {
            Utils.showToast(this, getString(R.string.please_check_connect_internet));
            return;
        }

        llFragment.setVisibility(View.VISIBLE);

        paymentExtFragment = new PaymentExtFragment();
        getSupportFragmentManager().beginTransaction()
                .replace(com.soha.sdk.R.id.container, paymentExtFragment)
                .commit();
    }

    /**
     * Only asks the SDK to log out; this screen's state is cleared in logoutCallback.
     */
    private void onLogout() {
        SohaSDK.getInstance().logout(this);
    }

    /**
     * Fetches the area list after login and opens the server picker when it arrives.
     */
    private void getListServer() {
        GetServerTask getServerTask = new GetServerTask(new GetServerTask.OnTaskGetServerListener() {
            @Override
            public void onStartTask() {

            }

            @Override
            public void onFail(String message) {
                // Posted to the main looper so the toast can show even if the failure is reported
                // off the main thread.
                new Handler(Looper.getMainLooper()).post(() ->
                        Toast.makeText(MainActivity.this, message, Toast.LENGTH_SHORT).show());
            }

            @Override
            public void onSuccess(ArrayList<AreaObject> area) {
                openListServer(area);
            }
        });
        String API_CHARACTER = "http://demo.example/api/a/GET/mobile/CharacterDemo";
        getServerTask.execute(API_CHARACTER);
    }

    /**
     * Runs from an asynchronous result that may arrive after the activity saved its state, where a
     * plain commit throws IllegalStateException; commitAllowingStateLoss avoids that.
     */
    private void openListServer(ArrayList<AreaObject> area) {
        ServerPickerFragment fragment = new ServerPickerFragment();
        fragment.setArea(area);
        getSupportFragmentManager().beginTransaction()
                .replace(com.soha.sdk.R.id.container, fragment, "serverPickerFragment")
                .commitAllowingStateLoss();
        llFragment.setVisibility(View.VISIBLE);
    }

    /**
     * Replaces the server picker with the character list of the chosen area in the same container;
     * llFragment stays visible as openListServer left it.
     */
    public void openListRole(AreaObject area) {
        CharacterFragment fragment = new CharacterFragment();
        fragment.setRoles(area);
        getSupportFragmentManager().beginTransaction()
                .replace(com.soha.sdk.R.id.container, fragment, "characterFragment")
                .commitAllowingStateLoss();
    }

    /**
     * Last step of picking a server and role. It remembers the area and role for btnLevelUp and
     * shows the role level (a level 4 role gives the localized label plus " : 4"), then hides the
     * container.
     */
    public void selectCharacter(AreaObject areaObject, RolesObject roles) {

        level = roles.getRoleLevel();
        tvLevel.setText(getString(R.string.level)+" : "+level);

        this.areaObject = areaObject;
        this.roles = roles;
        llFragment.setVisibility(View.INVISIBLE);

    }

    /**
     * Asks the demo service, using the login access token, whether the user already voted. Only a
     * non-null body with status "success" changes anything: message "VOTED!" hides the vote button
     * and any other message shows it. A failed call or any other status leaves the button as
     * onLogin set it.
     */
    private void checkHaveVote(){
        DemoService demoService = RetrofitService.create(DemoService.class);
        demoService.checkVote(loginResult.getAccessToken()).enqueue(new Callback<BaseResponse>() {
            @Override
            public void onResponse(@NonNull Call<BaseResponse> call, @NonNull Response<BaseResponse> response) {
                BaseResponse baseResponse = response.body();
                if (baseResponse != null && baseResponse.getStatus().equals("success")){
                    if (baseResponse.getMessage().equals("VOTED!")){
                        btnVote.setVisibility(View.GONE);
                    } else {
                        btnVote.setVisibility(View.VISIBLE);
                    }
                }
            }

            @Override
            public void onFailure(@NonNull Call<BaseResponse> call, @NonNull Throwable t) {

            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Drops focus from the event field each time the screen resumes.
        edtcustomEvent.clearFocus();
    }

    /**
     * When a configuration change reaches this activity, both SDK popups lay themselves out again
     * for the new screen shape.
     */
    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        DashBoardPopup.getInstance().updatePopupRotateScreen(this);
        SohaPopup.getInstance().updatePopupRotateScreen(this);
    }

    /**
     * Hands the result to the SDK without calling super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        SohaSDK.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Targets the base activity of the topmost task with launcher action and category plus the
     * push extra, so a tap brings that task forward. The flags route the intent to onNewIntent
     * when the activity is already on top.
     */
    private void generateNotification(String title, String content) {
        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        ComponentName cn = am.getRunningTasks(1).get(0).baseActivity;
        Intent mIntent = new Intent();
        mIntent.setComponent(cn);
        mIntent.setAction(Intent.ACTION_MAIN);
        mIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        mIntent.putExtra("action_notification_game_push", true);
        mIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent and refreshes its
        // extras; FLAG_IMMUTABLE stops others from changing it.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, mIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // The package name serves as the channel id, the same one MyService uses, so both post to
        // one channel.
        String CHANNEL_ID = getPackageName();
        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.soha_ic_sohagame)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), getApplicationInfo().icon))
                .setContentTitle(title)
                .setContentText(content)
                .setAutoCancel(true)
                .setSound(soundUri)
                .setContentIntent(pendingIntent);
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Without a notification manager nothing is posted.
        if (null == notificationManager) {
            return;
        }
        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    "Soha",
                    NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
        }

        // The fixed id 0 makes each new notification replace the previous one rather than stack
        // with it.
        notificationManager.notify(0, notificationBuilder.build());
    }

    /**
     * Hides the container first in every case. It then removes a visible payment fragment,
     * checking the plain one before the external one, so one press closes one of them. Only when
     * neither is visible does default handling run; the pickers are simply hidden along with the
     * container.
     */
    @Override
    public void onBackPressed() {
        llFragment.setVisibility(View.INVISIBLE);
        if (paymentFragment != null && paymentFragment.isVisible()) {
            getSupportFragmentManager().beginTransaction()
                    .remove(paymentFragment)
                    .commit();
        } else if(paymentExtFragment != null && paymentExtFragment.isVisible()){
            getSupportFragmentManager().beginTransaction()
                    .remove(paymentExtFragment)
                    .commit();
        }else {
            super.onBackPressed();
        }
    }

}
