/*
 * Process-wide singleton that holds the consent policy and the player's stored choices, sharing a
 * static activity and a cached popUpWindowDto across calls. setActivity must come first: most
 * methods throw a RuntimeException without it, OpenVeldanixGdprWindow only logs and returns, and
 * GetLocaleCountry dereferences the activity directly. getInitialData fills the cache from stored
 * policy JSON, or from the server and then stores it. Later status queries read that cache and the
 * opt-in flag that the consent activities write.
 */
package com.veldanix.promotion;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import com.veldanix.promotion.Dto.PopUpWindowDto;
import com.veldanix.promotion.Unity3d.BoolResultCallback;
import com.safedk.android.utils.Logger;

public class GdprHelper {
    public static final String SHARED_PREFS_CCPA_AGE = "PlayerCCPAAge";
    public static final String SHARED_PREFS_CCPA_Country = "PlayerCCPACountry";
    public static final String SHARED_PREFS_GDPR_OPTIN_KEY = "PlayerGDPROptIn";
    public static final String SHARED_PREFS_Policies_Json = "VeldanixPoliciesJson";
    /**
     * Static, so the activity and cached policy outlive any one instance and are shared by every
     * caller.
     */
    private static Activity activity = null;
    private static GdprHelper instance = null;
    private static PopUpWindowDto popUpWindowDto = null;
    private static final String TAG = GdprHelper.class.getSimpleName();
    private JSONLoader jsonLoader;

    private GdprHelper() {
    }

    public void setActivity(Activity activity) {
        GdprHelper.activity = activity;
    }

    /**
     * The instance is created lazily on first call, without locking.
     */
    public static GdprHelper getInstance() {
        if (instance == null) {
            instance = new GdprHelper();
        }
        return instance;
    }

    /**
     * The stored false reads back as refused only while the policy makes the first pop-up
     * available; otherwise IsVeldanixGdprOptin overwrites it with true.
     */
    public void SetNotGDPRCountry() {
        if (activity == null) {
            Log.e(TAG, "activity is not set.. Please set the activity");
            throw new RuntimeException("Activity not set.");
        }
        SharedPreferences.Editor edit = Utils.getPreferences(activity).edit();
        edit.putBoolean(SHARED_PREFS_GDPR_OPTIN_KEY, false);
        edit.apply();
    }

    public void OpenVeldanixGdprWindow(BoolResultCallback boolResultCallback) {
        if (activity == null) {
            Log.e(TAG, "Activity is not set.. Please set the activity");
            return;
        }
        // The callback is handed over through PopUpActivity's static field, which is set before
        // the start.
        PopUpActivity.resultCallback = boolResultCallback;
        safeStartActivity(activity, new Intent(activity.getApplicationContext(), PopUpActivity.class));
        activity.overridePendingTransition(R.anim.fade_in, 0);
    }

    /**
     * Decision order: no cached policy and no stored JSON gives first launch; a policy without a
     * first pop-up forces a stored true and gives accepted; a missing opt-in key gives first
     * launch; otherwise the stored boolean picks accepted or refused.
     */
    public GDPROptInStatus IsVeldanixGdprOptin() {
        if (activity == null) {
            Log.e(TAG, "activity is not set.. Please set the activity");
            throw new RuntimeException("Activity not set.");
        }
        if (this.jsonLoader == null) {
            this.jsonLoader = new JSONLoader();
        }
        SharedPreferences sharedPreferences = Utils.getPreferences(activity);
        if (popUpWindowDto == null) {
            String json = sharedPreferences.getString(SHARED_PREFS_Policies_Json, null);
            if (json == null) {
                return GDPROptInStatus.GDPR_FIRST_LAUNCH;
            }
            popUpWindowDto = this.jsonLoader.getModelFromJson(json);
        }
        if (!popUpWindowDto.IsFirstPopUpAvailable) {
            Utils.savePlayerPreference(activity, SHARED_PREFS_GDPR_OPTIN_KEY, true);
            return GDPROptInStatus.GDPR_ACCEPTED;
        } else if (!sharedPreferences.contains(SHARED_PREFS_GDPR_OPTIN_KEY)) {
            return GDPROptInStatus.GDPR_FIRST_LAUNCH;
        } else {
            return sharedPreferences.getBoolean(SHARED_PREFS_GDPR_OPTIN_KEY, false) ? GDPROptInStatus.GDPR_ACCEPTED : GDPROptInStatus.GDPR_REFUSED;
        }
    }

    public boolean IsFirstPopUpAvailable() {
        if (activity == null) {
            Log.e(TAG, "activity is not set.. Please set the activity");
            throw new RuntimeException("Activity not set.");
        }
        if (this.jsonLoader == null) {
            this.jsonLoader = new JSONLoader();
        }
        if (popUpWindowDto == null) {
            String json = Utils.getPreferences(activity).getString(SHARED_PREFS_Policies_Json, null);
            if (json == null) {
                // No stored policy yet means the pop-up is reported unavailable, whereas
                // IsVeldanixGdprOptin reports first launch in that case.
                return false;
            }
            popUpWindowDto = this.jsonLoader.getModelFromJson(json);
        }
        return popUpWindowDto.IsFirstPopUpAvailable;
    }

    /**
     * Returns 0 until the age check screen has saved an age.
     */
    public int ReturnGDPRAge() {
        if (activity == null) {
            Log.e(TAG, "activity is not set.. Please set the activity");
            throw new RuntimeException("Activity not set.");
        }
        return Utils.getPreferences(activity).getInt(SHARED_PREFS_CCPA_AGE, 0);
    }

    /**
     * Stored JSON always wins over the server, so the server is only asked while nothing has been
     * stored. Every exception is only logged, including the missing-activity RuntimeException
     * thrown inside the try block, which leaves the cache as it was.
     */
    public void getInitialData() {
        this.jsonLoader = new JSONLoader();
        try {
            if (activity == null) {
                Log.e(TAG, "activity is not set.. Please set the activity");
                throw new RuntimeException("Activity not set.");
            }
            SharedPreferences sharedPreferences = Utils.getPreferences(activity);
            SharedPreferences.Editor edit = sharedPreferences.edit();
            if (sharedPreferences.getString(SHARED_PREFS_Policies_Json, null) != null) {
                popUpWindowDto = this.jsonLoader.getModelFromJson(sharedPreferences.getString(SHARED_PREFS_Policies_Json, null));
                return;
            }
            popUpWindowDto = this.jsonLoader.LoadFromVeldanixServer();
            if (popUpWindowDto == null) {
                // The built-in default is not stored, so a later launch asks the server again.
                popUpWindowDto = this.jsonLoader.getDefaultPopUpWindowDto();
                return;
            }
            // The server result is stored as JSON, so later launches load it from preferences
            // instead of the server.
            edit.putString(SHARED_PREFS_Policies_Json, this.jsonLoader.getJsonFromModel(popUpWindowDto));
            edit.apply();
        } catch (Exception e) {
            Log.e("VeldanixSDKUnityHelper", "We got an error in region check" + e.getMessage());
        }
    }

    /**
     * Does not need the activity; with nothing cached, the default policy becomes the cached one,
     * and the other methods then use it for the rest of the process.
     */
    public PopUpWindowDto GetPopUpWindow() {
        if (this.jsonLoader == null) {
            this.jsonLoader = new JSONLoader();
        }
        if (popUpWindowDto == null) {
            popUpWindowDto = this.jsonLoader.getDefaultPopUpWindowDto();
        }
        return popUpWindowDto;
    }

    private void ResetGDPROptin() {
        if (activity == null) {
            Log.e(TAG, "activity is not set.. Please set the activity");
            throw new RuntimeException("Activity not set.");
        }
        SharedPreferences sharedPreferences = Utils.getPreferences(activity);
        // This clears every key in the preference file, including the stored policy JSON and the
        // age, not only the opt-in flag.
        sharedPreferences.edit().clear().apply();
    }

    public String GetLocaleCountry() {
        // From API 24 the first entry of the locale list is used; older versions read the single
        // configuration locale. Either way, the country code can be empty.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return activity.getApplicationContext().getResources().getConfiguration().getLocales().get(0).getCountry();
        }
        return activity.getApplicationContext().getResources().getConfiguration().locale.getCountry();
    }

    private static void showToast(String message) {
    }

    /**
     * Logs a marker line, then starts the activity only when the intent is non-null.
     */
    public static void safeStartActivity(Activity activity, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V");
        if (intent != null) {
            activity.startActivity(intent);
        }
    }

    public interface GDPRWindowResponseCallback {
        void OnResult(boolean accepted);
    }
}
