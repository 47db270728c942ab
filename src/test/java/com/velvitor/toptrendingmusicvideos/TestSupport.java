package com.velvitor.toptrendingmusicvideos;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.velvitor.toptrendingmusicvideos.util.DiskCache;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app as a phone would under Robolectric, against the stand-in server.
 */
public class TestSupport {

    public static final String DATA = "stubs/server/data.json";

    /**
     * External storage mounted, and a disk cache made anew for this test's cache dir.
     */
    public static void mountStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ReflectionHelpers.setStaticField(DiskCache.class, "diskCacheInstance", null);
    }

    /**
     * MainActivity as the launcher intent opens it, created, started and resumed.
     */
    public static ActivityController<MainActivity> launch() {
        mountStorage();
        Intent launchIntent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        return Robolectric.buildActivity(MainActivity.class, launchIntent).setup();
    }

    /**
     * The preferences where Util keeps the app's counters and times.
     */
    public static SharedPreferences metadata() {
        Context context = RuntimeEnvironment.getApplication();
        return context.getSharedPreferences(context.getPackageName() + "_metadata", Context.MODE_PRIVATE);
    }

    public static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /**
     * The list of page 0 (YouTube) or 1 (Dailymotion).
     */
    public static RecyclerView list(MainActivity activity, int page) {
        Fragment fragment = activity.getSupportFragmentManager().getFragments().get(page);
        return fragment.getView().findViewById(R.id.video_list_recyclerview);
    }

    public static View emptyText(MainActivity activity, int page) {
        return activity.getSupportFragmentManager().getFragments().get(page).getView().findViewById(R.id.empty_list_text_view);
    }

    public static RecyclerView waitForRows(MainActivity activity, int page) throws InterruptedException {
        RecyclerView list = list(activity, page);
        waitUntil(() -> list.getAdapter().getItemCount() > 0);
        return list;
    }

    /**
     * The row at position as the list's adapter binds it.
     */
    @SuppressWarnings("unchecked")
    public static View row(RecyclerView list, int position) {
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = list.getAdapter();
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, 0);
        adapter.bindViewHolder(holder, position);
        return holder.itemView;
    }

    /**
     * Title, views, likes, dislikes and duration of a row, "-" for a hidden one.
     */
    public static String rowText(RecyclerView list, int position) {
        View row = row(list, position);
        StringBuilder text = new StringBuilder();
        for (int id : new int[]{R.id.video_title_text_view, R.id.video_view_count_text_view,
                R.id.video_likes_count_text_view, R.id.video_dislikes_count_text_view, R.id.video_duration_text_view}) {
            TextView view = row.findViewById(id);
            text.append(text.length() > 0 ? "|" : "").append(view.getVisibility() == View.VISIBLE ? view.getText() : "-");
        }
        return text.toString();
    }
}
