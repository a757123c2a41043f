/*
 * Shows a setup screen that lists five Android permissions, re-checks each one's granted state
 * every second, and lets the installer jump to the matching system settings page for any that are
 * missing. Each Step holds a title, an explanation, a required flag, a check lambda and an open
 * lambda. The screen calls every check on each tick but calls an open action only from a row
 * button. The main button calls done only once both required steps pass, while the skip button
 * calls it at any time.
 */
package fr.sylatec.kids

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

/**
 * Écran d'accueil : guide l'installateur vers les autorisations dont l'appli a
 * besoin. Deux autorisations sont indispensables à la surveillance ; les autres
 * sont facultatives.
 */
@Composable
fun Onboarding(act: MainActivity, done: () -> Unit) {
    val ctx = LocalContext.current
    // tick is only a counter. Each increment changes the key passed to remember below, which
    // forces the status list to be rebuilt from fresh checks.
    var tick by remember { mutableStateOf(0) }
    // Relit l'état des autorisations chaque seconde.
    LaunchedEffect(Unit) {
        // The loop runs for as long as this composable stays in the composition; leaving the
        // screen cancels the effect's coroutine and ends the loop.
        while (true) {
            delay(1000); tick++
        }
    }

    // The list is rebuilt on every recomposition, and its lambdas read live system state whenever
    // they are called. status and the required flags are matched to steps by index, so reordering
    // entries here keeps them aligned.
    val steps = listOf(
        Step(
            "Accès aux données d'utilisation",
            "Indispensable : mesure le temps passé dans chaque appli pour appliquer les limites.",
            true, { GuardService.usageAccess(ctx) },
            { ctx.go(Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS)) }
        ),
        Step(
            "Affichage par-dessus les autres applis",
            "Indispensable : affiche le préavis de fin de temps et ramène à l'accueil quand le temps est écoulé.",
            true, { GuardService.overlay(ctx) },
            {
                ctx.go(
                    Intent(
                        Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:${ctx.packageName}")
                    )
                )
            }
        ),
        Step(
            "Notifications",
            "Recommandé : garde la surveillance active et permet de verrouiller depuis la barre de notifications.",
            false,
            { Build.VERSION.SDK_INT < 33 || ctx.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED },
            {
                // Below API 33 the check above already returns true, so this branch never runs
                // there. The screen does not wait for the permission result; the next tick picks
                // up a grant.
                if (Build.VERSION.SDK_INT >= 33)
                    act.requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1)
            }
        ),
        Step(
            "Pas d'économie de batterie",
            "Recommandé : empêche Android d'arrêter la surveillance en arrière-plan (surtout sur Samsung).",
            false,
            {
                // Asks PowerManager whether this package is exempt from battery optimisation. The
                // open action below asks the system to grant that exemption for this package
                // directly.
                ctx.getSystemService(PowerManager::class.java)
                    .isIgnoringBatteryOptimizations(ctx.packageName)
            },
            {
                ctx.go(
                    Intent(
                        Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                        Uri.parse("package:${ctx.packageName}")
                    )
                )
            }
        ),
        Step(
            "Écran d'accueil par défaut",
            "Recommandé : « Cabane » remplace l'accueil Android, l'enfant ne peut plus en sortir par le bouton Accueil.",
            false,
            {
                // Resolves the activity that would handle a Home intent. When no default home app
                // is chosen, the resolved entry is the system chooser, so the comparison below
                // fails.
                val def = ctx.packageManager
                    .resolveActivity(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), 0)
                // A null resolution falls through the safe calls to null, which is not equal to
                // the package name, so the check gives false.
                def?.activityInfo?.packageName == ctx.packageName
            },
            { ctx.go(Intent(Settings.ACTION_HOME_SETTINGS)) }
        )
    )

    // État des autorisations, recalculé à chaque tick.
    val status = remember(tick) { steps.map { it.ok() } }
    // Optional steps never block. For example, with usage access granted but overlay missing,
    // index 1 is required and false, so allOk is false whatever the other three show.
    val allOk = steps.indices.all { !steps[it].required || status[it] }

    Column(
        Modifier
            .fillMaxSize()
            .background(Color(0xFFF7F7FB))
            .navigationBarsPadding()
            .statusBarsPadding()
            .padding(32.dp)
            .verticalScroll(rememberScrollState()),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Caps the content at 760 dp on wide screens, while the outer column keeps it centred.
        Column(Modifier.widthIn(max = 760.dp), horizontalAlignment = Alignment.Start) {
            Text("Bienvenue dans Cabane", fontSize = 30.sp, fontWeight = FontWeight.Bold)
            Text(
                "Quelques autorisations Android sont nécessaires. Aucune donnée n'est envoyée à l'éditeur ; seul le filtre web, s'il est actif, envoie les noms de sites demandés à un service DNS « famille » (voir Légal).",
                Modifier.padding(vertical = 8.dp), color = Color.Gray
            )

            steps.forEachIndexed { i, s ->
                val ok = status[i]
                Row(
                    Modifier.fillMaxWidth().padding(vertical = 6.dp)
                        .clip(RoundedCornerShape(14.dp)).background(Color.White).padding(14.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Green check for granted, red cross for a missing required step, white circle
                    // for a missing optional one.
                    Text(
                        if (ok) "✅" else if (s.required) "❌" else "⚪",
                        fontSize = 26.sp
                    )
                    Column(Modifier.weight(1f).padding(horizontal = 12.dp), horizontalAlignment = Alignment.Start) {
                        Text(
                            s.title + if (s.required) "" else " (facultatif)",
                            fontSize = 17.sp, fontWeight = FontWeight.Bold
                        )
                        Text(s.why, color = Color.Gray, fontSize = 14.sp)
                    }
                    // Only missing permissions get a button; once a check passes, the next tick
                    // removes it.
                    if (!ok) Button(onClick = { s.open() }) { Text("Ouvrir les réglages") }
                }
            }
            Spacer(Modifier.height(16.dp))
            Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // The same done callback is shared with the skip button; only this one is gated on
                // allOk.
                Button(onClick = done, enabled = allOk) {
                    Text(
                        "C'est parti !",
                        Modifier.padding(horizontal = 8.dp)
                    )
                }
                TextButton(onClick = done) { Text("Passer pour l'instant") }
            }
            // Shown while allOk is false, next to the skip button, which stays enabled.
            if (!allOk) {
                Text(
                    "Sans les deux autorisations indispensables, le temps d'écran ne sera pas appliqué. Un rappel s'affichera dans l'espace parent.",
                    Modifier.padding(top = 8.dp), color = Color(0xFFE77051), fontSize = 13.sp
                )
            }
        }
    }
}

/**
 * FLAG_ACTIVITY_NEW_TASK lets startActivity launch settings screens whatever kind of Context it is
 * called on.
 */
internal fun Context.go(intent: Intent) {
    startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}
