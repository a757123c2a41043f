/*
 * Parent space, tab 3: the profile's agenda items by day, and adding or removing one.
 */
package fr.sylatec.kids

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Calendar

/** Les jours dans l'ordre lundi → dimanche, avec leur numéro Calendar (dimanche = 1). */
internal val DAYS = listOf(Calendar.MONDAY to "Lundi", Calendar.TUESDAY to "Mardi", Calendar.WEDNESDAY to "Mercredi",
    Calendar.THURSDAY to "Jeudi", Calendar.FRIDAY to "Vendredi", Calendar.SATURDAY to "Samedi", Calendar.SUNDAY to "Dimanche")

@Composable
internal fun AgendaTab(p: Profile, save: (Profile) -> Unit) {
    var title by remember { mutableStateOf("") }
    var day by remember { mutableStateOf(Calendar.getInstance().get(Calendar.DAY_OF_WEEK)) }
    var start by remember { mutableStateOf(Calendar.getInstance().let { (it.get(Calendar.HOUR_OF_DAY) * 60 + it.get(Calendar.MINUTE)) / 15 * 15 }) }
    var dur by remember { mutableStateOf(60) }
    var blocks by remember { mutableStateOf(true) }
    Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        DAYS.forEach { (d, name) ->
            val items = p.agenda.filter { it.day == d }.sortedBy { it.startMin }
            if (items.isNotEmpty()) Text(name, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            items.forEach { a ->
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    Text("${clock(a.startMin)} – ${clock(a.startMin + a.durationMin)} ${a.title}" + if (a.blocks) " (bloquant)" else "")
                    OutlinedButton({ save(p.copy(agenda = p.agenda.filter { it.id != a.id })) }) { Text("Retirer ${a.title}") }
                }
            }
        }
        Text("Ajouter un créneau", fontSize = 20.sp, fontWeight = FontWeight.Bold)
        OutlinedTextField(title, { title = it }, label = { Text("Titre") }, singleLine = true)
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            DAYS.forEach { (d, name) -> FilterChip(day == d, { day = d }, { Text(name.take(3)) }) }
        }
        Stepper("Début", clock(start), { start = (start - 15).coerceAtLeast(0) }, { start = (start + 15).coerceAtMost(1425) })
        Stepper("Durée", "$dur min", { dur = (dur - 15).coerceAtLeast(15) }, { dur += 15 })
        SwitchRow("Bloque la tablette pendant le créneau", blocks) { blocks = it }
        Button({
            if (title.isNotBlank()) {
                save(p.copy(agenda = p.agenda + AgendaItem(Store.newId(), title.trim(), day, start, dur, blocks)))
                title = ""
            }
        }) { Text("Ajouter") }
    }
}
