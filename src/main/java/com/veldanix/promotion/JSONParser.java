package com.veldanix.promotion;

import android.os.AsyncTask;
import android.util.Log;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches JSON text from the settings server.
 */
public class JSONParser {
    private static final String TAG = JSONParser.class.getSimpleName();

    /**
     * Fetches the URL given to execute and returns the body, or null when the server answers an
     * error or can't be reached.
     */
    public static class ParseJson extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... urls) {
            HttpURLConnection connection = null;
            try {
                // Only the first URL given to execute is fetched.
                connection = (HttpURLConnection) new URL(urls[0]).openConnection();
                // Connect and read are limited to 2 s each, so a slow server gives null.
                connection.setConnectTimeout(2000);
                connection.setReadTimeout(2000);
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    Log.e(TAG, "Server answered " + connection.getResponseCode() + " for " + urls[0]);
                    return null;
                }
                // readText closes the stream. The finally block disconnects on every path.
                return Utils.readText(connection.getInputStream());
            } catch (Exception e) {
                Log.e(TAG, "Failed to fetch " + urls[0] + ": " + e.getMessage());
                return null;
            } finally {
                if (connection != null)
                    connection.disconnect();
            }
        }
    }
}
