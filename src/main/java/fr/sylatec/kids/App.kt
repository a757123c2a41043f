/*
 * The root of the UI: holds the route, the one-second tick and the preview id that RouteContent
 * takes. Every touch goes through trackParentTime, parent mode running out on a parent route
 * returns to the picker, the guard's end reason shows as a message, the bilan extra leads through
 * the parent code, and WebFilter.sync follows each change of route.
 */
package fr.sylatec.kids

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import kotlinx.coroutines.delay

/** La première destination, selon ce que Store a déjà. */
internal fun startRoute(): String = when {
    !Store.onboarded -> "onboarding"
    !Store.hasPin || Store.profiles.isEmpty() -> "setup"
    Store.active != null -> "home"
    else -> "picker"
}

@Composable
fun App(act: MainActivity) {
    val route = remember { mutableStateOf(startRoute()) }
    val tick = remember { mutableStateOf(0) }
    val previewId = remember { mutableStateOf("") }
    LaunchedEffect(Unit) {
        while (true) {
            delay(1000); tick.value++
            // Le temps parent est écoulé : on quitte comme « Fermer », retour au choix du profil.
            if (route.value in PARENT_ROUTES && !Store.parentMode) { act.bilan = false; Store.activeId = null; route.value = "picker" }
        }
    }
    // Bilan demandé par la notification : on passe par le code parent.
    LaunchedEffect(act.bilan) { if (act.bilan && route.value != "parent") route.value = "pin" }
    LaunchedEffect(route.value) { WebFilter.sync(act) }
    Box(Modifier.fillMaxSize().pointerInput(Unit) { trackParentTime(route) }) {
        RouteContent(act, route, tick, previewId)()
        act.reason?.let { code ->
            AlertDialog(
                onDismissRequest = { act.reason = null },
                confirmButton = { TextButton({ act.reason = null }) { Text("OK") } },
                title = { Text("C'est fini pour l'instant") },
                text = { Text(EndReason.of(code).label) },
            )
        }
    }
}
