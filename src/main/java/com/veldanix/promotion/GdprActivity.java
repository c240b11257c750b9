/*
 * Shows the consent pop-up, with header, terms, links, rights texts and button label all taken
 * from the static popUpSettingsDto. That field must be set before the activity starts, and its
 * ExtraTexts list needs at least two entries. The opt-in checkbox starts from GdprHelper's stored
 * status. The play button writes the checkbox value to the same preference key GdprHelper reads,
 * closes the screen and reports the value through the static resultCallback. The back key is
 * ignored, so the play button is the only way out.
 */
package com.veldanix.promotion;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Iterator;

import com.veldanix.promotion.Dto.ClickableLinkDto;
import com.veldanix.promotion.Dto.PopUpSettingsDto;
import com.veldanix.promotion.Unity3d.BoolResultCallback;

public class GdprActivity extends Activity {
    public static PopUpSettingsDto popUpSettingsDto;
    public static BoolResultCallback resultCallback = null;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.gdpr);
        // The rights details stay hidden until the my_rights view is clicked.
        findViewById(R.id.my_rights_description_view).setVisibility(View.INVISIBLE);
        ((TextView) findViewById(R.id.title)).setText(Html.fromHtml(popUpSettingsDto.PopUpStrings.Header));
        ((TextView) findViewById(R.id.user_terms)).setText(Html.fromHtml(popUpSettingsDto.PopUpStrings.Description));
        ((TextView) findViewById(R.id.user_terms)).setMovementMethod(LinkMovementMethod.getInstance());
        ((TextView) findViewById(R.id.gdpr_links)).setText(Html.fromHtml(SetUpLinks()));
        ((TextView) findViewById(R.id.gdpr_links)).setMovementMethod(LinkMovementMethod.getInstance());
        ((TextView) findViewById(R.id.my_rights)).setText(popUpSettingsDto.PopUpStrings.ExtraTexts.get(0).Header);
        ((TextView) findViewById(R.id.my_rights_description)).setText(popUpSettingsDto.PopUpStrings.ExtraTexts.get(0).Text);
        ((TextView) findViewById(R.id.my_rights_description_second)).setText(popUpSettingsDto.PopUpStrings.ExtraTexts.get(1).Text);
        ((Button) findViewById(R.id.play_button)).setText(Html.fromHtml(popUpSettingsDto.PopUpStrings.ActionText));
        // GdprHelper throws if its activity was never set, so setActivity must run before this
        // screen opens.
        GDPROptInStatus optInStatus = GdprHelper.getInstance().IsVeldanixGdprOptin();
        boolean checked = true;
        // The box starts checked for accepted or first launch, and starts unchecked only when the
        // stored status is refused.
        if (optInStatus != GDPROptInStatus.GDPR_ACCEPTED && optInStatus != GDPROptInStatus.GDPR_FIRST_LAUNCH) {
            checked = false;
        }
        ((CheckBox) findViewById(R.id.optin_choice)).setChecked(checked);
        // This runs after setContentView because it needs content_view, whose parent must be a
        // FrameLayout for the cast in setLayoutParams to hold.
        setLayoutParams();
    }

    private void setLayoutParams() {
        RelativeLayout relativeLayout = (RelativeLayout) findViewById(R.id.content_view);
        // The existing params object is edited and then set again, so other fields from the layout
        // file are kept.
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) relativeLayout.getLayoutParams();
        Display defaultDisplay = getWindowManager().getDefaultDisplay();
        int width = defaultDisplay.getWidth();
        int height = defaultDisplay.getHeight();
        layoutParams.width = (int) (width * 0.85d);
        layoutParams.height = (int) (height * 0.85d);
        // The panel takes 85% of each screen dimension, e.g. 1080x1920 gives 918x1632.
        layoutParams.gravity = Gravity.CENTER;
        relativeLayout.setLayoutParams(layoutParams);
    }

    public void OnClick(View view) {
        // Clicking the rights label hides it and shows the description block in its place.
        if (view.getId() == R.id.my_rights) {
            findViewById(R.id.my_rights).setVisibility(View.INVISIBLE);
            findViewById(R.id.my_rights_description_view).setVisibility(View.VISIBLE);
        } else if (view.getId() == R.id.play_button) {
            CheckBox checkBox = (CheckBox) findViewById(R.id.optin_choice);
            new Intent(getApplicationContext(), GdprAgeCheckActivity.class);
            // The choice is saved before finish, and the callback below receives the same checkbox
            // value.
            savePlayerPreference(checkBox.isChecked());
            finish();
            // A zero enter animation with a fade-out exit makes the pop-up fade away over the
            // screen underneath.
            overridePendingTransition(0, R.anim.fade_out);
            // The callback is optional; without one, the choice is only persisted.
            if (resultCallback != null) {
                resultCallback.OnResult(checkBox.isChecked());
            }
        }
    }

    private void savePlayerPreference(boolean optIn) {
        // Same preference file and key that GdprHelper reads, so the checkbox result drives
        // IsVeldanixGdprOptin.
        SharedPreferences.Editor edit = Utils.getPreferences(this).edit();
        edit.putBoolean(GdprHelper.SHARED_PREFS_GDPR_OPTIN_KEY, optIn);
        edit.apply();
    }

    @Override
    public void onBackPressed() {
        // activity not closeable
    }

    /**
     * Concatenates one HTML anchor per link, in list order, parted by " | "; an empty list gives
     * an empty string.
     */
    private String SetUpLinks() {
        String links = new String();
        Iterator<ClickableLinkDto> it = popUpSettingsDto.PopUpStrings.ClickableLinks.iterator();
        while (it.hasNext()) {
            ClickableLinkDto link = it.next();
            if (!links.isEmpty()) {
                links = links + " | ";
            }
            links = links + String.format("<a href=\"%s\">%s</a>", link.Link, link.Header);
        }
        return links;
    }
}
