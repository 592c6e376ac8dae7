/*
 * Robolectric tests that drive MainActivity as a user would: sign-in, picking an area and role,
 * payments, offline handling, logout and account deletion, voting, language switching, SDK buttons
 * and notifications. GameServer.startOnce runs before the class; the system properties soha.userId
 * and game.server.data choose which user the next sign-in returns and which data file the server
 * answers from, and resetRun clears both after each test. Assertions read screen text and SDK log
 * lines through TestSupport, using waitFor wherever an answer comes over the network.
 */
package com.demo.sdksoha;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static vn.shgame.sg220.TestSupport.logs;
import static vn.shgame.sg220.TestSupport.text;
import static vn.shgame.sg220.TestSupport.waitFor;
import static vn.shgame.sg220.TestSupport.waitForCoinAndServers;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.demo.sdksoha.payment.PaymentExtFragment;
import com.demo.sdksoha.payment.PaymentFragment;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import gameserver.GameServer;

import org.angmarch.views.NiceSpinner;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import vn.shgame.sg220.R;

/** The SDK screen as a user drives it, with the game server stand-in running. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @BeforeClass
    public static void startServer() throws IOException {
        GameServer.startOnce();
    }

    @After
    public void resetRun() {
        // Clearing after each test keeps one test's user or broken data file from leaking into the
        // next.
        System.clearProperty("soha.userId");
        System.clearProperty("game.server.data");
    }

    private static MainActivity signedIn(ActivityController<MainActivity> controller) {
        // setup takes the activity through create, start and resume before waitForCoinAndServers
        // holds the test.
        MainActivity activity = controller.setup().get();
        waitForCoinAndServers(activity);
        return activity;
    }

    private static MainActivity signedIn() {
        return signedIn(Robolectric.buildActivity(MainActivity.class));
    }

    private static View row(MainActivity activity, int listId, int position) {
        // A one-element array lets the lambda hand the holder out, since a lambda may only capture
        // effectively final locals; the check fails until the list exists and has bound a holder
        // at that position.
        RecyclerView.ViewHolder[] holder = new RecyclerView.ViewHolder[1];
        waitFor("row " + position, () -> {
            RecyclerView list = activity.findViewById(listId);
            holder[0] = list == null ? null : list.findViewHolderForAdapterPosition(position);
            return holder[0] != null;
        });
        return holder[0].itemView;
    }

    private static void click(MainActivity activity, int id) {
        activity.findViewById(id).performClick();
    }

    private static void goOffline(Context context) {
        // A null active network makes ConnectivityManager report no connection for the rest of the
        // test.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    @Test
    public void signInShowsUserCoinServersAndChosenRoleLevel() {
        MainActivity activity = signedIn();
        assertEquals("User ID: 10001", text(activity, R.id.tvUserId));
        assertEquals("User name: tester", text(activity, R.id.tvUserName));
        assertEquals("Coin: 250", text(activity, R.id.tvUserCoin));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.llFragment).getVisibility());
        // Before any role is chosen, level-up leaves the level text empty.
        click(activity, R.id.btnLevelUp);
        assertEquals("", text(activity, R.id.tv_check_level));

        View area = row(activity, R.id.reServer, 0);
        assertEquals("S1 - Dragon", ((TextView) area.findViewById(butterknife.R.id.text)).getText().toString());
        area.performClick();
        waitFor("roles", () -> activity.getSupportFragmentManager().findFragmentByTag("characterFragment") != null);
        View mage = row(activity, R.id.reCharacter, 1);
        assertEquals("Mage", ((TextView) mage.findViewById(butterknife.R.id.text)).getText().toString());
        // Area 0 is "S1 - Dragon" and role 1 is "Mage" at level 12. Continuing after the pick
        // shows that level, hides the fragment panel, and the SDK log ends with the create and
        // select calls for server 1, role 102.
        mage.performClick();
        click(activity, R.id.btnContinue);
        assertEquals("Level : 12", text(activity, R.id.tv_check_level));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.llFragment).getVisibility());
        assertEquals(List.of("logCreateCharacter 1,102,Mage,12", "logSelectCharacter 1,102,Mage,12"),
                logs("SohaSDK").subList(logs("SohaSDK").size() - 2, logs("SohaSDK").size()));

        // Each level-up raises the chosen role's level by one and maps it again: 12 becomes 13,
        // then 14, with one mapUserGame log line each.
        click(activity, R.id.btnLevelUp);
        assertEquals("level : 13", text(activity, R.id.tv_check_level));
        click(activity, R.id.btnLevelUp);
        assertEquals("level : 14", text(activity, R.id.tv_check_level));
        assertEquals(List.of("mapUserGame 1,102,Mage,13", "mapUserGame 1,102,Mage,14"),
                logs("SohaSDK").subList(logs("SohaSDK").size() - 2, logs("SohaSDK").size()));
    }

    @Test
    public void serverListFailureShowsToast() {
        // A data file the server lacks makes the area list fail with a 500, which the toast shows;
        // the coin text stays empty.
        System.setProperty("game.server.data", "missing.json");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor("failure toast", () -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("500"));
        assertEquals("", text(activity, R.id.tvUserCoin));
    }

    @Test
    public void paymentListsAnswerUnpaidAndBackClosesThem() {
        MainActivity activity = signedIn();
        click(activity, R.id.btnPayment);
        // Waiting for row 1 makes sure the list holds at least two items before row 0 is tapped.
        row(activity, R.id.reccyclerView, 1);
        row(activity, R.id.reccyclerView, 0).performClick();
        assertTrue(logs("SohaSDK").contains("payProduct demo-order-100, app code null: unpaid"));
        activity.onBackPressed();
        // Idling the main looper runs the fragment transaction queued by the back press before its
        // result is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.llFragment).getVisibility());
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            assertFalse(fragment instanceof PaymentFragment);
        }

        click(activity, R.id.btnExtPayment);
        row(activity, R.id.reccyclerView, 0).performClick();
        // The extended payment sends app code "appdemo" instead of null, and its fragment stays on
        // top after the pay attempt.
        assertTrue(logs("SohaSDK").contains("payProduct demo-order-100, app code appdemo: unpaid"));
        assertTrue(activity.getSupportFragmentManager().getFragments().get(0) instanceof PaymentExtFragment);

        click(activity, R.id.btnOldPayment);
        assertTrue(logs("SohaSDK").contains("pay: unpaid"));
    }

    @Test
    public void offlinePaymentAdsAndVoteAskForConnection() {
        MainActivity activity = signedIn();
        click(activity, R.id.btn_showAds);
        // Even online, the ad request fails in this run and toasts "Fail All ".
        assertEquals("Fail All ", ShadowToast.getTextOfLatestToast());

        goOffline(activity);
        click(activity, R.id.btnPayment);
        assertEquals("Please check your internet connection", ShadowToast.getTextOfLatestToast());
        // Offline, payment only toasts; the first fragment is still the server picker, so no
        // payment list opened.
        assertEquals("serverPickerFragment", activity.getSupportFragmentManager().getFragments().get(0).getTag());
        // Resetting the toast record makes the next assertion prove a new toast rather than reread
        // the last one.
        ShadowToast.reset();
        click(activity, R.id.btn_showAds);
        assertEquals("Please check your internet connection", ShadowToast.getTextOfLatestToast());
        click(activity, R.id.btnVote);
        Dialog vote = ShadowDialog.getLatestDialog();
        vote.findViewById(R.id.btn_vote).performClick();
        assertEquals("No network, please try again", ShadowToast.getTextOfLatestToast());
        // Offline, a vote attempt toasts and leaves the dialog open for another try.
        assertTrue(vote.isShowing());
    }

    @Test
    public void logoutAndDeleteAccountSignInAgain() {
        MainActivity activity = signedIn();
        // Set before logout so the next sign-in returns user 10002.
        System.setProperty("soha.userId", "10002");
        click(activity, R.id.btnLogout);
        assertEquals("", text(activity, R.id.tvUserId));
        assertEquals("", text(activity, R.id.tvUserCoin));
        // Logout clears the id and coin, resets the ad reward count to 0 and shows the login
        // button again.
        assertEquals("Rewards from ads: 0", text(activity, R.id.tv_check_ads));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnLogin).getVisibility());
        // a language chosen before the next sign-in shows no one's id or coin
        activity.findViewById(R.id.ns_language).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
        assertEquals("User ID:......", text(activity, R.id.tvUserId));
        assertEquals("Coin:......", text(activity, R.id.tvUserCoin));
        waitFor("second sign-in", () -> text(activity, R.id.tvUserId).equals("User ID: 10002"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnLogout).getVisibility());

        System.setProperty("soha.userId", "10003");
        // Deleting the account also leads to a fresh sign-in, this time as 10003.
        click(activity, R.id.btn_del_acc);
        waitFor("sign-in after delete", () -> text(activity, R.id.tvUserId).equals("User ID: 10003"));
    }

    @Test
    public void voteOpensStoreAndHidesButtonOnce() {
        // User 30003 has not voted yet, so the vote button starts visible.
        System.setProperty("soha.userId", "30003");
        MainActivity activity = signedIn();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnVote).getVisibility());
        click(activity, R.id.btnVote);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Breaking the server data makes the first vote request fail; the dialog must stay open
        // after the error toast.
        System.setProperty("game.server.data", "missing.json");
        dialog.findViewById(R.id.btn_vote).performClick();
        waitFor("error answer", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Internal Server Error"));
        assertTrue(dialog.isShowing());
        System.clearProperty("game.server.data");
        dialog.findViewById(R.id.btn_vote).performClick();
        waitFor("vote answer", () -> "VOTED".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(dialog.isShowing());
        assertEquals(View.GONE, activity.findViewById(R.id.btnVote).getVisibility());
        // A successful vote closes the dialog, hides the button and starts an intent for the app
        // package's store page.
        assertEquals("market://details?id=vn.shgame.sg220", shadowOf(activity).getNextStartedActivity().getDataString());

        click(activity, R.id.btnVote);
        Dialog again = ShadowDialog.getLatestDialog();
        again.findViewById(R.id.btn_vote).performClick();
        // A second vote is refused with "You have already voted", and the later button closes the
        // dialog; both opening and closing the vote were tracked.
        waitFor("second vote answer", () -> "You have already voted".equals(ShadowToast.getTextOfLatestToast()));
        again.findViewById(R.id.btn_later).performClick();
        assertFalse(again.isShowing());
        assertTrue(logs("SohaSDK").containsAll(List.of("trackingOpenVote", "trackingCloseVote")));
    }

    @Test
    public void voteButtonHidesForUserWhoVoted() {
        // User 20002 has already voted; the button hides only once the vote check answers, so the
        // test waits for it.
        System.setProperty("soha.userId", "20002");
        MainActivity activity = signedIn();
        waitFor("vote check", () -> activity.findViewById(R.id.btnVote).getVisibility() == View.GONE);
    }

    @Test
    public void languageSpinnerRelabelsScreen() {
        MainActivity activity = signedIn();
        NiceSpinner spinner = activity.findViewById(R.id.ns_language);
        assertEquals("English", spinner.getText().toString());
        spinner.performClick();
        AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
        // Item 1 switches to Vietnamese: button labels change while the signed-in id and coin
        // stay.
        list.getListView().performItemClick(null, 1, 1);
        assertEquals("Tiếng Việt", spinner.getText().toString());
        assertEquals("Đăng nhập", text(activity, R.id.btnLogin));
        assertEquals("Đăng xuất", text(activity, R.id.btnLogout));
        assertEquals("User ID: 10001", text(activity, R.id.tvUserId));
        assertEquals("Coin: 250", text(activity, R.id.tvUserCoin));
    }

    @Test
    public void screenButtonsReachSdk() {
        MainActivity activity = signedIn();
        click(activity, R.id.btnRotate);
        // The rotate button requests landscape orientation.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());

        click(activity, R.id.btnDashboard);
        AlertDialog dashboard = ShadowAlertDialog.getLatestAlertDialog();
        // The dashboard dialog shows the user name followed by the id in parentheses.
        assertEquals("tester (10001)", shadowOf(dashboard).getMessage().toString());

        click(activity, R.id.btn_tutorial);
        click(activity, R.id.btn_customEvent);
        // An empty custom event is refused with a toast; a filled one is tracked and the field is
        // cleared.
        assertEquals("Action must not empty", ShadowToast.getTextOfLatestToast());
        ((TextView) activity.findViewById(R.id.edt_customEvent)).setText("level_10");
        click(activity, R.id.btn_customEvent);
        assertEquals("", text(activity, R.id.edt_customEvent));
        assertTrue(logs("SohaSDK").containsAll(List.of("trackingTutorial", "trackingCustomEvent level_10")));

        // Each permission button requests exactly one permission: storage for the first, audio
        // recording for the second.
        click(activity, R.id.btnRequestPermission1);
        assertEquals(Collections.singletonList(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                List.of(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
        click(activity, R.id.btnRequestPermission2);
        assertEquals(Collections.singletonList(Manifest.permission.RECORD_AUDIO),
                List.of(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
    }

    @Test
    public void gameNotificationTapReachesOnNewIntent() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        MainActivity activity = signedIn(controller);
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.baseActivity = new ComponentName(activity, MainActivity.class);
        // ActivityManager is made to report one task whose base activity is MainActivity before
        // the notification button is pressed.
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(List.of(task));
        click(activity, R.id.btn_noti_game);

        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(nm).getNotification(0);
        assertEquals("notification Game", shadowOf(notification).getContentTitle().toString());
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        // The tap's pending intent must be immutable; its saved intent is then delivered through
        // newIntent, and the last SDK log line shows the game-push extra arriving.
        assertTrue(shadowOf(notification.contentIntent).isImmutable());
        controller.newIntent(tap);
        assertTrue(logs("SohaSDK").get(logs("SohaSDK").size() - 1).contains("action_notification_game_push=true"));
    }

    @Test
    public void serviceCommandPostsNotificationOnlyWhenSet() {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        MyService service = Robolectric.buildService(MyService.class, new Intent().putExtra("style_command", 0))
                .create().startCommand(0, 1).get();
        // style_command 0 posts nothing, and onStartCommand answers START_STICKY even for a null
        // intent.
        assertEquals(android.app.Service.START_STICKY, service.onStartCommand(null, 0, 2));
        assertNull(shadowOf(nm).getNotification(0));

        Robolectric.buildService(MyService.class, new Intent().putExtra("style_command", 1)).create().startCommand(0, 3);
        Notification notification = shadowOf(nm).getNotification(0);
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        // Android 12 and later refuse a pending intent that states no mutability
        assertTrue(shadowOf(notification.contentIntent).isImmutable());
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        // With style_command 1 the service posts notification 0, whose tap opens MainActivity with
        // action_notification_game_push set to true.
        assertTrue(tap.getBooleanExtra("action_notification_game_push", false));
    }
}
