/*
 * Holds one campaign's apps and gives each app a display count that persists under a per-package
 * key in the library's preferences. CampaignLoader fills a campaign, then calls readDisplayCounts
 * once, so counts from earlier sessions come back. increaseDisplayCount then raises a count both
 * in memory and in the file. Apps are inner-class instances, so each one belongs to a Campaign
 * object.
 */
package com.veldanix.promotion;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

/**
 * The apps of a cross-promotion campaign, in the server's order of priority. How often each app
 * was shown is kept in the library's preferences file, so that the display limit holds across
 * loads.
 */
public class Campaign {
    /**
     * Joined with the package name, for example PromotionDisplayCount_com.example.game; apps with
     * the same package name share one count, and a null name gives the key ending in _null.
     */
    private static final String DISPLAY_COUNT_KEY = "PromotionDisplayCount_";

    /**
     * getApps returns this live list, so changes made by callers land here.
     */
    private final List<App> apps = new ArrayList<App>();

    public void addApp(App app) {
        apps.add(app);
    }

    public List<App> getApps() {
        return apps;
    }

    /**
     * Reads back the stored display count of each app.
     */
    public void readDisplayCounts(Context context) {
        SharedPreferences preferences = Utils.getPreferences(context);
        for (App app : apps) {
            // Apps with no stored count read 0. Package names must already be set, because the key
            // depends on them.
            app.displayCount = preferences.getInt(DISPLAY_COUNT_KEY + app.getPackageName(), 0);
        }
    }

    /**
     * Counts one more showing of the app and stores the count.
     */
    public void increaseDisplayCount(Activity activity, App app) {
        // The in-memory count rises first. apply writes to disk asynchronously, but the
        // preferences object in memory sees the new value at once.
        app.displayCount++;
        Utils.getPreferences(activity).edit().putInt(DISPLAY_COUNT_KEY + app.getPackageName(), app.displayCount).apply();
    }

    /**
     * Non-static inner class, so an App can only be made through an enclosing Campaign, as in
     * campaign.new App().
     */
    public class App {
        private String id;
        private String appName;
        private String itunesId;
        private String packageName;
        private String imageUrl;
        private String videoUrl;
        private String headerImageUrl;
        private String logoImageUrl;
        private String playImageUrl;
        private int videoWidth;
        private int videoHeight;
        private int displayLimit;
        /**
         * Has no setter: only Campaign's methods change it, through access to the private field
         * from the enclosing class.
         */
        private int displayCount;

        public App() {
        }

        /**
         * Leaves packageName null, so this app's count uses the _null key until setPackageName is
         * called.
         */
        public App(String id, String appName, String itunesId, String imageUrl) {
            this.id = id;
            this.appName = appName;
            this.itunesId = itunesId;
            this.imageUrl = imageUrl;
        }

        public void setId(String id) {
            this.id = id;
        }

        public void setDisplayLimit(int displayLimit) {
            this.displayLimit = displayLimit;
        }

        public int getDisplayLimit() {
            return displayLimit;
        }

        public int getDisplayCount() {
            return displayCount;
        }

        public String getPackageName() {
            return packageName;
        }

        public void setPackageName(String packageName) {
            this.packageName = packageName;
        }

        public String getImageUrl() {
            return imageUrl;
        }

        public void setImageUrl(String imageUrl) {
            this.imageUrl = imageUrl;
        }

        /**
         * An empty URL counts as no video, the same as null.
         */
        public boolean hasVideo() {
            return videoUrl != null && !videoUrl.isEmpty();
        }

        public String getVideoUrl() {
            return videoUrl;
        }

        public void setVideoUrl(String videoUrl) {
            this.videoUrl = videoUrl;
        }

        public int getVideoWidth() {
            return videoWidth;
        }

        public void setVideoWidth(int videoWidth) {
            this.videoWidth = videoWidth;
        }

        public int getVideoHeight() {
            return videoHeight;
        }

        public void setVideoHeight(int videoHeight) {
            this.videoHeight = videoHeight;
        }

        public String getHeaderImageUrl() {
            return headerImageUrl;
        }

        public void setHeaderImageUrl(String headerImageUrl) {
            this.headerImageUrl = headerImageUrl;
        }

        public String getLogoImageUrl() {
            return logoImageUrl;
        }

        public void setLogoImageUrl(String logoImageUrl) {
            this.logoImageUrl = logoImageUrl;
        }

        public String getPlayImageUrl() {
            return playImageUrl;
        }

        public void setPlayImageUrl(String playImageUrl) {
            this.playImageUrl = playImageUrl;
        }
    }
}
