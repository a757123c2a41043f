/*
 * Parent space, tab 4: the profile's games with saves (Vault), each with its size and last change;
 * reset after a confirmation, copy to another profile, and the zip export of all saves.
 */
package fr.sylatec.kids

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.DateFormat
import java.util.Date

@Composable
internal fun SavesTab(p: Profile) {
    val ctx = LocalContext.current
    var rev by remember { mutableStateOf(0) }
    var resetting by remember { mutableStateOf<String?>(null) }
    var copying by remember { mutableStateOf<String?>(null) }
    var done by remember { mutableStateOf<String?>(null) }
    val games = remember(p.id, rev) { Vault.games(ctx, p.id) }
    val export = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/zip")) { uri ->
        if (uri != null) ctx.contentResolver.openOutputStream(uri)?.use { Vault.exportZip(ctx, it); done = "Sauvegardes exportées." }
    }
    Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Sauvegardes de ${p.name}", fontSize = 20.sp, fontWeight = FontWeight.Bold)
        if (games.isEmpty()) Text("Aucune sauvegarde.")
        games.forEach { dir ->
            val game = dir.name
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                val last = Vault.last(dir)
                Text("${carnetLabel(ctx, p, game)} : ${Vault.size(dir) / 1024} Ko" +
                    if (last > 0) ", modifiée le " + DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(Date(last)) else "")
                OutlinedButton({ resetting = game }) { Text("Réinitialiser $game") }
                Box {
                    OutlinedButton({ copying = game }) { Text("Copier $game vers…") }
                    DropdownMenu(copying == game, { copying = null }) {
                        Store.profiles.filter { it.id != p.id }.forEach { o ->
                            DropdownMenuItem({ Text("${o.emoji} ${o.name}") }, {
                                Vault.copy(ctx, p.id, o.id, game); copying = null; done = "Copié vers ${o.name}."
                            })
                        }
                    }
                }
            }
        }
        OutlinedButton({ export.launch("sauvegardes.zip") }) { Text("Exporter toutes les sauvegardes (zip)") }
        done?.let { Text(it) }
    }
    resetting?.let { game ->
        AlertDialog({ resetting = null },
            confirmButton = { TextButton({ Vault.reset(ctx, p.id, game); resetting = null; rev++ }) { Text("Effacer") } },
            dismissButton = { TextButton({ resetting = null }) { ParentCancelLabel() } },
            text = { Text("Effacer les sauvegardes de ${carnetLabel(ctx, p, game)} pour ${p.name} ?") })
    }
}
