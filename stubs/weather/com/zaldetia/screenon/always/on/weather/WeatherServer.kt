// Stand-in for the weather service that the lock screen asks for the current weather
// (/data/2.5/weather?appid=…&lat=…&lon=…&units=metric): a JDK HttpServer on this machine that
// works its answer out of the coordinates it is given. It answers the fields LockActivity reads
// (dt, name, weather[0].main, weather[0].icon, main.temp), and 400 without valid coordinates.
package com.zaldetia.screenon.always.on.weather

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.Locale
import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.roundToLong

class WeatherServer(port: Int) {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)

    init {
        server.createContext("/data/2.5/weather") { exchange ->
            val query = (exchange.requestURI.rawQuery ?: "").split("&").mapNotNull {
                val pair = it.split("=", limit = 2)
                if (pair.size == 2) pair[0] to URLDecoder.decode(pair[1], "UTF-8") else null
            }.toMap()
            val lat = query["lat"]?.toDoubleOrNull()
            val lon = query["lon"]?.toDoubleOrNull()
            val (status, body) =
                if (lat == null || lon == null || abs(lat) > 90 || abs(lon) > 180)
                    400 to """{"cod":"400","message":"wrong latitude or longitude"}"""
                else 200 to weather(lat, lon, System.currentTimeMillis() / 1000)
            val bytes = body.toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
    }

    fun stop() = server.stop(0)
}

private val conditions = listOf("Clear" to "01", "Clouds" to "02", "Clouds" to "03", "Clouds" to "04",
        "Drizzle" to "09", "Rain" to "10", "Thunderstorm" to "11", "Mist" to "50")

/**
 * Warmer towards the equator, snow at or below 0 °C, a condition per degree square, and the day
 * or night icon by the local solar hour at that longitude.
 */
fun weather(lat: Double, lon: Double, now: Long): String {
    val temp = ((30 - 0.6 * abs(lat)) * 10).roundToLong() / 10.0
    val (main, code) =
        if (temp <= 0) "Snow" to "13"
        else conditions[Math.floorMod(floor(lat).toInt() * 31 + floor(lon).toInt(), conditions.size)]
    val hour = Math.floorMod(now / 3600 + (lon / 15).roundToLong(), 24L)
    val icon = code + if (hour in 6..17) "d" else "n"
    val name = String.format(Locale.ROOT, "%.2f,%.2f", lat, lon)
    return """{"dt":$now,"name":"$name","weather":[{"main":"$main","icon":"$icon"}],"main":{"temp":$temp}}"""
}

/** Runs the stand-in by itself: the port is the first argument, 18089 when none is given. */
fun main(args: Array<String>) {
    val port = args.firstOrNull()?.toInt() ?: 18089
    WeatherServer(port)
    println("weather stand-in on 127.0.0.1:$port")
}
