package com.veldanix.promotion;

import static com.veldanix.promotion.Android.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;

import com.unity3d.player.UnityPlayer;
import com.veldanix.promotion.Unity3d.Unity3dHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SquareTest {
    @Test
    public void squareIsFetchedShownMovedOpensTheStoreAndIsRemoved() throws Exception {
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = game;
        ShadowWindowManagerImpl window = Shadow.extract(game.getSystemService(Context.WINDOW_SERVICE));
        boolean[] loaded = {false};

        Unity3dHelper.FetchSquare(() -> loaded[0] = true);
        waitFor(() -> loaded[0]);
        Unity3dHelper.ShowSquare(40, 60, 300, 200, 0, false);
        shadowOf(Looper.getMainLooper()).idle();

        Square square = (Square) window.getViews().stream().filter(view -> view instanceof Square).findFirst().get();
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) square.getLayoutParams();
        assertEquals(View.VISIBLE, square.getVisibility());
        assertEquals(List.of(40, 60, 300, 200), List.of(params.x, params.y, params.width, params.height));
        Bitmap seen = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        square.draw(new Canvas(seen));
        assertEquals("sky hoops' image inside the frame", Color.rgb(46, 125, 50), seen.getPixel(150, 100));

        Unity3dHelper.SetSquareTransform(10, 20, 150, 150, 0);
        shadowOf(Looper.getMainLooper()).idle();
        params = (WindowManager.LayoutParams) square.getLayoutParams();
        assertEquals(List.of(10, 20, 150, 150), List.of(params.x, params.y, params.width, params.height));

        square.performClick();
        assertEquals("market://details?id=com.sample.skyhoops", shadowOf(game).getNextStartedActivity().getDataString());

        Unity3dHelper.RemoveSquare();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(window.getViews().contains(square));
        assertTrue(square.getParent() == null);
    }
}
