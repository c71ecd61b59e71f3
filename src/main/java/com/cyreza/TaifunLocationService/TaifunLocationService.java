package com.cyreza.TaifunLocationService;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Icon;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.appinventor.components.runtime.AndroidNonvisibleComponent;
import com.google.appinventor.components.runtime.Component;
import com.google.appinventor.components.runtime.ComponentContainer;
import com.google.appinventor.components.runtime.EventDispatcher;
import com.google.appinventor.components.runtime.OnPauseListener;
import com.google.appinventor.components.runtime.OnResumeListener;
import com.google.appinventor.components.runtime.OnStopListener;
import com.google.appinventor.components.runtime.ReplForm;
import com.google.appinventor.components.runtime.collect.Lists;
import com.google.appinventor.components.runtime.collect.Maps;
import com.google.appinventor.components.runtime.util.Dates;
import com.google.appinventor.components.runtime.util.JsonUtil;
import com.google.appinventor.components.runtime.util.YailList;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

import unnamed.GotTextReceiver;
import unnamed.InvalidHeaderException;
import unnamed.LocationReceiver;
import unnamed.LocationUpdateListener;
import unnamed.ShutdownReceiver;

/**
 * App Inventor non-visible component that configures and controls LocationService. Every setter
 * writes to the "TaifunLocationServiceSetup" preferences, because the service and WebBackground
 * read their settings there rather than from this object. The fields only mirror those values for
 * the getters.
 */
public class TaifunLocationService extends AndroidNonvisibleComponent implements Component, OnPauseListener, OnResumeListener, OnStopListener {

    private final static String TAG = "TaifunLocationService";

    private Context context;
    private Intent serviceIntent;
    private boolean replMode = false;
    /**
     * This flag is shared with AlarmReceiver and WebBackground. It is true only while the form's
     * local receivers are registered, that is between onResume and onPause. It decides whether
     * shutdown and web responses go to the form by local broadcast or are handled without it.
     */
    static boolean listening = false;

    public static final String DEFAULT_NOTIFICATION_TITLE = "Location Service";
    public static final String DEFAULT_NOTIFICATION_TEXT = "Location Service is running...";
    public static final String DEFAULT_SHUTDOWN_BUTTON_TEXT = "Shutdown";
    public static final String DEFAULT_TIME_INTERVAL = "60000";
    public static final String DEFAULT_DISTANCE_INTERVAL = "10";
    public static final String DEFAULT_MAX_DISTANCE = "0";
    public static final String DEFAULT_MAX_TIME = "0";
    public static final String DEFAULT_TAG = "Trip1";
    public static final String DEFAULT_SMALLICON = "";
    public static final String DEFAULT_START_BUTTON_TEXT = "Start";
    public static final String DEFAULT_STOP_BUTTON_TEXT = "Stop";
    private static final String DEFAULT_REQUEST_METHOD = "POST";

    public static final String CHANNEL_NAME = "Notification";
    public static final String CHANNEL_ID = "NotificationId";
    public static final int VERSION = 4;
    private int timeInterval = Integer.parseInt(DEFAULT_TIME_INTERVAL);                  // LocationManager time interval
    private int distanceInterval = 5;                                                    // LocationManager distance interval
    private int maxTime = Integer.parseInt(DEFAULT_MAX_TIME);                  //  Max time before shutdown
    private int maxDistance = Integer.parseInt(DEFAULT_MAX_DISTANCE);          //  Max distance before shutdown
    
    private boolean accuracy = false;                                   // Location accuracy
    private boolean altitude = false;                                   // Location altitude
    private boolean backgroundWeb = false;                              // Transmit location update in background or not
    private boolean coordinates = true;                                 // Location coordinates (longitude and latitude)
    private boolean currentAddress = false;                             // Current address
    private boolean dateTime = false;                                   // Date Time
    private boolean provider = false;                                   // Location provider
    private boolean speed = false;                                      // Location speed

    private String notificationTitle = DEFAULT_NOTIFICATION_TITLE;
    private String notificationText = DEFAULT_NOTIFICATION_TEXT;
    private String shutdownButtonText = DEFAULT_SHUTDOWN_BUTTON_TEXT;
    private String tag = DEFAULT_TAG;                 // Storage location name
    private String smallIcon = DEFAULT_SMALLICON;
    private String url = "";
    private String requestText = "";
    private String requestMethod = DEFAULT_REQUEST_METHOD;

    private Object requestHeaders = new YailList();

    public static final int SERVICE_ID = 125;
    public static final int LOCATION_PERMISSION_REQUEST_CODE = 43;
    
    public static final String ACTION_SHUTDOWN = "LocationService:Shutdown";

    /**
     * These static fields are shared by all instances and are reassigned by LocationService and
     * WebBackground too.
     */
    public static AlarmManager alarmManager;
    
    public static SharedPreferences sharedPreferences;
    public static SharedPreferences sharedPreferencesSetup;
    public static SharedPreferences.Editor editor;


    /**
     * Creates a new TaifunLocationService.
     *
     * @param container the Form that this component is contained in.
     */
    public TaifunLocationService(ComponentContainer container) throws JSONException {
        super(container.$form());

        // Check if in REPL mode.
        if (form instanceof ReplForm) {
            replMode = true;
        }

        this.context = container.$context();

        sharedPreferences = context.getSharedPreferences("TaifunLocationService", Context.MODE_PRIVATE);
        sharedPreferencesSetup = context.getSharedPreferences("TaifunLocationServiceSetup", Context.MODE_PRIVATE);
        editor = sharedPreferencesSetup.edit();

        // Register to get the onResume/onPause/onStop events.
        this.form.registerForOnResume(this);
        this.form.registerForOnPause(this);
        this.form.registerForOnStop(this);

        Log.d(TAG, "create notification channel");

        // The channel must exist on API 26+ before the service posts its notification with
        // CHANNEL_ID. Creating it again on each construction does not add a second channel.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID,
                    CHANNEL_NAME, importance);
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(mChannel);
        }

        // This one explicit intent is used both to start and to stop the service.
        serviceIntent = new Intent(form, LocationService.class);

        Log.d(TAG, "initialize");

        // LocationManager time interval
        timeInterval = sharedPreferencesSetup.getInt("timeInterval", Integer.parseInt(DEFAULT_TIME_INTERVAL));
        // LocationManager distance interval
        distanceInterval = sharedPreferencesSetup.getInt("distanceInterval", Integer.parseInt(DEFAULT_DISTANCE_INTERVAL));
        //  Max distance before shutdown
        maxDistance = sharedPreferencesSetup.getInt("maxDistance", Integer.parseInt(DEFAULT_MAX_DISTANCE));
        //  Max time before shutdown
        maxTime = sharedPreferencesSetup.getInt("maxTime", Integer.parseInt(DEFAULT_MAX_TIME));
        
        // Storage location name
        tag = sharedPreferencesSetup.getString("tag", DEFAULT_TAG);

        // Date Time
        dateTime = sharedPreferencesSetup.getBoolean("dateTime", false);
        // Location coordinates (longitude and latitude)
        coordinates = sharedPreferencesSetup.getBoolean("coordinates", true);
        // Current address
        currentAddress = sharedPreferencesSetup.getBoolean("currentAddress", false);
        // Location accuracy
        accuracy = sharedPreferencesSetup.getBoolean("accuracy", false);
        // Location altitude
        altitude = sharedPreferencesSetup.getBoolean("altitude", false);
        // Location speed
        speed = sharedPreferencesSetup.getBoolean("speed", false);
        // Location provider
        provider = sharedPreferencesSetup.getBoolean("provider", false);

        notificationTitle = sharedPreferencesSetup.getString("notificationTitle", DEFAULT_NOTIFICATION_TITLE);
        notificationText = sharedPreferencesSetup.getString("notificationText", DEFAULT_NOTIFICATION_TEXT);
        shutdownButtonText = sharedPreferencesSetup.getString("shutdownButtonText", DEFAULT_SHUTDOWN_BUTTON_TEXT);

        smallIcon = sharedPreferencesSetup.getString("smallIcon", DEFAULT_SMALLICON);
        url = sharedPreferencesSetup.getString("urlString", "");
        requestText = sharedPreferencesSetup.getString("requestText", "");
        requestMethod = sharedPreferencesSetup.getString("requestMethod", DEFAULT_REQUEST_METHOD);
        requestHeaders = JsonUtil.getObjectFromJson(sharedPreferencesSetup.getString("requestHeadersString", ""), false);

        // Transmit location update in background or not
        backgroundWeb = sharedPreferencesSetup.getBoolean("backgroundWeb", false);

        Log.d(TAG, TAG + " Created");
    }

    /**
     * When checked, the location accuracy, if known, will be appended to the
     * storage location.
     */
    public void Accuracy(boolean accuracy) {
        this.accuracy = accuracy;
        editor.putBoolean("accuracy", accuracy);
        editor.commit();
    }

    /**
     * When checked, the accuracy, if known, will be appended to the storage
     * location.
     */
    public boolean Accuracy() {
        return accuracy;
    }

    /**
     * When checked, the location altitude, if known, will be appended to the
     * storage location.
     */
    public void Altitude(boolean altitude) {
        this.altitude = altitude;
        editor.putBoolean("altitude", altitude);
        editor.commit();
    }

    /**
     * When checked, the altitude, if known, will be appended to the storage
     * location.
     */
    public boolean Altitude() {
        return altitude;
    }

    /**
     * When checked, the location update will be sent to the given URL.
     *
     */
    public void BackgroundWeb(boolean backgroundWeb) {
        this.backgroundWeb = backgroundWeb;
        editor.putBoolean("backgroundWeb", backgroundWeb);
        editor.commit();
    }

    /**
     * When checked, the location update will be sent to the given URL.
     *
     */
    public boolean BackgroundWeb() {
        return backgroundWeb;
    }

    /**
     * When checked, the location coordinates will be appended to the storage 
     * location.
     */
    public void Coordinates(boolean coordinates) {
        this.coordinates = coordinates;
        editor.putBoolean("coordinates", coordinates);
        editor.commit();
    }

    /**
     * When checked, the location coordinates will be appended to the storage
     * location.
     */
    public boolean Coordinates() {
        return coordinates;
    }

    /**
     * When checked, the current address, if known, will be appended to the
     * storage location. Please note: connecting to a geocoding service will be
     * needed, which may delay notifications
     */
    public void CurrentAddress(boolean currentAddress) {
        this.currentAddress = currentAddress;
        editor.putBoolean("currentAddress", currentAddress);
        editor.commit();
    }

    /**
     * When checked, the current address, if known, will be appended to the
     * storage location.
     */
    public boolean CurrentAddress() {
        return currentAddress;
    }

    /**
     * When checked, the current date time will be appended to the
     * storage location.
     */
    public void DateTime(boolean dateTime) {
        this.dateTime = dateTime;
        editor.putBoolean("dateTime", dateTime);
        editor.commit();
    }

    /**
     * When checked, the dateTime, if known, will be appended to the storage
     * location.
     */
    public boolean DateTime() {
        return dateTime;
    }

    /**
     * The minimum distance in whole meters for points to store. This property
     * is used by Android to control the frequency at which points are stored to
     * the location sensor. Default value of 10, minimum value of 0 and maximum
     * value of 1000.
     *
     * @return distance interval in meters
     */
    public int DistanceInterval() {
        return distanceInterval;
    }

    /**
     * The minimum distance in whole meters for points to store. This property
     * is used by Android to control the frequency at which points are stored to
     * the location sensor. Default value of 10, minimum value of 0 and maximum
     * value of 1000.
     */
    public void DistanceInterval(int distanceInterval) {
        // Out-of-range values are ignored, and both the field and the stored value stay unchanged.
        if (distanceInterval >= 0 && distanceInterval <= 1000) {
            this.distanceInterval = distanceInterval;
            editor.putInt("distanceInterval", distanceInterval);
            editor.commit();
        }
    }

    /**
     * Indicates that an error occurred.
     *
     * @param error description of error
     */
    public void ErrorOccurred(String error) {
        Log.d(TAG, "ErrorOccurred, error: " + error);
        EventDispatcher.dispatchEvent(this, "ErrorOccurred", error);

    }

    /**
     * Indicates that the web request has returned.
     */
    public void GotText(String url, int responseCode, String responseType, String responseContent) {
        EventDispatcher.dispatchEvent(this, "GotText", url, responseCode, responseType,
                responseContent);
    }
    
    /**
     * Checks if the app has permission to post notifications. Returns true if
     * notification permission has been granted, otherwise returns false. Always
     * returns true for devices with Android OS version less than 13.
     */
    public boolean HasPostNotificationsPermission() {
        // Starts as true because the notification permission is a runtime permission only from
        // Android 13, so older devices always report granted.
        boolean hasPostNotificationsPermission = true;

        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(form,
                    Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_DENIED) {
                hasPostNotificationsPermission = false;
            }
            Log.d(TAG, "IsPostNotificationsPermissionGranted: " + hasPostNotificationsPermission);
        }

        return hasPostNotificationsPermission;
    }

    /**
     * Returns whether the GPS sensor, if available, is currently enabled to
     * determine location based on satellites.
     *
     * @return  true if satellite-based location providers are enabled
     */
    public boolean IsGpsEnabled() {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean isGpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

        return isGpsEnabled;
    }

    /**
     * Checks if the background location permission (the fine location
     * permission below Android 10) has been granted. Returns true if the
     * permission has been granted, otherwise returns false.
     */
    public boolean IsLocationBackgroundPermissionGranted() {
        boolean isLocationPermissionGranted = true;

        // From Android 10 background location is a separate permission. Below it, fine location
        // also covers background use.
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {

            int locationPermissionCheck = ContextCompat.checkSelfPermission(form,
                                                        Manifest.permission.ACCESS_BACKGROUND_LOCATION);

            if (locationPermissionCheck != PackageManager.PERMISSION_GRANTED) {
                isLocationPermissionGranted = false;
            }
            Log.d(TAG, "IsLocationPermissionGranted: " + isLocationPermissionGranted);
        } else {

            int locationPermissionCheck = ContextCompat.checkSelfPermission(form,
                                                        Manifest.permission.ACCESS_FINE_LOCATION);

            if (locationPermissionCheck != PackageManager.PERMISSION_GRANTED) {
                isLocationPermissionGranted = false;
            }
            Log.d(TAG, "IsLocationPermissionGranted: " + isLocationPermissionGranted);
        }

        return isLocationPermissionGranted;
    }

    /**
     * Checks if the location permission has been granted. Returns true if the
     * permission has been granted, otherwise returns false.
     */
    public boolean IsLocationPermissionGranted() {
        boolean isLocationPermissionGranted = false;

        int locationPermissionCheck = ContextCompat.checkSelfPermission(form,
                                                        Manifest.permission.ACCESS_FINE_LOCATION);

        if (locationPermissionCheck == PackageManager.PERMISSION_GRANTED) {
            isLocationPermissionGranted = true;
        }

        Log.d(TAG, "IsLocationPermissionGranted: " + isLocationPermissionGranted);

        return isLocationPermissionGranted;
    }

    /**
     * Checks if the background service is running. Returns true if it is running,
     * false otherwise.
     */
    public boolean IsRunning() {
        boolean isLocationServiceRunning = false;
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        // Integer.MAX_VALUE puts no cap on the list. The service is matched by its class name.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (LocationService.class.getName().equals(service.service.getClassName())) {
                isLocationServiceRunning = true;
            }
        }

        Log.d(TAG, "IsRunning: " + isLocationServiceRunning);

        return isLocationServiceRunning;
    }

    /**
     * Indicates that a new location has been received.
     *
     * @param latitude latitude
     * @param longitude longitude
     * @param altitude altitude
     * @param speed speed
     * @param accuracy accuracy
     * @param currentAddress current address
     * @param provider provider
     */
    public void LocationChanged(double latitude, double longitude, double altitude, float accuracy,
            float speed, String currentAddress, String provider) {
        Log.d(TAG, "LocationChanged, latitude: " + latitude + ", longitude: " + longitude);
        EventDispatcher.dispatchEvent(this, "LocationChanged", latitude, longitude, altitude,
                accuracy, speed, currentAddress, provider);
    }

    /**
     * Shuts the service down once a fix is farther than the given number of meters
     * from the trip's start; 0 turns the check off.
     */
    public void MaxDistanceBeforeShutdown(int maxDistance) {
        this.maxDistance = maxDistance;
        editor.putInt("maxDistance", maxDistance);
        editor.commit();
    }

    /**
     * Distance in meters from the trip's start after which the service is shut down.
     */
    public int MaxDistanceBeforeShutdown() {
        return maxDistance;
    }

    /**
     * Shuts the service down after the given number of minutes; 0 cancels a
     * scheduled shutdown.
     */
    public void MaxTimeBeforeShutdown(int maxTime) {

        // The same class, request code 1 and flags give the same PendingIntent on every call. That
        // lets cancel() find an alarm set by an earlier call, even one set from an earlier
        // component instance.
        final Intent intent = new Intent(form, AlarmReceiver.class);
        final PendingIntent pendingIntent = PendingIntent.getBroadcast(form, 1, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // Negative values are ignored. A value of 0 only cancels a pending alarm, and the stored
        // maxTime and the field keep their previous value. Example: 30 set at 14:10 schedules the
        // shutdown for 14:40.
        if (maxTime >= 0) {
            if (maxTime == 0) {
                alarmManager.cancel(pendingIntent);
                Log.i(TAG, "shutdown time cancelled");
            } else {
                this.maxTime = maxTime;
                editor.putInt("maxTime", maxTime);
                editor.commit();

                Calendar cal = Calendar.getInstance();
                Dates.DateAdd(cal, Calendar.MINUTE, maxTime);

                long milliseconds = cal.getTimeInMillis();

                // Cancelling first keeps at most one shutdown alarm pending. RTC_WAKEUP fires the
                // alarm even while the device sleeps.
                alarmManager.cancel(pendingIntent);
                alarmManager.set(AlarmManager.RTC_WAKEUP, milliseconds, pendingIntent);
                Log.i(TAG, "shutdown time set for " + Dates.FormatDateTime(cal, "yyyy-MM-dd HH:mm:ss"));
            }
        }
    }

    /**
     * Number of minutes after which the service is shut down.
     */
    public int MaxTimeBeforeShutdown() {
        return maxTime;
    }


    /**
     * Moves the app to the background by opening the home screen.
     */
    public void MoveTaskToBack() {

        Log.i(TAG, "MoveTaskToBack");

        // Opens the home screen without finishing the activity, so the form then gets onPause and
        // stops listening.
        Intent i = new Intent();
        i.setAction(Intent.ACTION_MAIN);
        i.addCategory(Intent.CATEGORY_HOME);
        context.startActivity(i);
    }

    /**
     * Notification Text in the notification bar, should be set to something
     * relevant
     */
    public void NotificationText(String notificationText) {
        this.notificationText = notificationText;
        editor.putString("notificationText", notificationText);
        editor.commit();
    }

    /**
     * Notification Text in the notification bar, should be set to something
     * relevant
     */
    public String NotificationText() {
        return notificationText;
    }

    /**
     * Notification Title in the notification bar, should be set to something
     * relevant
     */
    public void NotificationTitle(String notificationTitle) {
        this.notificationTitle = notificationTitle;
        editor.putString("notificationTitle", notificationTitle);
        editor.commit();
    }

    /**
     * Notification Title in the notification bar, should be set to something
     * relevant
     */
    public String NotificationTitle() {
        return notificationTitle;
    }

    /**
     * Opens the notification settings of this app.
     */
    public void OpenNotificationSettings() {

        Log.d(TAG, "OpenNotificationSettings");

        // From API 26 the app's notification settings are opened with EXTRA_APP_PACKAGE. The older
        // branch passes the package and uid as plain extras.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {

            Intent notificationSettings = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            notificationSettings.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
            context.startActivity(notificationSettings);

        } else {
            Intent appDetailsIntent = new Intent();
            appDetailsIntent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            appDetailsIntent.putExtra("app_package", context.getPackageName());
            appDetailsIntent.putExtra("app_uid", context.getApplicationInfo().uid);

            context.startActivity(appDetailsIntent);
        }
    }

    /**
     * When checked, the location provider will be appended to the storage
     * location.
     */
    public void Provider(boolean provider) {
        this.provider = provider;
        editor.putBoolean("provider", provider);
        editor.commit();
    }

    /**
     * When checked, the location provider will be appended to the storage
     * location.
     */
    public boolean Provider() {
        return provider;
    }

    /**
     * HTTP headers to send with the HTTP request.
     *
     * Headers must be formatted as
     *
     * [[HEADER NAME, HEADER VALUES], [HEADER NAME, HEADER VALUES], ...]
     *
     * HEADER NAME must be text.
     *
     * HEADER VALUES must be either text or a list of text.
     */
    public Object RequestHeaders() {
        return requestHeaders;
    }

    /**
     * HTTP headers to send with the HTTP request.
     *
     * Headers must be formatted as
     *
     * [[HEADER NAME, HEADER VALUES], [HEADER NAME, HEADER VALUES], ...]
     *
     * HEADER NAME must be text.
     *
     * HEADER VALUES must be either text or a list of text.
     */
    public void RequestHeaders(YailList requestHeaders) {

        // The whole list is checked before anything is kept. Each entry must be a two-item
        // sublist, and its value may be one item or a list, each turned into text. Any bad entry
        // stores nothing and raises ErrorOccurred.
        try {
            Map<String, List<String>> requestHeadersMap = Maps.newHashMap();
            for (int i = 0; i < requestHeaders.size(); i++) {
                Object listItem = requestHeaders.getObject(i);
                if (!(listItem instanceof YailList)) {
                    throw new InvalidHeaderException();
                }
                YailList header = (YailList) listItem;
                if (header.size() != 2) {
                    throw new InvalidHeaderException();
                }
                String headerName = header.getObject(0).toString();
                Object headerValues = header.getObject(1);
                List<String> valueList = Lists.newArrayList();
                if (headerValues instanceof YailList) {
                    YailList headerValuesList = (YailList) headerValues;
                    for (int j = 0; j < headerValuesList.size(); j++) {
                        Object headerValue = headerValuesList.getObject(j);
                        valueList.add(headerValue.toString());
                    }
                } else {
                    valueList.add(headerValues.toString());
                }

                requestHeadersMap.put(headerName, valueList);
            }
            // Stored as JSON so WebBackground can rebuild the headers in the service process
            // without this component.
            this.requestHeaders = requestHeaders;
            editor.putString("requestHeadersString", requestHeaders.toJSONString());
            editor.commit();
        } catch (InvalidHeaderException e) {
            ErrorOccurred("Invalid value for RequestHeaders property. This must be a list of sublists. Each sublist must have a key and a value.");
        }
    }

    /**
     * Requests location background permission.
     */
    public void RequestLocationBackgroundPermission() {

        Log.d(TAG, "RequestLocationBackgroundPermission");

        // Permission requests and the service need a built app, not the REPL.
        if (replMode) {
            ErrorOccurred("You will have to build the app to be able to test this method.");
        } else {

            // From Android 10 only background location is asked for. The system normally grants it
            // only once foreground location has been granted.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                ActivityCompat.requestPermissions(form,
                        new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION}, LOCATION_PERMISSION_REQUEST_CODE);
            } else {
                ActivityCompat.requestPermissions(form,
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION},
                        LOCATION_PERMISSION_REQUEST_CODE);
            }
        }
    }

    /**
     * Requests location permission.
     */
    public void RequestLocationPermission() {

        Log.d(TAG, "RequestLocationPermission");

        if (replMode) {
            ErrorOccurred("You will have to build the app to be able to test this method.");
        } else {
            ActivityCompat.requestPermissions(form,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                    LOCATION_PERMISSION_REQUEST_CODE);
        }
    }

    /**
     * Method to use in the HTTP requests. Available methods:
     * <ul>
     * <li><code>GET</code></li>
     * <li><code>POST</code></li> (default)
     * <li><code>PUT</code></li>
     * <li><code>DELETE</code></li>
     * <li><code>PATCH</code></li>
     * <li><code>HEAD</code></li>
     * <li><code>OPTIONS</code></li>
     * </ul>
     */
    public String RequestMethod() {
        return requestMethod;
    }

    /**
     * Method to use in the HTTP requests. Available methods:
     * <ul>
     * <li><code>GET</code></li>
     * <li><code>POST</code></li> (default)
     * <li><code>PUT</code></li>
     * <li><code>DELETE</code></li>
     * <li><code>PATCH</code></li>
     * <li><code>HEAD</code></li>
     * <li><code>OPTIONS</code></li>
     * </ul>
     */
    public void RequestMethod(String requestMethod) {
        // Only these methods are accepted; any other value stores POST.
        if (Arrays.asList("GET", "POST", "PUT", "DELETE", "PATCH",
                "HEAD", "OPTIONS").contains(requestMethod)) {
            this.requestMethod = requestMethod;
            editor.putString("requestMethod", requestMethod);
        } else {
            this.requestMethod = DEFAULT_REQUEST_METHOD;
            editor.putString("requestMethod", DEFAULT_REQUEST_METHOD);
        }
        editor.commit();
    }

    /**
     * The request body sent to the URL with each location update.
     */
    public String RequestText() {
        return requestText;
    }

    /**
     * The request body sent to the URL with each location update.
     */
    public void RequestText(String requestText) {
        this.requestText = requestText;
        editor.putString("requestText", requestText);
        editor.commit();
    }

    /**
     * ShutdownButton Text in the notification bar, should be set to something
     * relevant
     */
    public void ShutdownButtonText(String buttonText) {
        // An empty text is stored as the default label. The service reads the stored value when it
        // builds the notification.
        if (buttonText.equals("")) {
            editor.putString("shutdownButtonText", DEFAULT_SHUTDOWN_BUTTON_TEXT);
        } else {
            editor.putString("shutdownButtonText", buttonText);
        }
        editor.commit();
        this.shutdownButtonText = buttonText;
    }

    /**
     * ShutdownButton Text in the notification bar, should be set to something
     * relevant
     */
    public String ShutdownButtonText() {
        return shutdownButtonText;
    }

    /**
     * Stops the location service.
     */
    public void ShutdownService() {

        if (replMode) {
            ErrorOccurred("You will have to build the app to be able to test this method.");
        } else {

            Log.d(TAG, "ShutdownService");

            context.stopService(serviceIntent);
        }
    }

    /**
     * Set the small icon to be used by the the status bar When it is not set,
     * then the icon will be set default
     *
     */
    public String SmallIcon() {
        return smallIcon;
    }

    /**
     * Set the small icon to be used by the the status bar When it is not set,
     * then the icon will be set default
     */
    public void SmallIcon(String smallIcon) {
        this.smallIcon = smallIcon;
        editor.putString("smallIcon", smallIcon);
        editor.commit();
    }

    /**
     * When checked, the location speed, if known, will be appended to the
     * storage location.
     */
    public void Speed(boolean speed) {
        this.speed = speed;
        editor.putBoolean("speed", speed);
        editor.commit();
    }

    /**
     * When checked, the speed, if known, will be appended to the storage
     * location.
     */
    public boolean Speed() {
        return speed;
    }

    /**
     * Starts the location service.
     */
    public void StartService() {

        Log.d(TAG, "StartService");

        if (replMode) {
            ErrorOccurred("You will have to build the app to be able to test this method.");
        } else {

            // The permission request is asynchronous, so this call refuses to start, and
            // StartService has to be called again once permission is granted.
            if (!IsLocationPermissionGranted()) {
                RequestLocationPermission();
                ErrorOccurred("Background Location permissions have not been granted. Therefore Location Service unfortunately can't be started.");
            } else {

                // On API 26+ a service started with startForegroundService must call
                // startForeground soon after. onStartCommand does this for the action-less intent
                // sent here.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                    if (!HasPostNotificationsPermission()) {
                        ErrorOccurred("Please grant permission to post notifications. Then try again.");
                    } else {
                        context.startForegroundService(serviceIntent);
                        Started();
                    }
                } else {
                    context.startService(serviceIntent);
                    Started();
                }
            }
        }
    }

    /**
     * Indicates that the service is started
     */
    public void Started() {
        Log.d(TAG, "Started");
        EventDispatcher.dispatchEvent(this, "Started");
    }

    /**
     * The tag under which the locations are stored. The default Tag is Trip1.
     */
    public String Tag() {
        return tag;
    }

    /**
     * The tag under which the locations are stored. The default Tag is Trip1.
     */
    public void Tag(String tag) {

        this.tag = tag;
        editor.putString("tag", tag);
        editor.commit();
    }

    /**
     * The minimum time interval, in whole milliseconds, between location
     * updates. This property is used by Android to control the frequency at
     * which location updates occur. Default value of 60000, values from 0 to
     * 1000000 are accepted and values below 1000 are raised to 1000.
     *
     * @return location update interval in milliseconds
     */
    public int TimeInterval() {
        return timeInterval;
    }

    /**
     * The minimum time interval, in whole milliseconds, between location
     * updates. This property is used by Android to control the frequency at
     * which location updates occur. Default value of 60000, values from 0 to
     * 1000000 are accepted and values below 1000 are raised to 1000.
     */
    public void TimeInterval(int timeInterval) {
        // Values in range below 1000 are raised to it: 500 becomes 1000. Values above 1000000, or
        // negative ones, are ignored.
        if (timeInterval >= 0 && timeInterval <= 1000000) {
            if (timeInterval < 1000) {
                timeInterval = 1000;
            }
            this.timeInterval = timeInterval;
            editor.putInt("timeInterval", timeInterval);
            editor.commit();
        }
    }

    /**
     * The URL the location updates are sent to.
     */
    public String Url() {
        return url;
    }

    /**
     * The URL the location updates are sent to.
     */
    public void Url(String url) {
        this.url = url;
        editor.putString("urlString", url);
        editor.commit();
    }

    @Override
    public void onPause() {
        Log.i(TAG, "onPause");

        Log.v(TAG, "stopListening");

        // Receivers are registered only while the form is in the foreground. The static flag tells
        // the alarm receiver and the web sender whether anyone is listening.
        if (listening) {
            LocalBroadcastManager.getInstance(form).unregisterReceiver(locationReceiver);
            LocalBroadcastManager.getInstance(form).unregisterReceiver(gotTextReceiver);
            LocalBroadcastManager.getInstance(form).unregisterReceiver(shutdownReceiver);

            listening = false;
        }

    }

    @Override
    public void onResume() {
        Log.i(TAG, "onResume");

        Log.v(TAG, "startListening");

        if (!listening) {
            // These action strings must match those used by the senders: "GOTTEXT" in
            // WebBackground and "SHUTDOWN" in AlarmReceiver.
            LocalBroadcastManager.getInstance(form).registerReceiver(locationReceiver, new IntentFilter("LOCATION"));
            LocalBroadcastManager.getInstance(form).registerReceiver(gotTextReceiver, new IntentFilter("GOTTEXT"));
            LocalBroadcastManager.getInstance(form).registerReceiver(shutdownReceiver, new IntentFilter("SHUTDOWN"));

            listening = true;
        }
    }

    @Override
    public void onStop() {
        Log.i(TAG, "onStop");
    }

    /**
     * Created once per component, so unregistering removes the same instances that were
     * registered.
     */
    private final BroadcastReceiver locationReceiver = new LocationReceiver(this);

    private final BroadcastReceiver gotTextReceiver = new GotTextReceiver(this);

    private final BroadcastReceiver shutdownReceiver = new ShutdownReceiver(this);

    /**
     * Fired by the alarm set in MaxTimeBeforeShutdown. When the form is listening, shutdown is
     * passed to it by local broadcast. Otherwise ACTION_SHUTDOWN is sent straight to the service,
     * which stops itself. The class is public, static and nested so the system can create it
     * without an outer instance.
     */
    public static class AlarmReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent receivedIntent) {

            Log.d(TAG, "AlarmReceiver.onReceive: shutdown service");

            if (listening) {
                Log.d(TAG, "activity is running, send local broadcast");
                Intent intent = new Intent("SHUTDOWN");
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            } else {
                Log.d(TAG, "activity is NOT running, send shutdownIntent");
                Intent intent = new Intent(context, LocationService.class);
                intent.setAction(ACTION_SHUTDOWN);
                context.startService(intent);
            }
        }
    }

    /**
     * This is the foreground service that requests location updates. It reads the time and
     * distance intervals from the setup preferences only in onCreate, so changed intervals take
     * effect the next time the service is created.
     */
    public static class LocationService extends Service {

        private LocationManager locationManager = null;
        /**
         * This is separate from the outer static flag. Here it means location updates are
         * currently requested.
         */
        private boolean listening = false;
        private Criteria criteria = new Criteria();
        private List providers;
        public String currentProvider = "";
        private int timeInterval = Integer.parseInt(DEFAULT_TIME_INTERVAL);             // The minimum time interval in milliseconds ...
        private int distanceInterval = Integer.parseInt(DEFAULT_DISTANCE_INTERVAL);     // The minimum distance interval in meters ...
        public double latitude = 0;
        public double longitude = 0;
        public double altitude = 0;
        public float speed = 0;
        public float accuracy = 0;
        public String dateTime;
        public String currentAddress = "";
        public String provider = "";
        /**
         * Static so that the static helpers saveTrip and checkDistance can reach preferences. It
         * is set in onCreate, so those helpers may run only after a LocationService has been
         * created.
         */
        private static Context appContext;
        private LocationUpdateListener locationListener;

        @Override
        public void onCreate() {

            Log.v(TAG, "onCreate");

            appContext = getApplicationContext();

            if (locationManager == null) {
                locationManager = (LocationManager) appContext.getSystemService(Context.LOCATION_SERVICE);
            }

            sharedPreferencesSetup = appContext.getSharedPreferences("TaifunLocationServiceSetup", Context.MODE_PRIVATE);

            // LocationManager time interval
            timeInterval = sharedPreferencesSetup.getInt("timeInterval", Integer.parseInt(DEFAULT_TIME_INTERVAL));
            // LocationManager distance interval
            distanceInterval = sharedPreferencesSetup.getInt("distanceInterval", Integer.parseInt(DEFAULT_DISTANCE_INTERVAL));

            refreshProvider("onCreate");
        }

        @Override
        public void onDestroy() {
            Log.v(TAG, "onDestroy");
            super.onDestroy();

            stopListening();
        }

        /**
         * Tries enabled providers, with gps preferred whenever it is enabled. The preferred
         * provider is put at index 0, so it may also appear later in the list. The loop stops at
         * the first provider that starts.
         */
        private void refreshProvider(String caller) {

            Log.v(TAG, "refreshProvider, caller: " + caller);

            providers = locationManager.getProviders(true);

            String bestProvider = locationManager.getBestProvider(criteria, true);

            Log.v(TAG, "allProviders: " + providers + ", bestProvider: " + bestProvider);

            Log.v(TAG, "allProviders.contains(\"gps\"): " + providers.contains("gps"));

            if (bestProvider == "gps" || !providers.contains("gps")) {
                Log.i(TAG, "GPS not available anymore!");
            } else {
                Log.v(TAG, "bestProvider manually set to gps");
                bestProvider = "gps";
            }

            // make sure we have the best provider at index 0
            if (bestProvider != null && !bestProvider.equals(providers.get(0))) {
                providers.add(0, bestProvider);
            }

            // try and start providers one at a time until one succeeds
            for (Object p : providers) {
                String provider = (String) p;
                listening = startProvider(provider);

                if (listening) {
                    currentProvider = provider;
                    break;
                }
            }

        }

        /**
         * Updates are removed only while listening, so nothing is removed before a provider was
         * started.
         */
        private void stopListening() {

            if (listening) {
                Log.v(TAG, "stopListening");

                locationManager.removeUpdates(locationListener);

                listening = false;
            }
        }

        private boolean startProvider(String provider) {

            Log.v(TAG, "startProvider: " + provider);

            boolean startedProvider = false;

            locationListener = new LocationUpdateListener(this);

            if (locationManager.getProvider(provider) == null) {
                Log.d(TAG, "getProvider(" + provider + ") returned null");
            } else {
                stopListening();

                // Needs location permission; StartService checks fine location before starting the
                // service.
                locationManager.requestLocationUpdates(provider, timeInterval, distanceInterval,
                        locationListener);
                listening = true;
                startedProvider = true;
            }

            return startedProvider;
        }

        /**
         * The path is relative to the app's assets. It returns null when the path is null or the
         * asset cannot be opened.
         */
        private static Bitmap loadBitmap(Context context, String path) {

            Log.d(TAG, "getBitmap: " + path);

            Bitmap bitmap = null;
            if (path != null) {
                    // check to see if the image is in assets
                    AssetManager assets = context.getAssets();
                    InputStream inputStream;
                    try {
                        inputStream = assets.open(path);
                        bitmap = BitmapFactory.decodeStream(inputStream);
                        inputStream.close();
                    } catch (IOException ioe) {
                        Log.w(TAG, path + " does not exist in the assets");
                    }
            }
            return bitmap;
        }

        /**
         * Reads the trip text stored as JSON under tag in the trip preferences. A missing or empty
         * value returns valueIfTagNotThere, and a value that cannot be parsed returns "". The
         * caller must have set sharedPreferences first, as saveTrip does.
         */
        private static Object getJsonPreference(String tag, Object valueIfTagNotThere) {
            // Values must have a type that can be transformed to/from JSON
            // (i.e., number, boolean, text, or containing only allowed values).
            Object value;
            try {
                String valueString = sharedPreferences.getString(tag, "");
                if (valueString.length() == 0) {
                    value = valueIfTagNotThere;
                } else {
                    value = JsonUtil.getObjectFromJson(valueString, true);
                }
            } catch (JSONException e) {
                // This probably won't happen. But if it does we'll quietly return
                // the empty string.
                value = "";
                Log.e(TAG, "Value failed to convert from JSON, " + e.getMessage(), e);
                e.printStackTrace();
            }
            return value;
        }

        /**
         * Blocking Geocoder lookup of one result. Its address lines are joined with ';' and the
         * trailing separator is dropped, e.g. "Main St 1;Springfield". An address with no lines
         * makes substring throw, which the catch below turns into "No address available", as it
         * does for every other failure.
         */
        public String currentAddress(double latitude, double longitude) {

            appContext = getApplicationContext();
            Geocoder geoCoder = new Geocoder(appContext);

            if (!(latitude <= 90 && latitude >= -90 && longitude <= 180 || longitude >= -180)) {
                return "No address available";
            }

            try {
                List<Address> lstAddress = geoCoder.getFromLocation(latitude, longitude, 1);

                if ((lstAddress != null) && (lstAddress.size() == 1)) {
                    Address address = lstAddress.get(0);
                    if (address != null) {
                        StringBuilder sb = new StringBuilder();
                        for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                            sb.append(address.getAddressLine(i)).append(";");
                        }

                        String result = sb.toString();
                        return result.substring(0, result.length() - 1);
                    }
                }
            } catch (Exception e) {
                if ((e instanceof IllegalArgumentException)
                        || (e instanceof IOException)
                        || (e instanceof IndexOutOfBoundsException)) {
                    Log.e(TAG, "Exception thrown by getting current address " + e.getMessage());
                    e.printStackTrace();
                } else {
                    Log.e(TAG, "Unexpected exception thrown by getting current address "
                            + e.getMessage());
                    e.printStackTrace();
                }
            }

            return "No address available";
        }

        /**
         * Builds one comma-separated line from the enabled fields, always in the order dateTime,
         * coordinates, altitude, accuracy, speed, provider, address. The line is appended to the
         * text stored under the current tag, and the whole text is stored JSON-encoded. Example:
         * with coordinates and speed enabled, an entry reads "48.1, 11.5, 2.3".
         */
        public static void saveTrip(LocationService locationService) {

            String tag = sharedPreferencesSetup.getString("tag", DEFAULT_TAG);
            sharedPreferences = appContext.getSharedPreferences("TaifunLocationService", Context.MODE_PRIVATE);

            String entry = "", valueString = "";
            // Values must have a type that can be transformed to/from JSON
            // (i.e., number, boolean, text, or containing only allowed values).

            valueString = (String) getJsonPreference(tag, "");

            Log.v(TAG, "saveTinyDB, tag: " + tag);

            try {
                if (sharedPreferencesSetup.getBoolean("dateTime", false)) {
                    entry = entry + locationService.dateTime;
                }

                if (sharedPreferencesSetup.getBoolean("coordinates", true)) {

                    // A separator is added only when something already precedes it, so a line
                    // never starts with ", ".
                    if (!(entry == null || entry.length() == 0)) {
                        entry = entry + ", ";
                    }
                    entry = entry + locationService.latitude + ", " + locationService.longitude;
                }

                if (sharedPreferencesSetup.getBoolean("altitude", false)) {

                    if (!(entry == null || entry.length() == 0)) {
                        entry = entry + ", ";
                    }

                    entry = entry + locationService.altitude;
                }

                if (sharedPreferencesSetup.getBoolean("accuracy", false)) {

                    if (!(entry == null || entry.length() == 0)) {
                        entry = entry + ", ";
                    }

                    entry = entry + locationService.accuracy;
                }

                if (sharedPreferencesSetup.getBoolean("speed", false)) {

                    if (!(entry == null || entry.length() == 0)) {
                        entry = entry + ", ";
                    }
                    entry = entry + locationService.speed;
                }

                if (sharedPreferencesSetup.getBoolean("provider", false)) {

                    if (!(entry == null || entry.length() == 0)) {
                        entry = entry + ", ";
                    }

                    entry = entry + locationService.provider;
                }

                if (sharedPreferencesSetup.getBoolean("currentAddress", false)) {

                    if (!(entry == null || entry.length() == 0)) {
                        entry = entry + ", ";
                    }

                    entry = entry + locationService.currentAddress;
                }

                // The first entry for a tag also records the start position in the setup
                // preferences. Later entries are joined with a newline.
                if (valueString == null || valueString.length() == 0) {

                    sharedPreferencesSetup = appContext.getSharedPreferences("TaifunLocationServiceSetup", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPreferencesSetup.edit();

                    try {
                        // save as start location
                        editor.putFloat("startLatitude", (float) locationService.latitude);
                        editor.putFloat("startLongitude", (float) locationService.longitude);
                        editor.commit();
                    } catch (Exception e) {
                        Log.e(TAG, "Storing start location failed, " + e.getMessage(), e);
                        e.printStackTrace();
                    }

                    valueString = entry;
                } else {

                    valueString = valueString + "\n" + entry;
                }

            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
                e.printStackTrace();
            }

            SharedPreferences.Editor editor = sharedPreferences.edit();

            try {
                editor.putString(tag, JsonUtil.getJsonRepresentation(valueString));
                editor.commit();
            } catch (JSONException e) {
                Log.e(TAG, "Value failed to convert to JSON, " + e.getMessage(), e);
                e.printStackTrace();
            }
        }

        /**
         * A maxDistance of 0 turns the check off. Otherwise the straight-line distance in meters
         * from the stored start to the current fix is compared, and when it is exceeded the
         * service leaves the foreground and stops.
         */
        public static void checkDistance(LocationService locationService) {

            sharedPreferencesSetup = appContext.getSharedPreferences("TaifunLocationServiceSetup", Context.MODE_PRIVATE);

            double distance = 0, startLatitude = 0, startLongitude = 0;
            int maxDistance = sharedPreferencesSetup.getInt("maxDistance", Integer.parseInt(DEFAULT_MAX_DISTANCE));

            // path control for max walking distance
            if (maxDistance != 0) {
                Location start = new Location("start");
                startLatitude = sharedPreferencesSetup.getFloat("startLatitude", 0);
                startLongitude = sharedPreferencesSetup.getFloat("startLongitude", 0);
                start.setLatitude(startLatitude);
                start.setLongitude(startLongitude);

                Location current = new Location("current");
                current.setLatitude(locationService.latitude);
                current.setLongitude(locationService.longitude);

                distance = start.distanceTo(current);
                Log.i(TAG, "checkDistance, start: " + startLatitude + "-" + startLongitude
                        + ", current: " + locationService.latitude + "-" + locationService.longitude
                        + ", distance: " + distance + ", maxDistance: " + maxDistance);

                if (distance > maxDistance) {
                    Log.i(TAG, "shutdown service");
                    locationService.stopForeground(true);
                    locationService.stopSelf();
                }
            }
        }

        /**
         * There are three cases. A null intent is what the system passes when it recreates this
         * START_STICKY service after killing it, and that case stops the service instead of
         * resuming tracking. An intent with no action comes from StartService and promotes the
         * service to the foreground. ACTION_SHUTDOWN comes from the notification button or the
         * AlarmReceiver.
         */
        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {

            Log.v(TAG, "onStartCommand");

            if (intent == null) {

                Log.i(TAG, "shutdown triggered from AlarmReceiver");
                stopForeground(true);
                stopSelf();

            } else if (intent.getAction() == null) {

                Log.v(TAG, "foregroundify");

                String mPackageName = appContext.getPackageName();
                Intent notificationIntent = new Intent();
                // Tapping the notification opens the Screen1 activity in the app's own package.
                notificationIntent.setClassName(mPackageName, mPackageName + ".Screen1");
                notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                notificationIntent.putExtra("APP_INVENTOR_START", "started from notifiation");
                // FLAG_IMMUTABLE is needed because Android 12+ rejects PendingIntents that do not
                // declare mutability.
                PendingIntent contentPendingIntent = PendingIntent.getActivity(appContext, 0,
                        notificationIntent, Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
                                | Intent.FLAG_ACTIVITY_NEW_TASK | PendingIntent.FLAG_IMMUTABLE);

                Notification.Builder builder;
                if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    Log.d(TAG, "getNotificationBuilder >= O");

                    builder = new Notification.Builder(appContext, CHANNEL_ID);
                } else {
                    Log.d(TAG, "getNotificationBuilder < O");

                    builder = new Notification.Builder(appContext);
                }

                builder.setAutoCancel(true)
                        .setContentIntent(contentPendingIntent).setCategory(Notification.CATEGORY_MESSAGE)
                        .setDefaults(Notification.DEFAULT_ALL);

                builder.setContentTitle(sharedPreferencesSetup.getString("notificationTitle",
                        DEFAULT_NOTIFICATION_TITLE))
                        .setContentText(sharedPreferencesSetup.getString("notificationText",
                        DEFAULT_NOTIFICATION_TEXT));

                String smallIcon = sharedPreferencesSetup.getString("smallIcon", "");

                Log.i(TAG, "smallIcon: " + smallIcon);

                Bitmap iconBitmap = loadBitmap(appContext, smallIcon);

                // Icon.createWithBitmap needs API 23. The stock info icon is used there and
                // whenever the asset is missing.
                if (iconBitmap != null && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)) {
                    Log.v(TAG, "set smallIcon");
                    builder.setSmallIcon(Icon.createWithBitmap(iconBitmap));
                } else {
                    Log.v(TAG, "set default smallIcon");
                    builder.setSmallIcon(android.R.drawable.ic_dialog_info);
                }

                String shutdownButtonText = sharedPreferencesSetup.getString("shutdownButtonText", DEFAULT_SHUTDOWN_BUTTON_TEXT);

                Log.v(TAG, "buildPendingIntent");

                // The notification button sends ACTION_SHUTDOWN to this same service.
                Intent buttonIntent = new Intent(this, getClass());
                buttonIntent.setAction(ACTION_SHUTDOWN);

                builder.addAction(android.R.drawable.ic_menu_close_clear_cancel, shutdownButtonText,
                        PendingIntent.getService(this, 0, buttonIntent,
                                PendingIntent.FLAG_IMMUTABLE));

                // Priority and visibility are set only below API 26; from then on the channel's
                // importance applies.
                if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) {
                    builder.setPriority(Notification.PRIORITY_DEFAULT);
                    builder.setVisibility(Notification.VISIBILITY_PUBLIC);
                }

                Notification notification = builder.build();

                // SERVICE_ID must be non-zero for startForeground.
                startForeground(SERVICE_ID, notification);

            } else {

                switch (intent.getAction()) {

                    case ACTION_SHUTDOWN:

                        Log.i(TAG, "ACTION_SHUTDOWN");

                        stopForeground(true);
                        stopSelf();
                        break;

                    // Any other action throws and ends the service.
                    default:
                        Log.w(TAG, "Unexpected action received: " + intent.getAction());
                        throw new IllegalArgumentException("Unexpected action received: "
                                + intent.getAction());
                }
            }

            super.onStartCommand(intent, flags, startId);

            // START_STICKY makes the system recreate the service after killing it, arriving with
            // the null intent handled above.
            return START_STICKY;
        }

        @Override
        public IBinder onBind(Intent intent) {
            Log.v(TAG, "onBind");
            return null;
        }

        /**
         * These static accessors let other classes reach the private state of a given service
         * instance.
         */
        public static void stopListeningFor(LocationService locationService) {
            locationService.stopListening();
        }

        public static void refreshProviderFor(LocationService locationService, String caller) {
            locationService.refreshProvider(caller);
        }

        public static List getProviders(LocationService locationService) {
            return locationService.providers;
        }

        public static boolean isListening(LocationService locationService) {
            return locationService.listening;
        }

        public static Context getAppContext() {
            return LocationService.appContext;
        }

        public static Context setAppContext(Context appContext) {
            LocationService.appContext = appContext;
            return appContext;
        }
    }

    /**
     * Sends one HTTP request per location update. URL, body, method and headers are read fresh
     * from the setup preferences each time, so property changes apply to the next update without
     * restarting the service.
     */
    public static class WebBackground {

        private String dateTime;
        private double latitude = 0;
        private double longitude = 0;
        private double altitude = 0;
        private float speed = 0;
        private float accuracy = 0;
        private String currentAddress = "";
        private String provider = "";
        private String url = "";
        private String requestText = "";
        private String requestMethod = DEFAULT_REQUEST_METHOD;
        private String requestHeaders = "";

        public WebBackground() {}

        public static void send(WebBackground request, Context context, Location location,
                String dateTime, String currentAddress) {

            Log.v(TAG, "send");

            sharedPreferencesSetup = context.getSharedPreferences("TaifunLocationServiceSetup", Context.MODE_PRIVATE);

            request.dateTime = dateTime;

            if (location != null) {
                // Only latitude and longitude are rounded, to 6 decimals: 48.1234567 becomes
                // 48.123457.
                request.latitude = round(location.getLatitude());
                request.longitude = round(location.getLongitude());
                request.altitude = location.getAltitude();
                request.accuracy = location.getAccuracy();
                request.speed = location.getSpeed();
                request.provider = location.getProvider();
            }

            request.currentAddress = currentAddress;
            request.url = sharedPreferencesSetup.getString("urlString", "");
            request.requestText = sharedPreferencesSetup.getString("requestText", "");
            request.requestMethod = sharedPreferencesSetup.getString("requestMethod", DEFAULT_REQUEST_METHOD);
            request.requestHeaders = sharedPreferencesSetup.getString("requestHeadersString", "");

            request.url = request.replaceTokens(request.url);
            request.requestText = request.replaceTokens(request.requestText);

            Log.v(TAG, "requestText: " + request.requestText);
            Log.v(TAG, "requestMethod: " + request.requestMethod);

            try {
                // Get request settings
                URL url = new URL(request.url);

                Map<String, List<String>> requestHeaderMap;

                // The headers text is the JSON list written by the RequestHeaders setter.
                if (request.requestHeaders.isEmpty()) {
                    Log.v(TAG, "requestHeader is empty");
                    requestHeaderMap = Maps.newHashMap();
                } else {
                    JSONArray requestHeaderJSON = new JSONArray(request.requestHeaders);
                    requestHeaderMap = convertRequestHeaders(requestHeaderJSON);
                }

                HttpURLConnection connection = (HttpURLConnection) url.openConnection();

                // Set request method
                Log.v(TAG, "Set the Request Method");
                connection.setRequestMethod(request.requestMethod);

                byte[] payloadBytes = null;

                // Empty request text means no body is written and output is never enabled on the
                // connection.
                if (!request.requestText.isEmpty()) {
                    payloadBytes = request.requestText.getBytes("UTF-8");
                }

                // Set timeouts
                    connection.setConnectTimeout(0);
                    connection.setReadTimeout(0);

                // Set request headers
                Log.v(TAG, "Set the Request Headers");

                for (Map.Entry<String, List<String>> header : requestHeaderMap.entrySet()) {
                    String headerKey = header.getKey();
                    List<String> headerValues = header.getValue();
                    for (String headerValue : headerValues) {
                        connection.addRequestProperty(headerKey, headerValue);
                    }
                }

                Log.v(TAG, "write Request Data");
                // Write data
                if (connection == null) {
                    return;
                }

                try {
                    // Only write a body when there is request text to send
                    if (payloadBytes != null) {
                        connection.setDoOutput(true);
                        // A fixed-length stream sends a Content-Length header and streams the body
                        // instead of buffering it in the connection.
                        connection.setFixedLengthStreamingMode(payloadBytes.length);
                        BufferedOutputStream out = new BufferedOutputStream(connection.getOutputStream());
                        try {
                            out.write(payloadBytes, 0, payloadBytes.length);
                            out.flush();
                        } finally {
                            out.close();
                        }
                    }

                    // Reading the response code also performs the request when no body was
                    // written.
                    int responseCode = connection.getResponseCode();
                    String responseType = connection.getContentType();
                    if (responseType == null) {
                        responseType = "";
                    }

                    String responseContent = readResponse(connection);

                    // The response is broadcast to the form only while it is listening; otherwise
                    // it is dropped.
                    if (listening) {
                        Intent intent = new Intent("GOTTEXT");
                        intent.putExtra("urlString", request.url);
                        intent.putExtra("responseCode", responseCode);
                        intent.putExtra("responseType", responseType);
                        intent.putExtra("responseContent", responseContent);
                        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                    }
                } catch (SocketTimeoutException e) {
                    Log.e(TAG, e.getMessage(), e);
                    e.printStackTrace();
                } finally {
                    connection.disconnect();
                }

            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
                e.printStackTrace();
                return;
            }

        }

        /**
         * Form-style encoding, so spaces become '+': "Main St" becomes "Main+St".
         */
        private static String urlEncode(String toEncode) {
            String encoded;
            try {
                encoded = URLEncoder.encode(toEncode, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                // This shouldn't happen if the platform supports UTF-8.
                Log.e(TAG, "UTF-8 is unsupported?", e);
                encoded = "";
            }
            return encoded;
        }

        private String replaceTokens(String tokenised) {

            String replaced = tokenised;

            // DATETIME is contained in URIENCODEDATETIME, so the encoded token must be replaced
            // first. In the other order the inner DATETIME would be replaced with the raw value
            // and a literal "URIENCODE" prefix would be left in the text. CURRENTADDRESS and
            // URIENCODECURRENTADDRESS below follow the same rule.
            replaced = replaced.replaceAll("URIENCODEDATETIME", urlEncode(this.dateTime));
            replaced = replaced.replaceAll("DATETIME", this.dateTime);
            replaced = replaced.replaceAll("LATITUDE", String.valueOf(this.latitude));
            replaced = replaced.replaceAll("LONGITUDE", String.valueOf(this.longitude));
            replaced = replaced.replaceAll("ALTITUDE", String.valueOf(this.altitude));
            replaced = replaced.replaceAll("ACCURACY", String.valueOf(this.accuracy));
            replaced = replaced.replaceAll("SPEED", String.valueOf(this.speed));
            replaced = replaced.replaceAll("URIENCODECURRENTADDRESS", urlEncode(this.currentAddress));
            replaced = replaced.replaceAll("CURRENTADDRESS", this.currentAddress);
            replaced = replaced.replaceAll("PROVIDER", this.provider);

            return replaced;
        }

        /**
         * Falls back to UTF-8 when the connection reports no encoding. The buffer is presized when
         * Content-Length is known; -1 means unknown.
         */
        private static String readResponse(HttpURLConnection connection) throws IOException {

            String encoding = connection.getContentEncoding();
            if (encoding == null) {
                encoding = "UTF-8";
            }

            InputStreamReader isr = new InputStreamReader(getResponseStream(connection), encoding);
            try {
                int contentLength = connection.getContentLength();
                StringBuilder sb = (contentLength != -1)
                        ? new StringBuilder(contentLength)
                        : new StringBuilder();
                char[] buf = new char[1024];
                int read;
                while ((read = isr.read(buf)) != -1) {
                    sb.append(buf, 0, read);
                }
                return sb.toString();
            } finally {
                isr.close();
            }
        }

        /**
         * For error status codes getInputStream throws IOException, so the error stream is read
         * instead. Timeouts are rethrown so the caller's timeout handling still applies.
         */
        private static InputStream getResponseStream(HttpURLConnection connection) throws IOException {
            InputStream stream;
            try {
                stream = connection.getInputStream();
            } catch (SocketTimeoutException e) {
                throw e;
            } catch (IOException e) {
                // See if the error stream contains any data.
                stream = connection.getErrorStream();
            }
            return stream;
        }

        private static double round(double coordinate) {
            Log.v(TAG, "round: " + coordinate);

            return Math.round(coordinate * 1000000.0D) / 1000000.0D;
        }

        /**
         * Each entry must be a two-item array of name and value. A repeated header name replaces
         * the earlier entry, because the map keeps one list per name.
         */
        private static Map<String, List<String>> convertRequestHeaders(JSONArray headers)
                throws JSONException, InvalidHeaderException {

            Log.v(TAG, "convertRequestHeadersFromJsonArray");

            Map<String, List<String>> requestHeaders = Maps.newHashMap();

            for (int i = 0; i < headers.length(); i++) {

                JSONArray header = headers.getJSONArray(i);

                if (header.length() != 2) {
                    Log.e(TAG, "The item isn't a sublist.");
                    throw new InvalidHeaderException();
                }

                String headerName = header.getString(0);
                String headerValue = header.getString(1);

                List<String> valueList = Lists.newArrayList();
                valueList.add(headerValue);

                requestHeaders.put(headerName, valueList);
            }

            return requestHeaders;
        }

    }
}
