/*
 * Robolectric tests of the Square view, with native graphics so that drawn pixels can be read
 * back. Unity3dHelper fetches the square, shows it through the game's window manager, moves it and
 * removes it. Each test makes its own game activity, and startGame also marks the given packages
 * installed. FetchSquare loads in the background, so waitFor polls until its callback flag is set.
 * ShowSquare, SetSquareTransform and RemoveSquare are each followed by idling the main looper
 * before their effect is read.
 */
package com.veldanix.promotion;

import static com.veldanix.promotion.Android.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;

import com.unity3d.player.UnityPlayer;
import com.veldanix.promotion.Square.OnSquareLoadedCallback.SquareLoadResult;
import com.veldanix.promotion.Unity3d.Unity3dHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SquareTest {
    /**
     * The square's video source registered with ShadowMediaPlayer. The shadow prepares only
     * sources it has MediaInfo for.
     */
    private static final String VIDEO = "http://crosspromo.example/crosspromo/videos/street_racer.mp4";

    /**
     * Makes a fresh activity current for Unity3dHelper and marks each given package installed,
     * which the square is expected to skip when choosing an app.
     */
    private Activity startGame(String... installed) {
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = game;
        for (String packageName : installed) {
            PackageInfo info = new PackageInfo();
            info.packageName = packageName;
            shadowOf(game.getPackageManager()).installPackage(info);
        }
        return game;
    }

    private static Square shownSquare(Activity game) {
        ShadowWindowManagerImpl window = Shadow.extract(game.getSystemService(Context.WINDOW_SERVICE));
        // Takes the first Square among the views held by the window manager shadow. get() throws
        // NoSuchElementException if none was added.
        return (Square) window.getViews().stream().filter(view -> view instanceof Square).findFirst().get();
    }

    @Test
    public void squareIsFetchedShownMovedOpensTheStoreAndIsRemoved() throws Exception {
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = game;
        ShadowWindowManagerImpl window = Shadow.extract(game.getSystemService(Context.WINDOW_SERVICE));
        boolean[] loaded = {false};

        Unity3dHelper.FetchSquare(() -> loaded[0] = true);
        waitFor(() -> loaded[0]);
        // The first four arguments are expected to become the layout params x, y, width and
        // height, as checked below.
        Unity3dHelper.ShowSquare(40, 60, 300, 200, 0, false);
        shadowOf(Looper.getMainLooper()).idle();

        Square square = (Square) window.getViews().stream().filter(view -> view instanceof Square).findFirst().get();
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) square.getLayoutParams();
        assertEquals(View.VISIBLE, square.getVisibility());
        assertEquals(List.of(40, 60, 300, 200), List.of(params.x, params.y, params.width, params.height));
        // Draws the square into a bitmap of its 300x200 size. The centre pixel (150, 100) is
        // expected to be the green of skyhoops' image.
        Bitmap seen = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        square.draw(new Canvas(seen));
        assertEquals("sky hoops' image inside the frame", Color.rgb(46, 125, 50), seen.getPixel(150, 100));

        // Moves and resizes to 10, 20, 150, 150. The same view's layout params are read again
        // after idling.
        Unity3dHelper.SetSquareTransform(10, 20, 150, 150, 0);
        shadowOf(Looper.getMainLooper()).idle();
        params = (WindowManager.LayoutParams) square.getLayoutParams();
        assertEquals(List.of(10, 20, 150, 150), List.of(params.x, params.y, params.width, params.height));

        // A click starts the store intent for skyhoops from the game activity, and
        // getNextStartedActivity consumes it.
        square.performClick();
        assertEquals("market://details?id=com.sample.skyhoops", shadowOf(game).getNextStartedActivity().getDataString());

        Unity3dHelper.RemoveSquare();
        shadowOf(Looper.getMainLooper()).idle();
        // Removal is checked both ways: the view has left the window manager's list and has no
        // parent.
        assertFalse(window.getViews().contains(square));
        assertTrue(square.getParent() == null);
    }

    @Test
    public void videoSquarePlaysWhileShownStopsWhenHiddenAndIsReleasedWhenRemoved() throws Exception {
        // With skyhoops installed, a video square is expected. The create listener records every
        // MediaPlayer built, so the test can find the one that plays.
        Activity game = startGame("com.sample.skyhoops");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(VIDEO), new ShadowMediaPlayer.MediaInfo(1000, 0));
        List<MediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        boolean[] loaded = {false};

        Unity3dHelper.FetchSquare(() -> loaded[0] = true);
        waitFor(() -> loaded[0]);
        Unity3dHelper.ShowSquare(40, 60, 300, 200, 0, false);
        shadowOf(Looper.getMainLooper()).idle();
        // The player started by ShowSquare; get() fails the test if none is playing.
        MediaPlayer playing = players.stream().filter(MediaPlayer::isPlaying).findFirst().get();

        // Hide is called on the view directly and is expected to stop playback at once, with no
        // idle.
        shownSquare(game).Hide();
        assertFalse(playing.isPlaying());
        Unity3dHelper.RemoveSquare();
        shadowOf(Looper.getMainLooper()).idle();
        // END is the shadow's state after release(), so removal is expected to release the player.
        assertEquals(ShadowMediaPlayer.State.END, ((ShadowMediaPlayer) Shadow.extract(playing)).getState());
    }

    @Test
    public void callsFromUnitysThreadAfterARemovalAreSkipped() throws Exception {
        Activity game = startGame();
        boolean[] loaded = {false};
        Unity3dHelper.FetchSquare(() -> loaded[0] = true);
        waitFor(() -> loaded[0]);
        // No ShowSquare has run, yet FetchSquare is expected to have added the square to the
        // window already.
        Square square = shownSquare(game);

        // A plain thread plays Unity's thread: a removal, then a show, a move and a second removal
        // that all follow it.
        Thread unity = new Thread(() -> {
            Unity3dHelper.RemoveSquare();
            Unity3dHelper.ShowSquare(40, 60, 300, 200, 0, false);
            Unity3dHelper.SetSquareTransform(10, 20, 150, 150, 0);
            Unity3dHelper.RemoveSquare();
        });
        unity.start();
        // join makes sure all four calls have returned before the main looper is idled to run
        // their work.
        unity.join();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(square.getParent() == null);
    }

    @Test
    public void aSquareWhoseLoadFailedLoadsAgainEvenWithoutACallback() throws Exception {
        // With all three apps installed, the first load has nothing to show and is expected to
        // report LOAD_FAILED.
        Activity game = startGame("com.sample.skyhoops", "com.sample.streetracer", "com.sample.puzzlegarden");
        Square square = new Square(game);
        List<SquareLoadResult> results = new ArrayList<>();

        square.LoadSquare(results::add);
        waitFor(() -> !results.isEmpty());
        assertEquals(List.of(SquareLoadResult.LOAD_FAILED), results);
        // Uninstalling skyhoops makes an app eligible again. A load with a null callback is still
        // expected to complete, which the test detects as three children.
        shadowOf(game.getPackageManager()).removePackage("com.sample.skyhoops");
        square.LoadSquare(null);
        waitFor(() -> square.getChildCount() == 3);
        square.Destroy();
    }

    @Test
    public void aVideoSquareWhoseVideoCannotBeOpenedReportsAFailure() throws Exception {
        Activity game = startGame("com.sample.skyhoops");
        // MediaInfo(1000, 500) delays preparation by 500 ms, which leaves time to register an
        // error once the player exists.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(VIDEO), new ShadowMediaPlayer.MediaInfo(1000, 500));
        List<MediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        Square square = new Square(game);
        List<SquareLoadResult> results = new ArrayList<>();

        square.LoadSquare(results::add);
        waitFor(() -> !players.isEmpty());
        // Registers an IOException for the video source. The one-second idle covers the 500 ms
        // delay, after which exactly one LOAD_FAILED is expected.
        ShadowMediaPlayer.addException(DataSource.toDataSource(VIDEO), new IOException("no video"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertEquals(List.of(SquareLoadResult.LOAD_FAILED), results);
        square.Destroy();
    }

    @Test
    public void removingASquareThatWaitsForAnotherPromotionStopsItsRetries() {
        startGame();
        // A live Promotion.promotion makes the square wait for that promotion. The finally block
        // clears this static so later tests do not inherit it.
        Promotion.promotion = new Promotion(UnityPlayer.currentActivity);
        Unity3dHelper.FetchSquare(() -> { });
        Unity3dHelper.RemoveSquare();

        // A retry left running would give up after six and remove the removed square again.
        try {
            // Advances the main looper 40 seconds, long enough to run every delayed retry the
            // square could still have scheduled. The test passes if none of them throws.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(40));
        } finally {
            Promotion.promotion = null;
        }
    }
}
