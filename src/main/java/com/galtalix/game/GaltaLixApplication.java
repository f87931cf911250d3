/*
 * Sets up process-wide services when the application starts: a dedicated analytics thread whose
 * handler owns the Google Analytics tracker, a two-thread low-priority executor for background
 * tasks, a lazily built shared HTTP client, the game settings and the sound engine. Static
 * trackPage and trackEvent calls from any thread feed the analytics handler; page views wait in a
 * queue until the handler exists, while events are counted per category and action and sent in
 * batches. A sync runnable compares a stored timestamp and, at most once per day, queues
 * advertising-parameter tasks and records install or upgrade page views. Subclasses supply the
 * tracker string from getUa(), the sounds, the app GUID and the settings object.
 */
package com.galtalix.game;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Debug;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import com.galtalix.game.engine.GaltaLixSettings;
import com.galtalix.game.engine.SoundEngine;
import com.galtalix.game.http.GetAdvParamsTask;
import com.galtalix.game.http.GetAppsTask;
import com.galtalix.game.http.IBaseTask;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.apache.http.client.HttpClient;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public abstract class GaltaLixApplication extends Application {

    /**
     * Carries one category/action pair as the payload of a CMD_EVENT message; trackEvent in this
     * class counts into the cache instead of creating these.
     */
    public static final class TrackingEvent {

        String category;
        String action;

        public TrackingEvent(String category, String action) {
            this.category = category;
            this.action = action;
        }
    }
    private static final String TAG = GaltaLixApplication.class.getSimpleName();
    protected static final String APP_SYNC_KEY = "app_sync";
    /**
     * Number of milliseconds in a day.
     */
    protected static final int APP_SYNC_PERIOD = 24 * 3600 * 1000;
    /**
     * Message codes handled by AnalyticsHandler.handleMessage: CMD_INIT is sent by the handler's
     * constructor, CMD_DISPATCH reschedules itself every 20 seconds, and CMD_FLUSH_EVENTS is
     * posted either three minutes after an event by trackEvent or at once by flushEvents().
     */
    protected static final int CMD_INIT = 0;
    protected static final int CMD_EXIT = 1;
    protected static final int CMD_PAGEVIEW = 2;
    protected static final int CMD_EVENT = 3;
    protected static final int CMD_DISPATCH = 4;
    protected static final int CMD_STOPMETHODTRACING = 5;
    protected static final int CMD_FLUSH_EVENTS = 6;
    /**
     * Timeouts in milliseconds applied to the shared HTTP client: 10 s to connect and 30 s of read
     * inactivity.
     */
    private static final int CONNECTION_TIMEOUT = 10000;
    private static final int READ_TIMEOUT = 30000;
    /**
     * Worker count for execSvc, so at most two background tasks run at once and the rest wait in
     * the pool's queue.
     */
    private static final int THREADS_COUNT = 2;
    /**
     * Set in onCreate to the base context and cleared in onTerminate; static helpers such as
     * launchMoreGames and settings() dereference it.
     */
    private static Context ctx;
    /**
     * Null until the analytics thread's looper is prepared, and again after onTerminate; trackPage
     * and trackEvent check it to decide between posting and queuing.
     */
    private static AnalyticsHandler analytcsHandler;
    /**
     * Pending event counts keyed by category, then action; trackEvent increments them and
     * flushEvents(tracker) sends each count as an event value and empties the map.
     */
    private static ConcurrentHashMap<String, ConcurrentHashMap<String,Long>> cacheOfTrackingEvents = new ConcurrentHashMap<String, ConcurrentHashMap<String,Long>>();
    /**
     * Page names tracked before the handler existed, replayed in arrival order by
     * setupAnalycticsHandler.
     */
    private static ConcurrentLinkedQueue<String> pagesWhileAnalyticsIsDown = new ConcurrentLinkedQueue<String>();
    private static boolean DBG = false;
    public abstract String getUa();
    private ExecutorService execSvc;
    private HttpClient httpClient = null;
    private SyncKicker syncKicker;
    private GaltaLixSettings settings;

    @Override
    public void onCreate() {
        long startTime = SystemClock.uptimeMillis();
        super.onCreate();
        ctx = getBaseContext();

        // start the analytics thread
        AnalyticsThread analyticsThread = new AnalyticsThread();
        analyticsThread.start();

        // create the main executor service
        execSvc = Executors.newFixedThreadPool(THREADS_COUNT, new ThreadFactory() {

            int counter = 0;

            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "background-" + (counter++));
                t.setPriority(Thread.MIN_PRIORITY);
                return t;
            }
        });
        // start the sync kicker
        syncKicker = new SyncKicker();
        // init xml parser factory
        System.setProperty("org.xml.sax.driver", "org.xmlpull.v1.sax2.Driver");
        // start the sync prosess
        checkForNewsFromServer();
        if (DBG) {
            Log.v(TAG, "onResume time: " + (SystemClock.uptimeMillis() - startTime));
        }
        // Settings are created only after the sync kicker has been submitted, so getSettings()
        // returns null until this line runs; loading uses the static ctx assigned above.
        settings = createSettings();
        settings.loadSettings(getBaseCtx());
        // initialize the sound engine
        SoundEngine.getInstance().initialize(getSFXResources(), getMusicVolume(), getSFXVolume(), getBgMusicResId());
    }

    /**
     * Initialize the app sync and start it.
     */
    public void checkForNewsFromServer() {
        // The flag is set here before submission, not only inside run(), so a second call while
        // the kicker is still queued does not submit it twice; run() clears it in its finally
        // block.
        if (!syncKicker.isRunning) {
            syncKicker.isRunning = true;
            execSvc.submit(syncKicker);
        }
    }

    @Override
    public void onTerminate() {
        // CMD_EXIT makes the handler flush cached events, dispatch and stop the tracker; nulling
        // the field afterwards sends later trackPage calls into the pending queue and stops
        // trackEvent from scheduling flushes.
        if (analytcsHandler != null) {
            analytcsHandler.sendEmptyMessage(CMD_EXIT);
            analytcsHandler = null;
        }
        super.onTerminate();
        ctx = null;

        // Gives running tasks up to one second to finish, then interrupts whatever remains; any
        // exception, including interruption while waiting, is swallowed.
        try {
            execSvc.shutdown();
            execSvc.awaitTermination(1000, TimeUnit.MILLISECONDS);
            if (!execSvc.isTerminated()) {
                execSvc.shutdownNow();
            }
        } catch (Exception e) {
            // ignored...
        }
    }

    /**
     * The task receives a back-reference to this application before it runs on the pool.
     */
    public void addTask(IBaseTask task) {
        task.setApp(this);
        execSvc.execute(task);
    }

    /**
     * Synchronized so concurrent worker threads build only one client between them; every caller
     * then shares that instance.
     */
    public synchronized HttpClient getHttpClient() {
        if (httpClient == null) {
            httpClient =
                    createHttpClient();
        }
        return httpClient;
    }

    private HttpClient createHttpClient() {
        HttpParams params = new BasicHttpParams();

        HttpConnectionParams.setConnectionTimeout(params, CONNECTION_TIMEOUT);
        HttpConnectionParams.setSoTimeout(params, READ_TIMEOUT);
        // Stale-connection checking is off, so pooled connections are reused without a check
        // before each request.
        HttpConnectionParams.setStaleCheckingEnabled(params, false);

        HttpClientParams.setAuthenticating(params, false);
        HttpClientParams.setRedirecting(params, true);

        SchemeRegistry schemeRegistry = new SchemeRegistry();
        schemeRegistry.register(
                new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        schemeRegistry.register(
                new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

        // A thread-safe connection manager lets the single client serve requests from both pool
        // threads at once.
        ClientConnectionManager connManager =
                new ThreadSafeClientConnManager(params, schemeRegistry);

        return new DefaultHttpClient(connManager, params);

    }

    /**
     * Private preferences file holding the last sync time and the stored version code used by
     * SyncKicker.
     */
    protected SharedPreferences openPrefs() {
        return getSharedPreferences("sync_prefs", Context.MODE_PRIVATE);
    }

    public static Context getBaseCtx() {
        return ctx;
    }

    public static boolean isDBG() {
        return DBG;
    }

    public static void setDBG(boolean dBG) {
        DBG = dBG;
    }

    protected abstract int[] getSFXResources();

    protected abstract int getBgMusicResId();

    protected abstract float getMusicVolume();

    protected abstract float getSFXVolume();

    protected abstract String getAppGuid();

    protected abstract GaltaLixSettings createSettings();

    public GaltaLixSettings getSettings() {
        return settings;
    }

    /**
     * Runs on the executor and decides from the stored timestamp whether the daily advertising
     * sync and the install/upgrade tracking are due, then always queues the apps task.
     */
    public final class SyncKicker implements Runnable {

        /**
         * Guards against resubmission in checkForNewsFromServer; written both by the caller's
         * thread and by the worker running run().
         */
        public boolean isRunning = false;
        private static final String KEY_CURRENTLY_INSTALLED_VERSION = "currentlyInstalledVersion";

        @Override
        public void run() {
            isRunning = true;
            try {
                long currentTime = System.currentTimeMillis();
                SharedPreferences prefs = openPrefs();
                // A default of 100 ms after the epoch makes the elapsed time far exceed
                // APP_SYNC_PERIOD, so a first run always syncs; with a stored time one hour ago,
                // 3,600,000 < 86,400,000 and the block is skipped.
                long lastAppSyncTime = prefs.getLong(APP_SYNC_KEY, 100);
                if ((currentTime - lastAppSyncTime) >= APP_SYNC_PERIOD) {
                    addTask(new GetAdvParamsTask());
                    String appGuid = getAppGuid();
                    // This task carries the GUID returned by the subclass's getAppGuid().
                    GetAdvParamsTask task = new GetAdvParamsTask();
                    task.setAppGuid(appGuid);
                    addTask(task);
                    // reset the sync timestamp
                    SharedPreferences.Editor editor = prefs.edit();
                    // The new timestamp is only staged here; commit() at the end writes it
                    // together with any version change in one step.
                    editor.putLong(APP_SYNC_KEY, currentTime);
                    try {
                        PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_META_DATA);
                        // -1 means no version code was ever stored, reported as a new
                        // installation; otherwise a different code is an upgrade, e.g. stored 5
                        // and current 7 track /upgrade-from-5-to-7, while an equal code records
                        // nothing.
                        int hasBeenInstalled = prefs.getInt(KEY_CURRENTLY_INSTALLED_VERSION, -1);
                        if (hasBeenInstalled == -1) {
                            editor.putInt(KEY_CURRENTLY_INSTALLED_VERSION, pInfo.versionCode);
                            trackPage("/newInstallation");
                        } else {
                            if (hasBeenInstalled != pInfo.versionCode) {
                                editor.putInt(KEY_CURRENTLY_INSTALLED_VERSION, pInfo.versionCode);
                                trackPage("/upgrade-from-" + hasBeenInstalled + "-to-" + pInfo.versionCode);
                            }
                        }

                    } catch (PackageManager.NameNotFoundException e) {
                        if (isDBG()) {
                            Log.v(TAG, "error accessing packageInfo", e);
                        }
                    }
                    editor.commit();
                }
                // Queued on every run, whether or not the daily window has passed.
                addTask(new GetAppsTask());
            } catch (Throwable t) {
                if (isDBG()) {
                    Log.w(TAG, "Error in sync kicker", t);
                }
            } finally {
                isRunning = false;
            }
        }
    }

    /**
     * First Of all - make sure we setup Analytycs handler at given Looper
     * In this lopper we then setup google Anaytics Tracker
     */
    public void setupAnalycticsHandler(Looper looper) {
        analytcsHandler = new AnalyticsHandler(looper);
        // The handler field is already set, so each replayed trackPage call posts a CMD_PAGEVIEW
        // message instead of going back into the queue.
        if (pagesWhileAnalyticsIsDown != null) {
            while(!pagesWhileAnalyticsIsDown.isEmpty()) {
                String page = pagesWhileAnalyticsIsDown.poll();
                trackPage(page);
            }
        }
    }

    /**
     * CMD_INIT is queued in the constructor before the instance is assigned to analytcsHandler, so
     * it is the first message on the analytics looper and the tracker is created and used only on
     * that thread.
     */
    private class AnalyticsHandler extends Handler {

        private GoogleAnalyticsTracker tracker;

        public AnalyticsHandler(Looper looper) {
            super(looper);
            sendEmptyMessage(CMD_INIT);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case CMD_INIT:
                    init();
                    break;
                case CMD_EXIT:
                    if (tracker != null) {
                        flushEvents(tracker);
                        tracker.dispatch();
                        tracker.stop();
                    }
                    break;
                case CMD_FLUSH_EVENTS:
                    // Pending flushes are removed so the next trackEvent can schedule a fresh
                    // three-minute flush, and the pending dispatch is replaced so the 20-second
                    // cycle restarts from now.
                    removeMessages(CMD_FLUSH_EVENTS);
                    flushEvents(tracker);
                    tracker.dispatch();
                    removeMessages(CMD_DISPATCH);
                    rescheduleDispatch();
                    break;
                case CMD_PAGEVIEW:
                    if (tracker != null) {
                        String page = (String) msg.obj;
                        if (page != null) {
                            tracker.trackPageView(page);
                        } else {
                            System.err.println("page is null");
                        }
                    }
                    break;
                case CMD_EVENT:
                    if (tracker != null) {
                        TrackingEvent evnt = (TrackingEvent) msg.obj;
                        // Sends a single event with an empty label and value 0.
                        tracker.trackEvent(evnt.category, evnt.action, "", 0);
                    }
                    break;
                case CMD_DISPATCH:
                    // remove the message, just in case
                    removeMessages(CMD_DISPATCH);
                    if (tracker != null) {
                        if (isDBG()) {
                            Log.v(TAG, "dispatching tracker");
                        }
                        tracker.dispatch();
                    }
                    rescheduleDispatch();
                    break;
                case CMD_STOPMETHODTRACING:
                    // Ends a Debug method trace; nothing in this class sends this message.
                    Debug.stopMethodTracing();
                    if (isDBG()) {
                        Log.v(TAG, "finished method tracing");
                    }
                    break;
                default:
                    break;
            }
        }

        private void init() {
            // The tracker is a shared instance started with getUa() and the base context;
            // rescheduleDispatch then begins the 20-second dispatch loop that each CMD_DISPATCH
            // renews.
            tracker = GoogleAnalyticsTracker.getInstance();
            // Start the tracker in manual dispatch mode...
            tracker.start(getUa(), getBaseContext());
            rescheduleDispatch();
        }

        private void rescheduleDispatch() {
            // once in 20 seconds
            sendEmptyMessageDelayed(CMD_DISPATCH, 20 * 1000);
        }
    }

    /**
     * Sends one event per category/action pair with the accumulated count as its value, e.g. three
     * trackEvent("menu","play") calls become one event of value 3, then clears the cache; the
     * handler calls it on the analytics thread for CMD_EXIT and CMD_FLUSH_EVENTS.
     */
    public void flushEvents(GoogleAnalyticsTracker tracker) {
        for (String category : cacheOfTrackingEvents.keySet()) {
            ConcurrentHashMap<String, Long> actionMap = cacheOfTrackingEvents.get(category);
            for (String action : actionMap.keySet()) {
                Long counter = actionMap.get(action);
                if (counter != null) {
                    tracker.trackEvent(category, action, "",
                            actionMap.get(action).intValue());
                }
            }
        }
        cacheOfTrackingEvents.clear();
    }

    /**
     * Once its looper is ready, onLooperPrepared builds the handler on it, so tracking becomes
     * live on this thread some time after onCreate returns.
     */
    private class AnalyticsThread extends HandlerThread {

        public AnalyticsThread() {
            super("Analytics", 1);
        }

        @Override
        protected void onLooperPrepared() {
            super.onLooperPrepared();
            setupAnalycticsHandler(getLooper());
        }
    }

    /**
     * Tracks the page, then opens a market search; FLAG_ACTIVITY_NEW_TASK is needed because the
     * static base context is not an Activity, and any failure, such as no app handling the URI, is
     * swallowed.
     */
    public static void launchMoreGames() {
        try {
            trackPage("/moreGames");
            Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(
                    "market://market.android.com/search?q=pub:examplepublisher"));
            marketIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getBaseCtx().startActivity(marketIntent);
        } catch (Exception ext) {
            if (isDBG()) {
                Log.v(TAG, "error launching android market", ext);
            }
        }
    }

    /**
     * Posts the page view to the analytics thread when the handler exists; otherwise queues it for
     * replay once the handler is created.
     */
    public static final void trackPage(String page) {
        if (analytcsHandler != null) {
            analytcsHandler.obtainMessage(CMD_PAGEVIEW, page).sendToTarget();
        } else {
          pagesWhileAnalyticsIsDown.offer(page);
        }
    }

    /**
     * Counts the event instead of sending it: the category map is created on first use and the
     * action's counter incremented, so a second call for the same pair stores 2. A flush is
     * scheduled three minutes out only if none is pending, so a burst of events yields one batch.
     */
    public static final void trackEvent(String category, String action) {
        ConcurrentHashMap<String,Long> categoryMap = cacheOfTrackingEvents.get(category);
        if (categoryMap == null) {
            categoryMap = new ConcurrentHashMap<String, Long>();
        }
        Long counter = categoryMap.get(action);
        if (counter == null) {
            counter = 0L;
        }
        counter = counter + 1L; //increment
        categoryMap.put(action, counter);
        cacheOfTrackingEvents.put(category, categoryMap);
        if(analytcsHandler != null) {
            if (!analytcsHandler.hasMessages(GaltaLixApplication.CMD_FLUSH_EVENTS)) {
                analytcsHandler.sendEmptyMessageDelayed(GaltaLixApplication.CMD_FLUSH_EVENTS, 3 * 60 * 1000);
            }
        }
    }
    
    /**
     * Reaches the Application instance through the stored base context, so it works only after
     * onCreate has set ctx and created the settings.
     */
    public static GaltaLixSettings settings() {
        return ((GaltaLixApplication)GaltaLixApplication.getBaseCtx().getApplicationContext()).getSettings();
    }
    
    /**
     * Asks the analytics thread to flush and dispatch at once; does nothing before the handler
     * exists or after onTerminate.
     */
    public static void flushEvents() {
        if (analytcsHandler != null) {
            analytcsHandler.sendEmptyMessage(GaltaLixApplication.CMD_FLUSH_EVENTS);
        }
    }
}
