/*
 * Robolectric tests for MyService and the MainActivity toggles that start it, ask for device admin
 * and turn the lock features on. They cover the foreground notification and its tap, force lock
 * from that notification, swipe lock through an overlay strip, proximity lock, and the lock screen
 * shown when the screen turns off. Locking is checked through KeyguardManager.isDeviceLocked, and
 * the static LockActivity.displayed is reset after each test so one test's lock screen does not
 * leak into the next.
 */
package com.zaldetia.screenon.always.on

import android.app.Activity
import android.app.KeyguardManager
import android.app.Notification
import android.app.NotificationManager
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.SystemClock
import android.os.Vibrator
import android.provider.Settings
import android.view.MotionEvent
import android.view.WindowManager
import android.widget.ToggleButton
import com.zaldetia.screenon.always.on.services.MyDeviceAdmin
import com.zaldetia.screenon.always.on.services.MyService
import com.zaldetia.screenon.always.on.ui.activities.LockActivity
import com.zaldetia.screenon.always.on.ui.activities.MainActivity
import com.zaldetia.screenon.always.on.ui.dialogs.DeviceAdminRequestDialog
import com.zaldetia.screenon.always.on.ui.dialogs.OverlayRequestDialog
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPowerManager
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWindowManagerImpl

@RunWith(RobolectricTestRunner::class)
class ServiceTest {
    private val admin = ComponentName(app, MyDeviceAdmin::class.java)
    /**
     * Getters, so each read asks the system service for its current state.
     */
    private val dpm get() = app.getSystemService(DevicePolicyManager::class.java)
    private val locked get() = app.getSystemService(KeyguardManager::class.java).isDeviceLocked

    @After
    fun resetLockScreen() {
        // displayed is static; left true, it would make a later test behave as if the lock screen
        // were showing.
        LockActivity.displayed = false
    }

    /** Starts MyService with the intent the service toggle sent. */
    private fun startService(intent: Intent = Intent(app, MyService::class.java)): ServiceController<MyService> {
        // Creates the service and delivers one start with flags 0 and start id 1; tests that model
        // a second start call startCommand again with id 2.
        val controller = Robolectric.buildService(MyService::class.java, intent).create().startCommand(0, 1)
        idle()
        return controller
    }

    private fun notification(): Notification =
            shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(1)

    private fun text(n: Notification) = n.extras.getCharSequence(Notification.EXTRA_TEXT).toString()

    private fun toggle(activity: Activity, id: Int) = activity.findViewById<ToggleButton>(id)

    /** Grants device admin on the add-admin screen that the request dialog opened. */
    private fun grantAdmin(activity: Activity, requestCode: Int) {
        click(dialogView(R.id.tv_grant))
        val request = shadowOf(activity).nextStartedActivityForResult
        // The request code tells which toggle asked: 11 for notification lock, 12 for proximity
        // lock, 13 for swipe lock.
        assertEquals(requestCode, request.requestCode)
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, request.intent.action)
        // The admin is made active before the result arrives, as the add-admin screen would do.
        shadowOf(dpm).setActiveAdmin(admin)
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null)
        idle()
    }

    @Test
    fun serviceToggleStartsTheForegroundServiceAndStoresTheState() {
        val activity = launchGranted()
        click(toggle(activity, R.id.toggle_service))
        val intent = shadowOf(app).nextStartedService
        // The toggle only sends the start; it is run here with that same intent.
        val controller = startService(intent)
        assertEquals("Service started", ShadowToast.getTextOfLatestToast())
        val shown = shadowOf(controller.get()).lastForegroundNotification
        assertEquals("Screen On running", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertEquals("Touch to go to settings", text(shown))
        val tap = shadowOf(shown.contentIntent)
        assertTrue(tap.isActivityIntent)
        // The notification's tap opens MainActivity.
        assertEquals(MainActivity::class.java.name, tap.savedIntent.component!!.className)
        assertTrue(pref.serviceEnabled(app))
        // A freshly launched screen reads the stored state, so its toggle starts checked.
        assertTrue(toggle(launch(), R.id.toggle_service).isChecked)

        click(toggle(activity, R.id.toggle_service))
        assertEquals(MyService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        controller.destroy()
        assertEquals("Service stopped", ShadowToast.getTextOfLatestToast())
        // After the stop and destroy the stored state is off.
        assertFalse(pref.serviceEnabled(app))
    }

    @Test
    fun notificationLockAsksForAdminThenItsNotificationTapLocks() {
        val controller = startService()
        val activity = launchGranted()
        val lockToggle = toggle(activity, R.id.toggle_notification_lock)
        click(lockToggle)
        assertTrue(ShadowDialog.getLatestDialog() is DeviceAdminRequestDialog)
        grantAdmin(activity, 11)
        assertTrue(pref.hasNotificationLock(app))
        // With the lock on and admin granted, the notification switches its text to the force-lock
        // prompt.
        assertEquals("Touch to force lock", text(notification()))
        // Another installed app's broadcasts neither lock nor change the notification.
        val other = PackageInfo().apply { packageName = "com.other"; applicationInfo = ApplicationInfo() }
        // Both the PackageInfo and its ApplicationInfo need the package name for the install to
        // take.
        other.applicationInfo!!.packageName = "com.other"
        shadowOf(app.packageManager).installPackage(other)
        val otherApp = app.createPackageContext("com.other", 0)
        otherApp.sendBroadcast(Intent("com.ACTION_FORCE_LOCK"))
        otherApp.sendBroadcast(Intent("com.ACTION_DISABLE_NOTIFICATION_LOCK"))
        idle()
        // Broadcasts from another package neither lock the device nor change the text.
        assertFalse(locked)
        assertEquals("Touch to force lock", text(notification()))
        // Sending the notification's content intent stands for the user's tap, and it locks the
        // device.
        notification().contentIntent.send()
        idle()
        assertTrue(locked)

        click(lockToggle)
        assertFalse(pref.hasNotificationLock(app))
        // Turning the lock off brings back the settings text and a tap that opens an activity.
        assertEquals("Touch to go to settings", text(notification()))
        assertTrue(shadowOf(notification().contentIntent).isActivityIntent)
        controller.destroy()
    }

    @Test
    fun notificationLockWithoutAdminIsRolledBack() {
        val activity = launchGranted()
        val lockToggle = toggle(activity, R.id.toggle_notification_lock)
        click(lockToggle)
        click(dialogView(R.id.tv_cancel))
        // Cancel on the admin request dialog leaves the toggle off.
        assertFalse(lockToggle.isChecked)

        // Back from the add-admin screen without granting it.
        click(lockToggle)
        click(dialogView(R.id.tv_grant))
        val request = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null)
        assertFalse(lockToggle.isChecked)
        assertFalse(pref.hasNotificationLock(app))
        // RESULT_CANCELED with the admin still inactive rolls back both the toggle and the setting
        // and shows a toast explaining why.
        assertEquals("Device admin was not granted", ShadowToast.getTextOfLatestToast())

        // A force-lock tap with no admin does not lock.
        startService()
        // Sent from this app itself, unlike the broadcasts above, yet with no admin nothing locks.
        app.sendBroadcast(Intent("com.ACTION_FORCE_LOCK"))
        idle()
        assertFalse(locked)
    }

    @Test
    fun swipeLockNeedsOverlayAndAdminThenAFlingOnTheStripLocks() {
        val controller = startService()
        val activity = launchGranted()
        val swipeToggle = toggle(activity, R.id.toggle_swipe_lock)
        click(swipeToggle)
        assertTrue(ShadowDialog.getLatestDialog() is OverlayRequestDialog)
        click(dialogView(R.id.tv_grant))
        assertFalse(swipeToggle.isChecked)
        // Without overlay permission the dialog's grant opens the overlay settings and the toggle
        // stays off.
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(activity).nextStartedActivity.action)

        ShadowSettings.setCanDrawOverlays(true)
        click(swipeToggle)
        assertTrue(ShadowDialog.getLatestDialog() is DeviceAdminRequestDialog)
        // Once overlays may be drawn, the same click moves on to asking for admin with code 13.
        grantAdmin(activity, 13)
        assertTrue(pref.hasSwipeLock(app))
        // Started again: the strip is replaced, not added twice.
        controller.startCommand(0, 2)

        val windowManager = app.getSystemService(WindowManager::class.java)
        // The strip is the one TYPE_PHONE window; single fails if the second start had added
        // another.
        val strip = Shadow.extract<ShadowWindowManagerImpl>(windowManager).views.single {
            (it.layoutParams as WindowManager.LayoutParams).type == WindowManager.LayoutParams.TYPE_PHONE
        }
        val t = SystemClock.uptimeMillis()
        // A straight fling up.
        strip.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100f, 700f, 0))
        strip.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 100f, 500f, 0))
        // The finger ends 400 px above where it started with no sideways travel, a fling whose
        // larger axis is vertical and upward.
        strip.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 100f, 300f, 0))
        assertTrue(locked)
        controller.destroy()
    }

    @Test
    fun proximityLockLocksWhenCoveredThreeSecondsAfterScreenOn() {
        val sensor = addProximitySensor()
        shadowOf(dpm).setActiveAdmin(admin)
        val activity = launchGranted()
        click(toggle(activity, R.id.toggle_sensor_lock))
        assertTrue(pref.hasSensorLock(app))
        // Admin is already active, so the toggle stores the setting with no request dialog, and
        // the service starts after that.
        val controller = startService()

        // Covered before 3 s: nothing.
        sense(sensor, 0f)
        assertFalse(locked)
        // Uncovered again so the next cover is a fresh change.
        sense(sensor, 5f)

        // While the lock screen shows: nothing. The service reads the wall clock.
        Thread.sleep(3000)
        // After the 3 s wait only the lock screen flag keeps the cover from locking.
        LockActivity.displayed = true
        sense(sensor, 0f)
        assertFalse(locked)
        sense(sensor, 5f)

        LockActivity.displayed = false
        sense(sensor, 0f)
        // More than 3 s after start with no lock screen showing, covering the sensor locks.
        assertTrue(locked)
        controller.destroy()
    }

    @Test
    fun proximityLockAsksForAdmin() {
        addProximitySensor()
        val activity = launchGranted()
        val sensorToggle = toggle(activity, R.id.toggle_sensor_lock)
        // With a proximity sensor present the toggle is enabled.
        assertTrue(sensorToggle.isEnabled)
        click(sensorToggle)
        // No admin is active yet, so the toggle opens the request with code 12.
        grantAdmin(activity, 12)
        assertTrue(pref.hasSensorLock(app))
    }

    @Test
    fun screenOffShowsTheLockScreenWithVibrationAndSound() {
        pref.setLockVibrateDuration(200, app)
        pref.setLockSound(R.raw.lock_4, app)
        val sounds = recordSounds()
        val controller = startService()
        // Started again, as the service toggle does: one receiver still answers.
        controller.startCommand(0, 2)
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        idle()
        // One screen-off starts LockActivity, vibrates 200 ms and plays lock_4 once, all from the
        // lock settings, so the second start left a single receiver answering.
        val started = shadowOf(app).nextStartedActivity
        assertEquals(LockActivity::class.java.name, started.component!!.className)
        assertEquals(200L, shadowOf(app.getSystemService(Vibrator::class.java)).milliseconds)
        assertEquals(listOf(R.raw.lock_4), sounds)

        // Already showing: the screen is woken instead.
        val lock = Robolectric.buildActivity(LockActivity::class.java, started).setup()
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        idle()
        // With LockActivity already set up, a second screen-off starts no new activity and takes a
        // wake lock instead.
        assertNull(shadowOf(app).nextStartedActivity)
        assertTrue(ShadowPowerManager.getLatestWakeLock() != null)

        // The back key does not close it.
        lock.get().onBackPressed()
        assertFalse(lock.get().isFinishing)
        lock.destroy()
        controller.destroy()
    }

    @Test
    fun lockSoundZeroPlaysNothing() {
        // 0 is the value SoundDialog hands back for no sound; the lock screen still opens but
        // nothing plays.
        pref.setLockSound(0, app)
        val sounds = recordSounds()
        startService()
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        idle()
        assertEquals(LockActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        assertTrue(sounds.isEmpty())
    }
}
