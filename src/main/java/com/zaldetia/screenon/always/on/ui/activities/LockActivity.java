/*
 * Shows a full-screen display over the keyguard with clock, battery, weather and current
 * notification icons, and closes itself on a gesture or the proximity sensor. onCreate binds
 * views, applies preferences, asks NLService to replay active notifications, starts a weather
 * lookup and registers one receiver that keeps the battery view and mLst in step with broadcasts.
 * Each location update triggers a weather request whose response fills the weather views. onResume
 * records the start of the sensor delay, and onDestroy releases the sensor listener, receiver,
 * location listeners and request queue.
 */
package com.zaldetia.screenon.always.on.ui.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.zaldetia.screenon.always.on.R;
import com.zaldetia.screenon.always.on.adapters.NotiAdapter;
import com.zaldetia.screenon.always.on.object.NotiObject;
import com.zaldetia.screenon.always.on.object.WeatherModel;
import com.zaldetia.screenon.always.on.services.GPSTracker;
import com.zaldetia.screenon.always.on.utils.PreferenceUtils;
import com.zaldetia.screenon.always.on.utils.Utils;
import com.zaldetia.screenon.always.on.widgets.TCCustom;
import com.zaldetia.screenon.always.on.widgets.TVCustom;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LockActivity extends AppCompatActivity implements SensorEventListener {
    /**
     * Set true in onResume and false only in onDestroy, so it stays true while the activity is
     * paused.
     */
    public static boolean displayed = false;
    private Context mContext;
    private BroadcastReceiver mReceiver;
    private LocationManager locationManager;
    private Vibrator vibrator;
    private SensorManager sensorManager;
    private Sensor proximitySensor;
    private RequestQueue requestQueue;

    //UI
    private FrameLayout rootView;
    private TCCustom tv_clock;
    private RecyclerView rv_noti;
    private NotiAdapter mAdapter;
    /**
     * Backs the adapter built in declareUI. Every change to it is followed by a notify call so the
     * RecyclerView stays in step.
     */
    private ArrayList<NotiObject> mLst = new ArrayList<>();
    private LinearLayout layout_battery, layout_weather;
    private TVCustom tv_battery;
    private ProgressBar pb_battery;

    private GestureDetector alwaysGestureDetector;
    private TVCustom tv_weather_state;
    private ImageView imWeather;
    /**
     * True after a reading counted as near. A later far reading may then dismiss the screen.
     */
    private boolean proximitySensorNear = false;
    /**
     * Time of the last onResume in milliseconds. Sensor dismissal waits until 5000 ms have passed
     * since it.
     */
    private Long screenOff = 0L;

    /**
     * Minimum gap of 1000 ms and 10 metres between the location updates requested in initWeather.
     */
    private static final int LOCATION_INTERVAL = 1000;
    private static final float LOCATION_DISTANCE = 10;

    public static boolean isDisplayed() {
        return displayed;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);

        // Throws if the theme supplies no action bar.
        Objects.requireNonNull(getSupportActionBar()).hide();
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setType(WindowManager.LayoutParams.TYPE_INPUT_METHOD);
        // Shows over the keyguard, turns the screen on, dismisses a non-secure keyguard and keeps
        // the screen on while this window is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON);
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        );
        getWindow().getAttributes().screenBrightness = 0;
        setContentView(R.layout.activity_overlay);
        initUI();
        // This runs on the main thread, so runOnUiThread executes the block at once, after initUI
        // has bound the views it uses.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                declareUI();
                initAction();
            }
        });

        getWindow().getAttributes().screenBrightness = 0;

        // Weather is fetched once from the tracker's coordinates. Any failure is only printed, and
        // the weather views stay as they are.
        try {
            GPSTracker gpsTracker = new GPSTracker(this);
            double lat = gpsTracker.getLatitude();
            double lon = gpsTracker.getLongitude();
            getCurrentWeatherData(lon, lat, mContext);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Devices without a proximity sensor register nothing, so sensor dismissal never happens
        // on them.
        if (proximitySensor != null)
            sensorManager.registerListener(this, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);

        // One receiver serves battery changes and the notification broadcasts from NLService.
        IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        filter.addAction("com.ACTION_SHOW_NOTIFICATION");
        filter.addAction("com.ACTION_REMOVE_NOTIFICATION");
        this.mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                switch (action) {
                    case Intent.ACTION_BATTERY_CHANGED:
                        try {
                            initBatteryDisplay();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    case "com.ACTION_SHOW_NOTIFICATION":
                        // Duplicates are judged by id alone, so a later object with the same id
                        // from another package is not added. A new item goes at the end, and only
                        // that position is announced.
                        NotiObject object = intent.getParcelableExtra("object");
                        // The adapter only exists when notifications are shown
                        if (mAdapter != null && !checkNotiExists(object.getId())) {
                            mLst.add(object);
                            mAdapter.notifyItemInserted(mLst.size() - 1);
                        }
                        break;
                    case "com.ACTION_REMOVE_NOTIFICATION":
                        // A missing id extra defaults to 0. An entry is removed only when both id
                        // and package match.
                        int id = intent.getIntExtra("id", 0);
                        String pkgName = intent.getStringExtra("pkgName");
                        if (getNotificationIndex(id, pkgName) != -1) {
                            mLst.remove(getNotificationIndex(id, pkgName));
                            mAdapter.notifyDataSetChanged();
                        }
                        break;
                }
            }
        };
        registerReceiver(this.mReceiver, filter, com.zaldetia.screenon.always.on.Manifest.permission.C2D_MESSAGE, null);
    }

    /**
     * Binds every view the other methods use. It must run after setContentView and before
     * declareUI.
     */
    private void initUI() {
        rootView = findViewById(R.id.rootView);
        tv_clock = findViewById(R.id.tv_clock);
        rv_noti = findViewById(R.id.rv_noti);
        layout_battery = findViewById(R.id.layout_battery);
        tv_battery = findViewById(R.id.tv_battery);
        pb_battery = findViewById(R.id.pb_battery);
        layout_weather = findViewById(R.id.layout_weather);
        imWeather = findViewById(R.id.im_weather);
        tv_weather_state = findViewById(R.id.tv_weather_state);
    }

    private void declareUI() {
        // The clock font comes from preferences. The battery text is filled even when the battery
        // layout is hidden below.
        tv_clock.applyCustomFont(mContext, new PreferenceUtils().getClockFont(mContext));
        try {
            initBatteryDisplay();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // With notifications enabled, the list is cleared and bound to a fresh horizontal adapter
        // before the GET broadcast, so icons NLService replays land in the new adapter. With them
        // disabled, mAdapter stays null and SHOW broadcasts are ignored.
        if (new PreferenceUtils().hasShowNotification(mContext)) {
            rv_noti.setVisibility(View.VISIBLE);
            mLst.clear();
            rv_noti.setLayoutManager(new LinearLayoutManager(mContext, LinearLayoutManager.HORIZONTAL, false));
            mAdapter = new NotiAdapter(mLst);
            rv_noti.setHasFixedSize(true);
            rv_noti.setAdapter(mAdapter);
            Intent getNotification = new Intent("com.ACTION_GET_NOTIFICATION");
            getNotification.setPackage(mContext.getPackageName());
            mContext.sendBroadcast(getNotification);
        } else
            rv_noti.setVisibility(View.GONE);

        if (new PreferenceUtils().hasShowBattery(mContext))
            layout_battery.setVisibility(View.VISIBLE);
        else
            layout_battery.setVisibility(View.GONE);

        // Location updates are requested only when weather is shown.
        if (new PreferenceUtils().hasShowWeather(mContext)) {
            layout_weather.setVisibility(View.VISIBLE);
            initWeather();
        } else
            layout_weather.setVisibility(View.GONE);
    }

    @SuppressLint("ClickableViewAccessibility")
    private void initAction() {
        // Touches on the root view go straight to the gesture detector. Its onDown returns true,
        // so the view keeps receiving the rest of each gesture that double tap and long press
        // need.
        alwaysGestureDetector = new GestureDetector(mContext, new LockActivity.MGestureDetector());
        rootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return alwaysGestureDetector.onTouchEvent(event);
            }
        });
    }

    private void initWeather() {
        String[] perms = { Manifest.permission.ACCESS_FINE_LOCATION };
        // Needs fine-location permission and a connected network. The network provider is always
        // asked and GPS only when enabled, each with the listener at the matching index of
        // mLocationListeners.
        if (new Utils().checkPermissions(perms,mContext) == PackageManager.PERMISSION_GRANTED) {
            if (isConnectingToInternet(mContext)) {
                try {
                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, LOCATION_INTERVAL, LOCATION_DISTANCE,
                            mLocationListeners[1]);
                } catch (SecurityException | IllegalArgumentException ex) {
                    ex.printStackTrace();
                }
                if (isGPSEnabled(mContext)) {
                    try {
                        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, LOCATION_INTERVAL, LOCATION_DISTANCE,
                                mLocationListeners[0]);
                    } catch (SecurityException | IllegalArgumentException ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * True as soon as any network reports CONNECTED. A missing service or info array gives false.
     */
    private boolean isConnectingToInternet(Context mContext) {
        ConnectivityManager connectivity = (ConnectivityManager) mContext
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity != null) {
            NetworkInfo[] info = connectivity.getAllNetworkInfo();
            if (info != null) {
                for (int i = 0; i < info.length; i++) {
                    if (info[i].getState() == NetworkInfo.State.CONNECTED) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private boolean isGPSEnabled(Context mContext) {
        LocationManager lm = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        return lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * Matches by id only, ignoring the package name.
     */
    private boolean checkNotiExists(int id) {
        if (mLst.size() == 0) return false;
        for (int index = 0; index < mLst.size(); index++) {
            if (mLst.get(index).getId() == id)
                return true;
        }
        return false;
    }

    /**
     * Returns the first index whose id and package both match, or -1. For example, with entries
     * (5, mail) and (5, chat), id 5 with chat gives 1.
     */
    private int getNotificationIndex(int id, String pkgName) {
        if (mLst.size() == 0) return -1;
        for (int index = 0; index < mLst.size(); index++) {
            if ((mLst.get(index).getId() == id) && (mLst.get(index).getPkgName().equals(pkgName)))
                return index;
        }
        return -1;
    }

    @Override
    protected void onResume() {
        super.onResume();
        displayed = true;
        // Restarts the 5000 ms grace period checked in onSensorChanged.
        screenOff = System.currentTimeMillis();
    }

    @Override
    protected void onDestroy() {
        displayed = false;
        if (proximitySensor != null)
            sensorManager.unregisterListener(LockActivity.this,proximitySensor);
        if (this.mReceiver != null)
            unregisterReceiver(this.mReceiver);
        // Both listeners are removed whether or not initWeather registered them.
        for (LocationListener listener : mLocationListeners)
            locationManager.removeUpdates(listener);
        if (requestQueue != null)
            requestQueue.stop();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Don't call super, so the back key does nothing
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Readings within 0.01 of zero count as near. Dismissal needs a near reading followed by a
        // far one, the sensor-unlock preference and at least 5000 ms since onResume. For instance,
        // resumed at 1000 ms and far at 4000 ms gives 3000 ms, so the screen stays, though the
        // near flag is still cleared.
        if (event.sensor == proximitySensor) {
            if (event.values[0] >= -0.01 && event.values[0] <= 0.01) {
                Log.d("Sensor", "Near");
                proximitySensorNear = true;
            } else {
                Log.d("Sensor", "Far");
                if (proximitySensorNear) {
                    if (new PreferenceUtils().hasSensorUnlock(mContext)) {
                        if (System.currentTimeMillis() - screenOff >= 5000) {
                            // finish only schedules closing, so the vibration and sound below
                            // still run.
                            finish();
                            vibrator.vibrate(new PreferenceUtils().getGestureVibrateDuration(mContext));
                            playSound(mContext);
                        }
                    }
                }
                proximitySensorNear = false;
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {

    }

    /**
     * The double-tap preference picks exactly one dismiss gesture: when set, double tap closes the
     * screen; when not, long press does.
     */
    private class MGestureDetector extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            if (new PreferenceUtils().hasDoubleTap(mContext)) {
                finish();
                vibrator.vibrate(new PreferenceUtils().getGestureVibrateDuration(mContext));
                playSound(mContext);
            }
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            super.onLongPress(e);
            if (!new PreferenceUtils().hasDoubleTap(mContext)) {
                finish();
                vibrator.vibrate(new PreferenceUtils().getGestureVibrateDuration(mContext));
                playSound(mContext);
            }
        }

        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }
    }

    /**
     * Index 0 serves GPS and index 1 the network provider, and initWeather relies on this order.
     */
    LocationListener[] mLocationListeners = new LocationListener[]{
            new LocationListener(LocationManager.GPS_PROVIDER),
            new LocationListener(LocationManager.NETWORK_PROVIDER)
    };

    /**
     * Keeps a copy of the latest fix and starts a new weather request on every update it receives.
     */
    private class LocationListener implements android.location.LocationListener {
        Location mLastLocation;
        private final String TAG = LocationListener.class.getSimpleName();

        public LocationListener(String provider) {
            Log.e(TAG, "LocationListener " + provider);
            mLastLocation = new Location(provider);
        }

        @Override
        public void onLocationChanged(Location location) {
            Log.e(TAG, "onLocationChanged: " + location);
            // set copies the fix into this listener's own Location object.
            mLastLocation.set(location);
            try {
                double longitude = mLastLocation.getLongitude();
                double latitude = mLastLocation.getLatitude();
                getCurrentWeatherData(longitude, latitude, mContext);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        @Override
        public void onProviderDisabled(String provider) {
            Log.e(TAG, "onProviderDisabled: " + provider);
        }

        @Override
        public void onProviderEnabled(String provider) {
            Log.e(TAG, "onProviderEnabled: " + provider);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            Log.e(TAG, "onStatusChanged: " + provider);
        }
    }

    /**
     * Shows the percentage as text and on a bar from 0 to 100. Values of 15 or below use the low
     * drawable, so 15 shows as low and 16 as normal.
     */
    private void initBatteryDisplay() {
        int batteryPercentage = getBatteryPercentage(mContext);
        tv_battery.setText(batteryPercentage + "%");

        pb_battery.setMax(100);
        pb_battery.setProgress(batteryPercentage);

        if (batteryPercentage <= 15) {
            pb_battery.setProgressDrawable(getResources().getDrawable(R.drawable.progress_drawable_low));
        } else {
            pb_battery.setProgressDrawable(getResources().getDrawable(R.drawable.progress_drawable));
        }
    }

    private int getBatteryPercentage(Context context) {
        // A null receiver makes registerReceiver return the current sticky battery intent without
        // registering anything.
        Intent intent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int level = intent != null ? intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) : -1;
        int scale = intent != null ? intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1) : -1;

        // Level divided by scale, then truncated. Level 45 with scale 100 gives 0.45 and then 45;
        // level 199 with scale 200 gives 99.
        float batteryPct = level / (float) scale;
        return (int) (batteryPct * 100);
    }

    private void getCurrentWeatherData(double lon, double lat, Context context) {
        // The queue is created on first use and reused afterwards, and onDestroy stops it.
        if (requestQueue == null)
            requestQueue = Volley.newRequestQueue(mContext);
        // Coordinates go into the query with metric units, so temp arrives in degrees Celsius.
        String url = "http://api.openweathermap.org/data/2.5/weather?appid=YOUR_OPENWEATHERMAP_API_KEY&" +
                "lat=" + lat +
                "&lon=" + lon +
                "&units=metric";
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d("ketqua", response);
                try {
                    JSONObject responseJson = new JSONObject(response);
                    String dt = responseJson.getString("dt");
                    String name = responseJson.getString("name");


                    JSONArray jsonArray = responseJson.getJSONArray("weather");
                    // Only the first entry of the weather array supplies the state and the icon.
                    JSONObject weatherJsonObj = jsonArray.getJSONObject(0);
                    String state = weatherJsonObj.getString("main");
                    tv_weather_state.setText(state);

                    String iconCode = weatherJsonObj.getString("icon");
                    // The icon code is appended to ic_ to form the name of a drawable looked up in
                    // this package.
                    int resID = mContext.getResources().getIdentifier("drawable/ic_" + iconCode, null, mContext.getPackageName());
                    imWeather.setColorFilter(Color.WHITE);
                    imWeather.setImageResource(resID);

                    String degree = responseJson.getJSONObject("main").getString("temp");
                    // The parsed values are saved through PreferenceUtils as a WeatherModel. A
                    // JSONException stops parsing and leaves any views not yet set unchanged.
                    new PreferenceUtils().setWeather(mContext, new WeatherModel(iconCode, name, state, degree, dt));

                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });
        requestQueue.add(stringRequest);
    }

    private void playSound(Context context){
        // The preferred sound id is read as a resource of this package and played on the
        // notification stream. prepare runs synchronously, and the player is released when
        // playback completes.
        int soundID = new PreferenceUtils().getGestureSound(mContext);
        Uri myUri = Uri.parse("android.resource://" + context.getPackageName() + "/" + soundID);
        MediaPlayer mediaPlayer = new MediaPlayer();
        try {
            mediaPlayer.setDataSource(context, myUri);
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
            mediaPlayer.prepare();
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    mediaPlayer.release();
                }
            });
            mediaPlayer.start();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Each time the activity is paused, its task is moved back to the front.
        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        Objects.requireNonNull(am).moveTaskToFront(getTaskId(), 0);
    }
}
