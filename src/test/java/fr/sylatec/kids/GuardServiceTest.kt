package fr.sylatec.kids

import android.app.Application
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.os.Looper
import android.view.WindowManager
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowUsageStatsManager
import org.robolectric.shadows.ShadowWindowManagerImpl
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class GuardServiceTest {
    private val a = "org.example.a"

    /** The guard as MainActivity starts it, for this active child. */
    private fun guard(p: Profile): ServiceController<GuardService> {
        Kit.ready(p, active = p)
        Kit.launch()
        val intent = shadowOf(Kit.ctx as Application).nextStartedService
        assertEquals(GuardService::class.java.name, intent.component?.className)
        return Robolectric.buildService(GuardService::class.java, intent).create().startCommand(0, 1)
    }

    private fun resume(pkg: String, cls: String = "$pkg.Main") = shadowOf(Kit.ctx.getSystemService(UsageStatsManager::class.java))
        .addEvent(ShadowUsageStatsManager.EventBuilder.buildEvent().setPackage(pkg).setClass(cls)
            .setTimeStamp(System.currentTimeMillis() - 1).setEventType(UsageEvents.Event.ACTIVITY_RESUMED).build())

    private fun tick(n: Int = 1) = repeat(n) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(GuardService.TICK_MS)) }

    private fun sessions() = Stats.sessions("k1", 0, Long.MAX_VALUE)

    @Test fun useIsCountedToChildAndApp() {
        guard(Kit.kid(allowed = setOf(a)))
        resume(a); tick(2)
        assertEquals(10L, Store.usedSec("k1"))
        assertEquals(10L, Store.appUsedSec("k1", a))
    }

    @Test fun runningOutRecordsLimitAndBringsHomeBack() {
        guard(Kit.kid().copy(weekdayLimitMin = 1, weekendLimitMin = 1))
        Store.addUsage("k1", 55)
        resume(a); tick()
        assertEquals(listOf(EndReason.LIMIT), sessions().map { it.reason })
        val back = Kit.started()!!
        assertEquals(MainActivity::class.java.name to "limit", back.component?.className to back.getStringExtra("reason"))
    }

    @Test fun appLimitEndsWithAppLimit() {
        guard(Kit.kid().copy(appLimits = mapOf(a to 1)))
        Store.addAppUsage("k1", a, 55)
        resume(a); tick()
        assertEquals(listOf(EndReason.APP_LIMIT), sessions().map { it.reason })
        assertEquals("applimit", Kit.started()!!.getStringExtra("reason"))
    }

    @Test fun warningShowsOnceUnderWarnMin() {
        ShadowSettings.setCanDrawOverlays(true)
        val s = guard(Kit.kid().copy(weekdayLimitMin = 10, weekendLimitMin = 10, warnMin = 5)).get()
        Store.addUsage("k1", 6 * 60)
        val wm = Shadow.extract<ShadowWindowManagerImpl>(s.getSystemService(WindowManager::class.java))
        val warnings = { wm.views.count { it is TextView && it.text.startsWith("⏰") } }
        resume(a); tick()
        assertEquals(1, warnings())
        tick(2)
        assertEquals(0, warnings())
        resume("org.example.b"); tick()
        assertEquals(listOf(true), sessions().map { it.warned })
    }

    @Test fun bonusAppCreditsBonus() {
        guard(Kit.kid().copy(bonusApps = mapOf(a to (1 to 10))))
        Store.addAppUsage("k1", a, 55)
        resume(a); tick()
        assertEquals(600L, Store.bonusSec("k1"))
    }

    @Test fun leavingIsQuitAndProfileChangeIsSwitch() {
        guard(Kit.kid())
        Store.save(Kit.kid("k2", "Tom"))
        resume(a); tick(2)
        resume(Kit.ctx.packageName, MainActivity::class.java.name); tick()
        resume(Kit.ctx.packageName, BrowserActivity::class.java.name); tick(2)
        Store.activeId = "k2"; tick()
        assertEquals(listOf(a to EndReason.QUIT, WebFilter.BROWSER to EndReason.SWITCH), sessions().map { it.app to it.reason })
    }

    @Test fun notificationLockActionLocks() {
        val c = guard(Kit.kid())
        val lock = shadowOf(c.get()).lastForegroundNotification.actions.first { it.title == "Verrouiller" }
        c.withIntent(shadowOf(lock.actionIntent).savedIntent).startCommand(0, 2)
        assertTrue(Store.verdict(Store.active!!) is Verdict.Locked)
    }
}
