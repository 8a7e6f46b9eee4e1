/*
 * Static helpers shared across the SDK: a persisted random user id, preference reads and writes in
 * one app-private file, tag-prefixed logging filtered by a lazily filled set of enabled levels,
 * SHA-1 hex hashing, validation of event names and parameter values, and lazily created thread
 * pools. sendUserDetails ties several of these together: on the shared pool it assembles a JSON
 * snapshot from InfoCollector, caches the advertising id in preferences, and passes the snapshot
 * to AIQ.getInstance(context).logUserDetails. The pools and the level set are static state shared
 * by all callers, and only isLogEnabled is synchronized.
 */
package com.minevel.aiqua;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Log;

import java.io.Closeable;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Utility class to keep all the util methods
 */
public class Utils {
    static ScheduledFuture future;
    /**
     * Becomes "AIQ.Utility" once log adds its prefix.
     */
    private static String TAG = "Utility";

    /**
     * Integer division truncates, so 12345 ms gives 12 s.
     */
    static long currentTimeSeconds() {
        return System.currentTimeMillis() / 1000;
    }

    /**
     * A stored value of -1 means no id yet, because generateUserId never returns a negative
     * number. After the first call stores the id, later calls read back the same value. apply()
     * updates the in-memory preferences at once, so a read right after the write already sees the
     * id.
     */
    static long getOrCreateUserId(Context context) {
        // get the stored userId.
        long userId = getPrefLong(context, "QG_USER_ID", -1);
        if (userId == -1) {
            userId = generateUserId();
            putPrefLong("QG_USER_ID", userId, context);
            logMessage(LogLevel.DEBUG, TAG, "User id is Generated");
        } else {
            logMessage(LogLevel.DEBUG, TAG, "User id already Exists");
        }
        logFormatted(LogLevel.DEBUG, TAG, "userId %s", userId + "");
        return userId;
    }

    static long getPrefLong(Context context, String key, long defaultValue) {
        return getPrefs(context).getLong(key, defaultValue);
    }

    static String getPrefString(Context context, String key, String defaultValue) {
        return getPrefs(context).getString(key, defaultValue);
    }

    /**
     * Puts the endpoint between a fixed base and a "/data/" suffix, so "events" becomes the base
     * followed by "events/data/".
     */
    protected static String buildUrl(String endPoint) {
        return "https://api.analytics.example/qga/" + endPoint + "/data/";
    }

    /**
     * Returns null when the runtime lacks the algorithm, so hashWithSecret can return null.
     */
    private static String hash(String algorithm, byte[] message) {
        MessageDigest md;
        try {
            md = MessageDigest.getInstance(algorithm);
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
        return toHexDigest(md, message);
    }

    /**
     * Each byte gives exactly two lowercase hex characters. The high nibble is shifted down and
     * masked with 0x0f to undo sign extension, so byte -1 gives "ff", and 0x0a keeps its leading
     * zero as "0a". A 20-byte SHA-1 digest therefore becomes 40 characters.
     */
    private static String toHexDigest(MessageDigest md, byte[] message) {
        md.update(message);
        byte[] digest = md.digest();
        StringBuilder sb = new StringBuilder();
        for (byte b : digest) {
            sb.append(Integer.toHexString((b >> 4) & 0x0f));
            sb.append(Integer.toHexString(b & 0x0f));
        }
        return sb.toString();
    }

    /**
     * level is the SDK filter and loggingLevel is the Android priority. A tag gets the "AIQ."
     * prefix only once, so "Utility" prints as "AIQ.Utility" and "AIQ.Net" stays as it is.
     * DEVELOPER_ERRORS also prints the stack trace of a new exception, which shows the calling
     * path.
     */
    protected static void log(LogLevel level, int loggingLevel, String tag, String message) {
        if (Utils.isLogEnabled(level)) {
            if (!tag.startsWith("AIQ.")) {
                tag = "AIQ." + tag;
            }

            Log.println(loggingLevel, tag, message);
            if (level == LogLevel.DEVELOPER_ERRORS) {
                (new Exception()).printStackTrace();
            }
        }

    }

    protected static void logMessage(LogLevel level, String tag, String message) {
        log(level, Log.DEBUG, tag, message);
    }

    /**
     * The check comes before String.format, so a disabled level skips the formatting cost.
     */
    public static void logFormatted(LogLevel level, String tag, String format, Object... args) {
        if (Utils.isLogEnabled(level)) {
            log(level, Log.DEBUG, tag, String.format(format, args));
        }
    }

    /**
     * Ignores null and only logs an IOException from close, so a finally block can close several
     * streams in a row without one failure skipping the rest.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException e) {
            Utils.logFormatted(LogLevel.DEBUG, TAG, "IOException: %s", e);
        }
    }

    /**
     * apply() queues the disk write and reports no errors.
     */
    static void putPrefLong(String key, long value, Context context) {
        SharedPreferences.Editor editor = getPrefs(context).edit();
        editor.putLong(key, value);
        editor.apply();
    }

    public static void putPrefString(String key, String value, Context context) {
        SharedPreferences.Editor editor = getPrefs(context).edit();
        editor.putString(key, value);
        editor.apply();
    }

    /**
     * Takes the short name, so "INTERNET" is checked as "android.permission.INTERNET".
     */
    static boolean hasPermission(Context context, String permission) {
        return (context.checkCallingOrSelfPermission("android.permission." + permission) == PackageManager.PERMISSION_GRANTED);
    }

    // Fills the enabled levels on first use.
    private static synchronized boolean isLogEnabled(LogLevel level) {
        // The method is synchronized, so two threads can't both fill the set. initLogLevels adds
        // only DEVELOPER_ERRORS and SETTINGS, so DEBUG messages are filtered out.
        if (enabledLevels.size() == 0) {
            initLogLevels();
        }
        return enabledLevels.contains(level);
    }

    /**
     * Touched only by isLogEnabled and initLogLevels, both under the same class lock.
     */
    private static Set<LogLevel> enabledLevels = new HashSet<>();

    /**
     * Accepts both Java null and JSONObject.NULL, so a null parameter value passes validation.
     */
    static boolean isPrimitive(Object value) {
        return (value instanceof Number) ||
                (value instanceof String) ||
                (value instanceof Boolean) ||
                (value == null) ||
                (value == JSONObject.NULL);
    }

    /**
     * Stops at the first invalid value, logs a developer error and returns false. An empty object
     * returns true.
     */
    static boolean validateParams(JSONObject params) throws JSONException {
        Iterator<String> iterator = params.keys();
        while (iterator.hasNext()) {
            String key = iterator.next();
            Object value = params.get(key);
            if (!isValidValue(value)) {
                logMessage(LogLevel.DEVELOPER_ERRORS, Constants.LOG_TAG, "Parameter values must be instance of String, Number or Boolean");
                return false;
            }
        }

        return true;
    }

    /**
     * All preference helpers here use this single MODE_PRIVATE file, so values such as QG_USER_ID
     * survive restarts and are kept separate for each host package.
     */
    protected static SharedPreferences getPrefs(Context context) {
        // The package name is appended with no separator.
        return context.getSharedPreferences("com.minevel.aiqua.prefsstore" + context.getPackageName(), Context.MODE_PRIVATE);
    }

    /**
     * Appends a fixed suffix, then gives a 40-character SHA-1 hex string, or null if SHA-1 is
     * unavailable.
     */
    static String hashWithSecret(String message) {
        return sha1(message + "HASH_SALT_PLACEHOLDER");
    }

    private static ScheduledThreadPoolExecutor scheduler;

    /**
     * Created on first call with one core thread, so scheduled tasks run one at a time.
     */
    static ScheduledThreadPoolExecutor getScheduler() {
        if (scheduler == null) {
            scheduler = new ScheduledThreadPoolExecutor(1);
        }
        return scheduler;
    }

    /**
     * Accepts a primitive or a flat JSONArray whose elements are all primitive. For example, [1,
     * "a", true] passes, while [1, [2]] fails because of the nested array. An empty array passes
     * because the loop never runs.
     */
    static boolean isValidValue(Object value) {
        if (isPrimitive(value)) {
            return true;
        } else if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            for (int i = 0; i < array.length(); i++) {
                boolean result = false;
                try {
                    result = isPrimitive(array.get(i));
                } catch (JSONException e) {
                    logMessage(LogLevel.DEBUG, TAG, "Exception: " + e);
                    return false;
                }
                if (!result) {
                    return false;
                }
            }
            return true;
        } else {
            return false;
        }
    }

    private static Executor executor;

    static Executor getExecutor() {
        if (executor == null) {
            // 5 core threads run first, up to 10 more tasks wait in the queue, and only then does
            // the pool add threads, up to 128. A task that arrives with 128 busy threads and a
            // full queue is rejected by the default handler with RejectedExecutionException.
            // Threads beyond the core 5 are removed after 1 second idle.
            executor = new ThreadPoolExecutor(5, 128, 1, TimeUnit.SECONDS, workQueue, threadFactory);
        }
        return executor;
    }

    /**
     * Its capacity of 10 sets how many tasks wait before extra threads start.
     */
    private static final BlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<>(10);

    private static final ThreadFactory threadFactory = new ThreadFactory() {
        private final AtomicInteger threadCount = new AtomicInteger(0);

        @Override
        public Thread newThread(Runnable r) {
            // The atomic counter numbers threads from 1 in creation order, "AIQUA SDK #1", "AIQUA
            // SDK #2", even if threads are created concurrently.
            return new Thread(r, "AIQUA SDK #" + this.threadCount.incrementAndGet());
        }
    };

    ///getting user details starts
    static JSONObject buildUserDetails(Context context) {

        // Each source is optional and a null result is skipped, so the object holds only the keys
        // that were available. A JSONException skips the remaining steps, but the partly filled
        // object is still returned.
        JSONObject user_details = new JSONObject();

        try {
            user_details.put("sdkVersion", "aiq-1.0");

            // get advertisement info
            JSONObject advInfo = InfoCollector.getAdvertisingInfo(context);
            if (advInfo != null) {
                user_details.put("advInfo", advInfo);
                // Caches the advertising id as a side effect. optString returns a default instead
                // of throwing when "aid" is absent.
                putPrefString(Constants.ADVERTISING_ID_KEY, advInfo.optString("aid"), context);
            }

            // get Device Info
            JSONObject deviceInfo = InfoCollector.getDeviceInfo();
            if (deviceInfo != null) {
                user_details.put("deviceInfo", deviceInfo);
            }

            // get Language
            String lang = InfoCollector.getLanguage();
            if (lang != null) {
                user_details.put("lang", lang);
            }

            // get App Info
            JSONObject appInfo = InfoCollector.getAppInfo(context);
            if (appInfo != null) {
                user_details.put("appInfo", appInfo);
            }

            // get Storage
            JSONObject storage = InfoCollector.getStorageInfo();
            if (storage != null) {
                user_details.put("storage", storage);
            }

            // time zone
            String tz = InfoCollector.getTimeZone();
            if (tz != null) {
                user_details.put("tz", tz);
            }

            // network Info
            String networkType = InfoCollector.getNetworkType(context);
            if (networkType != null) {
                // Wi-Fi is sent as the flag "wifi": true, and any other type is sent as a
                // networkType string.
                if ("WIFI".equals(networkType)) {
                    user_details.put("wifi", true);
                } else {
                    user_details.put("networkType", networkType);
                }
            }

            // get screen Size
            JSONObject screenSize = InfoCollector.getScreenSize(context);
            if (screenSize != null) {
                user_details.put("screenSize", screenSize);
            }

        } catch (JSONException e) {
            logFormatted(LogLevel.DEBUG, "Exception", "exception in fetching user details", e);
        }

        return user_details;
    }

    /**
     * Rejects null without logging, and rejects names with a dot or longer than 64 characters with
     * a log: 64 characters pass, 65 fail.
     */
    static boolean validateEventName(String eventName) {
        if (eventName == null) {
            return false;
        }else if(eventName.contains(".")) {
            logMessage(LogLevel.DEVELOPER_ERRORS, Constants.LOG_TAG, "eventName should not contain \".\" ");
            return false;
        } else if (eventName.length() > 64) {
            logMessage(LogLevel.DEVELOPER_ERRORS, Constants.LOG_TAG, "eventName should be maximum of 64 characters");
            return false;
        } else {
            return true;
        }

    }

    private static long generateUserId() {
        // Math.random() lies in [0, 1), so the product is non-negative and Math.round clamps to at
        // most Long.MAX_VALUE. The id is therefore never -1.
        return Math.round(Math.random() * Long.MAX_VALUE);
    }

    private static String sha1(String message) {
        // getBytes() encodes with the platform default charset, which is UTF-8 on Android.
        return hash("SHA-1", message.getBytes());
    }

    /**
     * Returns immediately. The details are built and logUserDetails is called on the shared
     * executor, not on the caller's thread.
     */
    protected static void sendUserDetails(final Context context) {

        new AsyncTask() {

            @Override
            protected Object doInBackground(Object[] params) {

                JSONObject userDetails = Utils.buildUserDetails(context);
                Utils.logMessage(LogLevel.DEBUG, TAG, "user_details" + userDetails.toString());
                AIQ.getInstance(context).logUserDetails(userDetails);
                return null;
            }
        }.executeOnExecutor(Utils.getExecutor());
    }

    /**
     * Called under isLogEnabled's lock only while the set is empty.
     */
    private static void initLogLevels() {
        enabledLevels.add(LogLevel.DEVELOPER_ERRORS);
        enabledLevels.add(LogLevel.SETTINGS);

    }


}
