/*
 * Starts FilterService each time the screen is created and restores the switch, three seek bars
 * and notification box from prefs before attaching their listeners. A seek bar move stores its
 * value and, while the filter is on, sends the colour broadcast. The switch sends a start or stop
 * command, and the box sends the notify broadcast. Between onStart and onStop the activity is
 * subscribed to EventBus, and SWITCH_ON events set the switch, which keeps it in step with the
 * service.
 */
package com.solvodex.nightlightmode.ui.activity

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.widget.CheckBox
import android.widget.SeekBar
import android.widget.Switch

import com.common.utils.prefs.PrefsHelper
import com.solvodex.nightlightmode.R
import com.solvodex.nightlightmode.data.Events
import com.solvodex.nightlightmode.event.ColorEvent
import com.solvodex.nightlightmode.service.FilterService
import com.solvodex.nightlightmode.util.ColorTable
import com.solvodex.nightlightmode.util.OverlayPermissionChecker

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * The launcher and settings screen. Like every sender to FilterService's receiver, it writes prefs
 * before it broadcasts.
 */
class MainActivity : Activity() {

    private lateinit var switchFilter: Switch

    /**
     * Shared by all three bars; the key is picked by view id, so any bar other than colour or
     * intensity is stored as "dim".
     */
    private val seekBarListener = object : SeekBar.OnSeekBarChangeListener {
        override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
            val key = when (seekBar.id) {
                R.id.sb_color -> "filter_color"
                R.id.sb_intensity -> "filter_capacity"
                else -> "dim"
            }
            PrefsHelper.getPrefs(this@MainActivity).edit().putInt(key, progress).apply()
            // With the filter off the new value is only saved, and no broadcast goes out.
            if (PrefsHelper.getPrefs(this@MainActivity).getBoolean("switch_on", false)) {
                sendBroadcast(Intent("com.solvodex.nightlightmode.service.color"))
            }
        }

        override fun onStartTrackingTouch(seekBar: SeekBar) {}

        override fun onStopTrackingTouch(seekBar: SeekBar) {}
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // Started on every create so the service and its receiver are running before any bar or
        // box sends a broadcast.
        startService(Intent(this, FilterService::class.java))
        val prefs = PrefsHelper.getPrefs(this)

        switchFilter = findViewById(R.id.sw_filter)
        // Set before the listener is attached, so restoring the state does not reach
        // onFilterSwitched.
        switchFilter.isChecked = prefs.getBoolean("switch_on", false)
        switchFilter.setOnCheckedChangeListener { _, isChecked -> onFilterSwitched(isChecked) }

        val colorBar = findViewById<SeekBar>(R.id.sb_color)
        // Keeps progress a valid ColorTable index: with five entries the bar runs from 0 to 4.
        colorBar.max = ColorTable.size - 1
        colorBar.progress = prefs.getInt("filter_color", 0)
        val intensityBar = findViewById<SeekBar>(R.id.sb_intensity)
        intensityBar.progress = prefs.getInt("filter_capacity", 0)
        val dimBar = findViewById<SeekBar>(R.id.sb_dim)
        dimBar.progress = prefs.getInt("dim", 0)
        // Attached after the progress values are set, since onProgressChanged also fires for
        // progress set in code.
        for (bar in arrayOf(colorBar, intensityBar, dimBar)) {
            bar.setOnSeekBarChangeListener(seekBarListener)
        }

        val notifyBox = findViewById<CheckBox>(R.id.cb_notify)
        // Defaults to true, so the notification shows until the user unchecks the box.
        notifyBox.isChecked = prefs.getBoolean("always_show_notif", true)
        notifyBox.setOnCheckedChangeListener { _, isChecked ->
            PrefsHelper.getPrefs(this).edit().putBoolean("always_show_notif", isChecked).apply()
            // The service's receiver gets the broadcast only while the service runs.
            startService(Intent(this, FilterService::class.java))
            sendBroadcast(Intent("com.solvodex.nightlightmode.service.switch_notify"))
        }
    }

    /**
     * Sends COMMAND_START or COMMAND_STOP unless the switch only follows the state already in
     * prefs. Turning on without the overlay permission opens its settings screen instead.
     */
    private fun onFilterSwitched(on: Boolean) {
        // When the switch is set in code, by the permission branch below or by onColorEvent, the
        // new state matches prefs, so this returns and sends no command. For example, the
        // permission branch sets false while "switch_on" is already false.
        if (on == PrefsHelper.getPrefs(this).getBoolean("switch_on", false)) {
            return
        }
        if (on && !OverlayPermissionChecker.check(this)) {
            switchFilter.isChecked = false
            val intent = Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION)
            intent.data = Uri.parse("package:$packageName")
            startActivity(intent)
            return
        }
        val intent = Intent(this, FilterService::class.java)
        // The activity never writes "switch_on" itself; the service stores it when it handles the
        // command.
        intent.putExtra("command", if (on) FilterService.COMMAND_START else FilterService.COMMAND_STOP)
        startService(intent)
    }

    override fun onStart() {
        super.onStart()
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        EventBus.getDefault().unregister(this)
        super.onStop()
    }

    /**
     * Delivered on the main thread because the handler changes a view.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onColorEvent(event: ColorEvent) {
        if (event.type == Events.EventType.SWITCH_ON) {
            switchFilter.isChecked = event.value
        }
    }
}
