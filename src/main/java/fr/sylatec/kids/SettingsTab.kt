/*
 * Parent space, tab 5: the parent code, the code to change profile, the lock, the carnet's note
 * and the export and import of the configuration.
 */
package fr.sylatec.kids

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Les durées de verrouillage proposées ; 0 = jusqu'au déverrouillage. */
private val LOCKS = listOf(15 to "15 min", 30 to "30 min", 60 to "1 h", 0 to "Jusqu'au déverrouillage")

@Composable
internal fun SettingsTab(p: Profile, onImport: () -> Unit) {
    val ctx = LocalContext.current
    var pin by remember { mutableStateOf("") }
    var info by remember { mutableStateOf<String?>(null) }
    var pinToSwitch by remember { mutableStateOf(Store.pinToSwitch) }
    var locked by remember { mutableStateOf(Store.locked) }
    var lockAsk by remember { mutableStateOf(false) }
    var lockMin by remember { mutableStateOf(15) }
    var note by remember(p.id) { mutableStateOf(Store.note(p.id)) }
    val export = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/json")) { uri ->
        if (uri != null) ctx.contentResolver.openOutputStream(uri)?.use { it.write(Store.exportConfig().toByteArray()) }
            .also { info = "Configuration exportée." }
    }
    val import = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) info = runCatching {
            Store.importConfig(ctx.contentResolver.openInputStream(uri)!!.use { it.reader().readText() })
            onImport()
        }.fold({ "Configuration importée." }, { "Ce fichier n'est pas une configuration valide." })
    }
    Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Code parent", fontSize = 20.sp, fontWeight = FontWeight.Bold)
        PinField(pin, "Nouveau code") { pin = it }
        Button({
            if (pin.isBlank()) info = "Le code ne peut pas être vide." else { Store.setPin(pin); pin = ""; info = "Code changé." }
        }) { Text("Changer le code") }
        SwitchRow("Demander le code pour changer de profil", pinToSwitch) { Store.pinToSwitch = it; pinToSwitch = it }
        Text("Verrouillage", fontSize = 20.sp, fontWeight = FontWeight.Bold)
        if (locked) OutlinedButton({ Store.unlock(); locked = false }) { Text("Déverrouiller la tablette") }
        else OutlinedButton({ lockAsk = true }) { Text("Verrouiller la tablette") }
        Text("Mot pour le carnet de ${p.name}", fontSize = 20.sp, fontWeight = FontWeight.Bold)
        OutlinedTextField(note, { note = it.take(200) }, label = { Text("Mot") })
        Button({ Store.setNote(p.id, note); info = "Mot enregistré." }) { Text("Enregistrer le mot") }
        Text("Configuration", fontSize = 20.sp, fontWeight = FontWeight.Bold)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedButton({ export.launch("configuration.json") }) { Text("Exporter la configuration") }
            OutlinedButton({ import.launch(arrayOf("application/json", "text/plain", "*/*")) }) { Text("Importer une configuration") }
        }
        info?.let { Text(it) }
    }
    if (lockAsk) AlertDialog({ lockAsk = false },
        title = { Text("Verrouiller la tablette") },
        text = {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                LOCKS.forEach { (m, t) -> FilterChip(lockMin == m, { lockMin = m }, { Text(t) }) }
            }
        },
        confirmButton = { TextButton({ Store.lockFor(lockMin * 60_000L); locked = true; lockAsk = false }) { ParentActivateLabel() } },
        dismissButton = { TextButton({ lockAsk = false }) { ParentCancelLabel() } })
}
