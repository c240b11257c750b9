package com.veldanix.promotion;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Helpers shared by the promotion and consent classes.
 */
public class Utils {
    /**
     * The preferences file of the library, the one GdprHelper reads.
     */
    static SharedPreferences getPreferences(Context context) {
        // The file is named after the package plus ".promotion", as in
        // "com.example.game.promotion". AgeCheckTest opens the same name.
        return context.getSharedPreferences(context.getPackageName() + ".promotion", Context.MODE_PRIVATE);
    }

    public static void savePlayerPreference(Context context, String key, boolean value) {
        // apply stores in the background, but the value is visible to reads at once.
        getPreferences(context).edit().putBoolean(key, value).apply();
    }

    public static void savePlayerPreference(Context context, String key, int value) {
        getPreferences(context).edit().putInt(key, value).apply();
    }

    public static String getPackageName(Activity activity) {
        return activity.getPackageName();
    }

    /**
     * The file in the cache folder that holds the download of the URL; the same URL always gives
     * the same file.
     */
    public static File getCacheFile(Context context, String url) {
        // The name is the hex of the URL's hashCode: "a" hashes to 97, giving "promotion_61". URLs
        // with equal hash codes share a file.
        return new File(context.getCacheDir(), "promotion_" + Integer.toHexString(url.hashCode()));
    }

    public static void copyStream(InputStream input, OutputStream output) throws IOException {
        byte[] buffer = new byte[8192];
        int read;
        // read gives -1 only at the end of the stream. Neither stream is closed here.
        while ((read = input.read(buffer)) != -1) {
            output.write(buffer, 0, read);
        }
    }

    /**
     * Reads the whole stream as UTF-8 text and closes it.
     */
    public static String readText(InputStream input) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        copyStream(input, output);
        input.close();
        return output.toString("UTF-8");
    }

    /**
     * Decodes the image file at path, or returns null when there is none or it can't be read.
     */
    public static Bitmap getBitmap(String path) {
        // A null path or a missing file gives null without calling the decoder. decodeFile itself
        // gives null for data it can't decode.
        if (path == null || !new File(path).isFile())
            return null;
        return BitmapFactory.decodeFile(path);
    }

    public static boolean isAppInstalled(Activity activity, String packageName) {
        try {
            // Flags of 0 ask only whether the package exists.
            activity.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Opens the store's page for the package: the store app when there is one, else its web page.
     */
    public static void openStore(Activity activity, String packageName) {
        try {
            // Throws ActivityNotFoundException when no app handles market links, and that leads to
            // the web page.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }
}
