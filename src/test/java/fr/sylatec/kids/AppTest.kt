package fr.sylatec.kids

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import fr.sylatec.kids.Kit.click
import org.junit.Assert.assertEquals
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
        ui.onNodeWithText("Bienvenue dans Cabane").assertIsDisplayed()
        ui.click("Passer pour l'instant")
        ui.onNodeWithText("Code parent").performTextInput("2468")
        ui.click("Enregistrer le code")
        ui.click("Créer le profil")
        ui.onNodeWithText("Le prénom ne peut pas être vide.").assertIsDisplayed()
        ui.onNodeWithText("Prénom").performTextInput("Léo")
        ui.click("Créer le profil")
        ui.onNodeWithText("Qui es-tu ?").assertIsDisplayed()
        ui.onNodeWithText("Léo").assertIsDisplayed()
        assertTrue(Store.onboarded && Store.checkPin("2468"))
        assertEquals(listOf("Léo"), Store.profiles.map { it.name })
    }
}
