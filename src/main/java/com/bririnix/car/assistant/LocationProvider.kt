/*
 * Tracks the best recent device location from the GPS, network and passive providers and formats
 * it as a line of text, adding a place name when reverse geocoding works. startUpdates() needs
 * fine or coarse permission; it registers one listener on each enabled provider on the main looper
 * and seeds lastLocation from cached fixes. stopUpdates() removes that listener from all
 * providers. lastLocation is volatile so getLocationContext() sees the latest fix from any thread.
 */
package com.bririnix.car.assistant

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Geocoder
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import android.util.Log
import androidx.core.content.ContextCompat
import java.util.Locale

class LocationProvider(private val context: Context) {

    private val tag             = "LocationProvider"
    private val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    @Volatile private var lastLocation: Location? = null
    /**
     * Used both as the requested update interval and as the age gap that lets a less accurate fix
     * replace the kept one.
     */
    private val updateIntervalMs = 10_000L

    /** A fix replaces the kept one when it is no less accurate or at least one update interval newer. */
    private val listener = LocationListener { loc ->
        if (lastLocation == null || loc.accuracy <= lastLocation!!.accuracy || loc.time - lastLocation!!.time >= updateIntervalMs) {
            // Example: with a kept 20 m fix, a 50 m fix four seconds newer is ignored, but one
            // twelve seconds newer replaces it.
            lastLocation = loc
            Log.d(tag, "Location updated: ${loc.latitude}, ${loc.longitude} acc=${loc.accuracy}m via ${loc.provider}")
        }
    }

    fun startUpdates() {
        if (!hasPermission()) {
            Log.i(tag, "Location permission not granted — skipping")
            return
        }

        for (provider in listOf(
            LocationManager.GPS_PROVIDER,
            LocationManager.NETWORK_PROVIDER,
            LocationManager.PASSIVE_PROVIDER
        )) {
            // Each provider has its own try, so one that throws does not stop the others from
            // registering.
            try {
                if (locationManager.isProviderEnabled(provider)) {
                    // A minimum distance of 0 means only the time interval limits updates, and
                    // callbacks arrive on the main looper.
                    locationManager.requestLocationUpdates(provider, updateIntervalMs, 0f, listener, Looper.getMainLooper())
                    // A cached fix must be strictly more accurate to win, so on a tie the fix from
                    // an earlier provider in the list is kept.
                    locationManager.getLastKnownLocation(provider)?.let { cached ->
                        if (lastLocation == null || cached.accuracy < lastLocation!!.accuracy || cached.time - lastLocation!!.time >= updateIntervalMs)
                            lastLocation = cached
                    }
                    Log.d(tag, "Listening on $provider")
                }
            } catch (e: Exception) {
                Log.w(tag, "Failed to start $provider updates", e)
            }
        }

        if (lastLocation == null) Log.i(tag, "No cached location yet — waiting for first GPS fix")
    }

    fun stopUpdates() {
        // removeUpdates detaches the single listener from every provider it was registered on.
        try { locationManager.removeUpdates(listener) } catch (_: Exception) {}
    }

    fun hasPermission(): Boolean =
        ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED ||
        ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED

    fun getLocationContext(): String? {
        val loc = lastLocation ?: return null
        val rawLat = loc.latitude; val rawLon = loc.longitude
        // Coordinates use absolute values with a hemisphere letter, e.g. -33.8688, 151.2093
        // becomes "33.8688°S, 151.2093°E".
        val coords = "${"%.4f".format(Math.abs(rawLat))}°${if (rawLat>=0) "N" else "S"}, " +
            "${"%.4f".format(Math.abs(rawLon))}°${if (rawLon>=0) "E" else "W"}"
        return try {
            // The geocoder lookup is synchronous; any exception falls back to a coordinates-only
            // line.
            val addresses = Geocoder(context, Locale.getDefault()).getFromLocation(rawLat, rawLon, 1)
            val place = if (!addresses.isNullOrEmpty())
                // The first two non-blank parts of locality, admin area and country are kept, e.g.
                // "Sydney, New South Wales".
                listOfNotNull(addresses[0].locality, addresses[0].adminArea, addresses[0].countryName)
                    .filter { it.isNotBlank() }.take(2).joinToString(", ")
            else null
            if (!place.isNullOrBlank()) "Current location: $coords (approx. $place)"
            else "Current location: $coords"
        } catch (_: Exception) { "Current location: $coords" }
    }
}
