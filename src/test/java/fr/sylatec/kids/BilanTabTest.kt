package fr.sylatec.kids

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import fr.sylatec.kids.Kit.click
import fr.sylatec.kids.Kit.parentSpace
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BilanTabTest {
    @get:Rule val ui = createEmptyComposeRule()

    private fun bilan(setup: () -> Unit = {}) {
        Kit.ready(Kit.kid()); setup(); Kit.launch(); ui.parentSpace(); ui.click("Bilan")
    }

    /** Sessions of 200 s on Monday and Tuesday, over two games; the first `limits` ended by the day's limit. */
    private fun shortSessions(limits: Int) {
        val day0 = Stats.weekStart() + 10 * 3_600_000L
        (0 until 6).forEach { i ->
            val start = day0 + (i / 3) * 86_400_000L + (i % 3) * 600_000L
            Stats.record("k1", Session(if (i % 2 == 0) "org.example.a" else "org.example.b", start, start + 200_000,
                if (i < limits) EndReason.LIMIT else EndReason.QUIT, false))
        }
    }

    @Test fun dayMinutesAndTotalsShow() {
        bilan { Store.addUsage("k1", 30 * 60) }
        val today = (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 5) % 7
        ui.onNodeWithText("${DAYS[today].second} : 30 min / 60 min").assertExists()
        ui.onNodeWithText("Total : 0 h 30 (semaine précédente : 0 h)").assertExists()
    }

    @Test fun adviceActionAppliesToStoredProfile() {
        bilan { shortSessions(limits = 6) }
        ui.onNodeWithText("${EndReason.LIMIT.label} : 6").assertExists()
        ui.click("Préavis à 10 min")
        assertEquals(10, Store.profiles[0].warnMin)
    }

    @Test fun adviceWithOpenTabOpensIt() {
        bilan { shortSessions(limits = 0) }
        ui.click("Choisir les jeux affichés")
        ui.onNodeWithText("Applis affichées").assertExists()
    }

    @Test fun adviceAboutOneGameNamesIt() {
        Kit.install("org.example.a", "Puzzle")
        bilan {
            Store.addAppUsage("k1", "org.example.a", 300)
            (0 until 3).forEach { i ->
                val start = Stats.weekStart() + 10 * 3_600_000L + i * 600_000L
                Stats.record("k1", Session("org.example.a", start, start + 100_000, EndReason.QUIT, false))
            }
        }
        ui.onNodeWithText("Jeu : Puzzle").assertExists()
    }

    @Test fun dismissingShowsNextAdvice() {
        bilan { shortSessions(limits = 3) }
        ui.onNodeWithText("Préavis à 10 min").assertExists()
        ui.click("Masquer ce conseil")
        ui.onNodeWithText("Préavis à 10 min").assertDoesNotExist()
        ui.onNodeWithText("Choisir les jeux affichés").assertExists()
    }
}
