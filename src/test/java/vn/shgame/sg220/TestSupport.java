package vn.shgame.sg220;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.TextView;

import com.demo.sdksoha.MainActivity;

import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.robolectric.shadows.ShadowLog;

/** What the tests share: the log the stand-ins write, and waiting for work off the main thread. */
public final class TestSupport {
    private TestSupport() {
    }

    public static List<String> logs(String tag) {
        return ShadowLog.getLogsForTag(tag).stream().map(item -> item.msg).collect(Collectors.toList());
    }

    /** What the game received through UnityPlayer.UnitySendMessage, as "object.method: message". */
    public static List<String> gameMessages() {
        return logs("UnitySendMessage");
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Waits until MainActivity shows the signed-in user's coin and has listed the game server's areas. */
    public static void waitForCoinAndServers(MainActivity activity) {
        waitFor("coin and server list", () -> !text(activity, R.id.tvUserCoin).isEmpty()
                && activity.getSupportFragmentManager().findFragmentByTag("serverPickerFragment") != null);
    }

    /** Runs the main looper until the condition holds (network answers arrive on other threads). */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
