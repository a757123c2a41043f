/*
 * Maps the current route string to the screen to compose, and each screen's callbacks move on by
 * writing route.value, which recomposes invoke with the new branch. Parent access is granted by
 * setting Store.parentUntil to now plus 10 minutes (via "pin") or 30 minutes (via "pinhome"), and
 * it is reset to 0 when the parent screen closes, a child is picked or the parent switches back.
 * Store.activeId selects the child for "home". "home" falls back to "picker" and "preview" to
 * "parent" when their profile no longer exists. tick is only passed through to the screens.
 */
package fr.sylatec.kids

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * Le contenu de l'écran selon la destination courante ([route]).
 */
internal class RouteContent(
    private val act: MainActivity,
    private val route: MutableState<String>,
    private val tick: MutableState<Int>,
    private val previewId: MutableState<String>,
) {
    @Composable
    operator fun invoke() {
        // A route string that matches no branch composes nothing.
        when (route.value) {
            "onboarding" -> Onboarding(act) { Store.onboarded = true; route.value = if (Store.hasPin && Store.profiles.isNotEmpty()) "picker" else "setup" }
            "setup" -> SetupScreen { route.value = "picker" }
            "pin" -> PinGate(onSuccess = { Store.parentUntil = System.currentTimeMillis() + 10 * 60_000L; route.value = "parent" },
                onBack = { act.bilan = false; route.value = if (Store.active != null) "home" else "picker" })
            "picker" -> Picker(onPick = { Store.parentUntil = 0L; Store.activeId = it.id; route.value = "home" }, onParent = { route.value = "pin" }, onWhoAmI = { route.value = "pinhome" })
            "pinhome" -> PinGate(onSuccess = { Store.activeId = null; Store.parentUntil = System.currentTimeMillis() + 30 * 60_000L; route.value = "parenthome" }, onBack = { route.value = "picker" })
            "parenthome" -> ParentHome(tick.value, onConfig = { route.value = "parent" }, onSwitch = { Store.parentUntil = 0L; route.value = "picker" })
            // Bilan demandé : ouverture directement sur l'onglet 6.
            "parent" -> ParentScreen(if (act.bilan) 6 else 0, onClose = { act.bilan = false; Store.parentUntil = 0L; route.value = if (Store.profiles.isEmpty()) "setup" else "picker"; Store.activeId = null }, onPreview = { previewId.value = it; route.value = "preview" })
            "preview" -> Store.profiles.firstOrNull { it.id == previewId.value }
                ?.let { Home(act, it, tick.value, true, onSwitch = { route.value = "parent" }, onParent = { route.value = "parent" }) }
                ?: run { route.value = "parent" }
            "pinswitch" -> PinGate(onSuccess = { Store.activeId = null; route.value = "picker" }, onBack = { route.value = "home" })
            "home" -> {
                // Read once so that the null check and the Home call see the same profile.
                val activeProfile = Store.active
                if (activeProfile == null) {
                    // Writing state during composition triggers another pass, which then shows the
                    // picker.
                    route.value = "picker"
                } else {
                    // Only the path without a PIN clears activeId here; with pinToSwitch,
                    // "pinswitch" clears it once the PIN succeeds.
                    Home(act, activeProfile, tick.value, onSwitch = {
                        // Redemander le PIN si le réglage l'exige ; sinon libre accès (sans PIN).
                        route.value = if (Store.pinToSwitch) "pinswitch" else { Store.activeId = null; "picker" }
                    }, onParent = { route.value = "pin" })
                }
            }
        }
    }
}

/** Les destinations couvertes par le mode parent (le temps parent s'y écoule). */
val PARENT_ROUTES = setOf("parent", "parenthome", "preview")
