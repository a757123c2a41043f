/*
 * Parent space, tab 1: the apps shown to the child, their own daily limits and merit bonuses, the
 * built-in browser and the web filter, and the profile's sandbox apps.
 */
package fr.sylatec.kids

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun GamesTab(p: Profile, save: (Profile) -> Unit) {
    val ctx = LocalContext.current
    val apps = remember { installedApps(ctx) }
    val browsers = remember { WebFilter.browsers(ctx) }
    var rev by remember { mutableStateOf(0) }
    var error by remember { mutableStateOf<String?>(null) }
    val sandbox = remember(p.id, rev) { Sandbox.apps(ctx, p.id) }
    val pick = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) Sandbox.install(ctx, uri, p.id)
            .onSuccess { error = null; rev++ }.onFailure { error = it.message ?: "Échec de l'installation" }
    }
    Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text("Applis affichées", fontSize = 20.sp, fontWeight = FontWeight.Bold)
        apps.filter { p.webBrowser || it.first !in browsers }.forEach { (pkg, label) ->
            val on = pkg in p.allowed
            SwitchRow(label, on) { save(p.copy(allowed = if (it) p.allowed + pkg else p.allowed - pkg)) }
            if (on) Column(Modifier.padding(start = 48.dp)) {
                val lim = p.appLimits[pkg] ?: 0
                Stepper("Limite de $label", if (lim == 0) "aucune" else "$lim min par jour",
                    { save(p.copy(appLimits = if (lim <= 15) p.appLimits - pkg else p.appLimits + (pkg to lim - 15))) },
                    { save(p.copy(appLimits = p.appLimits + (pkg to lim + 15))) })
                val (after, extra) = p.bonusApps[pkg] ?: (0 to 0)
                val bonus = { a: Int, e: Int -> save(p.copy(bonusApps = if (a <= 0 || e <= 0) p.bonusApps - pkg else p.bonusApps + (pkg to (a to e)))) }
                Stepper("Bonus de $label : après", "$after min", { bonus(after - 5, extra) }, { bonus(after + 5, extra.coerceAtLeast(5)) })
                Stepper("Bonus de $label : minutes en plus", "$extra min", { bonus(after, extra - 5) }, { bonus(after.coerceAtLeast(5), extra + 5) })
            }
        }
        Text("Internet", fontSize = 20.sp, fontWeight = FontWeight.Bold)
        SwitchRow("Navigateur intégré", p.webBrowser) { save(p.copy(webBrowser = it)) }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("Filtre web :")
            listOf(-1 to "Selon l'âge", 1 to "Activé", 0 to "Désactivé").forEach { (v, t) ->
                FilterChip(p.webFilter == v, { save(p.copy(webFilter = v)) }, { Text(t) })
            }
        }
        Text("Bac à sable", fontSize = 20.sp, fontWeight = FontWeight.Bold)
        OutlinedButton({ pick.launch("application/vnd.android.package-archive") }) { Text("Installer un APK") }
        error?.let { Text(it, color = Color(0xFFC62828)) }
        sandbox.forEach { a ->
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                Text(a.label)
                OutlinedButton({ Sandbox.uninstall(ctx, a.pkg, p.id); rev++ }) { Text("Retirer ${a.label}") }
            }
        }
    }
}
