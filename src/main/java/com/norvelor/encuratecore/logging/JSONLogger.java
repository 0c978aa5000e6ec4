/*
 * Records app, locator and user-experience events as JSON entries in a log file in the app's files
 * directory, and posts finished log files to a remote mobile-log endpoint. Each file is one JSON
 * object: a meta block (client, session, application, device) followed by a logs array that starts
 * with a BeginLogging entry. New entries are spliced in just before the closing bytes, so the file
 * stays valid JSON after every write. When a write pushes the file past the size threshold, or the
 * process goes to the background, the current file is swapped for a fresh one. Every other events-
 * file is then uploaded and deleted once the server answers successfully. The client id persists
 * across launches, while the session id and event counter restart with each logger instance.
 */
package com.norvelor.encuratecore.logging;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.util.Log;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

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
import com.norvelor.encuratecore.AppManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Event ids come from one counter shared by all three factory methods and by the BeginLogging
 * entries, so ids are unique within one logger instance but start over at 1 in the next.
 */
public class JSONLogger implements EventLogger.EventFactory {

    /**
     * Keys in a private preferences file: the client id is written once and reused, while each
     * constructor overwrites the session id.
     */
    private static String JSON_LOGGER_PREFS = "JSON_LOGGER_PREFS";
    private static String LOGGER_CLIENT_ID = "LOGGER_CLIENT_ID";
    private static String LOGGER_SESSION_ID = "LOGGER_SESSION_ID";

    private String tag = "JSON Logger";

    private SharedPreferences sharedPref;

    /**
     * 24 * 1024 = 24576, and the check is strict, so a file of exactly 24576 bytes does not yet
     * trigger an upload.
     */
    private Integer sizeThreshold = 24 * 1024; // log size threshold in bytes

    /**
     * Registered with the process lifecycle in the constructor, so moving to the background
     * triggers an upload.
     */
    private final AppLifecycleObserver appLifecycleObserver;

    // upload parameters
    private RequestQueue queue;

    @Override
    public EventLogger.Event createEvent(EventLogger.AppEvent event) {
        // The type is the category prefix plus the raw value, so an AppEvent whose raw value is X
        // is logged as app-X; the id is taken now, at creation, not when the event is recorded.
        return new Event(getEventId(), "app-" + event.getRawValue());
    }

    @Override
    public EventLogger.Event createEvent(EventLogger.LocatorEvent event) {
        return new Event(getEventId(), "loc-" + event.getRawValue());
    }

    @Override
    public EventLogger.Event createEvent(EventLogger.UserExperienceEvent event) {
        return new Event(getEventId(), "ux-" + event.getRawValue());
    }

    class AppLifecycleObserver implements LifecycleObserver {

        /**
         * A process-wide ON_STOP means the whole app has left the foreground; rolling and
         * uploading here sends what has been logged so far.
         */
        @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
        void onEnterBackground() {
            uploadEvents();
            return;
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_START)
        void onEnterForeground() {
            return;
        }
    }

    private int mobileLogUploadStatusCode = 0; // init at 0, set from the upload response status code

    private Context context;

    /**
     * Only ever increases; getNewFile skips numbers whose file already exists, so files left from
     * earlier runs are not overwritten.
     */
    private int fileNameCounter = 0;

    private String filepath;

    private File logFile;
    /**
     * Kept open for the life of the current file; its pointer must rest at end of file, because
     * writeLogEntry steps back from it.
     */
    private RandomAccessFile raLogFile;

    /**
     * These pieces build {"meta":<meta>,"logs":[<entry>,\n<entry>...]}\n. endFile is exactly 3
     * bytes, which writeLogEntry relies on when it seeks back over it.
     */
    private String beginFile = "{\"meta\":";
    private String beginLogs = ",\"logs\":[";
    private String lineBreak = ",\n";
    private String endFile = "]}\n";

    private int eventCounter = 0;


    public JSONLogger(Context context){
        this.context = context;

        appLifecycleObserver = new AppLifecycleObserver();
        // add app lifecycle for reporting
        ProcessLifecycleOwner.get().getLifecycle().addObserver(appLifecycleObserver);


        sharedPref = context.getApplicationContext().getSharedPreferences(
                JSON_LOGGER_PREFS, Context.MODE_PRIVATE);

        // check for config
        String clientId = sharedPref.getString(LOGGER_CLIENT_ID, null);
        // Only the first instance after install, or after app data is cleared, finds no client id;
        // later instances reuse the stored one.
        if (clientId == null) {
            // new config find and store clientId
            clientId = UUID.randomUUID().toString();
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString(LOGGER_CLIENT_ID, clientId);
            editor.apply();
            Log.i(tag, String.format("New Client Id: %s", clientId));
        }
        else {
            Log.i(tag, String.format("Using Client Id: %s", clientId));
        }

        //reset session uuid
        String sessionId = UUID.randomUUID().toString();
        // apply() updates the in-memory preferences at once, so getNewLogHandler below already
        // reads this session id even though the disk write is asynchronous.
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(LOGGER_SESSION_ID, sessionId);
        editor.apply();

        // getNewLogHandler returns null when the file cannot be created or opened. The
        // NullPointerException is then caught and all three file fields stay null, so later writes
        // fail inside writeLogEntry's catch and uploads treat every events- file as eligible.
        LogHandler logHandler = this.getNewLogHandler();
        try {
            this.filepath = logHandler.getFilepath();
            this.logFile = logHandler.getFile();
            this.raLogFile = logHandler.getRaFile();
        } catch (NullPointerException ex){
            Log.d(tag, ex.toString());
        }
    }


    private File getNewFile(){
        File file;
        // Example: with events-1.json and events-2.json left from an earlier run and the counter
        // at 0, the loop tries 1 and 2 and settles on events-3.json. A failed createNewFile is
        // only logged; the caller checks exists().
        do {
            this.fileNameCounter += 1;
            String fileName = String.format(Locale.US, "events-%d.json", this.fileNameCounter);
            file = new File(context.getFilesDir(), fileName);
        } while(file.exists());
        try {
            file.createNewFile();
        } catch (IOException e) {
            Log.d(tag, e.toString());
        }
        return file;
    }

    /**
     * Creates the next numbered file, opens it read-write and writes a complete log document
     * holding the meta block and one BeginLogging entry. Returns null only if the file is missing
     * after creation or cannot be opened. Failures while gathering metadata or writing are logged,
     * and the handler is still returned.
     */
    private LogHandler getNewLogHandler(){
        // create new file
        File newFile = getNewFile();
        if(!newFile.exists()){
            return null;
        }

        // create new raLogFile
        RandomAccessFile newRaFile;

        try {
            newRaFile = new RandomAccessFile(newFile, "rw");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        }

        // write static meta for log file
        // build app json object
        JSONObject app = new JSONObject();
        // On a missing package or a JSON error, app keeps whatever keys were added before the
        // failure and the file is still written.
        try {
            String packageName = context.getPackageName();
            PackageManager pm = context.getPackageManager();
            PackageInfo pkgInfo = pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            Resources resources = context.getResources();
            String title = resources.getString(resources.getIdentifier("app_name", "string", packageName));
            String versionName = pkgInfo.versionName;
            app.put("title", title);
            app.put("packageName", context.getPackageName());
            app.put("versionName", versionName);
            // API 28 and up reads the long version code, 21 to 27 read the int field, and below 21
            // no versionCode key is written.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P){
                String versionCode = Long.toString(pkgInfo.getLongVersionCode());
                app.put("versionCode", versionCode);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                String versionCode = Long.toString(pkgInfo.versionCode);
                app.put("versionCode", versionCode);
            }
        }
        catch (PackageManager.NameNotFoundException ex) {
            Log.d(tag, ex.toString());
        }
        catch (JSONException ex) {
            Log.d(tag, ex.toString());
        }


        // build device json blob
        JSONObject device = new JSONObject();
        try {
            String make = Build.BRAND;
            String model = Build.MODEL;
            String platformName = "Android";
            String platformVersion = Integer.toString(Build.VERSION.SDK_INT);
            String languageCode = Locale.getDefault().getLanguage();
            String countryCode = Locale.getDefault().getCountry();
            // The long display name of the default zone in the default locale, not a zone id.
            String timezone = TimeZone.getDefault().getDisplayName();

            device.put("make", make);
            device.put("model", model);
            device.put("platformName", platformName);
            device.put("platformVersion",  platformVersion);
            device.put("languageCode", languageCode);
            device.put("countryCode", countryCode);
            device.put("timezone", timezone);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }

        // build meta json blob
        JSONObject meta = new JSONObject();
        try {
            String clientId = this.sharedPref.getString(LOGGER_CLIENT_ID, "");
            String sessionId = this.sharedPref.getString(LOGGER_SESSION_ID, "");

            meta.put("clientId", clientId);
            meta.put("sessionId", sessionId);
            meta.put("application", app);
            meta.put("device", device);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }

        // build beginLogging event blob
        JSONObject beginEvent = new JSONObject();
        try {
            // BeginLogging draws from the same counter as recorded events, so in an instance's
            // first file it takes id 1 and the first created event gets id 2.
            beginEvent.put("eventId", getEventId());
            beginEvent.put("eventType", "BeginLogging");
            beginEvent.put("eventTimestamp", System.currentTimeMillis());
            beginEvent.put("eventInfo", new JSONObject());
        }
        catch (JSONException e) {
            e.printStackTrace();
        }


        // write meta
        try {
            // A fresh file reads {"meta":{...},"logs":[{BeginLogging}]}\n, and the pointer rests
            // after the final newline, ready for writeLogEntry.
            newRaFile.write(beginFile.getBytes("UTF-8"));
            newRaFile.write(meta.toString().getBytes("UTF-8"));
            newRaFile.write(beginLogs.getBytes("UTF-8"));
            newRaFile.write(beginEvent.toString().getBytes("UTF-8"));
            newRaFile.write(endFile.getBytes("UTF-8"));
        } catch (IOException ex) {
            Log.d(tag, ex.toString());
        }
        return new LogHandler(newFile.getAbsolutePath(), newFile, newRaFile);
    }


    /**
     * Bundles the path, file and open handle returned by getNewLogHandler, so all three can be
     * swapped in together.
     */
    class LogHandler {
        private String filepath;
        private File file;
        private RandomAccessFile raFile;

        public LogHandler(String filepath, File file, RandomAccessFile raFile) {
            super();
            this.filepath = filepath;
            this.file = file;
            this.raFile = raFile;
        }

        public String getFilepath() {
            return this.filepath;
        }

        public File getFile() {
            return this.file;
        }

        public RandomAccessFile getRaFile() {
            return this.raFile;
        }

    }


    /**
     * Switches writes to a fresh file and closes the previous handle only after the fields point
     * at the new one. If no new file can be made, the current file stays in use and is left out of
     * the upload that follows. A null previous handle, from a failed constructor, is caught on
     * close.
     */
    private void rollLogFile() {
        LogHandler logHandler = this.getNewLogHandler();
        if (logHandler == null) {
            return;
        }

        // keep the current log file to close it after switching
        RandomAccessFile currentRaLogFile = this.raLogFile;

        this.filepath = logHandler.getFilepath();
        this.logFile = logHandler.getFile();
        this.raLogFile = logHandler.getRaFile();

        try {
            currentRaLogFile.close();
        } catch (IOException | NullPointerException e) {
            Log.d(tag, e.toString());
        }
    }

    /**
     * Returns the incremented counter as a string, so the third call on an instance returns "3".
     */
    private String getEventId(){
        this.eventCounter += 1;
        return String.valueOf(this.eventCounter);
    }

    /**
     * Collects values into eventInfo until record() appends the event; recording the same Event
     * twice writes two entries with the same id.
     */
    public class Event implements EventLogger.Event {
        private String eventId;
        private final String eventType;
        private Long timestamp;
        private JSONObject data = new JSONObject();

        public Event(String eventId, String eventType) {
            super();
            this.eventId = eventId;
            this.eventType = eventType;
            // Fixed at creation, in milliseconds since the epoch, not at record time.
            this.timestamp = System.currentTimeMillis();
        }

        @Override
        public void record(){
            writeLogEntry(this);
        }

        @Override
        public void setValue(String v, String k){
            try{
                data.put(k, v);
            }
            catch (JSONException e) {
                Log.d(tag, e.toString());
            }
        }

        @Override
        public void setValue(int v, String k){
            try{
                data.put(k,v);
            }
            catch (JSONException e) {
                Log.d(tag, e.toString());
            }

        }

        @Override
        public void setValue(boolean v, String k){
            try{
                data.put(k,v);
            }
            catch (JSONException e) {
                Log.d(tag, e.toString());
            }

        }

        @Override
        public void setValue(double v, String k){
            // Android's JSONObject rejects NaN and infinite doubles with a JSONException, so such
            // a value is logged and dropped.
            try{
                data.put(k,v);
            }
            catch (JSONException e) {
                Log.d(tag, e.toString());
            }

        }

        /**
         * Builds a new wrapper on each call, so values set after one serialize appear in the next.
         */
        public String serialize(){
            JSONObject event = new JSONObject();
            try {
                event.put("eventId", this.eventId);
                event.put("eventType", this.eventType);
                event.put("eventTimestamp", this.timestamp);
                event.put("eventInfo", this.data);
            }
            catch (JSONException e) {
                e.printStackTrace();
            }
            return event.toString();
        }
    }


    /**
     * Appends by overwriting the trailing 3-byte endFile with ",\n", the entry and a new endFile.
     * Example: a 500-byte file with the pointer at 500 is written from 497, and a 200-byte entry
     * leaves it 497 + 2 + 200 + 3 = 702 bytes long, with the pointer at the end again.
     */
    private void writeLogEntry(Event event) {
        try {
            // step back over the closing "]}\n" and append the event before it
            Long absoluteWriteHead = this.raLogFile.getFilePointer() - 3;
            this.raLogFile.seek(absoluteWriteHead);
            this.raLogFile.write(this.lineBreak.getBytes("UTF-8"));
            this.raLogFile.write(event.serialize().getBytes("UTF-8"));
            this.raLogFile.write(this.endFile.getBytes("UTF-8"));
        } catch (IOException | NullPointerException | IndexOutOfBoundsException e) {
            e.printStackTrace();
        }
        try {
            // Size is checked after the write, so the file that crosses the threshold is the one
            // rolled away and uploaded.
            int currentLogSize = (int) this.raLogFile.length(); // size in bytes
            if (currentLogSize > this.sizeThreshold) {
                this.uploadEvents();
            }
        } catch (IOException | NullPointerException e) {
            e.printStackTrace();
        }
    }

    private void uploadEvents(){
        // Rolling first turns the file just written into an earlier file that the filter below
        // accepts; the new current file is never sent.
        this.rollLogFile();

        // The system property "mobileLogServer" points the upload at another server.
        String endpoint = System.getProperty("mobileLogServer", "https://mobile-log-api.example") + "/" + AppManager.getApp().getStage() + "/" +
                AppManager.getApp().getDomain() + "/public" + "/" + AppManager.getApp().getID() + "/" + AppManager.getApp().getPublishId() + "/mobile-log";

        File filesDir = this.context.getFilesDir();

        // With no current file (none could be created) every events- file is eligible.
        final String filepath = this.filepath == null ? "" : this.filepath;
        // Accepts every events- file except the current one, including files from earlier runs and
        // from uploads that failed, since only a successful response deletes a file.
        FilenameFilter earlierEventFilesFilter = new FilenameFilter() {
            @Override
            public boolean accept(File file, String name) {
                filepath.endsWith(name);
                return name.startsWith("events-") && !filepath.endsWith(name);
            }
        };


        for (final File file : filesDir.listFiles(earlierEventFilesFilter)){
            // upload file - build POST request
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(file);
                byte[] fileByteArray = new byte[fis.available()];
                fis.read(fileByteArray);
                fis.close();
                String fileString = new String(fileByteArray, "UTF-8");


                // Parsing first lets Volley send the file's content as the JSON request body; a
                // file left half-written, without its closing bytes, fails here.
                JSONObject jsonLog = null;
                try {
                    jsonLog = new JSONObject(fileString);
                } catch (JSONException ex) {
                    Log.d(tag, ex.toString());
                    // A file that does not parse as JSON is skipped; later files in this pass are
                    // still uploaded.
                    continue;
                }

                // queue log file for upload
                final JsonObjectRequest uploadRequest = new JsonObjectRequest(Request.Method.POST,
                        endpoint,
                        jsonLog,
                        new Response.Listener<JSONObject>() {
                            // Runs after a successful response; only then is the file deleted.
                            @Override
                            public void onResponse(JSONObject response) {
                                Log.i(tag, response.toString());
                                // upload complete, remove the uploaded file
                                file.delete();
                            }
                        },
                        new Response.ErrorListener() {
                            // Errors are only logged; the file stays on disk and matches the
                            // filter on the next upload.
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                Log.i(tag, "Error uploading mobile logs!");
                                error.printStackTrace();
                            }
                        }) {
                    // Overridden only to record the status code before the standard JSON parsing;
                    // Volley calls this on its network thread before the listener runs.
                    @Override
                    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                        // record the status code of the upload response
                        JSONLogger.this.mobileLogUploadStatusCode = response.statusCode;
                        return super.parseNetworkResponse(response);
                    }
                };

                getRequestQueue().add(uploadRequest);


            } catch (FileNotFoundException e) {
                Log.d(tag, e.toString());
                // An unreadable file ends the whole pass, so files after it in the listing are not
                // queued until the next upload; a JSON parse failure, by contrast, only skips that
                // file.
                return;
            } catch (IOException e) {
                Log.d(tag, e.toString());
                return;
            }
        }
    }

    /**
     * Created lazily on the first upload and started once; later uploads reuse it. NoCache means
     * responses are never stored.
     */
    private RequestQueue getRequestQueue() {
        if (this.queue == null) {
            Cache cache = new NoCache();
            Network network = new BasicNetwork(new HurlStack());
            this.queue = new RequestQueue(cache, network);
            this.queue.start();
        }
        return this.queue;
    }


    /**
     * Reads DEBUG from the BuildConfig class named after the runtime package; a missing class or
     * field, or an access failure, yields false.
     */
    static boolean isRunningDebug(Context c) {
        try {
            final String pkg = c.getPackageName();
            final Class<?> clazz = Class.forName(pkg + ".BuildConfig");
            final Field f = clazz.getField("DEBUG");
            return (Boolean) f.get(null);
        } catch (ClassNotFoundException ex) {
            ex.printStackTrace();
        } catch (NoSuchFieldException ex) {
            ex.printStackTrace();
        } catch (IllegalAccessException ex) {
            ex.printStackTrace();
        }
        return false;
    }

}
