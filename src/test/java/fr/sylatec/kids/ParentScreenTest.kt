/*
 * Robolectric tests for the parent space. open() stores one child, Léa (k1), launches MainActivity
 * and enters with Kit.parentSpace, which clicks "Espace parent" and types code 1234. Each test
 * then works one feature: adding and editing a profile, deleting with confirmation, the preview of
 * the child's home, and the legal tab.
 */
package fr.sylatec.kids

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import fr.sylatec.kids.Kit.click
import fr.sylatec.kids.Kit.nameNeeded
import fr.sylatec.kids.Kit.parentSpace
import fr.sylatec.kids.Kit.tap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ParentScreenTest {
    @get:Rule val ui = createEmptyComposeRule()

    /**
     * Every test starts from the same single stored profile.
     */
    private fun open() { Kit.ready(Kit.kid()); Kit.launch(); ui.parentSpace() }

    @Test fun addProfileThenEditIt() {
        open()
        ui.click("Ajouter un profil")
        // nameNeeded saves with an empty name, expects the error, then types "Tom", which must
        // clear it.
        ui.nameNeeded("Enregistrer", "Tom")
        ui.click("🐼")
        ui.click("Enregistrer")
        val tom = Store.profiles.single { it.name == "Tom" }
        assertEquals("🐼", tom.emoji)
        // After saving, the form stays open as "Profil de Tom", so the next clicks edit the same
        // stored id.
        ui.onNodeWithText("Profil de Tom").assertExists()
        ui.click("Forêt"); ui.click("Noms sous les icônes"); ui.tap("Colonnes +")
        ui.onNodeWithText("Tom").performTextClearance(); ui.onNodeWithText("Prénom").performTextInput("Thomas")
        ui.click("Enregistrer")
        val edited = Store.profiles.single { it.id == tom.id }
        // The clicks above are expected to store theme 3 for Forêt, turn showLabels off and bring
        // cols to 1.
        assertEquals(listOf("Thomas", 3, false, 1), listOf(edited.name, edited.theme, edited.showLabels, edited.cols))
    }

    @Test fun deleteAfterConfirmationRemovesProfileAndStats() {
        open()
        // A one-minute session for k1 is recorded so that deletion can be shown to remove stats
        // too.
        Stats.record("k1", Session("org.example.game", 0, 60_000, EndReason.QUIT, false))
        ui.click("Supprimer"); ui.click("Annuler")
        assertEquals(1, Store.profiles.size)
        ui.click("Supprimer"); ui.click("Supprimer définitivement")
        assertTrue(Store.profiles.isEmpty())
        // A range from 0 to Long.MAX_VALUE covers every session time, so an empty list means none
        // is left for k1.
        assertTrue(Stats.sessions("k1", 0, Long.MAX_VALUE).isEmpty())
    }

    @Test fun previewShowsChildHomeAndLeadsBack() {
        open()
        ui.click("Aperçu")
        ui.onNodeWithText("Aperçu de l'accueil de Léa").assertIsDisplayed()
        // Preview shows the child's home without making k1 the active profile. "Fermer" after
        // going back proves the parent space is shown again.
        assertFalse(Store.activeId == "k1")
        ui.click("Retour à l'espace parent")
        ui.onNodeWithText("Fermer").assertIsDisplayed()
    }

    @Test fun legalTabShowsNotice() {
        open()
        ui.click("Légal")
        // substring is needed because the notice goes on past the editor's name.
        ui.onNodeWithText("Application éditée par ${LegalInfo.EDITOR}", substring = true).assertExists()
    }
}
