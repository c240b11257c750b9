/*
 * Robolectric tests of the full-screen promotion. Before each test, a bare Activity becomes
 * UnityPlayer.currentActivity and LoadInitialData runs. ShowPromotion then loads a campaign off
 * the main thread, and the test waits for the PromotionActivity that is started. The choice of app
 * is steered through the packages installed in the shadow package manager. With nothing installed,
 * com.sample.skyhoops is expected as an image. With it installed, com.sample.streetracer is
 * expected as a video. With all three installed, nothing is eligible.
 */
package com.veldanix.promotion;

import static com.veldanix.promotion.Android.openStarted;
import static com.veldanix.promotion.Android.waitFor;
import static com.veldanix.promotion.Unity3d.PromotionResultEnum.PROMOTION_FAILED_ALREADY_IN_PROGRESS;
import static com.veldanix.promotion.Unity3d.PromotionResultEnum.PROMOTION_FAILED_UNDEFINED_ERROR;
import static com.veldanix.promotion.Unity3d.PromotionResultEnum.PROMOTION_LOADED;
import static com.veldanix.promotion.Unity3d.PromotionResultEnum.PROMOTION_LOADED_WITH_VIDEO;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.unity3d.player.UnityPlayer;
import com.veldanix.promotion.Unity3d.Unity3dHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PromotionTest {
    /**
     * The video source registered with ShadowMediaPlayer. The shadow only prepares sources it has
     * MediaInfo for, so this must equal the video the campaign names.
     */
    private static final String VIDEO = "https://www.sample-studio.example/crosspromo/videos/street_racer.mp4";

    private Activity game;
    private final List<Integer> results = new ArrayList<>();
    private int closed;

    @Before
    public void startGame() {
        game = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = game;
        Unity3dHelper.LoadInitialData(() -> { });
    }

    /**
     * Marks each name as installed in the shadow package manager; the tests expect installed apps
     * not to be promoted.
     */
    private void install(String... packageNames) {
        for (String packageName : packageNames) {
            PackageInfo info = new PackageInfo();
            info.packageName = packageName;
            shadowOf(game.getPackageManager()).installPackage(info);
        }
    }

    /** ShowPromotion, then the promotion that it opens once loaded. */
    private PromotionActivity showPromotion() throws Exception {
        Unity3dHelper.ShowPromotion(results::add, () -> closed++);
        // The campaign loads asynchronously, so this polls until an activity start is pending.
        // peekNextStartedActivity looks without consuming it.
        waitFor(() -> shadowOf(game).peekNextStartedActivity() != null);
        return (PromotionActivity) openStarted(game);
    }

    @Test
    public void imagePromotionIsShownAndClosed() throws Exception {
        PromotionActivity promotion = showPromotion();

        // With nothing installed, exactly one PROMOTION_LOADED is expected, for skyhoops as an
        // image.
        assertEquals(List.of(PROMOTION_LOADED.GetValue()), results);
        assertEquals("com.sample.skyhoops", promotion.getIntent().getStringExtra(Promotion.EXTRA_PACKAGE_NAME));
        assertTrue(((ImageView) promotion.findViewById(R.id.banner_image)).getDrawable() instanceof BitmapDrawable);
        promotion.findViewById(R.id.closeBtn).performClick();
        assertTrue(promotion.isFinishing());
        assertEquals(1, closed);
    }

    @Test
    public void tappingTheImageOpensTheStoreAndCloses() throws Exception {
        PromotionActivity promotion = showPromotion();

        promotion.findViewById(R.id.banner_image).performClick();
        // getNextStartedActivity consumes the store intent started by the tap. Its data is the
        // market details link for com.sample.skyhoops.
        assertEquals("market://details?id=com.sample.skyhoops", shadowOf(promotion).getNextStartedActivity().getDataString());
        assertTrue(promotion.isFinishing());
        assertEquals(1, closed);
    }

    @Test
    public void videoPromotionPlaysAndATapOpensTheStore() throws Exception {
        install("com.sample.skyhoops");
        // MediaInfo(1000, 0) describes a 1000 ms video that prepares with no delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(VIDEO), new ShadowMediaPlayer.MediaInfo(1000, 0));

        PromotionActivity promotion = showPromotion();

        assertEquals(List.of(PROMOTION_LOADED_WITH_VIDEO.GetValue()), results);
        assertEquals(Promotion.PromotionType.PROMOTION_TYPE_VIDEO.GetValue(),
                promotion.getIntent().getIntExtra(Promotion.EXTRA_PROMOTION_TYPE, -1));
        // The loader's current instance is expected to hold a MediaPlayer while the video is
        // shown.
        assertNotNull(VideoLoader.getCurrentInstance().getMediaPlayer());
        promotion.findViewById(R.id.surfaceView).performClick();
        assertEquals("market://details?id=com.sample.streetracer",
                shadowOf(promotion).getNextStartedActivity().getDataString());
        assertEquals(1, closed);
    }

    @Test
    public void aShownAppIsSkippedOnceAtItsLimitAndAFailedVideoFallsBackToTheImage() throws Exception {
        // The first show uses skyhoops and is expected to leave it at its repeat limit, so the
        // second show picks streetracer. No MediaInfo is registered here, so the test expects the
        // image type for it.
        showPromotion();
        PromotionActivity second = showPromotion();

        assertEquals(List.of(PROMOTION_LOADED.GetValue(), PROMOTION_LOADED.GetValue()), results);
        assertEquals("com.sample.streetracer", second.getIntent().getStringExtra(Promotion.EXTRA_PACKAGE_NAME));
        assertEquals(Promotion.PromotionType.PROMOTION_TYPE_IMAGE.GetValue(),
                second.getIntent().getIntExtra(Promotion.EXTRA_PROMOTION_TYPE, -1));
    }

    @Test
    public void noEligibleAppFailsThenCloses() throws Exception {
        // With every app installed nothing can be promoted, so the test waits only for the close.
        // The single result must then be the undefined-error code.
        install("com.sample.skyhoops", "com.sample.streetracer", "com.sample.puzzlegarden");

        Unity3dHelper.ShowPromotion(results::add, () -> closed++);
        waitFor(() -> closed == 1);

        assertEquals(List.of(PROMOTION_FAILED_UNDEFINED_ERROR.GetValue()), results);
    }

    @Test
    public void aSecondLoadWhileOneRunsFailsAtOnce() throws Exception {
        Unity3dHelper.ShowPromotion(results::add, () -> closed++);
        // This call arrives while the first load is still running. It is expected to report
        // ALREADY_IN_PROGRESS and close at once, before the first load has reported anything.
        Unity3dHelper.ShowPromotion(results::add, () -> closed++);

        assertEquals(List.of(PROMOTION_FAILED_ALREADY_IN_PROGRESS.GetValue()), results);
        assertEquals(1, closed);
        // The first load's PROMOTION_LOADED arrives later, as the second entry.
        waitFor(() -> results.size() == 2);
        assertEquals(PROMOTION_LOADED.GetValue(), (int) results.get(1));
    }

    @Test
    public void crossPromoUrlNamesThisApp() {
        // The URL is expected to carry the package name of the running app, here the test package.
        assertEquals("http://www.promo-host.example/crosspromo/interstitiel_android.php?app=com.veldanix.promotion",
                Unity3dHelper.GetCrossPromoURL());
    }
}
