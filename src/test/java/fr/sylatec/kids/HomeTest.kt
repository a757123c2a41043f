/*
 * Robolectric UI tests for the child's home screen shown by MainActivity, driven through the
 * Compose tree by its visible French texts. Each test calls home(), which installs two launcher
 * apps and stores a child profile that allows only one of them. home() then makes that profile
 * active and launches the activity. The tests check the grid's filtering, the app sheet and app
 * start, a per-app limit, refusals when the tablette is locked or outside hours, the carnet's note
 * and star, and the code asked before switching profile. Demo.items is global state, so clearDemo
 * empties it after each test.
 */
package fr.sylatec.kids

import android.graphics.Bitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import fr.sylatec.kids.Kit.click
import fr.sylatec.kids.Kit.pin
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HomeTest {
    /**
     * An empty rule hosts no content itself: it attaches to whatever activity Kit.launch starts,
     * so every test must launch MainActivity before querying nodes.
     */
    @get:Rule val ui = createEmptyComposeRule()
    private val game = "org.example.game"

    /**
     * Both apps are installed before launch, so the activity finds them. The default profile
     * allows only game, so "Autre Jeu" is installed but not allowed. Kit.ready also stores parent
     * code 1234 and makes p the active profile.
     */
    private fun home(p: Profile = Kit.kid(allowed = setOf(game))): ActivityScenario<MainActivity> {
        Kit.install(game, "Super Jeu"); Kit.install("org.example.other", "Autre Jeu")
        Kit.ready(p, active = p); return Kit.launch()
    }

    /**
     * Without this reset, demo items set by one test would show up in the next test's sheet.
     */
    @After fun clearDemo() { Demo.items = null }

    @Test fun gridShowsOnlyAllowedInstalledApps() {
        home()
        ui.onNodeWithText("Bonjour Léa !", substring = true).assertIsDisplayed()
        ui.onNodeWithText("Temps restant : ", substring = true).assertIsDisplayed()
        ui.onNodeWithText("Super Jeu").assertIsDisplayed()
        ui.onNodeWithText("Autre Jeu").assertDoesNotExist()
    }

    /**
     * Demo.items supplies the sheet's description and an 8×8 bitmap as icon. Kit.started skips the
     * permission request, so the first other intent must target the game's package.
     */
    @Test fun tapOpensSheetWithFicheAndStartStartsApp() {
        Demo.items = listOf(Demo.Item(game, "Super Jeu",
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).asImageBitmap(), "Un jeu de plateformes."))
        home()
        ui.click("Super Jeu")
        ui.onNodeWithText("Un jeu de plateformes.").assertIsDisplayed()
        ui.click("Démarrer")
        assertEquals(game, Kit.started()?.component?.packageName)
    }

    @Test fun appPastItsLimitGetsMessage() {
        // The limit for game is 1 and 60 seconds of use are recorded after launch; tapping the
        // tile must then give the out-of-time message.
        home(Kit.kid(allowed = setOf(game)).copy(appLimits = mapOf(game to 1)))
        Store.addAppUsage("k1", game, 60)
        ui.click("Super Jeu")
        ui.onNodeWithText("Plus de temps pour Super Jeu aujourd'hui").assertIsDisplayed()
    }

    @Test fun lockedAndOutsideHoursShowWhyAndStartNothing() {
        val first = home()
        // The lock is set after the screen is up. Advancing the Compose clock past one second lets
        // the screen pick up the change before the check.
        Store.lockFor(0)
        ui.mainClock.advanceTimeBy(1_100); ui.waitForIdle()
        ui.onNodeWithText("La tablette est verrouillée.").assertIsDisplayed()
        ui.click("Super Jeu"); ui.click("Démarrer")
        // The text is expected twice: once on the lock screen itself and once in the message shown
        // after Démarrer.
        ui.onAllNodesWithText("La tablette est verrouillée.").assertCountEquals(2) // the screen and the message
        assertNull(Kit.started())
        Store.unlock()
        // With every window set to 0..0, no time of day falls inside allowed hours. The running
        // activity is closed and a new one launched, so the home reads the saved profile.
        Store.save(Store.active!!.copy(weekdayFrom = 0, weekdayTo = 0, weekendFrom = 0, weekendTo = 0))
        first.close(); Kit.launch()
        ui.click("Super Jeu"); ui.click("Démarrer")
        // onFirst is used because the refusal text may match more than one node.
        ui.onAllNodesWithText("Pas maintenant : la tablette rouvre à 00:00.").onFirst().assertIsDisplayed()
        assertNull(Kit.started())
    }

    @Test fun carnetShowsNoteAndWeekBadges() {
        // Kit.init readies Store before home() is called, so the note and 600 seconds of game use
        // are already stored. home() is expected to show both: the note, and a star for that use.
        Kit.init(); Store.setNote("k1", "Bravo pour ta semaine !")
        Store.addAppUsage("k1", game, 600)
        home()
        ui.onNodeWithText("Bravo pour ta semaine !").assertIsDisplayed()
        ui.onNodeWithText("★").assertIsDisplayed()
    }

    @Test fun carnetCountsGameJustPlayed() {
        home()
        ui.onNodeWithText("★").assertDoesNotExist()
        // The same 720 seconds go to both the day counter and the game's counter. One second later
        // the carnet must show a star that was absent at launch.
        Store.addUsage("k1", 720); Store.addAppUsage("k1", game, 720) // as the guard counts 12 minutes
        ui.mainClock.advanceTimeBy(1_100); ui.waitForIdle()
        ui.onNodeWithText("★").assertIsDisplayed()
    }

    @Test fun switchAsksCodeWhenPinToSwitch() {
        home()
        // Turned on after launch, so the switch button must read the flag at tap time. After the
        // code, the picker shows and no profile stays active.
        Store.pinToSwitch = true
        ui.click("Changer de profil")
        ui.pin()
        ui.onNodeWithText("Qui es-tu ?").assertIsDisplayed()
        assertNull(Store.activeId)
    }
}
