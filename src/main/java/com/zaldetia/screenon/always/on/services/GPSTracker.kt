package com.zaldetia.screenon.always.on.services

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.location.LocationManager

/**
 * The last known location of the GPS provider, or of the network provider when GPS has none.
 * Throws when neither has a location, so no weather is asked for a place that is not known.
 */
@SuppressLint("MissingPermission")
class GPSTracker(mContext: Context) {
    private val location: Location

    init {
        val locationManager = mContext.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER)
                ?: locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
                ?: throw IllegalStateException("No known location")
    }

    fun getLatitude(): Double = location.latitude

    fun getLongitude(): Double = location.longitude
}
