/*
 * Robolectric tests that open MainActivity from the manifest's launcher intent. Before each test,
 * overlay permission is granted and the filter is stored as on at intensity 30. Most tests create
 * FilterService first with the shared createService, so the activity's broadcasts reach a running
 * service and the service's ColorEvents reach a live activity.
 */
package com.solvodex.nightlightmode.ui.activity

import android.app.Activity
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.widget.CheckBox
import android.widget.SeekBar
import android.widget.Switch
import com.solvodex.nightlightmode.R
import com.solvodex.nightlightmode.service.FilterService
import com.solvodex.nightlightmode.service.createService
import com.solvodex.nightlightmode.service.idle
import com.solvodex.nightlightmode.service.overlays
import com.solvodex.nightlightmode.service.prefs
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowSettings

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * Typed as out Activity because the launched class is known only from the manifest at run
     * time.
     */
    private lateinit var controller: ActivityController<out Activity>

    @Before
    fun filterOn() {
        ShadowSettings.setCanDrawOverlays(true)
        prefs().edit().putBoolean("switch_on", true).putInt("filter_capacity", 30).apply()
    }

    @After
    fun close() {
        // stop runs onStop, which unregisters the activity from the process-wide default EventBus,
        // so it is not still subscribed in later tests.
        controller.pause().stop().destroy()
    }

    /** Opens the app as the launcher does, from the manifest's launcher intent. */
    private fun launch(): Activity {
        val app = RuntimeEnvironment.getApplication()
        // The !! fails the test if the manifest declares no launcher activity.
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val activityClass = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
        // setup takes the activity through create, start and resume, so onCreate starts the
        // service and onStart registers with EventBus.
        controller = Robolectric.buildActivity(activityClass, intent).setup()
        return controller.get()
    }

    @Test
    fun start() {
        val activity = launch()
        // The first service started is FilterService, started from onCreate.
        val started = shadowOf(activity).nextStartedService
        assertEquals(FilterService::class.java.name, started.component!!.className)
        // Android now creates the service that the activity started.
        val service = createService().get()
        // "switch_on" set to true in filterOn gives one overlay, and the notification id is the
        // pid set in createService.
        assertEquals(1, overlays(service).size)
        assertEquals(service.getPid(), shadowOf(service).lastForegroundNotificationId)
        val switch = activity.findViewById<Switch>(R.id.sw_filter)
        val intensity = activity.findViewById<SeekBar>(R.id.sb_intensity).progress
        // The switch and the intensity bar show the stored state: on, and 30.
        assertTrue(switch.isChecked)
        assertEquals(30, intensity)
        println("${activity.javaClass.simpleName} shown, ${started.component!!.shortClassName} started: " +
            "filter on=${switch.isChecked}, intensity=$intensity, overlays=${overlays(service).size}, " +
            "notification id=${shadowOf(service).lastForegroundNotificationId}")
    }

    @Test
    fun intensitySeekBarRedrawsTheOverlay() {
        // Created before launch so its receiver is registered when the seek bar's broadcast is
        // sent.
        val service = createService().get()
        val activity = launch()
        // Setting progress in code still calls onProgressChanged, which stores 80 and broadcasts
        // because the filter is on; 80 × 255 / 100 = 204.
        activity.findViewById<SeekBar>(R.id.sb_intensity).progress = 80
        idle()
        assertEquals(204, (overlays(service).single().background as ColorDrawable).alpha)
    }

    @Test
    fun switchFollowsTheServiceEvents() {
        val service = createService().get()
        val activity = launch()
        // Stopping posts a SWITCH_ON event with value false, and onColorEvent puts that value on
        // the switch.
        service.onStartCommand(Intent().putExtra("command", FilterService.COMMAND_STOP), 0, 1)
        idle()
        assertFalse(activity.findViewById<Switch>(R.id.sw_filter).isChecked)
    }

    @Test
    fun notifyCheckBoxOffHidesTheNotification() {
        val service = createService().get()
        val activity = launch()
        // Unchecking stores "always_show_notif" as false and sends switch_notify; the service then
        // stops itself and unbinds its connection.
        activity.findViewById<CheckBox>(R.id.cb_notify).isChecked = false
        idle()
        assertTrue(shadowOf(service).isStoppedBySelf)
        assertTrue(shadowOf(service.application).unboundServiceConnections.isNotEmpty())
    }
}
