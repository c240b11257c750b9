/*
 * Robolectric tests of the consent flow. Each test builds a bare Activity as the game, points
 * UnityPlayer.currentActivity at it and runs Unity3dHelper.LoadInitialData. It then checks the
 * opt-in status, the policy JSON stored in the ".promotion" shared preferences, or the pop-up that
 * ShowPromotion opens. Tests with the fr-rFR qualifier run with France as the locale's country and
 * expect the policy window and a first-launch status; the others use the default locale and expect
 * neither. Every pop-up test calls LoadInitialData before ShowPromotion.
 */
package com.veldanix.promotion;

import static com.veldanix.promotion.Android.openStarted;
import static com.veldanix.promotion.Unity3d.PromotionResultEnum.__PROMOTION_GDPR_ACCEPTED;
import static com.veldanix.promotion.Unity3d.PromotionResultEnum.__PROMOTION_GDPR_REFUSED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Switch;
import android.widget.TextView;

import com.google.gson.Gson;
import com.unity3d.player.UnityPlayer;
import com.veldanix.promotion.Dto.PopUpSettingsDto;
import com.veldanix.promotion.Unity3d.Unity3dHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ConsentTest {
    /**
     * The game activity of the current test, replaced before each test by startGame.
     */
    private Activity game;
    /**
     * Result codes from ShowPromotion's first callback, in arrival order; JUnit 4 builds a new
     * test instance per method, so each test starts with an empty list.
     */
    private final List<Integer> results = new ArrayList<>();
    /**
     * How many times ShowPromotion's close callback ran; one answer is expected to close exactly
     * once.
     */
    private int closed;

    /**
     * Runs before each test. errorCallback is a static that
     * aFailureReachesErrorCallbackAndIsRethrown sets, so it is cleared here to keep it from
     * reaching later tests.
     */
    @Before
    public void startGame() {
        game = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = game;
        Unity3dHelper.errorCallback = null;
    }

    /**
     * Reads the policy JSON from the preferences file named after the package plus ".promotion".
     * It gives null while nothing is stored, which the unreachable-server test relies on.
     */
    private String storedPolicy() {
        return game.getSharedPreferences(game.getPackageName() + ".promotion", Context.MODE_PRIVATE)
                .getString(GdprHelper.SHARED_PREFS_Policies_Json, null);
    }

    /** ShowPromotion on a first launch in a policy country: the pop-up that it opens. */
    private PopUpActivity showPromotionPopUp() throws Exception {
        Unity3dHelper.ShowPromotion(results::add, () -> closed++);
        // The cast fails the test with ClassCastException if the activity started is not a
        // PopUpActivity.
        return (PopUpActivity) openStarted(game);
    }

    /**
     * Finds the switch inside the index-th child of toggles_layout, so index 0 is the policy's
     * first toggle. An index past the last child makes getChildAt return null, and the chained
     * call then throws NullPointerException.
     */
    private Switch toggle(PopUpActivity popUp, int index) {
        return ((ViewGroup) popUp.findViewById(R.id.toggles_layout)).getChildAt(index).findViewById(R.id.switch_element);
    }

    @Test
    @Config(qualifiers = "fr-rFR")
    public void policyCountryLoadsThePolicyFromTheServerAndKeepsIt() {
        // A one-element array lets the lambda set the flag, since a local captured by a lambda
        // must be effectively final.
        boolean[] loaded = {false};
        Unity3dHelper.LoadInitialData(() -> loaded[0] = true);

        // The flag is checked with no wait or looper idle, so the callback is expected to have run
        // by the time LoadInitialData returns.
        assertTrue(loaded[0]);
        assertTrue(Unity3dHelper.isPolicyWindowEnabled());
        assertEquals(GDPROptInStatus.GDPR_FIRST_LAUNCH.GetValue(), Unity3dHelper.IsVeldanixGdprOptin());
        assertTrue(storedPolicy().contains("marketing and ads"));
    }

    @Test
    @Config(qualifiers = "fr-rFR")
    public void aPolicyServerThatDoesNotAnswerGivesTheDefaultUntilALaterLaunchReachesIt() {
        // An executor that drops every task keeps any AsyncTask from running, so the policy
        // request never completes. The window is still expected to be enabled, but nothing is
        // stored.
        ShadowPausedAsyncTask.overrideExecutor(request -> { });
        Unity3dHelper.LoadInitialData(() -> { });

        assertTrue(Unity3dHelper.isPolicyWindowEnabled());
        assertNull(storedPolicy());
        // reset restores the normal AsyncTask executor, so the second launch can fetch the policy
        // and store it.
        ShadowPausedAsyncTask.reset();
        Unity3dHelper.LoadInitialData(() -> { });
        assertTrue(storedPolicy().contains("marketing and ads"));
    }

    @Test
    public void otherCountryGetsNoPopUpAndCountsAsAccepted() {
        Unity3dHelper.LoadInitialData(() -> { });

        assertFalse(Unity3dHelper.isPolicyWindowEnabled());
        assertEquals(GDPROptInStatus.GDPR_ACCEPTED.GetValue(), Unity3dHelper.IsVeldanixGdprOptin());
    }

    @Test
    @Config(qualifiers = "fr-rFR")
    public void acceptingThePopUpReportsAcceptedThenClosedAndStoresTheAnswer() throws Exception {
        Unity3dHelper.LoadInitialData(() -> { });
        PopUpActivity popUp = showPromotionPopUp();

        assertEquals("EULA | Terms of use | Privacy Policy", ((TextView) popUp.findViewById(R.id.gdpr_links)).getText().toString());
        // performClick runs the button's listener synchronously, so the assertions below see its
        // effects without idling a looper.
        popUp.findViewById(R.id.play_button).performClick();

        // Exactly one code, GDPR accepted, and one close: nothing else may be reported before or
        // after.
        assertEquals(List.of(__PROMOTION_GDPR_ACCEPTED.GetValue()), results);
        assertEquals(1, closed);
        assertTrue(popUp.isFinishing());
        assertEquals(GDPROptInStatus.GDPR_ACCEPTED.GetValue(), Unity3dHelper.IsVeldanixGdprOptin());
        assertEquals(18, Unity3dHelper.ReturnGDPRAge());
    }

    @Test
    @Config(qualifiers = "fr-rFR")
    public void switchingOffAnyToggleRefuses() throws Exception {
        Unity3dHelper.LoadInitialData(() -> { });
        PopUpActivity popUp = showPromotionPopUp();

        // Only the first toggle is switched off. The check on the second one below shows that this
        // single change is enough to refuse.
        toggle(popUp, 0).setChecked(false);
        popUp.findViewById(R.id.play_button).performClick();

        assertTrue(toggle(popUp, 1).isChecked());
        assertEquals(List.of(__PROMOTION_GDPR_REFUSED.GetValue()), results);
        assertEquals(1, closed);
        assertEquals(GDPROptInStatus.GDPR_REFUSED.GetValue(), Unity3dHelper.IsVeldanixGdprOptin());
    }

    @Test
    @Config(qualifiers = "fr-rFR")
    public void aToggleThatStartsOffRefusesEvenWhenALaterOneStartsOn() throws Exception {
        // Seeds a stored policy whose first toggle defaults to false and second to true before
        // LoadInitialData runs. commit writes synchronously, so the value is present when the load
        // reads it.
        game.getSharedPreferences(game.getPackageName() + ".promotion", Context.MODE_PRIVATE).edit()
                .putString(GdprHelper.SHARED_PREFS_Policies_Json, "{'IsFirstPopUpAvailable':true,'Description':'D',"
                        + "'ActionText':'OK','ClickableLinks':[],'ToggleDto':[{'Description':'Ads','DefaultValue':false},"
                        + "{'Description':'Analytics','DefaultValue':true}]}").commit();
        Unity3dHelper.LoadInitialData(() -> { });

        // Play is pressed with the toggles untouched, so only their defaults decide. A false first
        // default is expected to refuse even though the second is true.
        showPromotionPopUp().findViewById(R.id.play_button).performClick();

        assertEquals(List.of(__PROMOTION_GDPR_REFUSED.GetValue()), results);
    }

    @Test
    public void defaultPolicyWhenTheServerGivesNothingShowsRealCharacters() {
        // A null JSON is the case where the server gives nothing. The default description must
        // hold a real U+2019 apostrophe, a straight apostrophe and a real newline, and no
        // backslash, so no escape sequence is left as text.
        String description = new JSONLoader().getModelFromJson(null).Description;

        assertTrue(description.contains("game\u2019s EULA"));
        assertTrue(description.contains("won't"));
        assertTrue(description.contains("\n"));
        assertFalse(description.contains("\\"));
    }

    @Test
    public void aFailureReachesErrorCallbackAndIsRethrown() {
        List<String> errors = new ArrayList<>();
        Unity3dHelper.errorCallback = errors::add;

        try {
            // Expected to report to errorCallback and then throw NullPointerException. fail throws
            // AssertionError, which the catch below does not take, so a call that throws nothing
            // fails the test.
            Unity3dHelper.LoadInitialData(null);
            fail();
        } catch (NullPointerException expected) {
        }
        assertEquals(1, errors.size());
        assertTrue(errors.get(0).contains("null initialCallback"));
    }

    @Test
    @Config(qualifiers = "fr-rFR")
    public void olderConsentScreenShowsItsSettingsUnfoldsMyRightsAndStoresTheBox() {
        Unity3dHelper.LoadInitialData(() -> { });
        // The screen takes its texts from this static DTO, so it is set before the activity is
        // built. Gson's fromJson parses leniently, which lets the single-quoted names through.
        GdprActivity.popUpSettingsDto = new Gson().fromJson("{'PopUpStrings':{'Header':'Our terms','Description':'Terms',"
                + "'ActionText':'PLAY','ExtraTexts':[{'Header':'My rights','Text':'First'},{'Text':'Second'}],"
                + "'ClickableLinks':[{'Header':'EULA','Link':'https://legal.example/eula'},"
                + "{'Header':'Privacy','Link':'https://legal.example/privacy'}]}}", PopUpSettingsDto.class);
        GdprActivity screen = Robolectric.buildActivity(GdprActivity.class).setup().get();
        CheckBox box = screen.findViewById(R.id.optin_choice);

        assertEquals("Our terms", ((TextView) screen.findViewById(R.id.title)).getText().toString());
        assertEquals("EULA | Privacy", ((TextView) screen.findViewById(R.id.gdpr_links)).getText().toString());
        // The my-rights text starts INVISIBLE rather than GONE, and a click on my_rights makes it
        // VISIBLE.
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.my_rights_description_view).getVisibility());
        assertTrue(box.isChecked());
        screen.findViewById(R.id.my_rights).performClick();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.my_rights_description_view).getVisibility());
        // The opt-in box starts checked. Unchecking it before play is expected to store a refused
        // status.
        box.setChecked(false);
        screen.findViewById(R.id.play_button).performClick();

        assertTrue(screen.isFinishing());
        assertEquals(GDPROptInStatus.GDPR_REFUSED.GetValue(), Unity3dHelper.IsVeldanixGdprOptin());
    }
}
