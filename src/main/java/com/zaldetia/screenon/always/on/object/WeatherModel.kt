package com.zaldetia.screenon.always.on.`object`

/**
 * The last weather shown on the lock screen, as PreferenceUtils stores it.
 */
class WeatherModel(
    var icon: String? = null,
    var location: String? = null,
    var status: String? = null,
    var temperature: String? = null,
    var lastUpdate: String? = null
)
