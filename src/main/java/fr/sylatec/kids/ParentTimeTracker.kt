/*
 * Each pointer event, seen on a parent route while parent mode is on, pushes the shared
 * Store.parentUntil deadline forward.
 */
package fr.sylatec.kids

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputScope

// Tout contact de doigt prolonge le mode adulte, d'une durée qui dépend de la zone.
suspend fun PointerInputScope.trackParentTime(route: MutableState<String>) {
    awaitPointerEventScope {
        while (true) {
            // The Initial pass sees events before child elements do, and nothing is consumed.
            awaitPointerEvent(PointerEventPass.Initial)
            if (route.value in PARENT_ROUTES && Store.parentMode) {
                val cap = if (route.value == "parenthome") 30 else 10
                // maxOf never shortens a later deadline; outside parenthome this sets at least now
                // plus 600,000 ms.
                Store.parentUntil = maxOf(Store.parentUntil, System.currentTimeMillis() + cap * 60_000L)
            }
        }
    }
}
