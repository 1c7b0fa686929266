package com.zaldetia.screenon.always.on

import android.Manifest.permission
import android.app.Activity
import android.app.Application
import android.hardware.Sensor
import android.hardware.SensorManager
import android.net.Uri
import android.os.Looper
import android.view.View
import com.zaldetia.screenon.always.on.utils.PreferenceUtils
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.util.DataSource

val app: Application get() = RuntimeEnvironment.getApplication()

val pref = PreferenceUtils()

val permissions = arrayOf(permission.ACCESS_FINE_LOCATION, permission.ACCESS_COARSE_LOCATION,
        permission.READ_EXTERNAL_STORAGE, permission.WRITE_EXTERNAL_STORAGE)

/** Starts the launcher activity that the manifest names, as the device would. */
fun launch(): Activity {
    val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    @Suppress("UNCHECKED_CAST")
    val cls = Class.forName(intent.component!!.className) as Class<Activity>
    return Robolectric.buildActivity(cls, intent).setup().get()
}

/** The launcher activity with every permission granted and the policy dialog already seen. */
fun launchGranted(): Activity {
    shadowOf(app).grantPermissions(*permissions)
    pref.setShowDialogPolicy(app, true)
    return launch()
}

fun idle() = shadowOf(Looper.getMainLooper()).idle()

fun click(view: View) {
    view.performClick()
    idle()
}

fun dialogView(id: Int): View = ShadowDialog.getLatestDialog().findViewById(id)

fun addProximitySensor(): Sensor {
    val sensor = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY)
    shadowOf(app.getSystemService(SensorManager::class.java)).addSensor(sensor)
    return sensor
}

/** The proximity sensor reads a distance: 0 when covered. */
fun sense(sensor: Sensor, value: Float) {
    shadowOf(app.getSystemService(SensorManager::class.java))
            .sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, floatArrayOf(value)).build())
    idle()
}

/** Lets every sound play and returns the raw ids of those that were started, in order. */
fun recordSounds(): List<Int> {
    val players = ArrayList<ShadowMediaPlayer>()
    // Long enough to still be playing when the test looks.
    ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(60000, 0) }
    ShadowMediaPlayer.setCreateListener { _, shadow -> players.add(shadow) }
    return object : AbstractList<Int>() {
        private val started get() = players.filter { it.state == ShadowMediaPlayer.State.STARTED }
        override val size get() = started.size
        override fun get(index: Int) = rawIds.first { started[index].dataSource == dataSourceOf(it) }
    }
}

private val rawIds = listOf(R.raw.lock_1, R.raw.lock_2, R.raw.lock_3, R.raw.lock_4, R.raw.lock_5)

private fun dataSourceOf(raw: Int) =
        DataSource.toDataSource(app, Uri.parse("android.resource://" + app.packageName + "/" + raw))
