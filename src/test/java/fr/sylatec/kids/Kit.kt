package fr.sylatec.kids

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.robolectric.Shadows.shadowOf

/** Test helpers: app storage, profiles open all day, installed apps. */
object Kit {
    val ctx: Context get() = ApplicationProvider.getApplicationContext()

    fun init() { Store.init(ctx); Stats.init(ctx); Store.parentUntil = 0 }

    /** Stored, onboarded, with parent code 1234. */
    fun ready(vararg ps: Profile, active: Profile? = null) {
        init(); Store.onboarded = true; Store.setPin("1234")
        ps.forEach { Store.save(it) }
        Store.activeId = active?.id
    }

    /** A child of eight, allowed all day, 60 min a day, weekend included (so that tests hold on any day). */
    fun kid(id: String = "k1", name: String = "Léa", allowed: Set<String> = emptySet()) =
        Profile(id, name, "🦊", 0xFF3A86FFL, java.util.Calendar.getInstance().get(java.util.Calendar.YEAR) - 8,
            allowed, weekendLimitMin = 60, weekdayFrom = 0, weekdayTo = 1440, weekendFrom = 0, weekendTo = 1440)

    /** Installs an app with a launcher activity. */
    fun install(pkg: String, label: String) {
        val pm = shadowOf(ctx.packageManager)
        pm.installPackage(PackageInfo().apply {
            packageName = pkg
            applicationInfo = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = label; name = label }
        })
        pm.setApplicationIcon(pkg, ColorDrawable(Color.rgb(0x2A, 0x9D, 0x55)))
        val c = ComponentName(pkg, "$pkg.Main")
        pm.addActivityIfNotPresent(c)
        pm.addIntentFilterForActivity(c, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
    }

    fun launch(extras: Intent.() -> Unit = {}): ActivityScenario<MainActivity> =
        ActivityScenario.launch(Intent(ctx, MainActivity::class.java).apply(extras))

    fun ComposeTestRule.click(text: String) =
        onNodeWithText(text).apply { runCatching { performScrollTo() } }.performClick().also { waitForIdle() }

    /** Clicks a control named by its description (the steppers' − and +). */
    fun ComposeTestRule.tap(description: String) = onNodeWithContentDescription(description)
        .apply { runCatching { performScrollTo() } }.performClick().also { waitForIdle() }

    /** Answers the system file picker that the activity opened last with this file. */
    fun ComposeTestRule.pick(s: ActivityScenario<MainActivity>, f: java.io.File) {
        s.onActivity {
            val sh = shadowOf(it)
            sh.receiveResult(sh.nextStartedActivityForResult.intent, android.app.Activity.RESULT_OK,
                Intent().setData(android.net.Uri.fromFile(f)))
        }
        waitForIdle()
    }

    /** Types the code at the gate and confirms. */
    fun ComposeTestRule.pin(code: String = "1234") {
        onNodeWithText("Code").performTextInput(code); click("Valider")
    }

    /** Saving the profile form with no name shows the message; typing this name clears it. */
    fun ComposeTestRule.nameNeeded(save: String, name: String) {
        val msg = "Le prénom ne peut pas être vide."
        click(save); onNodeWithText(msg).assertIsDisplayed()
        onNodeWithText("Prénom").performTextInput(name); onNodeWithText(msg).assertDoesNotExist()
    }

    /** From the picker, through the code, into the parent space. */
    fun ComposeTestRule.parentSpace() { click("Espace parent"); pin() }

    /** The next activity started, past MainActivity's permission request. */
    fun started(): Intent? = generateSequence { shadowOf(ctx as android.app.Application).nextStartedActivity }
        .firstOrNull { it.action != "android.content.pm.action.REQUEST_PERMISSIONS" }
}
