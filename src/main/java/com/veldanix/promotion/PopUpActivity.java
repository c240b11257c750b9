/*
 * Shows the consent pop-up described by GdprHelper's PopUpWindowDto: description text, links
 * joined as HTML anchors, the action button and one switch per toggle. onCreate fills the views
 * and then calls setLayoutParams, which sizes the content and in turn calls FetchToggles.
 * acceptEnabled tracks whether every switch is on. Pressing the play button saves it as the opt-in
 * preference, finishes the activity and reports it through the static resultCallback. The back key
 * does nothing here.
 */
package com.veldanix.promotion;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.veldanix.promotion.Dto.ClickableLinkDto;
import com.veldanix.promotion.Dto.PopUpWindowDto;
import com.veldanix.promotion.Dto.ToggleDto;
import com.veldanix.promotion.Unity3d.BoolResultCallback;

import java.util.ArrayList;
import java.util.List;

public class PopUpActivity extends Activity {

    private List<Switch> switchList = new ArrayList<>();
    /**
     * Static, so the value outlives this instance and is replaced at each onCreate.
     */
    private static PopUpWindowDto popUpSettingsDto;
    private LinearLayout togglesMainLayout;
    /**
     * Set by the caller before the activity starts; while it is null, the result is only saved and
     * nobody is told.
     */
    public static BoolResultCallback resultCallback;
    private Button playButton;
    /**
     * Starts true so that the AND over toggle defaults in FetchToggles stays true only when every
     * default is on.
     */
    private boolean acceptEnabled = true;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // If GdprHelper throws, the exception is swallowed and any value left in the static
            // field by an earlier onCreate is used.
            popUpSettingsDto = GdprHelper.getInstance().GetPopUpWindow();
        }
        catch (Exception e)
        {

        }
        setContentView(R.layout.pop_up_window);

        togglesMainLayout = (LinearLayout) findViewById(R.id.toggles_layout);

        ((TextView) findViewById(R.id.my_rights_description)).setText(popUpSettingsDto.Description);
        ((TextView) findViewById(R.id.gdpr_links)).setText(Html.fromHtml(SetUpLinks()));
        ((TextView)findViewById(R.id.gdpr_links)).setMovementMethod(LinkMovementMethod.getInstance());

        playButton = (Button)findViewById(R.id.play_button);
        // The action text is parsed as HTML, so markup in it is rendered on the button.
        playButton.setText(Html.fromHtml(popUpSettingsDto.ActionText));

        setLayoutParams();


    }

    private void setLayoutParams()
    {
        RelativeLayout relative = (RelativeLayout)findViewById(R.id.content_view);
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)relative.getLayoutParams();
        Display display = getWindowManager().getDefaultDisplay();

        int width = display.getWidth();
        int height = display.getHeight();

        // The content takes 85% of each screen dimension; for example, 1080x1920 gives 918x1632
        // after the int casts.
        double percent = 0.85;
        layoutParams.width = (int) (width * percent);
        layoutParams.height =(int) (height *percent);
        layoutParams.gravity = Gravity.CENTER;

        relative.setLayoutParams(layoutParams);

        // Toggles are added only after the content is sized, as the last step of onCreate.
        FetchToggles();

    }
    private void FetchToggles()
    {
        LayoutInflater inflater = getLayoutInflater();

        for (ToggleDto toggle : popUpSettingsDto.ToggleDto
                ) {
            // Inflated with no parent and attached to togglesMainLayout further down.
            View inflatedLayout = inflater.inflate(R.layout.popup_toggles_layout, null);
            TextView description = (TextView)inflatedLayout.findViewById(R.id.desctiption);

            Switch check = (Switch)inflatedLayout.findViewById(R.id.switch_element);
            switchList.add(check);

            description.setText(toggle.Description);
            SharedPreferences pref = Utils.getPreferences(this);

            // A saved opt-in overrides every toggle default: each switch gets the saved value, and
            // acceptEnabled is set to it rather than combined. Without a saved value, each switch
            // takes its own default and acceptEnabled becomes the AND of all defaults; for
            // example, defaults true, false, true end with false.
            if(pref.contains(GdprHelper.SHARED_PREFS_GDPR_OPTIN_KEY))
            {
                check.setChecked(pref.getBoolean(GdprHelper.SHARED_PREFS_GDPR_OPTIN_KEY,false));
                acceptEnabled = pref.getBoolean(GdprHelper.SHARED_PREFS_GDPR_OPTIN_KEY,false);
            }
            else {
                check.setChecked(toggle.DefaultValue);
                acceptEnabled = acceptEnabled && toggle.DefaultValue;
            }

            togglesMainLayout.addView(inflatedLayout);

            // Attached after setChecked, so the initial values set above do not fire it.
            check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                    // Accept stays enabled only while every switch in the list is on.
                    acceptEnabled = true;
                    for (Switch sw: switchList
                            ) {
                        if(sw.isChecked() != true)
                        {
                            acceptEnabled = false;
                        }
                    }
                }
            });

            // With at most one toggle, the toggle area is centred and that toggle's description is
            // capped at 5 lines. With more toggles, neither change is made.
            if(popUpSettingsDto.ToggleDto.size() <= 1)
            {
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)togglesMainLayout.getLayoutParams();
                layoutParams.gravity = Gravity.CENTER;
                description.setMaxLines(5);
                togglesMainLayout.setLayoutParams(layoutParams);
            }

        }
    }

    /**
     * Tapping my_rights hides it and reveals the description panel. The play button records the
     * choice and closes the pop-up.
     */
    public void OnClick (View view)
    {
        if( view.getId() == R.id.my_rights) {
            findViewById(R.id.my_rights).setVisibility(View.INVISIBLE);
            findViewById(R.id.my_rights_description_view).setVisibility(View.VISIBLE);
        }
        else if( view.getId() == R.id.play_button)
        {
            // Saves the current acceptEnabled as the opt-in, and a fixed 18 under the CCPA age
            // key, before finishing.
            Utils.savePlayerPreference(this, GdprHelper.SHARED_PREFS_GDPR_OPTIN_KEY, acceptEnabled);
            Utils.savePlayerPreference(this, GdprHelper.SHARED_PREFS_CCPA_AGE, 18);
            finish();
            overridePendingTransition(0, R.anim.fade_out);

            // The callback runs after finish and the transition call, with the same value that was
            // just saved.
            if(resultCallback != null)
                resultCallback.OnResult(acceptEnabled);
        }
    }
    private String SetUpLinks()
    {
        // For example, links A and B become an anchor for A, then " | ", then an anchor for B;
        // with no links, no anchor text is produced.
        String links = new String();
        for (ClickableLinkDto clickLink: popUpSettingsDto.ClickableLinks
                ) {
            // Header and Link are inserted without escaping, and the string is then given to
            // Html.fromHtml. Two links are parted by " | ".
            if (!links.isEmpty())
                links += " | ";
            links += String.format("<a href=\"%s\">%s</a>",clickLink.Link,clickLink.Header);
        }

        return links;
    }

    /**
     * Does not call super, so the back key leaves the pop-up open.
     */
    @Override
    public void onBackPressed() {

    }
}
