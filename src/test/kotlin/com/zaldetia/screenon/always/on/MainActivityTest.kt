package com.zaldetia.screenon.always.on

import android.app.Activity
import android.content.Context
import android.widget.TextView
import com.zaldetia.screenon.always.on.utils.PreferenceUtils
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    /** Starts the launcher activity that the manifest names, as the device would. */
    private fun launch(): Activity {
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(intent.component!!.className) as Class<Activity>
        return Robolectric.buildActivity(cls, intent).setup().get()
    }

    @Test
    fun launcherStartsWithRowsFromStoredSettings() {
        PreferenceUtils().setLockVibrateDuration(350, context)
        val activity = launch()
        assertEquals("350 ms", activity.findViewById<TextView>(R.id.tv_vibrate_lock).text.toString())
    }
}
