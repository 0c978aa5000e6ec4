package com.norvelor.encuratecore;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.AuthFailureError;
import com.android.volley.Cache;
import com.android.volley.Network;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.NoCache;
import com.norvelor.encuratecore.logging.EventLogger;
import com.norvelor.encuratecore.models.AppModel;
import com.norvelor.encuratecore.models.AssetModel;
import com.norvelor.encuratecore.models.EventModel;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Background job that checks the server for live events, rewrites the cached per-locale config
 * files, and then downloads any event images not yet on disk. The job is finished only through
 * cleanup(), once every pending asset has been removed from liveAssetInfoMap.
 */
public class LiveEventsJobService extends JobService {
    public static final String LIVE_EVENTS_UPDATE_SUCCESS = "com.norvelor.encuratecore.LIVE_EVENTS_UPDATE_SUCCESS";

    // The live-events server; the system property "liveEventsServer" points the job elsewhere.
    private final String server = System.getProperty("liveEventsServer", "https://api.live-events.example");

    private JobParameters params;
    private LocalBroadcastManager broadcaster;

    private RequestQueue queue;
    private Handler uiHandler;

    /**
     * Keyed by asset id, this holds the assets still waiting to be saved. An entry with a null
     * presigned URL must first be resolved through downloadLiveAsset(). When the map empties, the
     * job ends. Once the downloads start, the worker, main and save threads use it only within
     * this service's synchronized methods.
     */
    final HashMap<String, LiveAssetInfo> liveAssetInfoMap = new HashMap<>();

    /**
     * This is set in parseNetworkResponse() before the listener runs, and reset to 0 by cleanup().
     * Any value other than 200 sends the job down the reschedule path.
     */
    private int liveEventsResponseStatusCode = 0;
    /**
     * Status codes per asset id, filled in parseNetworkResponse() before that asset's listener
     * fires. A missing entry is treated as success.
     */
    private Map<String, Integer> assetResponseStatusCodes = new ConcurrentHashMap<>();

    @Override
    public void onCreate(){
        super.onCreate();
    }
    @Override
    public void onDestroy(){
        super.onDestroy();
    }

    @Override
    public boolean onStartJob(final JobParameters params){
        // If the app is not loaded, nothing starts and false is returned, so the job ends at once.
        if(AppManager.getInstance().appIsLoaded()) {
            this.params = params;
            boolean configFileExists = false;
            File f = null;
            try{
                String m_appConfigFilePath = AppManager.getInstance().getConfigFilePath(this);
                f = new File (getCacheDir(), m_appConfigFilePath);
                configFileExists = f.exists();
            }catch (NullPointerException e){
                getLogger().appIntegrityError("Unable to check if App Config File exists.");
                e.printStackTrace();
            }
            if(configFileExists){
                // Check to see if the config file has a new(er) publish id than what we already have.
                FileInputStream fis = null;
                try{
                    fis = new FileInputStream(f);
                    // available() is used as the full file size, so a short read would leave the
                    // buffer partly zero and make the JSON parse fail.
                    byte[] data = new byte[fis.available()];
                    fis.read(data);
                    JSONObject newApp = new JSONObject(new String(data, "UTF-8"));
                    String newPublishId = newApp.getString("publishId");
                    // Only the in-memory publish id is updated here. The URLs built below use it,
                    // so the check runs against the newest publish.
                    if(newPublishId != null && !newPublishId.equals(AppManager.getApp().getPublishId())){
                        // A new publish happened since we last downloaded the app.
                        AppManager.getApp().setPublishId(newPublishId);
                    }
                }catch (IOException | JSONException e){
                    getLogger().appIntegrityError("Cannot read publishId from cached ");
                    e.printStackTrace();
                }finally {
                    try{
                        // fis is null when the stream failed to open; the NullPointerException
                        // catch covers that case.
                        fis.close();
                    }catch (NullPointerException | IOException e){
                        e.printStackTrace();
                    }
                }
            }

            // 1.) download the live event information
            // 2.) load the app from the live events information
            //          -- which includes, downloading new assets
            //          -- and, saving that information.
            downloadLiveEvents();
            // Returning true keeps the job alive while the Volley callbacks run; jobFinished is
            // called later from cleanup().
            return true;
        }
        return false;
    }

    private void downloadLiveEvents(){
        getLogger().liveEventsCheckDidBegin(AppManager.getApp().getPublishId());
        final String eventsInfoUrl = server + "/" + AppManager.getApp().getStage() + "/" + AppManager.getApp().getDomain() + "/public/" + AppManager.getApp().getID() + "/" + AppManager.getApp().getPublishId() + "/events?update=true";

        // Get events JSON from server.
        JsonObjectRequest eventsInfoRequest = new JsonObjectRequest
                (Request.Method.GET, eventsInfoUrl, null, new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        // The status code is checked as well as the body, so a non-200 reply that
                        // still parses as JSON is treated as a failure and rescheduled.
                        if(response != null && liveEventsResponseStatusCode == 200) {
                            getLogger().liveEventsDownloaded(eventsInfoUrl);

                            // The map is rebuilt from this response, so stale entries from an
                            // earlier run cannot keep the job waiting.
                            liveAssetInfoMap.clear();

                            JSONObject assetsInfo = null;

                            // Prepare for assets
                            if (response.has("assets")) {
                                try {
                                    assetsInfo = response.getJSONObject("assets");
                                } catch (JSONException e) {
                                    getLogger().appIntegrityError(e.getMessage());
                                    e.printStackTrace();
                                }
                            }

                            // Attempt to load new assets from events JSON data.
                            if (assetsInfo != null) {
                                Iterator<String> keys = assetsInfo.keys();
                                while (keys.hasNext()) {
                                    String key = keys.next();
                                    // Assets the app already knows are skipped. A presigned URL is
                                    // stored only for new ones; if the value cannot be read, the
                                    // entry is still added with a null URL and is later fetched
                                    // through downloadLiveAsset().
                                    if (AppManager.getApp().getAsset(key) == null) {
                                        String url = null;
                                        try {
                                            url = assetsInfo.getString(key);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                        LiveAssetInfo info = new LiveAssetInfo();
                                        if (url != null){
                                            info.setPresignedUrl(url);
                                        }
                                        liveAssetInfoMap.put(key, info);
                                    }
                                }
                            }

                            if(response.has("locales")) {
                                try {
                                    JSONArray locales = response.getJSONArray("locales");
                                    for (int i = 0; i < locales.length(); i++) {
                                        // An empty locale maps to "norvelor.json". Any other
                                        // locale, for example "fr", maps to "norvelor-fr.json".
                                        // The locale string is also the key into "apps".
                                        String locale = "";
                                        if(locales.getString(i) != null){
                                            locale = locales.getString(i);
                                        }
                                        String fileName = "";
                                        if(locale.equals("")){
                                            fileName = String.format("%s.%s", "norvelor", "json");
                                        }else{
                                            fileName = String.format("%s-%s.%s", "norvelor", locale, "json");
                                        }
                                        FileOutputStream outputStream = null;
                                        File f = new File(getCacheDir(), fileName);
                                        // The config is read before the file is opened, so a
                                        // missing apps entry leaves the cached file as it was. A
                                        // failure skips every later locale in the array.
                                        byte[] appConfig = response.getJSONObject("apps").getString(locale).getBytes();
                                        outputStream = new FileOutputStream(f);
                                        try {
                                            outputStream.write(appConfig);
                                            outputStream.flush();
                                        } finally {
                                            outputStream.close();
                                        }
                                    }
                                } catch (JSONException | IOException | NullPointerException e) {
                                    e.printStackTrace();
                                    getLogger().appIntegrityError(e.getMessage());
                                }
                            }

                            // Loading runs through AppManager, which is expected to call
                            // loadEventsAssets() back with the updated app, or cleanup() when it
                            // cannot load it.
                            loadEventsPublish();

                        } else {
                            cleanup(true);
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(final VolleyError error) {
                        getLogger().appIntegrityError(error.toString());
                        cleanup(true);
                    }
                }){

                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        final Map<String, String> params = new HashMap<String, String>();
                        params.put("update", "true");
                        return params;
                    }

                    @Override
                    protected Response<JSONObject> parseNetworkResponse(final NetworkResponse response) {
                        // This runs on the Volley network thread before onResponse, which is why
                        // the status code is already stored when the listener reads it.
                        liveEventsResponseStatusCode = response.statusCode;
                        return super.parseNetworkResponse(response);
                    }
                };

        getRequestQueue().add(eventsInfoRequest);
    }

    private void loadEventsPublish() {
        AppManager.getInstance().loadEventsPublishConfig(this);
    }

    /**
     * Works out which event images still need to be fetched. It merges them with the presigned
     * URLs from the events response, then starts one download per asset, or finishes at once when
     * nothing is pending.
     */
    public synchronized void loadEventsAssets(AppModel updatedApp){
        // Check to see what assets make sense to keep.
        List<AssetModel> assetsToKeep = new ArrayList<>();
        for(EventModel e : AppManager.getApp().getEvents()){
            String imageAssetID = e.getImageAssetID();
            // Only assets the current app lacks but the updated app defines are considered.
            if(AppManager.getApp().getAsset(imageAssetID) == null) {
                AssetModel keeper;
                if((keeper = updatedApp.getAsset(imageAssetID)) != null)
                    assetsToKeep.add(keeper);
            }
        }

        // Now remove any assets that exist already!
        for(AssetModel asset : assetsToKeep){
            // Check to see if we already have the asset
            File f = new File(getCacheDir(), asset.getPath());
            // A file already on disk needs no download, so it is dropped from the pending set.
            if(f.exists()){
                liveAssetInfoMap.remove(asset.getId());
            }else if (liveAssetInfoMap.containsKey(asset.getId()) && liveAssetInfoMap.get(asset.getId()).getPresignedUrl() != null){
                Log.d("LiveEvents", "PresignedUrl came from the LiveEvents response!");
            }else{
                LiveAssetInfo info = new LiveAssetInfo();
                info.setPresignedUrl(null);
                liveAssetInfoMap.put(asset.getId(), info);
            }
        }

        // An asset the updated app does not define cannot be fetched, so it is not waited for.
        for(Iterator<String> unknown = liveAssetInfoMap.keySet().iterator(); unknown.hasNext(); )
            if(updatedApp.getAsset(unknown.next()) == null) unknown.remove();

        try{
            Set<String> keys = liveAssetInfoMap.keySet();
            // With nothing to download, the job finishes successfully without rescheduling.
            if(keys.size() == 0)
                cleanup(false);
            else {
                Iterator<String> iterator = keys.iterator();
                while (iterator.hasNext()) {
                    final String key = iterator.next();
                    AssetModel asset = updatedApp.getAsset(key);
                    if (asset == null)
                        throw new NullPointerException("Requested Asset doesn't exist.");

                    // The asset is registered only once it is saved, in removePresignedUrlAndCleanup.
                    if(liveAssetInfoMap.get(key).getPresignedUrl() == null) {
                        downloadLiveAsset(asset);
                    }else{
                        final String presignedUrl = liveAssetInfoMap.get(key).getPresignedUrl();
                        // Picasso's into() must be called on the main thread, so the save is
                        // posted to the main-looper handler.
                        getUiHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                saveImage(getApplicationContext(), presignedUrl, asset);
                            }
                        });
                    }
                }
            }
        }catch (NullPointerException e){
            getLogger().appIntegrityError(e.getMessage());
            e.printStackTrace();
        }
    }

    public void downloadLiveAsset(final AssetModel asset) {
        final String assetUrl = server + "/" + AppManager.getApp().getStage() + "/" + AppManager.getApp().getDomain() + "/public/" + AppManager.getApp().getID() + "/" + AppManager.getApp().getPublishId() + "/asset/" + asset.getId();
        JsonObjectRequest assetRequest = new JsonObjectRequest
                (Request.Method.GET, assetUrl, null, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // If there are no errors, grab the download url and save the image.
                        try {
                            Integer responseStatusCode = assetResponseStatusCodes.get(asset.getId());
                            // A null status code is treated as success, matching the case where
                            // parseNetworkResponse was not reached.
                            if(response != null && response.length() != 0 && (responseStatusCode == null || responseStatusCode == 200 )){
                                getLogger().assetDownloaded(assetUrl);
                                String url = response.getString("presignedUrl");
                                getUiHandler().post(new Runnable(){
                                    @Override
                                    public void run(){
                                        // The image load is started from the UI/Main thread.
                                        saveImage(getApplicationContext(), url, asset);
                                    }
                                });
                            }else{
                                removePresignedUrlAndCleanup(asset, true);
                            }
                        } catch (JSONException e) {
                            getLogger().appIntegrityError("Unable to get the presignedUrl from the response.");
                            e.printStackTrace();
                            removePresignedUrlAndCleanup(asset, true);
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(final VolleyError error) {
                        getLogger().appIntegrityError(error.toString());
                        removePresignedUrlAndCleanup(asset, true);
                    }
                }){
            @Override
            protected Response<JSONObject> parseNetworkResponse(final NetworkResponse response) {
                assetResponseStatusCodes.put(asset.getId(), response.statusCode);
                return super.parseNetworkResponse(response);
            }
        };
        getRequestQueue().add(assetRequest);
    }

    private synchronized void saveImage(Context ctx, String url, AssetModel asset){
        if(asset.isImage()){
            Picasso.get()
                    .load(url)
                    .memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
                    .into(getTarget(ctx, asset));
        }else{
            // Only images are saved; any other asset is done here.
            removePresignedUrlAndCleanup(asset, false);
        }
    }

    /**
     * The Target is stored in liveAssetInfoMap because Picasso holds targets only weakly; without
     * a strong reference, the callback could be lost before the load finishes.
     */
    private Target getTarget(final Context ctx, final AssetModel asset){
        // create new target
        // figure out what file might be there
        // save it

        Target target = new Target(){

            @Override
            public void onBitmapLoaded(final Bitmap bitmap, Picasso.LoadedFrom from){
                // Save in background thread
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        FileOutputStream out = null;
                        try {
                            // The asset path must take the form "dir/file", for example
                            // "images/a.png". A path without "/" throws here and is treated as a
                            // failed download.
                            String dirString = asset.getPath().split("/")[0];
                            String fileString = asset.getPath().split("/")[1];
                            File dir = new File(ctx.getCacheDir(), dirString);
                            dir.mkdirs();
                            File f = new File(dir, fileString);
                            f.createNewFile();
                            out = new FileOutputStream(f);
                            String fileExt = "";
                            if(asset.getFileType() != null)
                                fileExt = asset.getFileType().split("/")[1];
                            if(fileExt.equals("jpeg")){
                                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                            }else if(fileExt.equals("png")) {
                                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                            }
                        } catch (IOException | NullPointerException | ArrayIndexOutOfBoundsException e) {
                            e.printStackTrace();
                            getLogger().assetDownloadError(e.getMessage());

                            // On failure the asset is removed with reschedule set; the call in the
                            // finally block below then finds it gone and does nothing.
                            removePresignedUrlAndCleanup(asset, true);

                        } finally {
                            try {
                                out.flush();
                                out.close();
                            } catch (IOException | NullPointerException e) {
                                e.printStackTrace();
                                getLogger().appIntegrityError(e.getMessage());
                            }

                            // Need to remove the PresignedUrl from liveAssetInfoMap
                            removePresignedUrlAndCleanup(asset, false);
                        }
                    }
                }).start();
            }
            @Override
            public void onBitmapFailed(Exception e, Drawable errorDrawable){
                getLogger().assetDownloadError(e.getMessage());
                removePresignedUrlAndCleanup(asset, true);
            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable){

            }
        };
        // The entry must still exist; if it was removed first, this throws a NullPointerException.
        liveAssetInfoMap.get(asset.getId()).setImageSaveTarget(target);
        return target;
    }

    /**
     * Removes the asset from the pending set and ends the job once nothing remains. reschedule
     * only has an effect when this asset was the last one. An asset removed without reschedule is
     * done and is registered with the app; a failed one stays unknown, so a later run fetches it
     * again. A call for an asset no longer pending does nothing.
     */
    private synchronized void removePresignedUrlAndCleanup(AssetModel asset, boolean reschedule){
        if(liveAssetInfoMap.remove(asset.getId()) == null)
            return;
        if(!reschedule)
            AppManager.getApp().addAsset(asset);
        if(liveAssetInfoMap.isEmpty()){
            cleanup(reschedule);
        }
    }

    /**
     * Ends the job: it broadcasts, resets the state for the next run, stops networking and pending
     * posts, then reports to the scheduler. The success broadcast is sent even when reschedule is
     * true.
     */
    void cleanup(boolean reschedule){
        broadcastLiveEventsUpdateSuccess();
        getLogger().liveEventsCheckDidComplete(AppManager.getApp().getPublishId());
        // Reset response values.
        liveEventsResponseStatusCode = 0;
        assetResponseStatusCodes.clear();

        // Cancel pending handler callbacks.
        if(uiHandler != null) {
            // Passing null removes every pending save runnable, so posted saveImage calls for this
            // job never run.
            uiHandler.removeCallbacksAndMessages(null);
        }

        // Stop the queue.
        if(queue != null) {
            queue.stop();
            queue = null;
        }

        // Remove waiting assets from list.
        liveAssetInfoMap.clear();

        broadcaster = null;

        jobFinished(params, reschedule);
    }

    private void broadcastLiveEventsUpdateSuccess() {
        Intent intent = new Intent(LIVE_EVENTS_UPDATE_SUCCESS);
        getBroadcaster().sendBroadcast(intent);
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Returning false means the system will not retry a stopped job. In-flight requests are
        // not cancelled here.
        return false;
    }

    /**
     * The queue is created lazily without an HTTP cache, so every check fetches fresh data.
     * cleanup() stops it and sets it to null, which lets the next run build a new one.
     */
    private RequestQueue getRequestQueue(){
        if(queue == null){
            // Instantiate the cache
            Cache cache = new NoCache();
            // Setup the network to use the HttpURLConnection-based HTTP stack.
            Network network = new BasicNetwork(new HurlStack());

            // Instantiate the RequestQueue with the cache and network.
            // Start the queue.
            queue = new RequestQueue(cache, network);
            queue.start();
        }
        return queue;
    }

    private Handler getUiHandler(){
        if(uiHandler == null){
            uiHandler = new Handler(Looper.getMainLooper());
        }
        return uiHandler;
    }

    private LocalBroadcastManager getBroadcaster(){
        if(broadcaster == null){
            broadcaster = LocalBroadcastManager.getInstance(this);
        }
        return broadcaster;
    }

    private EventLogger getLogger(){
        return AppManager.getInstance().getLogger();
    }

    //region Inner Classes

    private static class LiveAssetInfo {
        private String presignedUrl;
        private Target imageSaveTarget;

        public LiveAssetInfo(){}
        public void setImageSaveTarget(Target t){
            imageSaveTarget = t;
        }
        public void setPresignedUrl(String presignedUrl){
            this.presignedUrl = presignedUrl;
        }
        public String getPresignedUrl(){
            return presignedUrl;
        }
    }

    //endregion
}
