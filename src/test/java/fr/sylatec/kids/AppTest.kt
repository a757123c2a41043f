package fr.sylatec.kids

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import fr.sylatec.kids.Kit.click
import fr.sylatec.kids.Kit.nameNeeded
import fr.sylatec.kids.Kit.parentSpace
import fr.sylatec.kids.Kit.pin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppTest {
    @get:Rule val ui = createEmptyComposeRule()

    @Test fun firstStartGoesThroughChecklistAndSetupToPicker() {
        Kit.launch()
        ui.onNodeWithText("Bienvenue dans", substring = true).assertIsDisplayed()
        ui.click("Passer pour l'instant")
        ui.onNodeWithText("Code parent").performTextInput("2468")
        ui.click("Enregistrer le code")
        ui.nameNeeded("Créer le profil", "Léo")
        ui.click("Créer le profil")
        ui.onNodeWithText("Qui es-tu ?").assertIsDisplayed()
        ui.onNodeWithText("Léo").assertIsDisplayed()
        assertTrue(Store.onboarded && Store.checkPin("2468"))
        assertEquals(listOf("Léo"), Store.profiles.map { it.name })
    }

    @Test fun wrongCodeStaysThenRightCodeOpensParentSpace() {
        Kit.ready(Kit.kid()); Kit.launch()
        ui.click("Espace parent")
        ui.pin("0000")
        ui.onNodeWithText("Code incorrect").assertIsDisplayed()
        ui.pin("1234")
        ui.onNodeWithText("Fermer").assertIsDisplayed()
        assertTrue(Store.parentMode)
    }

    @Test fun parentTimeRunningOutLeavesAsCloseDoes() {
        Kit.ready(Kit.kid(), active = Kit.kid()); Kit.launch { putExtra("bilan", true) }
        ui.pin()
        Store.parentUntil = System.currentTimeMillis() - 1
        ui.mainClock.advanceTimeBy(2_000); ui.waitForIdle()
        ui.onNodeWithText("Qui es-tu ?").assertIsDisplayed()
        assertNull(Store.activeId)
        ui.parentSpace()
        ui.onNodeWithText("Ajouter un profil").assertIsDisplayed()
    }

    @Test fun touchesExtendParentTime() {
        Kit.ready(Kit.kid()); Kit.launch()
        ui.parentSpace()
        Store.parentUntil = System.currentTimeMillis() + 1_000
        ui.click("Profils")
        assertTrue(Store.parentUntil > System.currentTimeMillis() + 9 * 60_000)
    }

    @Test fun guardReasonIsShownUntilClosed() {
        Kit.ready(Kit.kid(), active = Kit.kid()); Kit.launch { putExtra("reason", "applimit") }
        ui.onNodeWithText(EndReason.APP_LIMIT.label).assertIsDisplayed()
        ui.click("OK")
        ui.onNodeWithText(EndReason.APP_LIMIT.label).assertDoesNotExist()
    }

    @Test fun bilanExtraOpensBilanAfterCode() {
        Kit.ready(Kit.kid(), active = Kit.kid()); Kit.launch { putExtra("bilan", true) }
        ui.pin()
        ui.onNodeWithText("Semaine du", substring = true).assertIsDisplayed()
    }

    @Test fun parentHomeListsAndStartsInstalledApp() {
        Kit.install("org.example.draw", "Dessin")
        Kit.ready(Kit.kid()); Kit.launch()
        ui.click("Mon accueil (parent)")
        ui.pin()
        ui.click("Dessin")
        assertEquals("org.example.draw", Kit.started()?.component?.packageName ?: Kit.started()?.`package`)
    }
}
