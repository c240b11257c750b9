/*
 * Each load call downloads the campaign on a new thread, parses it, restores display counts and
 * then calls one of the listener's two methods. The activity is used only to reach the
 * preferences. The failure method receives the HTTP code when the server answered with something
 * other than 200, and ERROR_NO_CAMPAIGN otherwise.
 */
package com.veldanix.promotion;

import android.app.Activity;
import android.util.Log;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the campaign XML off the UI thread and parses it with CampaignParser. The listener is
 * called on that background thread.
 */
public class CampaignLoader {
    private static final String TAG = CampaignLoader.class.getSimpleName();

    /**
     * Status code given when the server can't be reached or its answer does not parse.
     */
    public static final int ERROR_NO_CAMPAIGN = -1;

    public interface Listener {
        void onCampaignLoaded(Campaign campaign);
        void onCampaignFailedToLoad(int statusCode);
    }

    private final Activity activity;
    private final String url;
    private final Listener listener;

    public CampaignLoader(Activity activity, String url, Listener listener) {
        this.activity = activity;
        this.url = url;
        this.listener = listener;
    }

    public void load() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Starts as ERROR_NO_CAMPAIGN, so a failure before any response (bad URL, no
                // network, time-out) reports that code.
                int statusCode = ERROR_NO_CAMPAIGN;
                Campaign campaign = null;
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setConnectTimeout(30000);
                    connection.setReadTimeout(30000);
                    statusCode = connection.getResponseCode();
                    if (statusCode == HttpURLConnection.HTTP_OK) {
                        campaign = new CampaignParser(Utils.readText(connection.getInputStream())).parse();
                    }
                    connection.disconnect();
                } catch (Exception e) {
                    Log.e(TAG, "Failed to load campaign " + url + ": " + e.getMessage());
                }
                if (campaign == null) {
                    // For example, a 404 passes 404, while a 200 whose body fails to parse, or
                    // parses to null, passes ERROR_NO_CAMPAIGN.
                    listener.onCampaignFailedToLoad(statusCode == HttpURLConnection.HTTP_OK ? ERROR_NO_CAMPAIGN : statusCode);
                    return;
                }
                // Counts are restored before the listener sees the campaign, so its apps already
                // carry earlier showings.
                campaign.readDisplayCounts(activity);
                listener.onCampaignLoaded(campaign);
            }
        }).start();
    }
}
