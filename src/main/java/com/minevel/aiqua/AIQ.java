package com.minevel.aiqua;

import android.content.Context;
import android.os.AsyncTask;

import com.minevel.aiqua.net.HttpRequest;
import com.minevel.aiqua.net.HttpResponse;

import java.util.Iterator;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
  * This class is the entry for integration.
  *
  * All the network requests happen on a separate worker thread.
  */
public class AIQ {

    private final static String LOG_TAG = "AIQUA";
    private final static String AIQ_TAG = "AIQ" ;

    private static AIQ aiq;
    private static Context context;

    private String appId;
    private long userId;
    private String packageName;
    private long errCount;

    private boolean requestInFlight;
    private JSONArray cachedEvents;
    private JSONObject cachedProfile;
    private JSONObject dataPoint;
    private JSONObject cachedUserDetails;

    final Runnable batchedDataLogger = new Runnable() {

        @Override
        public void run() {
            // Holds the instance's lock, as the app's log calls and the response handler do.
            synchronized (AIQ.this) {

                JSONObject userDetails = InfoCollector.buildUserDetails(context);

                // Returning early leaves the caches untouched. Their contents are merged into the
                // pending data point on a later run.
                if(userDetails == null || requestInFlight ){
                    Utils.logMessage(LogLevel.DEBUG, AIQ_TAG, "inside the batched data logger : requestInFlight : " + requestInFlight );
                    return;
                }

                createOrMergeDataPoint();

                // An empty data point means nothing was cached, so no request is made.
                if(dataPoint.length() != 0)
                    sendJsonToServer(aiq, dataPoint);
            }
        }
    };

    /**
     * Reads the static context, so initialize() or getInstance() must have set it first. The app
     * id comes from preferences, which initialize() writes.
     */
    private AIQ() {
        appId = Utils.getPrefs(context).getString(Constants.APP_ID_KEY, "");
        userId = Utils.getOrCreateUserId(context);
        packageName = context.getPackageName();
        cachedEvents = new JSONArray();
        cachedProfile = new JSONObject();
        cachedUserDetails = new JSONObject();
        requestInFlight = false;
        dataPoint = new JSONObject();

        // Without a valid app id, no cache is loaded, no logger is scheduled and app_launched is
        // not logged.
        if (!validateAppId(appId))
            return;

        cacheBatchedDataFromPrefs(context);

        if (Utils.future == null) {
            Utils.logMessage(LogLevel.DEBUG, LOG_TAG,"Inside AIQUA : scheduledFuture is null");
            // One shared schedule: first run after 5 seconds, then every 15 seconds. It is created
            // only while Utils.future is null, so later instances reuse it.
            Utils.future = Utils.getScheduler().scheduleAtFixedRate(batchedDataLogger, 5, 15, TimeUnit.SECONDS);
        }
        logEvent("app_launched");
    }

    private synchronized void cacheBatchedDataFromPrefs(Context context) {
        // The defaults parse to empty containers on first launch.
        String profile = Utils.getPrefString(context, Constants.PREF_PROFILE, "{}");
        String events = Utils.getPrefString(context,  Constants.PREF_EVENTS, "[]");
        String userDetails = Utils.getPrefString(context, Constants.PREF_USER_DETAILS, "{}");

        errCount = Utils.getPrefLong(context, Constants.PREF_ERR_COUNT, 0);

        // Parsing runs in this order. If one fails, the values parsed before it are kept and the
        // rest stay as they were.
        try {
            cachedProfile = new JSONObject(profile);
            cachedEvents = new JSONArray(events);
            cachedUserDetails = new JSONObject(userDetails);
        } catch (JSONException e) {
            Utils.logMessage(LogLevel.DEBUG, LOG_TAG, "JSONException in caching data from preferences");
        }
    }

    private void clearCachedData() {
        cachedEvents = new JSONArray();
        cachedUserDetails = new JSONObject();
        cachedProfile = new JSONObject();
        Utils.logMessage(LogLevel.DEBUG, LOG_TAG, "cached data cleared");
    }

    /**
     * Moves the caches into a fresh payload. It returns an empty object when all three caches are
     * empty.
     */
    private JSONObject createDataPoint(){
        JSONObject dataPoint = new JSONObject();

        /** data point should have at least 1 non-empty field*/
        if (cachedProfile.length() == 0 && cachedUserDetails.length() == 0 && cachedEvents.length() == 0)
            return dataPoint;

        try {
            dataPoint.put(Constants.KEY_USER_ID, aiq.userId);
            dataPoint.put(Constants.KEY_PLATFORM, "android");
            dataPoint.put(Constants.KEY_PROFILE, cachedProfile);
            dataPoint.put(Constants.KEY_USER_DETAILS, cachedUserDetails);
            dataPoint.put(Constants.KEY_EVENTS, cachedEvents);

            // The payload holds the cache objects themselves. Clearing assigns new instances so
            // the payload keeps its contents.
            clearCachedData();

        } catch (JSONException e) {
            Utils.logMessage(LogLevel.DEBUG, LOG_TAG, "JSONException in logging data point");
        }
        return dataPoint;
    }

    /**
     * Folds the caches into a data point that is still unsent. Events are appended, and profile
     * and user detail keys take the newest cached value.
     */
    private void createOrMergeDataPoint() {

        if (dataPoint.length() == 0) {
            dataPoint = createDataPoint();
            return;
        }

        JSONObject newDataPoint = new JSONObject();

        /** data point should have at least 1 non-empty field*/
        if (cachedProfile.length() == 0 && cachedUserDetails.length() == 0 && cachedEvents.length() == 0)
            return;

        try {

            JSONObject userDetails = dataPoint.optJSONObject(Constants.KEY_USER_DETAILS);
            JSONArray events = dataPoint.optJSONArray(Constants.KEY_EVENTS);
            JSONObject profile = dataPoint.optJSONObject(Constants.KEY_PROFILE);

            if(userDetails == null) userDetails = new JSONObject();

            if(events == null) events = new JSONArray();

            if(profile == null) profile = new JSONObject();

            /** push the events in the cached container into the main container*/
            for (int i = 0; i < cachedEvents.length(); i++) {
                events.put(cachedEvents.opt(i));
            }

            /** iterate through the keys in cached profile and put the latest value in dataPoint*/
            Iterator<String> iter = cachedProfile.keys();
            while (iter.hasNext()) {
                String key = iter.next();
                Object value = cachedProfile.opt(key);
                profile.put(key, value);
            }

            /**iterate through the keys in cached userDetails and put the latest value in dataPoint*/
            Iterator<String> iter2 = cachedUserDetails.keys();
            while (iter2.hasNext()) {
                String key = iter2.next();
                Object value = cachedUserDetails.opt(key);
                userDetails.put(key, value);
            }

            newDataPoint.put(Constants.KEY_USER_ID, aiq.userId);
            newDataPoint.put(Constants.KEY_PLATFORM, "android");
            newDataPoint.put(Constants.KEY_PROFILE, profile);
            newDataPoint.put(Constants.KEY_USER_DETAILS, userDetails);
            newDataPoint.put(Constants.KEY_EVENTS, events);

        } catch (JSONException e) {
            Utils.logMessage(LogLevel.DEBUG, LOG_TAG, "JSONException in merging data point");
        }

        /** now that data is merged we can reset our caches*/
        if(newDataPoint.length() != 0) {
            dataPoint = newDataPoint;
            clearCachedData();
        }

        Utils.logFormatted(LogLevel.DEBUG, LOG_TAG, "length of data point after merging : %s", dataPoint.length());
    }

    /**
     * Resets the in-memory payload, the persisted caches and the error count together once the
     * server has accepted or rejected the data.
     */
    private void deleteDataPointAndPreferences(Context context) {

        dataPoint = new JSONObject();

        Utils.putPrefString(Constants.PREF_PROFILE, "{}", context);
        Utils.putPrefString(Constants.PREF_EVENTS, "[]", context);
        Utils.putPrefString(Constants.PREF_USER_DETAILS, "{}", context);
        Utils.putPrefLong(Constants.PREF_ERR_COUNT, 0, context);

        Utils.logMessage(LogLevel.DEBUG, LOG_TAG, "dataPoint and shared preferences cleared");
    }

    /**
     * This method creates an instance of AIQ if not exist.
     */
    public static AIQ getInstance(Context context) {
        // Created once. Later calls return the same instance and only refresh the stored context,
        // which is stored first so the constructor reads it.
        if(context != null)
            AIQ.context = context.getApplicationContext();

        if(aiq == null){
            aiq = new AIQ();
            Utils.sendUserDetails(context.getApplicationContext());
        }

        return aiq;
    }

    /**
     * This method should be called before any other call to AIQUA is made.
     * @param context application context
     */
    public static void initialize(Context context, String appId){
        // An invalid id leaves both the context and the stored id unchanged.
        if (!validateAppId(appId))
            return;
        AIQ.context = context.getApplicationContext();
        Utils.putPrefString(Constants.APP_ID_KEY, appId, context);
    }

    private static void sendJsonToServer(final AIQ instance, JSONObject payload) {
        final HttpRequest request = HttpRequest.post(Utils.buildUrl(instance.appId), payload);

        request.addHeader("Content-Type", "application/json");
        // The appSecret header is derived from the app id. The Package-Name header identifies the
        // calling app.
        request.addHeader("appSecret", Utils.hashWithSecret(instance.appId));
        request.addHeader("Package-Name", instance.packageName);

        request.setListener(new HttpRequest.Listener() {
            @Override
            public void onResponse(HttpResponse response) {
                synchronized (instance) {
                    int statusCode = response.getStatusCode();

                    if (response.isError()) {
                        // Counted whenever the response reports an error, even when its status also
                        // clears the payload.
                        instance.errCount++;
                    }

                    // Any status from 200 to 499 discards the payload and the persisted caches. Other
                    // statuses, such as 5xx, keep the data point so the next run merges into it and
                    // resends it.
                    if( statusCode > 199 && statusCode < 500) {
                        instance.dataPoint = new JSONObject();
                        instance.deleteDataPointAndPreferences(context);
                    }

                    // Cleared only here, so a later logger run can send again only after a response
                    // arrives.
                    instance.requestInFlight = false;
                }
            }
        });

        new AsyncTask<HttpRequest, Void, HttpResponse>(){

            protected HttpResponse executeRequest(HttpRequest... requests) {
                HttpRequest httpRequest = requests[0];
                return httpRequest.send();
            }

            /**this method is called in the UI thread where the request is made */
            protected void deliverResult(HttpResponse response) {
                super.onPostExecute(response);
                HttpRequest.Listener listener = response.getRequest().getListener();
                if (listener != null) {
                    listener.onResponse(response);
                }
            }

            @Override
            protected HttpResponse doInBackground(HttpRequest... requests) {
                return executeRequest(requests);
            }

            @Override
            protected void onPostExecute(HttpResponse response) {
                deliverResult(response);
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // Set before the request runs, so a logger run during the send returns early.
                instance.requestInFlight = true;
            }
        }.executeOnExecutor(Utils.getExecutor(), request);
    }

    private <E> void set(String key, E value) {
        if (Constants.RESERVED_KEY.equals(key)) {
            Utils.logFormatted(LogLevel.DEVELOPER_ERRORS, Constants.ERROR_TAG, "Keys cannot be %s", Constants.RESERVED_KEY);
        }
        // Only values that Utils.isPrimitive accepts are cached. Other values are ignored.
        if (Utils.isPrimitive(value)) {
            logProfile(key, value);
        }
    }

    private static boolean validateAppId(String appId) {
        // Rejects null or empty ids.
        if (appId != null && !appId.equals("") && appId != "") {
            return true;
        }
        Utils.logMessage(LogLevel.DEVELOPER_ERRORS, AIQ_TAG, "please call initialize() with valid appId");
        return false;
    }

    /**
     * Persists only the caches and the error count, not a data point still waiting to be sent.
     */
    private synchronized void writeBatchedDataToPrefs(Context context) {
        Utils.putPrefString(Constants.PREF_PROFILE, cachedProfile.toString(), context);
        Utils.putPrefString(Constants.PREF_EVENTS, cachedEvents.toString(), context);
        Utils.putPrefString(Constants.PREF_USER_DETAILS, cachedUserDetails.toString(), context);
        Utils.putPrefLong(Constants.PREF_ERR_COUNT, errCount, context);
    }

    /**
     * Call batched data logger separately
     */
    public void flush() {
        // Runs on the caller's thread with the same guards as the scheduled run.
        batchedDataLogger.run();
    }

    /**
     * Logs an event with the given name.
     * @param eventName name of the event
     */
    public void logEvent(String eventName) {
        logEvent(eventName, null, null, null);
    }

    /**
     * Use this method to post vts value.
     * @param eventName name of the event
     * @param vts value of the event
     */
    public void logEvent(String eventName, Double vts) {
        logEvent(eventName, null, vts, null);
    }

    /**
     * Use this method to post custom parameters for the event
     * @param eventName name of the event
     * @param parameters custom parameters
     */
    public void logEvent(String eventName, JSONObject parameters) {
        logEvent(eventName, parameters, null, null);
    }

    /**
     * Use this method to post custom parameters for the event and also vts value.
     * @param eventName name of the event
     * @param parameters custom parameters.
     * @param vts value of the event
     */
    public void logEvent(String eventName, JSONObject parameters, Double vts) {
        logEvent(eventName, parameters, vts, null);
    }

    /**
     * Use this method to post custom parameters for the event and also vts value.
     * @param eventName name of the event
     * @param parameters custom parameters.
     * @param vts value of the event
     * @param vtsCurrency currency of your vts value, should be in three letter format
     * like USD or INR.
     */
    public void logEvent(String eventName, JSONObject parameters, Double vts,
            String vtsCurrency) {

        try {
            // Null parameters are allowed. Parameters that are present must pass validation, or
            // the event is ignored.
            if (parameters != null && !Utils.validateParams(parameters)) {
                return;
            }
            if (!Utils.validateEventName(eventName)) {
                return;
            }
            JSONObject event = new JSONObject();

            event.put("eventName", eventName);
            event.put("vts", vts);
            // A currency is attached only when it has exactly three characters. Any other value is
            // left out.
            if (vtsCurrency != null && vtsCurrency.length() == 3)
                event.put("vtsCurr", vtsCurrency);
            // org.json removes a key when the value is null, so null parameters or vts produce no
            // key.
            event.put("parameters", parameters);
            logEvent(event);
            Utils.logMessage(LogLevel.DEBUG, Constants.EVENT_TAG, event.toString());

        } catch (JSONException e) {
            Utils.logFormatted(LogLevel.DEVELOPER_ERRORS, Constants.ERROR_TAG,
                    "Error in sending events %s", e);
        }
    }

    protected synchronized void logEvent(JSONObject event) {

        try {
            // The timestamp is in seconds.
            event.put(Constants.KEY_TIMESTAMP, Utils.currentTimeSeconds());

            // Up to 10 events are cached. When the cache is full, the batched logger runs first.
            if (cachedEvents.length() < 10) {
                cachedEvents.put(event);
            } else {
                /**Flush once the batch is full*/
                batchedDataLogger.run();
                cachedEvents.put(event);
            }
        } catch (JSONException e) {
            Utils.logMessage(LogLevel.DEVELOPER_ERRORS, Constants.ERROR_TAG,
                    "JSONException in logging event");
        }
    }

    void logException(JSONObject exception) {
        logEvent("qg_exception", exception, null, null);
    }

    synchronized <E> void logProfile(String key, E value) {
        try {
            cachedProfile.put(key, value);
        } catch (JSONException e) {
            Utils.logMessage(LogLevel.DEVELOPER_ERRORS, Constants.ERROR_TAG,
                    "JSONException in logging profile");
        }
    }

    synchronized void logUserDetails(JSONObject userDetails) {
        try {
            Iterator<String> iter = userDetails.keys();

            while (iter.hasNext()) {
                String key = iter.next();
                Object value = userDetails.get(key);
                // Keys already cached are overwritten by the new values.
                cachedUserDetails.put(key, value);
            }
        } catch (JSONException e) {
            Utils.logMessage(LogLevel.DEVELOPER_ERRORS, Constants.ERROR_TAG,
                    "JSONException in logging userDetails");
        }
    }

    /**
     * This should ideally be called from onStop of your MainActivity
     *
     * Saves the cached variables into persistent storage
     */
    public void onStop() {
        Utils.logMessage(LogLevel.DEBUG, LOG_TAG, "onstop");
        writeBatchedDataToPrefs(context);
    }

    /**
     * Use this method to assign the City of the user
     *
     * @param city
     *            City of the user
     */
    public void setCity(String city) {
        set("city", city);
    }

    /**
     * Use this method to assign the Day of birth of the user
     *
     * @param day
     *            Day of birth of the user
     */
    public void setDayOfBirth(int day) {
        set("day_of_birth", day);
    }

    /**
     * Use this method to assign the user's email.
     *
     * @param email
     *            Email of the user
     */
    public void setEmail(String email) {
        set("email", email);
    }

    /**
     * Use this method to assign the User's first name
     *
     * @param firstName
     *            First name of the user
     */
    public void setFirstName(String firstName) {
        set("first_name", firstName);
    }

    /**
     * Use this method to assign the User's last name
     *
     * @param lastName
     *            Last name of the user
     */
    public void setLastName(String lastName) {
        set("last_name", lastName);
    }

    /**
     * Use this method to assign the Month of birth of the user
     *
     * @param month
     *            Month of birth of the user
     */
    public void setMonthOfBirth(int month) {
        set("month_of_birth", month);
    }

    /**
     * Use this method to assign the name of the user
     *
     * @param name
     *            Name of the user
     */
    public void setName(String name) {
        set("name", name);
    }

    /**
     * Use this method to assign the Phone number of the user
     *
     * @param phoneNumber
     *            Phone number of the user
     */
    public void setPhoneNumber(String phoneNumber) {
        set("phoneNo", phoneNumber);
    }

    /**
     * Use this method to assign the user id of the user
     *
     * @param userId
     *            Custom User id
     */
    public void setUserId(String userId) {
        set("user_id", userId);
    }

    /**
     * Use this method to assign the Year of birth of the user
     *
     * @param year
     *            Year of birth of the user
     */
    public void setYearOfBirth(int year) {
        set("year_of_birth", year);
    }
}
