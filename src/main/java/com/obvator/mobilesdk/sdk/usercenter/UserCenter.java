/*
 * Singleton that runs the user login flow. It shows a web login page through a WebSession, answers
 * the commands that page sends on the yc.mobilesdk.usercenter domain, and keeps the current
 * account and session ID in memory. init must run before getInstance returns anything, and the
 * constructor builds the appinfo payload and registers every command handler. autoLogin picks the
 * most recently active stored account and checks it through AutoLoginAPI behind a modal progress
 * dialog, falling back to the web page. Logins from either path are persisted through
 * UserCenterPersistent and reported to the IUserCenterListener.
 */
package com.obvator.mobilesdk.sdk.usercenter;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.util.Log;
import android.view.KeyEvent;

import com.obvator.mobilesdk.sdk.repoter.Repoter;
import com.obvator.mobilesdk.sdk.webview.WebCommandSender;
import com.obvator.mobilesdk.sdk.webview.WebSession;

import java.util.Dictionary;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserCenter {

    /**
     * Host-app callbacks; afterLogin fires after a successful auto-login, or after a web login
     * that carried a session ID.
     */
    public interface IUserCenterListener {
        void afterLogin(String userID, String sessionID);
        void afterLogout();
        void webSessionClosed();
    }

    /**
     * Every command handler below is registered under this domain.
     */
    private final static String USER_CENTER_WEB_COMMAND_DOMAIN = "yc.mobilesdk.usercenter";
    private WebSession _webSession;

    private int _dialogWidth, _dialogHeight;
    private Uri _uri;
    /**
     * Holds a single key, appinfo, wrapping the app ID, version, device ID, language and package
     * name. The "appinfo" command returns the whole object, and AutoLoginAPI gets only the inner
     * object as a string.
     */
    private JSONObject _appInfo = new JSONObject();
    private static UserCenter _instance;
    /**
     * Set together with _currentAccount by both login paths and cleared by logout.
     */
    private String _sessionID;
    private Account _currentAccount;

    private IUserCenterListener _listener;

    /**
     * Only the first call builds the instance; later calls are ignored, even when their arguments
     * differ.
     */
    public static void init(Uri uri, String appid, String appver, String deviceid, String language, Context appContext, int dialogWidth, int dialogHeight) throws JSONException{
        if (_instance == null) {
            _instance = new UserCenter(uri, appid, appver, deviceid, language, appContext, dialogWidth, dialogHeight);
        }
    }

    /**
     * Returns null until init has run.
     */
    public static UserCenter getInstance() {
        return _instance;

    }

    private UserCenter(Uri uri, String appid, String appver, String deviceid, String language, Context context, int dialogWidth, int dialogHeight) throws JSONException {
        // The inner object is attached first and filled afterwards, which relies on put keeping
        // the same object reference.
        JSONObject appInfo = new JSONObject();
        _appInfo.put("appinfo", appInfo);
        appInfo.put("appid", appid);
        appInfo.put("appver", appver);
        appInfo.put("deviceid", deviceid);
        appInfo.put("lang", language);
        appInfo.put("packagename", context.getPackageName());
        _uri = uri;
        _dialogWidth = dialogWidth;
        _dialogHeight = dialogHeight;
        _webSession = new WebSession();

        // Handlers are registered at construction, so they exist before any page can send a
        // command.
        registCommand();
    }

    public void setListener(IUserCenterListener listener) {
        _listener = listener;
    }

    /**
     * Opens the URI given to init in a dialog sized with init's width and height.
     */
    public void showLoginWebView(Activity activity) {
        _webSession.showDialog(activity, _dialogWidth, _dialogHeight, _uri, false);
    }
    /**
     * Non-null only while an auto-login request is pending, and doubles as the busy flag checked
     * at the start of autoLogin.
     */
    ProgressDialog _progressDialog;
    /**
     * Order of checks: an auto-login already pending, a web page already showing, auto-login
     * disabled, no stored account. The first two return silently, and the last two open the login
     * page instead.
     */
    public void autoLogin(final Activity activity) {
        if (_progressDialog != null && _progressDialog.isShowing()) {
            return;
        }
        Log.d("WEB", "AutoLoginBusy");
        // Avoids stacking a second web view on top of one that is already visible.
        if (WebSession.getIsShwoingWebPage()) {
            return;
        }
        // The flag defaults to false, so a fresh install always goes to the login page.
        if (!UserCenterPersistent.getIsEnableAutoLogin(activity.getApplicationContext())) {
            showLoginWebView(activity);
            return;
        }
        // Never null; an empty list leaves targetAccount null and leads to the login page.
        List<Account> accountList = loadAccounts(activity.getApplicationContext());
        Account targetAccount = null;
        // pick the most recently active account
        for (Account account: accountList) {
            if (targetAccount == null) {
                targetAccount = account;
                continue;
            }
            // The comparison is strict, so ties keep the earlier entry; for dates 100, 300, 300
            // the first 300 entry wins.
            if (targetAccount.getActiveDate() < account.getActiveDate()) {
                targetAccount = account;
            }
        }
        if (null == targetAccount) {
            showLoginWebView(activity);
            return;
        }
        // Only the inner appinfo object is sent, not the wrapper that the "appinfo" command
        // returns.
        AutoLoginAPI autoLoginAPI = new AutoLoginAPI(targetAccount, _appInfo.optJSONObject("appinfo").toString());
        autoLoginAPI.setListener(new AutoLoginAPI.IAutoLoginListener() {
            @Override
            public void AfterLogin(Account account, String userid, String sessionid, String redirectURL, boolean ispage, int code, String errorMsg) {
                _progressDialog.dismiss();
                _progressDialog = null;
                Log.d("WEB", "AutoLoginFinish");
                // Success needs both code 0 and the server echoing the same user ID that was sent.
                if (code == 0 && account.getUserID().equals(userid)) {
                    // Rebuilt so its active date becomes now, making it the first choice on the
                    // next autoLogin.
                    Account newAccount = new Account(account.getUserID(), account.getToken(), account.getLoginName());
                    _currentAccount = newAccount;
                    _sessionID = sessionid;
                    // Moves this account to the front of the stored list, replacing any older
                    // entry with the same user ID.
                    setAccount(activity.getApplicationContext(), newAccount);
                    UserCenterPersistent.saveIsEnableAutoLogin(activity.getApplicationContext(), true);
                    if (_listener != null) {
                        _listener.afterLogin(userid, sessionid);
                    }
                }
                else {
                    // On failure, a server-supplied redirect is shown either as a full page or as
                    // a dialog, depending on ispage; with no redirect, the default login page
                    // opens.
                    if (redirectURL != null) {
                        Uri localURI = Uri.parse(redirectURL);
                        if (ispage) {
                            _webSession.show(activity, localURI, 3);
                        }
                        else {
                            _webSession.showDialog(activity, _dialogWidth, _dialogHeight, localURI, false);
                        }
                    }
                    else {
                        showLoginWebView(activity);
                    }
                }
            }
        });
        autoLoginAPI.asyncExcute();
        _progressDialog = new ProgressDialog(activity);
        _progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Returns true, consuming the event, for every key except Back; Back falls through
                // to the dialog's default handling.
                return keyCode != KeyEvent.KEYCODE_BACK;
            }
        });
        _progressDialog.setCanceledOnTouchOutside(false);
        _progressDialog.setMessage("登录中...");
        _progressDialog.show();
    }

    /**
     * Clears only in-memory state and the auto-login flag; stored accounts stay, so the next
     * autoLogin shows the login page.
     */
    public void logout(Context context) {
        _currentAccount = null;
        _sessionID = null;
        UserCenterPersistent.saveIsEnableAutoLogin(context, false);
    }

    /**
     * Deduplicates by user ID and puts the given account first; for example, stored [A, B] plus a
     * login of B becomes [B, A].
     */
    private void setAccount(Context context, Account account) {
        LinkedList<Account> accounts = UserCenterPersistent.loadAccounts(context);
        for (Account acc:accounts) {
            if (acc.getUserID().equals(account.getUserID())) {
                // The loop breaks right after removing, so the for-each iterator is not advanced
                // past the change.
                accounts.remove(acc);
                break;
            }
        }
        accounts.add(0, account);
        UserCenterPersistent.saveAccounts(context, accounts);
    }

    /**
     * Gives callers an empty list rather than null.
     */
    private LinkedList<Account> loadAccounts(Context context) {
        LinkedList<Account> accounts = UserCenterPersistent.loadAccounts(context);
        return accounts == null ? new LinkedList<Account>() : accounts;
    }

    /**
     * Rewrites the stored list even when no account matches the user ID.
     */
    private void removeAccount(Context context, String userID) {
        LinkedList<Account> accounts = UserCenterPersistent.loadAccounts(context);
        for (Account ac:accounts) {
            if (ac.getUserID().equals(userID)) {
                accounts.remove(ac);
                break;
            }
        }
        UserCenterPersistent.saveAccounts(context, accounts);
    }

    /**
     * Registers six page commands and the session listener. Replies pair 6240 with "success",
     * 268399 with "JSON parse failed" and 923752 with "Invalid Arugment".
     */
    private void registCommand() {
        _webSession.regisetCommandListener(
                USER_CENTER_WEB_COMMAND_DOMAIN,
                "appinfo",
                new WebSession.IWebCommandListener() {
                    @Override
                    public void handleCommand(WebCommandSender sender, String domain, String command, Dictionary<String, String> param) {
                        // Sends the outer object, so the page receives the fields nested under
                        // appinfo.
                        sender.onWebCommandResponse(6240, "success", _appInfo);
                    }
                });

        _webSession.regisetCommandListener(
                USER_CENTER_WEB_COMMAND_DOMAIN,
                "currentaccount",
                new WebSession.IWebCommandListener() {
                    @Override
                    public void handleCommand(WebCommandSender sender, String domain, String command, Dictionary<String, String> param) {
                        // With no one logged in, the reply is still success, with a null payload;
                        // otherwise the payload is {account: {uid, token, sid}}.
                        if (null!=_currentAccount) {
                            try {
                                JSONObject response = new JSONObject();
                                JSONObject obj = new JSONObject();
                                obj.put("uid", _currentAccount.getUserID());
                                obj.put("token", _currentAccount.getToken());
                                obj.put("sid", _sessionID);
                                response.put("account", obj);
                                sender.onWebCommandResponse(6240, "success", response);
                            } catch (JSONException e) {
                                e.printStackTrace();
                                sender.onWebCommandResponse(268399, "JSON parse failed", null);
                                Repoter.ReportJSONException(96, 6144, null, e);
                            }
                        }
                        else {
                            sender.onWebCommandResponse(6240, "success", null);
                        }
                    }
                });

        _webSession.regisetCommandListener(
                USER_CENTER_WEB_COMMAND_DOMAIN,
                "getallaccounts",
                new WebSession.IWebCommandListener() {
                    @Override
                    public void handleCommand(WebCommandSender sender, String domain, String command, Dictionary<String, String> param) {
                        LinkedList<Account> accounts = loadAccounts(sender.getContext());
                        JSONObject returnObj = new JSONObject();
                        // Reads stored accounts through the context of the web view that sent the
                        // command.
                        LinkedList<Account> accountList = loadAccounts(sender.getContext());
                        try {
                            JSONArray arr = new JSONArray();
                            for (Account acc:accountList) {
                                // Each entry includes activedate and loginname as well as uid and
                                // token.
                                arr.put(acc.getJSONObj());
                            }
                            returnObj.put("accounts", arr);
                            sender.onWebCommandResponse(6240, "success", returnObj);
                        } catch (JSONException e) {
                            sender.onWebCommandResponse(268399, "JSON parse failed", null);
                            Repoter.ReportJSONException(96, 6144, null, e);
                        }
                    }
                });

        _webSession.regisetCommandListener(
                USER_CENTER_WEB_COMMAND_DOMAIN,
                "login",
                new WebSession.IWebCommandListener() {
                    @Override
                    public void handleCommand(WebCommandSender sender, String domain, String command, Dictionary<String, String> param) {
                        // Auto-login is disabled only by the exact string "false". A missing
                        // value, or "False" (equals is case-sensitive), enables it.
                        String autoLoginStr = param.get("autologin");
                        if (null!=autoLoginStr) {
                            if ("false".equals(autoLoginStr)) {
                                UserCenterPersistent.saveIsEnableAutoLogin(sender.getContext(), false);
                            }
                            else { // in case of unknown value, say yes
                                UserCenterPersistent.saveIsEnableAutoLogin(sender.getContext(), true);
                            }
                        }
                        else { // in case of non-exited, say yes
                            UserCenterPersistent.saveIsEnableAutoLogin(sender.getContext(), true);
                        }
                        String userId = param.get("uid");
                        String token = param.get("token");
                        String loginName = param.get("loginname");
                        String sessionId = param.get("sid");
                        // uid, token and loginname are required, while sid is optional.
                        if (userId == null || token == null || loginName == null) {
                            sender.onWebCommandResponse(923752, "Invalid Arugment", null);
                            Repoter.RepoterError(923752, "Invalid Arugment", null);
                        } else {
                            // A new Account stamps the active date as now, so this login becomes
                            // the auto-login choice.
                            Account newAccount = new Account(param.get("uid"), param.get("token"), param.get("loginname"));
                            setAccount(sender.getContext(), newAccount);
                            // The account is saved and success is sent even without sid; only with
                            // sid does it become current and trigger afterLogin.
                            sender.onWebCommandResponse(6240, "success", null);
                            if (null!=sessionId) {
                                _currentAccount = newAccount;
                                _sessionID = sessionId;
                                if (null!=_listener) {
                                    _listener.afterLogin(newAccount.getUserID(), param.get("sid"));
                                }
                            }
                        }
                    }
                });

        _webSession.regisetCommandListener(
                USER_CENTER_WEB_COMMAND_DOMAIN,
                "removeaccount",
                new WebSession.IWebCommandListener() {
                    @Override
                    public void handleCommand(WebCommandSender sender, String domain, String command, Dictionary<String, String> param) {
                        String userId = param.get("uid");
                        if (userId != null) {
                            // Removes the account from storage only; a matching _currentAccount
                            // stays logged in.
                            removeAccount(sender.getContext(), userId);
                            sender.onWebCommandResponse(6240, "success", null);
                        } else {
                            sender.onWebCommandResponse(923752, "Invalid Arugment", null);
                        }
                    }
                });

        _webSession.regisetCommandListener(
                USER_CENTER_WEB_COMMAND_DOMAIN,
                "logout",
                new WebSession.IWebCommandListener() {
                    @Override
                    public void handleCommand(WebCommandSender sender, String domain, String command, Dictionary<String, String> param) {
                        // Same effect as the public logout, followed by the afterLogout callback.
                        logout(sender.getContext());
                        if (null!=_listener) {
                            _listener.afterLogout();
                        }
                        sender.onWebCommandResponse(6240, "success", null);
                    }
                });

        _webSession.setWebSessionListener(new WebSession.IWebSessionListener() {
            @Override
            public void onWebPlageLoadFailed(WebCommandSender sender, int code, String description, String failingURL) {
                // Any page load failure is replaced by a page bundled in the app's assets.
                sender.redirectUri(Uri.parse("file:///android_asset/yc_usecenter_webpage_laod_failed.html"));
            }

            @Override
            public void onWebSessionClosed() {
                if (null!=_listener) {
                    _listener.webSessionClosed();
                }
            }
        });
    }
}
