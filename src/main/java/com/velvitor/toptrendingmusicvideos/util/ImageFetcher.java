/*
 * Loads thumbnail bitmaps from three tiers: a process-wide in-memory LRU cache keyed by URL, the
 * DiskCache keyed by image name and platform folder, and finally the network. On a memory hit,
 * fetchImage answers at once. Otherwise it records a new ImageFetcherTask with its listener in
 * mRequestMap under a fresh request id and runs the task on a background thread. The task's
 * main-thread callbacks feed imageFetchComplete or imageFetchCancelled, which notify the listener,
 * drop the map entry and, after a successful load, fill the memory cache. The returned request ids
 * let callers cancel single fetches.
 */
package com.velvitor.toptrendingmusicvideos.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.util.SparseArray;

import androidx.collection.LruCache;
import androidx.core.graphics.BitmapCompat;
import androidx.core.util.Pair;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ImageFetcher {

    /**
     * Budget in kilobytes equal to one eighth of the maximum heap: a 256 MiB heap gives 268435456
     * / 8192 = 32768 KB, about 32 MiB of bitmaps.
     */
    private static final int MAX_THUMBNAIL_CACHE_SIZE = (int) Runtime.getRuntime().maxMemory() / 8192;
    /**
     * Static, so every ImageFetcher instance shares this memory cache.
     */
    private static final LruCache<String, Bitmap> LRU_THUMBNAIL_CACHE =
            new LruCache<String, Bitmap>(MAX_THUMBNAIL_CACHE_SIZE) {
                // Integer division rounds down: a 100x100 ARGB_8888 bitmap (40000 bytes) with a
                // 40-byte key counts as 39 KB, and an entry under 1 KB counts as 0.
                @Override
                protected int sizeOf(String key, Bitmap bitmap) {
                    // The cache size is measured in kilobytes rather than number of items.
                    return (BitmapCompat.getAllocationByteCount(bitmap) + key.getBytes().length) / 1024;
                }
            };

    /**
     * Pending fetches by request id; entries exist only for started tasks and are removed once the
     * task completes or is cancelled.
     */
    private SparseArray<Pair<ImageFetcherTask, ImageFetchListener>> mRequestMap = new SparseArray<>();
    private DiskCache mDiskCache;
    /**
     * The width of the latest fetchImage call; each task keeps the one it was started with.
     */
    private float mImageWidth;

    /**
     * The one-argument callback serves memory-cache hits only, the two-argument one serves
     * finished tasks, whose bitmap may be null when both disk and network fail.
     */
    public static interface ImageFetchListener {
        public void onImageFetchComplete(Bitmap bitmap);

        public void onImageFetchComplete(Bitmap bitmap, int requestId);
        public void onImageFetchCancelled(int requestId);
    }

    public ImageFetcher(Context context) {
        mDiskCache = DiskCache.getInstance(context);
    }

    public int fetchImage(String name, String thumbnailUrl, String platformDirName, float imageWidth,
                          ImageFetchListener listener) {

        mImageWidth = imageWidth;

        // generate unique id for this fetch operation
        final int requestId = RequestIdGenerator.getRequestId();
        // first look if the Bitmap is already available in the LRU cache
        Bitmap cachedBitmap = LRU_THUMBNAIL_CACHE.get(thumbnailUrl);
        // A memory hit calls the listener synchronously on the caller's thread and never enters
        // mRequestMap, so stopImageFetch with this id does nothing.
        if (cachedBitmap != null) {
            notifyImageFetchComplete(cachedBitmap, listener);
            return requestId;
        }

        ImageFetcherTask task = new ImageFetcherTask(requestId, name, platformDirName);
        mRequestMap.put(requestId, new Pair<ImageFetcherTask, ImageFetchListener>(task, listener));
        // THREAD_POOL_EXECUTOR lets several thumbnails load in parallel instead of queuing on the
        // serial default executor.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, thumbnailUrl);
        } else {
            task.execute(thumbnailUrl);
        }

        return requestId;
    }

    public void stopImageFetch(int requestId) {
        Pair<ImageFetcherTask, ImageFetchListener> pair = mRequestMap.get(requestId);
        if (pair != null && pair.first != null) {
            pair.first.cancel(true);
        }
    }

    /**
     * Shrinks the shared cache to at most 2 KB, which evicts nearly every bitmap.
     */
    public static void onTrimMemory() {
        LRU_THUMBNAIL_CACHE.trimToSize(2);
    }

    public void cleanUp() {
        // Cancellation callbacks run later on the main thread, and the map is cleared right after
        // this loop, so those callbacks find no entry and notify no listener.
        cancelAllRequests();
        mRequestMap.clear();
        LRU_THUMBNAIL_CACHE.evictAll();
    }

    private void cancelAllRequests() {
        for (int i = 0; i < mRequestMap.size(); ++i) {
            int requestId = mRequestMap.keyAt(i);
            stopImageFetch(requestId);
        }
    }

    /**
     * Runs on the main thread from onPostExecute; a null bitmap still reaches the listener but is
     * kept out of the memory cache.
     */
    private void imageFetchComplete(String url, Bitmap bitmap, int requestId) {
        Pair<ImageFetcherTask, ImageFetchListener> pair = mRequestMap.get(requestId);
        if (pair != null) {
            notifyImageFetchComplete(bitmap, requestId, pair.second);
        }
        // clean up request map
        mRequestMap.delete(requestId);

        addImageToLruCache(url, bitmap);
    }

    private void imageFetchCancelled(int requestId) {
        Pair<ImageFetcherTask, ImageFetchListener> pair = mRequestMap.get(requestId);
        if (pair != null) {
            notifyImageFetchCancelled(requestId, pair.second);
        }
        // clean up request map
        mRequestMap.delete(requestId);
    }

    private void notifyImageFetchComplete(Bitmap bitmap, ImageFetchListener listener) {
        if (listener != null) {
            listener.onImageFetchComplete(bitmap);
        }
    }

    private void notifyImageFetchComplete(Bitmap bitmap, int requestId, ImageFetchListener listener) {
        if (listener != null) {
            listener.onImageFetchComplete(bitmap, requestId);
        }
    }

    private void notifyImageFetchCancelled(int requestId, ImageFetchListener listener) {
        if (listener != null) {
            listener.onImageFetchCancelled(requestId);
        }
    }

    private void addImageToLruCache(String imageUrl, Bitmap bitmap) {
        // An existing entry for the same URL is not replaced.
        if (bitmap != null && LRU_THUMBNAIL_CACHE.get(imageUrl) == null) {
            LRU_THUMBNAIL_CACHE.put(imageUrl, bitmap);
        }
    }

    private void addImageToDiskCache(String imageName, Bitmap bitmap, String platformName) {
        if (mDiskCache != null && bitmap != null) {
            mDiskCache.saveImageFile(imageName, bitmap, platformName);
        }
    }

    private Bitmap getImageFromDiskCache(String imageName, String platformName) {
        if (mDiskCache == null) {
            return null;
        }
        // getFile returns null for a missing file, which ends the lookup as a miss.
        File imageFile = mDiskCache.getFile(imageName, platformName);
        if (imageFile == null) {
            return null;
        }
        FileInputStream in = null;
        Bitmap imageBitmap = null;
        try {
            in = new FileInputStream(imageFile);
            // decodeStream gives null for unreadable data, which the task treats as a miss and
            // then downloads again.
            imageBitmap = BitmapFactory.decodeStream(in);
        } catch (FileNotFoundException e) {
            // ignore
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }
        return imageBitmap;
    }

    private class ImageFetcherTask extends AsyncTask<String, Void, Bitmap> {
        private int mRequestId;
        private String mThumbnailUrl;
        private String mImageName;
        private String mImageSource;
        private float mImageWidth = ImageFetcher.this.mImageWidth;

        public ImageFetcherTask(int requestId, String imageName, String imageSource) {
            mRequestId = requestId;
            mImageName = imageName;
            mImageSource = imageSource;
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            Bitmap bitmap = null;
            HttpURLConnection conn = null;
            InputStream in = null;
            mThumbnailUrl = params[0];
            try {
                // fetch image from local disk cache
                bitmap = getImageFromDiskCache(mImageName, mImageSource);
                if (bitmap != null) {
                    return bitmap;
                }
                URL url = new URL(mThumbnailUrl);
                conn = (HttpURLConnection) url.openConnection();
                int responseCode = conn.getResponseCode();
                // Any other status leaves bitmap null, so the listener receives null and nothing
                // is cached.
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    in = conn.getInputStream();
                    bitmap = BitmapFactory.decodeStream(in);
                    if (bitmap != null) { // adjust bitmap to image width
                        // Keeps the aspect ratio: a 480x360 source with width 240 gives ratio 0.75
                        // and a 240x180 result; the int casts truncate fractional sizes.
                        float ratio = (float) bitmap.getHeight() / (float) bitmap.getWidth();
                        bitmap = Bitmap.createScaledBitmap(bitmap, (int) mImageWidth, (int) (mImageWidth * ratio), true);
                    }
                    // Saved under the image name, so a later fetch for the same name and platform
                    // skips the network even when its URL differs.
                    addImageToDiskCache(mImageName, bitmap, mImageSource); // save image to disk cache
                }
            } catch (IOException e) {
                e.printStackTrace();
                // Connection or read failures also end with null being passed to the listener.
                return null;
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            imageFetchComplete(mThumbnailUrl, bitmap, mRequestId);
        }

        @Override
        protected void onCancelled() {
            imageFetchCancelled(mRequestId);
        }
    }

}
