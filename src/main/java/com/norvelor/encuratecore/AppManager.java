/*
 * Keeps one process-wide AppManager that loads the localized JSON content config from the APK's
 * content assets, serves images from those assets or the cache directory, and holds the liked
 * points of interest and active tours. loadAppConfig stores the asset manager that the image,
 * locale and config readers open files through, so it has to run before them. As the
 * LocatorDelegate of the bound locator service, it turns beacon sightings into a current location,
 * which is broadcast, and an active locator, which opens a point-of-interest screen or posts a
 * notification. Locator state is shared between the locator callbacks and readers through
 * synchronized methods.
 */
package com.norvelor.encuratecore;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.IBinder;
import android.os.LocaleList;
import android.util.Log;
import android.widget.ImageView;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.norvelor.encuratecore.locator.LocatorDelegate;
import com.norvelor.encuratecore.locator.LocatorService;
import com.norvelor.encuratecore.logging.ConsoleLogger;
import com.norvelor.encuratecore.logging.EventLogger;
import com.norvelor.encuratecore.logging.JSONLogger;
import com.norvelor.encuratecore.models.AppModel;
import com.norvelor.encuratecore.models.AssetModel;
import com.norvelor.encuratecore.models.EddystoneModel;
import com.norvelor.encuratecore.models.LocationModel;
import com.norvelor.encuratecore.models.LocatorModel;
import com.norvelor.encuratecore.models.PointOfInterestModel;
import com.norvelor.encuratecore.models.TourModel;
import com.norvelor.encuratecore.models.TourStopModel;
import com.norvelor.encuratecore.pointsofinterest.PointOfInterestActivity;
import com.norvelor.encuratecore.pointsofinterest.PointsOfInterestActivity;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Target;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Beacon callbacks from LocatorService arrive here; the synchronized delegate methods lock this
 * instance, so locator state changes and the two locator ID getters never interleave.
 */
public class AppManager implements LocatorDelegate {

    // Broadcast action and extra for current location updates
    public static final String UPDATE_LOCATION_REQUEST = "com.norvelor.encuratecore.UPDATE_LOCATION_REQUEST";
    /**
     * Extra key under which the new location id travels; the broadcast sent when the current
     * locator is cleared carries the action without this extra.
     */
    public static final String UPDATE_CURRENT_LOCATION = "com.norvelor.encuratecore.UPDATE_CURRENT_LOCATION";

    // Notification channels
    public static final String POINTS_OF_INTEREST_NOTIFICATION = "com.norvelor.encuratecore.POINTS_OF_INTEREST_NOTIFICATION";
    /**
     * Channel IDs, created in startLocatorService on Android 8 and later and passed to the
     * notification builders; single-stop and multi-stop notifications use separate channels.
     */
    public static final String POINT_OF_INTEREST_NOTIFICATION = "com.norvelor.encuratecore.POINT_OF_INTEREST_NOTIFICATION";

    // Id of the locator notification
    private static final int NOTIFICATION_ID = 1;

    // Singleton instance
    private static final AppManager instance = new AppManager();

    // Content resources
    private AssetManager assetManager = null;

    // The launch activity the config load reports to; null once it has reported
    private NorvelorMainActivity loadingActivity = null;

    // Application model
    private final AppModel app = new AppModel();

    // Event logger
    private final EventLogger logger = new EventLogger();

    // Locator service
    private boolean mBound = false;
    /**
     * Assigned when the service binds; the notification methods return early while it is null, and
     * the current-locator methods use its broadcaster and context.
     */
    private LocatorService locatorService = null;
    /**
     * Handed out live by getLikedPointsOfInterests, so callers see and can change this set itself;
     * membership follows the points' equals and hashCode.
     */
    private final Set<PointOfInterestModel> likedPointsOfInterest = new HashSet<>();
    /**
     * Locator whose mapped location is current; null after clearCurrentLocator. Its timestamp
     * marks the last change and starts at construction, so the first dwell time counts from then.
     */
    private String currentLocatorID = null;
    private Date currentLocatorAt = new Date();
    /**
     * Locator whose tour stop was last shown; unlike the current locator it is never reset to null
     * here, so the same locator seen again shows nothing new.
     */
    private String activeLocatorID = null;
    private Date activeLocatorAt = new Date();

    // Tours
    private Set<TourModel> activeTours = new HashSet<>();
    /**
     * Start times keyed by tour id; entries stay after tours are paused, so a tour keeps its
     * recorded time until setTourStartedAt is called for it again.
     */
    private HashMap<String,Date> toursStartedAt = new HashMap<>();

    /**
     * The single instance is built when the class is first loaded, which also registers the
     * lifecycle observer below.
     */
    public static AppManager getInstance() {
        return instance;

    }

    // App lifecycle observer
    private final AppLifecycleObserver appLifecycleObserver = new AppLifecycleObserver();

    /**
     * Forwards each lifecycle change of the app process as a whole, as ProcessLifecycleOwner
     * reports it rather than per activity, to the event logger.
     */
    class AppLifecycleObserver implements LifecycleObserver {
        @OnLifecycleEvent(Lifecycle.Event.ON_START)
        void willEnterForeground() {
            Log.d("AppManager", "Starting the AppManager.");
            getLogger().appWillEnterForeground();
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
        void onEnterForeground() {
            Log.d("AppManager", "Resuming the AppManager.");
            getLogger().appDidBecomeActive();
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
        void willEnterBackground() {
            Log.d("AppManager", "Pausing the AppManager.");
            getLogger().appWillResignActive();
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
        void onEnterBackground() {
            Log.d("AppManager", "Stopping the AppManager.");
            getLogger().appDidEnterBackground();
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
        void onTerminate() {
            Log.d("AppManager", "Destroying AppManager.");
            getLogger().appWillTerminate();
        }
    }

    /**
     * Each instance built registers its own observer, and all fields are per instance, so only the
     * one from getInstance holds the shared state.
     */
    public AppManager() {
        ProcessLifecycleOwner.get().getLifecycle().addObserver(appLifecycleObserver);
    }

    public AppModel getAppModel() {
        return this.app;
    }

    /**
     * Static shortcut for the shared model; the config loaders fill this model in place rather
     * than replacing it.
     */
    public static AppModel getApp() {
        return getInstance().app;
    }

    @Override
    public EventLogger getLogger() { return this.logger; }

    /**
     * Decodes the asset at full size from the APK's content folder. Returns null for a null asset,
     * a missing file, undecodable data, or when memory runs out, the last also logged as an
     * integrity error.
     */
    public Bitmap getImage(AssetModel asset) {
        Bitmap bitmap = null;
        InputStream imageInputStream = null;
        if (asset == null) return null;

        try {
            // Lookup the asset as a resource
            imageInputStream = assetManager.open("content/" + asset.getPath());
            bitmap = BitmapFactory.decodeStream(imageInputStream);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (OutOfMemoryError e) {
            this.getLogger().appIntegrityError(e.toString());
            e.printStackTrace();
        } finally {
            if (imageInputStream != null) {
                try {
                    imageInputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return bitmap;
    }

    /**
     * Decodes in two passes: the first reads only the dimensions, the second decodes with a
     * power-of-two sample size. Halving stops as soon as either side would fall below its target,
     * so the result can be smaller than asked. Example: a 4000x3000 image in a 1000x800 box gives
     * factor 4, since 3000/4=750 is below 800, and a 1000x750 bitmap; width 1000 alone gives
     * factor 8 and a 500-pixel-wide bitmap.
     */
    public Bitmap getScaledImage(AssetModel asset, int width, int height) {
        Bitmap bitmap = null;
        InputStream imageInputStream = null;
        InputStream imageDataStream = null;
        if (asset == null) return null;

        try {
            // Lookup the asset as a resource
            imageInputStream = assetManager.open("content/" + asset.getPath());
            imageDataStream = null;

            // Pre-load the image to get its size
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(imageInputStream,null,bounds);
            // outWidth stays -1 when the header can't be read; the finally block still closes the
            // stream.
            if (bounds.outWidth == -1) return null;
            // The bounds pass has consumed this stream and it can't be rewound, so it is closed
            // and nulled to keep the finally block from closing it twice; a fresh stream is opened
            // for the real decode.
            imageInputStream.close();
            imageInputStream = null;

            // Compute the scaling factor
            int w = bounds.outWidth; int h = bounds.outHeight;
            // The same options object drives the real decode, now asking for a mutable bitmap with
            // pixels.
            bounds.inMutable = true;
            bounds.inJustDecodeBounds = false;
            // A height of zero or less means only the width is checked; an image already within
            // bounds is decoded at factor 1.
            boolean fits = (height > 0) ? (w <= width && h <= height) : (w <= width);
            int factor = 1;
            if (!fits && height > 0) {
                while ((h / factor) >= height && (w / factor) >= width) factor *= 2;
            } else if (!fits) {
                while ((w / factor) >= width) factor *= 2;
            }
            bounds.inSampleSize = factor;

            // Decode and scale the image
            imageDataStream = assetManager.open("content/" + asset.getPath());
            bitmap = BitmapFactory.decodeStream(imageDataStream,null,bounds);
        } catch (IOException | IllegalArgumentException e) {
            e.printStackTrace();
        } catch (OutOfMemoryError e) {
            this.getLogger().appIntegrityError(e.toString());
            e.printStackTrace();
        } finally {
            try {
                if (imageInputStream != null) { imageInputStream.close(); }
                if (imageDataStream != null) { imageDataStream.close(); }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return bitmap;
    }

    /**
     * Passes -1 so only the width decides the scaling.
     */
    public Bitmap getScaledImage(AssetModel asset, int width) {
        return getScaledImage(asset, width, -1);
    }

    /**
     * Loads asynchronously with Picasso: the bundled asset URI is preferred, the cache-directory
     * file is the fallback. Memory and disk caches are bypassed so a replaced file shows its new
     * content. A positive width or height resizes and keeps the whole image inside that box; with
     * both zero the image loads at its own size.
     */
    public void loadAndSetImage(Context context, ImageView imageView, AssetModel asset, int width, int height) {
        Picasso picasso = Picasso.get();

        if (asset == null) return;
        RequestCreator creator;
        String assetPath = getAssetPath(asset);
        if (assetPath != null) {
            creator = picasso.load(assetPath);
        } else {
            File assetFile = getAssetFile(context, asset);
            if (assetFile != null) {
                creator = picasso.load(assetFile) ;
            } else {
                return;
            }
        }
        if (creator == null) return;
        creator.memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE);
        creator.networkPolicy(NetworkPolicy.NO_CACHE);
        if (width > 0 || height > 0) creator.resize(width, height).centerInside();
        creator.into(getTarget(context, imageView, asset));
    }

    /**
     * A zero height lets Picasso keep the aspect ratio from the width.
     */
    public void loadAndSetImage(Context context, ImageView imageView, AssetModel asset, int width) {
        loadAndSetImage(context, imageView, asset, width, 0);
    }

    public void loadAndSetImage(Context context, ImageView imageView, AssetModel asset) {
        loadAndSetImage(context, imageView, asset, 0, 0);
    }

    /**
     * Builds the callback that puts the loaded bitmap into the view; a failure is only logged as
     * an asset download error and leaves the view's current image in place. A later load on the
     * same view replaces the tag and with it the earlier target.
     */
    private Target getTarget(Context context, ImageView imageView, AssetModel asset){
        Target target = new Target(){
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                imageView.setImageBitmap(bitmap);
            }

            @Override
            public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                getLogger().assetDownloadError(e.getMessage());
            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {
            }
        };
        // Keep a strong reference to the target while the load is pending
        imageView.setTag(target);
        return target;
    }

    private String getAssetPath(AssetModel asset) {
        InputStream imageInputStream = null;
        String assetPath = null;
        try {
            // Attempt to get the asset
            imageInputStream = assetManager.open("content/" + asset.getPath());
            assetPath = "file:///android_asset/content/" + asset.getPath();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (imageInputStream != null) imageInputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return assetPath;
    }

    /**
     * Path under the app cache directory for assets not bundled in the APK; existence isn't
     * checked, so a missing file surfaces in onBitmapFailed.
     */
    private File getAssetFile(Context context, AssetModel asset) {
        try {
            return new File(context.getCacheDir(), asset.getPath());
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Schedules LiveEventsJobService to run periodically whenever any network is available. The
     * fixed job id means a repeat call replaces the scheduled job rather than adding another. A
     * persisted job survives reboots, which JobScheduler allows only with the boot-completed
     * permission; from Android 7, periods below 15 minutes are raised to 15.
     */
    public void scheduleLiveEventsUpdateJob(Context context, int updateRateInMinutes) {
        JobScheduler jobScheduler =
                (JobScheduler) context.getSystemService
                        (Context.JOB_SCHEDULER_SERVICE);

        jobScheduler.schedule(
                getJobInfo(12345, updateRateInMinutes,
                        new ComponentName(context.getApplicationContext(),
                                LiveEventsJobService.class)));
    }

    private JobInfo getJobInfo(
            int ID, long updateRateInMinutes, ComponentName name) {
        // For example 30 minutes becomes 1,800,000 ms.
        long updateRateInMilliseconds = TimeUnit.MINUTES.toMillis(updateRateInMinutes);
        return new JobInfo.Builder(ID, name)
                .setPeriodic(updateRateInMilliseconds)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPersisted(true)
                .build();
    }

    /**
     * Compares stops by identity, so the point of interest must be the same instance the tours
     * reference; the break adds each tour at most once.
     */
    public TourModel[] getActiveToursForPointOfInterest(PointOfInterestModel poi) {
        List<TourModel> tours = new ArrayList<>();
        for (TourModel tour: getInstance().getActiveTours()) {
            TourStopModel[] stops = tour.getStops();
            for (TourStopModel stop : stops) {
                if (stop.getPointOfInterest() == poi) {
                    tours.add(tour);
                    break;
                }
            }
        }
        TourModel[] result = new TourModel[tours.size()];
        tours.toArray(result);
        return result;
    }

    /**
     * Duplicate likes leave the set unchanged but are still logged each time.
     */
    public void likeAPointOfInterest(PointOfInterestModel poi) {
        likedPointsOfInterest.add(poi);
        getLogger().uxLike(poi);
    }

    public void unlikeAPointOfInterest(PointOfInterestModel poi) {
        likedPointsOfInterest.remove(poi);
        getLogger().uxUnLike(poi);
    }

    public Set<PointOfInterestModel> getLikedPointsOfInterests() {
        return likedPointsOfInterest;
    }

    /**
     * Replaces the active set with a copy of the given tours; the previous set is dropped without
     * pause events and start times are not touched.
     */
    public void startTours(Collection<TourModel> tours) {
        activeTours = new HashSet<>(tours);
    }

    /**
     * Logs a pause for each active tour and hands back the set itself, leaving no active tours;
     * passing the returned set to startTours makes them active again.
     */
    public Set<TourModel> pauseActiveTours() {
        for (TourModel tour: activeTours) {
            logger.appPauseTour(tour);
        }
        Set<TourModel> result = activeTours;
        activeTours = new HashSet<TourModel>();
        return result;
    }

    public void setTourStartedAt(TourModel tour) {
        toursStartedAt.put(tour.getId(), new Date());
    }

    /**
     * Never returns null: an unknown tour gets the current time, which is not stored, so each call
     * for it gives a new time.
     */
    public Date getTourStartedAt(TourModel tour) {
        if (!toursStartedAt.containsKey(tour.getId()) || toursStartedAt.get(tour.getId()) == null) {
            return new Date();
        } else {
            return toursStartedAt.get(tour.getId());
        }
    }

    public boolean hasActiveTours() {
        return !activeTours.isEmpty();
    }

    public Set<TourModel> getActiveTours() {
        return activeTours;
    }

    public boolean appIsLoaded() {
        return assetManager != null;
    }

    /**
     * Reads content/locales.json, a JSON array of locale names such as "en" or "en-GB", in one
     * read sized by available().
     */
    private List<String> getDefinedLocales() {
        List<String> definedLocales;
        try {
            InputStream is = assetManager.open("content/locales.json");
            int size = is.available();

            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();

            JSONArray jsonLocales = new JSONArray(new String(buffer, "UTF-8"));

            definedLocales = new ArrayList<>(jsonLocales.length());
            for (int i=0; i!=jsonLocales.length(); i++) definedLocales.add(jsonLocales.getString(i));

        } catch (Exception e) {
            definedLocales = new ArrayList<>(); // something went wrong, fall back to "norvelor.json"
        }
        return definedLocales;
    }

    /**
     * Tries the language-country form first, then the bare language; null if neither is defined.
     * Example: Locale fr_CA with definitions [fr, en] tries "fr-CA", misses, and returns "fr".
     * Defined names must use a hyphen to match.
     */
    private String localeStringToUse(List<String> definedLocales, Locale l) {
        if (!l.getCountry().isEmpty()) {
            String localeName = String.format("%s-%s", l.getLanguage(), l.getCountry());
            if (definedLocales.contains(localeName)) return localeName;
        }
        String localeName = l.getLanguage();
        if (definedLocales.contains(localeName)) return localeName;
        return null;
    }

    /**
     * Picks a defined locale for the app language. From Android 7 the user's preferred locales are
     * walked in order, only those of that language counting; failing that, the first defined name
     * starting with the language wins. Example: language "en", preferences [de-DE, en-GB],
     * definitions [en, en-GB] gives "en-GB"; with [de-DE] only, "en". Before Android 7 only the
     * default locale is tried, whatever its language. With no match the last defined name is used,
     * so the list must not be empty.
     */
    private String localeToUse(List<String> definedLocales, String locale) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            LocaleList preferredLocales = LocaleList.getDefault();
            for (int i=0; i!=preferredLocales.size(); i++) {
                Locale l = preferredLocales.get(i);
                if (!l.getLanguage().equals(locale)) continue;
                String localeName = localeStringToUse(definedLocales, l);
                if (localeName != null) return localeName;
            }
            for (String l : definedLocales) {
                if (!l.startsWith(locale)) continue;
                return l;
            }
        } else {
            String localeName = localeStringToUse(definedLocales, Locale.getDefault());
            if (localeName != null) return localeName;
        }
        return definedLocales.get(definedLocales.size() - 1);
    }

    /**
     * Reads the localized config from the content assets on a worker thread and reports to the
     * activity on the UI thread. On a failed read the error is logged and no completion is
     * reported.
     */
    public void loadAppConfig(final NorvelorMainActivity activity) {
        // A non-null asset manager marks the config load as started; it is set before the worker
        // thread finishes, so appIsLoaded can be true while loading is still under way. A repeat
        // call then only reports completion, at once if the load has reported, else when it does.
        if (assetManager != null) {
            if (loadingActivity == null) activity.applicationLoadComplete(); else loadingActivity = activity;
            return;
        }
        // Stored before the thread starts, because readConfigAndLoadApp opens the asset config
        // through it.
        assetManager = activity.getAssets();
        loadingActivity = activity;
        Thread t = new Thread(() -> {
            ConsoleLogger consoleLogger = new ConsoleLogger();
            // The console logger is added at once, the JSON logger later on the UI thread, so
            // events logged before that post runs reach only the console.
            logger.add(consoleLogger);
            activity.runOnUiThread(() -> {
                JSONLogger jsonLogger = new JSONLogger(activity.getApplicationContext());
                logger.add(jsonLogger);
            });
            String filePath = getConfigFilePath(activity, "content");
            logger.appBeginConfigLoad(filePath);
            if (this.readConfigAndLoadApp(activity, filePath, app, true)) {
                logger.appEndConfigLoad(filePath);
                // Reports to loadingActivity rather than the captured activity, so a caller that
                // replaced it meanwhile is the one told; nulling it marks the load as reported.
                activity.runOnUiThread(() -> { loadingActivity.applicationLoadComplete(); loadingActivity = null; });
            };
        });
        t.start();
    }

    /**
     * Loads the events config on a worker thread into a throwaway model; the context must be the
     * LiveEventsJobService, which then loads the events' assets.
     */
    public void loadEventsPublishConfig(Context context) {
        Thread t = new Thread(() -> {
            // No folder prefix, so the file sits directly in the cache directory, with the same
            // localized name form as the asset config.
            String filePath = getConfigFilePath(context);
            AppModel eventsApp = new AppModel();
            if (this.readConfigAndLoadApp(context, filePath, eventsApp,false)) {
                logger.appLiveEventsLoad(filePath);
                // Only events are copied; everything else in the shared model stays as the asset
                // config left it.
                getApp().setEvents(eventsApp.getEvents());
                ((LiveEventsJobService)context).loadEventsAssets(eventsApp);
            } else {
                Log.d("LiveEvents", "Failed to load the events config file!");
                // The job waits for loadEventsAssets, so it is ended here, to run again later.
                ((LiveEventsJobService)context).cleanup(true);
            }
        });
        t.start();
    }

    /**
     * Reads the whole file, from assets or from the cache directory, parses it as one JSON object
     * and lets JSONDataLoader fill the given model. A missing cache file or malformed JSON is
     * logged with the caller's class and gives false; other exceptions are not caught here.
     */
    private boolean readConfigAndLoadApp(Context context, String filePath, AppModel appModel, boolean useAssets) {
        try {
            InputStream is;
            if (useAssets) {
                is = assetManager.open(filePath);
            } else {
                File cacheFile = new File(context.getCacheDir(), filePath);
                cacheFile.exists();
                is = new FileInputStream(cacheFile);
            }
            int size = is.available();

            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();

            JSONObject jsonAppModel = new JSONObject(new String(buffer, "UTF-8"));
            JSONDataLoader loader = new JSONDataLoader(filePath, logger);
            loader.loadFromJSON(appModel, jsonAppModel);
            return true;
        } catch (JSONException | IOException e) {
            this.logger.appLoadError(filePath, context.getClass().toString(), e);
            e.printStackTrace();
            return false;
        }
    }
    /**
     * Builds path/base-locale.extension, with base and extension defaulting to the JSON config
     * names. The app_language string resource must exist; otherwise getIdentifier yields 0 and
     * getString throws.
     */
    private String getConfigFilePath(Context context, String path, String base, String extension) {
        Resources res = context.getResources();
        String key = "app_language";
        int resId = res.getIdentifier(key, "string", context.getApplicationContext().getPackageName());
        String languageKey = res.getString(resId);
        List<String> definedLocales = getDefinedLocales();
        String versionString = "";
        String pathString = "";
        if (path != null) pathString = path + "/";
        if (base == null) base = "norvelor";
        // An empty or unreadable locales.json adds no suffix, giving "norvelor.json"; otherwise
        // the name becomes for example "content/norvelor-en-GB.json".
        if (definedLocales.size() != 0) versionString = "-" + localeToUse(definedLocales, languageKey);
        // The extension is given without its dot; for example "txt" becomes ".txt".
        if (extension == null) extension = ".json"; else extension = "." + extension;
        return pathString + base + versionString + extension;
    }

    /**
     * Name without a folder, as used for the cached events config.
     */
    public String getConfigFilePath(Context context) {
        return this.getConfigFilePath(context, null, null, null);
    }

    private String getConfigFilePath(Context context, String path) {
        return this.getConfigFilePath(context, path, null, null);
    }

    // Launch the locator service
    public void startLocatorService(Context context) {
        // Once bound, starts the beacon scan over the locators the config holds at that moment,
        // with this manager as delegate.
        ServiceConnection mConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                LocatorService.Binder binder = (LocatorService.Binder) service;
                locatorService = binder.getService();
                locatorService.startLocatorScan(app.getLocators(), AppManager.this);
                mBound = true;
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                mBound = false;
            }
        };
        // From Android 8 notifications are posted only on channels that exist
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(new NotificationChannel(POINT_OF_INTEREST_NOTIFICATION, context.getString(R.string.point_of_interest_channel_name), NotificationManager.IMPORTANCE_HIGH));
            notificationManager.createNotificationChannel(new NotificationChannel(POINTS_OF_INTEREST_NOTIFICATION, context.getString(R.string.points_of_interest_channel_name), NotificationManager.IMPORTANCE_HIGH));
        }
        Intent intent = new Intent(context, LocatorService.class);
        // BIND_AUTO_CREATE creates the service if it isn't running.
        context.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Linear search for the locator whose Eddystone namespace and beacon id both match byte for
     * byte; locators without Eddystone data are skipped and null means no match.
     */
    @Override
    public LocatorModel locatorModelFor(byte[] namespace, byte[] beaconId) {
        for (LocatorModel m : app.getLocators()) {
            EddystoneModel em = m.getEddystone();
            if (em == null) continue;
            if (Arrays.equals(namespace, em.getNamespace())) {
                if (Arrays.equals(beaconId, em.getBeaconID())) {
                    return m;
                }
            }
        }
        return null;
    }

    /**
     * True when the config defines any locators, the only source of notifications here.
     */
    public boolean hasNotifications() {
        return app.getLocators().length != 0;
    }

    // NEVER DEADLOCK THE LOCATOR TO MAKE THE UI THREAD RESPONSIVE
    @Override
    synchronized public boolean doesSetActiveLocator(LocatorModel locator) {
        // Returns true when the locator is already active or belongs to a stop of an active tour,
        // false otherwise with nothing changed. The first matching tour in set order supplies the
        // logged stop; showViewFor then gathers stops across all active tours.
        String locatorID = locator.getId();
        // Don't post multiple notifications for the same locator
        if (locatorID.equals(this.activeLocatorID)) return true;

        // Do any of the active tours involve the locator?
        for (TourModel tour : activeTours) {
            TourStopModel stop = tour.getFirstStopForLocator(locatorID);
            if (stop != null) {
                // Set the active locator and log the transition
                Date newActiveLocatorAt = new Date();
                // Seconds the previous active locator was held, truncated; a change at 10:00:00
                // followed by one at 10:02:30 logs 150.
                long dwellTime = TimeUnit.MILLISECONDS.toSeconds(newActiveLocatorAt.getTime() - activeLocatorAt.getTime());
                getLogger().locatorActive(locatorID, this.activeLocatorID, dwellTime);
                this.activeLocatorID = locatorID;
                this.activeLocatorAt = newActiveLocatorAt;

                // Log notification of stop
                String message = String.format("Active POI is %s because of locator %s", stop.getPoiID(), locatorID);
                android.util.Log.i("Locator", message);
                showViewFor(stop, locatorID);
                return true;
            }
        }
        return false;
    }

    // NEVER DEADLOCK THE LOCATOR TO MAKE THE UI THREAD RESPONSIVE
    @Override
    synchronized public boolean doesSetCurrentLocator(LocatorModel locator) {
        // Maps the locator to a location; on a change it logs the dwell on the old locator,
        // records the new one and broadcasts the location id. Returns true when the locator is
        // already current or has a location, false otherwise with nothing changed.
        String locatorID = locator.getId();
        if (locatorID.equals(currentLocatorID)) return true;

        LocationModel location = app.getLocationForLocator(locatorID);
        if (location != null) {
            Date newCurrentLocatorAt = new Date();
            long dwellTime = TimeUnit.MILLISECONDS.toSeconds(newCurrentLocatorAt.getTime() - currentLocatorAt.getTime());
            getLogger().locatorCurrent(locatorID, currentLocatorID, dwellTime);
            currentLocatorAt = newCurrentLocatorAt;
            currentLocatorID = locatorID;
            String message = String.format("Current location is %s because of locator %s",
                    location.getId(), locatorID);
            Log.i("Locator", message);
            // On location change broadcast an UPDATE_LOCATION_REQUEST intent carrying UPDATE_CURRENT_LOCATION
            Intent locationIntent = new Intent(UPDATE_LOCATION_REQUEST);
            locationIntent.putExtra(UPDATE_CURRENT_LOCATION, location.getId());
            // Relies on locatorService having been set when the service bound.
            locatorService.getBroadcaster().sendBroadcast(locationIntent);
            return true;
        }

        return false;
    }

    // NEVER DEADLOCK THE LOCATOR TO MAKE THE UI THREAD RESPONSIVE
    @Override
    synchronized public void clearCurrentLocator() {
        // No-op when nothing is current. Otherwise logs the dwell, cancels the locator
        // notification and broadcasts the action with no location extra; the active locator is
        // left as it is.
        if (currentLocatorID != null) {
            Date newCurrentLocatorAt = new Date();
            long dwellTime = TimeUnit.MILLISECONDS.toSeconds(newCurrentLocatorAt.getTime() - currentLocatorAt.getTime());
            getLogger().locatorCurrent(currentLocatorID, dwellTime);
            currentLocatorAt = newCurrentLocatorAt;
            currentLocatorID = null;

            String message = "Active location is nowhere and everywhere";
            Log.i("Locator", message);
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(locatorService.getApplicationContext());
            notificationManager.cancel(NOTIFICATION_ID);
            getLogger().uxCancelNotification(NOTIFICATION_ID);
            Intent locationIntent = new Intent(UPDATE_LOCATION_REQUEST);
            locatorService.getBroadcaster().sendBroadcast(locationIntent);
        }
    }
    
    /**
     * Synchronized like the setters, so a reader sees the latest value written by the locator
     * thread.
     */
    @Override
    synchronized public String getActiveLocatorID() {
        return activeLocatorID;
    }

    @Override
    synchronized public String getCurrentLocatorID() {
        return currentLocatorID;
    }

    /**
     * Collects each distinct stop for the locator across all active tours, as judged by contains;
     * one stop opens the single view, several the list view, none shows nothing.
     */
    private void showViewFor(TourStopModel stop, String locatorID) {
        List<TourStopModel> stops = new ArrayList<>();
        for (TourModel tour : activeTours) {
            for (TourStopModel atStop : tour.getStopsForLocator(locatorID)) {
                if (!stops.contains(atStop)) stops.add(atStop);
            }
        }
        if (stops.size() == 1) {
            showViewForPointOfInterest(stops.get(0));
        } else if (stops.size() > 1) {
            showViewForPointsOfInterest(stops);
        };
    }

    /**
     * Opens the list screen directly when the process is in the foreground, otherwise posts a
     * notification whose tap opens it. The location and title come from the first stop's point of
     * interest; without one the screen is started directly even in the background.
     */
    private void showViewForPointsOfInterest(List<TourStopModel> stops) {
        if (locatorService == null) { return; }
        String[] poiIDs = new String[stops.size()];
        for (int i=0; i<stops.size(); i++) {
            poiIDs[i] = stops.get(i).getPoiID();
        }
        PointOfInterestModel poi = stops.get(0).getPointOfInterest();
        LocationModel location = null;
        if (poi != null && poi.getLocation() != null) {
            location = poi.getLocation();
        }

        // COMMON CODE
        Context appContext = locatorService.getApplicationContext();
        Intent notificationIntent = new Intent(appContext, PointsOfInterestActivity.class);
        String activityName = PointsOfInterestActivity.class.toString();
        notificationIntent.putExtra("new", activityName);
        if (location != null) notificationIntent.putExtra("LOCATION_ID", location.getId());
        notificationIntent.putExtra("POINT_OF_INTEREST_IDS", poiIDs);
        notificationIntent.putExtra("GROUP_BY_TOUR", true);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        ActivityManager.RunningAppProcessInfo myProcessInfo = new ActivityManager.RunningAppProcessInfo();
        ActivityManager.getMyMemoryState(myProcessInfo);
        // Foreground means the process is running the front-most visible UI; any lower importance
        // counts as background.
        boolean isRunning = (myProcessInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);

        // IF RUNNING IN THE BACKGROUND
        if (!isRunning && poi != null) {
            NotificationCompat.Builder builder =
                    new NotificationCompat.Builder(appContext, POINTS_OF_INTEREST_NOTIFICATION)
                            .setSmallIcon(R.drawable.norvelor_logo)
                            .setContentTitle(poi.getFullName())
                            .setContentText(poi.getPushText());

// Create the PendingIntent
            PendingIntent resultPendingIntent = PendingIntent.getActivity(appContext, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent per target
            // activity, refreshing its extras with the latest stops.
            builder.setContentIntent(resultPendingIntent);
            builder.setPriority(NotificationCompat.PRIORITY_HIGH);
            // DEFAULT_ALL takes sound, vibration and lights from system defaults and auto-cancel
            // removes the notification when tapped; the priority applies before Android 8, where
            // channel importance decides instead.
            builder.setDefaults(Notification.DEFAULT_ALL);
            builder.setAutoCancel(true);

            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(appContext);

// notificationId allows you to update the notification later on.
            Notification notification = builder.build();
            notificationManager.notify(NOTIFICATION_ID, notification);
            getLogger().uxPresentNotification(notification, poi);
        } else {
            appContext.startActivity(notificationIntent);
        }
    }

    /**
     * Same flow as the list view for a single stop, without location or grouping extras; a stop
     * without a point of interest opens the screen directly.
     */
    private void showViewForPointOfInterest(TourStopModel stop) {
        if (locatorService == null) { return; }

        // COMMON CODE
        Context appContext = locatorService.getApplicationContext();
        Intent notificationIntent = new Intent(appContext, PointOfInterestActivity.class);
        String activityName = PointOfInterestActivity.class.toString();
        notificationIntent.putExtra("new", activityName);
        String[] poiIDs = new String[1];
        poiIDs[0] = stop.getPoiID();
        notificationIntent.putExtra("POINT_OF_INTEREST_IDS", poiIDs);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        ActivityManager.RunningAppProcessInfo myProcessInfo = new ActivityManager.RunningAppProcessInfo();
        ActivityManager.getMyMemoryState(myProcessInfo);
        boolean isRunning = (myProcessInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);

        // IF RUNNING IN THE BACKGROUND
        if (!isRunning && stop.getPointOfInterest() != null) {
            NotificationCompat.Builder builder =
                    new NotificationCompat.Builder(appContext, POINT_OF_INTEREST_NOTIFICATION)
                            .setSmallIcon(R.drawable.norvelor_logo)
                            .setContentTitle(stop.getPointOfInterest().getFullName())
                            .setContentText(stop.getPointOfInterest().getPushText());

            // Create the PendingIntent
            PendingIntent resultPendingIntent = PendingIntent.getActivity(appContext, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setContentIntent(resultPendingIntent);
            builder.setPriority(NotificationCompat.PRIORITY_HIGH);
            builder.setDefaults(Notification.DEFAULT_ALL);
            builder.setAutoCancel(true);

            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(appContext);

            // notificationId allows you to update the notification later on.
            Notification notification = builder.build();
            notificationManager.notify(NOTIFICATION_ID, notification);
            getLogger().uxPresentNotification(notification, stop.getPointOfInterest());
        } else {
            appContext.startActivity(notificationIntent);
        }

    }
}
