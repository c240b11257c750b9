/*
 * Age gate screen: the user sets an age with the left thumb of a range seek bar, and the accept
 * button stays gray and disabled until that value is above 0. Accepting stores opt-in true and the
 * chosen age under GdprHelper's preference keys, then closes with a fade-out. The views are kept
 * in static fields set in onCreate and read by the listener and OnClick. The back key is ignored.
 */
package com.veldanix.promotion;

import android.app.Activity;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.veldanix.promotion.Unity3d.BoolResultCallback;
import com.veldanix.uiextentions.OnRangeChangedListener;
import com.veldanix.uiextentions.RangeSeekBar;

public class GdprAgeCheckActivity extends Activity {
    private static Button acceptAge;
    private static TextView ageValue;
    private static RangeSeekBar rangeSeekBar;
    public static BoolResultCallback resultCallback = null;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.gdpr_age_check);
        ((TextView) findViewById(R.id.are_you_16_yo)).setText(Html.fromHtml(getResources().getString(R.string.gdpr_are_you_16_yo)));
        ((TextView) findViewById(R.id.are_you_16_yo)).setMovementMethod(LinkMovementMethod.getInstance());
        rangeSeekBar = (RangeSeekBar) findViewById(R.id.sb_single3);
        rangeSeekBar.setProgressColor(getResources().getColor(R.color.blue));
        ageValue = (TextView) findViewById(R.id.age_value);
        acceptAge = (Button) findViewById(R.id.acceptCcpa);
        // The button starts disabled, so OnClick can only fire after the listener below has
        // written an age above 0.
        SetAcceptButtonParams(false);
        rangeSeekBar.setOnRangeChangedListener(new OnRangeChangedListener() {
            @Override
            public void onRangeChanged(RangeSeekBar bar, float leftValue, float rightValue, boolean isFromUser) {
                // The float progress is truncated for display, e.g. 17.9 shows as "17", and the
                // enable check below uses the same truncated value.
                GdprAgeCheckActivity.ageValue.setText(Integer.toString((int) GdprAgeCheckActivity.rangeSeekBar.getLeftSeekBar().getProgress()));
                if (((int) GdprAgeCheckActivity.rangeSeekBar.getLeftSeekBar().getProgress()) > 0) {
                    GdprAgeCheckActivity.this.SetAcceptButtonParams(true);
                } else {
                    GdprAgeCheckActivity.this.SetAcceptButtonParams(false);
                }
            }

            @Override
            public void onStartTrackingTouch(RangeSeekBar bar, boolean isLeft) {
            }

            @Override
            public void onStopTrackingTouch(RangeSeekBar bar, boolean isLeft) {
            }
        });
        setLayoutParams();
    }

    private void setLayoutParams() {
        RelativeLayout relativeLayout = (RelativeLayout) findViewById(R.id.content_view);
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) relativeLayout.getLayoutParams();
        Display defaultDisplay = getWindowManager().getDefaultDisplay();
        int width = defaultDisplay.getWidth();
        int height = defaultDisplay.getHeight();
        layoutParams.width = (int) (width * 0.85d);
        // Unlike the consent pop-up, this panel is half the screen height, e.g. 1080x1920 gives
        // 918x960.
        layoutParams.height = (int) (height * 0.5d);
        layoutParams.gravity = Gravity.CENTER;
        relativeLayout.setLayoutParams(layoutParams);
    }

    public void OnClick(View view) {
        if (view.getId() == R.id.acceptCcpa) {
            Utils.savePlayerPreference(this, GdprHelper.SHARED_PREFS_GDPR_OPTIN_KEY, true);
            // The age is parsed back from the label, so the stored value is exactly the number the
            // user saw.
            Utils.savePlayerPreference(this, GdprHelper.SHARED_PREFS_CCPA_AGE, Integer.parseInt(ageValue.getText().toString()));
            finish();
            overridePendingTransition(0, R.anim.fade_out);
        }
    }

    private void SetAcceptButtonParams(boolean enabled) {
        // SRC_ATOP tints the existing background drawable, so the button's shape is kept while its
        // color shows whether it is enabled.
        acceptAge.getBackground().setColorFilter(getResources().getColor(enabled ? R.color.blue : R.color.gray), PorterDuff.Mode.SRC_ATOP);
        acceptAge.setEnabled(enabled);
    }

    @Override
    public void onBackPressed() {
        // activity not closeable
    }
}
