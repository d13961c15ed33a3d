package util

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import cz.dorvezo.libsoftphone.permission.PermissionResult

/**
 * Asks for RECORD_AUDIO, which the controller found missing, from the resumed activity. A request
 * made while no activity is resumed waits for the next one; the answer reaches every waiting
 * callback.
 */
object PermissionHelper {
    private var activity: Activity? = null
    private val pending = ArrayList<(PermissionResult) -> Unit>()

    fun request(callback: (PermissionResult) -> Unit) {
        pending += callback
        activity?.let { ask(it) }
    }

    fun onResumed(activity: Activity) {
        this.activity = activity
        if (pending.isNotEmpty()) ask(activity)
    }

    fun onPaused(activity: Activity) {
        if (this.activity === activity) this.activity = null
    }

    fun onResult(grantResults: IntArray) {
        val result = PermissionResult(grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED)
        val callbacks = pending.toList()
        pending.clear()
        callbacks.forEach { it(result) }
    }

    private fun ask(activity: Activity) =
        ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.RECORD_AUDIO), 1)
}
