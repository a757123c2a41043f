/*
 * Robolectric tests for the Temps and Agenda tabs of the parent space. tab() stores one child,
 * launches, enters the parent space and opens a tab. Each test then uses steppers, bonus buttons,
 * the reset or a slot, and checks Store.verdict for the first stored profile.
 */
package fr.sylatec.kids

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import fr.sylatec.kids.Kit.click
import fr.sylatec.kids.Kit.parentSpace
import fr.sylatec.kids.Kit.tap
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TimeTabTest {
    @get:Rule val ui = createEmptyComposeRule()

    private fun tab(name: String, p: Profile = Kit.kid()) {
        Kit.ready(p); Kit.launch(); ui.parentSpace(); ui.click(name)
    }

    /**
     * A getter, so the verdict is recomputed from Store at each read.
     */
    private val verdict get() = Store.verdict(Store.profiles[0])

    @Test fun lowerLimitTurnsVerdictOverLimit() {
        tab("Temps")
        // 50 minutes of use is below the 60-minute weekend limit from Kit.kid. One step down on
        // both the weekday and weekend limits is expected to give OverLimit on any day.
        Store.addUsage("k1", 50 * 60)
        assertTrue(verdict is Verdict.Ok)
        ui.tap("En semaine −"); ui.tap("Le week-end −")
        assertEquals(Verdict.OverLimit, verdict)
    }

    @Test fun hoursSetHereTurnVerdictOutsideHours() {
        val now = Calendar.getInstance().let { it.get(Calendar.HOUR_OF_DAY) * 60 + it.get(Calendar.MINUTE) }
        // Rounds up to the next half hour: at 14:47, now is 887 and to is 870 + 30 = 900 (15:00).
        // The test expects one step down on both end times to end the window at or before now.
        val to = now / 30 * 30 + 30
        tab("Temps", Kit.kid().copy(weekdayTo = to, weekendTo = to))
        assertTrue(verdict is Verdict.Ok)
        ui.tap("Semaine, à −"); ui.tap("Week-end, à −")
        assertEquals(Verdict.OutsideHours(0), verdict)
    }

    @Test fun bonusButtonsAddAndNeverGoBelowZero() {
        tab("Temps")
        ui.click("+15 min")
        // +15 min is stored as 900 seconds.
        assertEquals(900L, Store.bonusSec("k1"))
        ui.onNodeWithText("Bonus du jour : 15 min").assertExists()
        // Two steps of −15 from 900 seconds would reach −900; the bonus must stop at 0.
        ui.click("−15"); ui.click("−15")
        assertEquals(0L, Store.bonusSec("k1"))
    }

    @Test fun resetClearsTodaysUse() {
        Kit.init(); Store.addUsage("k1", 600)
        tab("Temps")
        // Use stored before launch: 600 seconds reads as 0 h 10.
        ui.onNodeWithText("Utilisé : 0 h 10").assertExists()
        ui.click("Remettre le compteur du jour à zéro")
        assertEquals(0L, Store.usedSec("k1"))
    }

    @Test fun blockingSlotBlocksUntilRemoved() {
        tab("Agenda")
        ui.onNodeWithText("Titre").performTextInput("Piano")
        ui.click("Ajouter")
        // A slot added with only a title is expected to block now, with its title in the verdict.
        assertEquals(Verdict.Blocked("Piano"), verdict)
        ui.click("Retirer Piano")
        assertTrue(verdict is Verdict.Ok)
    }
}
