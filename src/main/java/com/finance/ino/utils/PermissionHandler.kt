/*
 * Requests runtime permissions and reports the outcome through OnPermissionResponse. When the
 * permissions are already held, it answers at once and registers nothing. Otherwise it registers a
 * one-shot receiver before showing the system request, and the receiver matches the answer by
 * REQUEST_CODE.
 */
package com.finance.ino.utils

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

/**
 * Asks for runtime permissions. When all are already granted the listener hears so at once;
 * otherwise the system dialog is shown and the answer comes back through the
 * "PERMISSION_RECEIVER" broadcast that BaseActivity.onRequestPermissionsResult sends.
 */
class PermissionHandler {

    fun checkPermission(activity: Activity, permissions: Array<String>, listener: OnPermissionResponse) {
        // An empty permissions array passes all and is reported as granted.
        if (permissions.all { ContextCompat.checkSelfPermission(activity, it) == PackageManager.PERMISSION_GRANTED }) {
            listener.onPermissionGranted()
            return
        }
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // Broadcasts for another request code are ignored, and the receiver stays
                // registered for the matching one.
                if (intent.getIntExtra("requestCode", 0) != REQUEST_CODE) {
                    return
                }
                // Unregistering on the first matching answer makes each receiver handle one answer
                // only.
                activity.unregisterReceiver(this)
                val grantResults = intent.getIntArrayExtra("grantResults") ?: IntArray(0)
                // An empty result array, as from an interrupted request, counts as denied.
                if (grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }) {
                    listener.onPermissionGranted()
                } else {
                    listener.onPermissionDenied()
                }
            }
        }
        val filter = IntentFilter("PERMISSION_RECEIVER")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // From Android 13 the receiver is marked not exported, so broadcasts from other apps
            // do not reach it.
            activity.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            activity.registerReceiver(receiver, filter)
        }
        // The request comes after registration, so the answer cannot arrive before the receiver
        // exists.
        ActivityCompat.requestPermissions(activity, permissions, REQUEST_CODE)
    }

    interface OnPermissionResponse {
        fun onPermissionGranted()
        fun onPermissionDenied()
    }

    companion object {
        /**
         * Every request uses this one code, and the receiver filters on it.
         */
        private const val REQUEST_CODE = 1001
    }
}
