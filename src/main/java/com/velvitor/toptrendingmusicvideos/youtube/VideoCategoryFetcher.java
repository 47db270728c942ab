/*
 * Resolves a YouTube video category title to its category id, answering at once from
 * Util.getYoutubeCategoryId when that returns an id, and otherwise querying the YouTube Data API
 * videoCategories list for a region on a background AsyncTask. The constructor builds one reusable
 * list request, and each network fetch sets that request's region code and hands it to a new task.
 * The task's onPostExecute runs on the main thread, looks for an item whose title equals the
 * requested category, and reports the id or an error through the registered listener. A found id
 * is also passed to Util.saveYoutubeCategoryId. Set the listener before fetching, because results
 * that arrive while none is set are dropped.
 */
package com.velvitor.toptrendingmusicvideos.youtube;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.velvitor.toptrendingmusicvideos.R;
import com.velvitor.toptrendingmusicvideos.util.Util;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpStatusCodes;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.youtube.YouTube;
import com.google.api.services.youtube.model.VideoCategory;
import com.google.api.services.youtube.model.VideoCategoryListResponse;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.concurrent.TimeUnit;

public class VideoCategoryFetcher {
    private Context mContext;
    private YouTube.VideoCategories.List mCategoryList;
    private VideoCategoryFetchTask mVideoCategoryFetchTask;
    private VideoCategoryFetchCompleteListener mVideoCategoryFetchCompleteListener;

    public VideoCategoryFetcher(Context context) throws IOException {
        mContext=context;
        final YouTube youTube=new YouTube.Builder(new NetHttpTransport.Builder().build(), JacksonFactory.getDefaultInstance(), new HttpRequestInitializer() {
            @Override
            public void initialize(HttpRequest request) throws IOException {
                // TimeUnit turns 10 seconds into 10000 ms, and every request made by this client
                // uses that value for both its connect and read timeout.
                final int TIMEOUT = (int) TimeUnit.SECONDS.toMillis(10);
                request.setConnectTimeout(TIMEOUT);
                request.setReadTimeout(TIMEOUT);
            }
        }).setApplicationName(mContext.getString(R.string.app_name))
                .build();
        // The field filter returns only each item's id and snippet title, which are all that
        // onPostExecute reads. The region code is left unset here and is set on each fetch.
        mCategoryList=youTube.videoCategories().list("snippet")
                .setFields("items(id,snippet/title)")
                .setKey(mContext.getString(R.string.youtube_api_key));
    }

    /**
     * A non-empty id from Util reaches the listener synchronously inside this call, with no
     * network request. Otherwise a new task starts only when no earlier task is pending or
     * running. A call made while a task is in flight is ignored, even for a different category or
     * region, so no callback ever comes for it.
     */
    public void fetchVideoCategoryId(String category, String regionCode){
        String categoryId=Util.getYoutubeCategoryId(mContext,category);
        if (!TextUtils.isEmpty(categoryId)){
            notifyVideoCategoryFetchComplete(category,categoryId);
        } else {
            if (mVideoCategoryFetchTask==null||(mVideoCategoryFetchTask.getStatus()!= AsyncTask.Status.PENDING&&mVideoCategoryFetchTask.getStatus()!=AsyncTask.Status.RUNNING)){
                // The request object is shared with any task that holds it. Its region is changed
                // only here, after the check that no task is active.
                mCategoryList.setRegionCode(regionCode);
                mVideoCategoryFetchTask=new VideoCategoryFetchTask(category,this);
                mVideoCategoryFetchTask.execute(mCategoryList);
            }
        }
    }

    public void setVideoCategoryFetchCompleteListener(VideoCategoryFetchCompleteListener listener){
        mVideoCategoryFetchCompleteListener=listener;
    }

    /**
     * cancel(true) interrupts the background thread if it is running. A cancelled AsyncTask skips
     * onPostExecute, so the listener gets neither a result nor an error.
     */
    public void stopFetchingVideoCategory(){
        if (mVideoCategoryFetchTask!=null&&(mVideoCategoryFetchTask.getStatus()== AsyncTask.Status.PENDING||mVideoCategoryFetchTask.getStatus()==AsyncTask.Status.RUNNING)){
            mVideoCategoryFetchTask.cancel(true);
        }
    }

    /**
     * The listener is called before the id is passed to Util for saving.
     */
    private void videoCategoryFetchComplete(String category, String id){
        notifyVideoCategoryFetchComplete(category,id);
        Util.saveYoutubeCategoryId(mContext,category,id);
    }

    private void notifyVideoCategoryFetchComplete(String category, String id){
        if(mVideoCategoryFetchCompleteListener!=null){
            mVideoCategoryFetchCompleteListener.onVideoCategoryFetchComplete(category,id);
        }
    }

    private void videoCategoryFetchError(VideoCategoryFetchError videoCategoryFetchError){
        if (mVideoCategoryFetchCompleteListener!=null){
            mVideoCategoryFetchCompleteListener.onVideoCategoryFetchError(videoCategoryFetchError);
        }
    }

    /**
     * The task is static and holds the fetcher only weakly, so a pending request does not keep the
     * fetcher alive. If the fetcher has been collected, the result is dropped.
     */
    private static class VideoCategoryFetchTask extends AsyncTask<YouTube.VideoCategories.List,Void,VideoCategoryListResponse>{
        private String mCategory;
        private YouTube.VideoCategories.List mVideoCategoryList;

        private WeakReference<VideoCategoryFetcher> mVideoCategoryFetcherWeakReference;

        private VideoCategoryFetchTask(String category, VideoCategoryFetcher categoryFetcher) {
            mCategory=category;
            mVideoCategoryFetcherWeakReference=new WeakReference<>(categoryFetcher);
        }

        @Override
        protected VideoCategoryListResponse doInBackground(YouTube.VideoCategories.List... videoCategoryLists) {
            VideoCategoryListResponse response=null;
            try {
                // The request is kept so that onPostExecute can read its last HTTP status. It is
                // stored before execute(), so it is set even when execute() throws.
                mVideoCategoryList=videoCategoryLists[0];
                response=mVideoCategoryList.execute();
            } catch (IOException e) {}
            return response;
        }

        @Override
        protected void onPostExecute(VideoCategoryListResponse videoCategoryListResponse) {
            final VideoCategoryFetcher fetcher=mVideoCategoryFetcherWeakReference.get();
            if (fetcher==null){
                return;
            }
            if (videoCategoryListResponse==null){
                fetcher.videoCategoryFetchError(new VideoCategoryFetchError("Response is null"));
            } else if (mVideoCategoryList.getLastStatusCode()!=HttpStatusCodes.STATUS_CODE_OK){
                // The message joins the status code and text, for example "404:Not Found".
                String message=mVideoCategoryList.getLastStatusCode()+":"+mVideoCategoryList.getLastStatusMessage();
                fetcher.videoCategoryFetchError(new VideoCategoryFetchError(message));
            } else {
                boolean found=false;
                for (VideoCategory category:videoCategoryListResponse.getItems()){
                    // Titles are compared exactly and case-sensitively, and the first match wins.
                    // The reported title is the one from the response, which equals mCategory.
                    if(category.getSnippet().getTitle().equals(mCategory)){
                        found=true;
                        fetcher.videoCategoryFetchComplete(category.getSnippet().getTitle(),category.getId());
                        break;
                    }
                }
                if (!found){
                    fetcher.videoCategoryFetchError(new VideoCategoryFetchError("Category does not exist:"+mCategory));
                }
            }
        }
    }

    public interface VideoCategoryFetchCompleteListener{
        void onVideoCategoryFetchComplete(String category, String id);
        void onVideoCategoryFetchError(VideoCategoryFetchError videoCategoryFetchError);
    }

    public static class VideoCategoryFetchError{
        String mErrorMessage;

        /**
         * The constructor is private, so only this outer class creates errors.
         */
        private VideoCategoryFetchError(String errorMessage) {
            mErrorMessage = errorMessage;
        }

        public String getErrorMessage() {
            return mErrorMessage;
        }
    }
}
