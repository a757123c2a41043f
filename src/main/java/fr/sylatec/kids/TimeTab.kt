/*
 * Parent space, tab 2: the daily limits, the opening hours and the warning of a profile, and
 * today's use, bonus and counter.
 */
package fr.sylatec.kids

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun TimeTab(p: Profile, save: (Profile) -> Unit) {
    val ctx = LocalContext.current
    var rev by remember { mutableStateOf(0) }
    val h = { m: Int -> m.coerceIn(0, 1440) }
    Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text("Temps par jour", fontSize = 20.sp, fontWeight = FontWeight.Bold)
        Stepper("En semaine", hm(p.weekdayLimitMin), { save(p.copy(weekdayLimitMin = (p.weekdayLimitMin - 15).coerceAtLeast(0))) },
            { save(p.copy(weekdayLimitMin = p.weekdayLimitMin + 15)) })
        Stepper("Le week-end", hm(p.weekendLimitMin), { save(p.copy(weekendLimitMin = (p.weekendLimitMin - 15).coerceAtLeast(0))) },
            { save(p.copy(weekendLimitMin = p.weekendLimitMin + 15)) })
        Text("Plages horaires", fontSize = 20.sp, fontWeight = FontWeight.Bold)
        Stepper("Semaine, de", clock(p.weekdayFrom), { save(p.copy(weekdayFrom = h(p.weekdayFrom - 30))) }, { save(p.copy(weekdayFrom = h(p.weekdayFrom + 30))) })
        Stepper("Semaine, à", clock(p.weekdayTo), { save(p.copy(weekdayTo = h(p.weekdayTo - 30))) }, { save(p.copy(weekdayTo = h(p.weekdayTo + 30))) })
        Stepper("Week-end, de", clock(p.weekendFrom), { save(p.copy(weekendFrom = h(p.weekendFrom - 30))) }, { save(p.copy(weekendFrom = h(p.weekendFrom + 30))) })
        Stepper("Week-end, à", clock(p.weekendTo), { save(p.copy(weekendTo = h(p.weekendTo - 30))) }, { save(p.copy(weekendTo = h(p.weekendTo + 30))) })
        Stepper("Préavis avant la fin", "${p.warnMin} min", { save(p.copy(warnMin = (p.warnMin - 1).coerceAtLeast(0))) }, { save(p.copy(warnMin = p.warnMin + 1)) })
        // rev relit les compteurs du jour après chaque changement.
        key(rev) {
            Text("Aujourd'hui", fontSize = 20.sp, fontWeight = FontWeight.Bold)
            Text("Utilisé : " + hm((Store.usedSec(p.id) / 60).toInt()))
            Store.appUsageDay(p.id).forEach { (app, sec) -> Text("• ${carnetLabel(ctx, p, app)} : ${hm((sec / 60).toInt())}") }
            Text("Bonus du jour : ${Store.bonusSec(p.id) / 60} min")
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedButton({ Store.addBonus(p.id, 900); rev++ }) { ParentPlus15Label() }
            OutlinedButton({ Store.addBonus(p.id, -900); rev++ }) { ParentMinus15Label() }
            OutlinedButton({ Store.resetToday(p.id); rev++ }) { ParentResetLabel() }
        }
    }
}
