/*
 * Robolectric tests that run the app against the local ApiServer fed from DATA: before each test
 * the server starts, MainActivity launches and the list's rows are awaited, and after each test
 * the server stops. One test follows a thumbnail through a low-memory eviction and checks its
 * decoded size and its disk copy. The other checks that a row rebound to another item ignores a
 * bitmap delivered under its outdated request id.
 */
package com.velvitor.toptrendingmusicvideos.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.velvitor.toptrendingmusicvideos.MainActivity;
import com.velvitor.toptrendingmusicvideos.R;
import com.velvitor.toptrendingmusicvideos.util.DiskCache;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import server.ApiServer;

import static com.velvitor.toptrendingmusicvideos.TestSupport.*;
import static org.junit.Assert.*;

/**
 * Native graphics decodes a thumbnail file that another fetch is still writing as a device does,
 * where the legacy shadow throws.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ThumbnailTest {

    private final Context mContext = RuntimeEnvironment.getApplication();
    private ApiServer mServer;
    private MainActivity mActivity;
    private RecyclerView mList;

    @Before
    public void launchWithServer() throws Exception {
        // The server starts before the launch so that the activity's first list and thumbnail
        // fetches find it.
        mServer = ApiServer.start(DATA);
        mActivity = launch().get();
        mList = waitForRows(mActivity, 0);
    }

    @After
    public void stopServer() {
        mServer.stop();
    }

    @Test
    public void thumbnailComesFromTheServerScaledToTheThumbnailWidthAndIsKeptOnDiskPastLowMemory() throws Exception {
        ImageView shown = row(mList, 0).findViewById(R.id.video_thumbnail_image_view);
        waitUntil(() -> shown.getDrawable() != null);
        // Emptying the youtube disk entries here means the file asserted at the end must be
        // written by the fetch that follows.
        DiskCache.getInstance(mContext).clean("youtube");

        // Low memory empties the memory cache, so the row's thumbnail is fetched anew.
        mActivity.getSupportFragmentManager().getFragments().get(0).onLowMemory();
        ImageView thumbnail = row(mList, 0).findViewById(R.id.video_thumbnail_image_view);
        waitUntil(() -> thumbnail.getDrawable() != null);

        Bitmap bitmap = ((BitmapDrawable) thumbnail.getDrawable()).getBitmap();
        float width = mContext.getResources().getDimension(R.dimen.video_thumbnail_width);
        assertEquals((int) width, bitmap.getWidth());
        // The server's thumbnails are 480x360, so a width of 160 px would give a height of 120;
        // both expected values go through an int cast, which truncates the float dimension.
        assertEquals((int) (width * 360 / 480), bitmap.getHeight());
        assertNotNull(DiskCache.getInstance(mContext).getFile("ytUS0000002", "youtube"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void resultForARecycledRowIsDropped() {
        BaseVideoListAdapter<Object> adapter = (BaseVideoListAdapter<Object>) mList.getAdapter();
        BaseVideoListAdapter<Object>.BaseVideoListItemViewHolder holder = adapter.createViewHolder(mList, 0);
        adapter.bindViewHolder(holder, 0);
        // Kept so that a result can be delivered as if position 0's fetch finished after the
        // holder was recycled and bound to position 1.
        int staleRequestId = holder.mImageFetchRequestId;
        adapter.onViewRecycled(holder);
        adapter.bindViewHolder(holder, 1);

        Bitmap stale = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888);
        holder.onImageFetchComplete(stale, staleRequestId);

        ImageView thumbnail = holder.itemView.findViewById(R.id.video_thumbnail_image_view);
        // A null drawable or a placeholder passes; only showing the stale bitmap itself fails.
        assertFalse(thumbnail.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) thumbnail.getDrawable()).getBitmap() == stale);
    }
}
