/*
 * Robolectric tests for LockActivity: unlock gestures, proximity unlock, notification icons, the
 * battery row and weather. Most tests write a setting, open the screen with showLockScreen and
 * then feed it touches, sensor values, broadcasts or location fixes. The open screen's controller
 * is kept in lock so closeLockScreen can shut it after each test; a test that closes it itself
 * clears the field first. The weather tests poll in real time because the answers come back from
 * Volley's own threads.
 */
package com.zaldetia.screenon.always.on

import android.app.Activity
import android.app.Notification
import android.content.ComponentName
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.BatteryManager
import android.os.Looper
import android.os.Process
import android.os.SystemClock
import android.os.Vibrator
import android.provider.Settings
import android.service.notification.StatusBarNotification
import android.support.v7.widget.RecyclerView
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.ToggleButton
import com.android.volley.CacheDispatcher
import com.zaldetia.screenon.always.on.services.NLService
import com.zaldetia.screenon.always.on.ui.activities.LockActivity
import com.zaldetia.screenon.always.on.weather.WeatherServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class LockActivityTest {
    /**
     * Controller of the screen opened by showLockScreen; null when no screen is open or a test has
     * already closed it.
     */
    private var lock: ActivityController<LockActivity>? = null

    @After
    fun closeLockScreen() {
        // The ?. chain skips tests that never opened a lock screen or that cleared the field.
        lock?.pause()?.stop()?.destroy()
    }

    private fun showLockScreen(): LockActivity {
        // setup runs the activity through create, start and resume, so it is showing when
        // returned.
        lock = Robolectric.buildActivity(LockActivity::class.java).setup()
        idle()
        return lock!!.get()
    }

    private fun touch(view: View, action: Int, time: Long) {
        // Down time and event time are the same, at the fixed point (50, 50) inside the root view.
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, action, 50f, 50f, 0))
    }

    private fun doubleTap(activity: Activity) {
        val root = activity.findViewById<View>(R.id.rootView)
        val t = SystemClock.uptimeMillis()
        touch(root, MotionEvent.ACTION_DOWN, t)
        touch(root, MotionEvent.ACTION_UP, t + 10)
        // Two taps 100 ms apart, each held 10 ms, fall inside the platform double-tap timeout, so
        // they count as a double tap.
        touch(root, MotionEvent.ACTION_DOWN, t + 100)
        touch(root, MotionEvent.ACTION_UP, t + 110)
        idle()
    }

    private fun longPress(activity: Activity) {
        val root = activity.findViewById<View>(R.id.rootView)
        touch(root, MotionEvent.ACTION_DOWN, SystemClock.uptimeMillis())
        // Only a down is sent; advancing the main looper a full second passes the long-press
        // timeout, so the pending long-press runs without an up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }

    /**
     * The duration the vibrator was last asked for, in milliseconds, as the shadow records it.
     */
    private val vibrated get() = shadowOf(app.getSystemService(Vibrator::class.java)).milliseconds

    @Test
    fun chosenGestureClosesTheLockScreenWithVibrationAndSound() {
        pref.setUnlockVibrateDuration(150, app)
        pref.setUnlockSound(R.raw.lock_2, app)
        // The test expects this list to hold the raw id of each sound played from here on.
        val sounds = recordSounds()
        // The long tap card flips both toggles: long press is now the gesture.
        val main = launchGranted()
        click(main.findViewById(R.id.cv_long_tap))
        assertTrue(main.findViewById<ToggleButton>(R.id.toggle_long_tap).isChecked)
        assertFalse(main.findViewById<ToggleButton>(R.id.toggle_double_tap).isChecked)
        // The choice reaches the stored settings, not only the toggles.
        assertFalse(pref.hasDoubleTap(app))

        val activity = showLockScreen()
        doubleTap(activity)
        // Double tap is no longer the gesture, so the screen stays.
        assertFalse(activity.isFinishing)
        longPress(activity)
        assertTrue(activity.isFinishing)
        // 150 and lock_2 are the unlock settings written at the start, so the feedback follows
        // those and not the lock settings.
        assertEquals(150L, vibrated)
        assertEquals(listOf(R.raw.lock_2), sounds)
    }

    @Test
    fun doubleTapIsTheDefaultGestureAndLongPressThenDoesNothing() {
        // No gesture setting is written, so double tap is the one that unlocks.
        val activity = showLockScreen()
        longPress(activity)
        assertFalse(activity.isFinishing)
        doubleTap(activity)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun proximityUnlockClosesOnUncoverFiveSecondsAfterShowing() {
        // A proximity sensor is registered first; without one the card is disabled, as the next
        // test shows.
        val sensor = addProximitySensor()
        val main = launchGranted()
        click(main.findViewById(R.id.cv_sensor_unlock))
        assertTrue(pref.hasSensorUnlock(app))

        val activity = showLockScreen()
        // Covered and uncovered before 5 s: the lock screen stays. The activity reads the wall clock.
        sense(sensor, 0f)
        sense(sensor, 5f)
        assertFalse(activity.isFinishing)
        Thread.sleep(5000)
        // A second cover and uncover after the 5 s wait closes the screen.
        sense(sensor, 0f)
        sense(sensor, 5f)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun proximityUnlockIsDisabledWithoutASensor() {
        val main = launchGranted()
        // With no proximity sensor the toggle is disabled, yet clicking its card still shows a
        // toast explaining why and leaves the setting off.
        assertFalse(main.findViewById<ToggleButton>(R.id.toggle_sensor_unlock).isEnabled)
        click(main.findViewById(R.id.cv_sensor_unlock))
        assertEquals(app.getString(R.string.this_device_not_support_sensor), ShadowToast.getTextOfLatestToast())
        assertFalse(pref.hasSensorUnlock(app))
    }

    /**
     * Builds a notification from this app with the given id; the default carries ic_on as its
     * small icon, while a bare Notification() has none, the case the tests expect to be left out.
     */
    private fun statusBarNotification(id: Int,
            notification: Notification = Notification.Builder(app, "c").setSmallIcon(R.drawable.ic_on).build()) =
            StatusBarNotification(app.packageName, app.packageName, id, null, Process.myUid(), 0, notification,
                    Process.myUserHandle(), null, 0L)

    // Real text measuring and a shown window, as on a device: the icon row is as wide as the clock.
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun notificationIconsFollowTheListener() {
        val main = launchGranted()
        val toggle = main.findViewById<ToggleButton>(R.id.toggle_show_noti_icon)
        click(toggle)
        val request = shadowOf(main).nextStartedActivityForResult
        assertEquals(14, request.requestCode)
        // Turning the toggle on opens the notification listener settings for a result with request
        // code 14 rather than checking the toggle at once.
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS", request.intent.action)
        // The user enables the listener in the settings and comes back.
        Settings.Secure.putString(app.contentResolver, "enabled_notification_listeners",
                ComponentName(app, NLService::class.java).flattenToString())
        // The result arrives after enabled_notification_listeners names NLService, so the toggle
        // ends checked; the next test shows the same RESULT_OK without that setting leaves it off.
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, null)
        assertTrue(toggle.isChecked)
        assertTrue(pref.hasShowNotification(app))

        // A created NLService whose active notifications the shadow lets the test set.
        val listener = Robolectric.buildService(NLService::class.java).create().get()
        shadowOf(listener).addActiveNotification(statusBarNotification(7))
        // One with no small icon id is left out.
        shadowOf(listener).addActiveNotification(statusBarNotification(9, Notification()))
        val list = showLockScreen().findViewById<RecyclerView>(R.id.rv_noti)
        // The icon views laid out after a frame, as the user sees them.
        val shown = { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); list.childCount }
        // Two active notifications, one without an icon, give a single adapter item.
        assertEquals(1, list.adapter.itemCount)
        assertEquals(1, shown())

        // The system posts through the two-argument call: one broadcast each.
        val shows = { shadowOf(app).broadcastIntents.count { it.action == "com.ACTION_SHOW_NOTIFICATION" } }
        // Counted from the current total, since earlier steps may already have sent the same
        // broadcast.
        val before = shows()
        listener.onNotificationPosted(statusBarNotification(8), null)
        assertEquals(before + 1, shows())
        // A new notification with an icon adds a second icon view.
        assertEquals(2, shown())
        listener.onNotificationPosted(statusBarNotification(10, Notification()), null)
        // A posting with no icon changes nothing on screen.
        assertEquals(2, shown())
        listener.onNotificationPosted(statusBarNotification(7), null)
        // Posting id 7 again does not add a duplicate icon.
        assertEquals(2, shown())
        listener.onNotificationRemoved(statusBarNotification(7), null)
        // Removing id 7 leaves one icon.
        assertEquals(1, shown())
    }

    @Test
    fun notificationSettingResultFollowsTheRealListenerState() {
        pref.setShowNotification(true, app)
        val main = launchGranted()
        val toggle = main.findViewById<ToggleButton>(R.id.toggle_show_noti_icon)
        // The setting starts on, so the first click turns the toggle off and the second asks for
        // the settings screen again.
        click(toggle)
        click(toggle)
        val request = shadowOf(main).nextStartedActivityForResult
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, null)
        // No listener is enabled in the settings, so even a RESULT_OK leaves both the toggle and
        // the stored setting off.
        assertFalse(toggle.isChecked)
        assertFalse(pref.hasShowNotification(app))
    }

    /**
     * A sticky ACTION_BATTERY_CHANGED with scale 100, so the level is also the percent, and a
     * receiver registered later still receives the last one.
     */
    private fun battery(level: Int) = app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED)
            .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100))

    @Test
    fun batteryShowsPercentBarAndLowDrawable() {
        pref.setShowBattery(true, app)
        battery(60)
        val activity = showLockScreen()
        val bar = activity.findViewById<ProgressBar>(R.id.pb_battery)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.layout_battery).visibility)
        assertEquals("60%", activity.findViewById<TextView>(R.id.tv_battery).text.toString())
        assertEquals(60, bar.progress)
        assertEquals(R.drawable.progress_drawable, shadowOf(bar.progressDrawable).createdFromResId)

        battery(15)
        // The new sticky broadcast reaches the screen that is already showing once the looper
        // runs.
        idle()
        assertEquals("15%", activity.findViewById<TextView>(R.id.tv_battery).text.toString())
        // At 15 the bar switches to progress_drawable_low, while 60 used progress_drawable.
        assertEquals(R.drawable.progress_drawable_low, shadowOf(bar.progressDrawable).createdFromResId)
    }

    @Test
    fun batteryRowIsHiddenWhenOff() {
        val activity = showLockScreen()
        // The battery display is off by default, so the row is GONE rather than INVISIBLE.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.layout_battery).visibility)
    }

    /**
     * A GPS fix at the given coordinates, stamped with the current time.
     */
    private fun location(lat: Double, lon: Double) = Location(LocationManager.GPS_PROVIDER).apply {
        latitude = lat
        longitude = lon
        time = System.currentTimeMillis()
    }

    /** Lets Volley's threads reach the weather stand-in and hand the answer to the main thread. */
    private fun awaitWeather(millis: Long = 10000, done: () -> Boolean) {
        // Polls every 50 ms until done is true or millis have passed, and returns either way so
        // the caller's assertions report any failure.
        val end = System.currentTimeMillis() + millis
        while (!done() && System.currentTimeMillis() < end) {
            Thread.sleep(50)
            idle()
        }
    }

    /**
     * The live Volley cache threads; comparing the sets from before and after opening the screen
     * isolates the queue this screen started, even if earlier tests left threads running.
     */
    private fun cacheDispatchers() = Thread.getAllStackTraces().keys.filter { it is CacheDispatcher && it.isAlive }.toSet()

    @Test
    fun weatherForTheKnownLocationAndItsUpdates() {
        // The server listens on the port from the weather.port system property; the finally block
        // stops it whatever fails.
        val server = WeatherServer(System.getProperty("weather.port").toInt())
        try {
            // Grants the permissions array and turns weather on before the screen opens.
            shadowOf(app).grantPermissions(*permissions)
            pref.setShowWeather(true, app)
            val locations = shadowOf(app.getSystemService(LocationManager::class.java))
            locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, location(21.03, 105.85))
            val dispatchersBefore = cacheDispatchers()
            val activity = showLockScreen()
            // The location is stored as latitude,longitude with two decimals, as "21.03,105.85"
            // here and "-70.00,10.00" below show.
            awaitWeather { pref.getWeather(app).location == "21.03,105.85" }

            val stored = pref.getWeather(app)
            assertEquals("21.03,105.85", stored.location)
            assertEquals("17.4", stored.temperature)
            assertEquals(stored.status, activity.findViewById<TextView>(R.id.tv_weather_state).text.toString())
            // The stored icon name with an ic_ prefix must name a drawable, and that drawable is
            // the one the screen shows.
            val icon = app.resources.getIdentifier("ic_" + stored.icon, "drawable", app.packageName)
            assertTrue(icon != 0)
            assertEquals(icon, shadowOf(activity.findViewById<ImageView>(R.id.im_weather).drawable).createdFromResId)

            // A location update asks again, for the new place.
            locations.simulateLocation(location(-70.0, 10.0))
            awaitWeather { pref.getWeather(app).location == "-70.00,10.00" }
            // The second place gets a different answer, so Snow shows the weather was asked again,
            // not reused.
            assertEquals("Snow", pref.getWeather(app).status)
            assertEquals("Snow", activity.findViewById<TextView>(R.id.tv_weather_state).text.toString())

            // One request queue for both, stopped with the location updates when the screen closes.
            val queue = cacheDispatchers() - dispatchersBefore
            // Exactly one new cache thread: both requests went through a single queue.
            assertEquals(1, queue.size)
            // Closed here instead of in closeLockScreen so the teardown can be checked; clearing
            // lock keeps closeLockScreen from closing it a second time.
            lock!!.pause().stop().destroy()
            lock = null
            assertTrue(locations.locationUpdateListeners.isEmpty())
            // Gives the cache thread up to 5 s to end after its queue stops.
            queue.single().join(5000)
            assertFalse(queue.single().isAlive)
        } finally {
            server.stop()
        }
    }

    @Test
    fun weatherErrorLeavesTheScreenAsItWas() {
        val server = WeatherServer(System.getProperty("weather.port").toInt())
        try {
            shadowOf(app).grantPermissions(*permissions)
            shadowOf(app.getSystemService(LocationManager::class.java))
                    .setLastKnownLocation(LocationManager.GPS_PROVIDER, location(95.0, 0.0))
            val activity = showLockScreen()
            // done never returns true, so this waits the whole 2 s for any answer.
            awaitWeather(2000) { false }
            assertEquals("", activity.findViewById<TextView>(R.id.tv_weather_state).text.toString())
            // The state text stays empty and the stored status stays "----", the values the screen
            // has before any weather arrives.
            assertEquals("----", pref.getWeather(app).status)
        } finally {
            server.stop()
        }
    }
}
