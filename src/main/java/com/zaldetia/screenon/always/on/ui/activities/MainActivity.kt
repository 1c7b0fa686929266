/*
 * Settings screen for an always-on screen service: it loads stored preferences into toggles and
 * labels, then routes every change through onCheckedChanged, which writes the preference and, for
 * some options, starts or stops MyService or sends a broadcast action. Lock features that need
 * device admin (notification lock, sensor lock and swipe lock) first show a request dialog, then
 * launch the system add-admin screen with their own request code, and onActivityResult finishes
 * turning them on. Runtime permissions are checked in onCreate; denials loop between
 * onRequestPermissionsResult and onActivityResult until granted, and only then is the one-time
 * policy dialog shown. Setup order matters: initSystem, setContentView, initUI, declareUI, then
 * initAction, so stored values are applied before any listener can react to them.
 */
package com.zaldetia.screenon.always.on.ui.activities

import android.Manifest
import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.app.ActivityOptions
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.hardware.Sensor
import android.hardware.SensorManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.CardView
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.Toast
import android.widget.ToggleButton

import com.zaldetia.screenon.always.on.R
import com.zaldetia.screenon.always.on.listeners.ClockSelectListener
import com.zaldetia.screenon.always.on.listeners.DeviceAdminPolicyListener
import com.zaldetia.screenon.always.on.listeners.RequestListener
import com.zaldetia.screenon.always.on.listeners.SoundListener
import com.zaldetia.screenon.always.on.listeners.VibrateListener
import com.zaldetia.screenon.always.on.services.MyDeviceAdmin
import com.zaldetia.screenon.always.on.services.MyService
import com.zaldetia.screenon.always.on.ui.dialogs.ClockSelectDialog
import com.zaldetia.screenon.always.on.ui.dialogs.DeviceAdminPolicyDialog
import com.zaldetia.screenon.always.on.ui.dialogs.DeviceAdminRequestDialog
import com.zaldetia.screenon.always.on.ui.dialogs.OverlayRequestDialog
import com.zaldetia.screenon.always.on.ui.dialogs.SoundDialog
import com.zaldetia.screenon.always.on.ui.dialogs.VibrateDialog
import com.zaldetia.screenon.always.on.utils.Ads
import com.zaldetia.screenon.always.on.utils.PreferenceUtils
import com.zaldetia.screenon.always.on.utils.Utils
import com.zaldetia.screenon.always.on.widgets.TCCustom
import com.zaldetia.screenon.always.on.widgets.TVCustom
import com.zer.android.newsdk.ZAndroidSDK

/**
 * Implements both listener interfaces itself, so one when-dispatch on the view id handles every
 * card click and every toggle change on the screen.
 */
class MainActivity : AppCompatActivity(), View.OnClickListener, CompoundButton.OnCheckedChangeListener {
	/**
	 * Always this activity, set in initSystem; used as the context for preferences, dialogs,
	 * toasts and broadcasts.
	 */
	private lateinit var mContext: Context
	private lateinit var sensorManager: SensorManager
	private lateinit var deviceManager: DevicePolicyManager
	/**
	 * Names the MyDeviceAdmin component. The same instance is passed to isAdminActive,
	 * removeActiveAdmin and the add-admin intent, so all three refer to one admin.
	 */
	private var mComponentName: ComponentName? = null
	/**
	 * Null when the device has no default proximity sensor; declareUI then disables both sensor
	 * toggles and onClick refuses the sensor cards.
	 */
	private var proximitySensor: Sensor? = null

	/**
	 * Each cv* card wraps a toggle; clicking the card flips that toggle, so the change goes
	 * through onCheckedChanged exactly as a direct tap would.
	 */
	private lateinit var cvDoubleTap: CardView
	private lateinit var cvLongTap: CardView

	private lateinit var toggleDoubleTap: ToggleButton
	private lateinit var toggleLongTap: ToggleButton

	private lateinit var cvSensorUnlock: CardView
	private lateinit var tvSensorUnlock: TVCustom
	private lateinit var toggleSensorUnlock: ToggleButton
	private lateinit var imUnlockSensor: ImageView

	private lateinit var toggleService: ToggleButton

	private lateinit var cvNotificationLock: CardView
	private lateinit var toggleNotificationLock: ToggleButton

	private lateinit var cvSwipeLock: CardView
	private lateinit var toggleSwipeLock: ToggleButton

	private lateinit var toggleSensorLock: ToggleButton
	private lateinit var cvSensorLock: CardView
	private lateinit var tvSensorLock: TVCustom
	private lateinit var imLockSensor: ImageView

	private lateinit var cvShowWeather: CardView
	private lateinit var toggleShowWeather: ToggleButton

	private lateinit var cvShowBattery: CardView
	private lateinit var toggleShowBattery: ToggleButton

	private lateinit var cvShowNotiIcon: CardView
	private lateinit var toggleShowNotiIcon: ToggleButton

	private lateinit var cvSoundUnlock: CardView
	private lateinit var tvSoundUnlock: TVCustom
	private lateinit var imSoundUnlock: ImageView

	private lateinit var cvVibrateUnlock: CardView
	private lateinit var tvVibrateUnlock: TVCustom
	private lateinit var imVibrateUnlock: ImageView

	private lateinit var cvSoundLock: CardView
	private lateinit var tvSoundLock: TVCustom
	private lateinit var imSoundLock: ImageView

	private lateinit var cvVibrateLock: CardView
	private lateinit var tvVibrateLock: TVCustom
	private lateinit var imVibrateLock: ImageView

	private lateinit var cvPolicy: CardView
	private lateinit var cvRate: CardView

	private lateinit var cvRemoveDeviceAdmin: CardView

	private lateinit var cvClockType: CardView
	private lateinit var tvClockType: TCCustom

	/**
	 * Request codes 11 to 13 record which feature asked for device admin, so onActivityResult
	 * knows which setting to switch on once admin is active.
	 */
	private val RESULT_ENABLE_DEVICE_ADMIN_NOTI_LOCK: Int = 11
	private val RESULT_ENABLE_DEVICE_ADMIN_SENSOR_LOCK: Int = 12
	private val RESULT_ENABLE_DEVICE_ADMIN_SWIPE_LOCK: Int = 13

	/**
	 * Code 14 marks a return from notification listener settings; code 15 marks a return from this
	 * app's details screen after a permanent permission denial.
	 */
	private val RESULT_NOTIFICATION_LISTENER: Int = 14
	private val RESULT_INFORMATION: Int = 15

	/**
	 * Checked and requested as one group; every permission flow below treats the set as granted
	 * only when Utils.checkPermissions reports PERMISSION_GRANTED for the group.
	 */
	private val PERMISSIONS = arrayOf(
			Manifest.permission.ACCESS_FINE_LOCATION,
			Manifest.permission.ACCESS_COARSE_LOCATION,
			Manifest.permission.READ_EXTERNAL_STORAGE,
			Manifest.permission.WRITE_EXTERNAL_STORAGE
	)

	/**
	 * Used both for the first request in onCreate and for every repeated request after a denial.
	 */
	private val PERMISSION_REQUEST_CODE: Int = 20

	/**
	 * Startup runs in a fixed order: system services, layout, the permission or policy check, then
	 * view binding, value loading, listener wiring, and finally the ad setup.
	 */
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		supportActionBar!!.hide()
		// Must run before the permission check below, because it reads mContext, a lateinit that
		// throws until initSystem assigns it.
		initSystem()
		setContentView(R.layout.activity_main)

		val utils = Utils()
		// On M and above a missing permission triggers the runtime request, and the result arrives
		// in onRequestPermissionsResult. Below M nothing is requested here, and the policy dialog
		// is not shown on this path.
		if (utils.checkPermissions(PERMISSIONS, mContext) != PackageManager.PERMISSION_GRANTED) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				requestPermissions(PERMISSIONS, PERMISSION_REQUEST_CODE)
			}
		} else {
			val preferenceUtils = PreferenceUtils()
			// The policy dialog appears only while the stored flag is unset. "Know" stores the
			// flag so it never appears again; "Cancel" closes the activity. Because the dialog
			// cannot be cancelled or dismissed by an outside touch, the user has to pick one of
			// the two.
			if (!preferenceUtils.showDialogPolicy(mContext)) {
				val callback = object : DeviceAdminPolicyListener {
					override fun onCancelClicked() {
						finish()
					}

					override fun onKnowClicked() {
						val pref = PreferenceUtils()
						pref.setShowDialogPolicy(mContext, true)
					}
				}
				val dialog = DeviceAdminPolicyDialog(mContext, callback)
				dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
				dialog.window!!.setWindowAnimations(R.style.DialogAnimation)
				// The no-title feature is requested before show(), since a window feature must be
				// set before the dialog's content is installed.
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
				dialog.window!!.setLayout(WindowManager.LayoutParams.WRAP_CONTENT,
						WindowManager.LayoutParams.WRAP_CONTENT)
				dialog.setCancelable(false)
				dialog.setCanceledOnTouchOutside(false)
				dialog.show()
			}

		}
		// Listeners are attached last, so the isChecked values set in declareUI do not fire
		// onCheckedChanged. Otherwise they would rewrite preferences, start the service or send
		// broadcasts on every launch.
		initUI()
		declareUI()
		initAction()

		//<editor-fold desc="Ad">
		ZAndroidSDK.init(this)

		// Container in activity_main that the ad call below fills.
		val adLayout = findViewById<RelativeLayout>(R.id.layout_ads)

		Ads.f(this)
		Ads.b(this, adLayout, LayoutAdsListener(adLayout))
		//</editor-fold>
	}

	/**
	 * Caches the services and objects the rest of the activity relies on; it has to run before
	 * anything reads mContext, deviceManager or proximitySensor.
	 */
	private fun initSystem() {
		mContext = this
		sensorManager = getSystemService(Context.SENSOR_SERVICE) as SensorManager
		deviceManager = getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
		mComponentName = ComponentName(mContext, MyDeviceAdmin::class.java)
		// getDefaultSensor returns null when the hardware has no proximity sensor, which is the
		// case the rest of the class checks for.
		proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY)
	}

	/**
	 * Binds every lateinit view. It depends on setContentView having run, and it must finish
	 * before declareUI or initAction touches a view, or the lateinit access throws.
	 */
	private fun initUI() {
		toggleService = findViewById(R.id.toggle_service)

		cvDoubleTap = findViewById(R.id.cv_double_tap)
		toggleDoubleTap = findViewById(R.id.toggle_double_tap)
		cvLongTap = findViewById(R.id.cv_long_tap)
		toggleLongTap = findViewById(R.id.toggle_long_tap)

		cvSensorUnlock = findViewById(R.id.cv_sensor_unlock)
		toggleSensorUnlock = findViewById(R.id.toggle_sensor_unlock)
		tvSensorUnlock = findViewById(R.id.tv_sensor_unlock)
		imUnlockSensor = findViewById(R.id.im_unlock_sensor)

		cvShowNotiIcon = findViewById(R.id.cv_show_noti_icon)
		toggleShowNotiIcon = findViewById(R.id.toggle_show_noti_icon)

		cvRemoveDeviceAdmin = findViewById(R.id.cv_remove_device_admin)

		tvClockType = findViewById(R.id.tv_clock_type)
		cvClockType = findViewById(R.id.cv_clock_type)

		cvNotificationLock = findViewById(R.id.cv_notification_lock)
		toggleNotificationLock = findViewById(R.id.toggle_notification_lock)
		cvSwipeLock = findViewById(R.id.cv_swipe_lock)
		toggleSwipeLock = findViewById(R.id.toggle_swipe_lock)
		cvShowBattery = findViewById(R.id.cv_show_battery)
		toggleShowBattery = findViewById(R.id.toggle_show_battery)
		cvShowWeather = findViewById(R.id.cv_show_weather)
		toggleShowWeather = findViewById(R.id.toggle_show_weather)
		cvSensorLock = findViewById(R.id.cv_sensor_lock)
		toggleSensorLock = findViewById(R.id.toggle_sensor_lock)
		tvSensorLock = findViewById(R.id.tv_sensor_lock)
		imLockSensor = findViewById(R.id.im_lock_sensor)

		//<editor-fold desc="Unlock">
		cvVibrateUnlock = findViewById(R.id.cv_vibrate_unlock)
		tvVibrateUnlock = findViewById(R.id.tv_vibrate_unlock)
		imVibrateUnlock = findViewById(R.id.im_vibrate_unlock)
		cvSoundUnlock = findViewById(R.id.cv_sound_unlock)
		tvSoundUnlock = findViewById(R.id.tv_sound_unlock)
		imSoundUnlock = findViewById(R.id.im_sound_unlock)
		//</editor-fold>

		//<editor-fold desc="Lock">
		cvVibrateLock = findViewById(R.id.cv_vibrate_lock)
		tvVibrateLock = findViewById(R.id.tv_vibrate_lock)
		imVibrateLock = findViewById(R.id.im_vibrate_lock)
		cvSoundLock = findViewById(R.id.cv_sound_lock)
		tvSoundLock = findViewById(R.id.tv_sound_lock)
		imSoundLock = findViewById(R.id.im_sound_lock)
		//</editor-fold>

		cvPolicy = findViewById(R.id.cv_policy)
		cvRate = findViewById(R.id.cv_rate)
	}

	/**
	 * Copies stored preferences into the views while no change listener is attached yet.
	 */
	@SuppressLint("SetTextI18n")
	private fun declareUI() {
		val pref = PreferenceUtils()
		// Shows the service toggle as on when the stored state says the service was last started
		// from this screen.
		toggleService.isChecked = pref.serviceEnabled(mContext)

		// Without a sensor, both sensor options are greyed out and disabled, and their checked
		// state is not loaded from preferences.
		if (proximitySensor == null) {
			tvSensorUnlock.setTextColor(ContextCompat.getColor(mContext, R.color.colorDisable))
			toggleSensorUnlock.isEnabled = false
			imUnlockSensor.setImageResource(R.drawable.ic_unlock_sensor_disabled)

			tvSensorLock.setTextColor(ContextCompat.getColor(mContext, R.color.colorDisable))
			toggleSensorLock.isEnabled = false
			imLockSensor.setImageResource(R.drawable.ic_sensor_lock_disabled)
		} else {
			tvSensorUnlock.setTextColor(Color.BLACK)
			toggleSensorUnlock.isEnabled = true
			toggleSensorUnlock.isChecked = PreferenceUtils().hasSensorUnlock(mContext)
			imUnlockSensor.setImageResource(R.drawable.ic_unlock_sensor)

			toggleSensorLock.isEnabled = true
			toggleSensorLock.isChecked = PreferenceUtils().hasSensorLock(mContext)
			imLockSensor.setImageResource(R.drawable.ic_lock_sensor)
		}

		// Double tap and long tap come from a single flag and always show opposite states:
		// hasDoubleTap true checks double tap and unchecks long tap.
		toggleDoubleTap.isChecked = PreferenceUtils().hasDoubleTap(mContext)
		toggleLongTap.isChecked = !PreferenceUtils().hasDoubleTap(mContext)

		toggleNotificationLock.isChecked = PreferenceUtils().hasNotificationLock(mContext)
		toggleSwipeLock.isChecked = PreferenceUtils().hasSwipeLock(mContext)

		toggleShowBattery.isChecked = PreferenceUtils().hasShowBattery(mContext)
		toggleShowWeather.isChecked = PreferenceUtils().hasShowWeather(mContext)

		// The clock label is drawn in the stored clock font, so the label itself previews the
		// choice.
		tvClockType.applyCustomFont(mContext, PreferenceUtils().getClockFont(mContext))
		toggleShowNotiIcon.isChecked = PreferenceUtils().hasShowNotification(mContext)

		// Labels for gesture and lock feedback; the same four setup methods run again after a
		// dialog saves a new value.
		setupSoundUnlock()
		setupVibrateUnlock()
		setupSoundLock()
		setupVibrateLock()
	}

	/**
	 * Maps the stored lock sound, a raw resource id, to one of five labels with the sound icon.
	 * Any other value, such as lock_5 mapping to sound_5 aside, shows "no sound" with the muted
	 * icon: for example, an id outside R.raw.lock_1 to lock_5 falls into the else branch.
	 */
	@SuppressLint("SetTextI18n")
	private fun setupSoundLock() {
		when (PreferenceUtils().getLockSound(mContext)) {
			R.raw.lock_1 -> {
				tvSoundLock.text = getString(R.string.sound_1)
				imSoundLock.setImageResource(R.drawable.ic_sound)
			}
			R.raw.lock_2 -> {
				tvSoundLock.text = getString(R.string.sound_2)
				imSoundLock.setImageResource(R.drawable.ic_sound)
			}
			R.raw.lock_3 -> {
				tvSoundLock.text = getString(R.string.sound_3)
				imSoundLock.setImageResource(R.drawable.ic_sound)
			}
			R.raw.lock_4 -> {
				tvSoundLock.text = getString(R.string.sound_4)
				imSoundLock.setImageResource(R.drawable.ic_sound)
			}
			R.raw.lock_5 -> {
				tvSoundLock.text = getString(R.string.sound_5)
				imSoundLock.setImageResource(R.drawable.ic_sound)
			}
			else -> {
				tvSoundLock.text = getString(R.string.no_sound)
				imSoundLock.setImageResource(R.drawable.ic_no_sound)
			}
		}
	}

	/**
	 * Same mapping as setupSoundLock, applied to the gesture sound; it also compares against the
	 * R.raw.lock_* ids, so both settings share one set of five sounds.
	 */
	@SuppressLint("SetTextI18n")
	private fun setupSoundUnlock() {
		when (PreferenceUtils().getGestureSound(mContext)) {
			R.raw.lock_1 -> {
				tvSoundUnlock.text = getString(R.string.sound_1)
				imSoundUnlock.setImageResource(R.drawable.ic_sound)
			}
			R.raw.lock_2 -> {
				tvSoundUnlock.text = getString(R.string.sound_2)
				imSoundUnlock.setImageResource(R.drawable.ic_sound)
			}
			R.raw.lock_3 -> {
				tvSoundUnlock.text = getString(R.string.sound_3)
				imSoundUnlock.setImageResource(R.drawable.ic_sound)
			}
			R.raw.lock_4 -> {
				tvSoundUnlock.text = getString(R.string.sound_4)
				imSoundUnlock.setImageResource(R.drawable.ic_sound)
			}
			R.raw.lock_5 -> {
				tvSoundUnlock.text = getString(R.string.sound_5)
				imSoundUnlock.setImageResource(R.drawable.ic_sound)
			}
			else -> {
				tvSoundUnlock.text = getString(R.string.no_sound)
				imSoundUnlock.setImageResource(R.drawable.ic_no_sound)
			}
		}
	}

	/**
	 * Labels the lock vibration duration in milliseconds: 0 shows "no vibrate" with the muted
	 * icon, exactly 1000 shows the one-second string, and any other value, e.g. 300, shows the
	 * literal text "300 ms".
	 */
	@SuppressLint("SetTextI18n")
	private fun setupVibrateLock() {
		if (PreferenceUtils().getLockVibrateDuration(mContext) == 0L) {
			tvVibrateLock.text = getString(R.string.no_vibrate)
			imVibrateLock.setImageResource(R.drawable.ic_no_vibrate)
		} else {
			if (PreferenceUtils().getLockVibrateDuration(mContext) == 1000L) {
				tvVibrateLock.text = getString(R.string.one_second)
				imVibrateLock.setImageResource(R.drawable.ic_vibrate)
			} else {
				tvVibrateLock.text = "${PreferenceUtils().getLockVibrateDuration(mContext)} ms"
				imVibrateLock.setImageResource(R.drawable.ic_vibrate)
			}
		}
	}

	/**
	 * Same three cases as setupVibrateLock, read from the gesture vibration duration; called again
	 * after VibrateDialog saves a new value.
	 */
	@SuppressLint("SetTextI18n")
	private fun setupVibrateUnlock() {
		if (PreferenceUtils().getGestureVibrateDuration(mContext) == 0L) {
			tvVibrateUnlock.text = getString(R.string.no_vibrate)
			imVibrateUnlock.setImageResource(R.drawable.ic_no_vibrate)
		} else {
			if (PreferenceUtils().getGestureVibrateDuration(mContext) == 1000L) {
				tvVibrateUnlock.text = getString(R.string.one_second)
				imVibrateUnlock.setImageResource(R.drawable.ic_vibrate)
			} else {
				tvVibrateUnlock.text = "${PreferenceUtils().getGestureVibrateDuration(mContext)} ms"
				imVibrateUnlock.setImageResource(R.drawable.ic_vibrate)
			}
		}
	}

	/**
	 * Every toggle and card goes to this activity's handlers. The labels and icons have no
	 * listener of their own; clicks on them reach the card that contains them.
	 */
	private fun initAction() {
		toggleService.setOnCheckedChangeListener(this)
		toggleDoubleTap.setOnCheckedChangeListener(this)
		toggleLongTap.setOnCheckedChangeListener(this)

		toggleSensorUnlock.setOnCheckedChangeListener(this)
		toggleShowNotiIcon.setOnCheckedChangeListener(this)
		toggleNotificationLock.setOnCheckedChangeListener(this)
		toggleSwipeLock.setOnCheckedChangeListener(this)
		toggleSensorLock.setOnCheckedChangeListener(this)
		toggleShowBattery.setOnCheckedChangeListener(this)
		toggleShowWeather.setOnCheckedChangeListener(this)

		cvDoubleTap.setOnClickListener(this)
		cvLongTap.setOnClickListener(this)
		cvSensorUnlock.setOnClickListener(this)
		cvShowNotiIcon.setOnClickListener(this)

		cvVibrateUnlock.setOnClickListener(this)
		cvSoundUnlock.setOnClickListener(this)
		cvVibrateLock.setOnClickListener(this)
		cvSoundLock.setOnClickListener(this)
		cvClockType.setOnClickListener(this)
		cvNotificationLock.setOnClickListener(this)
		cvSwipeLock.setOnClickListener(this)
		cvSensorLock.setOnClickListener(this)
		cvRemoveDeviceAdmin.setOnClickListener(this)
		cvShowBattery.setOnClickListener(this)
		cvShowWeather.setOnClickListener(this)

		cvPolicy.setOnClickListener(this)
		cvRate.setOnClickListener(this)
	}

	/**
	 * Fires for user taps and also for any programmatic isChecked change once initAction has run,
	 * but only when the state actually changes. Dialog cancels, admin removal and activity results
	 * therefore re-enter here and persist the new state.
	 */
	override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
		when (buttonView!!.id) {
			R.id.toggle_double_tap -> {
				// Keeps the pair opposite. Turning double tap on sets long tap to false, which
				// re-enters with false and sets double tap to true. Double tap is already true, so
				// no further callback fires; the flag is written twice with the same value, true.
				toggleLongTap.isChecked = !isChecked
				val pref = PreferenceUtils()
				pref.setHasDoubleTap(mContext, isChecked)
			}
			R.id.toggle_long_tap -> {
				toggleDoubleTap.isChecked = !isChecked
				val pref = PreferenceUtils()
				pref.setHasDoubleTap(mContext, !isChecked)
			}
			// Turning the notification lock off is always allowed; it is saved and the disable
			// broadcast is sent. Turning it on needs an active device admin.
			R.id.toggle_notification_lock -> {
				if (!isChecked) {
					val pref = PreferenceUtils()
					pref.setNotificationLock(isChecked, mContext)
					mContext.sendBroadcast(Intent("com.ACTION_DISABLE_NOTIFICATION_LOCK"))
				} else {
					if (deviceManager.isAdminActive(mComponentName)) {
						val pref = PreferenceUtils()
						pref.setNotificationLock(isChecked, mContext)
						mContext.sendBroadcast(Intent("com.ACTION_ENABLE_NOTIFICATION_LOCK"))
					} else {
						// While this dialog and the system screen are open, the toggle stays
						// checked but nothing is saved yet. "Grant" defers the decision to
						// onActivityResult with code 11. "Cancel" unchecks the toggle, which
						// re-enters here with false and stores the lock as off.
						val callback = object : RequestListener {
							override fun onGrantClicked() {
								val intent = Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN)
								intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, mComponentName)
								startActivityForResult(intent, RESULT_ENABLE_DEVICE_ADMIN_NOTI_LOCK)
							}

							override fun onCancelClicked() {
								toggleNotificationLock.isChecked = false
							}
						}
						val adminDialog = DeviceAdminRequestDialog(mContext, callback)
						adminDialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
						adminDialog.window!!.setWindowAnimations(R.style.DialogAnimation)
						adminDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
						adminDialog.setCancelable(false)
						adminDialog.setCanceledOnTouchOutside(false)
						adminDialog.show()
					}
				}
			}
			// Same admin gate as the notification lock, but no broadcast is sent; the result
			// returns under code 12.
			R.id.toggle_sensor_lock -> {
				if (!isChecked) {
					val pref = PreferenceUtils()
					pref.setSensorLock(isChecked, mContext)
				} else {
					if (deviceManager.isAdminActive(mComponentName)) {
						val pref = PreferenceUtils()
						pref.setSensorLock(isChecked, mContext)
					} else {
						val callback = object : RequestListener {
							override fun onGrantClicked() {
								val intent = Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN)
								intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, mComponentName)
								startActivityForResult(intent, RESULT_ENABLE_DEVICE_ADMIN_SENSOR_LOCK)
							}

							override fun onCancelClicked() {
								toggleSensorLock.isChecked = false
							}
						}
						val adminDialog = DeviceAdminRequestDialog(mContext, callback)
						adminDialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
						adminDialog.window!!.setWindowAnimations(R.style.DialogAnimation)
						adminDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
						adminDialog.setCancelable(false)
						adminDialog.setCanceledOnTouchOutside(false)
						adminDialog.show()
					}

				}
			}
			R.id.toggle_sensor_unlock -> {
				val pref = PreferenceUtils()
				pref.setHasSensorUnlock(mContext, isChecked)
			}
			// Starts or stops MyService and records the state, which declareUI reads back through
			// serviceEnabled on the next launch.
			R.id.toggle_service -> {
				if (isChecked) {
					startService(Intent(mContext, MyService::class.java))
					val pref = PreferenceUtils()
					pref.setServiceState(mContext, true)
				} else {
					stopService(Intent(mContext, MyService::class.java))
					val pref = PreferenceUtils()
					pref.setServiceState(mContext, false)
				}
			}
			R.id.toggle_show_battery -> {
				val pref = PreferenceUtils()
				pref.setShowBattery(isChecked, mContext)
			}
			// Turning this on needs the notification listener service to be running. If it is not,
			// the listener settings screen opens and the toggle stays checked until the code-14
			// result sets it from the service's actual state.
			R.id.toggle_show_noti_icon -> {
				if (!isChecked) {
					val pref = PreferenceUtils()
					pref.setShowNotification(false, mContext)
				} else {
					val utils = Utils()
					if (utils.isNLServiceRunning(mContext)) {
						val pref = PreferenceUtils()
						pref.setShowNotification(true, mContext)
					} else {
						val intent = Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS")
						startActivityForResult(intent, RESULT_NOTIFICATION_LISTENER)
					}
				}
			}
			R.id.toggle_show_weather -> {
				val pref = PreferenceUtils()
				pref.setShowWeather(isChecked, mContext)
			}
			// Below M only device admin is needed. From M on, the overlay permission is checked
			// first, and only then device admin, so a user may face two prompts in a row.
			R.id.toggle_swipe_lock -> {
				if (!isChecked) {
					val pref = PreferenceUtils()
					pref.setSwipeLock(isChecked, mContext)
				} else {
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
						if (deviceManager.isAdminActive(mComponentName)) {
							val pref = PreferenceUtils()
							pref.setSwipeLock(isChecked, mContext)
							// The swipe-lock broadcast is sent only on enabling; turning it off
							// just stores the flag.
							sendBroadcast(Intent("com.ACTION_SWIPE_LOCK"))
						} else {
							val callback = object : RequestListener {
								override fun onGrantClicked() {
									val intent = Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN)
									intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, mComponentName)
									startActivityForResult(intent, RESULT_ENABLE_DEVICE_ADMIN_SWIPE_LOCK)
								}

								override fun onCancelClicked() {
									toggleSwipeLock.isChecked = false
								}
							}
							val adminDialog = DeviceAdminRequestDialog(mContext, callback)
							adminDialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
							adminDialog.window!!.setWindowAnimations(R.style.DialogAnimation)
							adminDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
							adminDialog.setCancelable(false)
							adminDialog.setCanceledOnTouchOutside(false)
							adminDialog.show()
						}
					} else {
						// From Android M on, swipe lock also needs the overlay permission
						if (Settings.canDrawOverlays(mContext)) {
							if (deviceManager.isAdminActive(mComponentName)) {
								val pref = PreferenceUtils()
								pref.setSwipeLock(isChecked, mContext)
								sendBroadcast(Intent("com.ACTION_SWIPE_LOCK"))
							} else {
								val callback = object : RequestListener {
									override fun onGrantClicked() {
										val intent = Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN)
										intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, mComponentName)
										startActivityForResult(intent, RESULT_ENABLE_DEVICE_ADMIN_SWIPE_LOCK)
									}

									override fun onCancelClicked() {
										toggleSwipeLock.isChecked = false
									}
								}
								val adminDialog = DeviceAdminRequestDialog(mContext, callback)
								adminDialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
								adminDialog.window!!.setWindowAnimations(R.style.DialogAnimation)
								adminDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
								adminDialog.setCancelable(false)
								adminDialog.setCanceledOnTouchOutside(false)
								adminDialog.show()
							}
						} else {
							// Both buttons uncheck the toggle, storing swipe lock as off. "Grant"
							// opens the overlay permission screen with plain startActivity, so no
							// result comes back and the user has to switch swipe lock on again
							// afterwards.
							val callback = object : RequestListener {
								override fun onGrantClicked() {
									toggleSwipeLock.isChecked = false

									// The package: URI points the overlay settings screen at this
									// app's own entry.
									val intent = Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
											Uri.parse("package:$packageName"))
									startActivity(intent)
								}

								override fun onCancelClicked() {
									toggleSwipeLock.isChecked = false
								}

							}
							val dialog = OverlayRequestDialog(mContext, callback)
							dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
							dialog.window!!.setWindowAnimations(R.style.DialogAnimation)
							dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
							dialog.setCancelable(false)
							dialog.setCanceledOnTouchOutside(false)
							dialog.show()
						}
					}
				}
			}
		}
	}

	/**
	 * Most cards only flip their toggle, so the real logic stays in onCheckedChanged; the rest
	 * open dialogs or other screens.
	 */
	@SuppressLint("SetTextI18n")
	override fun onClick(v: View?) {
		when (v!!.id) {
			R.id.cv_double_tap -> {
				toggleDoubleTap.isChecked = !toggleDoubleTap.isChecked
			}

			// Flipping long tap also flips double tap through the pairing in onCheckedChanged.
			R.id.cv_long_tap -> {
				toggleLongTap.isChecked = !toggleLongTap.isChecked
			}

			R.id.cv_sensor_unlock -> {
				// The sensor toggles are disabled when there is no sensor, so the card explains
				// with a toast instead of flipping a dead control.
				if (proximitySensor == null) {
					Toast.makeText(mContext, getString(R.string.this_device_not_support_sensor), Toast.LENGTH_SHORT).show()
				} else {
					toggleSensorUnlock.isChecked = !toggleSensorUnlock.isChecked
				}
			}

			// Only acts while the admin is active. Unchecking the three admin-dependent toggles
			// re-enters onCheckedChanged for each one that was checked, which stores it as off;
			// the notification lock also sends its disable broadcast.
			R.id.cv_remove_device_admin -> {
				if (deviceManager.isAdminActive(mComponentName)) {
					deviceManager.removeActiveAdmin(mComponentName)
					cvRemoveDeviceAdmin.visibility = View.GONE
					Toast.makeText(mContext, getString(R.string.device_admin_was_remove), Toast.LENGTH_SHORT).show()

					toggleNotificationLock.isChecked = false
					toggleSensorLock.isChecked = false
					toggleSwipeLock.isChecked = false
				}
			}

			R.id.cv_notification_lock -> {
				toggleNotificationLock.isChecked = !toggleNotificationLock.isChecked
			}

			R.id.cv_swipe_lock -> {
				toggleSwipeLock.isChecked = !toggleSwipeLock.isChecked
			}

			R.id.cv_sensor_lock -> {
				if (proximitySensor == null) {
					Toast.makeText(mContext, getString(R.string.this_device_not_support_sensor), Toast.LENGTH_SHORT).show()
				} else {
					toggleSensorLock.isChecked = !toggleSensorLock.isChecked
				}
			}

			R.id.cv_show_weather -> {
				toggleShowWeather.isChecked = !toggleShowWeather.isChecked
			}

			R.id.cv_show_battery -> {
				toggleShowBattery.isChecked = !toggleShowBattery.isChecked
			}
			R.id.cv_show_noti_icon -> {
				toggleShowNotiIcon.isChecked = !toggleShowNotiIcon.isChecked
			}

			// OK stores the chosen duration and redraws the label; cancel changes nothing. The
			// lock variant below passes false instead of true to VibrateDialog.
			R.id.cv_vibrate_unlock -> {
				val callback = object : VibrateListener {
					override fun onOkClicked(vibrateDuration: Long) {
						val pref = PreferenceUtils()
						pref.setUnlockVibrateDuration(vibrateDuration, mContext)
						setupVibrateUnlock()
					}

					override fun onCancelClicked() {

					}

				}
				val dialog = VibrateDialog(mContext, true, callback)
				dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
				dialog.window!!.setWindowAnimations(R.style.DialogAnimation)
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
				dialog.show()
			}
			// OK stores the chosen raw sound id for gestures and redraws through setupSoundUnlock,
			// which relies on the id being one of R.raw.lock_1 to lock_5 to show a numbered label.
			R.id.cv_sound_unlock -> {
				val callback = object : SoundListener {
					override fun onOkClicked(soundId: Int) {
						val pref = PreferenceUtils()
						pref.setUnlockSound(soundId, mContext)
						setupSoundUnlock()
					}

					override fun onCancelClicked() {

					}
				}
				val dialog = SoundDialog(mContext, true, callback)
				dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
				dialog.window!!.setWindowAnimations(R.style.DialogAnimation)
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
				dialog.show()
			}

			// Same as the gesture sound card, but SoundDialog gets false and the id is stored as
			// the lock sound.
			R.id.cv_sound_lock -> {
				val callback = object : SoundListener {
					override fun onOkClicked(soundId: Int) {
						val pref = PreferenceUtils()
						pref.setLockSound(soundId, mContext)
						setupSoundLock()
					}

					override fun onCancelClicked() {

					}
				}
				val dialog = SoundDialog(mContext, false, callback)
				dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
				dialog.window!!.setWindowAnimations(R.style.DialogAnimation)
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
				dialog.show()
			}

			R.id.cv_vibrate_lock -> {
				val callback = object : VibrateListener {
					override fun onOkClicked(vibrateDuration: Long) {
						val pref = PreferenceUtils()
						pref.setLockVibrateDuration(vibrateDuration, mContext)
						setupVibrateLock()
					}

					override fun onCancelClicked() {

					}
				}
				val dialog = VibrateDialog(mContext, false, callback)
				dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
				dialog.window!!.setWindowAnimations(R.style.DialogAnimation)
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
				dialog.show()
			}

			// The label is redrawn from the value read back from preferences, not from mFontName,
			// so it shows what was actually stored.
			R.id.cv_clock_type -> {
				val callback = object : ClockSelectListener {
					override fun onOkClicked(mFontName: String) {
						val pref = PreferenceUtils()
						pref.setClockFont(mFontName, mContext)
						tvClockType.applyCustomFont(mContext, PreferenceUtils().getClockFont(mContext))
					}
				}
				val dialog = ClockSelectDialog(mContext, callback)
				dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
				dialog.window!!.setWindowAnimations(R.style.DialogAnimation)
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
				dialog.show()
			}

			R.id.cv_policy -> {
				// Opens the policy screen with a right-to-left slide; the two animation resources
				// are the enter and exit halves.
				val animation = ActivityOptions.makeCustomAnimation(mContext, R.anim.anim_enter_rtl, R.anim.anim_exit_rtl).toBundle()
				startActivity(Intent(mContext, PolicyActivity::class.java), animation)
			}

			R.id.cv_rate -> {
				val utils = Utils()
				utils.rateApp(mContext)
			}
		}
	}

	/**
	 * resultCode is ignored. Each admin branch checks isAdminActive directly, so success depends
	 * on the real admin state rather than on how the system screen was closed.
	 */
	override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
		if (requestCode == RESULT_ENABLE_DEVICE_ADMIN_NOTI_LOCK) {
			if (deviceManager.isAdminActive(mComponentName)) {
				val pref = PreferenceUtils()
				pref.setNotificationLock(true, mContext)
				mContext.sendBroadcast(Intent("com.ACTION_ENABLE_NOTIFICATION_LOCK"))

				// The remove-admin card is shown once admin becomes active through any of the
				// three features.
				cvRemoveDeviceAdmin.visibility = View.VISIBLE
			} else {
				// Unchecking re-enters onCheckedChanged with false, which stores the lock as off
				// before the toast appears.
				toggleNotificationLock.isChecked = false
				Toast.makeText(mContext, getString(R.string.device_admin_not_granted), Toast.LENGTH_SHORT).show()
			}
		} else if (requestCode == RESULT_ENABLE_DEVICE_ADMIN_SENSOR_LOCK) {
			if (deviceManager.isAdminActive(mComponentName)) {
				val pref = PreferenceUtils()
				pref.setSensorLock(true, mContext)

				cvRemoveDeviceAdmin.visibility = View.VISIBLE
			} else {
				toggleSensorLock.isChecked = false
				Toast.makeText(mContext, getString(R.string.device_admin_not_granted), Toast.LENGTH_SHORT).show()
			}
		} else if (requestCode == RESULT_ENABLE_DEVICE_ADMIN_SWIPE_LOCK) {
			if (deviceManager.isAdminActive(mComponentName)) {
				val pref = PreferenceUtils()
				pref.setSwipeLock(true, mContext)
				sendBroadcast(Intent("com.ACTION_SWIPE_LOCK"))

				cvRemoveDeviceAdmin.visibility = View.VISIBLE
			} else {
				toggleSwipeLock.isChecked = false
				Toast.makeText(mContext, getString(R.string.device_admin_not_granted), Toast.LENGTH_SHORT).show()
			}
		} else if (requestCode == RESULT_NOTIFICATION_LISTENER) {
			val utils = Utils()
			if (utils.isNLServiceRunning(mContext)) {
				toggleShowNotiIcon.isChecked = true
				val pref = PreferenceUtils()
				pref.setShowNotification(true, mContext)
			} else {
				toggleShowNotiIcon.isChecked = false
				val pref = PreferenceUtils()
				pref.setShowNotification(false, mContext)
			}
		} else if (requestCode == RESULT_INFORMATION) {
			val utils = Utils()
			if (utils.checkPermissions(PERMISSIONS, mContext) != PackageManager.PERMISSION_GRANTED) {
				Toast.makeText(mContext, getString(R.string.please_grant_permission), Toast.LENGTH_SHORT).show()

				if (!checkShouldShowRequestPermissionRationale()) {
					val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
					val uri = Uri.fromParts("package", mContext.packageName, null)
					intent.data = uri
					startActivityForResult(intent, RESULT_INFORMATION)
				} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					requestPermissions(PERMISSIONS, PERMISSION_REQUEST_CODE)
				}
			} else {
				// Once all permissions are granted, the SDK is told and the same one-time policy
				// dialog as in onCreate is offered.
				ZAndroidSDK.onPermissionGranted(this)
				val preferenceUtils = PreferenceUtils()
				if (!preferenceUtils.showDialogPolicy(mContext)) {
					val callback = object : DeviceAdminPolicyListener {
						override fun onCancelClicked() {
							finish()
						}

						override fun onKnowClicked() {
							val pref = PreferenceUtils()
							pref.setShowDialogPolicy(mContext, true)
						}
					}
					val dialog = DeviceAdminPolicyDialog(mContext, callback)
					dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
					dialog.window!!.setWindowAnimations(R.style.DialogAnimation)
					dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
					dialog.window!!.setLayout(WindowManager.LayoutParams.WRAP_CONTENT,
							WindowManager.LayoutParams.WRAP_CONTENT)
					dialog.setCancelable(false)
					dialog.setCanceledOnTouchOutside(false)
					dialog.show()
				}
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data)
		}
	}

	/**
	 * grantResults is not read; the whole set is re-checked through Utils, so a partial grant
	 * counts as a denial.
	 */
	override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
		if (requestCode == PERMISSION_REQUEST_CODE) {
			val utils = Utils()
			if (utils.checkPermissions(PERMISSIONS, mContext) != PackageManager.PERMISSION_GRANTED) {
				Toast.makeText(mContext, getString(R.string.please_grant_permission), Toast.LENGTH_SHORT).show()

				// For example, with location granted but storage denied and no rationale
				// available, the check returns false, so the system prompt can no longer appear
				// and the user is sent to app details under code 15.
				if (!checkShouldShowRequestPermissionRationale()) {
					val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
					val uri = Uri.fromParts("package", mContext.packageName, null)
					intent.data = uri
					startActivityForResult(intent, RESULT_INFORMATION)
				} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					requestPermissions(PERMISSIONS, PERMISSION_REQUEST_CODE)
				}
			} else {
				ZAndroidSDK.onPermissionGranted(this)
				val preferenceUtils = PreferenceUtils()
				if (!preferenceUtils.showDialogPolicy(mContext)) {
					val callback = object : DeviceAdminPolicyListener {
						override fun onCancelClicked() {
							finish()
						}

						override fun onKnowClicked() {
							val pref = PreferenceUtils()
							pref.setShowDialogPolicy(mContext, true)
						}
					}
					val dialog = DeviceAdminPolicyDialog(mContext, callback)
					dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
					dialog.window!!.setWindowAnimations(R.style.DialogAnimation)
					dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
					dialog.window!!.setLayout(WindowManager.LayoutParams.WRAP_CONTENT,
							WindowManager.LayoutParams.WRAP_CONTENT)
					dialog.setCancelable(false)
					dialog.setCanceledOnTouchOutside(false)
					dialog.show()
				}
			}
		} else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults)
		}
	}

	/**
	 * Returns false at the first permission that is denied and for which the system will not show
	 * a rationale. It returns true when every permission is granted or every denied one can still
	 * be asked for. checkSelfPermission and shouldShowRequestPermissionRationale are API 23
	 * activity methods, hence the target annotation.
	 */
	@TargetApi(Build.VERSION_CODES.M)
	private fun checkShouldShowRequestPermissionRationale(): Boolean {
		for (permission in PERMISSIONS) {
			if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED && !shouldShowRequestPermissionRationale(permission)) {
				return false
			}
		}
		return true
	}

}
