/*
 * Runs a foreground service that locks or wakes the device in response to screen-off events, the
 * proximity sensor, a swipe strip and notification taps. onCreate fetches the system services and
 * the device-admin component. onStartCommand must run after it: it builds the notification, goes
 * foreground, adds the optional bottom overlay, registers the sensor listener and creates the
 * broadcast receiver. The receiver, onSensorChanged and the swipe detector then call lockNow only
 * while the admin component is active, and they share the screenOn timestamp. onDestroy undoes
 * these registrations.
 */
package com.zaldetia.screenon.always.on.services

import android.annotation.SuppressLint
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.app.admin.DevicePolicyManager
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.PixelFormat
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.media.AudioManager
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.PowerManager
import android.os.Vibrator
import android.support.v4.app.NotificationCompat
import android.util.Log
import android.view.GestureDetector
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.Toast

import com.zaldetia.screenon.always.on.R
import com.zaldetia.screenon.always.on.ui.activities.LockActivity
import com.zaldetia.screenon.always.on.ui.activities.MainActivity
import com.zaldetia.screenon.always.on.utils.OnSwipeListener
import com.zaldetia.screenon.always.on.utils.PreferenceUtils
import com.zaldetia.screenon.always.on.utils.Utils

import java.io.IOException

class MyService : Service(), SensorEventListener {

    private lateinit var mNotificationManager: NotificationManager
    private lateinit var resultIntent: Intent
    private lateinit var mBuilder: NotificationCompat.Builder
    private lateinit var resultPendingIntent: PendingIntent

    private lateinit var mContext: Context
    /**
     * Wall-clock millis of the last start or ACTION_SCREEN_ON; the proximity lock waits until 3000
     * ms have passed since this value.
     */
    private var screenOn: Long = 0
    private lateinit var bottomView: View
    private lateinit var bottomParams: WindowManager.LayoutParams
    private lateinit var windowManager: WindowManager
    private lateinit var bottomGestureDetector: GestureDetector
    private lateinit var deviceManager: DevicePolicyManager
    /**
     * Names MyDeviceAdmin; each lockNow call first checks isAdminActive with it, since lockNow
     * needs an active device admin.
     */
    private var mComponentName: ComponentName? = null

    private lateinit var sensorManager: SensorManager
    private lateinit var vibrator: Vibrator
    private var proximitySensor: Sensor? = null
    /**
     * Holds whether the previous reading was near, so only a far-to-near change posts a lock
     * attempt and repeated near readings are ignored.
     */
    private var proximitySensorNear: Boolean = false

    private lateinit var mReceiver: BroadcastReceiver

    /**
     * Shared by startForeground and the later notify calls, so updates replace the foreground
     * notification instead of adding a second one.
     */
    private val notificationId = 1
    private val notificationChannelId = "10001"

    override fun onCreate() {
        super.onCreate()
        mContext = baseContext
        windowManager = mContext.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        vibrator = mContext.getSystemService(VIBRATOR_SERVICE) as Vibrator
        mNotificationManager = mContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        deviceManager = mContext.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
        sensorManager = mContext.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        mComponentName = ComponentName(mContext, MyDeviceAdmin::class.java)

        // Null on devices without a proximity sensor; both registration and unregistration check
        // for that.
        proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY)
    }

    /**
     * Builds mBuilder with a tap action chosen by the notification-lock preference: a
     * com.ACTION_FORCE_LOCK broadcast handled by this service's own receiver, or an intent opening
     * MainActivity. The builder stays in a field so the receiver can later swap its text and
     * intent and re-notify.
     */
    private fun setUpNotification(mContext: Context) {
        mBuilder = NotificationCompat.Builder(mContext)

        if (PreferenceUtils().hasNotificationLock(mContext)) {
            this.resultIntent = Intent("com.ACTION_FORCE_LOCK")
            // Request code 0 with FLAG_UPDATE_CURRENT reuses a matching PendingIntent and replaces
            // its extras, so repeated setups do not create distinct intents.
            resultPendingIntent = PendingIntent
                    .getBroadcast(mContext, 0, resultIntent,
                            PendingIntent.FLAG_UPDATE_CURRENT)
        } else {

            this.resultIntent = Intent(baseContext, MainActivity::class.java)
            // NEW_TASK is required to start an activity from a non-activity context; CLEAR_TOP
            // brings an existing MainActivity to the top instead of stacking another.
            resultIntent.flags = (Intent.FLAG_ACTIVITY_NEW_TASK
                    or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            resultPendingIntent = PendingIntent.getActivity(
                    mContext, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT)
        }


        mBuilder.setContentTitle(mContext.getString(R.string.app_name) + " "
                + mContext.getString(R.string.running))
        if (PreferenceUtils().hasNotificationLock(mContext)) {
            mBuilder.setContentText(mContext.getString(R.string.touch_to_force_lock))
        } else
            mBuilder.setContentText(mContext.getString(R.string.touch_to_go_settings))


        mBuilder.setSmallIcon(R.drawable.ic_on)
                .setLargeIcon(BitmapFactory.decodeResource(mContext.resources, R.mipmap.ic_launcher))
                .setAutoCancel(false)
        mBuilder.setContentIntent(resultPendingIntent)


        // Channels exist only from Android O, so older versions skip setChannelId. Creating the
        // same channel ID on each start updates that channel rather than adding another.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val importance = NotificationManager.IMPORTANCE_HIGH
            val mChannel = NotificationChannel(
                    notificationChannelId, "notification", importance)
            mChannel.enableLights(true)
            mChannel.lightColor = Color.RED
            mChannel.enableVibration(true)
            mBuilder.setChannelId(notificationChannelId)

            mNotificationManager.createNotificationChannel(mChannel)
        }
    }

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    /**
     * Runs on every startService call, so each step must tolerate repeats: the old receiver is
     * unregistered and the old overlay removed before being replaced. START_NOT_STICKY means the
     * system will not recreate the service after killing it.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Toast.makeText(mContext, getString(R.string.service_started), Toast.LENGTH_SHORT).show()
        screenOn = System.currentTimeMillis()
        setUpNotification(mContext)
        // Must follow setUpNotification, because mBuilder is lateinit and is only assigned there.
        startForeground(notificationId, mBuilder.build())
        if (PreferenceUtils().hasSwipeLock(mContext))
            initAndDeclareBottomView(mContext)

        if (proximitySensor != null) sensorManager.registerListener(this, proximitySensor,
                SensorManager.SENSOR_DELAY_NORMAL)

        val intentFilter = IntentFilter(Intent.ACTION_SCREEN_OFF)
        intentFilter.addAction(Intent.ACTION_SCREEN_ON)
        intentFilter.addAction("com.ACTION_ENABLE_NOTIFICATION_LOCK")
        intentFilter.addAction("com.ACTION_DISABLE_NOTIFICATION_LOCK")
        intentFilter.addAction("com.ACTION_FORCE_LOCK")
        intentFilter.addAction("com.ACTION_SWIPE_LOCK")

        // Without this, a second start would leave the earlier receiver registered too, and every
        // event would be handled twice.
        if (::mReceiver.isInitialized) mContext.unregisterReceiver(mReceiver)
        mReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {

                when (intent!!.action) {
                    // On screen-off the lock activity is started unless it is already displayed;
                    // if it is, wakeUpScreen turns the display back on.
                    Intent.ACTION_SCREEN_OFF -> if (!LockActivity.isDisplayed()) {
                        val intentDetail = Intent(this@MyService, LockActivity::class.java)
                        intentDetail.action = Intent.ACTION_VIEW
                        // CLEAR_TASK together with NEW_TASK clears the existing task before
                        // LockActivity starts, leaving a single instance.
                        intentDetail.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                        startActivity(intentDetail)


                        val duration = PreferenceUtils().getLockVibrateDuration(mContext)
                        vibrator.vibrate(duration)


                        // A stored sound of 0 means none; playSound also returns early on 0.
                        if (PreferenceUtils().getLockSound(mContext) != 0)
                            playSound(PreferenceUtils().getLockSound(mContext), mContext)


                    } else {
                        wakeUpScreen()

                    }
                    Intent.ACTION_SCREEN_ON -> screenOn = System.currentTimeMillis()
                    "com.ACTION_ENABLE_NOTIFICATION_LOCK" -> {
                        // Switches the tap action of the existing notification to the force-lock
                        // broadcast; notify with the same ID updates it in place.
                        val intent = Intent("com.ACTION_FORCE_LOCK")
                        val pendingIntent = PendingIntent.getBroadcast(mContext, 0,
                                intent, PendingIntent.FLAG_UPDATE_CURRENT)

                        mBuilder.setContentText(mContext.getString(R.string.touch_to_force_lock))
                                .setContentIntent(pendingIntent)
                        mNotificationManager.notify(notificationId, mBuilder.build())
                    }
                    "com.ACTION_DISABLE_NOTIFICATION_LOCK" -> {
                        // Reverses the enable case, pointing the tap back at MainActivity with the
                        // settings text.
                        val resultIntent = Intent(mContext, MainActivity::class.java)
                        resultIntent.flags = (Intent.FLAG_ACTIVITY_NEW_TASK
                                or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        val resultPendingIntent = PendingIntent.getActivity(
                                mContext, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT)

                        mBuilder.setContentText(mContext.getString(R.string.touch_to_go_settings))
                                .setContentIntent(resultPendingIntent)
                        mNotificationManager.notify(notificationId, mBuilder.build())
                    }
                    "com.ACTION_FORCE_LOCK" -> if (deviceManager.isAdminActive(mComponentName))
                        // Locks only while the admin is active; otherwise the broadcast has no
                        // effect.
                        deviceManager.lockNow()
                    "com.ACTION_SWIPE_LOCK" -> if (PreferenceUtils().hasSwipeLock(mContext))
                        // Rebuilds the strip when swipe lock is enabled; initAndDeclareBottomView
                        // removes any existing strip first.
                        initAndDeclareBottomView(mContext)
                }
            }
        }

        // Only senders holding the app's C2D_MESSAGE permission can deliver broadcasts to this
        // receiver.
        mContext.registerReceiver(mReceiver, intentFilter, com.zaldetia.screenon.always.on.Manifest.permission.C2D_MESSAGE, null)
        return Service.START_NOT_STICKY
    }


    @SuppressLint("InvalidWakeLockTag")
    private fun wakeUpScreen() {
        val pm = applicationContext.getSystemService(Context.POWER_SERVICE) as PowerManager
        val wakeLock = pm.newWakeLock(
                PowerManager.FULL_WAKE_LOCK or PowerManager.ACQUIRE_CAUSES_WAKEUP, "TAG")
        wakeLock.acquire()
        wakeLock.release()
    }

    /**
     * Builds an android.resource URI from the package name and resource ID, then plays it on the
     * notification stream.
     */
    private fun playSound(soundResId: Int, context: Context) {
        if (soundResId == 0) {
            return
        }
        val uri = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://"
                + context.packageName + "/" + soundResId)
        val mMediaPlayer = MediaPlayer()
        try {

            mMediaPlayer.setDataSource(context, uri)
            // The stream type has to be set before prepare for it to take effect.
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_NOTIFICATION)

            mMediaPlayer.prepare()
            // The listener is set before start so that the player frees itself once playback
            // finishes.
            mMediaPlayer.setOnCompletionListener { mp -> mp.release() }

            mMediaPlayer.start()
        } catch (e: IllegalArgumentException) {
            e.printStackTrace()
        } catch (e: SecurityException) {
            e.printStackTrace()
        } catch (e: IllegalStateException) {
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        }

    }


    /**
     * Adds a strip along the bottom of the screen that turns an upward swipe into lockNow. Any
     * earlier strip is removed first, so repeated calls do not stack overlays.
     */
    private fun initAndDeclareBottomView(context: Context) {

        val layoutInflater = LayoutInflater.from(context)
        if (::bottomView.isInitialized) try {
            windowManager.removeViewImmediate(bottomView)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        bottomView = layoutInflater.inflate(R.layout.bottom_view, null)

        // A TYPE_PHONE overlay draws above other apps and needs the draw-over-apps permission. If
        // addView fails, the error is only printed and no strip is shown.
        bottomParams = WindowManager.LayoutParams(WindowManager.LayoutParams.TYPE_PHONE)
        bottomParams.width = WindowManager.LayoutParams.MATCH_PARENT
        bottomParams.height = Utils().convertDpToPixel(20f,
                context).toInt()
        bottomParams.format = PixelFormat.TRANSLUCENT
        // NOT_FOCUSABLE leaves key input with the app below; WATCH_OUTSIDE_TOUCH lets the strip
        // receive ACTION_OUTSIDE for touches elsewhere.
        bottomParams.flags = (WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
                or WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                or WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
        bottomParams.gravity = Gravity.BOTTOM
        try {
            windowManager.addView(bottomView, bottomParams)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        bottomGestureDetector = GestureDetector(mContext, object : OnSwipeListener() {
            override fun onSwipe(direction: OnSwipeListener.Direction): Boolean {
                // The admin state and swipe-lock preference are checked again on every swipe, so
                // turning swipe lock off takes effect even while the strip is still attached.
                if (direction == OnSwipeListener.Direction.up
                        && deviceManager.isAdminActive(mComponentName)
                        && PreferenceUtils().hasSwipeLock(mContext)) {
                    deviceManager.lockNow()
                }
                return true
            }
        })

        // Every touch on the strip goes to the detector, and its result is returned as the
        // consumed flag.
        bottomView.setOnTouchListener { v, event -> bottomGestureDetector.onTouchEvent(event) }
    }

    override fun onSensorChanged(se: SensorEvent?) {

        // Events from any other sensor are ignored. For example, a reading of 0.0 counts as near
        // and 5.0 as far.
        if (se!!.sensor == proximitySensor) {
            // A reading close to zero means something is covering the sensor
            if (se.values[0] <= 0.01 && se.values[0] >= -0.01) {
                Log.d("Sensor", "Near")
                if (!proximitySensorNear)
                    // The check runs after this callback returns. It locks only if the admin is
                    // active, 3000 ms have passed since screenOn, sensor lock is enabled and
                    // LockActivity is not shown. For example, with screenOn at 10000 and now at
                    // 12500 the gap is 2500, so nothing happens.
                    Handler().post {
                        if (deviceManager.isAdminActive(mComponentName)
                                && System.currentTimeMillis() - screenOn >= 3000
                                && PreferenceUtils().hasSensorLock(mContext)
                                && !LockActivity.displayed) {

                            deviceManager.lockNow()

                        }
                    }
                proximitySensorNear = true
            } else {
                Log.d("Sensor", "Far")
                // Resetting here lets the next near reading post a new lock attempt.
                proximitySensorNear = false

            }
        }

    }

    /**
     * Accuracy changes are ignored; only the distance value is used.
     */
    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {

    }

    /**
     * Undoes what onStartCommand set up. If the swipe strip was never created, reading the
     * lateinit bottomView throws, and the catch below handles it.
     */
    override fun onDestroy() {
        Toast.makeText(mContext, mContext.getString(R.string.service_stopped), Toast.LENGTH_SHORT).show()
        mContext.unregisterReceiver(mReceiver)
        if (proximitySensor != null) sensorManager.unregisterListener(this, proximitySensor)
        try {
            windowManager.removeViewImmediate(bottomView)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        super.onDestroy()
    }
}
