package fr.sylatec.kids

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import fr.sylatec.kids.Kit.click
import fr.sylatec.kids.Kit.parentSpace
import fr.sylatec.kids.Kit.pick
import fr.sylatec.kids.Kit.pin
import fr.sylatec.kids.Kit.tap
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GamesTabTest {
    @get:Rule val ui = createEmptyComposeRule()
    private val a = "org.example.a"

    private fun games(): ActivityScenario<MainActivity> {
        Kit.install(a, "Jeu A"); Kit.install("org.example.b", "Jeu B")
        Kit.ready(Kit.kid(allowed = setOf(a)))
        return Kit.launch().also { ui.parentSpace(); ui.click("Jeux") }
    }

    private fun childHome() { ui.click("Fermer"); ui.click("Léa") }

    @Test fun switchedAppsAppearInAndLeaveChildGrid() {
        games()
        ui.click("Jeu B"); ui.click("Jeu A")
        childHome()
        ui.onNodeWithText("Jeu B").assertIsDisplayed()
        ui.onNodeWithText("Jeu A").assertDoesNotExist()
    }

    @Test fun appLimitSetHereStopsTheChildsTap() {
        games()
        ui.tap("Limite de Jeu A +")
        assertEquals(mapOf(a to 15), Store.profiles[0].appLimits)
        Store.addAppUsage("k1", a, 15 * 60)
        childHome()
        ui.onAllNodesWithText("Jeu A").onFirst().performClick() // the grid's cell, before the carnet's badge
        ui.onNodeWithText("Plus de temps pour Jeu A aujourd'hui").assertIsDisplayed()
    }

    @Test fun bonusSetHereIsCreditedOnce() {
        games()
        ui.tap("Bonus de Jeu A : après +")
        Store.addAppUsage("k1", a, 4 * 60)
        assertEquals(0, Store.tryBonus(Store.profiles[0], a))
        Store.addAppUsage("k1", a, 60)
        assertEquals(5, Store.tryBonus(Store.profiles[0], a))
        assertEquals(0, Store.tryBonus(Store.profiles[0], a))
        assertEquals(300L, Store.bonusSec("k1"))
    }

    @Test fun sandboxInstallListsInGridAndRemoves() {
        val apk = Apk.make("org.example.boxed", "Jeu du bac à sable")
        val s = games()
        ui.click("Installer un APK"); ui.pick(s, apk)
        ui.onNodeWithText("Retirer Jeu du bac à sable").assertExists()
        childHome()
        ui.onNodeWithText("Jeu du bac à sable").assertIsDisplayed()
        ui.click("Parent"); ui.pin(); ui.click("Jeux")
        ui.click("Retirer Jeu du bac à sable")
        ui.onNodeWithText("Retirer Jeu du bac à sable").assertDoesNotExist()
        assertTrue(Sandbox.apps(Kit.ctx, "k1").isEmpty())
    }

    @Test fun eachChosenFileIsInstalledAsItselfAndNoApkShowsError() {
        val s = games()
        listOf(Apk.make("org.example.one", "Jeu Un"), Apk.make("org.example.two", "Jeu Deux"),
            File(Kit.ctx.cacheDir, "notes.txt").apply { writeText("bonjour") })
            .forEach { ui.click("Installer un APK"); ui.pick(s, it) }
        ui.onNodeWithText("Retirer Jeu Un").assertExists()
        ui.onNodeWithText("Retirer Jeu Deux").assertExists()
        ui.onNodeWithText("Ce fichier n'est pas un APK valide").assertExists()
    }
}
