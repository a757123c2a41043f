/*
 * Robolectric tests for the Sauvegardes and Réglages tabs of the parent space. tab() stores two
 * children, Léa (k1) and Tom (k2). It writes a 2048-byte save for k1 under Vault.root, launches
 * MainActivity, enters the parent space and opens the named tab. The save tests cover listing,
 * copying to another child, resetting with confirmation, and zip export. The settings tests cover
 * the code change, the switch code, the lock, the carnet note, and export and import of the
 * configuration. Kit.pick answers the file picker that the activity opened last, with a file under
 * cacheDir.
 */
package fr.sylatec.kids

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import fr.sylatec.kids.Kit.click
import fr.sylatec.kids.Kit.parentSpace
import fr.sylatec.kids.Kit.pick
import fr.sylatec.kids.Kit.pin
import java.io.File
import java.util.zip.ZipFile
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SavesSettingsTest {
    @get:Rule val ui = createEmptyComposeRule()
    /**
     * A second child is needed as the copy target and as a profile that import must bring back.
     */
    private val tom = Kit.kid("k2", "Tom")

    private fun tab(name: String): ActivityScenario<MainActivity> {
        Kit.ready(Kit.kid(), tom)
        // The save is written before launch, so the tab lists it from the start.
        File(Vault.root(Kit.ctx), "k1/org.example.game").apply { mkdirs() }
            .resolve("save.dat").writeBytes(ByteArray(2048))
        return Kit.launch().also { ui.parentSpace(); ui.click(name) }
    }

    @Test fun saveListedCopiedAndReset() {
        tab("Sauvegardes")
        // 2048 bytes are expected to read as 2 Ko.
        ui.onNodeWithText("org.example.game : 2 Ko", substring = true).assertIsDisplayed()
        ui.click("Copier org.example.game vers…"); ui.click("🦊 Tom")
        // single() also checks that the copy gives Tom exactly one game folder.
        assertEquals(2048L, Vault.size(Vault.games(Kit.ctx, "k2").single()))
        ui.click("Réinitialiser org.example.game"); ui.click("Annuler")
        assertEquals(2048L, Vault.size(Vault.games(Kit.ctx, "k1").single()))
        ui.click("Réinitialiser org.example.game"); ui.click("Effacer")
        // Erasing empties the game's data to 0 bytes, but the game entry stays listed.
        assertEquals(0L, Vault.size(Vault.games(Kit.ctx, "k1").single()))
        ui.onNodeWithText("org.example.game : 0 Ko", substring = true).assertExists()
    }

    @Test fun zipExportHoldsTheSaves() {
        val s = tab("Sauvegardes")
        val out = File(Kit.ctx.cacheDir, "saves.zip")
        ui.click("Exporter toutes les sauvegardes (zip)"); ui.pick(s, out)
        // The zip is expected to hold one entry, named by its path under Vault.root
        // (child/package/file), with no separate folder entries.
        assertEquals(listOf("k1/org.example.game/save.dat"), ZipFile(out).use { z -> z.entries().toList().map { it.name } })
    }

    @Test fun newCodeWorksAtGateAndOldDoesNot() {
        tab("Réglages")
        ui.onNodeWithText("Nouveau code").performTextInput("9876")
        ui.click("Changer le code")
        ui.click("Fermer"); ui.click("Espace parent")
        // After the change, the old code must be refused and the new one let the parent back in;
        // "Fermer" marks the parent space.
        ui.pin("1234"); ui.onNodeWithText("Code incorrect").assertIsDisplayed()
        ui.pin("9876"); ui.onNodeWithText("Fermer").assertIsDisplayed()
    }

    @Test fun pinToSwitchMakesChildsSwitchAskCode() {
        tab("Réglages")
        ui.click("Demander le code pour changer de profil")
        // With the option on, choosing Léa and then switching must ask for the parent code.
        ui.click("Fermer"); ui.click("Léa"); ui.click("Changer de profil")
        ui.onNodeWithText("Code parent").assertIsDisplayed()
    }

    @Test fun lockThenUnlock() {
        tab("Réglages")
        ui.click("Verrouiller la tablette"); ui.click("30 min"); ui.click("Activer")
        assertTrue(Store.verdict(Store.profiles[0]) is Verdict.Locked)
        // The bounds are taken after the click, so they leave up to a minute of slack around the
        // 30-minute lock.
        assertTrue(Store.lockUntil in System.currentTimeMillis() + 29 * 60_000..System.currentTimeMillis() + 30 * 60_000)
        ui.click("Déverrouiller la tablette")
        assertTrue(Store.verdict(Store.profiles[0]) is Verdict.Ok)
    }

    @Test fun noteShowsInChildsCarnet() {
        tab("Réglages")
        ui.onNodeWithText("Mot").performTextInput("Bravo pour le piano !")
        ui.click("Enregistrer le mot")
        ui.click("Fermer"); ui.click("Léa")
        ui.onNodeWithText("Bravo pour le piano !").assertIsDisplayed()
    }

    /**
     * The configuration is exported first, then changed: Léa becomes Lou and k2 is deleted. A file
     * that is valid JSON but not a configuration must be refused and leave storage unchanged.
     * Importing the export must then restore both profiles exactly as they were.
     */
    @Test fun exportedConfigImportsBackAndBadFileChangesNothing() {
        val s = tab("Réglages")
        val before = Store.profiles
        val out = File(Kit.ctx.cacheDir, "configuration.json")
        ui.click("Exporter la configuration"); ui.pick(s, out)
        ui.click("Profils"); ui.onNodeWithText("Léa").performTextClearance()
        ui.onNodeWithText("Prénom").performTextInput("Lou"); ui.click("Enregistrer"); ui.click("Réglages")
        Store.delete("k2")
        ui.click("Importer une configuration")
        ui.pick(s, File(Kit.ctx.cacheDir, "bad.json").apply { writeText("""[{"id":"x"}]""") })
        ui.onNodeWithText("Ce fichier n'est pas une configuration valide.").assertExists()
        // Reloading from storage checks what was persisted, not only what Store holds in memory.
        Store.init(Kit.ctx) // as the next start does
        assertEquals(listOf("k1"), Store.profiles.map { it.id })
        ui.click("Importer une configuration"); ui.pick(s, out)
        assertEquals(before, Store.profiles)
        ui.onNodeWithText("Mot pour le carnet de Léa").assertExists()
        // commit() clears the preferences synchronously. The reload then starts with no parent
        // code, and importConfig must still restore the profiles.
        Kit.ctx.getSharedPreferences("kids", 0).edit().clear().commit(); Store.init(Kit.ctx)
        assertFalse(Store.hasPin)
        Store.importConfig(out.readText())
        assertEquals(before, Store.profiles)
    }
}
