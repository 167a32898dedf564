/*
 * Reports each position from Android location updates to the server for the id cid, along with a
 * fixed until value. It ignores status and provider changes.
 */
package com.norneren.chat.ui

import android.location.Location
import android.location.LocationListener
import android.os.Bundle
import com.norneren.chat.Session
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Sends each new position to the server for a live-location share; failures are ignored.
 */
internal class LiveLocationListener(
    private val scope: CoroutineScope,
    private val session: Session,
    private val cid: String,
    private val until: Long,
) : LocationListener {
    override fun onLocationChanged(loc: Location) {
        // Each fix starts its own coroutine on the IO dispatcher, so the callback thread is not
        // blocked and the sends are not ordered against each other.
        scope.launch(Dispatchers.IO) {
            // Any exception from the call is caught and dropped, so one failed send does not stop
            // later ones.
            runCatching { session.api.liveLocation(cid, loc.latitude, loc.longitude, until) }
        }
    }
    @Deprecated("Deprecated in Java")
    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
    override fun onProviderEnabled(provider: String) {}
    override fun onProviderDisabled(provider: String) {}
}
