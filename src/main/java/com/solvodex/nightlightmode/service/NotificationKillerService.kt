package com.solvodex.nightlightmode.service

import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.IBinder

/**
 * Bound by FilterService while its notification shows. When this service is destroyed, the
 * notification with the id it was handed is cancelled, so a hidden notification never stays behind.
 */
class NotificationKillerService : Service() {

    var notificationId = 0

    inner class KillerBinder : Binder() {
        val service: NotificationKillerService
            get() = this@NotificationKillerService
    }

    override fun onBind(intent: Intent?): IBinder {
        return KillerBinder()
    }

    override fun onDestroy() {
        val notificationManager = getSystemService(Service.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.cancel(notificationId)
        super.onDestroy()
    }
}
