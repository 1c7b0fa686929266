/*
 * Stores the app's settings and the cached weather in the default SharedPreferences. The class
 * holds only key names and no other state, so callers such as VibrateDialog create a new instance
 * for each call. Each setter opens its own editor and calls apply, which updates the in-memory
 * value at once and writes to disk in the background. Each getter supplies its own default when
 * the key has never been written, so a fresh install reads those defaults rather than failing.
 */
package com.zaldetia.screenon.always.on.utils

import android.content.Context
import android.preference.PreferenceManager

import com.zaldetia.screenon.always.on.R
import com.zaldetia.screenon.always.on.`object`.WeatherModel

class PreferenceUtils {
    /**
     * These strings are the keys on disk. Renaming one leaves any value already saved under the
     * old key unread, and the getter then falls back to its default.
     */
    private val serviceState = "serviceState"
    private val showDialogPolicy = "showDialogPolicy"
    private val hasDoubleTap = "hasDoubleTap"
    private val hasSensorUnlock = "hasSensorUnlock"
    private val gestureSound = "gestureSound"
    private val gestureVibrateDuration = "gestureVibrateDuration"
    private val lockSound = "lockSound"
    private val lockVibrateDuration = "lockVibrateDuration"
    private val clockFont = "clockFont"
    private val notificationLock = "notificationLock"
    private val swipeLock = "swipeLock"
    private val sensorLock = "sensorLock"
    private val showNotification = "showNotification"
    private val showBattery = "showBattery"
    private val showWeather = "showWeather"

    /**
     * The weather keys are kept apart from the setting keys and are used only by setWeather and
     * getWeather.
     */
    private val WEATHER_ICON = "WEATHER_ICON"
    private val WEATHER_LOCATION = "WEATHER_LOCATION"
    private val WEATHER_STATUS = "WEATHER_STATUS"
    private val WEATHER_TEMPERATURE = "WEATHER_TEMPERATURE"
    private val WEATHER_LAST_UPDATE = "WEATHER_LAST_UPDATE"

    fun serviceEnabled(mContext: Context) =
        PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean(serviceState, false)

    fun setServiceState(mContext: Context, value: Boolean) {
        PreferenceManager.getDefaultSharedPreferences(mContext).edit().putBoolean(serviceState, value)
            .apply()
    }

    fun showDialogPolicy(mContext: Context) =
        PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean(showDialogPolicy, false)

    fun setShowDialogPolicy(mContext: Context, value: Boolean) {
        PreferenceManager.getDefaultSharedPreferences(mContext).edit()
            .putBoolean(showDialogPolicy, value).apply()
    }


    /**
     * Double tap is the only boolean here that defaults to true. Every other boolean flag reads as
     * false until it is set.
     */
    fun hasDoubleTap(mContext: Context) =
        PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean(hasDoubleTap, true)

    fun setHasDoubleTap(mContext: Context, value: Boolean){
        PreferenceManager.getDefaultSharedPreferences(mContext).edit().putBoolean(hasDoubleTap, value)
            .apply()
    }


    fun hasSensorUnlock(mContext: Context): Boolean {
        return PreferenceManager.getDefaultSharedPreferences(mContext)
            .getBoolean(hasSensorUnlock, false)
    }

    fun setHasSensorUnlock(mContext: Context, value: Boolean) {
        PreferenceManager.getDefaultSharedPreferences(mContext).edit()
            .putBoolean(hasSensorUnlock, value).apply()
    }

    /**
     * This writes the gestureSound key, so it pairs with getGestureSound even though its name says
     * unlock.
     */
    fun setUnlockSound(value: Int, mContext: Context) {
        PreferenceManager.getDefaultSharedPreferences(mContext).edit().putInt(gestureSound, value)
            .apply()
    }

    fun getGestureSound(mContext: Context) =
        PreferenceManager.getDefaultSharedPreferences(mContext).getInt(gestureSound, 0)

    /**
     * This writes the gestureVibrateDuration key and pairs with getGestureVibrateDuration.
     * VibrateDialog reads through that getter when isGesture is true.
     */
    fun setUnlockVibrateDuration(value: Long, mContext: Context) {
        PreferenceManager.getDefaultSharedPreferences(mContext).edit()
            .putLong(gestureVibrateDuration, value).apply()
    }

    /**
     * The default of 50 ms matches one seek bar step in VibrateDialog, so an unset value shows as
     * step 1.
     */
    fun getGestureVibrateDuration(mContext: Context) =
        PreferenceManager.getDefaultSharedPreferences(mContext).getLong(gestureVibrateDuration, 50)

    fun setLockSound(value: Int, mContext: Context) {
        PreferenceManager.getDefaultSharedPreferences(mContext).edit().putInt(lockSound, value)
            .apply()
    }

    /**
     * The default is a raw resource id, so this value is meant to be read as a resource reference.
     * The gesture sound instead defaults to 0.
     */
    fun getLockSound(mContext: Context) =
        PreferenceManager.getDefaultSharedPreferences(mContext).getInt(lockSound, R.raw.lock_1)

    fun setLockVibrateDuration(value: Long, mContext: Context) {
        PreferenceManager.getDefaultSharedPreferences(mContext).edit()
            .putLong(lockVibrateDuration, value).apply()
    }

    fun getLockVibrateDuration(mContext: Context) =
        PreferenceManager.getDefaultSharedPreferences(mContext).getLong(lockVibrateDuration, 50)

    fun setClockFont(value: String, mContext: Context) {
        PreferenceManager.getDefaultSharedPreferences(mContext).edit()
            .putString(clockFont, value).apply()
    }

    /**
     * When nothing is saved, this returns the name of a font file.
     */
    fun getClockFont(mContext: Context): String =
        PreferenceManager.getDefaultSharedPreferences(mContext)
            .getString(clockFont, "FontClock7.ttf")

    fun setNotificationLock(value: Boolean, mContext: Context) {
        PreferenceManager.getDefaultSharedPreferences(mContext).edit()
            .putBoolean(notificationLock, value).apply()
    }

    fun hasNotificationLock(mContext: Context) =
        PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean(notificationLock, false)

    fun setSwipeLock(value: Boolean, mContext: Context) {
        PreferenceManager.getDefaultSharedPreferences(mContext).edit().putBoolean(swipeLock, value)
            .apply()
    }

    fun hasSwipeLock(mContext: Context) =
        PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean(swipeLock, false)

    fun setSensorLock(value: Boolean, mContext: Context) {
        PreferenceManager.getDefaultSharedPreferences(mContext).edit().putBoolean(sensorLock, value)
            .apply()
    }

    fun hasSensorLock(mContext: Context) =
        PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean(sensorLock, false)

    fun setShowNotification(value: Boolean, mContext: Context) {
        PreferenceManager.getDefaultSharedPreferences(mContext).edit()
            .putBoolean(showNotification, value).apply()
    }

    fun hasShowNotification(mContext: Context) =
        PreferenceManager.getDefaultSharedPreferences(mContext)
            .getBoolean(showNotification, false)


    fun setShowBattery(value: Boolean, mContext: Context) {
        PreferenceManager.getDefaultSharedPreferences(mContext).edit()
            .putBoolean(showBattery, value).apply()
    }

    fun hasShowBattery(mContext: Context) =
        PreferenceManager.getDefaultSharedPreferences(mContext)
            .getBoolean(showBattery, false)

    fun setShowWeather(value: Boolean, mContext: Context) {
        PreferenceManager.getDefaultSharedPreferences(mContext).edit()
            .putBoolean(showWeather, value).apply()
    }

    fun hasShowWeather(mContext: Context) =
        PreferenceManager.getDefaultSharedPreferences(mContext)
            .getBoolean(showWeather, false)


    /**
     * Each field is written through its own editor and apply call, so the five values are
     * committed one at a time rather than in a single edit.
     */
    fun setWeather(
        mContext: Context,
        weather: WeatherModel
    ) {

        PreferenceManager.getDefaultSharedPreferences(mContext)
            .edit().putString(WEATHER_ICON, weather.icon).apply()
        PreferenceManager.getDefaultSharedPreferences(mContext)
            .edit().putString(WEATHER_LOCATION, weather.location).apply()
        PreferenceManager.getDefaultSharedPreferences(mContext)
            .edit().putString(WEATHER_STATUS, weather.status).apply()
        PreferenceManager.getDefaultSharedPreferences(mContext)
            .edit().putString(WEATHER_TEMPERATURE, weather.temperature).apply()
        PreferenceManager.getDefaultSharedPreferences(mContext)
            .edit().putString(WEATHER_LAST_UPDATE, weather.lastUpdate).apply()
    }


   /**
    * Builds a new WeatherModel on each call. Every field missing from storage gets a placeholder,
    * with dashes for text and "weather_na" for the icon, so a screen can show it before any
    * weather has been saved.
    */
   fun getWeather(mContext: Context) : WeatherModel {
        var weatherModel = WeatherModel()
        weatherModel.icon = PreferenceManager.getDefaultSharedPreferences(mContext)
            .getString(WEATHER_ICON,"weather_na")
        weatherModel.location = PreferenceManager.getDefaultSharedPreferences(mContext)
            .getString(WEATHER_LOCATION,"----")
        weatherModel.status = PreferenceManager.getDefaultSharedPreferences(mContext)
            .getString(WEATHER_STATUS,"----")
        weatherModel.temperature = PreferenceManager.getDefaultSharedPreferences(mContext)
            .getString(WEATHER_TEMPERATURE,"--")
        weatherModel.lastUpdate = PreferenceManager.getDefaultSharedPreferences(mContext)
            .getString(WEATHER_LAST_UPDATE,"")

        return weatherModel
    }
}
