/*
 * Keeps a full-screen colour and dim overlay drawn over other apps, plus an optional ongoing
 * notification that toggles it. State lives in shared preferences: "switch_on", "filter_color",
 * "filter_capacity", "dim", "always_show_notif" and "show_notification". Commands reach
 * onStartCommand, which writes "switch_on" and then sends local broadcasts. The inner receiver
 * turns those broadcasts into adding, updating or removing the overlay view. onCreate has to run
 * before anything else, because it fetches the WindowManager and registers that receiver.
 * bindKillerAndForeground binds a NotificationKillerConnection and goes foreground.
 * hideNotification undoes this and stops the service.
 */
package com.solvodex.nightlightmode.service

import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.provider.Settings
import android.support.v4.app.NotificationCompat
import android.support.v4.content.ContextCompat
import android.text.TextUtils
import android.util.Log
import android.util.TypedValue
import android.view.View
import android.view.WindowManager
import android.widget.RemoteViews

import com.common.utils.prefs.PrefsHelper
import com.solvodex.nightlightmode.R
import com.solvodex.nightlightmode.data.Events
import com.solvodex.nightlightmode.event.ColorEvent
import com.solvodex.nightlightmode.util.ColorTable
import com.solvodex.nightlightmode.util.OverlayPermissionChecker
import com.solvodex.nightlightmode.ui.view.FilterView
import com.solvodex.nightlightmode.ui.activity.MainActivity
import com.zjlib.blfhelper.NativeUtil

import org.greenrobot.eventbus.EventBus

import java.util.Locale

class FilterService : Service() {

    /**
     * Null means no overlay has been added. The receiver and removeFilterView both use that test
     * to choose between adding, updating and removing.
     */
    private var filterView: FilterView? = null
    private lateinit var windowManager: WindowManager

    /**
     * Built again on every add or update, never reused between calls.
     */
    private lateinit var layoutParams: WindowManager.LayoutParams

    /**
     * Registered in onCreate and unregistered in onDestroy. Broadcasts sent outside that window
     * are not seen.
     */
    private val receiver: FilterReceiver = FilterReceiver()

    companion object {
        // These are values of the "command" extra read in onStartCommand. Command 1 is also
        // handled there but has no constant, and 0 is what a missing extra becomes.
        const val COMMAND_STOP = 2
        const val COMMAND_START = 3
        const val COMMAND_NOTIFICATION = 4
    }

    /**
     * None of the three actions read intent extras. Everything comes from preferences, so a sender
     * has to write the prefs before broadcasting.
     */
    private inner class FilterReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            Log.e("onReceive", action)
            // Applies the saved colour prefs. An existing view is reused through updateViewLayout;
            // otherwise a new one is created and added. This branch does not check "switch_on"
            // itself.
            if (TextUtils.equals(action, "com.solvodex.nightlightmode.service.color")) {
                var exist = false
                if (filterView == null) {
                    filterView = FilterView(this@FilterService)
                    exist = false
                } else {
                    exist = true
                }
                val color = PrefsHelper.getPrefs(this@FilterService).getInt("filter_color", 0)
                val colorStrength = PrefsHelper.getPrefs(this@FilterService).getInt("filter_capacity", 0)
                val brightNess = PrefsHelper.getPrefs(this@FilterService).getInt("dim", 0)

                // getColors has to return at least three entries, because indices 0 to 2 are used
                // as red, green and blue.
                val colors = ColorTable.getColors(color)
                filterView!!.setFilterColor(calcColor(colorStrength, colors[0], colors[1], colors[2]))
                // The dim layer is black, and its alpha comes from "dim". For example, dim 50
                // gives alpha 127.
                filterView!!.setDimColor(calcColor(brightNess, 0, 0, 0))
                layoutParams = WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT, if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                    else
                        WindowManager.LayoutParams.TYPE_PHONE, NativeUtil.getFlag(), NativeUtil.getFormat()
                )
                // If adding or updating throws, the error is only logged. filterView stays set
                // either way.
                try {
                    if (exist) {
                        windowManager.updateViewLayout(filterView, layoutParams)
                    } else {
                        windowManager.addView(filterView, layoutParams)
                    }
                } catch (e: Exception) {
                    Log.e("updateFilter error: " ,  e.message)
                    e.printStackTrace()
                }
            } else if (TextUtils.equals(action, "com.solvodex.nightlightmode.service.switch_on")) {
                // This branch always removes the current view first. It adds a fresh one only when
                // the pref is on, so the same broadcast turns the filter off, or rebuilds it with
                // new layout params.
                val canUse = PrefsHelper.getPrefs(this@FilterService).getBoolean("switch_on", false)
                if (filterView != null) {
                    try {
                        windowManager.removeView(filterView)
                        // The reference is cleared only after removal succeeds. If removeView
                        // throws, filterView keeps pointing at the old view.
                        filterView = null
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                }
                if (canUse) {
                    val color = PrefsHelper.getPrefs(this@FilterService).getInt("filter_color", 0)
                    val colorStrength = PrefsHelper.getPrefs(this@FilterService).getInt("filter_capacity", 0)
                    val brightNess = PrefsHelper.getPrefs(this@FilterService).getInt("dim", 0)

                    filterView = FilterView(this@FilterService)
                    val colors = ColorTable.getColors(color)
                    filterView!!.setFilterColor(calcColor(colorStrength, colors[0], colors[1], colors[2]))
                    filterView!!.setDimColor(calcColor(brightNess, 0, 0, 0))
                    try {
                        layoutParams = WindowManager.LayoutParams(
                            WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT, if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                            else
                                WindowManager.LayoutParams.TYPE_PHONE, NativeUtil.getFlag(), NativeUtil.getFormat()
                        )
                        windowManager.addView(filterView, layoutParams)
                        Log.e("javaClass", "addfilter")
                    } catch (e: Exception) {
                        Log.e("javaClass", e.message)
                        e.printStackTrace()
                    }

                }
                Log.e("javaClass", "switch_on")
            } else if (TextUtils.equals(action, "com.solvodex.nightlightmode.service.switch_notify")) {
                // A missing pref counts as true, as in onCreate and onStartCommand.
                val alwaysShowNotif = PrefsHelper.getPrefs(this@FilterService).getBoolean("always_show_notif", true)
                Log.e("switch notify", alwaysShowNotif.toString())
                // True keeps or rebuilds the foreground notification. False leads to
                // hideNotification, which also stops the service.
                if (alwaysShowNotif) {
                    bindKillerAndForeground()
                } else {
                    hideNotification()
                }
            }
        }
    }

    /**
     * Score is a percentage that becomes the alpha. For example, 40 gives 255 * 40 / 100 = 102.0,
     * truncated to 102, and 100 gives 255.
     */
    private fun calcColor(score: Int, r: Int, g: Int, b: Int): Int {
        val level = 255f * score / 100f
        return Color.argb(level.toInt(), r, g, b)
    }

    /**
     * A null views argument leaves everything unchanged; otherwise the text is forced to 10 sp.
     */
    private fun setSmallText(views: RemoteViews?, id: Int) {
        if (views != null) {
            views.setTextViewTextSize(id, TypedValue.COMPLEX_UNIT_SP, 10f)
        }
    }

    /**
     * For example, a 12-character string gets 10 sp and an 11-character one gets 12 sp. A null
     * string leaves the size as it is.
     */
    private fun setAutoTextSize(views: RemoteViews, id: Int, str: String?) {
        if (str != null) {
            if (str.length > 11) {
                views.setTextViewTextSize(id, TypedValue.COMPLEX_UNIT_SP, 10f)
            } else {
                views.setTextViewTextSize(id, TypedValue.COMPLEX_UNIT_SP, 12f)
            }
        }
    }

    /**
     * Same removal as in the switch_on branch: the reference is kept if removeView throws.
     */
    private fun removeFilterView() {
        if (filterView != null) {
            try {
                windowManager.removeView(filterView)
                filterView = null
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
    }

    /**
     * The pref is written before stopSelf, so onDestroy sees the filter as off and does not start
     * the service again.
     */
    private fun turnOffAndStop() {
        PrefsHelper.getPrefs(this).edit().putBoolean("switch_on", false).apply()
        stopSelf()
    }

    /**
     * Used as the notification id in both startForeground and cancel, so the two always refer to
     * the same notification.
     */
    private val pid = android.os.Process.myPid()
    private var connection: NotificationKillerConnection? = null
    private var notification: Notification? = null

    /**
     * Unbinding first keeps repeated calls from stacking bindings. On the first call the
     * connection was never bound, so the exception that unbindService throws is caught.
     */
    private fun bindKillerAndForeground() {
        if (connection == null) {
            connection = NotificationKillerConnection(this)
        }
        try {
            unbindService(connection!!)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        try {
            bindService(Intent(this, NotificationKillerService::class.java), connection!!, Service.BIND_AUTO_CREATE)
        } catch (t: Throwable) {
            t.printStackTrace()
            // If binding fails, the method returns before building a notification, and the service
            // stays in the background.
            return
        }

        // The notification is built anew on each call, so it shows the current on/off state.
        notification = buildNotification()
        // The process id is used as the foreground notification id. Without a notification
        // ("show_notification" false, or building failed) the service stays in the background.
        if (notification != null) {
            startForeground(pid, notification)
        }
    }

    fun getPid(): Int {
        return pid
    }

    fun setConnection(connection: NotificationKillerConnection?) {
        this.connection = connection
    }

    fun getConnection(): NotificationKillerConnection? {
        return connection
    }

    /**
     * Cancels the notification with id pid, unbinds the connection, then stops the service.
     * onDestroy then restarts the service if "switch_on" is still true.
     */
    fun hideNotification() {
        Log.e("javaClass", "hideNotify")
        val notificationManager = getSystemService(Service.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.cancel(pid)
        if (connection != null) {
            unbindService(connection!!)
        }
        stopSelf()
        notification = null
    }

    @SuppressLint("WrongConstant")
    private fun createNotificationChannel() {
        // Channels exist only from Android O. On older versions the "normal" id passed to the
        // builder is ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                // Create the NotificationChannel
                val name = getString(R.string.app_name)
                val mNotificationManager = getSystemService(Service.NOTIFICATION_SERVICE) as NotificationManager
                val importance = NotificationManager.IMPORTANCE_LOW
                // The channel is created only once. After that, Android keeps the user's settings
                // for it, so a changed importance here has no effect on an existing channel.
                if (mNotificationManager.getNotificationChannel("normal") == null) {
                    val mChannel = android.app.NotificationChannel("normal", name, importance)
                    mChannel.enableVibration(false)
                    mNotificationManager.createNotificationChannel(mChannel)
                }

            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
    }

    @SuppressLint("WrongConstant")
    fun buildNotification(): Notification? {
        createNotificationChannel()
        // A missing "show_notification" pref counts as true. When it is false, nothing is built
        // and null is returned.
        if (PrefsHelper.getPrefs(this).getBoolean("show_notification", true)) {
            try {
                // notification builder on the "normal" channel
                val mBuilder = NotificationCompat.Builder(this, "normal")
                val pi = PendingIntent.getActivity(this, 10, Intent(), PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
                mBuilder.setContentIntent(pi)
                mBuilder.setSmallIcon(R.drawable.ic_nofitication)
                // Galaxy S8-family devices get a separate layout here, and a separate "off" colour
                // below.
                val layout = if (isGalaxyS8) R.layout.notification_locked_s8 else R.layout.notification_locked


                val views = RemoteViews(packageName, layout)
                var color = 0
                // The on and off icons and the title colour show "switch_on" as it is at build
                // time. That is why the notification is rebuilt after each toggle.
                if (PrefsHelper.getPrefs(this).getBoolean("switch_on", false)) {
                    views.setViewVisibility(R.id.iv_filter_off, View.GONE)
                    views.setViewVisibility(R.id.iv_filter_on, View.VISIBLE)
                    color = ContextCompat.getColor(this, R.color.notif_on)
                } else {
                    views.setViewVisibility(R.id.iv_filter_off, View.VISIBLE)
                    views.setViewVisibility(R.id.iv_filter_on, View.GONE)
                    color = if (isGalaxyS8) ContextCompat.getColor(this, R.color.notif_off_s8) else ContextCompat.getColor(this, R.color.notif_off)
                }
                views.setTextColor(R.id.tv_filter, color)
                views.setTextViewText(R.id.tv_filter, getString(R.string.app_name))

                // Tapping ly_filter sends COMMAND_NOTIFICATION back to this service's
                // onStartCommand. FLAG_UPDATE_CURRENT replaces the extras of any earlier
                // PendingIntent with request code 2.
                val intent = Intent(this, FilterService::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

                intent.putExtra("command", COMMAND_NOTIFICATION)
                val pendingIntent = PendingIntent.getService(this, 2, intent, PendingIntent.FLAG_UPDATE_CURRENT)
                views.setOnClickPendingIntent(R.id.ly_filter, pendingIntent)


                // Tapping ly_setting opens MainActivity with "tag_from" set to "from_notify".
                val settingIntent = Intent(this, MainActivity::class.java)
                settingIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                settingIntent.putExtra("tag_from", "from_notify")
                val settingPendingIntent = PendingIntent.getActivity(this, 0, settingIntent, PendingIntent.FLAG_UPDATE_CURRENT)
                views.setOnClickPendingIntent(R.id.ly_setting, settingPendingIntent)

                // The app name gets 10 sp if it is longer than 11 characters, otherwise 12 sp. On
                // Huawei it is then reset to 10 sp.
                setAutoTextSize(views, R.id.tv_filter, getString(R.string.app_name))
                val isHuawei = TextUtils.equals(Build.MANUFACTURER.uppercase(Locale.getDefault()), "HUAWEI")

                if (isHuawei) {
                    setSmallText(views, R.id.tv_filter)
                }

                // Ongoing notifications cannot be swiped away while the service is in the
                // foreground.
                mBuilder.setOngoing(true)
                mBuilder.setPriority(NotificationCompat.PRIORITY_MAX)
                mBuilder.setShowWhen(false)
                mBuilder.setContent(views)
                return mBuilder.build()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        return null
    }


    /**
     * Example: manufacturer "Samsung" with model "SM-G955F" lowercases to "samsung" and
     * "sm-g955f", so the result is true. Any non-Samsung device gives false.
     */
    val isGalaxyS8: Boolean
        get() {
            val manufacturer = Build.MANUFACTURER.lowercase(Locale.getDefault())
            val model = Build.MODEL.lowercase(Locale.getDefault())
            return TextUtils.equals(manufacturer, "samsung") && (model.contains("sm-g950") || model.contains("sm-g955") ||  model.contains("sm-n950") )
        }

    /**
     * Returns true only when the maker is not MEIZU, OverlayPermissionChecker.check fails, and the
     * broadcast plus the overlay settings screen for this package both start without throwing. In
     * every other case it returns false without doing anything.
     */
    fun openOverlaySettings(context: Context): Boolean {
        if (!TextUtils.equals("MEIZU", Build.MANUFACTURER.uppercase(Locale.getDefault())) && !OverlayPermissionChecker.check(context)) {
            try {
                var intent = Intent("com.popularapp.colorfilter.setting")
                intent.putExtra("command", 2)
                context.sendBroadcast(intent)
                intent = Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION)
                intent.data = Uri.parse("package:" + context.packageName)
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                context.startActivity(intent)
                return true
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
        return false
    }

    /**
     * The service is only ever started, never bound, so binding returns no binder.
     */
    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    /**
     * When the configuration changes, an active filter is rebuilt through the switch_on broadcast,
     * which removes the view and adds it again with new params.
     */
    override fun onConfigurationChanged(configuration: Configuration) {
        super.onConfigurationChanged(configuration)
        if (PrefsHelper.getPrefs(this).getBoolean("switch_on", false)) {
            sendBroadcast(Intent("com.solvodex.nightlightmode.service.switch_on"))
        }
    }


    /**
     * windowManager has to be assigned before the receiver is registered, because any broadcast
     * handled afterwards uses it.
     */
    override fun onCreate() {
        windowManager = getSystemService(Context.WINDOW_SERVICE) as WindowManager
        try {
            val intentFilter = IntentFilter()
            intentFilter.addAction("com.solvodex.nightlightmode.service.color")
            intentFilter.addAction("com.solvodex.nightlightmode.service.switch_on")
            intentFilter.addAction("com.solvodex.nightlightmode.service.switch_notify")
            registerReceiver(receiver, intentFilter)
            if (PrefsHelper.getPrefs(this).getBoolean("switch_on", false)) {
                // Sent, not handled inline, so the overlay is added by the receiver that was just
                // registered.
                sendBroadcast(Intent("com.solvodex.nightlightmode.service.color"))
            }
            if (PrefsHelper.getPrefs(this).getBoolean("always_show_notif", true)) {
                bindKillerAndForeground()
            }
        } catch (e: Exception) {
            Log.e("onCreate" , e.message)
            e.printStackTrace()
        }

    }

    /**
     * Removal of the view is posted to the main looper with a delay. The receiver is unregistered
     * right away, so no later broadcast can add the view back.
     */
    override fun onDestroy() {
        Log.e("onDestroy", "EXIT")
        Handler().postDelayed({
            removeFilterView()
        }, 38L)
        unregisterReceiver(receiver)
        try {
            // If hideNotification already unbound it, unbindService throws; that is caught.
            if (connection != null) {
                unbindService(connection!!)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // While the filter is on, destroying the service starts it again. Stopping it for good
        // needs "switch_on" set to false first, as turnOffAndStop does.
        if (PrefsHelper.getPrefs(this).getBoolean("switch_on", false)) {
            startService(Intent(applicationContext, javaClass))
        }
        super.onDestroy()
    }

    /**
     * A null intent, such as a sticky restart, does nothing. The result is always START_STICKY.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent != null) {
            val command = intent.getIntExtra("command", 0)
            Log.e("service", "onStartCommand " + command.toString())
            when (command) {
                // Re-applies the overlay only if the filter is already on.
                1 -> {
                    if (PrefsHelper.getPrefs(this).getBoolean("switch_on", false)) {
                        sendBroadcast(Intent("com.solvodex.nightlightmode.service.switch_on"))
                    }
                }
                // Turns the filter off and tells EventBus subscribers, but the service keeps
                // running.
                COMMAND_STOP -> {
                    Log.e("service", "FilterService COMMAND_STOP")
                    PrefsHelper.getPrefs(this).edit().putBoolean("switch_on", false).apply()
                    sendBroadcast(Intent("com.solvodex.nightlightmode.service.switch_on"))
                    EventBus.getDefault().post(ColorEvent(Events.EventType.SWITCH_ON, false))
                }
                COMMAND_START -> {
                    Log.e("service", "FilterService COMMAND_START")
                    PrefsHelper.getPrefs(this).edit().putBoolean("switch_on", true).apply()
                    sendBroadcast(Intent("com.solvodex.nightlightmode.service.switch_on"))
                    EventBus.getDefault().post(ColorEvent(Events.EventType.SWITCH_ON, true))
                }
                // Toggles the filter from the notification, based on the current "switch_on"
                // value.
                COMMAND_NOTIFICATION -> {
                    Log.e("service", "FilterService SWITCH COMMAND_NOTIFICATION")
                    if (!PrefsHelper.getPrefs(this).getBoolean("switch_on", false)) {
                        // Turn ON
                        if (openOverlaySettings(this)) {
                            // While permission is missing, the settings screen opens and nothing
                            // else changes. The user has to tap again after granting it.
                            return Service.START_STICKY
                        }
                        PrefsHelper.getPrefs(this).edit().putBoolean("switch_on", true).apply()
                        sendBroadcast(Intent("com.solvodex.nightlightmode.service.switch_on"))
                        EventBus.getDefault().post(ColorEvent(Events.EventType.SWITCH_ON, true))
                        bindKillerAndForeground()
                    } else {
                        // Turn OFF
                        PrefsHelper.getPrefs(this).edit().putBoolean("switch_on", false).apply()
                        EventBus.getDefault().post(ColorEvent(Events.EventType.SWITCH_ON, false))
                        // With a persistent notification, the view is removed directly, not by
                        // broadcast, and the notification is rebuilt to show the off state.
                        // Otherwise the service stops.
                        if (PrefsHelper.getPrefs(this).getBoolean("always_show_notif", true)) {
                            removeFilterView()
                            bindKillerAndForeground()
                        } else {
                            turnOffAndStop()
                        }
                    }
                }
                else -> {
                }
            }
        }
        return Service.START_STICKY
    }

    /**
     * Only logs. Whether the service survives task removal depends on START_STICKY and the
     * onDestroy restart.
     */
    override fun onTaskRemoved(rootIntent: Intent) {
        super.onTaskRemoved(rootIntent)

        Log.e("service", "onTaskRemoved")
    }



}
