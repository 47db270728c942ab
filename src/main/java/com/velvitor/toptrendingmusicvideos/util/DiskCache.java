/*
 * Keeps downloaded thumbnail bitmaps as PNG files in a thumbnails folder under the app's external
 * cache directory, with one subfolder per video platform. One shared instance is built on the
 * first getInstance call. Its constructor finds and creates the folders, and every other method
 * returns null, false or nothing when that folder could not be set up or storage is unavailable.
 * Callers pass a file name and an optional subfolder name, and use the same pair when saving,
 * reading and cleaning.
 */
package com.velvitor.toptrendingmusicvideos.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class DiskCache {

    /**
     * Process-wide instance, so the Context passed on the first call fixes the folders for every
     * later caller.
     */
    private static DiskCache diskCacheInstance = null;
    private File mCacheDirectory;

    public static DiskCache getInstance(Context context) {
        if (diskCacheInstance == null) {
            diskCacheInstance = new DiskCache(context);
        }
        return diskCacheInstance;
    }

    /**
     * When external storage is not mounted or has no cache directory, mCacheDirectory stays null
     * and every later call on this instance gives up; the instance is not rebuilt if storage
     * appears afterwards.
     */
    private DiskCache(Context context) {
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            return;
        }
        File cacheDir = context.getExternalCacheDir();
        if (cacheDir != null) {
            String thumbnailsPath = cacheDir.getPath() + File.separator + "thumbnails";
            mCacheDirectory = new File(thumbnailsPath);
            if (!mCacheDirectory.exists()) {
                mCacheDirectory.mkdir();
            }
            // create folders for Platform specific image storage
            File youtubeDir = new File(mCacheDirectory.getPath() + File.separator + "youtube");
            if (!youtubeDir.exists()) {
                youtubeDir.mkdir();
            }
            File dailymotionDir = new File(mCacheDirectory.getPath() + File.separator + "dailymotion");
            if (!dailymotionDir.exists()) {
                dailymotionDir.mkdir();
            }
        }
    }

    public File getFile(String fileName, String dirName) {
        // Reading is allowed on a read-only mount too; only a missing or unmounted volume stops
        // it.
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) && !Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {
            return null;
        }
        if (mCacheDirectory == null) {
            return null;
        }
        String dirPath = mCacheDirectory.getPath();
        // A null or empty dirName resolves against the thumbnails folder itself, e.g. ("a.png",
        // "") gives thumbnails/a.png.
        if (!TextUtils.isEmpty(dirName)) {
            dirPath += File.separator + dirName;
        }
        File file = new File(dirPath + File.separator + fileName);
        // A path that does not exist yields null, so callers can treat null as a cache miss.
        if (file.exists()) {
            return file;
        } else {
            return null;
        }
    }

    public boolean saveImageFile(String fileName, Bitmap image, String dirName) {
        // Unlike getFile, saving needs a writable mount.
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) || Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {
            return false;
        }
        if (mCacheDirectory == null) {
            return false;
        }
        String dirPath = mCacheDirectory.getPath();
        if (!TextUtils.isEmpty(dirName)) {
            dirPath += File.separator + dirName;
        }
        // Any existing file with the same name is overwritten.
        File file = new File(dirPath + File.separator + fileName);
        FileOutputStream outStream = null;
        boolean isImageSaved = false;
        try {
            outStream = new FileOutputStream(file);
            // PNG is lossless, so the quality value 100 has no effect; the result is false when
            // the bitmap could not be written, and stays false if the stream could not be opened.
            isImageSaved = image.compress(Bitmap.CompressFormat.PNG, 100, outStream);
        } catch (IOException e) {
            // ignore
        } finally {
            if (outStream != null) {
                try {
                    outStream.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }
        return isImageSaved;
    }

    /**
     * Deletes only plain files lying directly in the thumbnails folder and leaves the platform
     * subfolders and their contents in place.
     */
    public void cleanLegacyFiles() {
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) || Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {
            return;
        }
        if (mCacheDirectory == null || !mCacheDirectory.exists()) {
            return;
        }
        File dir = new File(mCacheDirectory.getPath());
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (!file.isDirectory()) {
                    file.delete();
                }
            }
        }
    }

    /**
     * Empties the named subfolder but keeps the subfolder itself; a null or empty dirName empties
     * the whole thumbnails folder, platform subfolders included.
     */
    public void clean(String dirName) {
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) || Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {
            return;
        }
        if (mCacheDirectory == null || !mCacheDirectory.exists()) {
            return;
        }
        String dirPath = mCacheDirectory.getPath();
        if (!TextUtils.isEmpty(dirName)) {
            dirPath += File.separator + dirName;
        }
        File dir = new File(dirPath);
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                deleteRecursive(file);
            }
        }
    }

    /**
     * Children are deleted before their directory because File.delete fails on a non-empty
     * directory; failed deletions are not reported.
     */
    private void deleteRecursive(File file) {
        if (file == null) {
            return;
        }
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            if (files != null) {
                for (File f : files) {
                    deleteRecursive(f);
                }
            }
        }
        file.delete();
    }

}
