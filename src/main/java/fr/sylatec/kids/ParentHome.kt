/*
 * The parent's own home screen: a grid of the installed apps that have a launch intent (a tap
 * starts one through ParentHomeLaunch), the parent time left, and the ways to the parent space and
 * to another user.
 */
package fr.sylatec.kids

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.graphics.drawable.toBitmap

/** Les applis installées qui ont un point d'entrée (paquet, nom), la nôtre exclue, par nom. */
internal fun installedApps(c: Context): List<Pair<String, String>> {
    val pm = c.packageManager
    return pm.queryIntentActivities(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0)
        .map { it.activityInfo.packageName }.distinct()
        .filter { it != c.packageName && pm.getLaunchIntentForPackage(it) != null }
        .map { it to runCatching { pm.getApplicationLabel(pm.getApplicationInfo(it, 0)).toString() }.getOrDefault(it) }
        .sortedBy { it.second.lowercase() }
}

@Composable
fun ParentHome(tick: Int, onConfig: () -> Unit, onSwitch: () -> Unit) {
    val ctx = LocalContext.current
    val pm = ctx.packageManager
    val apps = remember {
        installedApps(ctx).map { (pk, label) -> Triple(pk, label, pm.getApplicationIcon(pk).toBitmap(128, 128).asImageBitmap()) }
    }
    // tick recompose chaque seconde le temps parent restant.
    val left = remember(tick) { (Store.parentUntil - System.currentTimeMillis()).coerceAtLeast(0) / 60_000 }
    Column(Modifier.fillMaxSize().background(Color(0xFF1E2A44)).padding(24.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            Text("Temps parent : $left min", color = Color.White, fontSize = 20.sp)
            Button(onConfig) { Text("Espace parent") }
            OutlinedButton(onSwitch) { Text("Changer d'utilisateur", color = Color.White) }
        }
        LazyVerticalGrid(GridCells.Adaptive(104.dp)) {
            items(apps.size) { ParentHomeItem(apps, pm, ctx)(this, it) }
        }
    }
}
