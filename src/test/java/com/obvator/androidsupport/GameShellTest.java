/*
 * Robolectric tests that drive the application, SplashActivity and SupportActivity the way the
 * game does, through launches, lifecycle steps and direct calls. A GameServer is started before
 * the tests of this class so that sign-in and push-report calls have something to answer them.
 * Results are checked through the messages sent to the game (gameMessages), through log tags
 * (logs), and through shadow records of started activities, dialogs and permission requests.
 * Answers that arrive asynchronously are polled with waitFor. Configuration is changed by editing
 * the package metadata before an activity is created.
 */
package com.obvator.androidsupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static vn.shgame.sg220.TestSupport.gameMessages;
import static vn.shgame.sg220.TestSupport.logs;
import static vn.shgame.sg220.TestSupport.waitFor;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.List;

import gameserver.GameServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/** The game shell as the game drives it: SplashActivity, SupportActivity and the soha channel. */
@RunWith(RobolectricTestRunner.class)
public class GameShellTest {
    /**
     * Prefix carried by every message sent to the game. count matches whole messages with this
     * prefix.
     */
    private static final String GAME = "IPlugin.OnMessage: ";

    @BeforeClass
    public static void startServer() throws IOException {
        GameServer.startOnce();
    }

    /**
     * Returns the package's internal metadata bundle, so values put into it change what an
     * activity reads. Edits only matter when made before the activity is built.
     */
    static Bundle metaData() {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        return shadowOf(pm).getInternalMutablePackageInfo("vn.shgame.sg220").applicationInfo.metaData;
    }

    /**
     * Takes SupportActivity through create, start and resume. GameShellDeviceTest also uses this
     * through a static import.
     */
    static SupportActivity start() {
        return Robolectric.buildActivity(SupportActivity.class).setup().get();
    }

    /**
     * Checks that the splash forwards to SupportActivity and finishes itself. SupportActivity is
     * then built from the forwarded intent, so the URI and extras carried through the splash reach
     * it.
     */
    private static SupportActivity launchFromSplash(Intent intent) {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(SupportActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        return Robolectric.buildActivity(SupportActivity.class, next).setup().get();
    }

    /**
     * Counts exact matches only, so a message with extra text after it is not counted.
     */
    private static long count(String message) {
        return gameMessages().stream().filter(m -> m.equals(GAME + message)).count();
    }

    @Test
    public void applicationCountsOnlyResumedSupportActivities() {
        SohaSupportApplication app = (SohaSupportApplication) RuntimeEnvironment.getApplication();
        assertEquals(SupportActivity.class, app.getSupportActivityClass());
        assertFalse(app.isApplicationForground());
        ActivityController<SupportActivity> shell = Robolectric.buildActivity(SupportActivity.class).setup();
        assertTrue(app.isApplicationForground());
        shell.pause();
        assertFalse(app.isApplicationForground());
        Robolectric.buildActivity(SplashActivity.class).setup();
        assertFalse(app.isApplicationForground());
    }

    @Test
    public void deepLinkReachesGameThroughSplash() {
        // A deep-link URI is stored under pullupInfo in the "SP" preferences and sent to the game
        // once as PullUp. The startup stat URL must carry cpsid=1 exactly once and end with the
        // channel parameter. Voice init is logged once.
        SupportActivity shell = launchFromSplash(new Intent(Intent.ACTION_VIEW, Uri.parse("sg220://invite?code=42")));
        assertEquals("sg220://invite?code=42", shell.getSharedPreferences("SP", 0).getString("pullupInfo", ""));
        assertEquals(1, count("PullUp,sg220://invite?code=42"));
        assertTrue(gameMessages().stream().anyMatch(m -> m.startsWith(
                "GameWorld.SendHttpLog: http://stat-host.example/stat.ashx?cmd=app_st&cpsid=1&n=vn.shgame.sg220&m=")
                && m.endsWith("&ch=soha") && m.indexOf("cpsid=") == m.lastIndexOf("cpsid=")));
        assertEquals(Collections.singletonList("init"), logs("GCloudVoiceEngine"));
    }

    @Test
    public void splashFallsBackToDataExtraAndStoresNothingWithoutEither() {
        // Without a URI, the "data" extra is used as the pull-up value. An intent with neither
        // stores nothing and sends no second PullUp, so the total stays at one.
        launchFromSplash(new Intent().putExtra("data", "from-push"));
        assertEquals(1, count("PullUp,from-push"));
        SupportActivity shell = launchFromSplash(new Intent());
        assertFalse(shell.getSharedPreferences("SP", 0).contains("pullupInfo"));
        assertEquals(1, gameMessages().stream().filter(m -> m.contains("PullUp")).count());
    }

    @Test
    public void voiceIsOffOnlyForDisableAndStatsHostComesFromMetaData() {
        // "off" does not turn voice off: init is still logged. The stats host is taken from
        // PSS-I2-HOST.
        metaData().putString("PSS-CLOUD-VOICE-ACTIVE", "off");
        metaData().putString("PSS-I2-HOST", "http://stats.local");
        start();
        assertEquals(1, logs("GCloudVoiceEngine").size());
        assertTrue(gameMessages().stream().anyMatch(m -> m.startsWith("GameWorld.SendHttpLog: http://stats.local/stat.ashx?cmd=app_st")));
        // With "disable" no further init is logged, so the count stays at one after the second
        // start.
        metaData().putString("PSS-CLOUD-VOICE-ACTIVE", "disable");
        start();
        assertEquals(1, logs("GCloudVoiceEngine").size());
    }

    @Test
    public void ucfInstanceBroughtToFrontFinishesWithoutChannel() {
        // With this login SDK name, an instance launched with FLAG_ACTIVITY_BROUGHT_TO_FRONT marks
        // mRepeatCreate, finishes at once and sends nothing to the game.
        metaData().putString("loginsdkname", "ucf");
        Intent front = new Intent(RuntimeEnvironment.getApplication(), SupportActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        ActivityController<SupportActivity> repeat = Robolectric.buildActivity(SupportActivity.class, front).setup();
        assertTrue(repeat.get().mRepeatCreate);
        assertTrue(repeat.get().isFinishing());
        repeat.pause().stop().destroy();
        assertTrue(gameMessages().isEmpty());

        SupportActivity normal = start();
        assertFalse(normal.mRepeatCreate);
        assertEquals("ucf", normal.getLoginChannel());

        // A channel class name that cannot be used makes the activity finish during setup.
        metaData().putString("channelclassname", "missing");
        ActivityController<SupportActivity> noChannel = Robolectric.buildActivity(SupportActivity.class).setup();
        assertTrue(noChannel.get().isFinishing());
        noChannel.pause().stop().destroy();
    }

    @Test
    public void signInResultsReachGame() {
        SupportActivity shell = start();
        shell.showLoginView();
        // The sign-in answer comes back asynchronously from the server, so the test polls instead
        // of asserting directly.
        waitFor("sign-in", () -> count("LoginSuccess,10001,local-token-10001") == 1);
        assertEquals("10001", shell.getUserAccount());
        assertEquals("local-token-10001", shell.m_sid);
        assertTrue(shell.hasLogout());
        assertTrue(shell.hasChangeAccount());

        // OnLoginCallBack stores its arguments in result_uid and m_result.
        shell.OnLoginCallBack("game-7", "token-ok");
        assertEquals("game-7", shell.result_uid);
        assertEquals("token-ok", shell.m_result);

        // ChangeAccount sends exactly one Logout. Together with doLogin and the cancel callback,
        // the three calls bring the sign-in count from one to four.
        shell.ChangeAccount();
        assertEquals(1, count("Logout"));
        shell.doLogin("again");
        shell.OnLoginCancelCallBack();
        waitFor("three more sign-ins", () -> count("LoginSuccess,10001,local-token-10001") == 4);
    }

    @Test
    public void paymentAnswerAndVerifyReachGame() {
        SupportActivity shell = start();
        // A verify call with no pending order answers "PayVerify,,none".
        shell.payVerify();
        shell.pay("{\"cpOrderID\":\"o-7\",\"goodsName\":\"gem\",\"amount\":5,\"count\":1,\"extrasParams\":\"pack-5\"}",
                "{\"serverID\":\"s1\"}");
        assertEquals("pack-5", shell.mPayInfo.getExtrasParams());
        // The entry at index 0 of this log tag is skipped, and the next one records the product
        // from extrasParams as unpaid.
        assertEquals(Collections.singletonList("payProduct pack-5, app code null: unpaid"), logs("SohaSDK").subList(1, 2));
        shell.payVerify();
        // The last three game messages, in order, are the first verify answer, the failed result
        // for o-7 and the second verify answer for o-7.
        assertEquals(List.of(GAME + "PayVerify,,none", GAME + "PayResult,o-7,fail", GAME + "PayVerify,o-7,fail"),
                gameMessages().subList(gameMessages().size() - 3, gameMessages().size()));
    }

    @Test
    public void backKeyAsksBeforeExit() {
        SupportActivity shell = start();
        // The back key opens a confirmation dialog instead of finishing. The positive button
        // finishes the activity once the looper is idled.
        shell.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertFalse(shell.isFinishing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shell.isFinishing());
    }

    @Test
    public void roleReportLogsCreationOnlyTheFirstTime() {
        SupportActivity shell = start();
        String role = "{\"serverID\":\"s1\",\"roleID\":\"r9\",\"roleName\":\"Hero\",\"roleLevel\":3}";
        // The flag true logs character creation before selection and mapping. The second call,
        // with false, logs only selection and mapping. subList(1, 6) skips the first entry of this
        // log tag.
        shell.submitUserInfoData(role, true);
        shell.submitUserInfoData(role, false);
        assertEquals(List.of("logCreateCharacter s1,r9,Hero,3", "logSelectCharacter s1,r9,Hero,3", "mapUserGame s1,r9,Hero,3",
                "logSelectCharacter s1,r9,Hero,3", "mapUserGame s1,r9,Hero,3"), logs("SohaSDK").subList(1, 6));
    }

    @Test
    public void statisticsCallsGoToTracking() {
        SupportActivity shell = start();
        // The tracking id equals showmeyourmoney. The channel is the string "1", while
        // getCpsChannel returns the int 1.
        assertEquals(shell.showmeyourmoney(), shell.GetReYunSDKID());
        assertEquals("1", shell.GetReYunSDKChannel());
        assertEquals(1, shell.getCpsChannel());
        shell.RegisterReYunSDK("u1");
        shell.LoginReYunSDK("u1");
        shell.PostInfoReYunRegister("r");
        shell.PostInfoReYunLogin("l");
        // Each of the four calls becomes one trackingCustomEvent, named register, login,
        // register_info and login_info in call order.
        assertEquals(List.of("trackingCustomEvent register,u1", "trackingCustomEvent login,u1",
                "trackingCustomEvent register_info,r", "trackingCustomEvent login_info,l"), logs("SohaSDK").subList(1, 5));
    }

    @Test
    public void sharesGoToTheAppThatTakesThem() throws Exception {
        SupportActivity shell = start();
        // With no activity taking ACTION_SEND for text/plain, an empty name is false. After one is
        // registered, an empty name accepts any taker, while a named package must match.
        assertFalse(shell.shareCheckCondition(""));
        ComponentName chat = new ComponentName("com.chat", "com.chat.Share");
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("text/plain");
        shadowOf(shell.getPackageManager()).addActivityIfNotPresent(chat);
        shadowOf(shell.getPackageManager()).addIntentFilterForActivity(chat, filter);
        assertTrue(shell.shareCheckCondition(""));
        assertTrue(shell.shareCheckCondition("com.chat"));
        assertFalse(shell.shareCheckCondition("com.other"));

        assertTrue(shell.shareSetup("com.chat"));
        // The started intent wraps the share. The share targets the chosen package, uses the title
        // as subject and joins text and url with a space. Input that is not JSON returns false.
        assertTrue(shell.shareSendWebpage("{\"title\":\"Join\",\"text\":\"Play with me\",\"url\":\"http://g.example\"}"));
        Intent share = shadowOf(shell).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.chat", share.getPackage());
        assertEquals("Join", share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Play with me http://g.example", share.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(shell.shareSendVideo("{\"url\":\"http://v.example\"}"));
        assertTrue(shell.shareSendMusic("{\"url\":\"http://m.example\"}"));
        assertFalse(shell.shareSendWebpage("not json"));

        shell.shareShowAlert("Shared", "Thanks");
        assertEquals("Shared", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void photoShareWaitsForStoragePermission() throws IOException {
        // Without storage permission, shareSendPhoto returns false, keeps the path in the static
        // lastSharePhotoString and requests the permission with code 2147483629.
        SupportActivity shell = start();
        File photo = new File(shell.getFilesDir(), "shot.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            out.write(new byte[]{1, 2, 3});
        }
        assertFalse(shell.shareSendPhoto(photo.getPath()));
        assertEquals(photo.getPath(), SupportActivity.lastSharePhotoString);
        assertEquals(2147483629, shadowOf(shell).getLastRequestedPermission().requestCode);
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(shell).getNextStartedActivity().getAction());

        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // A denied result starts nothing.
        shell.onRequestPermissionsResult(2147483629, storage, new int[]{PackageManager.PERMISSION_DENIED});
        assertNull(shadowOf(shell).getNextStartedActivity());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Once granted, the remembered photo is shared as a content URI under the package's
        // ".fileprovider" authority.
        shell.onRequestPermissionsResult(2147483629, storage, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent share = shadowOf(shell).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", stream.getScheme());
        assertEquals("vn.shgame.sg220.fileprovider", stream.getAuthority());
    }

    @Test
    public void pushIdReportAnswerReachesGame() {
        SupportActivity shell = start();
        // These ids are set directly, without a sign-in.
        shell.m_uid = "10001";
        shell.m_sid = "s-1";
        // Valid JSON returns true at once. The server's answer, echoing the id and tags, arrives
        // asynchronously. Input that is not JSON returns false.
        assertTrue(shell.ReportNotification("{\"vendor\":\"fcm\",\"notificationId\":\"cid-9\",\"server\":\"s1\",\"tags\":\"vip\"}"));
        waitFor("report answer", () -> gameMessages().contains(GAME + "ReportNotification,1,registered cid-9,vip"));
        assertFalse(shell.ReportNotification("not json"));
    }

    @Test
    public void webPageAndDashboardOpen() {
        SupportActivity shell = start();
        // The URL is opened with ACTION_VIEW, and advanceFeatures shows a dialog titled
        // "Dashboard".
        shell.openWebPage("https://news.example/today");
        Intent view = shadowOf(shell).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://news.example/today", view.getDataString());
        shell.advanceFeatures("s1");
        assertEquals("Dashboard", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void lifecycleAndResultsReachChannel() {
        ActivityController<SupportActivity> controller = Robolectric.buildActivity(SupportActivity.class).setup();
        SupportActivity shell = controller.get();
        // The log is cleared after setup, so only the steps below are checked.
        ShadowLog.clear();
        // The extras of the new intent reach tracking as a single trackingNotification entry.
        controller.pause().stop().restart().start().resume().newIntent(new Intent().putExtra("push", "p1"));
        shell.onActivityResult(5, 0, null);
        shell.onRequestPermissionsResult(1001, new String[0], new int[0]);
        shell.Log("hello");
        controller.pause().stop().destroy();
        // Each callback logs "<hashCode>,<step> End!", which ties the entries to this instance.
        String id = shell.hashCode() + ",";
        for (String step : new String[]{"onPause", "onStop", "onRestart", "onStart", "onResume", "onNewIntent",
                "onActivityResult", "onRequestPermissionsResult", "onDestroy"}) {
            assertTrue(step, logs("SupportActivity").contains(id + step + " End!"));
        }
        assertEquals(Collections.singletonList("trackingNotification Bundle[{push=p1}]"), logs("SohaSDK"));
        // Log forwards its text to the game as a PLog message.
        assertEquals(Collections.singletonList("GameWorld.PLog: hello"), gameMessages());
    }
}
