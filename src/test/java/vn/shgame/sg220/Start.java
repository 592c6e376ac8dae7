package vn.shgame.sg220;

import static org.robolectric.Shadows.shadowOf;
import static vn.shgame.sg220.TestSupport.gameMessages;
import static vn.shgame.sg220.TestSupport.text;
import static vn.shgame.sg220.TestSupport.waitFor;
import static vn.shgame.sg220.TestSupport.waitForCoinAndServers;

import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.demo.sdksoha.MainActivity;
import com.obvator.androidsupport.SplashActivity;
import com.obvator.androidsupport.SupportActivity;

import gameserver.GameServer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start, not a test (README: mvn -q test-compile exec:exec@start). Robolectric is the
 * Android host and the game server stand-in runs on this machine. It opens SplashActivity with a
 * deep link (the system property start.link changes it), signs in through SupportActivity and
 * prints what the game receives, then opens MainActivity and prints what its screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    public static void main(String[] args) throws Exception {
        GameServer.startOnce();
        Result result = new JUnitCore().run(Start.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(System.getProperty("start.link", "sg220://invite?code=42")));
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, link).setup().get();
        SupportActivity shell = Robolectric.buildActivity(SupportActivity.class, shadowOf(splash).getNextStartedActivity()).setup().get();
        shell.showLoginView();
        waitFor("sign-in", () -> !shell.getUserAccount().isEmpty());
        System.out.println("== The game received:");
        gameMessages().forEach(message -> System.out.println("  " + message));

        MainActivity screen = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitForCoinAndServers(screen);
        System.out.println("== MainActivity shows:");
        for (int id : new int[]{R.id.tvUserId, R.id.tvUserName, R.id.tvUserCoin, R.id.tv_check_ads, R.id.ns_language}) {
            System.out.println("  " + text(screen, id));
        }
        RecyclerView servers = screen.findViewById(R.id.reServer);
        waitFor("server rows", () -> servers.getChildCount() > 0);
        for (int i = 0; i < servers.getChildCount(); i++) {
            System.out.println("  server: " + ((TextView) servers.getChildAt(i).findViewById(butterknife.R.id.text)).getText());
        }
    }
}
