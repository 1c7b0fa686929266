/*
 * Robolectric tests for MainActivity, the settings screen. They cover the permission request and
 * the device admin policy dialog that follows a grant, the vibration, sound and clock dialogs with
 * the rows that show their values, removing the device admin, and the policy and rate cards. Each
 * test writes settings through pref or PreferenceUtils, launches the screen, clicks rows and
 * dialog views, and then checks both what the rows show and what ends up stored.
 */
package com.zaldetia.screenon.always.on

import android.app.Activity
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.support.v7.widget.CardView
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.RadioGroup
import android.widget.SeekBar
import android.widget.TextView
import android.widget.ToggleButton
import com.zaldetia.screenon.always.on.services.MyDeviceAdmin
import com.zaldetia.screenon.always.on.ui.activities.PolicyActivity
import com.zaldetia.screenon.always.on.ui.dialogs.DeviceAdminPolicyDialog
import com.zaldetia.screenon.always.on.utils.PreferenceUtils
import com.zaldetia.screenon.always.on.widgets.TCCustom
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLegacyTypeface
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowSeekBar
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val context: Context = app
    /**
     * This app's MyDeviceAdmin component, the one made active and then removed in the admin tests.
     */
    private val admin = ComponentName(app, MyDeviceAdmin::class.java)

    private fun text(activity: Activity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    /**
     * The resource id the image view's drawable was created from, as the shadow records it.
     */
    private fun imageRes(activity: Activity, id: Int) =
            shadowOf(activity.findViewById<ImageView>(id).drawable).createdFromResId

    /** Drags the dialog's seek bar to a step, as a user would. */
    private fun dragVibrateBar(step: Int) {
        val bar = dialogView(R.id.sb_vibrate) as SeekBar
        bar.progress = step
        // setProgress alone reports the change as not from the user; calling the listener again
        // with fromUser true does what a drag does.
        Shadow.extract<ShadowSeekBar>(bar).onSeekBarChangeListener.onProgressChanged(bar, step, true)
    }

    @Test
    fun launcherStartsWithRowsFromStoredSettings() {
        // A 350 ms lock vibration stored before launch must show in its row.
        PreferenceUtils().setLockVibrateDuration(350, context)
        val activity = launch()
        assertEquals("350 ms", text(activity, R.id.tv_vibrate_lock))
        // The ad stand-in loads no ad, so the ad area is hidden.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.layout_ads).visibility)
    }

    @Test
    fun deniedPermissionsAreAskedForAndTheGrantShowsThePolicyDialogOnce() {
        val activity = launch()
        val request = shadowOf(activity).lastRequestedPermission
        // Launching with permissions denied requests them with code 20, the whole permissions
        // array in order, before any dialog shows.
        assertEquals(20, request.requestCode)
        assertEquals(permissions.toList(), request.requestedPermissions.toList())
        assertTrue(ShadowDialog.getShownDialogs().isEmpty())

        shadowOf(app).grantPermissions(*permissions)
        // Granted in the shadow before the result is delivered, as the system would, with one
        // GRANTED per entry, four in all.
        activity.onRequestPermissionsResult(20, permissions, IntArray(4) { PackageManager.PERMISSION_GRANTED })
        // The grant is logged under the ZAndroidSDK tag with a message starting
        // onPermissionGranted.
        assertTrue(ShadowLog.getLogsForTag("ZAndroidSDK").any { it.msg.startsWith("onPermissionGranted") })
        assertTrue(ShadowDialog.getLatestDialog() is DeviceAdminPolicyDialog)
        click(dialogView(R.id.tv_know))
        // Dismissing with tv_know records that the policy dialog was seen.
        assertTrue(pref.showDialogPolicy(context))

        launch()
        // The second launch adds no dialog: the shown list still holds only the first.
        assertEquals(1, ShadowDialog.getShownDialogs().size)
    }

    @Test
    fun grantFromTheAppDetailsScreenShowsThePolicyDialogAndCancelCloses() {
        val activity = launch()
        // Still denied: the app details screen opens with result 15.
        activity.onRequestPermissionsResult(20, permissions, IntArray(4) { PackageManager.PERMISSION_DENIED })
        assertEquals(context.getString(R.string.please_grant_permission), ShadowToast.getTextOfLatestToast())
        val details = shadowOf(activity).nextStartedActivityForResult
        // The app details screen opens for a result with code 15.
        assertEquals(15, details.requestCode)
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.intent.action)

        shadowOf(app).grantPermissions(*permissions)
        // Coming back from app details with the permissions now granted shows the policy dialog.
        shadowOf(activity).receiveResult(details.intent, Activity.RESULT_OK, null)
        assertTrue(ShadowDialog.getLatestDialog() is DeviceAdminPolicyDialog)
        click(dialogView(R.id.tv_cancel))
        // Cancel on the policy dialog closes the main screen and does not record the dialog as
        // seen.
        assertTrue(activity.isFinishing)
        assertFalse(pref.showDialogPolicy(context))
    }

    @Test
    fun vibrationDialogsStoreStepsOf50MsAndRowsShowTheirText() {
        pref.setLockVibrateDuration(1000, context)
        val activity = launchGranted()
        // 1000 ms reads as "1 second"; the unlock row, never written, shows its 50 ms default.
        assertEquals("1 second", text(activity, R.id.tv_vibrate_lock))
        assertEquals("50 ms", text(activity, R.id.tv_vibrate_unlock))

        // The unlock row seeds the dialog from its own setting.
        click(activity.findViewById(R.id.cv_vibrate_unlock))
        assertEquals("50 ms", (dialogView(R.id.tv_vibrate_duration) as TextView).text.toString())
        // The bar moves in 50 ms steps, so 50 ms is step 1.
        assertEquals(1, (dialogView(R.id.sb_vibrate) as SeekBar).progress)
        dragVibrateBar(7)
        click(dialogView(R.id.tv_ok))
        // Step 7 stores 7 × 50 = 350 ms as the gesture vibration, the setting behind the unlock
        // row.
        assertEquals(350L, pref.getGestureVibrateDuration(context))
        assertEquals("350 ms", text(activity, R.id.tv_vibrate_unlock))
        assertEquals(R.drawable.ic_vibrate, imageRes(activity, R.id.im_vibrate_unlock))

        click(activity.findViewById(R.id.cv_vibrate_lock))
        // 1000 ms opens the lock dialog at step 20 (1000 / 50).
        assertEquals(20, (dialogView(R.id.sb_vibrate) as SeekBar).progress)
        dragVibrateBar(0)
        // Step 0 reads "No vibrate" and stores 0.
        assertEquals("No vibrate", (dialogView(R.id.tv_vibrate_duration) as TextView).text.toString())
        click(dialogView(R.id.tv_ok))
        assertEquals(0L, pref.getLockVibrateDuration(context))
        assertEquals("No vibrate", text(activity, R.id.tv_vibrate_lock))
        // The row icon follows the duration: ic_vibrate for any length, ic_no_vibrate for 0.
        assertEquals(R.drawable.ic_no_vibrate, imageRes(activity, R.id.im_vibrate_lock))
    }

    @Test
    fun vibrationCancelStoresNothing() {
        val activity = launchGranted()
        click(activity.findViewById(R.id.cv_vibrate_lock))
        dragVibrateBar(20)
        click(dialogView(R.id.tv_cancel))
        // Step 20, 1000 ms, is dropped on cancel and the lock duration keeps its 50 ms default.
        assertEquals(50L, pref.getLockVibrateDuration(context))
        assertEquals("50 ms", text(activity, R.id.tv_vibrate_lock))
    }

    @Test
    fun soundDialogsStoreTheRawIdAndRowsShowItsName() {
        val activity = launchGranted()
        // The lock sound defaults to lock_1 and the dialog starts on it.
        assertEquals("Sound 1", text(activity, R.id.tv_sound_lock))
        click(activity.findViewById(R.id.cv_sound_lock))
        val group = dialogView(R.id.rg_sound) as RadioGroup
        assertEquals(R.id.rb_sound_1, group.checkedRadioButtonId)
        group.check(R.id.rb_sound_3)
        click(dialogView(R.id.tv_ok))
        // OK stores the raw id of lock_3 itself, not the option's position.
        assertEquals(R.raw.lock_3, pref.getLockSound(context))
        assertEquals("Sound 3", text(activity, R.id.tv_sound_lock))
        assertEquals(R.drawable.ic_sound, imageRes(activity, R.id.im_sound_lock))

        // "No sound" stores 0 for the unlock row, which starts on no sound.
        pref.setUnlockSound(R.raw.lock_5, context)
        click(activity.findViewById(R.id.cv_sound_unlock))
        (dialogView(R.id.rg_sound) as RadioGroup).check(R.id.rb_no_sound)
        click(dialogView(R.id.tv_ok))
        // The choice lands in the gesture sound setting, the one the unlock row reads.
        assertEquals(0, pref.getGestureSound(context))
        assertEquals("No sound", text(activity, R.id.tv_sound_unlock))
        assertEquals(R.drawable.ic_no_sound, imageRes(activity, R.id.im_sound_unlock))
    }

    @Test
    fun soundIdOutsideTheFiveShowsNoSoundAndCancelKeepsIt() {
        // R.string.app_name is a real resource id but none of the six sound options, so the row
        // shows No sound and the dialog starts on the no-sound button, as SoundDialog's
        // max(indexOf, 0) gives position 0.
        pref.setLockSound(R.string.app_name, context)
        val activity = launchGranted()
        assertEquals("No sound", text(activity, R.id.tv_sound_lock))
        click(activity.findViewById(R.id.cv_sound_lock))
        val group = dialogView(R.id.rg_sound) as RadioGroup
        assertEquals(R.id.rb_no_sound, group.checkedRadioButtonId)
        group.check(R.id.rb_sound_2)
        click(dialogView(R.id.tv_cancel))
        // Cancel hands nothing back, so the odd id stays stored unchanged.
        assertEquals(R.string.app_name, pref.getLockSound(context))
    }

    private fun fontOf(view: TextView) =
            Shadow.extract<ShadowLegacyTypeface>(view.typeface).fontDescription.familyName

    @Test
    fun clockDialogHighlightsTheStoredFontAndOkStoresTheTappedOne() {
        val activity = launchGranted()
        val row = activity.findViewById<TCCustom>(R.id.tv_clock_type)
        // FontClock7.ttf is the clock font when nothing is stored.
        assertTrue(fontOf(row).endsWith("FontClock7.ttf"))

        click(activity.findViewById(R.id.cv_clock_type))
        val list = dialogView(R.id.rv_clock_template) as RecyclerView
        list.measure(0, 0)
        // The dialog list is measured and laid out by hand, tall enough for all eight cards, so
        // their view holders exist to be found.
        list.layout(0, 0, 600, 3000)
        assertEquals(8, list.adapter.itemCount)
        fun card(i: Int) = list.findViewHolderForAdapterPosition(i).itemView as CardView
        val primary = context.resources.getColor(R.color.colorPrimary)
        // The stored font's card is highlighted in colorPrimary; position 6 is FontClock7.
        assertEquals(primary, card(6).cardBackgroundColor.defaultColor)

        click(card(2))
        list.layout(0, 0, 600, 3000)
        // Laid out again so the cards are bound with the moved highlight: card 2 primary, card 6
        // back to white.
        assertEquals(primary, card(2).cardBackgroundColor.defaultColor)
        assertEquals(android.graphics.Color.WHITE, card(6).cardBackgroundColor.defaultColor)
        click(dialogView(R.id.tv_ok))
        // Position 2 stores FontClock3.ttf, one more than the position, as 6 gave FontClock7.
        assertEquals("FontClock3.ttf", pref.getClockFont(context))
        assertTrue(fontOf(row).endsWith("FontClock3.ttf"))
    }

    @Test
    fun removeAdminCardRemovesItAndTurnsTheLocksOff() {
        val dpm = context.getSystemService(DevicePolicyManager::class.java)
        // The shadow marks this app's admin active before launch, so the card has something to
        // remove.
        shadowOf(dpm).setActiveAdmin(admin)
        pref.setNotificationLock(true, context)
        pref.setSwipeLock(true, context)
        val activity = launchGranted()
        val card = activity.findViewById<View>(R.id.cv_remove_device_admin)
        click(card)
        // Removing the admin also turns the notification and swipe locks off, in both the toggles
        // and the stored settings, as each needs the admin.
        assertFalse(dpm.isAdminActive(admin))
        assertEquals(View.GONE, card.visibility)
        assertFalse(activity.findViewById<ToggleButton>(R.id.toggle_notification_lock).isChecked)
        assertFalse(activity.findViewById<ToggleButton>(R.id.toggle_swipe_lock).isChecked)
        assertFalse(pref.hasNotificationLock(context))
        assertFalse(pref.hasSwipeLock(context))
    }

    @Test
    fun removeAdminCardDoesNothingWithoutAdmin() {
        pref.setNotificationLock(true, context)
        val activity = launchGranted()
        val card = activity.findViewById<View>(R.id.cv_remove_device_admin)
        click(card)
        // With no active admin the click changes nothing: the card stays visible and the lock
        // stays on.
        assertEquals(View.VISIBLE, card.visibility)
        assertTrue(activity.findViewById<ToggleButton>(R.id.toggle_notification_lock).isChecked)
        assertTrue(pref.hasNotificationLock(context))
    }

    @Test
    fun policyCardOpensTheBundledPageAndBackCloses() {
        val activity = launchGranted()
        click(activity.findViewById(R.id.cv_policy))
        val intent = shadowOf(activity).nextStartedActivity
        // The card starts PolicyActivity, which is then built from that same intent.
        assertEquals(PolicyActivity::class.java.name, intent.component!!.className)
        val policy = Robolectric.buildActivity(PolicyActivity::class.java, intent).setup().get()
        val url = shadowOf(policy.findViewById<android.webkit.WebView>(R.id.wv_policy)).lastLoadedUrl
        assertEquals("file:///android_asset/policy.html", url)
        assertNotNull(context.assets.open("policy.html"))
        click(policy.findViewById(R.id.im_back))
        // The back image finishes the policy page.
        assertTrue(policy.isFinishing)
    }

    @Test
    fun rateCardOpensTheStorePage() {
        val activity = launchGranted()
        click(activity.findViewById(R.id.cv_rate))
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        // The market URI carries this app's package name, so it opens the store page for this app.
        assertEquals(Uri.parse("market://details?id=com.zaldetia.screenon.always.on"), intent.data)
    }
}
