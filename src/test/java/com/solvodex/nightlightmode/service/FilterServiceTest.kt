/*
 * Robolectric tests that drive FilterService through its broadcasts, through commands passed to
 * onStartCommand and through its controller. They then check the results: FilterViews in the
 * window manager, the "switch_on" pref, ColorEvents, the foreground notification and its buttons,
 * bound and unbound connections, and started activities or services. The top-level helpers build
 * the service the same way in every test and are shared with MainActivityTest. Tests set prefs or
 * shadow settings before creating the service when its start-up state depends on them.
 */
package com.solvodex.nightlightmode.service

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.common.utils.prefs.PrefsHelper
import com.solvodex.nightlightmode.R
import com.solvodex.nightlightmode.event.ColorEvent
import com.solvodex.nightlightmode.ui.activity.MainActivity
import com.solvodex.nightlightmode.ui.view.FilterView
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowProcess
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl
import java.time.Duration

/** The FilterViews that stand on the screen now. */
fun overlays(context: Context): List<FilterView> {
    // ShadowWindowManagerImpl keeps every view added through the window manager; only FilterViews
    // count as overlays.
    val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    return Shadow.extract<ShadowWindowManagerImpl>(windowManager).views.filterIsInstance<FilterView>()
}

/**
 * Runs the tasks queued on the main looper, so sent broadcasts and posted work are done before a
 * test asserts.
 */
fun idle() = shadowOf(Looper.getMainLooper()).idle()

fun prefs() = PrefsHelper.getPrefs(RuntimeEnvironment.getApplication())

/** Creates FilterService as Android does, where unbinding never calls onServiceDisconnected. */
fun createService(): ServiceController<FilterService> {
    // A fixed pid; the tests expect the notification id to equal service.getPid().
    ShadowProcess.setPid(4321)
    // Keeps the service's connection set after unbinding, because setConnection(null) is called
    // only from onServiceDisconnected.
    shadowOf(RuntimeEnvironment.getApplication()).setUnbindServiceCallsOnServiceDisconnected(false)
    val controller = Robolectric.buildService(FilterService::class.java).create()
    // Lets work queued during create finish before the controller is returned, such as adding the
    // overlay when "switch_on" is true.
    idle()
    return controller
}

@RunWith(RobolectricTestRunner::class)
class FilterServiceTest {

    /**
     * Filled only while the test is registered, which only the start and stop test does; tearDown
     * unregisters it.
     */
    private val events = mutableListOf<ColorEvent>()

    @Subscribe
    fun onColorEvent(event: ColorEvent) {
        events += event
    }

    @After
    fun tearDown() {
        EventBus.getDefault().unregister(this)
    }

    private fun command(service: FilterService, command: Int) {
        // Calls onStartCommand directly, with flags 0 and start id 1, instead of going through
        // startService.
        service.onStartCommand(Intent().putExtra("command", command), 0, 1)
        idle()
    }

    /** The notification's views as the status bar would show them. */
    private fun shownNotification(service: FilterService): View {
        val notification = shadowOf(service).lastForegroundNotification
        // Inflates the RemoteViews into a throwaway parent so their views can be found and
        // clicked.
        return notification.contentView.apply(service, FrameLayout(service))
    }

    @Test
    fun colorBroadcastAddsThenUpdatesTheOverlay() {
        val service = createService().get()
        // Colour index 1 is (255, 120, 0) in ColorTable; capacity 50 and dim 20 are percentages
        // that become alphas.
        prefs().edit().putInt("filter_color", 1).putInt("filter_capacity", 50).putInt("dim", 20).apply()
        service.sendBroadcast(Intent("com.solvodex.nightlightmode.service.color"))
        idle()
        val view = overlays(service).single()
        // 50 × 255 / 100 = 127.5, which the expected alpha truncates to 127.
        assertEquals(Color.argb(127, 255, 120, 0), (view.background as ColorDrawable).color)
        // The dim layer is black: 20 × 255 / 100 = 51.
        assertEquals(Color.argb(51, 0, 0, 0), (view.foreground as ColorDrawable).color)

        prefs().edit().putInt("filter_capacity", 100).apply()
        service.sendBroadcast(Intent("com.solvodex.nightlightmode.service.color"))
        idle()
        // A second broadcast updates the same view instead of adding another one; capacity 100
        // gives alpha 255.
        assertSame(view, overlays(service).single())
        assertEquals(Color.argb(255, 255, 120, 0), (view.background as ColorDrawable).color)
    }

    @Test
    fun startAndStopCommandsSwitchTheOverlayAndPostEvents() {
        val service = createService().get()
        EventBus.getDefault().register(this)
        command(service, FilterService.COMMAND_START)
        assertTrue(prefs().getBoolean("switch_on", false))
        assertEquals(1, overlays(service).size)

        command(service, FilterService.COMMAND_STOP)
        assertFalse(prefs().getBoolean("switch_on", true))
        assertTrue(overlays(service).isEmpty())
        // One event per command: true after start, then false after stop.
        assertEquals(listOf(true, false), events.map { it.value })
    }

    @Test
    fun notificationToggleWithoutPermissionOpensItsScreen() {
        val service = createService().get()
        ShadowSettings.setCanDrawOverlays(false)
        // COMMAND_NOTIFICATION toggles the filter; turning it on without overlay permission opens
        // the permission screen and changes neither prefs nor overlays.
        command(service, FilterService.COMMAND_NOTIFICATION)
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(service).nextStartedActivity.action)
        assertFalse(prefs().getBoolean("switch_on", false))
        assertTrue(overlays(service).isEmpty())
    }

    @Test
    fun notificationToggleFromOnKeepsTheNotificationShowingOff() {
        // Stored before create so the service adds the overlay as soon as it starts.
        prefs().edit().putBoolean("switch_on", true).apply()
        val service = createService().get()
        assertEquals(1, overlays(service).size)
        command(service, FilterService.COMMAND_NOTIFICATION)
        assertTrue(overlays(service).isEmpty())
        assertFalse(prefs().getBoolean("switch_on", true))
        // Turning the filter off from the notification keeps the service running, and the
        // notification shows the off icon.
        assertFalse(shadowOf(service).isStoppedBySelf)
        val shown = shownNotification(service)
        assertEquals(View.VISIBLE, shown.findViewById<ImageView>(R.id.iv_filter_off).visibility)
        assertEquals(View.GONE, shown.findViewById<ImageView>(R.id.iv_filter_on).visibility)
    }

    @Test
    fun destroyRemovesTheOverlayLaterAndRestartsWhileOn() {
        val controller = createService()
        command(controller.get(), FilterService.COMMAND_START)
        // The overlay is still there right after destroy and is gone within 38 ms; because
        // "switch_on" stays true, the service also starts itself again.
        controller.destroy()
        assertEquals(1, overlays(controller.get()).size)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(38))
        assertTrue(overlays(controller.get()).isEmpty())
        val started = shadowOf(controller.get()).allStartedServices.map { it.component!!.className }
        assertTrue(started.contains(FilterService::class.java.name))
    }

    @Test
    fun switchNotifyShowsAndHidesTheForegroundNotification() {
        prefs().edit().putBoolean("always_show_notif", false).apply()
        val service = createService().get()
        assertNull(shadowOf(service).lastForegroundNotification)

        // Either key set to false keeps the notification hidden; only with both keys absent does
        // the next broadcast show it.
        prefs().edit().remove("always_show_notif").putBoolean("show_notification", false).apply()
        service.sendBroadcast(Intent("com.solvodex.nightlightmode.service.switch_notify"))
        idle()
        assertNull(shadowOf(service).lastForegroundNotification)

        prefs().edit().remove("show_notification").apply()
        service.sendBroadcast(Intent("com.solvodex.nightlightmode.service.switch_notify"))
        idle()
        // The notification id is the pid set in createService, 4321 here, and the default layout
        // is notification_locked.
        assertEquals(service.getPid(), shadowOf(service).lastForegroundNotificationId)
        assertEquals(R.layout.notification_locked, shadowOf(service).lastForegroundNotification.contentView.layoutId)
        // The connection the service binds while its notification shows; it must later appear
        // among the unbound connections.
        val connection = service.getConnection()
        assertTrue(shadowOf(service.application).boundServiceConnections.contains(connection))

        prefs().edit().putBoolean("always_show_notif", false).apply()
        service.sendBroadcast(Intent("com.solvodex.nightlightmode.service.switch_notify"))
        idle()
        // Hiding the notification unbinds that same connection and stops the service.
        assertTrue(shadowOf(service.application).unboundServiceConnections.contains(connection))
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun galaxyS8GetsItsOwnLayout() {
        // A Samsung device with model SM-G950F gets the notification_locked_s8 layout instead.
        ShadowBuild.setManufacturer("samsung")
        ShadowBuild.setModel("SM-G950F")
        val service = createService().get()
        assertEquals(R.layout.notification_locked_s8, shadowOf(service).lastForegroundNotification.contentView.layoutId)
    }

    @Test
    fun notificationButtonsToggleAndOpenSettings() {
        val service = createService().get()
        assertTrue(shadowOf(service).lastForegroundNotification.contentIntent.isImmutable)
        val shown = shownNotification(service)
        assertEquals(12f, shown.findViewById<TextView>(R.id.tv_filter).textSize)
        // Clears the services started during create so the next one comes from the click.
        shadowOf(service).clearStartedServices()
        shown.findViewById<View>(R.id.ly_filter).performClick()
        val toggle = shadowOf(service).nextStartedService
        // Clicking the filter area starts the service with COMMAND_NOTIFICATION.
        assertEquals(FilterService.COMMAND_NOTIFICATION, toggle.getIntExtra("command", 0))

        shown.findViewById<View>(R.id.ly_setting).performClick()
        val settings = shadowOf(service).nextStartedActivity
        assertEquals(MainActivity::class.java.name, settings.component!!.className)
        // The settings area opens MainActivity with "tag_from" set to "from_notify".
        assertEquals("from_notify", settings.getStringExtra("tag_from"))
    }
}
