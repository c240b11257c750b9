/*
 * Downloads images on a fixed thread pool into per-URL cache files and reports each outcome on the
 * UI thread of the given Activity. load queues a task that runs downloadImage in the background.
 * It then posts either onPhotoLoaded with the cache file's absolute path or onPhotoFailedToLoad
 * with code 1. The Activity is held only weakly, and shutdown stops the pool from taking new
 * tasks.
 */
package com.veldanix.promotion;

import android.app.Activity;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PhotoLoader {

    public interface Listener {
        void onPhotoLoaded(String url, String file);
        void onPhotoFailedToLoad(String url, int statusCode);
    }

    static final String TAG = PhotoLoader.class.getSimpleName();

    ExecutorService executorService ;

    /**
     * Weak, so a queued download does not keep the Activity alive. The task calls get on it both
     * before and after downloading.
     */
    private WeakReference<Activity> activity;
    private Listener listener;

    private String url;

    public PhotoLoader(Activity activity, int numOfThreads, Listener listener) {

        this.activity = new WeakReference<Activity>(activity);
        this.listener = listener;
        this.executorService = Executors.newFixedThreadPool(numOfThreads);
    }

    void load(final String url) {
        executorService.submit(new Runnable() {
            @Override
            public void run() {
                if (downloadImage(url))
                {
                    // Resolves the cache path again from the URL; downloadImage wrote the file to
                    // the same path.
                    final File f = Utils.getCacheFile(activity.get(), url);
                    activity.get().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onPhotoLoaded(url, f.getAbsolutePath());
                        }
                    });
                }
                else
                {
                    activity.get().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // 1 is the only failure code this class passes, whatever exception
                            // stopped the download.
                            listener.onPhotoFailedToLoad(url, 1);
                        }
                    });
                }
            }
        });
    }

    public void shutdown() {
        executorService.shutdown();
    }

    private boolean downloadImage(String url) {
        try {
            File cacheFile = Utils.getCacheFile(activity.get(), url);
            HttpURLConnection connection = (HttpURLConnection)new URL(url).openConnection();
            // Connect and read each get 30 seconds. Redirects are followed only within the same
            // protocol, as HttpURLConnection does not switch between http and https.
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            connection.setInstanceFollowRedirects(true);
            // Both streams are closed, on success and on failure.
            try (InputStream input = connection.getInputStream();
                 OutputStream output = new FileOutputStream(cacheFile)) {
                Utils.copyStream(input, output);
            }
            // Reached only after the whole body was copied and both streams closed. Any exception
            // returns false, including the IOException that getInputStream throws for an error
            // status.
            return true;
        } catch (Exception e) {
            Log.e(TAG, "Failed to download " + url);
            e.printStackTrace();
            return false;
        }
    }
}
