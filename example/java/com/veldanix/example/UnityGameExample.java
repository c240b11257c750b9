/*
 * Drives the Unity bridge, Unity3dHelper, through one player's session under Robolectric: initial
 * data, the consent pop-up, a promotion, the square and the cross-promotion URL, printing each
 * result. Under Robolectric a started activity is only recorded, so open builds each requested
 * screen itself. waitFor turns the main looper until a callback has set a flag. The AtomicBoolean
 * flags are the only state the steps share, and each step waits on its flag before the next step
 * begins.
 */
package com.veldanix.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;
import com.veldanix.promotion.GDPROptInStatus;
import com.veldanix.promotion.R;
import com.veldanix.promotion.Unity3d.PromotionResultEnum;
import com.veldanix.promotion.Unity3d.Unity3dHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

/**
 * Plays the Unity game's part, on a device in France (a policy country), with Robolectric as
 * Android: run with `mvn test -Pexample`, the stand-in servers up.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "fr-rFR")
public class UnityGameExample {

    @Test
    public void playTheGame() {
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        // Plays Unity's part by publishing the game activity before any helper call is made.
        UnityPlayer.currentActivity = game;
        Unity3dHelper.errorCallback = message -> System.out.println("errorCallback: " + message);

        Unity3dHelper.LoadInitialData(() -> System.out.println("LoadInitialData: done"));
        System.out.println("isPolicyWindowEnabled: " + Unity3dHelper.isPolicyWindowEnabled());
        System.out.println("IsVeldanixGdprOptin: " + Unity3dHelper.IsVeldanixGdprOptin() + " " + GDPROptInStatus.FromValue(Unity3dHelper.IsVeldanixGdprOptin()));

        // Set by the close callback and polled by waitFor; it is reset before the second
        // promotion, so that wait needs a fresh close.
        AtomicBoolean closed = new AtomicBoolean();
        Unity3dHelper.ShowPromotion(result -> System.out.println("ShowPromotion result: " + result + " " + resultName(result)),
                () -> { System.out.println("ShowPromotion closed"); closed.set(true); });
        // open takes the intent the game activity queued and builds that activity with it.
        Activity popUp = open(game);
        System.out.println("The consent pop-up opens: " + popUp.getClass().getSimpleName() + "; the player presses its button");
        popUp.findViewById(R.id.play_button).performClick();
        // The close callback can come after posted main-thread work, so clicking alone does not
        // guarantee it has run.
        waitFor(closed::get);
        System.out.println("IsVeldanixGdprOptin: " + Unity3dHelper.IsVeldanixGdprOptin() + " " + GDPROptInStatus.FromValue(Unity3dHelper.IsVeldanixGdprOptin()));
        System.out.println("ReturnGDPRAge: " + Unity3dHelper.ReturnGDPRAge());

        closed.set(false);
        Unity3dHelper.ShowPromotion(result -> System.out.println("ShowPromotion result: " + result + " " + resultName(result)),
                () -> { System.out.println("ShowPromotion closed"); closed.set(true); });
        // Loading is asynchronous, so the test waits until an intent is queued; peek leaves the
        // intent in place for open to take.
        waitFor(() -> shadowOf(game).peekNextStartedActivity() != null);
        Activity promotion = open(game);
        System.out.println("The promotion opens: " + promotion.getClass().getSimpleName() + " for "
                + promotion.getIntent().getStringExtra("com.veldanix.EXTRA_PACKAGE_NAME") + "; the player closes it");
        promotion.findViewById(R.id.closeBtn).performClick();
        waitFor(closed::get);

        AtomicBoolean squareLoaded = new AtomicBoolean();
        Unity3dHelper.FetchSquare(() -> { System.out.println("FetchSquare: loaded"); squareLoaded.set(true); });
        waitFor(squareLoaded::get);
        Unity3dHelper.ShowSquare(40, 60, 300, 300, 0, false);
        Unity3dHelper.RemoveSquare();
        // Runs the view work posted by ShowSquare and RemoveSquare before the example reports them
        // done.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("ShowSquare and RemoveSquare: done");

        System.out.println("GetCrossPromoURL: " + Unity3dHelper.GetCrossPromoURL());
    }

    /**
     * Maps a result code back to its constant by linear search; for example, 4 gives
     * __PROMOTION_GDPR_ACCEPTED, and a code that no constant carries gives "?".
     */
    private static String resultName(int value) {
        for (PromotionResultEnum result : PromotionResultEnum.values())
            if (result.GetValue() == value)
                return result.name();
        return "?";
    }

    /** Starts the activity that the game's activity asked for, as Android would. */
    private static Activity open(Activity from) {
        // Taking the intent also removes it, so each queued request is opened once; with none
        // queued the intent is null and the next line throws.
        Intent intent = shadowOf(from).getNextStartedActivity();
        try {
            // Rebuilds the activity from the component's class name and passes the intent on, so
            // extras such as the package name read later are present.
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Lets Android's main thread run until the condition holds, for at most 20 seconds. */
    private static void waitFor(BooleanSupplier condition) {
        // Each round idles the main looper to run posted tasks, then sleeps so background threads
        // such as downloads can post theirs; the deadline is checked only while the condition is
        // still false.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new IllegalStateException("Timed out waiting for the library");
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
