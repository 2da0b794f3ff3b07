/*
 * Keeps a once-a-second check running on the main thread. The check logs every print job of the
 * app and stops the service once no job remains pending. Each start restarts the check, and
 * destruction cancels it.
 */
package com.finance.ino.utils

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.print.PrintManager
import android.util.Log

/**
 * Started before a print job is queued; logs the state of the app's print jobs once a second and
 * stops itself when none is still pending.
 */
class PrintJobMonitorService : Service() {

    private val handler = Handler(Looper.getMainLooper())
    private lateinit var printManager: PrintManager

    private val check: Runnable = object : Runnable {
        override fun run() {
            // A job still queued, created, started or blocked counts as pending.
            val pending = printManager.printJobs.filter { !it.isCompleted && !it.isFailed && !it.isCancelled }
            for (job in printManager.printJobs) {
                Log.d("PrintJobMonitorService", "${job.info.label}: ${job.info.state}")
            }
            // No jobs at all also stops the service.
            if (pending.isEmpty()) {
                stopSelf()
            } else {
                handler.postDelayed(this, 1000)
            }
        }
    }

    override fun onCreate() {
        super.onCreate()
        printManager = getSystemService(Context.PRINT_SERVICE) as PrintManager
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Removing before posting keeps a single check loop when the service is started again
        // while running.
        handler.removeCallbacks(check)
        handler.postDelayed(check, 1000)
        // If the process is killed, the system does not restart the service.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        // Prevents a posted check from running after the service is gone.
        handler.removeCallbacks(check)
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }
}
