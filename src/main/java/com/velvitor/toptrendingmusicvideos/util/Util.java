/*
 * Static helpers that keep small app state in private storage. A preferences file named after the
 * package plus "_metadata" holds per-platform refresh times, country and language codes, and a
 * rating counter. A separate categories preferences file maps category names to ids. Per-platform
 * video lists live as private internal files. The removeLegacy methods delete an unsuffixed
 * refresh key, an unsuffixed video-list file and loose files in the thumbnail cache.
 */
package com.velvitor.toptrendingmusicvideos.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Date;
import java.util.Locale;

public class Util {

    public static void removeLegacyPrefs(Context context) {
        // Only the unsuffixed key is removed; the per-platform keys written by
        // saveContentLastRefreshTime stay.
        SharedPreferences prefs = context.getSharedPreferences(context.getPackageName() + "_metadata", Context.MODE_PRIVATE);
        prefs.edit().remove("last_refreshed").apply();
    }

    /**
     * Has the same prefix as the per-platform list files but no platform suffix, so only that
     * unsuffixed file is removed; a missing file is simply left alone.
     */
    public static void removeLegacyJsonizedVideoList(Context context) {
        (new File(context.getFilesDir(), context.getPackageName() + "_video-list")).delete();
    }

    public static void removeLegacyCacheFiles(Context context) {
        // Deletes top-level files in the thumbnail cache and keeps the platform subfolders.
        DiskCache.getInstance(context).cleanLegacyFiles();
    }

    public static void saveContentLastRefreshTime(Context context, String videoPlatform) {
        SharedPreferences prefs = context.getSharedPreferences(context.getPackageName() + "_metadata", Context.MODE_PRIVATE);
        String keyName = null;
        // Only the two known platform names map to a key; any other value leaves keyName null.
        if ("youtube".equals(videoPlatform)) {
            keyName = "last_refreshed_youtube";
        } else if ("dailymotion".equals(videoPlatform)) {
            keyName = "last_refreshed_dailymotion";
        }
        // Stores milliseconds since the epoch; apply updates the in-memory preferences at once and
        // writes to disk in the background.
        prefs.edit().putLong(keyName, (new Date()).getTime()).apply();
    }

    public static long getContentLastRefreshTime(Context context, String videoPlatform) {
        SharedPreferences prefs = context.getSharedPreferences(context.getPackageName() + "_metadata", Context.MODE_PRIVATE);
        String keyName = null;
        if ("youtube".equals(videoPlatform)) {
            keyName = "last_refreshed_youtube";
        } else if ("dailymotion".equals(videoPlatform)) {
            keyName = "last_refreshed_dailymotion";
        }
        // Returns 0 when no refresh was saved, so a caller comparing it with the current time sees
        // a very old refresh.
        return prefs.getLong(keyName, 0);
    }

    public static void saveCountryCode(Context context, String countryCode) {
        SharedPreferences prefs = context.getSharedPreferences(context.getPackageName() + "_metadata", Context.MODE_PRIVATE);
        prefs.edit().putString("country_code", countryCode).apply();
    }

    public static void saveLanguageCode(Context context, String languageCode) {
        SharedPreferences prefs = context.getSharedPreferences(context.getPackageName() + "_metadata", Context.MODE_PRIVATE);
        prefs.edit().putString("language_code", languageCode).apply();
    }

    public static void saveYoutubeCategoryId(Context context, String categoryName, String categoryId) {
        SharedPreferences prefs = context.getSharedPreferences(context.getPackageName() + "_youtube_categories", Context.MODE_PRIVATE);
        // The category name itself is the key, so saving the same name again replaces its id.
        prefs.edit().putString(categoryName, categoryId).apply();
    }

    public static String getYoutubeCategoryId(Context context, String categoryName) {
        SharedPreferences prefs = context.getSharedPreferences(context.getPackageName() + "_youtube_categories", Context.MODE_PRIVATE);
        // Returns null when the name was never saved.
        return prefs.getString(categoryName, null);
    }

    public static void incrementAppRatingCounter(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(context.getPackageName() + "_metadata", Context.MODE_PRIVATE);
        // A missing counter reads as 0, so the first call stores 1.
        int counter = prefs.getInt("rate_app_counter", 0);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("rate_app_counter", counter + 1);
        editor.apply();
    }

    public static void resetAppRatingCounter(Context context) {
        // Puts 0 rather than removing the key, which reads the same as a counter that was never
        // incremented.
        context.getSharedPreferences(context.getPackageName() + "_metadata", Context.MODE_PRIVATE)
                .edit().putInt("rate_app_counter", 0).apply();
    }

    public static boolean canRateApp(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(context.getPackageName() + "_metadata", Context.MODE_PRIVATE);
        int counter = prefs.getInt("rate_app_counter", 0);
        // Turns true on the tenth increment since the last reset: counter 9 gives false, 10 gives
        // true.
        return counter >= 10;
    }

    public static void  saveJsonizedVideoList(Context context, String jsonizedVideoList, String videoPlatform) {
        FileOutputStream fos = null;
        try {
            // Each platform gets its own private file named <package>_video-list_<platform>;
            // MODE_PRIVATE replaces any earlier content, and write failures are ignored.
            fos = context.openFileOutput(context.getPackageName() + "_video-list" + "_" + videoPlatform, Context.MODE_PRIVATE);
            // getBytes uses the platform default charset, as does the InputStreamReader in
            // getJsonizedVideoList.
            fos.write(jsonizedVideoList.getBytes());
        } catch (IOException e) {
            // ignore
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public static String getJsonizedVideoList(Context context, String videoPlatform) {
        StringBuilder stringBuilder = new StringBuilder();
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(
                    context.openFileInput(context.getPackageName() + "_video-list" + "_" + videoPlatform)));
            // readLine drops line terminators, so a multi-line file is joined into one string
            // without newlines.
            String line = reader.readLine();
            while (line != null) {
                stringBuilder.append(line);
                line = reader.readLine();
            }
        } catch (IOException e) {
            // ignore
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // A missing or unreadable file yields an empty string, so callers must treat "" as no
        // saved list.
        return stringBuilder.toString();
    }

    public static Locale getCurrentLocale() {
        return Locale.getDefault();
    }

    public static void showToastMessage(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

}
