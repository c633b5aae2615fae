package com.solvodex.nightlightmode.service

import android.content.ComponentName
import android.content.ServiceConnection
import android.os.IBinder

/**
 * Hands the killer the id of FilterService's notification, and clears FilterService's connection
 * when the killer goes away. A binder that is not the killer's (or none) is passed over.
 */
class NotificationKillerConnection(private val filterService: FilterService) : ServiceConnection {

    override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
        (binder as? NotificationKillerService.KillerBinder)?.service?.notificationId = filterService.getPid()
    }

    override fun onServiceDisconnected(name: ComponentName?) {
        filterService.setConnection(null)
    }
}
